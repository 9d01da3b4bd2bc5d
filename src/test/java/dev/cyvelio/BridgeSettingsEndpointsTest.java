/*
 * Drives the running bridge over local HTTP with Bridge.call and Bridge.http, and reads its
 * replies as JSON; for brightness it also checks the exact wire frame the glyph is sent. Each test
 * opens Bridge.fresh() in try-with-resources, so the bridge is closed when the test ends. Advanced
 * settings are tried twice. First they must be refused with 403 under the default Billing
 * provider. Then they must be accepted once a provider that always answers VERIFIED_ENTITLED is
 * installed. The finally block reinstalls Billing.get(app), so the next test starts locked again.
 * The get, post and refused helpers fix the method and the expected status.
 */
package dev.cyvelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** The bridge's settings, layers, gestures and diagnostics endpoints, and its refusals, as a local client calls them. */
@RunWith(RobolectricTestRunner.class)
public class BridgeSettingsEndpointsTest {
    /**
     * The Robolectric application, shared by Store, Faces and Billing in every test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test public void settingsChangeTheBackAndAdvancedOnesWaitForTheUnlock() throws Exception {
        try (Bridge bridge = Bridge.fresh()) {
            Store store = new Store(app);
            // Marked before the POST so that the frame check below is judged only on frames from
            // after the brightness change.
            int mark = Bridge.mark();
            post("/settings?brightness=40");
            // The expected wire is the selected face drawn at brightness 40 for the frame's own
            // timestamp, then scaled by 4095/255 so that a level of 255 becomes 4095. The exact
            // levels must match, not just which cells are lit.
            Bridge.frame(mark, f -> Arrays.equals(f.wire,
                    Panel.toWire(Faces.frame(app, store, store.face(), 40, f.at, false), 4095 / 255.0)));
            post("/settings?onscreen=0&visualizer=bars&tapFaces=analog,clock");
            // Polls every 20 ms until GLYPH reports closed, and fails once 5 seconds have passed,
            // because turning onscreen off is not done by the time the request returns.
            for (long until = System.currentTimeMillis() + 5000; !Bridge.GLYPH.closed(); Thread.sleep(20))
                assertTrue("the face stayed on the back", System.currentTimeMillis() < until);
            JSONObject catalog = get("/catalog");
            assertFalse(catalog.getBoolean("primaryOnScreen"));
            // Style and tapFaces are joined with a space so that one assertion covers both;
            // JSONArray.toString gives the quoted form.
            assertEquals("bars [\"analog\",\"clock\"]", catalog.getJSONObject("visualizer").getString("style")
                    + " " + catalog.getJSONObject("visualizer").getJSONArray("tapFaces"));
            // A misspelt visualizer gets a 400 whose message lists the known styles.
            assertTrue(refused("/settings?visualizer=disco", 400).contains("no visualizer called 'disco'; there are pulse, ring"));

            // Turning the glyph off and on again is checked through the glyphEnabled flag in
            // /status after each step.
            post("/glyph?on=0");
            assertFalse(get("/status").getBoolean("glyphEnabled"));
            post("/glyph?on=1");
            assertTrue(get("/status").getBoolean("glyphEnabled"));

            // Each locked path must be refused with the same PRO_REQUIRED prefix; the path is the
            // assertion message, so a failure names it.
            for (String locked : new String[] {"/settings?hold=5", "/settings?lowBatteryLevel=30", "/layers?name=music&on=0"})
                assertTrue(locked, refused(locked, 403).startsWith("PRO_REQUIRED: automatic switching and Advanced"));
            Entitlements.installVerifiedProvider(() -> Entitlements.Verification.VERIFIED_ENTITLED);
            try {
                // Both Advanced settings go in one request and both must show in /catalog.
                post("/settings?hold=5&lowBatteryLevel=30");
                catalog = get("/catalog");
                assertEquals("5 30", catalog.getInt("holdSeconds") + " " + catalog.getJSONObject("smart").getInt("lowBatteryLevel"));
                post("/layers?name=music&on=0");
                post("/layers?name=charging&move=up");
                // Builds "name " or "name(off) " for each layer in the order /layers reports.
                // After music is turned off and charging moves up one place, charging comes before
                // music.
                StringBuilder layers = new StringBuilder();
                JSONArray described = get("/layers").getJSONArray("layers");
                for (int i = 0; i < described.length(); i++)
                    layers.append(described.getJSONObject(i).getString("name")).append(described.getJSONObject(i).getBoolean("on") ? " " : "(off) ");
                assertEquals("emergency call navigation charging music(off) notifications(off) ", layers.toString());
                // Now that the entitlement is present, the refusals are 400s about the value
                // itself, not 403s.
                assertTrue(refused("/layers?name=emergency&on=0", 400).contains("the emergency layer is always first"));
                // 100 is outside the 1-99 range, so it is refused even with the unlock.
                assertTrue(refused("/settings?lowBatteryLevel=100", 400).contains("battery notification level must be 1-99%"));
            } finally {
                // Put the real provider back even if an assertion failed, so later tests are not
                // left unlocked.
                Entitlements.installVerifiedProvider(Billing.get(app));
            }
        }
    }

    @Test public void gesturesAreAdvancedAndTheirSensorsRecordRawMotion() throws Exception {
        // Registers a shadow accelerometer so that turning gestures on has a sensor to listen to.
        SensorManager sensors = app.getSystemService(SensorManager.class);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        try (Bridge bridge = Bridge.fresh()) {
            JSONObject locked = get("/gestures");
            // While locked, gestures are neither unlocked nor in effect, and the sensors stay off.
            assertFalse(locked.getBoolean("unlocked") || locked.getBoolean("effectiveOn"));
            assertEquals("sensors off", locked.getString("motion"));
            assertTrue(locked.getString("accessMessage").startsWith("Unlock Advanced for shake, double tap and tilt"));
            for (String path : new String[] {"/gestures?on=1", "/settings?tapCycle=0", "/settings?musicShake=1"})
                assertTrue(path, refused(path, 403).startsWith("PRO_REQUIRED: unlock Advanced for shake, double tap and tilt"));

            Entitlements.installVerifiedProvider(() -> Entitlements.Verification.VERIFIED_ENTITLED);
            try {
                // The reply echoes the settings just sent: on, no shake, firm sensitivity, and
                // analog then clock as favourites.
                JSONObject on = post("/gestures?on=1&shake=0&sensitivity=firm&faces=analog,clock");
                assertEquals("true false firm [\"analog\",\"clock\"]", on.getBoolean("effectiveOn") + " " + on.getBoolean("shake")
                        + " " + on.getString("sensitivity") + " " + on.getJSONArray("tapFaces"));
                assertTrue(on.getString("motion"), on.getString("motion").startsWith("sensors on"));
                // The recent log must record both the settings line and the sensor line, including
                // the 200 Hz batched accelerometer.
                String recent = on.getJSONArray("recent").toString();
                assertTrue(recent, recent.contains("gestures: on, shake false, double tap true (firm), haptic true, favourites analog,clock"));
                assertTrue(recent, recent.contains("motion: sensors on (200 Hz accelerometer, batched)"));
                assertTrue(refused("/gestures?sensitivity=hard", 400).contains("sensitivity is soft, normal or firm"));

                // Two identical samples are sent 10 ms apart; timestamps are in nanoseconds, so 10
                // ms is 10 × 1_000_000 added to the base.
                long at = SystemClock.elapsedRealtimeNanos();
                for (long ms : new long[] {0, 10})
                    shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer,
                            new float[] {0.5f, 9.5f, 1f}).setTimestamp(at + ms * 1_000_000).build());
                // The raw dump is text, not JSON, so it goes through Bridge.http. It must carry a
                // comment header, then CSV with t_ms counted from the first sample (0 and 10) and
                // w written as 0 for the three-axis accelerometer.
                Bridge.Reply raw = Bridge.http("GET", "/motion/raw?seconds=5", null);
                assertTrue(raw.body, raw.body.startsWith("# agent-glyph-gestures 1\n# wall_ms "));
                assertTrue(raw.body, raw.body.endsWith("\nt_ms,sensor,x,y,z,w\n0,acc,0.5,9.5,1.0,0\n10,acc,0.5,9.5,1.0,0\n"));
            } finally {
                Entitlements.installVerifiedProvider(Billing.get(app));
            }
        }
    }

    @Test public void helpListsRoutedEndpointsAndTheJournalAndStatusReport() throws Exception {
        try (Bridge bridge = Bridge.fresh()) {
            JSONObject help = get("/help");
            // The endpoints string is "GET …; POST …", so lists[0] holds the GET paths and
            // lists[1] the POST paths, each separated by spaces.
            String[] lists = help.getString("endpoints").split("; ");
            // A GET path only has to be routed: any status except 404 or 405 passes, since some
            // paths may answer an error when called without parameters.
            for (String path : lists[0].substring("GET ".length()).split(" ")) {
                int status = Bridge.http("GET", path, null).status;
                assertTrue(path + " " + status, status != 404 && status != 405);
            }
            // Every POST path called with PUT must answer 405 with "use POST for" followed by the
            // path.
            for (String path : lists[1].substring("POST ".length()).split(" "))
                assertEquals(path, "use POST for " + path, Bridge.call("PUT", path, null, 405).getString("error"));
            // Discovery paths are comma-separated and each must answer 200 with no parameters.
            for (String path : help.getString("discovery").substring("GET ".length()).split(", "))
                assertEquals(path, 200, Bridge.http("GET", path, null).status);

            post("/settings?tapFaces=analog,clock");
            // n=1 asks for just the newest journal line, which must be the entry for the tapFaces
            // change just made.
            JSONArray last = get("/journal?n=1").getJSONArray("lines");
            assertEquals(1, last.length());
            // Each line starts with a timestamp of two-digit pairs and milliseconds, followed by
            // the message.
            assertTrue(last.getString(0), last.getString(0).matches("\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} gestures: double tap cycles analog, clock"));

            // A non-numeric brightness fails parsing; the 400 names the exception, and /status
            // keeps it as lastError.
            assertTrue(refused("/settings?brightness=bright", 400).contains("NumberFormatException"));
            JSONObject status = get("/status");
            assertTrue(status.toString(), status.getString("lastError").contains("NumberFormatException: For input string: \"bright\""));
            // The bridge must still report connected, idle, showing the primary face, on a 13-cell
            // panel.
            assertEquals("true false primary 13", status.getBoolean("connected") + " " + status.getBoolean("animating")
                    + " " + status.getString("showing") + " " + status.getInt("size"));
            // The next successful request empties lastError.
            post("/settings?brightness=200");
            assertEquals("", get("/status").getString("lastError"));
        }
    }

    @Test public void refusesBrowsersForeignHostsUnknownPathsAndWrongMethods() throws Exception {
        try (Bridge bridge = Bridge.fresh()) {
            // A browser Origin header or a foreign Host must each get the same 403 body, and the
            // POST must have no effect.
            for (String foreign : new String[] {"Origin: http://example.com", "Host: glyph.example:8765"}) {
                Bridge.Reply reply = Bridge.http("POST", "/glyph?on=0", "", foreign);
                assertEquals(foreign, "403 {\"ok\":false,\"error\":\"local native clients only\"}\n", reply.status + " " + reply.body);
            }
            // Still enabled, so neither refused /glyph?on=0 request was acted on.
            assertTrue(get("/status").getBoolean("glyphEnabled"));
            assertEquals("unknown path /nope", Bridge.call("GET", "/nope", null, 404).getString("error"));
            assertEquals("use POST for /clear", Bridge.call("GET", "/clear", null, 405).getString("error"));
            // A /v1 body declared as text/plain is refused with 415 Unsupported Media Type.
            Bridge.Reply text = Bridge.http("POST", "/v1/tools", "{}", "Content-Type: text/plain");
            assertEquals(text.body, 415, text.status);
        }
    }

    private static JSONObject get(String path) throws Exception { return Bridge.call("GET", path, null, 200); }

    private static JSONObject post(String path) throws Exception { return Bridge.call("POST", path, null, 200); }

    /** The error a refused POST answers with. */
    private static String refused(String path, int status) throws Exception {
        return Bridge.call("POST", path, null, status).getString("error");
    }
}
