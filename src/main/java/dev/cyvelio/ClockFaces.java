/*
 * Renders the hour and minute as two stacked two-digit strips in a 13x13 frame. The compact layout
 * aligns them, and the staggered layout shifts the minutes right and dims them. The Context
 * overloads only choose 12- or 24-hour display, defaulting to 24-hour without a Context, and both
 * builders get the displayed hour from hour().
 */
package dev.cyvelio;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.Locale;

/** Two compact digit layouts for the 13x13 frame. */
final class ClockFaces {
    private ClockFaces() {
    }

    static int[] compact(Context context, long timeMillis, int brightness) {
        return compact(timeMillis, context == null || DateFormat.is24HourFormat(context), brightness);
    }

    static int[] staggered(Context context, long timeMillis, int brightness) {
        return staggered(timeMillis, context == null || DateFormat.is24HourFormat(context),
                brightness);
    }

    /**
     * Reads top-to-bottom as hour, then minutes.
     */
    static int[] compact(long timeMillis, boolean is24HourFormat, int brightness) {
        // Calendar.getInstance uses the default time zone, so the digits follow the device's local
        // time.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMillis);
        int level = Math.max(0, Math.min(255, brightness));
        int[] frame = new int[169];
        Frames.stamp(frame, Frames.smallStrip(String.format(Locale.US, "%02d",
                hour(calendar, is24HourFormat)), level), 3, 1);
        Frames.stamp(frame, Frames.smallStrip(String.format(Locale.US, "%02d",
                calendar.get(Calendar.MINUTE)), level), 3, 7);
        return frame;
    }

    /** Hour on top, dimmer minutes below and shifted right. */
    static int[] staggered(long timeMillis, boolean is24HourFormat, int brightness) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMillis);
        int level = Math.max(0, Math.min(255, brightness));
        int[] frame = new int[169];
        Frames.stamp(frame, Frames.smallStrip(String.format(Locale.US, "%02d",
                hour(calendar, is24HourFormat)), level), 2, 1);
        // Minutes use 65% of the clamped level, rounded, so brightness 200 gives 130.
        Frames.stamp(frame, Frames.smallStrip(String.format(Locale.US, "%02d",
                calendar.get(Calendar.MINUTE)), Math.round(level * 0.65f)), 4, 7);
        return frame;
    }

    static int hour(Calendar calendar, boolean is24HourFormat) {
        int hour = calendar.get(is24HourFormat ? Calendar.HOUR_OF_DAY : Calendar.HOUR);
        // HOUR runs from 0 to 11, so midnight and noon show as 12 in 12-hour mode. 24-hour mode
        // keeps 0, which is printed as 00.
        return is24HourFormat || hour != 0 ? hour : 12;
    }
}
