package dev.cyvelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.TextView;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** MORE → SETUP, whose buttons open the Android and Nothing screens, MORE → AGENT, whose examples copy, and the status line when the bridge errs. */
@RunWith(RobolectricTestRunner.class)
public class SetupAndAgentScreenTest {
    /**
     * Robolectric's application for the current test, used for the package name, the permission
     * grant, the activity check and the clipboard.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test public void anErrorWithNoBodyIsReportedAsABridgeError() throws Exception {
        // Another server holds the bridge's port and answers every request 503 with no body.
        try (ServerSocket other = new ServerSocket(8765, 50, InetAddress.getByName("127.0.0.1"))) {
            // Serves connections on its own thread so the test thread stays free to drive the
            // activity; the loop ends only when closing the ServerSocket makes accept() throw.
            new Thread(() -> {
                try {
                    // One reply per connection: up to 8192 bytes are read and never parsed, a
                    // fixed 503 with Content-Length 0 is written, and try-with-resources closes
                    // the client socket.
                    while (true) try (Socket client = other.accept()) {
                        client.getInputStream().read(new byte[8192]);
                        client.getOutputStream().write("HTTP/1.1 503 \r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                    }
                } catch (IOException closed) {
                    // the test is over
                }
            }).start();
            ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
            String shown = "";
            // Polls every 20 ms for up to 5 s: each pass calls Bridge.idle(), then joins the text
            // of every TextView under the decor view, one per line, until some text contains
            // "bridge error".
            for (long until = System.currentTimeMillis() + 5000; !shown.contains("bridge error") && System.currentTimeMillis() < until; Thread.sleep(20)) {
                Bridge.idle();
                shown = "";
                for (TextView t : Screen.texts(screen.get().getWindow().getDecorView(), new ArrayList<>())) shown += t.getText() + "\n";
            }
            // The activity is torn down before the assert, so a failing assert cannot skip the
            // teardown.
            screen.pause().stop().destroy();
            // The gathered text is the failure message, so a timeout shows what the screen said
            // instead.
            assertTrue(shown, shown.contains("bridge error"));
        }
    }

    @Test public void setupButtonsOpenTheScreensWhereEachGrantIs() throws Exception {
        try (Screen s = new Screen()) {
            // Turns the Glyphs off through the bridge first, so the SETUP page shows the
            // switched-off text and, later, the SWITCH ON button.
            Bridge.call("POST", "/glyph?on=0", null, 200);
            s.tap("REFRESH");
            s.tap("MORE");
            s.tap("SETUP");
            s.shows("switched off");
            s.tap("GLYPH SETTINGS");
            // next(s) removes one started intent from the queue, so every tap below must be
            // followed by exactly one check, in this order.
            assertEquals("android.settings.ACTION_GLYPHS_SETTINGS", next(s).getAction());
            s.tap("GRANT ACCESS");
            Intent access = next(s);
            // The detail screen is expected to carry the relay's component as package/class in the
            // listener-component extra.
            assertEquals("android.settings.NOTIFICATION_LISTENER_DETAIL_SETTINGS " + app.getPackageName() + "/" + NotificationRelay.class.getName(),
                    access.getAction() + " " + access.getStringExtra("android.provider.extra.NOTIFICATION_LISTENER_COMPONENT_NAME"));
            s.tap("GLYPH TOYS");
            assertEquals(new ComponentName("com.nothing.thirdparty", "com.nothing.thirdparty.matrix.toys.manager.ToysManagerActivity"),
                    next(s).getComponent());
            s.tap("FLIP TO GLYPH");
            assertEquals("com.nothing.settings.glyphs.ACTION_FLIP_TO_GLYPH", next(s).getAction());
            // Where the app may write the secure setting, one tap switches the Glyphs on.
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_SECURE_SETTINGS);
            // REFRESH redraws the page after the permission grant, before SWITCH ON is tapped.
            s.tap("REFRESH");
            s.tap("SWITCH ON");
            // Checked on both sides: the bridge reports glyphEnabled true and the button is gone
            // from the screen.
            assertTrue(Bridge.call("GET", "/status", null, 200).getBoolean("glyphEnabled"));
            assertFalse(s.text().contains("SWITCH ON"));
            // A phone with neither screen says so.
            shadowOf(app).checkActivities(true);
            s.tap("FLIP TO GLYPH");
            s.shows("this phone has no such settings screen");
        }
    }

    /**
     * An example is copied word for word; COPY THE API URL copies the loopback URL on port 8765,
     * the same port the error test binds.
     */
    @Test public void agentExamplesAndTheApiUrlCopyToTheClipboard() throws Exception {
        try (Screen s = new Screen()) {
            s.tap("MORE");
            s.tap("AGENT");
            ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
            s.tap("glyph text OK");
            s.shows("copied");
            assertEquals("glyph text OK", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
            s.tap("COPY THE API URL");
            s.shows("copied http://127.0.0.1:8765");
            assertEquals("http://127.0.0.1:8765", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        }
    }

    /**
     * Takes the oldest intent the activity started and not yet read, or null when none is left.
     */
    private static Intent next(Screen s) { return shadowOf(s.activity).getNextStartedActivity(); }
}
