package dev.cyvelio;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * Smart settings: turn the phone's own state into a glyph. The first active
 * state in the personal order (focus, meeting, rain, glance, battery) is shown,
 * otherwise the resting face; at night the display can be dimmed.
 */
final class Smart {
    /** Name of the smart face. */
    static final String NAME = "smart";
    /** Night hours, local: from 23:00 until before 06:00. */
    static final int NIGHT_FROM = 23, NIGHT_TO = 6;
    /** Default low-battery level, in percent. */
    static final int LOW_BATTERY = 15;
    /** Minutes before a meeting at which it is shown. */
    static final int MEETING_SOON_MINUTES = 10;
    /** Brightness factor at night: dimmed, not off. */
    static final double NIGHT_DIM = 0.40;
    /** Focus stays shown for one minute after it ends. */
    static final long FOCUS_DONE_MS = 60_000L;

    private Smart() {}

    /** Resolve urgent layers first, then the rest, each in the personal order. */
    static String layer(List<String> order, Set<String> on, Set<String> present) {
        // Two passes: an urgent layer anywhere in the order beats every non-urgent one, and within
        // a pass the personal order decides.
        for (boolean urgency : new boolean[] { true, false }) {
            for (String candidate : order)
                if (Layers.isUrgent(candidate) == urgency && on.contains(candidate)
                        && present.contains(candidate))
                    return candidate;
        }
        return null;
    }

    /** The active smart state, or the resting face. */
    static String choose(Sight sight) {
        String active = active(sight);
        return active != null ? active : sight.resting;
    }

    static String active(Sight sight) {
        // Names in the order other than these five are skipped.
        for (String candidate : sight.order) {
            // A focusUntil of zero means no focus. A paused focus shows regardless of time.
            // Otherwise it lingers FOCUS_DONE_MS past its end, so with focusUntil 1_000 it shows
            // until now reaches 61_000.
            if (candidate.equals("focus") && sight.options.contains("focus")
                    && sight.focusUntil > 0
                    && (sight.focusPaused || sight.now < sight.focusUntil + FOCUS_DONE_MS))
                return "focus";
            // Null means no meeting is known.
            if (candidate.equals("meeting")
                    && sight.options.contains("meeting")
                    && sight.meetingMinutes != null
                    && sight.meetingMinutes <= MEETING_SOON_MINUTES)
                return "meeting";
            if (candidate.equals("rain") && sight.options.contains("rain")
                    && sight.rainSoon) return "rain";
            if (candidate.equals("glance")
                    && sight.options.contains("glance")
                    && sight.unreadPeople > 0) return "glance";
            // The option is named "lowbattery", not "battery". A negative level counts as unknown,
            // and charging hides the state.
            if (candidate.equals("battery")
                    && sight.options.contains("lowbattery")
                    && sight.batteryLevel >= 0
                    && sight.batteryLevel <= sight.lowBatteryLevel
                    && !sight.charging) return "battery";
        }
        return null;
    }

    static double dim(Sight sight) {
        // The night range wraps midnight: it covers hour 23 and hours 0 through 5.
        boolean night = sight.hour >= NIGHT_FROM || sight.hour < NIGHT_TO;
        return sight.options.contains("night") && night ? NIGHT_DIM : 1.00;
    }

    /** A point-in-time snapshot of the phone's state. */
    static final class Sight {
        String resting = "clock";
        Set<String> options = Set.of();
        boolean charging, rainSoon, focusPaused;
        int unreadPeople, hour = 12, batteryLevel = 100,
                lowBatteryLevel = LOW_BATTERY;
        Integer meetingMinutes; long focusUntil, now;
        List<String> order = Arrays.asList(Store.STATE_ORDER);
    }

}
