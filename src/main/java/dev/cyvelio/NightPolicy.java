/*
 * Works out how many wire units each 0-255 frame level becomes for a state, and models on/off time
 * windows that carry a dim level. perUnit normalises the owner id through owner and then picks one
 * case. The night state uses its own wire and level. Otherwise an active Pro schedule caps the
 * scale. In every other case a default factor is scaled for toys and may be dimmed late at night.
 */
package dev.cyvelio;

import java.util.Arrays;
import java.util.Calendar;

/** Shared night policy for how brightly a state is drawn. */
final class NightPolicy {
    private NightPolicy() {}

    /**
     * Strips one leading "state:" and then one "layer:" prefix, and both charging ids map to
     * "charging". So "state:layer:music" gives "music", and null gives an empty string.
     */
    static String owner(String id) {
        if (id == null) return "";
        if (id.startsWith("state:")) id = id.substring("state:".length());
        if (id.equals("event:charging") || id.equals("layer:charging")) return "charging";
        return id.startsWith("layer:") ? id.substring("layer:".length()) : id;
    }

    /**
     * Wire units per frame level for a state. Night uses its own level, an
     * active schedule caps the scale, toys follow the off brightness, and the
     * smart face dims some states late at night unless they have an explicit dim.
     */
    static double perUnit(Store store, String owner, int sourceLevel,
                          boolean toy, long now) {
        Schedule schedule = store.schedule(owner);
        if ("night".equals(owner(owner))) {
            int wire = store.pro() && schedule.active(now)
                    ? Math.min(store.nightWire(), schedule.wire)
                    : store.nightWire();
            // Math.max(1, ...) keeps a zero night level from dividing by zero; a wire of 2000 over
            // level 200 gives 10 units per level.
            return (double) wire / Math.max(1, store.nightLevel());
        }
        if (store.pro() && schedule.active(now))
            return Math.min(16.058823529411764,
                    (double) schedule.wire / Math.max(1, sourceLevel));
        double perUnit = 16.058823529411764;
        // Example: an off brightness of 2048 with source level 255 scales 16.0588 to about 129.
        // Source levels below 16 divide by 16 instead.
        if (toy) perUnit *= (double) store.offBrightness() / Math.max(16, sourceLevel);
        String base = owner(owner);
        boolean explicitDim = store.preferences().contains("dim:on:" + base)
                || store.hasScheduleOverride(owner, store.selectedVariant(owner));
        if (!explicitDim && store.pro() && store.face().equals("smart")
                && store.smart("night") && Arrays.asList("focus", "meeting", "glance", "battery")
                .contains(base)) {
            Calendar now24 = Calendar.getInstance();
            now24.setTimeInMillis(now);
            int hour = now24.get(Calendar.HOUR_OF_DAY);
            // Dims to 40% from 23:00 through 05:59 local time, read from the timestamp passed in.
            if (hour >= 23 || hour < 6) perUnit *= 0.4;
        }
        return perUnit;
    }

    static final class Schedule {
        final boolean enabled;
        final int from;
        final int to;
        final int wire;

        Schedule(boolean enabled, int from, int to, int wire) {
            if (from < 0 || from > 1439 || to < 0 || to > 1439 || from == to)
                throw new IllegalArgumentException(
                        "choose distinct start and end times, in minutes after midnight");
            if (wire < 1 || wire > 4095)
                throw new IllegalArgumentException("dim level must be 1-4095");
            this.enabled = enabled;
            this.from = from;
            this.to = to;
            this.wire = wire;
        }

        boolean active(int minuteOfDay) {
            // When from is after to, the window wraps midnight: from 1320 to 360 is active at
            // minute 30 but not at minute 720.
            return enabled && (from < to
                    ? minuteOfDay >= from && minuteOfDay < to
                    : minuteOfDay >= from || minuteOfDay < to);
        }

        boolean active(long time) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(time);
            return active(calendar.get(Calendar.HOUR_OF_DAY) * 60
                    + calendar.get(Calendar.MINUTE));
        }
    }
}
