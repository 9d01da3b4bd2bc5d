/*
 * Checks the faces as Compositor previews draw them at a fixed moment, AT, with the default zone
 * set to UTC so clock faces read 22:13. Each test gets a fresh Compositor singleton and a Store at
 * full brightness, then changes settings in the store and compares previewFace frames,
 * Faces.reveal text or Faces.needs against the helpers that draw or describe each face. Frames are
 * 13 by 13 arrays of brightness; a second argument of true asks for the demo weather. Paid
 * behaviour is turned on by installing an entitled provider and put back to Billing in a finally
 * block.
 */
package dev.cyvelio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

/** The faces as the compositor draws them for a preview (GET /faces?preview=NAME&at=MS). */
@RunWith(RobolectricTestRunner.class)
public class FacesTest {
    /** 2023-11-14 22:13:20 UTC, a Tuesday. */
    private static final long AT = 1_700_000_000_000L, MINUTE = 60_000L;
    /**
     * One application is shared by the compositor, the store and the broadcasts these tests send.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final TimeZone zone = TimeZone.getDefault();
    private Compositor compositor;
    private Store store;

    @Before public void start() throws Exception {
        // UTC makes AT read 22:13 Tuesday 14 November, which the clock and reveal checks rely on.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // The compositor is a singleton; each test gets one over its own application.
        Field instance = Compositor.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Clearing the static instance makes the next get build a compositor over this test's
        // application.
        instance.set(null, null);
        compositor = Compositor.get(app);
        store = new Store(app);
        // Expected frames below are drawn at 255, so faces must use the same brightness.
        store.setFaceBrightness(255);
    }

    @After public void stop() {
        TimeZone.setDefault(zone);
    }

    @Test public void clocksShowTheTimeGiven() {
        // The phone's 12-hour setting: 22:13 reads 10 over 13 in heavy digits.
        assertEquals(".............\n...##..####..\n..###..##.#..\n...##..##.#..\n...##..##.#..\n"
                + "..####.####..\n.............\n...##..####..\n..###....##..\n...##...###..\n"
                + "...##....##..\n..####.####..\n.............\n", Frames.toAscii(compositor.previewFace("clock", false, AT)));
        store.setWorld("Asia/Tokyo", "Tokyo");
        // Tokyo is UTC+9 all year, so the world face at AT equals the compact clock nine hours
        // later.
        assertArrayEquals(compositor.previewFace("clockcompact", false, AT + 9 * 60 * MINUTE),
                compositor.previewFace("world", false, AT));
    }

    @Test public void batteryShowsTheLevelGiven() {
        // With no battery broadcast sent, the face draws the level -1 glyph.
        assertArrayEquals(Faces.batteryGlyph(-1, 255), compositor.previewFace("battery", false, AT));
        // A sticky broadcast of 57 out of 100 is what the battery faces read as the level.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 57).putExtra(BatteryManager.EXTRA_SCALE, 100));
        assertArrayEquals(BatteryFaces.badge(57, 255), compositor.previewFace("batterybadge", false, AT));
        store.variant("battery", "segments");
        assertArrayEquals(BatteryFaces.segments(57, 255), compositor.previewFace("battery", false, AT));
    }

    @Test public void weatherFacesShowTheDemoSnapshot() {
        store.variant("wind", "alternate");
        for (String face : new String[]{"weather", "forecast", "rain", "airquality", "wind"})
            assertArrayEquals(face, WeatherFaces.draw(WeatherFaces.fixture(AT), face, store.variant(face), 255, AT),
                    compositor.previewFace(face, true, AT));
    }

    @Test public void windArrowKeepsItsBrightPoint() throws Exception {
        // From 135 degrees the arrow steps one cell right and one down: the head is (7, 4).
        WeatherData.Weather wind = new WeatherData.Weather(new JSONObject("{\"current\":{\"time\":" + AT / 1000
                + ",\"wind_speed_10m\":12,\"wind_direction_10m\":135}}"));
        // Frames are 13 wide, so row 4, column 7 is index 4 × 13 + 7 = 59.
        int[] frame = WeatherFaces.draw(new WeatherData.Snapshot("TEST", false, wind, null, AT, AT, "", ""), "wind", "classic", 255, AT);
        assertEquals(255, frame[4 * 13 + 7]);
        assertEquals(114, frame[4 * 13 + 5]);
        assertEquals(114, frame[2 * 13 + 7]);
    }

    @Test public void smallTextKeepsItsPointInTheBottomRow() {
        // Every small glyph must have exactly Font.HEIGHT rows, or strips would misalign.
        for (char c : Font.characters(true)) assertEquals(String.valueOf(c), Font.HEIGHT, Font.small(c).length);
        // "3.1" as the URL face shows a number: the point sits right after the 3, in the bottom row.
        assertEquals(255, Frames.smallStrip("3.1", 255)[Font.HEIGHT - 1][3]);
    }

    @Test public void urlFaceShowsTheAnswerOfTheURLItHoldsNow() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // /old is held for 500 ms, so it is still being fetched when the URL changes; the body
            // is the path without its leading slash.
            try { if (path.equals("/old")) Thread.sleep(500); } catch (InterruptedException e) { return; }
            byte[] body = path.substring(1).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            Feed feed = new Feed();
            // The first call starts fetching /old with a one-minute interval and no path or unit.
            feed.current(base + "/old", MINUTE, "", "", AT);
            // The URL changes while the old one is still being fetched.
            Feed.Answer answer = null;
            // Asks for /new every 20 ms for up to 5 seconds until an answer arrives; the late /old
            // answer must not be returned for /new.
            for (long until = System.currentTimeMillis() + 5000; answer == null && System.currentTimeMillis() < until; Thread.sleep(20))
                answer = feed.current(base + "/new", MINUTE, "", "", AT);
            assertEquals("\"new\"", answer.describe());
        } finally {
            // The server is stopped even when the check fails.
            server.stop(0);
        }
    }

    @Test public void gameShowsItsCommittedResult() {
        int[] unthrown = compositor.previewFace("coin", false, AT);
        Games.roll("coin", AT);
        // Five seconds after the roll the coin has settled, and the frame must differ from the
        // unthrown one and match Games.frame.
        int[] settled = compositor.previewFace("coin", false, AT + 5000);
        assertNotEquals(Arrays.toString(unthrown), Arrays.toString(settled));
        assertArrayEquals(Games.frame("coin", AT + 5000, 255), settled);
        assertTrue(Faces.reveal(app, store, "coin", AT + 5000).matches("HEADS|TAILS"));
    }

    @Test public void stopwatchShowsBootTimeNotWallTime() {
        Stopwatch.start();
        // Only the boot clock moves; AT stays the same, so 75 seconds here can only come from
        // elapsed time, read as 01:15.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(75));
        assertArrayEquals(TiltTimer.readout(75, 255, "classic"), compositor.previewFace("stopwatch", false, AT));
        assertEquals("STOPWATCH 01:15", Faces.reveal(app, store, "stopwatch", AT));
    }

    @Test public void everyFaceButBlankLightsOnlyTheDiscInEachVariant() {
        for (boolean demo : new boolean[]{false, true})
            for (String face : Faces.NAMES)
                for (String variant : Variants.ids(face)) {
                    store.variant(face, variant);
                    int[] frame = compositor.previewFace(face, demo, AT);
                    int lit = 0;
                    // 169 = 13 × 13 cells; cell i is at x = i % 13, y = i / 13, and each lit cell
                    // must be a real LED.
                    for (int i = 0; i < 169; i++) if (frame[i] > 0) {
                        assertTrue(face + " " + variant + " lights an LED that is not there",
                                Frames.exists(i % 13, i / 13));
                        lit++;
                    }
                    // Blank must light nothing; every other face and variant must light at least
                    // one cell.
                    assertEquals(face + " " + variant, face.equals("blank"), lit == 0);
                }
    }

    @Test public void canonicalKeepsSpecsAndCheckNamesTheFaces() {
        for (String spec : new String[]{"design:Wave", "anim:check", "text:Hi", "state:focus", "clear", ""})
            assertEquals(spec, Faces.canonical(spec));
        assertFalse(Faces.isFace("Clock"));
        assertFalse(Faces.isFace("design:clock"));
        Faces.check("smart");
        IllegalArgumentException unknown = assertThrows(IllegalArgumentException.class, () -> Faces.check("clocks"));
        // The error for an unknown name lists the known faces.
        assertTrue(unknown.getMessage(), unknown.getMessage().contains("clock, night, analog"));
        assertThrows(IllegalArgumentException.class, () -> compositor.previewFace("clocks", false, AT));
    }

    @Test public void smartRestsWhenFreeAndFollowsStatesWhenPaid() {
        store.setRestingFace("analog");
        store.startFocus(25, AT);
        store.setSmart("night", true);
        // Unpaid Smart ignores the running focus and the night option and rests on the chosen
        // face.
        assertEquals("analog", Faces.smartChoice(app, store, AT));
        Entitlements.installVerifiedProvider(() -> Entitlements.Verification.VERIFIED_ENTITLED);
        try {
            // Once paid, the running focus wins over the resting face.
            assertEquals("focus", Faces.smartChoice(app, store, AT));
            store.stopFocus();
            store.setFace("smart");
            // 23:13 is a night hour, 12:13 is not.
            assertEquals("night", Faces.smartChoice(app, store, AT + 60 * MINUTE));
            assertTrue(Faces.nightLook(app, store, AT + 60 * MINUTE));
            // AT minus ten hours is 12:13, so Smart rests on analog again.
            assertEquals("analog", Faces.smartChoice(app, store, AT - 10 * 60 * MINUTE));
        } finally {
            // The Billing provider is put back even when a check fails.
            Entitlements.installVerifiedProvider(Billing.get(app));
        }
    }

    @Test public void revealSaysWhatTheFaceShows() {
        assertEquals("22:13 TUESDAY 14 NOVEMBER", Faces.reveal(app, store, "clock", AT));
        store.startFocus(25, AT);
        // Started at AT for 25 minutes, ten minutes later 15 are left.
        assertEquals("FOCUS 15 MIN LEFT", Faces.reveal(app, store, "focus", AT + 10 * MINUTE));
        store.pauseFocus(AT + 10 * MINUTE);
        // Paused at AT + 10 minutes, the 15 minutes stay frozen twenty minutes later.
        assertEquals("FOCUS PAUSED 15 MIN LEFT", Faces.reveal(app, store, "focus", AT + 30 * MINUTE));
        store.setCountdownTimer(false);
        // 65 minutes ahead reads as 1 H 5 MIN, with the label in capitals.
        store.setCountdown(AT + 65 * MINUTE, "Party");
        assertEquals("PARTY IN 1 H 5 MIN", Faces.reveal(app, store, "countdown", AT));
        assertEquals("", Faces.reveal(app, store, "heart", AT));
    }

    @Test public void needsNamesTheMissingSetting() {
        assertEquals("a place", Faces.needs(store, "rain"));
        assertEquals("a place", Faces.needs(store, "sun"));
        assertEquals("a URL", Faces.needs(store, "url"));
        assertEquals("a time zone", Faces.needs(store, "world"));
        // In timer mode the countdown needs nothing; switched to a date, it needs one.
        assertEquals("", Faces.needs(store, "countdown"));
        store.setCountdownTimer(false);
        assertEquals("a date", Faces.needs(store, "countdown"));
        // Setting a place clears the need for the weather faces.
        store.setPlace(59.91, 10.75, "Oslo");
        assertEquals("", Faces.needs(store, "rain"));
        assertEquals("", Faces.needs(store, "clock"));
    }
}
