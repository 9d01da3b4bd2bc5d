/*
 * Keeps one process-wide countdown timer in static state, mirrored to SharedPreferences under
 * "tiltTimer." keys. configure must run first, because remaining() reads the clock it installs.
 * Elapsed time is charged lazily: each query subtracts the time since anchor and moves anchor
 * forward, saving at most once per second while running and at once when the run stops. A stored
 * boot identifier lets a reload detect a restart and pause instead of resuming. render and readout
 * draw the time into a 13×13 frame of 169 cells.
 */
package dev.cyvelio;

import android.content.SharedPreferences;

import java.util.Locale;

import org.json.JSONObject;

final class TiltTimer {
    /**
     * 24 hours, or 86,400,000 ms, is the upper bound for both duration and step.
     */
    static final long MAX = 24L * 3_600_000L;
    private static final String PREFIX = "tiltTimer.";
    private static Stopwatch.Clock clock;
    private static SharedPreferences prefs;
    private static long duration = 5L * 60_000L;
    private static long remaining = duration;
    private static long step = 60_000L;
    private static long anchor;
    private static long checkpointAt;
    private static boolean enabled;
    private static boolean running;
    private static String boot = "", restoration = "";

    static synchronized void configure(SharedPreferences store, Stopwatch.Clock source) {
        // A repeat call with the same store and clock does nothing, so live state is not reloaded
        // over itself.
        if(prefs == store && clock == source) return;
        prefs = store;
        clock = source;
        long now = source.elapsed();
        checkpointAt = now;
        boot = source.boot();
        restoration = "";
        // Stored values are clamped, so a bad value cannot create an out-of-range state; for
        // example, a stored duration of 500 becomes 1000, and remaining is kept within
        // 0..duration.
        duration = Math.max(1_000, Math.min(MAX,
            store.getLong(PREFIX + "duration", 5L * 60_000L)));
        remaining = Math.max(0, Math.min(duration,
            store.getLong(PREFIX + "remaining", duration)));
        step = Math.max(1_000, Math.min(MAX,
            store.getLong(PREFIX + "step", 60_000L)));
        enabled = store.getBoolean(PREFIX + "enabled", false);
        running = store.getBoolean(PREFIX + "running", false);
        anchor = store.getLong(PREFIX + "anchor", now);
        // A saved run resumes only if the boot identifiers match and the clock has not gone below
        // the anchor. Otherwise it pauses at the last saved remaining time. An empty boot
        // identifier can never be matched, so it always pauses.
        if(running && (boot.isEmpty() || !boot.equals(store.getString(PREFIX + "boot", ""))
            || now < anchor)) {
            running = false;
            restoration = "PAUSED AFTER DEVICE RESTART";
            anchor = now;
        }
        save();
    }

    static synchronized boolean enabled() { return enabled; }
    static synchronized void mode(boolean timer) { enabled = timer; save(); }
    /**
     * Calling remaining() first means a run that has reached zero reports false.
     */
    static synchronized boolean running() { remaining(); return running; }

    /**
     * Example: with remaining 10000, anchor 5000 and now 8000, remaining becomes 7000 and anchor
     * 8000.
     */
    static synchronized long remaining() {
        long now = clock.elapsed();
        if(running) {
            // A clock that is earlier than the anchor pauses the run without charging any time.
            if(now < anchor) {
                running = false;
                restoration = "PAUSED AFTER CLOCK RESET";
            } else remaining = Math.max(0, remaining - (now - anchor));
            anchor = now;
            if(remaining == 0) running = false;
            // While running, saves are limited to one per second; a stop is saved at once.
            if(!running || now - checkpointAt >= 1_000L) {
                checkpointAt = now;
                save();
            }
        }
        return remaining;
    }

    static synchronized void set(long ms, long increment) {
        // The range check comes before the running check, and both throw rather than ignore the
        // call.
        if(ms < 1_000 || ms > MAX || increment < 1_000 || increment > MAX)
            throw new IllegalArgumentException("duration and step must be 1000..86400000 ms");
        if(running()) throw new IllegalArgumentException("pause timer before setting duration");
        // Setting a new duration also refills remaining and clears any restoration message.
        remaining = duration = ms;
        step = increment;
        restoration = "";
        save();
    }

    static synchronized void adjust(int direction) {
        if(running() || direction == 0) return;
        // Up moves to the next step multiple strictly above duration: with step 60000, 150000
        // becomes 180000 and 180000 becomes 240000. Down moves to the step multiple below, but not
        // under min(duration, step): 150000 becomes 120000, while 60000 stays 60000. Both results
        // are at least 1000, so set does not throw.
        long next = direction > 0
            ? (duration / step + 1) * step
            : Math.max(Math.min(duration, step), ((duration - 1) / step) * step);
        set(Math.min(MAX, next), step);
    }

    static synchronized void shake() {
        if(running()) pause();
        else start();
    }

    static synchronized void start() {
        if(running()) return;
        // A finished timer starts again from the full duration, while a paused one continues.
        if(remaining <= 0) remaining = duration;
        anchor = clock.elapsed();
        running = true;
        restoration = "";
        save();
    }

    static synchronized void pause() {
        // Elapsed time is charged before running is cleared, so the pause keeps an accurate
        // remaining time.
        remaining();
        running = false;
        save();
    }

    static synchronized void reset() {
        running = false;
        remaining = duration;
        restoration = "";
        save();
    }

    static synchronized String detail() {
        long left = remaining();
        // The label is RUNNING while running; otherwise COMPLETE at 0, PAUSED when partly used,
        // and READY when full.
        return "TIMER " + (running ? "RUNNING " : left == 0 ? "COMPLETE " : left < duration ? "PAUSED " : "READY ")
            + Stopwatch.text(left, "classic") + (restoration.isEmpty() ? "" : " " + restoration);
    }

    static synchronized JSONObject status() {
        try {
            long left = remaining();
            return new JSONObject().put("enabled", enabled).put("running", running)
                .put("complete", left == 0).put("paused", !running && left > 0 && left < duration)
                .put("durationMs", duration).put("remainingMs", left).put("stepMs", step)
                .put("text", Stopwatch.text(left, "classic")).put("restoration", restoration);
        } catch(Exception e) { throw new IllegalStateException(e); }
    }

    static int[] render(long milliseconds, long now, int brightness, String variant) {
        int b = Math.max(0, Math.min(255, brightness));
        int[] frame = new int[169];
        // Rounds up to whole seconds, so 1500 ms becomes 2 and 1000 ms stays 1; negative input
        // counts as 0.
        long seconds = Math.max(0, milliseconds) / 1_000 + (milliseconds > 0 && milliseconds % 1_000 != 0 ? 1 : 0);
        if(seconds == 0) {
            // At zero, a fixed pattern blinks: it is at full brightness for the first 500 ms of
            // each second and at 45% otherwise.
            Frames.stamp(frame, new String[]{"......#", ".....##", "#...##.", "##.##..",
                ".###...", "..#...."}, 3, 3, Math.floorMod(now, 1_000) < 500 ? b : Math.round(b * 0.45f));
            return frame;
        }
        return readout(seconds, b, variant);
    }

    /**
     * Under an hour, minutes go on top and seconds below, so 754 s shows "12" over "34". From 1 to
     * 9 hours, 7384 s shows "2H" over "03". The "seconds" variant under 100 s shows a single strip
     * such as "42S".
     */
    static int[] readout(long seconds, int brightness, String variant) {
        int b = Math.max(0, Math.min(255, brightness));
        int[] frame = new int[169];
        if("seconds".equals(variant) && seconds < 100) {
            int[][] digits = Frames.smallStrip(seconds + "S", b);
            // Each strip is centred horizontally as (13 − width) / 2.
            Frames.stamp(frame, digits, (13 - digits[0].length) / 2, 4);
            return frame;
        }
        boolean hours = seconds >= 3_600;
        String top = hours && seconds / 3_600 < 10
            ? seconds / 3_600 + "H"
            : String.format(Locale.US, "%02d",
                hours ? seconds / 3_600 : seconds / 60);
        String bottom = String.format(Locale.US, "%02d",
            hours ? seconds / 60 % 60 : seconds % 60);
        int[][] first = Frames.smallStrip(top, b);
        int[][] second = Frames.smallStrip(bottom, b);
        Frames.stamp(frame, first, (13 - first[0].length) / 2, 1);
        Frames.stamp(frame, second, (13 - second[0].length) / 2, 7);
        // From 10 hours up, the top row holds two digits with no "H", so these two extra cells
        // mark the value as hours.
        if(hours && seconds / 3_600 >= 10) { frame[83] = b; frame[85] = b; }
        return frame;
    }

    static int[] preview(long milliseconds, long now, int brightness, String variant) {
        return render(milliseconds, now, brightness, variant);
    }

    /**
     * commit writes synchronously, and a failed write throws. Nothing is written before configure
     * sets prefs.
     */
    private static void save() {
        if(prefs != null && !prefs.edit()
            .putLong(PREFIX + "duration", duration)
            .putLong(PREFIX + "remaining", remaining)
            .putLong(PREFIX + "anchor", anchor)
            .putLong(PREFIX + "step", step)
            .putBoolean(PREFIX + "enabled", enabled)
            .putBoolean(PREFIX + "running", running)
            .putString(PREFIX + "boot", boot).commit()) {
            throw new IllegalStateException("Could not save timer");
        }
    }
}
