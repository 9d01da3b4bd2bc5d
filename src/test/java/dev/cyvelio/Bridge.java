package dev.cyvelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import dev.cyvelio.stubs.GlyphStandIn;

import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Test harness: BridgeService on 127.0.0.1:8765 with the Glyph stand-in bound, and a local client. */
final class Bridge implements AutoCloseable {
    /**
     * Shared by every Bridge, so waits start from a count taken with mark() rather than from zero.
     */
    static final GlyphStandIn GLYPH = GlyphStandIn.shared();
    final ServiceController<BridgeService> service;

    Bridge() {
        GLYPH.install(RuntimeEnvironment.getApplication());
        service = Robolectric.buildService(BridgeService.class).create();
        // Runs work that create() queued on the main looper before any request is sent.
        idle();
    }

    /**
     * The bridge over the app started afresh on this test's application, as a new process starts it.
     * A Robolectric sandbox keeps Compositor and Panel from an earlier test, bound to that test's
     * application: its preferences, its broadcast receivers, its sensors. The old compositor's
     * drawing thread ends, as it would with its process.
     */
    static Bridge fresh() throws Exception {
        // The old thread is found by its name and interrupted.
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getName().equals("glyph-compositor")) t.interrupt();
        for (java.lang.reflect.Field field : new java.lang.reflect.Field[] {
                Compositor.class.getDeclaredField("instance"), Panel.class.getDeclaredField("shared")}) {
            field.setAccessible(true);
            // Both static fields are nulled by reflection, so the bridge created next does not
            // reuse objects bound to an earlier application.
            field.set(null, null);
        }
        return new Bridge();
    }

    @Override public void close() {
        // Running the looper after destroy lets queued shutdown work finish before the next test
        // starts.
        service.destroy();
        idle();
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** One HTTP reply: status and body. */
    static final class Reply {
        final int status;
        final String body;
        Reply(int status, String body) { this.status = status; this.body = body; }
        JSONObject json() throws Exception { return new JSONObject(body); }
    }

    /** One raw request as a local client sends it: Host 127.0.0.1:8765, no Origin. */
    static Reply http(String method, String path, String body, String... headers) throws Exception {
        byte[] bytes = (body == null ? "" : body).getBytes(StandardCharsets.UTF_8);
        StringBuilder head = new StringBuilder(method + " " + path + " HTTP/1.1\r\nHost: 127.0.0.1:8765\r\n");
        // Content-Type is added only when there is a body and the caller passes no headers; any
        // passed header replaces it.
        if (body != null && headers.length == 0) head.append("Content-Type: application/json\r\n");
        for (String h : headers) head.append(h).append("\r\n");
        // Content-Length counts UTF-8 bytes, not characters; a null body sends 0.
        head.append("Content-Length: ").append(bytes.length).append("\r\n\r\n");
        // A refused connection is retried every 20 ms for up to 5 s.
        for (long until = System.currentTimeMillis() + 5000; ; Thread.sleep(20)) {
            try (Socket socket = new Socket("127.0.0.1", 8765)) {
                // A read that waits 15 s throws SocketTimeoutException, which is not retried.
                socket.setSoTimeout(15000);
                OutputStream out = socket.getOutputStream();
                out.write(head.toString().getBytes(StandardCharsets.US_ASCII));
                out.write(bytes);
                // Reads until the server closes the connection, so one connection carries exactly
                // one reply.
                String reply = new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                // The status is the three characters after "HTTP/1.1 ", at positions 9 to 11. The
                // body is everything after the first blank line.
                return new Reply(Integer.parseInt(reply.substring(9, 12)), reply.substring(reply.indexOf("\r\n\r\n") + 4));
            } catch (java.net.ConnectException e) {
                // The bridge opens its socket on its own thread.
                if (System.currentTimeMillis() > until) throw e;
            }
        }
    }

    /** Sends a request, checks the status and returns the JSON reply. */
    static JSONObject call(String method, String path, JSONObject body, int status) throws Exception {
        Reply reply = http(method, path, body == null ? null : body.toString());
        // The reply body is the assertion message, so a wrong status shows what the server said.
        assertEquals(reply.body, status, reply.status);
        return reply.json();
    }

    /**
     * The first frame since {@code from} that the stand-in received and that passes {@code test}, waiting up to 5 s.
     * The app's clock (SystemClock, paused under Robolectric) moves on with the wait, so fades, scrolls and reveals play out.
     */
    static GlyphStandIn.Frame frame(int from, Predicate<GlyphStandIn.Frame> test) throws Exception {
        for (long until = System.currentTimeMillis() + 5000; ; Thread.sleep(20)) {
            // Each 20 ms of real sleep also advances the paused app clock by 20 ms.
            org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(20));
            idle();
            List<GlyphStandIn.Frame> frames = GLYPH.frames();
            // Math.min keeps a start beyond the list from throwing. Frames are checked oldest
            // first, so the earliest match is returned.
            for (GlyphStandIn.Frame f : frames.subList(Math.min(from, frames.size()), frames.size()))
                if (test.test(f)) return f;
            if (System.currentTimeMillis() > until) {
                // assertNotNull of null always fails, with this message, once 5 s have passed.
                assertNotNull("no such frame reached the Glyph stand-in", null);
            }
        }
    }

    /** A frame's cells in order, '#' lit and '.' dark. */
    static String lit(int[] levels) {
        StringBuilder cells = new StringBuilder();
        for (int level : levels) cells.append(level > 0 ? '#' : '.');
        return cells.toString();
    }

    /** Frames received so far, to pass to frame() as a start. */
    static int mark() { return GLYPH.frames().size(); }

    /**
     * On failure, the whole reply is printed as the message.
     */
    static void ok(JSONObject reply) throws Exception { assertTrue(reply.toString(), reply.getBoolean("ok")); }
}
