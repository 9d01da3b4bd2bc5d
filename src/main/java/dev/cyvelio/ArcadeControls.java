/*
 * Turns gravity readings, or low-pass-filtered accelerometer readings when no gravity sensor
 * exists, plus gyroscope readings into steering and throttle for Arcade, and keeps the game paused
 * until a steady hold has been calibrated. follow starts or stops both listeners, gated by
 * Entitlements.gesturesAllowed. Gyroscope events only store the angular vector and its rate. Each
 * gravity event passes that rate and the gravity vector to Grip.feed, whose {steering, throttle}
 * result and lying, steady and ready fields decide the tilt, pause, idle and calibration calls.
 * follow, the listener callback, recenter, status and close synchronize on this object, and once
 * close has run, follow does nothing.
 */
package dev.cyvelio;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;

import org.json.JSONObject;

/** Phone controls for Arcade. */
final class ArcadeControls implements SensorEventListener, AutoCloseable {

    /**
     * May be null; when it is, sensor and gyro are also null, so the registering path in follow
     * never reaches it.
     */
    final SensorManager manager;
    /**
     * The gravity sensor when present, otherwise the accelerometer, or null when neither exists.
     */
    final Sensor sensor;
    final Sensor gyro;
    final Vibrator vibrator;
    final Grip grip = new Grip();
    /**
     * Latest gravity vector; accelerometer input is blended into it after the first sample of a
     * run.
     */
    final double[] gravity = new double[3];
    final double[] angular = new double[3];
    boolean active;
    boolean resting;
    boolean closed;
    boolean filtered;
    int sampleCount;
    /**
     * Magnitude of the latest gyroscope vector, passed to Grip.feed with every gravity sample.
     */
    double gyroRate;
    double elapsed;
    /**
     * Nanosecond timestamp of the last gravity event; 0 means none yet, so the next dt defaults to
     * 0.02 s.
     */
    long previous;
    /**
     * elapsedRealtime of the last vibration, used for the 400 ms limit on short buzzes.
     */
    long lastBuzz;
    String message = "Paused";

    ArcadeControls(Context context) {
        Context app = context.getApplicationContext();
        manager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Linear acceleration would cancel steady cornering; normalized gravity does not.
        // The low-pass path below provides a finite accelerometer fallback only when gravity is absent.
        Sensor gravitySensor = manager == null ? null : manager.getDefaultSensor(Sensor.TYPE_GRAVITY);
        Sensor fallback = manager == null ? null : manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        sensor = gravitySensor == null ? fallback : gravitySensor;
        gyro = manager == null ? null : manager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        // Registers buzz as Arcade's feedback callback; close clears it by passing null.
        Arcade.feedback(this::buzz);
    }

    /**
     * When stopping, it unregisters, clears the filter seed and zeroes the tilt. When starting, it
     * registers gravity first and then the gyroscope, undoing the first if the second fails, so
     * active is set only with both registered. A call while already active returns at once.
     */
    synchronized void follow(boolean follow) {
        boolean allowed = follow && Entitlements.gesturesAllowed();
        if (closed) return;
        if (!allowed) {
            if (manager != null) manager.unregisterListener(this);
            active = false;
            Arcade.sensorWaiting(false);
            filtered = false;
            previous = 0L;
            Arcade.tilt(0.0, 0.0);
            Arcade.pause(true);
            message = "Paused";
            return;
        }
        if (active) return;
        // If either sensor is null the check short-circuits before registerListener, so a null
        // manager is never used here.
        if (sensor == null || gyro == null
                || !manager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME)) {
            Arcade.pause(true);
            message = "Gravity and gyroscope required";
            return;
        }
        if (!manager.registerListener(this, gyro, SensorManager.SENSOR_DELAY_GAME)) {
            // Removes this listener from every sensor, undoing the gravity registration just made.
            manager.unregisterListener(this);
            Arcade.pause(true);
            message = "Gyroscope unavailable - game paused";
            return;
        }
        active = true;
        // Zeroing sampleCount keeps sensorWaiting true until the sixth gravity sample.
        elapsed = 0.0;
        sampleCount = 0;
        Arcade.sensorWaiting(true);
        recenter();
    }

    @Override
    public synchronized void onSensorChanged(SensorEvent event) {
        // Checked on every event, so losing the entitlement stops listening from inside the
        // callback.
        if (!Entitlements.gesturesAllowed()) {
            follow(false);
            return;
        }
        if (!active || closed || event.values.length < 3) return;
        // Gyroscope events update only angular and gyroRate; for example (3, 3, 2) rad/s gives
        // sqrt(22) ≈ 4.69, above the default shakeRate of 4.5, so scoreShake is called.
        if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
            for (int i = 0; i < 3; i++) angular[i] = event.values[i];
            gyroRate = Math.sqrt(
                    event.values[0] * event.values[0]
                            + event.values[1] * event.values[1]
                            + event.values[2] * event.values[2]);
            if (gyroRate > grip.shakeRate) Arcade.scoreShake();
            return;
        }
        // A 16 ms gap gives dt 0.016, while a 1 s gap is capped at 0.2, which limits how far one
        // sample moves the filters.
        double dt = previous == 0L ? 0.02 : Math.max(0.0, Math.min(0.2, (event.timestamp - previous) / 1_000_000_000.0));
        previous = event.timestamp;
        elapsed += dt;
        // Filter the fallback accelerometer here too; direct gravity arrives already filtered.
        double blend = sensor.getType() == Sensor.TYPE_ACCELEROMETER ? dt / (dt + 0.25) : 1.0;
        for (int i = 0; i < 3; i++) {
            if (!Float.isFinite(event.values[i])) return;
            // The first sample after a reset is copied as it is, to seed the filter.
            gravity[i] = filtered ? gravity[i] + (event.values[i] - gravity[i]) * blend : event.values[i];
        }
        filtered = true;
        Arcade.sensorSample(elapsed, gravity, angular);
        if (++sampleCount > 5) Arcade.sensorWaiting(false);
        // A pending recenter request resets the grip only when it is already calibrated.
        if (Arcade.wantsRecenter() && grip.ready) grip.reset();
        double[] controls = grip.feed(gravity[0], gravity[1], gravity[2], dt, gyroRate);
        // lying counts seconds spent flat and still, so the pause starts after 1.5 s lying down.
        if (grip.lying > 1.5) {
            // The phone has been put down: pause until it is picked up again.
            resting = true;
            Arcade.pause(true);
            Arcade.tilt(0.0, 0.0);
            message = "Paused — pick up and hold steady";
            Arcade.idle(grip.lying, false);
            return;
        }
        if (resting) {
            // Wait for a pickup, then recalibrate before unpausing.
            if (!grip.pickedUp()) return;
            resting = false;
            Arcade.prepareResume();
            grip.reset();
            Arcade.pause(true);
        }
        // The progress can pass 1 on the sample that completes calibration; status clamps its own
        // copy.
        Arcade.calibration(grip.seconds / Grip.NEED, grip.ready);
        Arcade.tilt(controls[0], controls[1]);
        Arcade.pause(!grip.ready);
        // Idle also receives whether the hold has been steady for more than 0.4 s.
        Arcade.idle(grip.lying, grip.steady > 0.4);
        message = grip.ready ? "Tilt to steer" : "Hold steady until the rim fills";
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Options are reloaded before the reset, so new thresholds govern the calibration that
     * follows; clearing filtered and previous reseeds the filter with dt 0.02.
     */
    synchronized void recenter() {
        Arcade.prepareResume();
        grip.options(Arcade.options());
        grip.reset();
        filtered = false;
        previous = 0L;
        Arcade.tilt(0.0, 0.0);
        Arcade.pause(true);
        message = active ? "Hold steady until the rim fills" : "Paused";
    }

    /**
     * Crash buzzes for 180 ms, coin for 25 ms and scrape for 15 ms; other kinds are ignored. Short
     * buzzes within 400 ms of the last one are dropped, while a crash always plays. For example, a
     * coin at 0 ms followed by a scrape at 300 ms plays only the coin.
     */
    void buzz(String kind) {
        if (!Arcade.options().optBoolean("vibrate", true)
                || vibrator == null || !vibrator.hasVibrator()) return;
        int length = "crash".equals(kind) ? 180 : "coin".equals(kind) ? 25 : "scrape".equals(kind) ? 15 : 0;
        if (length == 0) return;
        long now = SystemClock.elapsedRealtime();
        if (length != 180 && now - lastBuzz < 400) return;
        lastBuzz = now;
        try {
            vibrator.vibrate(VibrationEffect.createOneShot(length, VibrationEffect.DEFAULT_AMPLITUDE));
        } catch (SecurityException ignored) {
            // Vibration not permitted; skip it.
        }
    }

    /**
     * available needs both sensors, and calibration is clamped to 1; a JSON error is rethrown
     * unchecked.
     */
    synchronized JSONObject status() {
        try {
            return new JSONObject()
                    .put("active", active)
                    .put("available", sensor != null && gyro != null)
                    .put("calibrated", active && grip.ready)
                    .put("source", sensor == null ? "none" : sensor.getType() == Sensor.TYPE_GRAVITY
                            ? "gravity+gyro" : "accelerometer+gyro")
                    .put("message", message)
                    .put("calibration", Math.min(1.0, grip.seconds / Grip.NEED));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public synchronized void close() {
        // Runs before closed is set, because follow returns early once closed is true.
        follow(false);
        closed = true;
        Arcade.feedback(null);
    }

    /** Pure filter and calibration state used by the Android listener. */
    static final class Grip {
        /**
         * Seconds of continuous steady hold needed before the neutral angles are taken.
         */
        static final double NEED = 1.2;
        double neutralLat;
        double neutralPitch;
        double lateral;
        double pitch;
        // Deadzone, full-assist and curve for steering and throttle.
        double dead = 5;
        double full = 26;
        double curve = 1.5;
        double pitchDead = 9;
        double pitchFull = 28;
        /**
         * Starts at 1, above both default thresholds, so a fresh Grip counts as neither lying nor
         * steady until the average decays.
         */
        double rateAvg = 1;
        double steady;
        double lying;
        /**
         * |uz| / |u|: 1 when the screen faces straight up or down.
         */
        double flat;
        double lastLat;
        double lastPitch;
        double steadyRate = 0.6;
        double stillRate = 0.06;
        double stillFlat = 0.96;
        double shakeRate = 4.5;
        /**
         * Pitch is averaged through sine and cosine sums, so 179 and -179 degrees average to 180
         * rather than 0.
         */
        double sumLat;
        double sumCos;
        double sumSin;
        int count;
        boolean ready;
        double seconds;
        // The comfortable resting angle slowly becomes the straight-ahead target.
        double drift = 30.0;
        boolean invertX;
        boolean invertPitch;
        boolean direct;
        boolean throttle = true;

        /**
         * Missing keys fall back to the field defaults; the inversions default to false, and any
         * steer value other than "direct" keeps wheel steering.
         */
        void options(JSONObject options) {
            dead = options.optDouble("dead", 5);
            full = options.optDouble("full", 26);
            curve = options.optDouble("curve", 1.5);
            pitchDead = options.optDouble("pitchDead", 9);
            pitchFull = options.optDouble("pitchFull", 28);
            steadyRate = options.optDouble("steadyRate", 0.6);
            stillRate = options.optDouble("stillRate", 0.06);
            stillFlat = options.optDouble("stillFlat", 0.96);
            shakeRate = options.optDouble("shakeRate", 4.5);
            drift = options.optDouble("drift", 30);
            invertX = options.optBoolean("invertX");
            invertPitch = options.optBoolean("invertPitch");
            direct = "direct".equals(options.optString("steer"));
            throttle = options.optBoolean("throttle", true);
        }

        /**
         * Clears only the calibration; the neutral angles, rateAvg, lying and steady are kept.
         */
        void reset() {
            ready = false;
            count = 0;
            sumLat = sumCos = sumSin = seconds = 0;
        }

        static double wrap(double value) {
            // Maps degrees into [-180, 180); the added 360 offsets Java's negative remainder, so
            // 190 gives -170 and -190 gives 170.
            return ((value + 180) % 360 + 360) % 360 - 180;
        }

        /**
         * Zero inside dead, then a ramp to 1 at full raised to curve, keeping the sign; dead 5,
         * full 26, curve 1.5 and value 15.5 give 0.5^1.5 ≈ 0.354. The max keeps full ≤ dead from
         * dividing by zero.
         */
        static double shape(double value, double dead, double full, double curve) {
            if (Math.abs(value) <= dead) return 0;
            return Math.copySign(Math.pow(Math.min(1, (Math.abs(value) - dead)
                    / Math.max(0.000001, full - dead)), curve), value);
        }

        /** True once the phone has left the resting table pose. */
        boolean pickedUp() {
            // With the defaults, pickup means a gyro average above 0.18 or flatness below 0.92.
            return rateAvg > stillRate * 3 || flat < stillFlat - 0.04;
        }

        double[] feed(double ux, double uy, double uz, double dt) {
            return feed(ux, uy, uz, dt, 0.0);
        }

        /**
         * Side tilt is asin of x's share of the vector, and pitch is atan2(z, y): upright (0,
         * 9.81, 0) gives 0 and 0, while screen-up (0, 0, 9.81) gives pitch 90 and flat 1. The
         * result is {0, 0} until calibrated.
         */
        double[] feed(double ux, double uy, double uz, double dt, double gyroRate) {
            double norm = Math.sqrt(ux * ux + uy * uy + uz * uz);
            // A zero or non-finite vector returns neutral without changing any state.
            if (!Double.isFinite(norm) || norm < 0.000001) return new double[]{0, 0};
            dt = Math.max(0, Math.min(0.2, dt));
            // The clamp keeps rounding past ±1 out of asin.
            double lat = Math.toDegrees(Math.asin(Math.max(-1, Math.min(1, ux / norm))));
            double pitchAngle = Math.toDegrees(Math.atan2(uz, uy));
            flat = Math.abs(uz) / norm;
            // Both channels must independently prove a table pose before setup advances.
            rateAvg += (gyroRate - rateAvg) * Math.min(1, dt / 0.3);
            lying = flat >= stillFlat && rateAvg < stillRate ? lying + dt : 0;
            // steady counts only while lying is zero, so a still phone on a table never
            // calibrates.
            steady = rateAvg < steadyRate && lying == 0 ? steady + dt : 0;
            if (!ready) {
                // Any unsteady sample restarts calibration from nothing.
                if (steady == 0) {
                    count = 0;
                    sumLat = sumCos = sumSin = seconds = 0;
                } else {
                    count++;
                    seconds += dt;
                    sumLat += lat;
                    sumSin += Math.sin(Math.toRadians(pitchAngle));
                    sumCos += Math.cos(Math.toRadians(pitchAngle));
                    // At 50 Hz this takes about 60 samples.
                    if (seconds >= NEED) {
                        neutralLat = sumLat / count;
                        neutralPitch = Math.toDegrees(Math.atan2(sumSin, sumCos));
                        ready = true;
                    }
                }
                return new double[]{0, 0};
            }
            lateral = (lat - neutralLat) * (invertX ? -1 : 1);
            pitch = wrap(pitchAngle - neutralPitch) * (invertPitch ? -1 : 1);
            // While steering is inside 80% of the dead zone, the lateral neutral creeps toward the
            // current angle by dt / drift of the gap, which is 1/1500 per sample at dt 0.02 and
            // drift 30; pitch creeps only when it is also inside 80% of its own dead zone.
            if (drift > 0 && Math.abs(lateral) < dead * 0.8) {
                neutralLat += (lat - neutralLat) * dt / drift;
                if (Math.abs(pitch) < pitchDead * 0.8) {
                    neutralPitch += wrap(pitchAngle - neutralPitch) * dt / drift;
                }
            }
            double steering = shape(lateral, dead, full, curve);
            // The target runs from 1 to 11 around 6: lateral at half of full gives 8.5, so a
            // player position of 8 yields steering 0.6.
            if (direct) {
                // Map lateral tilt to a target position and steer toward it.
                double reachable = Math.max(-1, Math.min(1, lateral / full));
                double target = 6.0 + reachable * 5.0;
                steering = Math.max(-1, Math.min(1,
                        (target - Arcade.playerPosition()) * 1.2));
            }
            // Throttle is linear and negated, so a positive pitch offset gives a negative
            // throttle.
            return new double[]{steering,
                    throttle ? -shape(pitch, pitchDead, pitchFull, 1) : 0};
        }
    }
}
