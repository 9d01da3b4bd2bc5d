/*
 * Drives MainActivity through a Screen under Robolectric and checks each FACE tab action twice: on
 * the text the screen shows and on the app's state read back through Bridge calls such as GET
 * /faces, /v1/tools and /weather. Each test opens the tab with faceTab, expands a group with open
 * when the face sits in one, then taps, types or flips and settles after every step so the next
 * assertion sees the result. Paid switches are tried locked first; unlock swaps the entitlement
 * provider and relock puts the Billing one back after every test. Frame checks take a Bridge.mark
 * before acting and compare the lit cells of later frames with a preview drawn at that frame's own
 * time.
 */
package dev.cyvelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import dev.cyvelio.stubs.CalendarStandIn;
import dev.cyvelio.stubs.GlyphStandIn;
import dev.cyvelio.stubs.WeatherStandIn;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The FACE tab as a user works it: picking faces, the rotation, Smart, each face's own settings, the weather report and the music. Weather needs -Pstand-ins. */
@RunWith(RobolectricTestRunner.class)
public class FaceScreenTest {
    /**
     * Tests that call unlock leave a provider that always answers entitled; reinstalling the
     * Billing provider keeps paid state from reaching the next test.
     */
    @After public void relock() { Entitlements.installVerifiedProvider(Billing.get(RuntimeEnvironment.getApplication())); }

    @Test public void pickedFaceAndWordsReachTheBack() throws Exception {
        try (Screen s = new Screen()) {
            faceTab(s);
            // Frames are looked for only after this mark, so one sent before the tap cannot
            // satisfy the check.
            int mark = Bridge.mark();
            s.tap("Bold clock");
            s.shows("face: Bold clock");
            assertEquals("clock", faces().getString("primary"));
            // The lit cells of the first frame that matches the classic clock are kept, so the
            // dial can be shown to draw differently.
            String classic = Bridge.lit(Bridge.frame(mark, f -> shows(f, "clock")).wire);
            mark = Bridge.mark();
            s.pick(0, "Clock dial");
            // The frame must still match the clock preview, which reads the variant now set, and
            // must differ from the classic cells; together these show the dial variant reached the
            // back.
            Bridge.frame(mark, f -> shows(f, "clock") && !Bridge.lit(f.wire).equals(classic));
            // SET with an empty words field is refused, and nothing is saved until the words are
            // typed.
            s.tap("SET");
            s.shows("type the words first");
            s.type(0, "HI");
            s.tap("SET");
            s.shows("Face for Text: HI");
            assertEquals("text:HI", faces().getString("primary"));
        }
    }

    @Test public void aFrameAnswerOnItsWayWhenFaceIsTappedStartsNoSecondPoll() throws Exception {
        try (Screen s = new Screen()) {
            faceTab(s);
            // The activity's own tick Runnable, read from its private field, is the object counted
            // in the main queue below.
            Runnable tick = (Runnable) field(MainActivity.class, "liveTick").get(s.activity);
            // The next tick asks for a frame, and FACE is tapped again before its answer is handled.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            // Real time, not looper time, lets the frame answer arrive off the main thread before
            // FACE is tapped again.
            Thread.sleep(300);
            faceTab(s);
            // Settles until the tick is queued again, giving up after 5 seconds, then settles once
            // more so a second tick would have had its chance to be posted.
            for (long until = System.currentTimeMillis() + 5000; ticks(tick) == 0 && System.currentTimeMillis() < until; ) s.settle();
            s.settle();
            // Exactly one queued tick means the second tap and the late answer did not each start
            // a poll.
            assertEquals(1, ticks(tick));
        }
    }

    /** How many times the main thread's queue holds {@code tick} to run. */
    private static int ticks(Runnable tick) throws Exception {
        // Walks the queue's private linked list, starting from mMessages and following each
        // Message's next field, and counts matching callbacks; delayed messages are included, so a
        // tick posted for later still counts.
        int ticks = 0;
        Field next = field(Message.class, "next");
        for (Message m = (Message) field(MessageQueue.class, "mMessages").get(Looper.getMainLooper().getQueue());
                m != null; m = (Message) next.get(m))
            if (m.getCallback() == tick) ticks++;
        return ticks;
    }

    @Test public void rotationIsFreeButDoubleTapIsPaid() throws Exception {
        try (Screen s = new Screen()) {
            faceTab(s);
            s.shows("Unlock Advanced in Settings for shake, double tap and tilt controls.");
            assertFalse(s.text().contains("double tap cycles faces"));
            // The checkbox has no text, so it is found by content description; ticking it appends
            // Big hour as the eighth row.
            click(s, "Include Big hour in double-tap rotation");
            s.shows("8. Big hour");
            // Tapping Smart's row takes it out of the rotation, so Big hour moves up from 8 to 7
            // and the saved tapFaces list no longer holds smart.
            s.tap("1. Smart");
            s.shows("7. Big hour");
            assertEquals("[\"clock\",\"night\",\"analog\",\"day\",\"battery\",\"moon\",\"hour\"]",
                    faces().getJSONObject("visualizer").getJSONArray("tapFaces").toString());
            // Leaving moon as the only face lets the test show that the last face cannot be
            // removed.
            Bridge.call("POST", "/settings?tapFaces=moon", null, 200);
            s.tap("REFRESH");
            s.tap("1. Moon");
            s.shows("keep at least one face");
            // Double tap only gets its switch once paid; REFRESH redraws the tab so the switch
            // appears.
            unlock();
            s.tap("REFRESH");
            flip(s, "double tap cycles faces");
            s.shows("double tap off");
            assertFalse(faces().getJSONObject("visualizer").getBoolean("tapCycle"));
        }
    }

    @Test public void smartRestsWhereChosenAndItsOptionsArePaid() throws Exception {
        try (Screen s = new Screen()) {
            faceTab(s);
            open(s, "Smart");
            // The Smart face is tapped once its group is open, which shows its own settings panel.
            s.tap("Smart");
            s.shows("SMART FACE");
            s.pick(0, "Big hour");
            s.shows("smart rests on Big hour");
            s.shows("Face for Big hour");
            assertEquals("hour", faces().getJSONObject("smart").getString("resting"));
            // While locked, flipping the night option offers the upgrade and leaves the saved
            // option false.
            flip(s, "use Night Clock from 11 pm to 6 am");
            s.shows("BUY UPGRADE");
            assertFalse(faces().getJSONObject("smart").getJSONObject("options").getBoolean("night"));
            unlock();
            // After unlocking, the tab is opened and refreshed so the unlock prompt is gone and
            // the switch writes through.
            faceTab(s);
            s.tap("REFRESH");
            assertFalse(s.text().contains("UNLOCK AUTOMATIC SWITCHING"));
            flip(s, "use Night Clock from 11 pm to 6 am");
            assertTrue(faces().getJSONObject("smart").getJSONObject("options").getBoolean("night"));
        }
    }

    @Test public void toolRollsFromItsPanel() throws Exception {
        try (Screen s = new Screen()) {
            faceTab(s);
            open(s, "Tools");
            s.tap("Coin flip");
            s.shows("COIN FLIP");
            s.tap("FLIP");
            // The tool's committed result is read from the app; the label is matched between
            // newlines so it must fill a whole line on screen.
            JSONObject result = Bridge.call("GET", "/v1/tools", null, 200).getJSONObject("tools").getJSONObject("coin")
                    .getJSONArray("result").getJSONObject(0);
            s.shows("\n" + result.getString("label") + "\n");
        }
    }

    @Test public void arcadeStartsAndPausesByHandWhenLocked() throws Exception {
        try (Screen s = new Screen()) {
            faceTab(s);
            // The primary face before the game is kept to prove RETURN restores it.
            String before = faces().getString("primary");
            open(s, "Games");
            s.tap("Racer");
            s.shows("Unlock Advanced for tilt controls. Manual start, pause and restart remain free.");
            assertFalse(s.text().contains("RACER CONTROLS"));
            s.tap("START / RESUME");
            // Start and pause work while locked; the pause is recorded as manual rather than from
            // tilt.
            assertEquals("play", racer().getString("mode"));
            s.tap("PAUSE");
            assertEquals("manual", racer().getString("pauseReason"));
            s.tap("RETURN");
            assertEquals(before, faces().getString("primary"));
        }
    }

    @Test public void stopwatchRunsAndTiltTimerTakesADuration() throws Exception {
        try (Screen s = new Screen()) {
            faceTab(s);
            open(s, "Timers");
            s.tap("Stopwatch");
            s.tap("START");
            // The screen and GET /v1/stopwatch must agree that the stopwatch runs.
            s.shows("· running");
            assertTrue(Bridge.call("GET", "/v1/stopwatch", null, 200).getJSONObject("stopwatch").getBoolean("running"));
            s.tap("RESET");
            s.tap("TILT TIMER");
            s.shows("✓ TILT TIMER");
            // Zero is outside the 1 to 86400 second range, so the hint appears and no duration is
            // set.
            submit(s, 1, "0");
            s.shows("Enter 1 to 86400 seconds; pause before setting.");
            // 90 seconds reads as 01:30 because the readout shows minutes and seconds.
            submit(s, 1, "90");
            s.shows("01:30 · ready");
        }
    }

    @Test public void countdownCountsToATypedDate() throws Exception {
        try (Screen s = new Screen()) {
            faceTab(s);
            open(s, "Timers");
            s.tap("Countdown");
            s.tap("TO A DATE");
            // Submitting the label in field 2 while the date field 1 is empty is refused.
            submit(s, 2, "launch");
            s.shows("type the date first");
            // The date is typed as year-month-day hours:minutes, and the Now line repeats it with
            // the label.
            s.type(1, "2031-05-04 09:30");
            submit(s, 2, "launch");
            s.shows("counting down");
            s.shows("Now: 2031-05-04 09:30 (launch)");
        }
    }

    @Test public void worldClockTakesAZone() throws Exception {
        try (Screen s = new Screen()) {
            faceTab(s);
            open(s, "Date & sky");
            s.tap("World clock");
            // The zone goes in field 1 and the short label in field 2 is submitted by the button
            // beside it.
            s.type(1, "Asia/Tokyo");
            submit(s, 2, "TO");
            s.shows("world clock set");
            s.shows("Now: Asia/Tokyo TO");
        }
    }

    @Test public void meetingAsksForTheCalendarAndShowsTitlesWhenAsked() throws Exception {
        try (Screen s = new Screen()) {
            faceTab(s);
            open(s, "Timers");
            s.tap("Meeting");
            // Tapping Meeting must ask for exactly one permission, READ_CALENDAR.
            assertEquals(Arrays.asList("android.permission.READ_CALENDAR"),
                    Arrays.asList(shadowOf(s.activity).getLastRequestedPermission().requestedPermissions));
            // Robolectric shows no dialog, so the denial is handed to the activity directly with
            // request code 3.
            s.activity.onRequestPermissionsResult(3, new String[]{"android.permission.READ_CALENDAR"},
                    new int[]{PackageManager.PERMISSION_DENIED});
            s.shows("no calendar: counting down from reminders");
            s.shows("ALLOW THE CALENDAR");
            // The titles option is saved even while the calendar is refused.
            flip(s, "show the meeting's title");
            assertTrue(faces().getJSONObject("smart").getJSONObject("meeting").getBoolean("titles"));
        }
    }

    @Test public void meetingCountsDownToTheNextCalendarEvent() throws Exception {
        // Midday on the phone, so a meeting in 20 minutes is still today.
        TimeZone zone = TimeZone.getDefault();
        // The default offset is set to 12 minus the current UTC hour, so local time reads about
        // noon: at 15:xx UTC the offset is -3 and the phone reads 12:xx.
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(12 - LocalTime.now(ZoneOffset.UTC).getHour())));
        try (Screen s = new Screen()) {
            // The extra 20 seconds leave room for the time the test takes before the reveal is
            // read, so it still says 20 MIN.
            LocalDateTime begin = LocalDateTime.now().plusMinutes(20).plusSeconds(20);
            Path file = Files.createTempFile("calendar", ".json");
            Files.writeString(file, "{\"calendars\": [{\"id\": 1, \"name\": \"Work\"}], \"events\": [{\"calendar\": 1, \"title\": "
                    + "\"Review\", \"begin\": \"" + begin + "\", \"end\": \"" + begin.plusMinutes(30) + "\"}]}");
            // The calendar file, one Work calendar with one Review event, is installed before
            // Meeting is tapped so the granted read finds the event.
            CalendarStandIn.install(file);
            faceTab(s);
            open(s, "Timers");
            int mark = Bridge.mark();
            s.tap("Meeting");
            String[] asked = shadowOf(s.activity).getLastRequestedPermission().requestedPermissions;
            // Both the application's permission and the result callback are granted, so the
            // activity's own permission check agrees with the answer it gets.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
            s.activity.onRequestPermissionsResult(3, asked, new int[]{PackageManager.PERMISSION_GRANTED});
            s.shows("reading the calendar");
            assertEquals("MEETING IN 20 MIN (CALENDAR)", Bridge.call("GET", "/faces?preview=meeting", null, 200).getString("reveal"));
            Store store = new Store(s.activity);
            // A frame counts only if its lit cells equal the meeting face drawn with the store's
            // brightness at that frame's own time.
            Bridge.frame(mark, f -> Bridge.lit(f.wire).equals(Bridge.lit(
                    Faces.frame(s.activity, store, "meeting", store.faceBrightness(), f.at, false))));
        } finally {
            // The default zone is put back even when the test fails, since it is shared by every
            // later test.
            TimeZone.setDefault(zone);
        }
    }

    @Test public void focusStartsPausesAndStops() throws Exception {
        try (Screen s = new Screen()) {
            faceTab(s);
            open(s, "Timers");
            s.tap("Focus");
            // A preset starts the timer at once; PAUSE, RESUME and STOP each change the status
            // line.
            s.tap("25 MIN");
            s.shows("focus: 25 min");
            s.shows("running: ");
            s.tap("PAUSE");
            s.shows("paused: ");
            s.tap("RESUME");
            s.shows("running: ");
            s.tap("STOP");
            s.shows("Start a timer. The ring shows the time remaining.");
        }
    }

    @Test public void urlFaceSavesItsSourceAndShowsAFailedFetch() throws Exception {
        try (Screen s = new Screen()) {
            faceTab(s);
            open(s, "Tools");
            s.tap("Live URL");
            s.tap("WEATHER");
            // The WEATHER preset fills the URL from the place, so with no place it points the user
            // to the sun face.
            s.shows("set a place first - it is under the sun face");
            // Fields 1 to 3 hold the URL, the JSON path and the unit.
            s.type(1, "http://127.0.0.1:8765/nothing");
            s.type(2, "current.value");
            s.type(3, "kg");
            s.tap("5M");
            // The second SET on screen belongs to the URL form.
            tap(s, "SET", 1);
            s.shows("url set - fetching");
            JSONObject url = faces().getJSONObject("smart").getJSONObject("url");
            // 5M is saved as every = 5.
            assertEquals(5, url.getInt("every"));
            assertEquals("current.value", url.getString("path"));
            assertEquals("kg", url.getString("unit"));
            // REFRESH is tapped up to ten times until the failed fetch is reported, since the
            // fetch runs in the background.
            for (int i = 0; i < 10 && !s.text().contains("last fetch failed"); i++) s.tap("REFRESH");
            s.shows("last fetch failed: HTTP 404");
            s.tap("CLEAR");
            // CLEAR leaves an empty URL rather than removing the key.
            assertEquals("", faces().getJSONObject("smart").getJSONObject("url").getString("url"));
        }
    }

    @Test public void placeTakesLatitudeAndLongitude() throws Exception {
        try (Screen s = new Screen()) {
            faceTab(s);
            open(s, "Date & sky");
            s.tap("Sun");
            s.tap("LOOK UP");
            s.shows("type a city first");
            // A single number is neither a city lookup nor a latitude, longitude pair, so the
            // expected format is shown.
            submit(s, 2, "41.88");
            s.shows("latitude, longitude");
            submit(s, 2, "41.88, -87.63");
            s.shows("place set");
            // The Now line starts with the latitude, printed after two spaces.
            s.shows("Now:  41.88");
        }
    }

    @Test public void weatherReportTellsTheLookedUpPlace() throws Exception {
        Path data = Files.createTempFile("places", ".json");
        Files.writeString(data, "{\"places\":[{\"name\":\"Oslo\",\"latitude\":59.91,\"longitude\":10.75,"
                + "\"weather\":{\"temperature_2m\":-5,\"wind_speed_10m\":18,\"weather_code\":71},\"air\":{\"us_aqi\":21}}]}");
        // Serves the Oslo record on port 443 and on the port given by the weather.port property;
        // -5 degrees C becomes 23.0 F (-5 × 9 / 5 + 32).
        WeatherStandIn weather = new WeatherStandIn(data).start(443, Integer.getInteger("weather.port"));
        try (Screen s = new Screen()) {
            faceTab(s);
            open(s, "Weather");
            s.tap("Weather");
            submit(s, 1, "Oslo");
            s.shows("place: Oslo");
            // Polls GET /weather every 100 ms for up to 15 seconds until the snapshot is fresh, so
            // the report has data to show.
            for (long end = System.currentTimeMillis() + 15_000; System.currentTimeMillis() < end
                    && !Bridge.call("GET", "/weather", null, 200).optBoolean("weatherFresh"); ) Thread.sleep(100);
            s.tap("FULL WEATHER REPORT");
            s.shows("OSLO\n\nUS AQI 21 GOOD\n\nWEATHER\n\nSNOW\n\nTEMP 23.0 F\n");
            s.tap("Refresh");
            s.shows("Refreshing weather\u2026");
            // One second of main looper time lets the refresh finish and the report return to its
            // full text.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            s.shows("TEMP 23.0 F");
        } finally {
            // The weather server is stopped even when an assertion fails.
            weather.stop();
        }
    }

    @Test public void visualizerStyleMicrophoneAndPaidShake() throws Exception {
        try (Screen s = new Screen()) {
            faceTab(s);
            s.tap("ring");
            s.shows("music: ring");
            assertEquals("ring", faces().getJSONObject("visualizer").getString("style"));
            // The microphone switch needs RECORD_AUDIO, so it is granted before flipping.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.RECORD_AUDIO");
            flip(s, "hear the music");
            s.shows("hearing the music");
            assertTrue(faces().getJSONObject("visualizer").getBoolean("live"));
            s.shows("Unlock Advanced in Settings for shake controls.");
            unlock();
            // Shake appears only after unlocking, and REFRESH redraws the tab so it can be
            // flipped.
            s.tap("REFRESH");
            flip(s, "shake for the song's name");
            s.shows("shake for the song's name off");
            assertFalse(faces().getJSONObject("visualizer").getBoolean("shake"));
        }
    }

    /**
     * Swaps in a provider that always answers verified and entitled; relock undoes it after the
     * test.
     */
    private static void unlock() { Entitlements.installVerifiedProvider(() -> Entitlements.Verification.VERIFIED_ENTITLED); }

    private static JSONObject racer() throws Exception {
        return Bridge.call("GET", "/v1/arcade", null, 200).getJSONObject("arcade").getJSONObject("racer");
    }

    private static JSONObject faces() throws Exception { return Bridge.call("GET", "/faces", null, 200); }

    /** Whether the frame lights what the face would show at the frame's time. */
    private static boolean shows(GlyphStandIn.Frame f, String face) {
        // Both frames go through Bridge.lit before comparing, and the preview is drawn at the
        // frame's own time so a clock matches the minute it was sent.
        return Bridge.lit(f.wire).equals(Bridge.lit(Compositor.get(RuntimeEnvironment.getApplication()).previewFace(face, false, f.at)));
    }

    /** A private field of {@code type}, to read. */
    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        // Private fields can only be read once made accessible.
        field.setAccessible(true);
        return field;
    }

    /** Expands a collapsed group of faces by its heading. */
    private static void open(Screen s, String group) throws Exception {
        for (TextView t : Screen.texts(s.root(), new ArrayList<>()))
            if (t.getText().toString().matches(". " + group + " \u00B7.*")) {
                // A plus marks a collapsed group; an open group is left alone, because clicking it
                // would collapse it.
                if (t.getText().charAt(0) == '+') { t.performClick(); s.settle(); }
                return;
            }
        // Failing lists the whole screen text so the missing heading can be spotted.
        throw new AssertionError("no group " + group + ":\n" + s.text());
    }

    /** Taps the view described as {@code description} (a checkbox has no other name). */
    private static void click(Screen s, String description) throws Exception {
        ArrayList<View> found = new ArrayList<>();
        s.root().findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // The first match is clicked; with no match get(0) throws.
        assertTrue(found.get(0).performClick());
        s.settle();
    }

    /** Flips the switch in the row labelled {@code label}. */
    private static void flip(Screen s, String label) throws Exception {
        ViewGroup row = (ViewGroup) s.find(label).getParent();
        // The switch is the row's last child, beside the label.
        assertTrue(row.getChildAt(row.getChildCount() - 1).performClick());
        s.settle();
    }

    /** Opens the FACE tab (the FACE below the page's own heading). */
    private static void faceTab(Screen s) throws Exception { tap(s, "FACE", -1); }

    /** Taps the {@code n}th shown view with that text; -1 taps the last. */
    private static void tap(Screen s, String label, int n) throws Exception {
        List<TextView> matches = new ArrayList<>();
        for (TextView t : Screen.texts(s.root(), new ArrayList<>())) if (t.getText().toString().equals(label)) matches.add(t);
        // A negative n counts from the end: -1 picks the last match.
        View v = matches.get(n < 0 ? matches.size() + n : n);
        while (!v.isClickable()) v = (View) v.getParent();
        assertTrue(v.performClick());
        s.settle();
    }

    /** Types into the {@code n}th field and taps the button beside it. */
    private static void submit(Screen s, int n, String words) throws Exception {
        s.type(n, words);
        // The n-th EditText's row holds the button as its last child.
        ViewGroup row = (ViewGroup) Screen.views(s.root(), EditText.class, new ArrayList<>()).get(n).getParent();
        assertTrue(row.getChildAt(row.getChildCount() - 1).performClick());
        s.settle();
    }
}
