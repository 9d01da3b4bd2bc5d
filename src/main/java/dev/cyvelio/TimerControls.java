/*
 * Turns held tilts into TiltTimer.adjust steps, using gravity (or the accelerometer as a fallback)
 * plus the gyroscope. It listens only while gestures are allowed, the display is visible, timer
 * mode is on and the timer is not running. Gyroscope events only record the rotation rate and its
 * timestamp. Gravity events are smoothed and passed with that rate into Input, which uses a Grip
 * and a TiltDwell to decide on a step. Public methods synchronize on the instance, so sensor
 * callbacks and follow do not interleave.
 */
package dev.cyvelio;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import org.json.JSONObject;

final class TimerControls implements SensorEventListener {
    private final Input input = new Input();
    private final ArcadeControls.Grip grip = input.grip;
    private final SensorManager manager;
    private final Sensor gravitySensor, gyro;
    private boolean active;
    /**
     * This is the smoothed gravity estimate, in the sensor's units.
     */
    private final double gravity[] = new double[3];
    private boolean filtered;
    /**
     * Both values are sensor timestamps in nanoseconds, and 0 means that none has been seen yet.
     */
    private long gyroAt, prev;
    private double rate;

    TimerControls(Context context) {
        manager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
        Sensor found = manager == null ? null : manager.getDefaultSensor(Sensor.TYPE_GRAVITY);
        if(found == null && manager != null)
            found = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        gravitySensor = found;
        gyro = manager == null ? null : manager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        grip.drift = 0;
    }

    synchronized void follow(boolean visible) { follow(visible, TiltTimer.enabled()); }

    synchronized void follow(boolean visible, boolean timerMode) {
        boolean want = Entitlements.gesturesAllowed() && visible && timerMode
            && !TiltTimer.running();
        // Any change of wanted state unregisters first and clears the filter and input state, so
        // old samples never carry into a new session.
        if(want == active) return;
        if(manager != null) manager.unregisterListener(this);
        active = false;
        filtered = false; gyroAt = 0; prev = 0; rate = 0; input.reset();
        // Both sensors are needed; if either registration fails, everything is unregistered and
        // active stays false.
        if(want && gravitySensor != null && gyro != null) {
            active = manager.registerListener(this, gravitySensor,
                SensorManager.SENSOR_DELAY_GAME);
            active = active && manager.registerListener(this, gyro,
                SensorManager.SENSOR_DELAY_GAME);
            if(!active) manager.unregisterListener(this);
        }
    }

    @Override public synchronized void onSensorChanged(SensorEvent event) {
        // If gestures are revoked during delivery, follow(false) unregisters the listener.
        if(!Entitlements.gesturesAllowed()) { follow(false); return; }
        if(!active || TiltTimer.running() || event.values.length < 3) return;
        for(int i = 0; i < 3; i++)
            if(!Float.isFinite(event.values[i])) return;
        if(event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
            // The magnitude of the angular velocity vector stands as the rotation rate.
            rate = Math.sqrt(event.values[0]*event.values[0]
                + event.values[1]*event.values[1] + event.values[2]*event.values[2]);
            gyroAt = event.timestamp; return;
        }
        // A gravity sample counts only if a gyroscope reading lies within 0.3 s on either side;
        // otherwise the tracking restarts.
        if(gyroAt == 0 || event.timestamp - gyroAt > 300_000_000L
            || event.timestamp < gyroAt - 300_000_000L) { input.reset(); prev = 0; return; }
        // dt is in seconds and clamped to 0..0.2; the first sample assumes 0.02, and samples 40 ms
        // apart give 0.04.
        double dt = prev == 0 ? .02 : Math.max(0,
            Math.min(.2, (event.timestamp - prev) / 1_000_000_000d));
        prev = event.timestamp;
        // Raw accelerometer data is low-passed with a 0.25 s constant, so dt 0.02 gives alpha ≈
        // 0.074. A gravity sensor is used unfiltered, with alpha 1.
        double alpha = gravitySensor.getType() == Sensor.TYPE_ACCELEROMETER
            ? dt / (dt + .25) : 1;
        for(int i = 0; i < 3; i++)
            gravity[i] = filtered ? gravity[i] + (event.values[i] - gravity[i]) * alpha
                : event.values[i];
        filtered = true;
        // Timestamps are passed to Input in milliseconds.
        int change = input.feed(gravity[0], gravity[1], gravity[2], dt, rate,
            event.timestamp / 1_000_000L);
        if(change != 0) TiltTimer.adjust(change);
    }

    /** Turns gravity samples into timer steps while the phone is held upright. */
    static final class Input {
        final ArcadeControls.Grip grip = new ArcadeControls.Grip();
        private final TiltDwell dwell = new TiltDwell();
        /**
         * A value of -1 means that no sample has arrived since the last reset.
         */
        private long previous = -1;

        Input() { grip.drift = 0; }
        void reset() {
            grip.reset(); grip.rateAvg = 1; grip.steady = grip.lying = grip.lateral = 0;
            dwell.reset(); previous = -1;
        }
        int feed(double x, double y, double z, double dt, double gyro, long at) {
            // A timestamp that goes backwards or a gap over 300 ms restarts calibration.
            if(previous >= 0 && (at <= previous || at - previous > 300)) reset();
            previous = at;
            double norm = Math.sqrt(x*x + y*y + z*z);
            if(!Double.isFinite(norm) || norm < 1e-6 || !Double.isFinite(gyro))
                { reset(); return 0; }
            // Ignore samples while the phone lies flat.
            if(Math.abs(z) / norm >= .94) { reset(); return 0; }
            grip.feed(x, y, z, dt, gyro);
            if(!grip.ready) { dwell.reset(); return 0; }
            // Fast rotation above the grip's shake rate cancels any dwell in progress, so a shake
            // is not read as a tilt.
            if(gyro > grip.shakeRate) { dwell.reset(); return 0; }
            return dwell.feed(grip.lateral, grip.rateAvg, false, at);
        }
    }

    @Override public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    /**
     * Drops calibration and the filter, so the next samples set a new neutral.
     */
    synchronized void recenter() { input.reset(); filtered = false; gyroAt = 0; prev = 0; }
    synchronized JSONObject status() {
        try { return new JSONObject()
            .put("available", gravitySensor != null && gyro != null)
            .put("active", active).put("calibrated", active && grip.ready)
            .put("calibration", Math.min(1, grip.seconds / 1.2))
            .put("message", gravitySensor == null || gyro == null
                ? "Gravity and gyroscope required" : !active ? "Tilt inactive"
                : !grip.ready ? "Hold upright and steady to set neutral"
                : "Hold right to add; left to subtract"); }
        catch(Exception e) { throw new IllegalStateException(e); }
    }
}
