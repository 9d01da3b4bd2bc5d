package dev.cyvelio;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.TriggerEvent;
import android.hardware.TriggerEventListener;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import dev.cyvelio.gestures.lib.Rules.Shake;
import dev.cyvelio.gestures.lib.Rules.Taps;
import dev.cyvelio.gestures.lib.Sample;

import java.util.Locale;

/**
 * Accelerometer, gyroscope and gravity sensors, read for shake and double-tap gestures,
 * gated behind the gesture entitlement. When nothing moves for a while it rests on the
 * accelerometer alone and wakes when the phone turns or is tapped.
 */
final class Motion implements SensorEventListener {

    interface Listener {
        void shaken(String counted);

        void tapped(String counted);

        /** a single tap was heard */
        void tapHeard();
    }

    /** 400 Hz with the high sampling rate permission, 200 Hz without */
    static final int ACC_US = 2500;
    static final int GYR_US = 5_000;
    static final int GRV_US = 100_000;
    static final int LATENCY_US = 100_000;        // 100ms of batching

    static final double STILL_GYR = 0.15;
    static final long STILL_MS = 60_000;
    static final double STILL_PULSE = 0.5;

    /** how much the gravity direction has to swing before a resting phone wakes */
    static final double REST_WAKE_DEG = 8.0;
    /** gravity along y at least this strong counts as held upright */
    static final double UPRIGHT_G = 8.5;
    /** held upright this long goes to rest */
    static final long UPRIGHT_MS = 10_000;

    /** size of the rolling sample buffer */
    static final int HISTORY = 99_000;

    private final Listener listener;
    private final SensorManager sensors;
    private final Sensor accelerometer;
    private final Sensor gyroscope;
    private final Sensor gravitySensor;
    private final Sensor motionTrigger;
    private final Handler handler;
    private final boolean high;

    private boolean listening;
    private boolean wanted;          // something needs the sensors
    private boolean urgent;          // no batching
    private boolean paused;
    private String pausedWhy = "";

    private long movedAt;
    private long tiltedAt;
    private long startedAt;
    private boolean resting;

    private static long now() {
        return SystemClock.elapsedRealtime();
    }
    private int events;
    private long eventsSince;
    private String restReason = "";

    /** Low-passed accelerometer and the gravity reading taken on rest, compared to wake on a turn. */
    private double lowX, lowY, lowZ;
    private double restX, restY, restZ;

    /** Timestamp of the first event since start; sample times are relative to it. */
    private long t0 = -1;

    /** Ring buffer of raw sensor events, timestamps in microseconds. */
    private int historyNext;
    private int historyCount;
    private final long[] historyTimes = new long[HISTORY];
    private final byte[] historyKinds = new byte[HISTORY];
    private final float[] historyX = new float[HISTORY];
    private final float[] historyY = new float[HISTORY];
    private final float[] historyZ = new float[HISTORY];

    /** Whether the display is on; passed to the tap matcher. */
    private volatile boolean screenOn = true;

    private boolean shakeOn = true;
    private boolean tapOn = true;
    private String sensitivity = "normal";

    private Shake shake;
    private Taps taps;
    private final TriggerEventListener trigger = new TriggerEventListener() {
        @Override
        public void onTrigger(TriggerEvent event) {
            synchronized (Motion.this) {
                // This acts only while paused and still wanted. Significant motion fires once, so
                // it is requested again on each pause.
                if (locked() || !wanted || !paused) return;
                paused = false;
                Journal.note("motion: moved after " + pausedWhy + " - sensors back on");
                start();
            }
        }
    };

    Motion(Context context, Listener listener) {
        this.listener = listener;
        sensors = context.getSystemService(SensorManager.class);
        accelerometer = sensors == null ? null : sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        gyroscope = sensors == null ? null : sensors.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        gravitySensor = sensors == null ? null : sensors.getDefaultSensor(Sensor.TYPE_GRAVITY);
        motionTrigger = sensors == null ? null
                : sensors.getDefaultSensor(Sensor.TYPE_SIGNIFICANT_MOTION);
        high = context.checkSelfPermission(android.Manifest.permission.HIGH_SAMPLING_RATE_SENSORS)
                == PackageManager.PERMISSION_GRANTED;
        // Sensor callbacks arrive on this thread, not on the caller's, which is why state is
        // guarded by the object's monitor.
        HandlerThread thread = new HandlerThread("glyph-motion");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    /** Whether the display is on, passed on to the tap matcher. */
    void screen(boolean on) {
        screenOn = on;
        // The field is read once because configure() may replace the matcher from another thread.
        Taps current = taps;
        if (current != null) current.screenOn = on;
    }

    /** Tunables changed -- takes effect whether or not the sensors are currently on. */
    synchronized void configure(boolean shake, boolean tap, String level) {
        boolean sensitivityChanged = !level.equals(sensitivity);
        shakeOn = shake;
        tapOn = tap;
        sensitivity = level;
        // Only a change of sensitivity rebuilds the tap matcher. Toggling shake or tap keeps its
        // state.
        if (sensitivityChanged) taps = new Taps(Taps.floorFor(level), screenOn);
    }

    /** Turns the sensors on or off; streaming asks for no batching. */
    synchronized void follow(boolean active, boolean streaming) {
        // Sensors are wanted only with the entitlement and at least one gesture switched on.
        boolean next = active && Entitlements.gesturesAllowed() && (shakeOn || tapOn);
        boolean changed = next != wanted || streaming != urgent;
        wanted = next;
        urgent = streaming;
        // When nothing changed, a running or paused state is left alone. A paused state stays
        // paused until the motion trigger fires.
        if (!changed && (listening || paused)) return;
        if (next) {
            paused = false;
            // Re-registering is the only way to apply a new batching latency to listeners already
            // registered.
            if (listening && changed) stop("batching changed");
            start();
        } else {
            stop("nothing to answer");
            if (sensors != null && motionTrigger != null) sensors.cancelTriggerSensor(trigger, motionTrigger);
            paused = false;
        }
    }

    /** The one sensor gate. Everything goes through it, so a lapse can never leave sensors running. */
    private synchronized boolean locked() {
        if (Entitlements.gesturesAllowed()) return false;
        wanted = false;
        stop("gesture controls locked");
        paused = false;
        if (sensors != null && motionTrigger != null) sensors.cancelTriggerSensor(trigger, motionTrigger);
        return true;
    }

    private synchronized void start() {
        if (locked() || !wanted) return;
        if (listening || sensors == null || accelerometer == null) return;
        shake = new Shake();
        taps = new Taps(Taps.floorFor(sensitivity), screenOn);
        // Sample times restart from zero on every start, and onSensorChanged drops batched events
        // older than the new origin.
        t0 = -1;
        startedAt = movedAt = tiltedAt = now();
        events = 0;
        eventsSince = startedAt;
        resting = false;
        boolean accepted = sensors.registerListener(this, accelerometer,
                high ? ACC_US : 5000,
                urgent ? 0 : LATENCY_US, handler);
        // Gyroscope and gravity join only an accepted accelerometer, since stop() unregisters
        // them only while listening.
        if (accepted) registerRest();
        // A refused registration leaves listening false, so the next follow() call tries start()
        // again.
        listening = accepted;
        // Watching again means the motion trigger is not.
        if (motionTrigger != null) sensors.cancelTriggerSensor(trigger, motionTrigger);
        Journal.note("motion: sensors on (" + (high ? "400" : "200")
                + " Hz accelerometer" + (urgent ? ", no batching" : ", batched") + ")"
                + (accepted ? "" : " REFUSED"));
    }

    private int latency() {
        return urgent ? 0 : LATENCY_US;
    }

    private void registerRest() {
        if (locked() || !wanted) return;
        // Gyroscope and gravity are used only while awake. rest() drops them and wake() calls this
        // again.
        if (gyroscope != null) sensors.registerListener(this, gyroscope, GYR_US, latency(), handler);
        if (gravitySensor != null) sensors.registerListener(this, gravitySensor, GRV_US, latency(), handler);
    }

    private synchronized void stop(String why) {
        if (!listening) return;
        listening = false;
        resting = false;
        // This unregisters every sensor this listener holds, including the gyroscope and gravity.
        sensors.unregisterListener(this);
        Journal.note("motion: sensors off (" + why + ")");
    }

    private void rest(Sample s) {
        // No resting while unbatched sensing is asked for.
        if (resting || urgent) return;
        resting = true;
        // The reason is chosen by which condition held. If both held, "still a minute" wins.
        restReason = now() - movedAt > STILL_MS ? "still a minute" : "held upright";
        if (gyroscope != null) sensors.unregisterListener(this, gyroscope);
        if (gravitySensor != null) sensors.unregisterListener(this, gravitySensor);
        // rest() is only called with a gravity sample, so the reference direction is gravity. The
        // wake check compares only angles, so magnitude does not matter.
        restX = s.x;
        restY = s.y;
        restZ = s.z;
        Journal.note("motion: resting (" + restReason + ") - accelerometer only, taps still heard");
    }

    private void wake(String reason) {
        if (!resting) return;
        resting = false;
        // Both clocks are reset so the next gravity sample does not send the phone straight back
        // to rest.
        movedAt = tiltedAt = now();
        registerRest();
        Journal.note("motion: awake (" + reason + ")");
    }

    private synchronized void pause(String reason) {
        if (locked() || !wanted) return;
        if (!listening) return;
        stop(reason);
        paused = true;
        pausedWhy = reason;
        // Significant motion brings the sensors back.
        if (motionTrigger != null) sensors.requestTriggerSensor(trigger, motionTrigger);
    }

    boolean listening() {
        return listening;
    }

    String state() {
        if (listening) {
            // This divides by at least one second. The count window restarts every 10 seconds, so
            // 4000 events over 10 s reads 400 events/s.
            long secs = Math.max(1, (now() - eventsSince) / 1000);
            return String.format(Locale.US,
                    (resting ? "resting: accelerometer only, %d events/s" : "sensors on, %d events/s"),
                    events / secs);
        }
        return paused ? "sensors paused (" + pausedWhy + ")" : "sensors off";
    }

    boolean resting() {
        return resting;
    }

    @Override
    public void onSensorChanged(SensorEvent e) {
        int sensor;
        switch (e.sensor.getType()) {
            // These codes are stored in the history and index Sample.NAMES in raw().
            case Sensor.TYPE_ACCELEROMETER: sensor = Sample.ACC; break;
            case Sensor.TYPE_GYROSCOPE: sensor = Sample.GYR; break;
            case Sensor.TYPE_GRAVITY: sensor = Sample.GRV; break;
            default: return;
        }

        Sample s;
        synchronized (this) {
            if (locked() || !listening) return;
            if (t0 < 0) t0 = e.timestamp;
            long ms = (e.timestamp - t0) / 1_000_000L;
            if (ms < 0) return;                        // batched stragglers that predate the last reset
            events++;
            long at = now();
            if (at - eventsSince > 10_000) {
                events = 0;
                eventsSince = at;
            }
            s = new Sample(ms, sensor, e.values[0], e.values[1], e.values[2]);

            // Rolling history for raw().
            synchronized (historyTimes) {
                // Nanoseconds are stored as microseconds.
                historyTimes[historyNext] = e.timestamp / 1000;
                historyKinds[historyNext] = (byte) sensor;
                historyX[historyNext] = e.values[0];
                historyY[historyNext] = e.values[1];
                historyZ[historyNext] = e.values[2];
                // The buffer wraps and overwrites the oldest entry. At about 400 + 200 + 10
                // events/s it holds roughly 160 seconds.
                historyNext = (historyNext + 1) % HISTORY;
                if (historyCount < HISTORY) historyCount++;
            }

            if (sensor == Sample.GYR && s.magnitude() > STILL_GYR) movedAt = at;
            if (sensor == Sample.ACC && lastPulse(s) > STILL_PULSE) movedAt = at;
            if (sensor == Sample.GRV) {
                // Gravity along y below 8.5 m/s² counts as not upright and restarts the upright
                // clock.
                if (Math.abs(s.y) < UPRIGHT_G) tiltedAt = at;
                // Held upright long enough: rest.
                if (at - tiltedAt > UPRIGHT_MS && at - startedAt > UPRIGHT_MS) {
                    tiltedAt = at;
                    rest(s);
                    // A gravity sample that triggers rest is not fed to the gesture matchers.
                    return;
                }
                // Nothing moved for a full minute: rest.
                if (at - movedAt > STILL_MS && at - startedAt > STILL_MS) {
                    rest(s);
                }
            }

            // While resting, wake when the gravity direction swings far enough.
            if (resting && sensor == Sample.ACC) {
                // This is an exponential low-pass with factor 0.02, about 50 samples, or 0.125 s
                // at 400 Hz. Single taps therefore barely move the direction.
                lowX += (s.x - lowX) * 0.02;
                lowY += (s.y - lowY) * 0.02;
                lowZ += (s.z - lowZ) * 0.02;
                double swing = angle(lowX, lowY, lowZ, restX, restY, restZ);
                if (swing > REST_WAKE_DEG) {
                    wake(String.format(Locale.US, "turned %.0f deg", swing));
                }
            } else if (sensor == Sample.ACC) {
                // While awake the filter tracks raw readings, so it starts from the current
                // direction when rest begins.
                lowX = s.x;
                lowY = s.y;
                lowZ = s.z;
            }
        }

        // Matching and listener calls run outside the monitor, so a slow listener never blocks
        // follow() or configure().
        if (shakeOn && shake.feed(s)) {
            Journal.note("motion: shake (" + shake.last + ")");
            listener.shaken(shake.last);
        }
        if (tapOn) {
            // The field is read once because configure() may replace the matcher from another
            // thread.
            Taps taps = this.taps;
            int tap = taps.feed(s);
            if (tap == Taps.DOUBLE) {       // double tap
                Journal.note("motion: double tap [" + taps.last + (resting ? ", resting" : "") + "]");
                listener.tapped(taps.last);
            } else if (tap == Taps.TAP) {   // a single tap heard
                synchronized (this) {
                    if (resting) wake("a tap");
                }
                listener.tapHeard();
            } else if (tap == Taps.REFUSED) { // rejected as a double tap
                Journal.note("motion: not a double tap - " + taps.last);
            }
        }
    }

    /**
     * NaN marks "no previous sample", so the first pulse after construction is 0.
     */
    private double lastX = Double.NaN, lastY, lastZ;

    private double lastPulse(Sample s) {
        double pulse = Double.isNaN(lastX) ? 0
                : Math.sqrt((s.x - lastX) * (s.x - lastX) + (s.y - lastY) * (s.y - lastY)
                + (s.z - lastZ) * (s.z - lastZ));
        lastX = s.x;
        lastY = s.y;
        lastZ = s.z;
        return pulse;
    }

    private static double angle(double ax, double ay, double az, double bx, double by, double bz) {
        double la = Math.sqrt(ax * ax + ay * ay + az * az);
        double lb = Math.sqrt(bx * bx + by * by + bz * bz);
        // A zero vector has no direction and reads as 0°, so it never wakes the phone.
        if (la <= 0 || lb <= 0) return 0;
        double cos = (ax * bx + ay * by + az * bz) / (la * lb);
        // Rounding can push the cosine slightly past ±1, where acos returns NaN.
        return Math.acos(Math.max(-1, Math.min(1, cos))) * 180 / Math.PI;
    }

    /**
     * The last {@code seconds} of rolling history as CSV, times in milliseconds relative to
     * the first row, with the wall-clock time of that row in a header line.
     */
    String raw(int seconds) {
        StringBuilder out = new StringBuilder("# agent-glyph-gestures 1\n");
        long wall;
        synchronized (historyTimes) {
            if (historyCount == 0) return out.append("t_ms,sensor,x,y,z,w\n").toString();
            // This is the index of the oldest stored entry, whether or not the buffer has wrapped.
            int oldest = (historyNext - historyCount + HISTORY) % HISTORY;
            long newestUs = historyTimes[(historyNext - 1 + HISTORY) % HISTORY];
            long cutoffUs = newestUs - seconds * 1_000_000L;
            int start = 0;
            while (start < historyCount && historyTimes[(oldest + start) % HISTORY] < cutoffUs) {
                start++;
            }
            if (start == historyCount) return out.append("t_ms,sensor,x,y,z,w\n").toString();
            long originUs = historyTimes[(oldest + start) % HISTORY];
            // This takes the row's age from elapsedRealtimeNanos, so sensor timestamps are taken
            // to share that clock, then subtracts the age from the wall clock. For example, a row
            // 2,000,000 µs old gives a wall time 2000 ms ago.
            wall = System.currentTimeMillis() - (SystemClock.elapsedRealtimeNanos() / 1000 - originUs) / 1000;
            out.append("# wall_ms ").append(wall).append('\n').append("t_ms,sensor,x,y,z,w\n");
            for (int i = start; i < historyCount; i++) {
                int slot = (oldest + i) % HISTORY;
                long us = historyTimes[slot] - originUs;
                // Rows are kept in time order only if the sensors deliver them that way, so any
                // earlier row is skipped.
                if (us < 0) continue;
                out.append(us / 1000).append(',').append(Sample.NAMES[historyKinds[slot]]).append(',')
                        .append(historyX[slot]).append(',').append(historyY[slot]).append(',')
                        .append(historyZ[slot]).append(",0\n");
            }
        }
        return out.toString();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
