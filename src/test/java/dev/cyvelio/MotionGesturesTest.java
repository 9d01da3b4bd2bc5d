/*
 * Feeds synthetic gyroscope and accelerometer events through Robolectric's shadow SensorManager
 * and checks the /gestures report and the frames sent to the back. The sensors stay off until the
 * face is showing and the user is entitled; Compositor.entitlementChanged() is called after the
 * provider swap before motion is checked again. A back-and-forth gyroscope pattern must record a
 * shake reveal. Two short z-axis spikes must turn the face from analog to day and scroll the new
 * name.
 */
package dev.cyvelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/** Shake and double tap, from the phone's accelerometer and gyroscope samples. */
@RunWith(RobolectricTestRunner.class)
public class MotionGesturesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow lets the test register sensors and push events straight to whatever listeners the
     * app registered.
     */
    private final ShadowSensorManager sensors = shadowOf(app.getSystemService(SensorManager.class));
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER),
            gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);

    @After public void lock() { Entitlements.installVerifiedProvider(Billing.get(app)); }

    @Test public void shakeRevealsAndDoubleTapTurnsTheFaceOnlyOncePaid() throws Exception {
        // Both sensors are added before the Store and Bridge start, so they exist when the app
        // looks them up.
        sensors.addSensor(accelerometer);
        sensors.addSensor(gyroscope);
        Store store = new Store(app);
        store.setFace("analog");
        // The mark is taken before Bridge.fresh(), so the first face frames are searched too.
        int start = Bridge.mark();
        try (Bridge bridge = Bridge.fresh()) {
            // The face is up, so the sensors may follow it.
            Bridge.frame(start, f -> Bridge.lit(f.wire).equals(Bridge.lit(Faces.frame(app, store, "analog", store.faceBrightness(), f.at, false))));
            // Still locked, so motion reports the sensors as off.
            assertEquals("sensors off", gestures().getString("motion"));

            Entitlements.installVerifiedProvider(() -> Entitlements.Verification.VERIFIED_ENTITLED);
            // Only after this call is motion expected to report sensors on.
            Compositor.entitlementChanged();
            assertTrue(gestures().getString("motion").startsWith("sensors on"));
            // Three swings of 8 rad/s, each the other way, 200 ms apart.
            for (int[] swing : new int[][] {{0, 0}, {600, 8}, {700, 0}, {800, -8}, {900, 0}, {1000, 8}})
                sample(gyroscope, swing[0], swing[1], 0, 0);
            assertTrue(gestures().getJSONArray("recent").toString().contains("reveal (shake): '"));

            int mark = Bridge.mark();
            // Two knocks on the back, 300 ms apart, with the phone lying still on its back.
            for (int ms = 3000; ms <= 3700; ms += 5) sample(accelerometer, ms, 0, 0, ms == 3200 || ms == 3500 ? 13.8f : 9.8f);
            // The double tap moves the face from analog to day.
            assertEquals("day", store.face());
            // The new face's name scrolls across the back.
            int[][] label = Frames.textStrip("DAY", store.faceBrightness());
            Bridge.frame(mark, f -> {
                // Every offset where a full 13-column window fits is tried, so a frame at any
                // scroll position counts as a match.
                for (int x = 0; x + 13 <= label[0].length; x++) if (Bridge.lit(f.wire).equals(Bridge.lit(Frames.window(label, x)))) return true;
                return false;
            });
        }
    }

    private void sample(Sensor sensor, long ms, float x, float y, float z) {
        // Sensor timestamps are in nanoseconds: for example, 3200 ms becomes 3_200_000_000.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
                .setValues(new float[] {x, y, z}).setTimestamp(ms * 1_000_000L).build());
    }

    private static JSONObject gestures() throws Exception { return Bridge.call("GET", "/gestures", null, 200); }
}
