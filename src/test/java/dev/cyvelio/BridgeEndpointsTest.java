package dev.cyvelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ServiceConnection;

import dev.cyvelio.stubs.GlyphStandIn;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The bridge's endpoints for playback, faces and tools, designs, and people and rules, as a local client calls them. */
@RunWith(RobolectricTestRunner.class)
public class BridgeEndpointsTest {
    /**
     * One dark row of 13 cells. Art strings are 13 such rows, with '#' for lit cells and a newline
     * after each row.
     */
    private static final String DARK = ".............\n";
    /**
     * Rows 4 to 8 hold a five-cell bar across row 6 and a five-cell bar down column 6.
     */
    private static final String PLUS = DARK.repeat(4)
            + "......#......\n......#......\n....#####....\n......#......\n......#......\n" + DARK.repeat(4);
    /**
     * The letters O and K as /text draws them, in rows 4 to 8.
     */
    private static final String OK = DARK.repeat(4)
            + "..###..#...#.\n.#...#.#..#..\n.#...#.###...\n.#...#.#..#..\n..###..#...#.\n" + DARK.repeat(4);
    /**
     * Only the centre cell of the top row is lit.
     */
    private static final String TOP = "......#......\n" + DARK.repeat(12);
    private final Application app = RuntimeEnvironment.getApplication();

    @Test public void playbackDrawsWhatItIsSent() throws Exception {
        try (Bridge bridge = Bridge.fresh()) {
            // The reply reports animating as true, and /frame then returns the same art that was
            // sent.
            assertTrue(drawn("/pixels", PLUS, shows(PLUS)).getBoolean("animating"));
            assertEquals(PLUS, get("/frame").getString("art"));

            // 169 comma-separated levels, with only index 84, the centre, at 255.
            String centre = IntStream.range(0, 169).mapToObj(i -> i == 6 * 13 + 6 ? "255" : "0").collect(Collectors.joining(","));
            drawn("/frame", centre, f -> f.litCount() == 1 && f.lit(6, 6));

            drawn("/text", "OK", shows(OK));

            Animations.Clip progress = Animations.byName("progress", 75);
            // A frame matching the last frame of progress at value 75 must reach the back.
            drawn("/animate?name=progress&value=75", null, shows(lit(progress.frame(progress.length() - 1))));
            // The error lists valid choices, and thinking is among the first named.
            assertTrue(refused("/animate?name=nope", 400).contains("unknown animation 'nope', try: thinking"));
            assertTrue(refused("/play?spec=nope", 400).contains("spec must be anim:, design:, text: or clear"));

            // At some point the showreel must scroll the word thinking.
            drawn("/showreel?only=animations", null, scrolls("thinking"));
            drawn("/clear", null, f -> f.litCount() == 0);
        }
    }

    @Test public void eventsAnnouncementsAlertsAndRingsReachTheBack() throws Exception {
        try (Bridge bridge = Bridge.fresh()) {
            Animations.Clip check = Animations.byName("check", 50);
            // Any frame of the check clip counts, since the wait may catch the event at any point
            // in its play.
            drawn("/event?name=done", null, f -> IntStream.range(0, check.length()).anyMatch(i -> lit(f.wire).equals(lit(check.frame(i)))));

            // An announcement stands until its own owner clears it; a reveal scrolls its details.
            drawn("/announce?spec=text:OK&owner=me&details=ALL%20DONE", null, shows(OK));
            // A clear from another owner leaves the announcement in place.
            post("/clear?owner=other");
            drawn("/reveal", null, scrolls("ALL DONE"));
            drawn("/clear?owner=me", null, f -> f.litCount() == 0);

            // An alert is an automatic state, which is Advanced: unlocked, its demo takes the back.
            Entitlements.installVerifiedProvider(() -> Entitlements.Verification.VERIFIED_ENTITLED);
            try {
                // The expected art is drawn by Layers.Emergency.draw for an extreme TORNADO at
                // time 0.
                drawn("/alert?type=tornado&text=Drill", null, shows(lit(Layers.Emergency.draw("extreme", "TORNADO", 0, 255, true))));
                assertTrue(get("/catalog").getJSONObject("alerts").getString("detail").startsWith("DEMO extreme alert 'TORNADO'"));
            } finally {
                // Clearing the emergency layer before relocking keeps the alert from covering the
                // back in the steps that follow.
                Compositor.get(app).layers.emergency.clear();
                Entitlements.installVerifiedProvider(Billing.get(app));
            }

            post("/ring?name=Ann");
            // The ring is read back as notification 2; its timeout must equal TRY_RING_MS.
            Notification ring = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(2);
            assertEquals("Ann", ring.extras.getString(Notification.EXTRA_TITLE));
            assertEquals(BridgeService.TRY_RING_MS, ring.getTimeoutAfter());
            // A name of one space (%20) counts as missing.
            assertTrue(refused("/ring?name=%20", 400).contains("who is calling? name= is required"));

            // With the Glyph service gone, an assigned event answers that it could not play.
            for (ServiceConnection c : shadowOf(app).getBoundServiceConnections()) c.onServiceDisconnected(GlyphStandIn.COMPONENT);
            assertTrue(refused("/event?name=done", 400).contains("could not play done: java.lang.IllegalStateException: Glyph service not connected"));
        }
    }

    @Test public void facesAndToolsAreChosenAndReported() throws Exception {
        try (Bridge bridge = Bridge.fresh()) {
            Store store = new Store(app);
            // The expected frame is rendered at the received frame's own time and the store's
            // brightness, so both show the same moment.
            drawn("/primary?name=analog", null, f -> lit(f.wire).equals(lit(Faces.frame(app, store, "analog", store.faceBrightness(), f.at, false))));
            assertTrue(refused("/primary?name=nosuch", 400).contains("no face called 'nosuch'; there are smart, day, clock"));
            post("/face?spec=text:HI");
            assertEquals("text:HI", get("/catalog").getString("primary"));
            post("/tap"); // a face outside the tap rotation moves on to its first, smart
            assertEquals("smart", get("/faces").getString("primary"));

            post("/smart?resting=analog");
            assertTrue(refused("/smart?resting=smart", 400).contains("the smart face cannot rest on itself"));
            post("/focus?minutes=10");
            post("/focus?pause=1");
            // The date carries no zone; it is read in the system default zone, as the check below
            // builds it.
            post("/countdown?date=2030-01-02T03:04&label=Trip");
            assertTrue(refused("/countdown?mode=later", 400).contains("mode must be duration or date"));
            post("/world?zone=Asia/Tokyo&label=Tokyo");
            post("/meeting?calendars=1,2&titles=1");
            // Only the stored settings are checked here; nothing asserts on a fetch from that
            // address.
            post("/url?url=http://127.0.0.1:9/feed&every=5&path=a.b&unit=C");
            assertTrue(refused("/url", 400).contains("url= is required (or clear=1)"));
            JSONObject smart = get("/faces").getJSONObject("smart");
            // Resting on analog also makes analog the face the smart face is showing.
            assertEquals("analog analog", smart.getString("resting") + " " + smart.getString("showing"));
            assertTrue(smart.getBoolean("focusPaused"));
            // 10 minutes is 600000 ms; the 1000 ms tolerance covers time that passes between
            // starting and pausing.
            assertEquals(600_000, smart.getLong("focusRemaining"), 1000);
            JSONObject countdown = smart.getJSONObject("countdown");
            assertEquals(LocalDateTime.of(2030, 1, 2, 3, 4).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(),
                    countdown.getLong("at"));
            // A date= without mode= is stored with mode date.
            assertEquals("Trip date", countdown.getString("label") + " " + countdown.getString("mode"));
            assertEquals("Asia/Tokyo Tokyo", smart.getJSONObject("world").getString("zone") + " " + smart.getJSONObject("world").getString("label"));
            JSONObject meeting = get("/meeting");
            // titles=1 reads back as the boolean true.
            assertEquals("1,2 true", meeting.getString("calendars") + " " + meeting.getBoolean("titles"));
            JSONObject url = smart.getJSONObject("url");
            assertEquals("http://127.0.0.1:9/feed 5 a.b C", url.getString("url") + " " + url.getInt("every")
                    + " " + url.getString("path") + " " + url.getString("unit"));

            // The automatic options are paid: refused until the test's own unlock.
            assertTrue(refused("/smart?night=1", 403).startsWith("PRO_REQUIRED"));
            Entitlements.installVerifiedProvider(() -> Entitlements.Verification.VERIFIED_ENTITLED);
            try {
                post("/smart?night=1");
                assertTrue(get("/faces").getJSONObject("smart").getJSONObject("options").getBoolean("night"));
            } finally {
                Entitlements.installVerifiedProvider(Billing.get(app));
            }
        }
    }

    @Test public void designsAreSavedExportedImportedAndPlayed() throws Exception {
        try (Bridge bridge = Bridge.fresh()) {
            // Two frames separated by a --- line; duration 200 applies to each of them.
            send("/design?name=plus&duration=200", PLUS + "---\n" + TOP);
            assertEquals("[{\"name\":\"plus\",\"frames\":2}]", get("/designs").getJSONArray("designs").toString());
            JSONObject plus = get("/design?name=plus");
            assertEquals("[200,200]", plus.getJSONArray("durations").toString());
            assertEquals(PLUS, plus.getJSONArray("art").getString(0));
            // Each format must round-trip: plus is exported, imported under the format's name, and
            // the copy must keep the same values and durations.
            for (String format : new String[] {"editor", "glyphdesign", "agent"}) {
                JSONObject imported = send("/import?name=" + format, Bridge.http("GET", "/export?name=plus&format=" + format, null).body);
                assertEquals(format + " 2", imported.getString("format") + " " + imported.getInt("frames"));
                JSONObject copy = get("/design?name=" + format);
                assertEquals(format, plus.getJSONArray("values").toString(), copy.getJSONArray("values").toString());
                assertEquals(format, "[200,200]", copy.getJSONArray("durations").toString());
            }
            // toyph exports one frame. Frame 1 is the second frame, TOP, so dot later plays as
            // TOP.
            JSONObject dot = send("/import?name=dot", Bridge.http("GET", "/export?name=plus&format=toyph&frame=1", null).body);
            assertEquals("toyph 1", dot.getString("format") + " " + dot.getInt("frames"));
            Bridge.Reply gif = Bridge.http("GET", "/export?name=plus&format=gif", null);
            assertEquals(400, gif.status);
            assertTrue(gif.body.contains("unknown format 'gif', try: editor, glyphdesign, toyph, agent"));
            JSONArray rendered = get("/render?text=OK").getJSONArray("frame");
            // optInt gives 0 for a missing index, so 169 levels are always produced.
            assertEquals(OK, lit(IntStream.range(0, 169).map(rendered::optInt).toArray()));

            drawn("/design?name=plus&play=1", null, shows(PLUS));
            drawn("/play?spec=design:dot", null, shows(TOP));

            post("/design?name=plus&delete=1");
            // With plus deleted, the catalog lists the four imported designs in name order.
            assertEquals("[\"agent\",\"dot\",\"editor\",\"glyphdesign\"]", get("/catalog").getJSONArray("designs").toString());
            assertTrue(Bridge.http("GET", "/export?name=plus", null).body.contains("no design called 'plus'"));

            // The first row's leading spaces are unlit cells, as in every later frame.
            send("/design?name=top", "      #\n" + DARK.repeat(12));
            assertEquals(TOP, get("/design?name=top").getJSONArray("art").getString(0));
        }
    }

    @Test public void peopleRulesAndAssignmentsAreAdvanced() throws Exception {
        try (Bridge bridge = Bridge.fresh()) {
            // While locked, each of these answers 403 with PRO_REQUIRED, and no rule is stored.
            for (String locked : new String[] {"/people?name=Ann&spec=check", "/rule?from=boss&spec=text:BOSS", "/assign?event=done&spec=text:OK"})
                assertTrue(locked, refused(locked, 403).startsWith("PRO_REQUIRED"));
            assertEquals("[]", get("/rules").getJSONArray("rules").toString());
            Entitlements.installVerifiedProvider(() -> Entitlements.Verification.VERIFIED_ENTITLED);
            try {
                // An empty when= is stored as any; the reply says what was stored.
                JSONObject ann = post("/people?name=Ann&spec=check&when=");
                // A bare animation name is stored as anim:check, and the person's rule sits at
                // index 0.
                assertEquals("Ann anim:check any 0", ann.getString("name") + " " + ann.getString("spec")
                        + " " + ann.getString("when") + " " + ann.getInt("rule"));
                assertTrue(refused("/people?name=Bob&spec=nothing", 400).contains("no design or animation called 'nothing'"));
                post("/rule?from=boss&spec=text:BOSS&app=com.mail");
                // A person appears in the rule list with person true and an empty app; rules keep
                // the order they were added.
                assertEquals("[{\"from\":\"Ann\",\"app\":\"\",\"spec\":\"anim:check\",\"when\":\"any\",\"person\":true},"
                        + "{\"from\":\"boss\",\"app\":\"com.mail\",\"spec\":\"text:BOSS\",\"when\":\"any\",\"person\":false}]",
                        get("/rules").getJSONArray("rules").toString());
                assertEquals(1, get("/people").getJSONArray("people").length());
                // Deleting a rule by the person's name also removes the person.
                post("/rule?delete=Ann");
                assertEquals("[]", get("/people").getJSONArray("people").toString());
                assertTrue(refused("/people?name=Ann&delete=1", 400).contains("nobody called 'Ann' has a glyph"));
                // delete=0 removes by index; once Ann is gone, the boss rule is at index 0.
                post("/rule?delete=0");
                assertEquals("[]", get("/rules").getJSONArray("rules").toString());

                // An assigned event plays its new glyph.
                post("/assign?event=done&spec=text:OK");
                assertEquals("text:OK", get("/catalog").getJSONObject("assignments").getString("done"));
                // An assignment to a design that does not exist is refused, so the earlier text:OK
                // assignment stays.
                assertTrue(refused("/assign?event=done&spec=design:none", 400).contains("no design called 'none'"));
                drawn("/event?name=done", null, shows(OK));
            } finally {
                Entitlements.installVerifiedProvider(Billing.get(app));
            }
        }
    }

    private static JSONObject get(String path) throws Exception { return Bridge.call("GET", path, null, 200); }

    private static JSONObject post(String path) throws Exception { return send(path, null); }

    private static JSONObject send(String path, String body) throws Exception {
        Bridge.Reply reply = Bridge.http("POST", path, body);
        // Any status but 200 fails, with the reply body as the message.
        assertEquals(reply.body, 200, reply.status);
        return reply.json();
    }

    /** Posts a command and waits for a frame on the back that passes the test. */
    private static JSONObject drawn(String path, String body, Predicate<GlyphStandIn.Frame> test) throws Exception {
        // The mark is taken before sending, so a frame drawn while the request is still being
        // answered counts.
        int mark = Bridge.mark();
        JSONObject reply = send(path, body);
        Bridge.frame(mark, test);
        return reply;
    }

    /** The error a refused POST answers with. */
    private static String refused(String path, int status) throws Exception {
        // A refused reply carries its message as a string under error.
        return Bridge.call("POST", path, null, status).getString("error");
    }

    /** Lit cells as '#', dark ones as '.', a row a line. */
    private static String lit(int[] levels) { return Frames.toAscii(levels).replaceAll("[^.\n]", "#"); }

    private static Predicate<GlyphStandIn.Frame> shows(String art) { return f -> lit(f.wire).equals(art); }

    /** A frame of these words scrolling across in the large font. */
    private static Predicate<GlyphStandIn.Frame> scrolls(String words) {
        int[][] strip = Frames.textStrip(words, 255);
        // x runs from -13, one grid width before the strip's start, to the strip's end, covering
        // every scroll position. A fully dark frame never passes.
        return f -> f.litCount() > 0 && IntStream.range(-13, strip[0].length)
                .anyMatch(x -> lit(f.wire).equals(lit(Frames.window(strip, x))));
    }
}
