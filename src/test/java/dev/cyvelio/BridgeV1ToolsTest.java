/*
 * Exercises the /v1 JSON endpoints as a local client would: states and preferences with revision
 * checks, tools, the arcade and the stopwatch. Each POST carries a JSON body through v1, and the
 * test checks the object that comes back. Where the back should change, it also takes Bridge.mark
 * and then waits in Bridge.frame for a frame whose lit cells (from Bridge.lit) match what Faces,
 * Games, Arcade or TiltTimer draw. Advanced-only requests are refused with 403, then retried under
 * a provider that always answers entitled, which the finally block replaces with Billing.get(app).
 * The tool, stopwatch and state helpers unwrap one entry from a reply.
 */
package dev.cyvelio;

import static dev.cyvelio.Bridge.lit;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import dev.cyvelio.stubs.GlyphStandIn;

import java.time.Duration;
import java.util.function.Predicate;
import java.util.stream.LongStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

/** The bridge's /v1 states, preferences, tools, arcade and stopwatch, as a local client calls them. */
@RunWith(RobolectricTestRunner.class)
public class BridgeV1ToolsTest {
    /**
     * The Robolectric application, used for Store, Faces and Billing.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test public void preferencesChangeAStatesLookAndAdvancedOnesWaitForTheUnlock() throws Exception {
        // Marked before the bridge starts so that its first frame can be matched against the clock
        // face.
        int mark = Bridge.mark();
        try (Bridge bridge = Bridge.fresh()) {
            Store store = new Store(app);
            Bridge.frame(mark, face(store, "clock"));
            JSONObject states = get("/v1/states");
            JSONObject clock = state(states, "clock");
            assertEquals("classic [\"classic\",\"dial\"]", clock.getString("selected") + " " + clock.getJSONArray("choices"));
            // Kept so that the change below can send it as expectedRevision.
            long revision = states.getLong("revision");

            mark = Bridge.mark();
            JSONObject change = new JSONObject().put("state", "clock").put("variant", "dial").put("expectedRevision", revision);
            JSONObject changed = v1("/v1/preferences", change, 200);
            // An accepted change moves the revision on by exactly one, for example from 7 to 8.
            assertEquals(revision + 1, changed.getLong("revision"));
            assertEquals("dial", state(changed, "clock").getString("selected"));
            Bridge.frame(mark, face(store, "clock"));
            // Resending the same change with the old revision is refused with 409, and the message
            // gives the revision that is now current.
            assertEquals("REVISION_CONFLICT: current settings revision " + (revision + 1),
                    v1("/v1/preferences", change, 409).getString("error"));
            // No expectedRevision is sent here, and the unknown variant alone makes the request
            // fail.
            assertEquals("unknown variant", v1("/v1/preferences",
                    new JSONObject().put("state", "clock").put("variant", "neon"), 400).getString("error"));
            // /v1/states answers only GET; a POST is pointed to /v1/preferences.
            assertEquals("use GET, or POST /v1/preferences", v1("/v1/states", change, 405).getString("error"));

            JSONObject low = new JSONObject().put("lowBatteryLevel", 30);
            // lowBatteryLevel counts as an Advanced preference, so it is refused until the unlock.
            assertEquals("PRO_REQUIRED: advanced preferences require Pro", v1("/v1/preferences", low, 403).getString("error"));
            Entitlements.installVerifiedProvider(() -> Entitlements.Verification.VERIFIED_ENTITLED);
            try {
                assertEquals(30, v1("/v1/preferences", low, 200).getInt("lowBatteryLevel"));
                // A GET afterwards confirms that the level was stored, not just echoed back.
                assertEquals(30, get("/v1/preferences").getInt("lowBatteryLevel"));
            } finally {
                Entitlements.installVerifiedProvider(Billing.get(app));
            }
        }
    }

    @Test public void toolsAreConfiguredRolledAndShownOnTheBack() throws Exception {
        try (Bridge bridge = Bridge.fresh()) {
            Store store = new Store(app);
            JSONObject tools = get("/v1/tools");
            // A coin that has never been rolled has no result.
            assertFalse(tools.getJSONObject("tools").getJSONObject("coin").getBoolean("hasResult"));
            assertEquals("coin", tools.getJSONArray("toolCatalog").getJSONObject(0).getString("id"));
            // Puts the coin on the back so that the roll below can be seen in frames.
            Bridge.call("POST", "/primary?name=coin", null, 200);

            // Both outcomes are "UP", so every roll gives "UP" and the result can be asserted. The
            // reply returns each label wrapped in an object.
            JSONObject coin = tool("coin", "configure", new JSONObject().put("outcomes", new JSONArray().put("UP").put("UP")).put("style", 1));
            assertEquals("[{\"label\":\"UP\"},{\"label\":\"UP\"}] 1", coin.getJSONObject("config").getJSONArray("outcomes") + " " + coin.getInt("style"));
            int mark = Bridge.mark();
            coin = tool("coin", "roll", null);
            assertEquals("UP", coin.getJSONArray("result").getJSONObject(0).getString("label"));
            // Waits for a frame at a time when the coin has stopped tumbling, and whose lit cells
            // match the coin's frame at that same time.
            Bridge.frame(mark, f -> !Games.tumbling("coin", f.at) && lit(f.wire).equals(lit(Games.frame("coin", f.at, store.faceBrightness()))));
            // Reset clears the rolled result.
            assertFalse(tool("coin", "reset", null).getBoolean("hasResult"));

            // Turning shake off for a tool is Advanced: it is refused at first and allowed after
            // the unlock.
            JSONObject shakeOff = new JSONObject().put("tool", "coin").put("config", new JSONObject().put("shakeEnabled", false));
            assertTrue(v1("/v1/tools", shakeOff, 403).getString("error").startsWith("PRO_REQUIRED"));
            Entitlements.installVerifiedProvider(() -> Entitlements.Verification.VERIFIED_ENTITLED);
            try {
                assertFalse(v1("/v1/tools", shakeOff, 200).getJSONObject("tools").getJSONObject("coin").getBoolean("shakeEnabled"));
            } finally {
                Entitlements.installVerifiedProvider(Billing.get(app));
            }
            // An unknown action on a known tool and an unknown tool each give their own 400
            // message.
            assertEquals("unknown tool action", v1("/v1/tools", new JSONObject().put("tool", "coin").put("action", "toss"), 400).getString("error"));
            assertEquals("unknown tool: die", v1("/v1/tools", new JSONObject().put("tool", "die").put("action", "roll"), 400).getString("error"));
        }
    }

    @Test public void arcadeIsStartedStyledAndSelected() throws Exception {
        try (Bridge bridge = Bridge.fresh()) {
            Store store = new Store(app);
            // A game that has never been styled starts with the classic presentation.
            assertEquals("classic", get("/v1/arcade").getJSONObject("arcade").getJSONObject("catch").getString("presentation"));
            int mark = Bridge.mark();
            // Restart with select true resets the game and shows it on the back: play mode, score
            // 0, 3 lives.
            JSONObject game = v1("/v1/arcade", new JSONObject().put("game", "catch").put("action", "restart").put("select", true), 200)
                    .getJSONObject("arcade").getJSONObject("catch");
            assertEquals("play 0 3", game.getString("mode") + " " + game.getInt("score") + " " + game.getInt("lives"));
            // Without the tilt controls, which are Advanced, the face shows the game's picture.
            Bridge.frame(mark, f -> lit(f.wire).equals(lit(Arcade.preview("catch", store.faceBrightness()))));

            mark = Bridge.mark();
            game = v1("/v1/arcade", new JSONObject().put("game", "catch").put("action", "style").put("style", "outline"), 200)
                    .getJSONObject("arcade").getJSONObject("catch");
            // The style is reported by the arcade and also as the selected variant of the catch
            // state.
            assertEquals("outline", game.getString("presentation"));
            assertEquals("outline", state(get("/v1/states"), "catch").getString("selected"));
            Bridge.frame(mark, f -> lit(f.wire).equals(lit(Arcade.preview("catch", store.faceBrightness()))));
            game = v1("/v1/arcade", new JSONObject().put("game", "catch").put("action", "pause"), 200)
                    .getJSONObject("arcade").getJSONObject("catch");
            // A manual pause records why the game is paused.
            assertEquals("paused manual", game.getString("mode") + " " + game.getString("pauseReason"));

            // The arcade takes only a JSON body, so query parameters give a 400 even on a GET.
            assertEquals("use a JSON body, without query parameters", Bridge.call("GET", "/v1/arcade?game=catch", null, 400).getString("error"));
            // An extra "speed" field is refused instead of ignored.
            assertEquals("unknown field", v1("/v1/arcade", new JSONObject().put("game", "catch").put("action", "start").put("speed", 2), 400).getString("error"));
            assertEquals("game must be racer or catch", v1("/v1/arcade", new JSONObject().put("game", "pong").put("action", "start"), 400).getString("error"));
        }
    }

    @Test public void stopwatchRunsOnTheBackAndATimerStepIsAdvanced() throws Exception {
        try (Bridge bridge = Bridge.fresh()) {
            Store store = new Store(app);
            JSONObject watch = get("/v1/stopwatch").getJSONObject("stopwatch");
            // A fresh stopwatch is stopped, reads 00:00 and counts elapsed time.
            assertEquals("false 00:00 elapsed", watch.getBoolean("running") + " " + watch.getString("text") + " " + watch.getString("mode"));
            int mark = Bridge.mark();
            assertTrue(stopwatch(new JSONObject().put("action", "start").put("select", true), 200).getBoolean("running"));
            // Moves the shadow clock forward 75 s; the frame check accepts readouts from 75 to 80
            // s, to allow for time passing before the matching frame arrives.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(75));
            Bridge.frame(mark, f -> LongStream.rangeClosed(75, 80).anyMatch(s ->
                    lit(f.wire).equals(lit(TiltTimer.readout(s, store.faceBrightness(), "classic")))));
            watch = stopwatch(new JSONObject().put("action", "pause"), 200);
            assertFalse(watch.getBoolean("running"));
            // 75 s reads 01:15; the pattern allows up to 01:20, the same range as the frame check.
            assertTrue(watch.getString("text"), watch.getString("text").matches("01:(1[5-9]|20)"));

            JSONObject fiveMinutes = new JSONObject().put("action", "timer-set").put("durationMs", 300_000);
            // A five-minute timer set with no stepMs gets a 60 000 ms step.
            assertEquals(60_000, stopwatch(fiveMinutes, 200).getJSONObject("timer").getLong("stepMs"));
            // Copied through toString so that fiveMinutes itself is left without stepMs.
            JSONObject halfMinuteSteps = new JSONObject(fiveMinutes.toString()).put("stepMs", 30_000);
            // Choosing a custom step is Advanced, so 30 s steps need the unlock.
            assertTrue(Bridge.call("POST", "/v1/stopwatch", halfMinuteSteps, 403).getString("error").startsWith("PRO_REQUIRED"));
            Entitlements.installVerifiedProvider(() -> Entitlements.Verification.VERIFIED_ENTITLED);
            try {
                assertEquals(30_000, stopwatch(halfMinuteSteps, 200).getJSONObject("timer").getLong("stepMs"));
            } finally {
                Entitlements.installVerifiedProvider(Billing.get(app));
            }
            mark = Bridge.mark();
            assertEquals("timer", stopwatch(new JSONObject().put("action", "mode").put("mode", "timer"), 200).getString("mode"));
            // In timer mode the back shows the full 300 s duration.
            Bridge.frame(mark, f -> lit(f.wire).equals(lit(TiltTimer.readout(300, store.faceBrightness(), "classic"))));
            // 500 ms is below the 1000 ms minimum.
            assertEquals("durationMs must be 1000..86400000", Bridge.call("POST", "/v1/stopwatch",
                    new JSONObject().put("action", "timer-set").put("durationMs", 500), 400).getString("error"));
        }
    }

    private static JSONObject get(String path) throws Exception { return Bridge.call("GET", path, null, 200); }

    private static JSONObject v1(String path, JSONObject body, int status) throws Exception {
        return Bridge.call("POST", path, body, status);
    }

    /** One tool's entry after an action on it. */
    private static JSONObject tool(String id, String action, JSONObject config) throws Exception {
        // putOpt leaves out config when it is null, so roll and reset send only the tool and the
        // action.
        return v1("/v1/tools", new JSONObject().put("tool", id).put("action", action).putOpt("config", config), 200)
                .getJSONObject("tools").getJSONObject(id);
    }

    /** The stopwatch after a command. */
    private static JSONObject stopwatch(JSONObject command, int status) throws Exception {
        return v1("/v1/stopwatch", command, status).getJSONObject("stopwatch");
    }

    /**
     * Searches the states array for the given id; if it is missing, an AssertionError fails the
     * test with that name.
     */
    private static JSONObject state(JSONObject described, String id) throws Exception {
        JSONArray states = described.getJSONArray("states");
        for (int i = 0; i < states.length(); i++)
            if (states.getJSONObject(i).getString("id").equals(id)) return states.getJSONObject(i);
        throw new AssertionError("no state " + id);
    }

    /** A frame with the cells the face lights in its selected look. */
    private Predicate<GlyphStandIn.Frame> face(Store store, String face) {
        // Draws the face at the frame's own timestamp and the store's brightness, and compares
        // only which cells are lit.
        return f -> lit(f.wire).equals(lit(Faces.frame(app, store, face, store.faceBrightness(), f.at, false)));
    }
}
