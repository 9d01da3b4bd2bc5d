/*
 * Keeps the newest KEEP log lines in a static deque, each stamped with date and time, and saves
 * them as one newline-joined string in SharedPreferences. init must run before anything is
 * persisted, and it also reloads the saved lines. Each note restarts a one-second timer on the
 * main looper, so a burst of notes causes a single flush. Every method synchronizes on the class,
 * which also guards the shared SimpleDateFormat.
 */
package dev.cyvelio;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Persistent, process-wide log. Capped, with throttled flushes to SharedPreferences,
 * and always mirrored to Logcat under one app tag.
 */
final class Journal {
    private static final String TAG = "CyveLio";
    static final int KEEP = 400;

    private static SharedPreferences prefs;
    private static final ArrayDeque<String> lines = new ArrayDeque<>();
    private static final SimpleDateFormat STAMP = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);
    private static Handler flusher;
    private static final Runnable flush = Journal::flush;

    private Journal() {}

    static synchronized void init(Context context) {
        // Later calls return early, so the first context passed in is the one used.
        if (prefs != null) return;
        prefs = context.getApplicationContext().getSharedPreferences("agent-glyph-journal", 0);
        flusher = new Handler(Looper.getMainLooper());
        String saved = prefs.getString("lines", "");
        if (!saved.isEmpty()) lines.addAll(Arrays.asList(saved.split("\n")));
    }

    static synchronized void note(String line) {
        String stamped = STAMP.format(new Date()) + " " + line;
        lines.addLast(stamped);
        while (lines.size() > KEEP) lines.removeFirst();
        Log.i(TAG, line);
        // Before init there is no handler, so the line stays in memory only.
        if (flusher != null) {
            flusher.removeCallbacks(flush);
            flusher.postDelayed(flush, 1000);
        }
    }

    private static synchronized void flush() {
        if (prefs != null) prefs.edit().putString("lines", String.join("\n", lines)).apply();
    }

    /**
     * A limit of zero or less, or at least the current size, returns every line. Otherwise it
     * returns the newest limit lines, oldest first, as a copy.
     */
    static synchronized List<String> lines(int limit) {
        List<String> all = new ArrayList<>(lines);
        if (limit <= 0 || limit >= all.size()) return all;
        return new ArrayList<>(all.subList(all.size() - limit, all.size()));
    }
}
