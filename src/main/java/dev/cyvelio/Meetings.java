package dev.cyvelio;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.CalendarContract;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class Meetings {

    static final class Meeting {
        final long start;
        final long end;
        final String title;
        /** "calendar" or "reminder" -- where it came from */
        final String source;

        Meeting(long start, long end, String title, String source) {
            this.start = start;
            this.end = end;
            this.title = title == null ? "" : title;
            this.source = source;
        }

        boolean on(long now) {
            return now >= start && now < end;
        }

        String describe(long now) {
            // Rounds to the nearest minute, so a start 90 seconds away reads "in 2 min" and one 29
            // seconds away reads "in 0 min".
            long min = Math.round((start - now) / 60_000.0);
            String when = on(now)
                    ? Math.round((end - now) / 60_000.0) + " min left"
                    : "in " + min + " min";
            return when + " (" + source + ")";
        }
    }

    private Meetings() {}

    /** Reading the calendar needs a grant the user gives; without it the app still has its own reminders. */
    static boolean allowed(Context context) {
        return context != null
                && context.checkSelfPermission(android.Manifest.permission.READ_CALENDAR)
                        == PackageManager.PERMISSION_GRANTED;
    }

    /** Packages treated as calendar apps. */
    private static final Set<String> CALENDAR_APPS = Set.of(
            "com.google.android.calendar",
            "com.android.calendar",
            "com.samsung.android.calendar",
            "com.microsoft.office.outlook",
            "com.nothing.calendar");

    /**
     * "9:30", "09.00", "3:05pm", "15:00" -- what people actually write in a notification. An am/pm
     * counts only as a word of its own, so "9:30 Project review" stays 9:30.
     */
    private static final java.util.regex.Pattern TIME =
            java.util.regex.Pattern.compile("(\\d{1,2})[:.](\\d{2})(?:\\s*([AaPp][Mm]?)\\b)?");

    /** Reminders we read out of calendar notifications; the soonest is picked at query time. */
    private static final List<Meeting> noticed = new ArrayList<>();

    /** The next meeting within the day, or null. Reads at most once every 30 seconds per calendar choice. */
    static Meeting next(Context context, Store store, long now) {
        String key = store.meetingCalendars();
        // A cached null counts as an answer too, so a failed read or an empty day is not retried
        // for 30 seconds. Changing the calendar choice forces a fresh read at once, because the
        // key no longer matches.
        if (now - cachedAt < CACHE_MS && key.equals(cachedFor)) return cached;
        Meeting found = null;
        if (allowed(context)) {
            try {
                found = query(context, key, now);
            } catch (Exception unreadable) {
                // Counts as no meeting until the cache runs out.
                Log.w(TAG, "meetings: the calendar could not be read", unreadable);
            }
        } else {
            // No permission: fall back to reminders read from calendar notifications.
            found = fromNotices(now);
        }
        // This stores a null result as well, including after an exception.
        cached = found;
        cachedAt = now;
        cachedFor = key;
        return found;
    }

    /**
     * Zeroing the timestamp makes the next call to next() miss the cache.
     */
    static void forget() {
        cachedAt = 0;
    }

    private static Meeting query(Context context, String calendars, long now) {
        // The search ends at 23:59:59 local time on the day of now, so a meeting tomorrow morning
        // is never returned.
        Calendar horizon = Calendar.getInstance();
        horizon.setTimeInMillis(now);
        horizon.set(Calendar.HOUR_OF_DAY, 23);
        horizon.set(Calendar.MINUTE, 59);
        horizon.set(Calendar.SECOND, 59);
        long end = horizon.getTimeInMillis();

        Set<String> allowed = new HashSet<>();
        // Entries are comma separated ids with blanks dropped. An empty choice leaves the set
        // empty, and an empty set means every calendar counts.
        for (String id : calendars.split(",")) {
            if (!id.trim().isEmpty()) allowed.add(id.trim());
        }

        // Start a little early too -- a meeting in progress is the most useful to know about.
        long from = now - 3 * 60 * 60_000L;
        String[] columns = {
                CalendarContract.Instances.BEGIN,
                CalendarContract.Instances.END,
                CalendarContract.Instances.TITLE,
                CalendarContract.Instances.ALL_DAY,
                CalendarContract.Instances.SELF_ATTENDEE_STATUS,
                CalendarContract.Instances.AVAILABILITY,
                CalendarContract.Instances.CALENDAR_ID
        };

        Meeting best = null;
        // Instances returns occurrences that overlap [from, end], which includes ones that began
        // earlier and have not yet finished.
        try (Cursor cursor = CalendarContract.Instances.query(
                context.getContentResolver(), columns, from, end)) {
            while (cursor != null && cursor.moveToNext()) {
                long begin = cursor.getLong(0);
                long finish = cursor.getLong(1);
                if (finish <= now) continue;                       // already over
                if (begin > end) continue;                         // tomorrow at the earliest
                if (cursor.getInt(3) != 0) continue;               // all day: not a meeting
                if (cursor.getInt(4) == CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED) continue; // declined
                if (cursor.getInt(5) == CalendarContract.Instances.AVAILABILITY_FREE) continue;
                if (!allowed.isEmpty()
                        && !allowed.contains(String.valueOf(cursor.getLong(6)))) continue;
                // The earliest begin wins, so a meeting in progress beats any later one.
                if (best == null || begin < best.start) {
                    best = new Meeting(begin, finish, cursor.getString(2), "calendar");
                }
            }
        }
        return best;
    }

    /**
     * Remember a reminder read out of a calendar app's notification. Only notifications
     * that actually name a time count.
     */
    static void noticed(String title, String text, long receivedAt) {
        // The first time found is the start and a second one, as in "9:30 - 10:15", is the end.
        java.util.regex.Matcher m = TIME.matcher(text == null ? "" : text);
        if (!m.find()) return;                          // no time, no meeting
        String at = m.group(0);
        long start = today(m, receivedAt);
        long end = m.find() ? today(m, receivedAt) : start + 60 * 60_000L; // an hour if unstated
        // An end at or before the start, such as "11:00 - 9:00", falls back to one hour.
        if (end <= start) end = start + 60 * 60_000L;
        // A start more than three hours before the notification arrived is dropped. This matches
        // the three-hour look-back in query().
        if (start < receivedAt - 3 * 60 * 60_000L) return; // already over for today
        synchronized (noticed) {
            // Reminders are keyed by start time, so a second notice for the same time replaces the
            // title and end rather than adding a duplicate.
            noticed.removeIf(m2 -> m2.start == start);      // the app edited the same reminder
            noticed.add(new Meeting(start, end, title, "reminder"));
        }
        // The reminder must be visible on the next read instead of waiting out the 30-second
        // cache.
        forget();
        Journal.note("meeting: reminder '" + (title == null ? "" : title)
                + "' at " + at);
    }

    private static long today(java.util.regex.Matcher m, long receivedAt) {
        int hour = Integer.parseInt(m.group(1));
        int minute = Integer.parseInt(m.group(2));
        String meridiem = m.group(3) == null ? "" : m.group(3).toLowerCase();
        // "3:05pm" becomes 15:05, "12:30am" becomes 0:30, and "12:00pm" stays 12:00. Without a
        // meridiem the hour is taken as 24-hour time.
        if (meridiem.startsWith("p") && hour < 12) hour += 12;
        if (meridiem.startsWith("a") && hour == 12) hour = 0;
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(receivedAt);
        // Out-of-range digits are clamped rather than rolled over, so "25:70" becomes 23:59 on the
        // same day.
        day.set(Calendar.HOUR_OF_DAY, Math.min(23, hour));
        day.set(Calendar.MINUTE, Math.min(59, minute));
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day.getTimeInMillis();
    }

    private static Meeting fromNotices(long now) {
        Meeting best = null;
        synchronized (noticed) {
            // Finished reminders are pruned here, so the list only grows with reminders still to
            // come.
            noticed.removeIf(m -> m.end <= now);
            for (Meeting m : noticed) {
                if (best == null || m.start < best.start) best = m;
            }
        }
        return best;
    }

    /** The next meeting and the meeting settings as JSON; the title only when titles are allowed. */
    static JSONObject describe(Context context, Store store, long now) throws Exception {
        Meeting meeting = next(context, store, now);
        JSONObject body = new JSONObject()
                .put("allowed", allowed(context))
                .put("titles", store.meetingTitles())
                .put("calendars", store.meetingCalendars());
        // "next" is always present and holds JSON null when there is no meeting.
        if (meeting == null) return body.put("next", JSONObject.NULL);
        JSONObject entry = new JSONObject()
                .put("start", meeting.start)
                .put("end", meeting.end)
                .put("source", meeting.source)
                .put("on", meeting.on(now))
                .put("minutes", Math.round((meeting.start - now) / 60_000.0));
        if (store.meetingTitles()) entry.put("title", meeting.title);
        return body.put("next", entry);
    }

    /** The calendars this device knows. */
    static JSONArray calendars(Context context) throws Exception {
        JSONArray list = new JSONArray();
        // Without the calendar grant this returns an empty array rather than failing.
        if (!allowed(context)) return list;
        String[] columns = {
                CalendarContract.Calendars._ID,
                CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
                CalendarContract.Calendars.ACCOUNT_NAME,
                CalendarContract.Calendars.VISIBLE
        };
        try (Cursor cursor = context.getContentResolver().query(
                CalendarContract.Calendars.CONTENT_URI, columns, null, null,
                CalendarContract.Calendars.CALENDAR_DISPLAY_NAME)) {
            while (cursor != null && cursor.moveToNext()) {
                list.put(new JSONObject()
                        .put("id", cursor.getLong(0))
                        .put("name", cursor.getString(1))
                        .put("account", cursor.getString(2))
                        .put("visible", cursor.getInt(3) != 0));
            }
        }
        return list;
    }

    static boolean isCalendarApp(String packageName) {
        return CALENDAR_APPS.contains(packageName);
    }

    private static final String TAG = "CyveLio";
    private static final long CACHE_MS = 30_000L;
    private static volatile Meeting cached;
    private static volatile long cachedAt;
    private static volatile String cachedFor = "";
}
