/*
 * Answers calendar queries from a JSON file read again on every query: rows() builds the calendars
 * or instances table, and query() filters, sorts and projects it into a MatrixCursor.
 */
package dev.cyvelio.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CalendarContract;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the phone's calendar provider (authority com.android.calendar), which Robolectric
 * lacks. It answers the two queries the app makes: the instances that overlap a window
 * (CalendarContract.Instances.query: instances/when/BEGIN/END) and the calendars list, with the
 * asked columns, keeping the rows that match the selection ("column=?" terms joined by AND, with
 * the given values) in ascending order of the asked column. It reads its data file again on each
 * query: the calendars and the events that the user writes (example: stubs/calendar.json; README, "Calendar and contacts").
 */
public final class CalendarStandIn extends ContentProvider {
    private static final List<String> STATUS = List.of("none", "accepted", "declined", "invited", "tentative");
    private static final List<String> AVAILABILITY = List.of("busy", "free", "tentative");
    private Path file;

    /** Installs the calendar, answering from {@code file} (null: no calendars and no events). */
    public static CalendarStandIn install(Path file) {
        CalendarStandIn calendar = Robolectric.setupContentProvider(CalendarStandIn.class, CalendarContract.AUTHORITY);
        calendar.file = file;
        return calendar;
    }

    @Override public boolean onCreate() { return true; }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] values, String order) {
        List<Map<String, Object>> rows;
        try {
            rows = rows(uri, file == null ? new JSONObject() : new JSONObject(Files.readString(file)));
        } catch (IOException | JSONException unreadable) {
            throw new IllegalStateException("calendar stand-in: cannot read " + file, unreadable);
        }
        if (selection != null) {
            String[] terms = selection.split("(?i)\\s+AND\\s+");
            for (int t = 0; t < terms.length; t++) {
                String column = terms[t].replaceAll("\\s*=\\s*\\?\\s*$", "").trim(), value = values[t];
                if (column.equals(terms[t].trim())) throw new IllegalArgumentException("calendar stand-in: only column=? terms, not " + terms[t]);
                rows.removeIf(row -> !value.equals(String.valueOf(row.get(column))));
            }
        }
        if (order != null) {
            // Only the first word of the order is used and the sort is always ascending, so a DESC
            // is ignored, unlike the Android calendar provider, which honours it.
            String by = order.trim().split("\\s+")[0];
            rows.sort(Comparator.comparing(row -> (Comparable) row.get(by)));
        }
        MatrixCursor cursor = new MatrixCursor(projection);
        for (Map<String, Object> row : rows) {
            Object[] cells = new Object[projection.length];
            for (int c = 0; c < cells.length; c++) {
                if (!row.containsKey(projection[c])) throw new IllegalArgumentException("calendar stand-in: no column " + projection[c]);
                cells[c] = row.get(projection[c]);
            }
            cursor.addRow(cells);
        }
        return cursor;
    }

    /** The table at {@code uri}: the calendars, or the instances of the events that overlap the window. */
    private static List<Map<String, Object>> rows(Uri uri, JSONObject data) throws JSONException {
        JSONArray calendars = data.optJSONArray("calendars"), events = data.optJSONArray("events");
        Map<Long, Map<String, Object>> byId = new HashMap<>();
        for (int i = 0; calendars != null && i < calendars.length(); i++) {
            JSONObject c = calendars.getJSONObject(i);
            Map<String, Object> row = new LinkedHashMap<>();
            row.put(CalendarContract.Calendars._ID, c.getLong("id"));
            row.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, c.optString("name"));
            row.put(CalendarContract.Calendars.ACCOUNT_NAME, c.optString("account"));
            row.put(CalendarContract.Calendars.VISIBLE, c.optBoolean("visible", true) ? 1 : 0);
            byId.put(c.getLong("id"), row);
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        List<String> path = uri.getPathSegments();
        if (path.equals(List.of("calendars"))) {
            rows.addAll(byId.values());
        } else if (path.size() == 4 && path.get(0).equals("instances") && path.get(1).equals("when")) {
            long from = Long.parseLong(path.get(2)), to = Long.parseLong(path.get(3));
            // Each event gives exactly one instance; unlike the Android calendar provider, no
            // recurrence is expanded.
            for (int i = 0; events != null && i < events.length(); i++) {
                JSONObject e = events.getJSONObject(i);
                Map<String, Object> calendar = byId.get(e.getLong("calendar"));
                long begin = time(e.getString("begin")), end = time(e.getString("end"));
                if (calendar == null || begin > to || end < from) continue;
                Map<String, Object> row = new LinkedHashMap<>();
                row.put(CalendarContract.Instances.BEGIN, begin);
                row.put(CalendarContract.Instances.END, end);
                row.put(CalendarContract.Instances.TITLE, e.optString("title"));
                row.put(CalendarContract.Instances.ALL_DAY, e.optBoolean("all_day") ? 1 : 0);
                row.put(CalendarContract.Instances.SELF_ATTENDEE_STATUS, STATUS.indexOf(e.optString("status", "none")));
                row.put(CalendarContract.Instances.AVAILABILITY, AVAILABILITY.indexOf(e.optString("availability", "busy")));
                row.put(CalendarContract.Instances.CALENDAR_ID, e.getLong("calendar"));
                row.put(CalendarContract.Instances.VISIBLE, calendar.get(CalendarContract.Calendars.VISIBLE));
                rows.add(row);
            }
        } else {
            throw new IllegalArgumentException("calendar stand-in: no table at " + uri);
        }
        return rows;
    }

    /** "HH:mm" is today, "yyyy-MM-ddTHH:mm" that day, both in the phone's time zone. */
    private static long time(String text) {
        LocalDateTime at = text.contains("T") ? LocalDateTime.parse(text) : LocalDate.now().atTime(LocalTime.parse(text));
        return at.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    @Override public String getType(Uri uri) { return null; }
    /**
     * Writes throw here; the Android calendar provider accepts them from an app that holds the
     * write permission.
     */
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException("the calendar stand-in is read-only"); }
    @Override public int delete(Uri uri, String selection, String[] values) { throw new UnsupportedOperationException("the calendar stand-in is read-only"); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException("the calendar stand-in is read-only"); }
}
