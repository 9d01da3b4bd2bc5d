/*
 * Owns the single process-wide binding to the Glyph service and every write to the matrix. Frames
 * and control calls become binder transactions built by transact, and each passes through
 * RecordingOutput first. RecordingOutput is told about screen on/off broadcasts and recording
 * changes from RecordingMonitor, and it decides whether a write goes out. Listeners added with
 * connect hear the recording state, the connection with its registration result, and loss.
 * Successful frame sends update a smoothed send time and a per-second send count for diagnostics.
 */
package dev.cyvelio;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Parcel;
import android.os.PowerManager;
import android.os.RemoteException;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Glyph matrix as seen by the app: binds Nothing's Glyph service, routes
 * every write through the recording guard, and keeps send timing for
 * diagnostics.
 */
final class Panel {
    /** One panel for the process. */
    private static Panel shared;

    /**
     * Lazily creates the shared instance under the class lock; later calls ignore their context.
     */
    static synchronized Panel shared(Context context) {
        if (shared == null) shared = new Panel(context);
        return shared;
    }

    private static final String TAG = "CyveLio";
    private static final String BIND_ACTION = "com.nothing.thirdparty.bind_glyphservice";
    private static final String SERVICE_CLASS = "com.nothing.thirdparty.GlyphService";
    private static final String SERVICE_PACKAGE = "com.nothing.thirdparty";
    private static final String DESCRIPTOR = "com.nothing.thirdparty.IGlyphService";

    private static final int REGISTER_MATRIX = 6;
    private static final int SET_MATRIX_COLORS = 7;
    private static final int SET_MATRIX_TIMEOUT = 8;
    private static final int SET_APP_MATRIX_COLORS = 9;
    private static final int CLOSE_APP_MATRIX = 10;
    /**
     * Top of the 0-4095 wire scale used by both scaling paths.
     */
    static final int MAX_LEVEL = 4095;

    static final String PHONE_4A_PRO = "A069P";

    interface Listener {
        /** Recording started or stopped; output is blocked while it is held. */
        default void onRecordingChanged(boolean active) {
        }

        void onConnected(boolean registered);

        void onLost();
    }

    private final Context context;
    private final RecordingMonitor recordings;
    private final RecordingOutput output = new RecordingOutput();
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    private volatile IBinder service;
    /**
     * Whether the last connection's registration succeeded; false while disconnected.
     */
    private volatile boolean registered;
    private volatile double sendMs;
    /**
     * Start in milliseconds of the current counting window, and the sends counted in it; guarded
     * by this.
     */
    private long sendSecond;
    private int sends;
    private volatile int sendsPerSecond;

    Panel(Context context) {
        this.context = context.getApplicationContext();
        PowerManager power = this.context.getSystemService(PowerManager.class);
        // With no PowerManager, the screen is assumed to be on.
        output.setInteractive(power == null || power.isInteractive());
        IntentFilter screen = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screen.addAction(Intent.ACTION_SCREEN_OFF);
        this.context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context ignored, Intent intent) {
                output.setInteractive(Intent.ACTION_SCREEN_ON.equals(intent.getAction()));
            }
        }, screen, Context.RECEIVER_NOT_EXPORTED);
        recordings = new RecordingMonitor(this.context, this::recordingChanged);
        recordings.start();
    }

    private void recordingChanged(boolean active) {
        // Output is blocked before listeners run, and a failing listener is logged so the
        // remaining ones still hear the change.
        output.setBlocked(active);
        for (Listener listener : listeners) {
            try {
                listener.onRecordingChanged(active);
            } catch (RuntimeException error) {
                Log.w(TAG, "recording listener failed", error);
            }
        }
    }

    boolean recordingBlocked() {
        return output.blocked();
    }

    JSONObject recordingStatus() throws JSONException {
        return recordings.status()
                .put("screenInteractive", output.interactive())
                .put("toyReady", output.toyReady());
    }

    void refreshRecordings() {
        recordings.refreshNow();
    }

    long beginToySession() {
        return output.beginToySession();
    }

    boolean activateToy(long generation) {
        return output.activateToy(generation);
    }

    boolean endToySession(long generation) {
        return output.endToySession(generation);
    }

    boolean currentToy(long generation) {
        return output.currentToy(generation);
    }

    boolean toyReady() {
        return output.toyReady();
    }

    void connect(Listener listener) {
        listeners.add(listener);
        // A new listener first learns the current recording state.
        listener.onRecordingChanged(output.blocked());
        if (service != null) {
            // When already bound, this answers at once with the existing registration result
            // instead of binding again.
            listener.onConnected(registered);
            return;
        }
        Intent intent = new Intent(BIND_ACTION)
                .setComponent(new ComponentName(SERVICE_PACKAGE, SERVICE_CLASS));
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            Log.w(TAG, "no Glyph service on this phone");
            // Only this listener hears the failure; if binding succeeds, onServiceConnected
            // notifies every listener.
            listener.onConnected(false);
        }
    }

    void forget(Listener listener) {
        listeners.remove(listener);
    }

    boolean isRegistered() {
        return registered;
    }

    void showInApp(int[] frame) throws RemoteException {
        // Frames take 0-255 levels and are scaled to the wire range by send.
        send(SET_APP_MATRIX_COLORS, frame);
    }

    void showAsToy(int[] frame) throws RemoteException {
        send(SET_MATRIX_COLORS, frame);
    }

    void setMatrixTimeout(boolean enabled) throws RemoteException {
        output.control(true, () -> transact(SET_MATRIX_TIMEOUT,
                data -> data.writeBoolean(enabled), null));
    }

    void release() throws RemoteException {
        output.release(() -> transact(CLOSE_APP_MATRIX, null, null));
    }

    private boolean register(String model) throws RemoteException {
        boolean[] ok = new boolean[1];
        // The reply's int is nonzero when the service accepted the model.
        transact(REGISTER_MATRIX, data -> data.writeString(model),
                reply -> ok[0] = reply.readInt() != 0);
        return ok[0];
    }

    int sendsPerSecond() {
        return sendsPerSecond;
    }

    double sendMs() {
        return sendMs;
    }

    /** Sends a frame already on the 0-4095 wire scale. */
    boolean showWire(int[] wire, boolean toy) throws RemoteException {
        // The toy flag only picks the transaction; the values are sent without scaling.
        return sendScaled(toy ? SET_MATRIX_COLORS : SET_APP_MATRIX_COLORS, wire);
    }

    /** Scales 0-255 frame levels to wire levels; lit pixels stay at least 1
     * and never exceed MAX_LEVEL. */
    static int[] toWire(int[] frame, double perUnit) {
        int[] wire = new int[frame.length];
        for (int i = 0; i < frame.length; i++) {
            int level = Math.max(0, Math.min(255, frame[i]));
            // Zero stays dark, and a lit level that rounds to 0 is raised to 1. So level 1 at 0.4
            // per unit sends 1, and level 255 at 20 per unit is capped at 4095.
            wire[i] = level == 0 ? 0
                    : (int) Math.max(1, Math.min(MAX_LEVEL, Math.round(level * perUnit)));
        }
        return wire;
    }

    private void send(int method, int[] standard) throws RemoteException {
        int[] wire = new int[standard.length];
        for (int i = 0; i < standard.length; i++)
            wire[i] = Math.max(0, Math.min(255, standard[i])) * MAX_LEVEL / 255;
        sendScaled(method, wire);
    }

    private boolean sendScaled(int method, int[] wire) throws RemoteException {
        long start = System.nanoTime();
        // A write the output refuses returns false before the timing stats change.
        if (!output.send(method == SET_MATRIX_COLORS, () -> transact(method,
                data -> data.writeIntArray(wire), null))) return false;
        double elapsed = (System.nanoTime() - start) / 1_000_000.0;
        synchronized (this) {
            // The first sample seeds the average and later ones weigh 10%, so 2 ms followed by 12
            // ms gives 3 ms.
            sendMs = sendMs == 0 ? elapsed : sendMs * 0.9 + 0.1 * elapsed;
            // This value is in milliseconds. A window closes after 1000 ms, and sendsPerSecond
            // then reports the closed window's count.
            long second = start / 1_000_000;
            if (second - sendSecond >= 1_000) {
                sendsPerSecond = sends;
                sends = 0;
                sendSecond = second;
            }
            sends++;
            return true;
        }
    }

    private interface Writer {
        void write(Parcel data);
    }

    private interface Reader {
        void read(Parcel reply);
    }

    private void transact(int code, Writer writer, Reader reader) throws RemoteException {
        // Reads the volatile field once so a disconnect mid-call cannot change the binder in use.
        IBinder service = this.service;
        if (service == null) throw new RemoteException("not connected to the Glyph service");
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            if (writer != null) writer.write(data);
            service.transact(code, data, reply, 0);
            // Rethrows an exception the service wrote into the reply, before any reply data is
            // read.
            reply.readException();
            if (reader != null) reader.read(reply);
        } finally {
            // Both parcels go back to the pool whether the call succeeds or throws.
            reply.recycle();
            data.recycle();
        }
    }

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Recording state is refreshed before the binder is published. Registration is reset
            // first so that a failed register leaves it false.
            recordings.refreshNow();
            service = binder;
            registered = false;
            try {
                registered = register(PHONE_4A_PRO);
            } catch (RemoteException e) {
                Log.w(TAG, "could not register with the Glyph service", e);
            }
            Log.i(TAG, "glyph service connected, registered=" + registered);
            for (Listener listener : listeners) listener.onConnected(registered);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Output hears of the loss before service is cleared; any transact after that throws
            // RemoteException.
            output.connectionLost();
            service = null;
            registered = false;
            for (Listener listener : listeners) listener.onLost();
        }
    };
}
