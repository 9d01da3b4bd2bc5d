/*
 * Turns a face name, a brightness and a time into one 169-value frame for the 13x13 panel, or into
 * a line of words that a shake scrolls. frame() checks the name, clamps the brightness and blanks
 * off-disc cells around draw(), which picks a drawing by name and variant and often hands the work
 * to ClockFaces, WeatherFaces, BatteryFaces, Games or Arcade. The smart face first picks another
 * face from a Smart.Sight snapshot of settings, battery, calendar and weather, then calls back
 * into draw or words with that choice. With preview set, fixed sample values replace the alarm,
 * meeting, battery, place, zone and focus timer, so every face can be shown without live data.
 */
package dev.cyvelio;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.text.format.DateFormat;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * The built-in faces: every name the app offers, each drawn into a fresh 13x13 frame at the
 * brightness given and lit only on the round panel. Faces that another class already draws are
 * handed to it; the rest are drawn here with Font and Frames.
 */
final class Faces {
    private Faces() {}

    /** Every built-in face, in menu order. */
    static final String[] NAMES = {
            "smart",
            "day", "clock", "night", "analog", "hour", "clockcompact", "clockstaggered",
            "weather", "forecast", "rain", "airquality", "wind",
            "battery", "batterybadge", "batterysegments",
            "alarm", "meeting", "focus", "countdown", "stopwatch",
            "coin", "dice", "wheel", "eightball", "url", "glance",
            "racer", "catch",
            "date", "world", "sun", "moon",
            "heart", "star", "smile", "flower", "bolt", "glow", "blank"};

    /**
     * Faces in this set are drawn by WeatherFaces, and needs() asks a place for them.
     */
    private static final Set<String> WEATHER = Set.of("weather", "forecast", "rain", "airquality", "wind");

    /** The battery level previews show. */
    private static final int DEMO_BATTERY = 76;
    /**
     * Lengths in milliseconds.
     */
    private static final long MINUTE = 60_000L, HOUR = 3_600_000L, DAY = 86_400_000L;

    /** Heavy 4x5 digits for the bold clock and numbers: doubled strokes, one counter column. */
    private static final String[] HEAVY = {
            "####/##.#/##.#/##.#/####", ".##./###./.##./.##./####", "####/..##/####/##../####",
            "####/..##/.###/..##/####", "##.#/##.#/####/..##/..##", "####/##../####/..##/####",
            "####/##../####/##.#/####", "####/..##/..##/.##./.##.", "####/##.#/####/##.#/####",
            "####/##.#/####/..##/####"};

    /** Symbols as full rows from the top: '#' at the level, '+' at 45% of it. */
    private static final Map<String, String> ART = Map.of(
            "check", "///.........#/........##/...#...##/...##.##/....###/.....#",
            "cross", "///...##...##/....##.##/.....###/......#/.....###/....##.##/...##...##",
            "heart", "//..###...###/.#####.#####/.###########/.###########/..#########/...#######"
                    + "/....#####/.....###/......#",
            "star", "......#/......#/.....###/.....###/.###########/..#########/...#######"
                    + "/....#####/...#######/...###.###/..###...###/..##.....##",
            "smile", "....+++++/..++.....++/.+.........+/.+..#...#..+/+...#...#...+/+...........+"
                    + "/+...........+/+..#.....#..+/+...#...#...+/.+...###...+/.+.........+"
                    + "/..++.....++/....+++++",
            "wink", "....+++++/..++.....++/.+.........+/.+..#......+/+...#..###..+/+...........+"
                    + "/+...........+/+..#.....#..+/+...#...#...+/.+...###...+/.+.........+"
                    + "/..++.....++/....+++++",
            "flower", "/....##.##/...###.###/...##+++##/.....+#+/...##+++##/...###.###/....##.##"
                    + "/......#/...##.#/....###/......#/......#",
            "bolt", "......###/.....###/....###/...###/..#######/...#######/......###/.....###"
                    + "/....###/...###/..##/..#",
            "mail", "///.###########/.##.......##/.#.#.....#.#/.#..#...#..#/.#...###...#"
                    + "/.#.........#/.###########");

    /** Weather icons, five rows by seven columns. */
    private static final Map<String, String> ICONS = Map.of(
            "sun", ".#.#.#./..###../#######/..###../.#.#.#.",
            "crescent", "..###../.##..../.##..../.##..../..###..",
            "partly", "#.#..../.#.##../#.####./.######/..####.",
            "cloud", "..##.../.####../.#####./#######/.#####.",
            "fog", "#######/......./.######/......./#####..",
            "snow", ".####../#######/......./#.#.#.#/.#.#.#.",
            "storm", ".####../#######/...##../..##.../.##....",
            "rain", ".####../#######/......./.#.#.#./#.#.#..");

    /**
     * Each phase covers one eighth of the cycle, centred on its point; words() rounds phase × 8 to
     * the nearest index, so a phase of 0.97 gives floor(8.26) = 8, which % 8 turns into NEW MOON.
     */
    private static final String[] MOON_PHASES = {"NEW MOON", "WAXING CRESCENT", "FIRST QUARTER",
            "WAXING GIBBOUS", "FULL MOON", "WANING GIBBOUS", "LAST QUARTER", "WANING CRESCENT"};

    // -- names ---------------------------------------------------------

    /**
     * Names and specs are taken as written: design names are case-sensitive keys, and the checks
     * that callers make on the raw name (games, smart) must see the face that plays.
     */
    static String canonical(String face) {
        // A null name becomes "", which no list contains, so isFace(null) is false and check(null)
        // throws.
        return face == null ? "" : face;
    }

    static boolean isFace(String face) {
        return Arrays.asList(NAMES).contains(canonical(face));
    }

    static void check(String face) {
        // The message lists every valid name next to the one that failed.
        if (!isFace(face))
            throw new IllegalArgumentException("no face called '" + face + "'; there are "
                    + String.join(", ", NAMES));
    }

    static boolean isWeatherFace(String face) {
        return WEATHER.contains(face);
    }

    static String[] icons() {
        // "unknown" has no ICONS entry, so weatherIcon draws a question mark for it; the last
        // eight names are ART keys, which the url face draws with art().
        return new String[]{"sun", "crescent", "partly", "cloud", "fog", "snow", "storm", "rain",
                "unknown", "check", "cross", "heart", "star", "smile", "flower", "bolt", "mail"};
    }

    static String about(String face) {
        String name = canonical(face);
        switch (name) {
            case "smart": return "Your resting face, until something needs you: focus, a meeting, rain, messages, low battery.";
            case "day": return "The time in 24-hour digits.";
            case "clock": return "The time in heavy digits, hour over minutes.";
            case "night": return "The bold clock at the dim night level.";
            case "analog": return "Hour and minute hands on a dial.";
            case "hour": return "The hour, large.";
            case "clockcompact": return "Hour over minutes in small digits.";
            case "clockstaggered": return "The hour, with dimmer minutes set below and to the right.";
            case "weather": return "Temperature now for your place.";
            case "forecast": return "The next hour's weather and temperature.";
            case "rain": return "Minutes until rain is expected.";
            case "airquality": return "US air quality index.";
            case "wind": return "Wind speed and direction.";
            case "battery": return "A ring filled to the battery level, with the percentage.";
            case "batterybadge": return "A battery outline with the percentage.";
            case "batterysegments": return "Three battery bars with the percentage.";
            case "alarm": return "The time of the next alarm.";
            case "meeting": return "Minutes to your next meeting today.";
            case "focus": return "A focus timer; the ring shows the time remaining.";
            case "countdown": return "A timer, or days, hours and minutes to a date.";
            case "stopwatch": return "A stopwatch that survives restarts.";
            case "url": return "A number, words, progress, icon or design read from a URL.";
            case "glance": return "The glyph of each person whose message is unread.";
            case "racer": return "Tilt to steer past the traffic.";
            case "catch": return "Tilt to catch what falls.";
            case "date": return "The weekday over the day of the month.";
            case "world": return "The time in another time zone.";
            case "sun": return "The sun's path between sunrise and sunset.";
            case "moon": return "Today's moon phase.";
            case "glow": return "A soft breathing light.";
            case "blank": return "Nothing: the panel stays dark.";
            default:
                // Names that Games.isGame accepts take their catalogue description, any other
                // listed face gets "A name.", and anything else gets "".
                if (Games.isGame(name)) return RandomToolCatalog.get(name).description;
                return isFace(name) ? "A " + name + "." : "";
        }
    }

    /** What a face still needs before it can show, or "". */
    static String needs(Store store, String face) {
        String name = canonical(face);
        // Checks run in order and only the first missing setting is reported; countdown asks for a
        // date only when it is not in timer mode.
        if ((isWeatherFace(name) || name.equals("sun")) && store.place() == null) return "a place";
        if (name.equals("url") && store.url().isEmpty()) return "a URL";
        if (name.equals("world") && store.worldZone().isEmpty()) return "a time zone";
        if (name.equals("countdown") && !store.countdownTimer() && store.countdownAt() == 0) return "a date";
        return "";
    }

    // -- smart ---------------------------------------------------------

    static Smart.Sight sight(Context context, Store store, long now) {
        Smart.Sight sight = new Smart.Sight();
        Set<String> on = new HashSet<>();
        // Only the enabled smart options go into the set, and the calendar and weather reads below
        // depend on it.
        for (String option : Store.SMART_OPTIONS) if (store.smart(option)) on.add(option);
        sight.resting = store.restingFace();
        sight.options = on;
        sight.order = store.stateOrder();
        sight.now = now;
        // The hour is taken in the device's default zone and runs 0 to 23.
        sight.hour = calendar(now, TimeZone.getDefault()).get(Calendar.HOUR_OF_DAY);
        sight.focusUntil = store.focusUntil();
        sight.focusPaused = store.focusPaused();
        sight.lowBatteryLevel = store.lowBatteryLevel();
        int[] battery = battery(context);
        sight.batteryLevel = battery[0];
        sight.charging = battery[1] != 0;
        // Smart receives only the number of unread people, not who they are.
        sight.unreadPeople = NotificationRelay.unread(store).size();
        // The calendar and the weather are read only for the options that use them.
        if (on.contains("meeting")) {
            Meetings.Meeting next = Meetings.next(context, store, now);
            // Minutes round to the nearest whole: a meeting 90 seconds away gives 1.5, which
            // rounds to 2; no meeting leaves null, which Smart can tell apart from 0 minutes.
            sight.meetingMinutes = next == null ? null : (int) Math.round((next.start - now) / (double) MINUTE);
        }
        // With the rain option off, the && stops before rainActive is called.
        sight.rainSoon = on.contains("rain") && WeatherFaces.rainActive(store, now);
        return sight;
    }

    /** An active smart state, else the night clock in night hours if chosen, else the resting face. */
    static String smartChoice(Context context, Store store, long now) {
        String resting = resting(store);
        // Without pro no Sight is built, so none of the battery, calendar or weather reads happen.
        if (!store.pro()) return resting;
        Smart.Sight sight = sight(context, store, now);
        String active = Smart.active(sight);
        // When no state is active, a Smart.dim value below 1 selects the night clock.
        return active != null ? active : Smart.dim(sight) < 1 ? "night" : resting;
    }

    static boolean nightLook(Context context, Store store, long now) {
        String face = store.face();
        // && binds tighter than ||, so this is true for the night face itself, or for smart while
        // it currently picks night; the smart test builds a full Sight each time.
        return face.equals("night") || face.equals(Smart.NAME) && smartChoice(context, store, now).equals("night");
    }

    private static String resting(Store store) {
        String resting = store.restingFace();
        // A resting face of smart would make draw and words call back into smart without end, so
        // clock is used instead.
        return resting.equals(Smart.NAME) ? "clock" : resting;
    }

    // -- drawing -------------------------------------------------------

    static long tickMs(String face, Store store) {
        String name = canonical(face);
        // Order matters: arcade games at 33 ms are tested before other games at 50 ms, and both
        // before the details variant at 90 ms.
        if (Arcade.isGame(name)) return 33;
        if (Games.isGame(name)) return 50;
        if (isFace(name) && store.variant(name).equals("details")) return 90;
        switch (name) {
            case "smart":
                String resting = resting(store);
                // smart ticks at the pace of its resting face, not at the pace of whatever it is
                // showing now.
                return isFace(resting) ? tickMs(resting, store) : 1000;
            case "stopwatch": case "countdown": case "url": case "glance": return 100;
            case "glow": return 60;
            default: return 1000;
        }
    }

    static int[] frame(Context context, Store store, String face, int brightness, long now, boolean preview) {
        String name = canonical(face);
        check(name);
        // Brightness is clamped before drawing, so 300 draws at 255 and a negative value draws
        // dark.
        int[] out = draw(context, store, name, store.variant(name), Math.max(0, Math.min(255, brightness)), now, preview);
        // Off-disc cells are cleared after drawing, so helpers that fill whole rows or rings need
        // not clip their own output.
        for (int i = 0; i < out.length; i++) if (!Frames.exists(i % 13, i / 13)) out[i] = 0;
        return out;
    }

    private static int[] draw(Context context, Store store, String face, String variant, int b, long now, boolean preview) {
        int[] out = new int[169];
        if (face.equals(Smart.NAME)) {
            // A preview always shows the resting face, so it never builds a Sight through
            // smartChoice.
            String choice = preview ? resting(store) : smartChoice(context, store, now);
            if (!isFace(choice)) choice = "clock";
            // A details variant set on smart carries over only when the chosen face has one;
            // otherwise the chosen face's own variant is used.
            out = draw(context, store, choice, variant.equals("details") && Variants.valid(choice, "details")
                    ? "details" : store.variant(choice), b, now, preview);
            // A dot at six o'clock when an alarm rings within 12 hours.
            long alarm = preview || !store.smart("alarm") ? 0 : alarm(context, now, false);
            // Index 12 * 13 + 6 is row 12, column 6, the bottom of the disc; alarm > now also
            // excludes the 0 that means no alarm.
            if (alarm > now && alarm - now <= 12 * HOUR) out[12 * 13 + 6] = b;
            return out;
        }
        if (variant.equals("details")) return Variants.words(words(context, store, face, now, preview), now, b);
        Calendar time = calendar(now, TimeZone.getDefault());
        // Without a context there is no system setting to read, so the 24-hour clock is used.
        boolean h24 = context == null || DateFormat.is24HourFormat(context);
        // For b = 200, mid is 90 and dim is 36.
        int mid = shade(b, .45), dim = shade(b, .18);
        switch (face) {
            case "day":
                if (!variant.equals("ring")) return ClockFaces.compact(now, true, b);
                // The ring fills once a day round the 24-hour hour.
                Layers.Charging.ring(out, (time.get(Calendar.HOUR_OF_DAY) * 60 + time.get(Calendar.MINUTE)) / 1440.0, b, 1);
                // At 18:00 the ring above is 1080 / 1440 = 0.75 full; the hour is drawn in small
                // digits from row 4.
                center(out, two(time.get(Calendar.HOUR_OF_DAY)), 4, b);
                return out;
            case "clock": case "night": {
                // night uses the lower of the brightness and the stored night level, so it is
                // never brighter than the clock face would be.
                int level = face.equals("night") ? Math.min(b, store.nightLevel()) : b;
                String hour = two(ClockFaces.hour(time, h24));
                if (variant.equals("dial")) return dial(hour, time, level, true);
                // The hour fills rows 1 to 5 and the minutes rows 7 to 11, with row 6 left empty
                // between them.
                bold(out, hour, 1, level);
                bold(out, two(time.get(Calendar.MINUTE)), 7, level);
                return out;
            }
            case "clockcompact": case "clockstaggered":
                if (variant.equals("dial")) return dial(two(ClockFaces.hour(time, h24)), time, b, false);
                return face.equals("clockcompact") ? ClockFaces.compact(context, now, b) : ClockFaces.staggered(context, now, b);
            case "analog": {
                double minutes = time.get(Calendar.MINUTE) + time.get(Calendar.SECOND) / 60.0;
                // from and to are both 6, so each of the twelve marks is a single point on the
                // rim; twelve o'clock is at mid and the rest at dim.
                for (int k = 0; k < 12; k++) hand(out, k / 12.0, 6, 6, k == 0 ? mid : dim);
                if (variant.equals("digits")) {
                    center(out, String.valueOf(ClockFaces.hour(time, false)), 4, b);
                    // In the digits variant the minute is only a point on the rim, and the hour
                    // number sits in the middle.
                    hand(out, minutes / 60, 6, 6, b);
                } else {
                    // The hour hand moves smoothly: at 3:30 it points (3 + 0.5) / 12 ≈ 0.29 of a
                    // turn round; Calendar.HOUR is the 12-hour field, 0 to 11.
                    hand(out, (time.get(Calendar.HOUR) + minutes / 60) / 12, 0, 3.2, b);
                    hand(out, minutes / 60, 0, 5.2, b);
                }
                return out;
            }
            case "hour": {
                int[][] strip = Frames.textStrip(String.valueOf(ClockFaces.hour(time, h24)), b);
                // The strip's own width decides the offset, which centres it across from row 4.
                Frames.stamp(out, strip, (13 - strip[0].length) / 2, 4);
                return out;
            }
            case "weather": case "forecast": case "rain": case "airquality": case "wind":
                return WeatherFaces.frame(context, store, face, variant, b, now, preview);
            case "battery": case "batterybadge": case "batterysegments": {
                int level = preview ? DEMO_BATTERY : battery(context)[0];
                // substring(7) removes "battery", so batterybadge gives badge and batterysegments
                // gives segments, while battery itself follows its variant.
                String look = face.equals("battery") ? variant : face.substring(7);
                if (look.equals("badge")) return BatteryFaces.badge(level, b);
                if (look.equals("segments")) return BatteryFaces.segments(level, b);
                // A negative level means there is no reading (see battery()) and draws the outline
                // picture instead of a ring.
                if (level < 0) return batteryGlyph(level, b);
                Layers.Charging.ring(out, level / 100.0, b, 1);
                // The ring variant leaves out the number.
                if (!look.equals("ring")) bold(out, level, 4, b);
                return out;
            }
            case "alarm": {
                long at = alarm(context, now, preview);
                if (at == 0) {
                    center(out, "OFF", 4, mid);
                    return out;
                }
                // The alarm time, inside a dim rim.
                out = ClockFaces.compact(at, h24, b);
                for (int i = 0; i < 169; i++) {
                    double r = Math.hypot(i % 13 - 6, i / 13 - 6);
                    // Only dark cells between radius 5.5 and 6.5 get the dim level, so digits that
                    // reach the rim keep their own level.
                    if (r >= 5.5 && r <= 6.5 && out[i] == 0) out[i] = dim;
                }
                return out;
            }
            case "meeting": {
                Meetings.Meeting meeting = meeting(context, store, now, preview);
                if (meeting == null) return missing(out, mid);
                boolean on = meeting.on(now);
                // Minutes round up to the start, or to the end while the meeting runs: 90 seconds
                // gives (90000 + 59999) / 60000 = 2.
                long minutes = Math.max(0, ((on ? meeting.end : meeting.start) - now + MINUTE - 1) / MINUTE);
                // Before it the ring fills over the last hour; during it the ring drains.
                Layers.Charging.ring(out, on ? (meeting.end - now) / (double) Math.max(1, meeting.end - meeting.start)
                        : Math.max(0, 1 - minutes / 60.0), b, 1);
                // From 100 minutes on hours are shown, so 130 gives 2H; during a meeting the
                // number is at mid. Fifteen minutes before the start the ring above is 1 - 15/60 =
                // 0.75 full.
                bold(out, minutes < 100 ? String.valueOf(minutes) : minutes / 60 + "H", 4, on ? mid : b);
                return out;
            }
            case "focus": {
                long until = store.focusUntil(), from = store.focusStartedAt(), left = store.focusRemaining(now);
                // With no timer running, a preview shows a 25-minute session with 15 minutes left.
                if (preview && until == 0) {
                    until = now + 15 * MINUTE;
                    from = until - 25 * MINUTE;
                    left = 15 * MINUTE;
                }
                if (until == 0) {
                    Layers.Charging.ring(out, 0, b, 1);
                    return missing(out, mid);
                }
                // A timer that was set and has nothing left shows the check mark.
                if (left == 0) return art("check", b);
                int level = store.focusPaused() ? mid : b;
                Layers.Charging.ring(out, left / (double) Math.max(1, until - from), level, 1);
                // Remaining minutes round up, so 30 seconds shows 1.
                bold(out, (int) ((left + MINUTE - 1) / MINUTE), 4, level);
                return out;
            }
            case "countdown": {
                if (store.countdownTimer()) return preview ? TiltTimer.preview(5 * MINUTE, now, b, "classic")
                        : TiltTimer.render(TiltTimer.remaining(), now, b, "classic");
                long at = store.countdownAt();
                // A preview with no date counts toward a point 12 days and 5 hours ahead, which
                // shows 12 D.
                if (preview && at == 0) at = now + 12 * DAY + 5 * HOUR;
                if (at == 0) return missing(out, mid);
                long left = at - now;
                if (left <= 0) return art("check", b);
                // Days to the date, then hours, then minutes.
                String unit = left >= DAY ? "D" : left >= HOUR ? "H" : "M";
                // Days and hours truncate but minutes round up: 26 hours left gives 1 D, 90
                // minutes gives 1 H, and 5 minutes 30 seconds gives 6 M.
                long count = left >= DAY ? left / DAY : left >= HOUR ? left / HOUR : (left + MINUTE - 1) / MINUTE;
                // The cap keeps the count to three characters, which bold draws in the small font.
                bold(out, String.valueOf(Math.min(999, count)), 2, b);
                center(out, unit, 8, mid);
                return out;
            }
            case "stopwatch":
                // The stopwatch keeps boot time, not the wall clock.
                return preview ? Stopwatch.preview(b, variant) : Stopwatch.frame(SystemClock.elapsedRealtime(), b, variant);
            case "coin": case "dice": case "wheel": case "eightball":
                return Games.frame(face, now, b);
            case "racer": case "catch":
                return preview ? Arcade.preview(face, b) : Arcade.frame(face, now, b);
            case "url":
                return url(store, now, b, preview);
            case "glance": {
                List<String> people = preview ? List.of() : NotificationRelay.unread(store);
                // A preview always shows the mail symbol at full level; live, with nobody unread,
                // it is drawn at mid.
                if (people.isEmpty()) return art("mail", preview ? b : mid);
                // Each unread person's glyph plays in turn, three seconds each.
                try {
                    // The person changes every 3000 ms, cycling through the list by now / 3000
                    // modulo its size.
                    Animations.Clip clip = Specs.clip(store, people.get((int) (now / 3000 % people.size())));
                    // The clip moves on one frame every 100 ms and loops; scale maps its 0..255
                    // values onto b.
                    return scale(clip.frame((int) (now / 100 % clip.length())), b);
                } catch (RuntimeException e) {
                    return art("mail", b);
                }
            }
            case "date":
                // The weekday is the first two letters of its short US English name, upper-cased,
                // on row 1 at mid.
                center(out, String.format(Locale.US, "%ta", time).substring(0, 2).toUpperCase(Locale.US), 1, mid);
                bold(out, time.get(Calendar.DAY_OF_MONTH), 7, b);
                return out;
            case "world": {
                // A sample zone is used only in preview; live, an empty zone shows the dashes.
                String zone = store.worldZone().isEmpty() && preview ? "Asia/Tokyo" : store.worldZone();
                if (zone.isEmpty()) return missing(out, mid);
                Calendar there = calendar(now, TimeZone.getTimeZone(zone));
                center(out, two(ClockFaces.hour(there, h24)), 1, b);
                center(out, two(there.get(Calendar.MINUTE)), 7, b);
                return out;
            }
            case "sun": {
                // A sample place is used only in preview; live, a missing place shows the dashes.
                double[] place = store.place() == null && preview ? new double[]{51.5, -0.13} : store.place();
                // The horizon on row 9, columns 1 to 11, is drawn before the place check, so it
                // appears with the dashes too.
                for (int x = 1; x <= 11; x++) put(out, x, 9, mid);
                if (place == null) return missing(out, b);
                long[] sun = sunTimes(place, time);
                // With null sun times the sun is drawn high at (6, 4) at mid; outside
                // sun[0]..sun[1] it sits below the horizon at (6, 11), dim.
                if (sun != null && now >= sun[0] && now < sun[1]) {
                    // By day the sun climbs an arc over the horizon, left to right.
                    double p = (now - sun[0]) / (double) (sun[1] - sun[0]);
                    // At sunrise p = 0 gives x = round(1.5) = 2 and y = round(7.5) = 8, just above
                    // the horizon; at midday p = 0.5 gives x = 6 and y = round(2.5) = 3, the top
                    // of the arc.
                    plus(out, (int) Math.round(1.5 + p * 9), (int) Math.round(7.5 - Math.sin(p * Math.PI) * 5), b);
                } else if (sun == null) plus(out, 6, 4, mid);
                else plus(out, 6, 11, dim);
                return out;
            }
            case "moon": {
                // The lit part grows from the right to full, then shrinks to the left.
                double phase = Astro.moonPhase(now), turn = Math.cos(2 * Math.PI * phase);
                for (int y = 0; y < 13; y++)
                    for (int x = 0; x < 13; x++) {
                        double dx = (x - 6) / 5.5, dy = (y - 6) / 5.5;
                        if (dx * dx + dy * dy > 1) continue;
                        double w = Math.sqrt(1 - dy * dy);
                        // While waxing a cell is lit where dx > w × turn: at phase 0 none pass, at
                        // 0.25 the right half does, and near 0.5 all of them; waning mirrors this
                        // from the left, and unlit cells in the disc take dim.
                        put(out, x, y, (phase < 0.5 ? dx > w * turn : dx < -w * turn) ? b : dim);
                    }
                return out;
            }
            case "heart": case "star": case "bolt":
                // outline keeps only the cells at the edge of the same symbol.
                return variant.equals("outline") ? outline(art(face, b)) : art(face, b);
            case "flower":
                return variant.equals("outline") ? Variants.flowerOutline(b) : art(face, b);
            case "smile":
                return art(variant.equals("wink") ? "wink" : "smile", b);
            case "glow": {
                boolean rings = variant.equals("rings");
                // breath swings between 0.2 and 1.0 with a period of 1400π ≈ 4398 ms; wave goes
                // from 0 to 1 every 1800 ms.
                double breath = 0.6 + 0.4 * Math.sin(now / 700.0), wave = (now % 1800) / 1800.0;
                for (int i = 0; i < 169; i++) {
                    double d = Math.hypot(i % 13 - 6, i / 13 - 6), v = 0;
                    // The plain glow fades linearly with distance from the centre and reaches 0 at
                    // radius 6.6.
                    if (!rings) v = breath * Math.max(0, 1 - d / 6.6);
                    // Three rings spread from the centre and fade as they grow.
                    else for (int k = 0; k < 3; k++) {
                        double r = (wave + k / 3.0) % 1 * 6.5;
                        // Each ring lights cells within 0.9 of its radius and is weakened as it
                        // grows, at radius 6.5 to 1 - 6.5 / 7.5 ≈ 0.13; where rings overlap the
                        // brighter value wins.
                        v = Math.max(v, Math.max(0, 1 - Math.abs(d - r) / 0.9) * (1 - r / 7.5));
                    }
                    out[i] = (int) Math.round(b * v);
                }
                return out;
            }
            default:
                // blank, and any listed name with no case above, stays dark.
                return out;
        }
    }

    /** The URL face: the answer in its own kind, with a dot at twelve o'clock after a failed fetch. */
    private static int[] url(Store store, long now, int b, boolean preview) {
        // A preview always shows the number 21 with unit C.
        Feed.Answer answer = preview ? Feed.Answer.number(21, "C") : Feed.shared().current(store, now);
        int[] out = new int[169];
        if (answer == null) return missing(out, shade(b, .45));
        switch (answer.kind) {
            case Feed.Answer.NUMBER:
                // Without a unit the number scrolls on row 4; with one it moves to row 2 and the
                // unit scrolls on row 8 at 45%.
                Layers.marquee(out, Frames.smallStrip(answer.numberText(), b), now, answer.unit.isEmpty() ? 4 : 2);
                if (!answer.unit.isEmpty()) Layers.marquee(out, Frames.smallStrip(answer.unit, shade(b, .45)), now, 8);
                break;
            case Feed.Answer.PROGRESS:
                Layers.Charging.ring(out, answer.progress, b, 1);
                // The percentage rounds progress × 100, so 0.456 shows 46.
                center(out, String.valueOf(Math.round(answer.progress * 100)), 4, b);
                break;
            case Feed.Answer.ICON:
                if (ART.containsKey(answer.text)) out = art(answer.text, b);
                else weatherIcon(out, answer.text, 4, b);
                break;
            case Feed.Answer.WEATHER:
                // The icon sits on row 1 at 45% brightness; a number of three or more characters
                // starts on row 6 instead of 7, and a NaN number shows "?".
                weatherIcon(out, answer.text, 1, b * 45 / 100);
                String number = Double.isNaN(answer.number) ? "?" : String.valueOf(Math.round(answer.number));
                center(out, number, number.length() > 2 ? 6 : 7, b);
                break;
            case Feed.Answer.DESIGN: {
                long total = 0, at;
                // Each hold counts as at least 1 ms, so zero or negative holds neither stall the
                // loop below nor make the modulo divide by zero.
                for (int ms : answer.durations) total += Math.max(1, ms);
                at = now % Math.max(1, total);
                int index = 0;
                // With holds [200, 300] the loop lasts 500 ms; at now % 500 = 350 the first 200 is
                // subtracted and frame 1 shows, and the last frame takes any remainder.
                while (index < answer.frames.size() - 1 && at >= Math.max(1, answer.durations[index]))
                    at -= Math.max(1, answer.durations[index++]);
                out = scale(answer.frames.get(index), b);
                break;
            }
            default:
                out = Variants.words(answer.text, now, b);
        }
        // Index 6 is row 0, column 6, the top of the disc; the dot is never added in preview.
        if (!preview && Feed.shared().stale()) out[6] = b;
        return out;
    }

    /** The words a shake scrolls for a face; "" when it has nothing to say. */
    static String reveal(Context context, Store store, String face, long now) {
        return words(context, store, canonical(face), now, false);
    }

    /**
     * Follows the same cases as draw but returns text, and preview uses the same sample values, so
     * the words match the frame shown.
     */
    private static String words(Context context, Store store, String face, long now, boolean preview) {
        Calendar time = calendar(now, TimeZone.getDefault());
        switch (face) {
            case "smart": {
                String choice = preview ? resting(store) : smartChoice(context, store, now);
                return isFace(choice) ? words(context, store, choice, now, preview) : "";
            }
            case "day": case "clock": case "night": case "analog": case "hour":
            case "clockcompact": case "clockstaggered":
                // The 24-hour time, full weekday, unpadded day of the month and month name, in US
                // English and upper-cased.
                return String.format(Locale.US, "%tR %<tA %<te %<tB", time).toUpperCase(Locale.US);
            case "date":
                return String.format(Locale.US, "%tA %<te %<tB %<tY", time).toUpperCase(Locale.US);
            case "weather": case "forecast": case "rain": case "airquality": case "wind":
                return preview ? WeatherFaces.summary(WeatherFaces.fixture(now), "", face, now)
                        : WeatherFaces.reveal(context, store, face, now);
            case "battery": case "batterybadge": case "batterysegments":
                return preview ? BatteryDetails.percentage(DEMO_BATTERY) : BatteryDetails.read(context);
            case "alarm": {
                long at = alarm(context, now, preview);
                return at == 0 ? "NO ALARM SET"
                        : String.format(Locale.US, "ALARM %tR IN ", calendar(at, TimeZone.getDefault())) + span(at - now);
            }
            case "meeting": {
                Meetings.Meeting meeting = meeting(context, store, now, preview);
                // The title is included only when the store allows titles and it is not empty.
                return meeting == null ? "NO MORE MEETINGS TODAY" : ("MEETING "
                        + (store.meetingTitles() && !meeting.title.isEmpty() ? meeting.title + " " : "")
                        + meeting.describe(now)).toUpperCase(Locale.US);
            }
            case "focus": {
                long until = store.focusUntil(), left = store.focusRemaining(now);
                if (preview && until == 0) return "FOCUS " + span(15 * MINUTE) + " LEFT";
                return until == 0 ? "NO FOCUS TIMER" : left == 0 ? "FOCUS DONE"
                        : (store.focusPaused() ? "FOCUS PAUSED " : "FOCUS ") + span(left) + " LEFT";
            }
            case "countdown": {
                if (store.countdownTimer()) return preview ? "TIMER READY 05:00" : TiltTimer.detail();
                long at = store.countdownAt();
                if (preview && at == 0) at = now + 12 * DAY + 5 * HOUR;
                if (at == 0) return "NO COUNTDOWN DATE";
                String label = store.countdownLabel().isEmpty() ? "COUNTDOWN" : store.countdownLabel().toUpperCase(Locale.US);
                long left = at - now;
                // Spans of a day or more give whole days only; shorter ones use span.
                return label + (left <= 0 ? " REACHED" : " IN " + (left >= DAY ? left / DAY + " DAYS" : span(left)));
            }
            case "stopwatch":
                // While the tilt timer is enabled, the stopwatch words come from TiltTimer
                // instead.
                return TiltTimer.enabled() ? TiltTimer.detail()
                        : "STOPWATCH " + Stopwatch.text(Stopwatch.elapsed(SystemClock.elapsedRealtime()), store.variant(face));
            case "coin": case "dice": case "wheel": case "eightball":
                return Games.words(face, now);
            case "racer": case "catch":
                return Arcade.detail(face);
            case "url": {
                Feed.Answer answer = preview ? Feed.Answer.number(21, "C") : Feed.shared().current(store, now);
                if (answer == null) return store.url().isEmpty() ? "NO URL SET" : "WAITING FOR " + store.url();
                // The failed-fetch note is added only outside preview.
                return answer.describe() + (!preview && Feed.shared().stale() ? " - LAST FETCH FAILED" : "");
            }
            case "glance": {
                int people = preview ? 1 : NotificationRelay.unread(store).size();
                return people == 0 ? "NO UNREAD MESSAGES" : people + (people == 1 ? " PERSON" : " PEOPLE") + " WAITING";
            }
            case "world": {
                String zone = store.worldZone().isEmpty() && preview ? "Asia/Tokyo" : store.worldZone();
                if (zone.isEmpty()) return "NO WORLD CLOCK - SET A TIME ZONE";
                String label = store.worldLabel().isEmpty() ? zone : store.worldLabel();
                return (label + String.format(Locale.US, " %tR %<tA", calendar(now, TimeZone.getTimeZone(zone))))
                        .toUpperCase(Locale.US);
            }
            case "sun": {
                double[] place = store.place() == null && preview ? new double[]{51.5, -0.13} : store.place();
                if (place == null) return "NO PLACE - SET A PLACE";
                long[] sun = sunTimes(place, time);
                return sun == null ? "NO SUNRISE OR SUNSET TODAY" : String.format(Locale.US, "SUNRISE %tR SUNSET %tR",
                        calendar(sun[0], TimeZone.getDefault()), calendar(sun[1], TimeZone.getDefault()));
            }
            case "moon":
                return MOON_PHASES[(int) Math.floor(Astro.moonPhase(now) * 8 + 0.5) % 8] + " "
                        + Math.round(Astro.moonLit(now) * 100) + "% LIT";
            default:
                return "";
        }
    }

    // -- data ----------------------------------------------------------

    /** {level, plugged} from the sticky battery broadcast; level -1 when unknown. */
    private static int[] battery(Context context) {
        // Without a context there is nothing to ask, so the level is -1 for unknown and plugged is
        // 0.
        if (context == null) return new int[]{-1, 0};
        try {
            // Passing a null receiver returns the current sticky battery intent without
            // registering anything.
            Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (battery == null) return new int[]{-1, 0};
            // BatteryDetails.level receives the raw level and scale, each -1 when the extra is
            // missing.
            return new int[]{BatteryDetails.level(battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1),
                    battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1)),
                    battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0 ? 1 : 0};
        } catch (RuntimeException e) {
            // Any RuntimeException from the system is reported as an unknown level.
            return new int[]{-1, 0};
        }
    }

    /** When the next alarm rings, epoch ms, or 0 for none. */
    private static long alarm(Context context, long now, boolean preview) {
        // A preview always has an alarm seven and a half hours ahead.
        if (preview) return now + 7 * HOUR + 30 * MINUTE;
        AlarmManager alarms = context == null ? null : context.getSystemService(AlarmManager.class);
        AlarmManager.AlarmClockInfo next = alarms == null ? null : alarms.getNextAlarmClock();
        return next == null ? 0 : next.getTriggerTime();
    }

    private static Meetings.Meeting meeting(Context context, Store store, long now, boolean preview) {
        // The preview meeting starts in 8 minutes and lasts 30.
        return preview ? new Meetings.Meeting(now + 8 * MINUTE, now + 38 * MINUTE, "Design review", "calendar")
                : Meetings.next(context, store, now);
    }

    private static long[] sunTimes(double[] place, Calendar time) {
        // Sun times are asked for at 12:00 local time on the frame's day, so any hour of that day
        // gives the same sunrise and sunset; the clone leaves the caller's calendar unchanged.
        Calendar noon = (Calendar) time.clone();
        noon.set(Calendar.HOUR_OF_DAY, 12);
        noon.set(Calendar.MINUTE, 0);
        return Astro.sunTimes(place[0], place[1], noon.getTimeInMillis());
    }

    private static Calendar calendar(long at, TimeZone zone) {
        Calendar calendar = Calendar.getInstance(zone);
        calendar.setTimeInMillis(at);
        return calendar;
    }

    // -- shapes --------------------------------------------------------

    /** A duration in words: "25 MIN", "2 H", "1 H 5 MIN". */
    static String span(long millis) {
        // The duration rounds to the nearest minute with a floor of 1, so 20 seconds gives 1 MIN
        // and 89.6 minutes rounds to 90, giving 1 H 30 MIN.
        long minutes = Math.max(1, Math.round(millis / (double) MINUTE));
        return minutes < 60 ? minutes + " MIN"
                : minutes / 60 + " H" + (minutes % 60 == 0 ? "" : " " + minutes % 60 + " MIN");
    }

    /** brightness × factor, rounded, never below 1 for a lit input. */
    static int shade(int brightness, double factor) {
        // At brightness 2 a factor of 0.18 gives 0.36, which rounds to 0 and is raised to 1, so
        // dimmed parts stay visible while the face is lit.
        return brightness <= 0 ? 0 : Math.max(1, (int) Math.round(brightness * factor));
    }

    /** A large digit with its top-left at (x, y). */
    static void digit(int[] out, int d, int x, int y, int level) {
        // The glyph is for the character '0' + d, so d must be 0 to 9 to give a digit.
        stamp(out, Font.glyph((char) ('0' + d)), x, y, level);
    }

    /** A number centred across, five rows from y, in heavy digits up to 99. */
    static void bold(int[] out, int number, int y, int level) {
        bold(out, String.valueOf(number), y, level);
    }

    private static void bold(int[] out, String digits, int y, int level) {
        // Three or more characters do not fit heavy; they take the small font.
        if (digits.length() > 2 || !digits.chars().allMatch(Character::isDigit)) {
            center(out, digits, y, level);
            return;
        }
        // A heavy digit is 4 columns wide with a 1-column gap, so two digits take 9 columns
        // starting at x = 2, and one digit starts at x = (13 - 4) / 2 = 4.
        int x = (13 - (digits.length() * 5 - 1)) / 2;
        for (char c : digits.toCharArray()) {
            // Each HEAVY entry splits on '/' into five rows.
            stamp(out, HEAVY[c - '0'].split("/"), x, y, level);
            x += 5;
        }
    }

    /** The battery picture: an outline with the level, or with "?" before any reading. */
    static int[] batteryGlyph(int percent, int brightness) {
        return BatteryFaces.badge(percent, brightness);
    }

    /** A symbol at the level; '+' cells at 45% of it. */
    static int[] art(String name, int level) {
        // The -1 limit keeps empty trailing rows, and each leading '/' in an ART string adds an
        // empty top row, which moves the picture down.
        String[] rows = ART.get(name).split("/", -1);
        int[] out = new int[169];
        for (int y = 0; y < rows.length; y++)
            for (int x = 0; x < rows[y].length(); x++) {
                char c = rows[y].charAt(x);
                if (c == '#' || c == '+') put(out, x, y, c == '#' ? level : shade(level, .45));
            }
        return out;
    }

    /** A weather icon centred across from row y; unknown names draw a question mark. */
    static void weatherIcon(int[] out, String icon, int y, int level) {
        String rows = ICONS.get(icon);
        // Icons are seven columns wide, so starting at column 3 centres them across columns 3 to
        // 9.
        if (rows == null) center(out, "?", y, level);
        else stamp(out, rows.split("/"), 3, y, level);
    }

    /** The hour in the middle, the minutes as a ring filling clockwise. */
    private static int[] dial(String hour, Calendar time, int level, boolean heavy) {
        int[] out = new int[169];
        // The minute ring fills clockwise; at 45 minutes it is 0.75 full.
        Layers.Charging.ring(out, time.get(Calendar.MINUTE) / 60.0, level, 1);
        // The clock and night faces pass heavy; compact and staggered use the small font.
        if (heavy) bold(out, hour, 4, level);
        else center(out, hour, 4, level);
        return out;
    }

    /** A line from the centre at a clockwise turn from twelve, lit between the two radii. */
    private static void hand(int[] out, double turn, double from, double to, int level) {
        // Points are taken every quarter cell along the radius and rounded to the grid; a turn of
        // 0 points up because y subtracts the cosine.
        for (double r = from; r <= to; r += 0.25)
            put(out, (int) Math.round(6 + Math.sin(turn * 2 * Math.PI) * r),
                    (int) Math.round(6 - Math.cos(turn * 2 * Math.PI) * r), level);
    }

    /** Only the cells of a shape that border a dark cell. */
    private static int[] outline(int[] shape) {
        int[] out = new int[169];
        for (int i = 0; i < 169; i++) {
            int x = i % 13, y = i / 13;
            // The edge tests come first so neighbour reads stay inside the array: on column 0 i -
            // 1 is never read, and on row 12 i + 13 is never read.
            if (shape[i] > 0 && (x == 0 || x == 12 || y == 0 || y == 12 || shape[i - 1] == 0
                    || shape[i + 1] == 0 || shape[i - 13] == 0 || shape[i + 13] == 0)) out[i] = shape[i];
        }
        return out;
    }

    private static void plus(int[] out, int x, int y, int level) {
        // A five-cell cross centred on (x, y); put drops any arm that lands off the disc.
        put(out, x, y, level);
        put(out, x - 1, y, level);
        put(out, x + 1, y, level);
        put(out, x, y - 1, level);
        put(out, x, y + 1, level);
    }

    /** Two dashes in the middle: nothing to show yet. */
    private static int[] missing(int[] out, int level) {
        center(out, "--", 4, level);
        return out;
    }

    private static int[] scale(int[] frame, int b) {
        int[] out = new int[169];
        // Values scale proportionally with integer division: 255 at b = 128 gives 128, while 1
        // gives 0.
        for (int i = 0; i < out.length; i++) out[i] = frame[i] * b / 255;
        return out;
    }

    private static String two(int number) {
        // Pads to two digits, so 7 becomes "07".
        return String.format(Locale.US, "%02d", number);
    }

    /** Small text centred across from row y. */
    private static void center(int[] out, String text, int y, int level) {
        int[][] strip = Frames.smallStrip(text, level);
        // The left offset rounds down, so when the width leaves an odd number of columns the extra
        // one is on the right.
        Frames.stamp(out, strip, (13 - strip[0].length) / 2, y);
    }

    private static void stamp(int[] out, String[] rows, int x, int y, int level) {
        for (int r = 0; r < rows.length; r++)
            for (int c = 0; c < rows[r].length(); c++)
                if (rows[r].charAt(c) == '#') put(out, x + c, y + r, level);
    }

    private static void put(int[] out, int x, int y, int level) {
        // Cells that Frames.exists rejects are not written.
        if (Frames.exists(x, y)) out[y * 13 + x] = level;
    }
}
