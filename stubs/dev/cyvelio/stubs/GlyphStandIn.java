/*
 * Records each frame sent to it over the binder as a Frame with its channel and arrival time, and
 * flags registration and closing; one shared instance is reached through Robolectric's
 * bind-service hook.
 */
package dev.cyvelio.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the phone's Glyph service (com.nothing.thirdparty.GlyphService), which only the
 * phone has. It speaks the binder protocol that Panel writes: 6 registers the matrix, 7 and 9 send
 * a frame on the toy and app channel, 8 sets the timeout, 10 closes the app matrix. It answers
 * registration and keeps every frame it is sent, so a test or the start can read what the back shows.
 */
public final class GlyphStandIn extends Binder {
    static final String DESCRIPTOR = "com.nothing.thirdparty.IGlyphService";
    public static final ComponentName COMPONENT =
            new ComponentName("com.nothing.thirdparty", "com.nothing.thirdparty.GlyphService");

    /** One frame as the back received it: wire levels 0..4095, row-major 13x13. */
    public static final class Frame {
        public final String channel;
        public final int[] wire;
        public final long at;
        Frame(String channel, int[] wire, long at) { this.channel = channel; this.wire = wire; this.at = at; }
        public boolean lit(int x, int y) { return wire[y * 13 + x] > 0; }
        public int litCount() { int n = 0; for (int v : wire) if (v > 0) n++; return n; }
        /** A 13x13 text grid: '.' dark, digits 1..9 for the level in ninths, '#' full. */
        public String grid() {
            StringBuilder b = new StringBuilder();
            for (int y = 0; y < 13; y++) {
                for (int x = 0; x < 13; x++) {
                    int v = wire[y * 13 + x];
                    b.append(v <= 0 ? '.' : v >= 4095 ? '#' : (char) ('1' + Math.min(8, v * 9 / 4095)));
                }
                b.append('\n');
            }
            return b.toString();
        }
    }

    /** Called with each frame as it arrives, on the binder caller's thread. */
    public interface Listener { void onFrame(Frame frame); }

    private static final GlyphStandIn SHARED = new GlyphStandIn();
    /** Panel binds once per process and keeps its binder, so one stand-in serves a whole run. */
    public static GlyphStandIn shared() { return SHARED; }

    private final List<Frame> frames = new ArrayList<>();
    private volatile Listener listener;
    private volatile boolean registered, closed;

    /** Makes Panel's bind of the Glyph service reach this stand-in. */
    public GlyphStandIn install(Application app) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.nothing.thirdparty.bind_glyphservice").setComponent(COMPONENT), COMPONENT, this);
        return this;
    }

    public void listen(Listener l) { listener = l; }
    public boolean registered() { return registered; }
    public boolean closed() { return closed; }
    public synchronized List<Frame> frames() { return new ArrayList<>(frames); }
    public synchronized Frame last() { return frames.isEmpty() ? null : frames.get(frames.size() - 1); }
    public synchronized void clear() { frames.clear(); }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        if (code < 6 || code > 10) return false;
        data.enforceInterface(DESCRIPTOR);
        switch (code) {
            case 6:
                data.readString();
                registered = true;
                reply.writeNoException();
                reply.writeInt(1);
                return true;
            case 7:
            case 9:
                Frame f = new Frame(code == 7 ? "toy" : "app", data.createIntArray(), System.currentTimeMillis());
                synchronized (this) { frames.add(f); closed = false; }
                Listener l = listener;
                if (l != null) l.onFrame(f);
                break;
            case 10:
                closed = true;
        }
        reply.writeNoException();
        return true;
    }
}
