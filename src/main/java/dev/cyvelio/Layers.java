/*
 * Models each source that can claim the 13x13 panel as a Layer: emergency alerts, calls,
 * navigation, music, charging and a count of waiting notifications. Each layer keeps its own
 * volatile state. Notification posts, media-session callbacks, audio-mode changes or battery
 * broadcasts update that state, and the layer calls the one shared changed Runnable when what it
 * wants may differ. The owner then re-reads active(), identity(), reveal() and tickMs() to decide
 * what goes on the panel. Drawing is pulled: frame(now, brightness) returns a fresh 169-value
 * array, and tickMs() says how soon the next frame is worth drawing.
 */
package dev.cyvelio;

import android.app.Notification;
import android.app.Person;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The things that can take the 13x13 glyph panel. Each one is a Layer that
 * watches its own source and draws its own frames.
 */
final class Layers {

    /**
     * Log tag shared by every nested layer class.
     */
    private static final String TAG = "CyveLio";
    /** Name of the emergency layer. */
    static final String EMERGENCY = "emergency";

    /** Call, navigation and emergency are the urgent layers. */
    static boolean isUrgent(String name) {
        // Calls equals on the given name, so a null name throws NullPointerException rather than
        // returning false.
        return name.equals("call") || name.equals("navigation") || name.equals(EMERGENCY);
    }

    /** One thing that may want the panel. */
    interface Layer {
        /**
         * The fixed string that byName() matches and isUrgent() tests.
         */
        String name();
        /** Does it want the panel now. */
        boolean active();
        /** One line describing the layer's state. */
        String detail();
        /** The pixels, 169 values (13x13) in 0..brightness. */
        int[] frame(long now, int brightness);
        /**
         * Milliseconds until the next frame is worth drawing: short while something moves, 1000
         * when the picture is static.
         */
        long tickMs();
        /** The words to show when the layer is revealed; "" when there are none. */
        String reveal();
        /** Changes when the layer starts showing something new; the name by default. */
        default String identity() {
            // Layers whose content can change while the name stays the same override this, so the
            // owner can notice the change.
            return name();
        }
        /** Tells the layer whether it is on the panel. */
        default void visible(boolean open) {
        }
    }

    /**
     * Typed references to each layer, so callers can feed notifications and settings straight to
     * the right class; the same objects also sit in all.
     */
    final Emergency emergency;
    final Call call;
    final Navigation navigation;
    final Music music;
    final Charging charging;
    final Notifications notifications;

    /**
     * Kept in constructor order, emergency first and notifications last; byName() returns the
     * first layer whose name matches.
     */
    private final Layer[] all;

    /** The layer names listed when byName() is asked for one that does not exist. */
    static final String[] NAMES = {"call", "navigation", "music", "charging", "notifications"};

    /**
     * A linear search over all; an unknown name throws rather than returning null, so a caller
     * never gets a missing layer by accident.
     */
    Layer byName(String name) {
        for (Layer layer : all)
            if (layer.name().equals(name)) return layer;
        throw new IllegalArgumentException(
                "no layer called '" + name + "'; there are " + String.join(", ", NAMES));
    }

    /**
     * Every layer shares the same changed callback. Construction has side effects: Music queries
     * media sessions at once, Charging registers a battery receiver and reads its current value,
     * and Call starts watching the audio mode.
     */
    Layers(Context context, Store store, Runnable changed) {
        emergency = new Emergency(context, store, changed);
        call = new Call(context, store, changed);
        navigation = new Navigation(context, changed);
        music = new Music(context, store, changed);
        charging = new Charging(context, changed);
        notifications = new Notifications(changed);
        all = new Layer[]{
                emergency, call, navigation, music, charging, notifications
        };
    }

    // ------------------------------------------------------------------
    // shared drawing

    /** Scroll a wide strip across the panel, one pixel per 90 ms; narrow
        strips are centred. */
    static void marquee(int[] out, int[][] strip, long t, int y) {
        // The width comes from the first row, so a strip needs at least one row.
        int width = strip[0].length;
        // A narrow strip stays still; a 9-pixel strip is stamped at x = (13 - 9) / 2 = 2.
        if (width <= 13) {
            Frames.stamp(out, strip, (13 - width) / 2, y);
            return;
        }

        // One period lasts from entering at the right edge (x = 13) until the last column has left
        // past x = 0, plus one blank step. For a 30-pixel strip that is 44 steps, about 3.96 s at
        // 90 ms each.
        int period = width + 13 + 1;
        // x runs from 13 down to -width and then wraps. With t = 900 ms: 900 / 90 = 10, so x = 13
        // - 10 = 3.
        int x = 13 - (int) ((t / 90) % period);
        Frames.stamp(out, strip, x, y);
    }

    /** A bell over the number of notifications waiting, up to 99. */
    static final class Notifications implements Layer {

        private final Runnable changed;
        /**
         * Volatile so a count written by set() is seen by whichever thread draws.
         */
        private volatile int count;

        Notifications(Runnable changed) {
            this.changed = changed;
        }

        int count() {
            return count;
        }

        /**
         * An unchanged count returns early, so changed runs only on a real change; zero or a
         * negative count makes active() false.
         */
        void set(int n) {
            if (n == count)
                return;
            count = n;
            changed.run();
        }

        @Override
        public String reveal() {
            // Locale.US keeps the upper-casing fixed, giving for example "3 WAITING" on any
            // device.
            return active() ? detail().toUpperCase(Locale.US) : "";
        }

        @Override public String name() { return "notifications"; }
        @Override public boolean active() { return count > 0; }
        @Override public String detail() { return count + " waiting"; }
        /**
         * frame() ignores now and depends only on count, so one frame a second is enough.
         */
        @Override public long tickMs() { return 1000; }

        @Override
        public int[] frame(long now, int brightness) {
            int[] out = new int[13 * 13];
            // The 5x5 bell is stamped at column 4, row 0, which centres it across the 13 columns.
            Frames.stamp(out, BELL, 4, 0, brightness);

            // Counts above 99 show as 99. One digit is drawn at x = 4; two digits go at x = 2 and
            // x = 7, so 42 puts the 4 at 2 and the 2 at 7.
            int shown = Math.min(99, count);
            if (shown < 10) {
                Faces.digit(out, shown, 4, 7, brightness);
            } else {
                Faces.digit(out, shown / 10, 2, 7, brightness);
                Faces.digit(out, shown % 10, 7, 7, brightness);
            }
            return out;
        }

        // A 5x5 bell.
        private static final String[] BELL = {
                "..#..",
                ".###.",
                ".###.",
                "#####",
                "..#..",
        };
    }

    /** Google Maps turn-by-turn navigation: the turn icon from the
        notification, rasterised to 9x6, with the distance to the turn
        scrolling below it. The icon pulses when the turn is near. */
    static final class Navigation implements Layer {

        /**
         * Compared exactly against the posting package in accepts().
         */
        static final String MAPS = "com.google.android.apps.maps";
        /**
         * Extras key for the short text that update() searches first for a distance.
         */
        private static final String SHORT_CRITICAL_TEXT = "android.shortCriticalText";
        /**
         * The icon grid is 9 wide by 6 tall: 54 coverage values in row-major order.
         */
        private static final int ICON_WIDTH = 9;
        private static final int ICON_HEIGHT = 6;

        /**
         * key doubles as the active flag; non-null means a navigation notification is current. All
         * fields are volatile because update() writes them and frame() reads them. frame() copies
         * icon and distance into locals so one frame uses one value of each.
         */
        private volatile String key;
        private volatile String title = "";
        private volatile String distance = "";
        private volatile double[] icon;
        private volatile boolean near;
        /**
         * Origin for marquee time, so text starts scrolling from the right edge again after each
         * update.
         */
        private volatile long updatedAt;
        private final Context context;
        private final Runnable changed;

        Navigation(Context context, Runnable changed) {
            // The application context is kept for loading the large icon's drawable.
            this.context = context.getApplicationContext();
            this.changed = changed;
        }

        /** Only Maps notifications in the navigation category. */
        static boolean accepts(StatusBarNotification sbn) {
            // Both the package and the category must match; equals is called on the constant, so a
            // null category simply fails.
            return MAPS.equals(sbn.getPackageName())
                    && Notification.CATEGORY_NAVIGATION.equals(sbn.getNotification().category);
        }

        /**
         * Works out the heading, distance and icon first, then writes the fields and calls changed
         * once per posted notification, even when nothing differs.
         */
        void update(StatusBarNotification sbn) {
            Notification n = sbn.getNotification();
            Bundle extras = n.extras;
            String heading = text(extras, Notification.EXTRA_TITLE);
            // The short critical text is looked at first for the distance,
            // then the title.
            String chip = text(extras, SHORT_CRITICAL_TEXT);

            // Example: chip "200 m" with title "Turn left" gives "200 M". An empty chip, or one
            // without a distance, falls through to any distance in the title.
            String found = distance(chip);
            if (found.isEmpty()) found = distance(heading);

            double[] drawn = null;
            // Any failure while loading or rasterising the icon is logged and leaves drawn null,
            // so the text still updates.
            try {
                Icon large = n.getLargeIcon();
                if (large != null) drawn = rasterise(large.loadDrawable(context));
            } catch (Exception e) {
                Log.w(TAG, "could not draw the turn icon", e);
            }

            key = sbn.getKey();
            title = heading;
            distance = found;
            icon = drawn;
            // Nearness is read from the same text the distance came from: the chip when it holds
            // a distance, else the title.
            near = isNear(distance(chip).isEmpty() ? heading : chip);
            updatedAt = SystemClock.elapsedRealtime();
            Log.i(TAG, "navigation: '" + heading + "' chip='" + chip + "' -> " + found
                    + (drawn == null ? " (no icon)" : ""));
            changed.run();
        }

        void removed(String removedKey) {
            // Only the removal of the notification being shown clears the layer; other keys are
            // ignored.
            if (key == null || !key.equals(removedKey)) return;
            clear();
        }

        /**
         * Leaves title, distance and near as they were, but with key null active() is false, so
         * they stop showing. A second call is a no-op and does not run changed.
         */
        void clear() {
            if (key == null) return;
            key = null;
            icon = null;
            changed.run();
        }

        /**
         * A missing value becomes "", so the regex helpers never receive null.
         */
        private static String text(Bundle extras, String name) {
            CharSequence value = extras.getCharSequence(name);
            return value == null ? "" : value.toString();
        }

        /** A number and a unit; units are passed through as given, never converted. */
        private static final java.util.regex.Pattern DISTANCE =
                java.util.regex.Pattern.compile("(\\d+(?:[.,]\\d+)?)\\s*(km|mi|m|ft|yd)\\b",
                        java.util.regex.Pattern.CASE_INSENSITIVE);

        /**
         * Only the first match is used. A comma decimal becomes a point and the unit is
         * upper-cased, so "1,5 km" gives "1.5 KM".
         */
        static String distance(String from) {
            java.util.regex.Matcher m = DISTANCE.matcher(from);
            if (!m.find()) return "";
            String number = m.group(1).replace(',', '.');
            String unit = m.group(2).toLowerCase();
            return number + " " + unit.toUpperCase(Locale.US);
        }

        /** Close to the turn: within 60 m, 200 ft or 70 yd. */
        static boolean isNear(String from) {
            // Uses the same pattern and first match as distance(). Only metres, yards and feet can
            // count as near. Units are never converted, so "0.05 km" is not near, and anything
            // that fails to parse returns false.
            java.util.regex.Matcher m = DISTANCE.matcher(from);
            if (!m.find()) return false;
            double number;
            try {
                // The pattern only admits digits with at most one separator, so the parse normally
                // succeeds; the catch is a guard.
                number = Double.parseDouble(m.group(1).replace(',', '.'));
            } catch (NumberFormatException e) {
                return false;
            }
            switch (m.group(2).toLowerCase()) {
                case "m":  return number <= 60;
                case "yd": return number <= 70;
                case "ft": return number <= 200;
                default:   return false;
            }
        }

        /**
         * Width in pixels of text in the small font, taken from the first row of its strip.
         */
        private static int width(String text) {
            return Frames.smallStrip(text, 1)[0].length;
        }

        /** A Drawable to a list of coverages, one 0..1 value for each of the 54
            arrow cells; null when nothing is drawn. An opaque icon is measured
            against the brightness of its top-left pixel, a transparent one by
            its alpha. */
        static double[] rasterise(Drawable drawable) {
            if (drawable == null) return null;
            // The drawable is rendered at 48x48 whatever its own size, and the bounds are set to
            // fill that square.
            int px = 48;
            Bitmap bitmap = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888);
            drawable.setBounds(0, 0, px, px);
            drawable.draw(new Canvas(bitmap));
            int[] pixels = new int[px * px];
            bitmap.getPixels(pixels, 0, px, 0, 0, px, px);
            // The pixels are copied out before recycle, so the bitmap's memory can be freed
            // straight away.
            bitmap.recycle();

            // A transparent icon is measured by coverage, so the panel does not
            // receive a solid backing square.
            boolean opaque = true;
            // A single pixel with alpha below 250 marks the whole icon as transparent.
            for (int p : pixels) if ((p >>> 24) < 250) { opaque = false; break; }

            // Ink against the background colour, and the box that holds it.
            double[] ink = new double[px * px];
            // The top-left pixel is taken as the background. An opaque pixel's ink is its luma
            // distance from that background, in 0..1.
            double background = luma(pixels[0]);
            // The bounds start inverted so that the first inked pixel sets them. If right is still
            // -1 after the loop, no pixel passed the 0.25 threshold.
            int left = px, right = -1, top = px, bottom = -1;

            for (int i = 0; i < pixels.length; i++) {
                int p = pixels[i];
                ink[i] = opaque ? Math.abs(luma(p) - background) : (p >>> 24) / 255.0;
                if (ink[i] > 0.25) {
                    left = Math.min(left, i % px);   right = Math.max(right, i % px);
                    top = Math.min(top, i / px);     bottom = Math.max(bottom, i / px);
                }
            }
            if (right < 0) return null;

            int cropW = right - left + 1, cropH = bottom - top + 1;
            // The crop is scaled by the smaller ratio so it fits 9x6 without distortion. A 30x20
            // crop gives min(0.3, 0.3), so 9x6. A 20x40 crop gives min(0.45, 0.15) = 0.15, so 3x6,
            // centred at ox = 3.
            double scale = Math.min((double) ICON_WIDTH / cropW, (double) ICON_HEIGHT / cropH);
            // Average the inked source area for each panel cell rather than sampling one pixel.
            int outW = Math.max(1, (int) Math.round(cropW * scale));
            int outH = Math.max(1, (int) Math.round(cropH * scale));
            double[] out = new double[ICON_WIDTH * ICON_HEIGHT];
            int ox = (ICON_WIDTH - outW) / 2;
            int oy = (ICON_HEIGHT - outH) / 2;
            double max = 0;
            for (int y = 0; y < outH; y++)
                for (int x = 0; x < outW; x++) {
                    // Each output cell averages source columns from floor(x*cropW/outW) up to
                    // ceil((x+1)*cropW/outW), so neighbours can share an edge pixel. With cropW 20
                    // and outW 3, cell 0 spans 0..6 and cell 1 spans 6..13. The loop bounds also
                    // stop at right and bottom.
                    int sx0 = left + (int) Math.floor(x * (double) cropW / outW);
                    int sx1 = left + (int) Math.ceil((x + 1) * (double) cropW / outW);
                    int sy0 = top + (int) Math.floor(y * (double) cropH / outH);
                    int sy1 = top + (int) Math.ceil((y + 1) * (double) cropH / outH);
                    double sum = 0; int n = 0;
                    for (int sy = sy0; sy < sy1 && sy <= bottom; sy++)
                        for (int sx = sx0; sx < sx1 && sx <= right; sx++) { sum += ink[sy * px + sx]; n++; }
                    // n is zero only when the clipped range is empty; that cell then counts as no
                    // ink.
                    double v = n == 0 ? 0 : sum / n;
                    out[(oy + y) * ICON_WIDTH + ox + x] = v;
                    max = Math.max(max, v);
                }
            // If every cell averaged to zero there is nothing to draw, and the normalisation below
            // would divide by zero.
            if (max <= 0) return null;
            // Normalise to the strongest cell, apply a 0.6 gamma and drop
            // anything left below 0.18.
            for (int i = 0; i < out.length; i++) {
                // A cell at half the maximum becomes 0.5^0.6 ≈ 0.66. Cells below about 0.057 of
                // the maximum land under 0.18 after the curve and are zeroed.
                double v = Math.pow(out[i] / max, 0.6);
                out[i] = v < 0.18 ? 0 : v;
            }
            return out;
        }

        private static double luma(int argb) {
            // Rec. 601 weights on the red, green and blue bytes, scaled to 0..1; alpha is ignored.
            return (0.299 * ((argb >> 16) & 0xFF) + 0.587 * ((argb >> 8) & 0xFF) + 0.114 * (argb & 0xFF)) / 255;
        }

        @Override public String name() { return "navigation"; }
        @Override public boolean active() { return key != null; }
        /**
         * Changes with the notification key or the title, so a new instruction counts as new
         * content while a distance-only update does not.
         */
        @Override public String identity() { return key + ":" + title; }

        @Override
        public String detail() {
            return key == null ? "not navigating"
                    : title + (distance.isEmpty() ? "" : " [" + distance + "]")
                            + (icon == null ? " (no icon)" : "");
        }

        @Override
        public String reveal() {
            if (!active()) return "";
            // Example: title "Turn left" with distance "200 M" becomes "200 M Turn left". A title
            // that already contains "200 m" is left as it is.
            String words = title;
            // The title is upper-cased to match the uppercase distance, so "200 m" counts as
            // present.
            if (!distance.isEmpty() && !words.toUpperCase(Locale.US).contains(distance))
                words = distance + " " + words;
            return words.trim();
        }

        @Override public long tickMs() {
            // Distance text or a missing icon means text may scroll, so 80 ms. With only an icon,
            // it is 60 ms while the icon pulses and 1 s when it is still.
            if (!distance.isEmpty() || icon == null) return 80;
            return near ? 60 : 1000; // fast only while the icon pulses
        }

        @Override
        public int[] frame(long now, int brightness) {
            int[] out = new int[13 * 13];
            double[] drawn = icon;
            String far = distance;

            // With neither icon nor distance, the title scrolls across row 4; an empty title shows
            // "NAV".
            if (drawn == null && far.isEmpty()) {
                // Nothing but the title: scroll it.
                Layers.marquee(out, Frames.textStrip(title.isEmpty() ? "NAV" : title, brightness), now - updatedAt, 4);
                return out;
            }

            if (drawn != null) {
                // (13 - 9) / 2 = 2, so the icon occupies columns 2..10 of rows 0..5.
                int left = (13 - ICON_WIDTH) / 2;
                double pulse = 1.0;
                if (near) { // the turn is coming up
                    // sin(now / 200) repeats about every 1.26 s, so pulse swings between 0.6 and
                    // 1.0 of brightness.
                    double heart = 0.5 + 0.5 * Math.sin(now / 200.0);
                    pulse = 0.6 + 0.4 * heart;
                }
                for (int y = 0; y < ICON_HEIGHT; y++)
                    for (int x = 0; x < ICON_WIDTH; x++) {
                        int v = (int) Math.round(drawn[y * ICON_WIDTH + x] * brightness * pulse);
                        // Cells that round to zero are left untouched, and positions that
                        // Frames.exists rejects are skipped.
                        if (v > 0 && Frames.exists(left + x, y)) out[y * 13 + left + x] = v;
                    }
            }
            if (!far.isEmpty()) {
                int[][] strip = Frames.smallStrip(far, brightness);
                // The distance scrolls along row 7, under the icon, timed from the last update.
                Layers.marquee(out, strip, now - updatedAt, 7);
            }
            return out;
        }
    }

    /** The media session that is playing, or was paused less than 20 s ago.
        The song's name scrolls first, then the visualizer takes the panel. */
    static final class Music implements Layer {

        /**
         * The name shows for one full scroll, clamped between 3 and 12 s, and a paused session
         * stays active for 20 s.
         */
        private static final long INTRO_MAX_MS = 12000;
        private static final long INTRO_MIN_MS = 3000;
        private static final long PAUSED_GRACE_MS = 20000;
        private static final int SCROLL_MS = 90;
        private static final String[] PLAY = {"##.", "###", "##."};
        private static final String[] PAUSE = {"#.#", "#.#", "#.#"};
        /**
         * Columns for the five small bars under the name, two pixels apart.
         */
        private static final int[] BAR_COLUMNS = {2, 4, 6, 8, 10};
        private static final double[] BAR_RATES = {2.9, 3.7, 2.3, 4.1, 3.1};
        private static final double[] BAR_RATES_2 = {7.3, 5.1, 6.7, 4.9, 8.3};
        // One analyser per style for demo(), which plays without music.
        private static final Map<String, Visualizer.Analyser> DEMO = new ConcurrentHashMap<>();

        private final Context context;
        private final Store store;
        private final Runnable changed;
        private final MediaSessionManager sessions;
        private final ComponentName listener;
        /**
         * Session and controller callbacks are delivered on the main looper through this handler.
         */
        private final Handler mediaHandler = new Handler(Looper.getMainLooper());
        /**
         * Any change to the set of active sessions rebuilds the watched controllers through
         * refresh().
         */
        private final MediaSessionManager.OnActiveSessionsChangedListener sessionsChanged = controllers -> refresh();
        /**
         * The controllers that currently carry callback. It is touched only inside the
         * synchronized refresh(), choose(), listenerConnected() and listenerDisconnected(), and in
         * detachSessions(), which only they call.
         */
        private final List<MediaController> watched = new ArrayList<>();
        /**
         * A playback or metadata change only re-picks among the watched controllers; a destroyed
         * session needs a full refresh() so it is dropped.
         */
        private final MediaController.Callback callback = new MediaController.Callback() {
            @Override
            public void onPlaybackStateChanged(PlaybackState state) {
                choose();
            }

            @Override
            public void onMetadataChanged(MediaMetadata metadata) {
                choose();
            }

            @Override
            public void onSessionDestroyed() {
                refresh();
            }
        };
        private final Visualizer.Analyser analyser = new Visualizer.Analyser();
        private final Visualizer.Capture capture = new Visualizer.Capture();
        /**
         * Guards starting, reading and stopping capture in frame(), choose(), settingsChanged()
         * and recordingHold(). It is separate from the object monitor, which frame() never takes.
         */
        private final Object captureLock = new Object();

        private volatile boolean allowed;
        private volatile long drawnAt;
        private volatile int fps;
        /**
         * Plain fields, touched only by countFrame() from frame().
         */
        private long fpsSecond;
        private int frames;
        private boolean listening;
        private volatile long pausedAt;
        private volatile boolean recordingHeld;
        private volatile boolean shown;
        /**
         * When the current name began showing. frame() compares now with it to choose between the
         * name and the visualizer.
         */
        private volatile long textSince;
        private volatile String app = "";
        private volatile String title = "";
        private volatile String artist = "";
        private volatile int state = PlaybackState.STATE_NONE;
        /**
         * The style drawn last; it is empty before the first frame, so the first frame never skips
         * the name.
         */
        private String drawnStyle = "";

        /**
         * refresh() runs at once. Without notification access the SecurityException path leaves
         * allowed false until listenerConnected() tries again.
         */
        Music(Context context, Store store, Runnable changed) {
            this.context = context.getApplicationContext();
            this.store = store;
            this.changed = changed;
            sessions = context.getSystemService(MediaSessionManager.class);
            listener = new ComponentName(context, NotificationRelay.class);
            refresh();
        }

        @Override
        public void visible(boolean onPanel) {
            shown = onPanel;
        }

        @Override
        public String identity() {
            // Includes whether it is playing, so pausing or resuming counts as new content, as
            // does a new song.
            return title + ":" + artist + ":" + playing();
        }

        @Override
        public String reveal() {
            // The name is offered only while playing and only with the shake setting on.
            if (playing() && store.musicShake()) return words();
            return "";
        }

        /** How long the name shows: one full scroll, kept between 3 and 12 s. */
        static long revealMs(int width) {
            // Example: a 60-pixel name gives (60 + 14) * 90 = 6660 ms, a 20-pixel name gives 3060
            // ms, and anything narrower gets the 3000 ms floor.
            return Math.max(INTRO_MIN_MS, Math.min(INTRO_MAX_MS, (width + 13 + 1) * (long) SCROLL_MS));
        }

        boolean live() {
            return !recordingHeld && store.visualizerLive() && capture.running() && !capture.muted();
        }

        String liveProblem() {
            // Checked in order, so the first reason that applies is reported; the last line falls
            // back to the capture's own message, or "starting" when it has none.
            if (recordingHeld) return "paused while recording";
            if (!store.visualizerLive()) return "off";
            if (!Visualizer.allowed(context)) return "wants microphone access - turn it on in the app";
            if (capture.muted()) return "hears silence - Android mutes capture for this app";
            if (!playing()) return "waiting for a song";
            return capture.problem().isEmpty() ? "starting" : capture.problem();
        }

        void settingsChanged() {
            synchronized (captureLock) {
                // Only stops capture when a condition for it is gone; capture is started lazily by
                // frame().
                if (recordingHeld || !store.visualizerLive() || !playing()) capture.stop();
            }
            changed.run();
        }

        void recordingHold(boolean held) {
            synchronized (captureLock) {
                recordingHeld = held;
                // Releasing the hold does not restart capture; the next frame() while playing
                // does.
                if (held) capture.stop();
            }
        }

        int fps() {
            return fps;
        }

        JSONObject heard() throws JSONException {
            JSONArray levels = new JSONArray();
            for (double level : analyser.levels())
                levels.put(Math.round(level * 100.0) / 100.0);
            return new JSONObject()
                    .put("levels", levels)
                    .put("bass", Math.round(analyser.bass() * 100.0) / 100.0)
                    .put("beat", Math.round(analyser.beat() * 100.0) / 100.0)
                    .put("energy", Math.round(analyser.energy() * 100.0) / 100.0)
                    .put("drive", Math.round(analyser.drive() * 100.0) / 100.0)
                    .put("speed", Math.round(analyser.speed() * 10.0) / 10.0)
                    .put("onsets", analyser.onsetCount())
                    .put("tempo", Math.round(analyser.tempo()));
        }

        synchronized void listenerConnected() {
            // Detaching first drops the old session listener and callbacks, so refresh() registers
            // afresh against the newly connected listener.
            detachSessions();
            refresh();
        }

        synchronized void listenerDisconnected() {
            // With no listener, choose() runs over the now empty watched list and moves to
            // STATE_NONE. changed then runs even if nothing moved, so detail() reports the access
            // state.
            detachSessions();
            allowed = false;
            choose();
            changed.run();
        }

        private void detachSessions() {
            // Each removal failure is only logged, so the rest of the teardown still happens and
            // listening ends up false.
            if (sessions != null && listening) {
                try {
                    sessions.removeOnActiveSessionsChangedListener(sessionsChanged);
                } catch (RuntimeException error) {
                    Log.w(TAG, "music: could not remove session listener", error);
                }
            }
            listening = false;
            for (MediaController old : watched) {
                try {
                    old.unregisterCallback(callback);
                } catch (RuntimeException error) {
                    Log.w(TAG, "music: could not remove controller callback", error);
                }
            }
            watched.clear();
        }

        synchronized void refresh() {
            if (sessions == null) {
                allowed = false;
                choose();
                return;
            }
            try {
                // The active-sessions listener is added once; listening stops duplicate
                // registrations on later refreshes.
                if (!listening) {
                    sessions.addOnActiveSessionsChangedListener(sessionsChanged, listener, mediaHandler);
                    listening = true;
                }
                List<MediaController> now = sessions.getActiveSessions(listener);
                // Callbacks come off the old controllers before any go on the new list, so a
                // controller present in both carries callback only once.
                for (MediaController old : watched) old.unregisterCallback(callback);
                watched.clear();
                if (now != null) {
                    for (MediaController controller : now) {
                        if (controller == null) continue;
                        controller.registerCallback(callback, mediaHandler);
                        watched.add(controller);
                    }
                }
                allowed = true;
            } catch (SecurityException e) {
                // Media sessions need notification access.
                detachSessions();
                allowed = false;
                Log.i(TAG, "music: notification access unavailable, so no media sessions");
            }
            // Runs on success and on the SecurityException path alike, so state always follows the
            // current watched list.
            choose();
        }

        /** Picks the first playing session, else the first paused one. */
        private synchronized void choose() {
            MediaController playing = null;
            MediaController paused = null;
            for (MediaController controller : watched) {
                PlaybackState ps = controller.getPlaybackState();
                if (ps == null) continue;
                // Follows the order of the manager's list, keeping the first playing and the first
                // paused controller; a null playback state is skipped.
                if (ps.getState() == PlaybackState.STATE_PLAYING && playing == null) playing = controller;
                if (ps.getState() == PlaybackState.STATE_PAUSED && paused == null) paused = controller;
            }
            MediaController chosen = playing != null ? playing : paused;
            int nextState = playing != null ? PlaybackState.STATE_PLAYING
                    : paused != null ? PlaybackState.STATE_PAUSED
                    : PlaybackState.STATE_NONE;
            String nextTitle = "";
            String nextArtist = "";
            String nextApp = "";
            if (chosen != null) {
                nextApp = chosen.getPackageName();
                MediaMetadata meta = chosen.getMetadata();
                if (meta != null) {
                    nextTitle = first(meta, MediaMetadata.METADATA_KEY_TITLE, MediaMetadata.METADATA_KEY_DISPLAY_TITLE);
                    nextArtist = first(meta, MediaMetadata.METADATA_KEY_ARTIST, MediaMetadata.METADATA_KEY_ALBUM_ARTIST,
                            MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE);
                }
            }
            // moved covers every field the panel or detail shows; changed runs only then, so
            // repeated callbacks with the same data stay quiet.
            boolean moved = nextState != state || !nextTitle.equals(title) || !nextArtist.equals(artist)
                    || !nextApp.equals(app);
            // A new song shows its name again.
            if (!nextTitle.equals(title) || !nextArtist.equals(artist)) textSince = SystemClock.elapsedRealtime();
            // pausedAt is set only on the transition into paused, so later callbacks while paused
            // do not extend the 20 s grace.
            if (nextState == PlaybackState.STATE_PAUSED && state != PlaybackState.STATE_PAUSED)
                pausedAt = SystemClock.elapsedRealtime();
            state = nextState;
            title = nextTitle;
            artist = nextArtist;
            app = nextApp;
            // Capture runs only while playing; any other state stops it under captureLock.
            if (nextState != PlaybackState.STATE_PLAYING) {
                synchronized (captureLock) {
                    capture.stop();
                }
            }
            if (moved) {
                Log.i(TAG, "music: " + detail());
                changed.run();
            }
        }

        private static String first(MediaMetadata meta, String... keys) {
            for (String key : keys) {
                String value = meta.getString(key);
                // Null or blank values fall through to the next key, and the value returned is
                // trimmed.
                if (value != null && !value.trim().isEmpty()) return value.trim();
            }
            return "";
        }

        @Override public String name() { return "music"; }

        private boolean playing() {
            return state == PlaybackState.STATE_PLAYING;
        }

        @Override
        public boolean active() {
            if (playing()) return true;
            // Paused at time t, the layer stays active until t + 20000 ms; STATE_NONE is never
            // active.
            return state == PlaybackState.STATE_PAUSED
                    && SystemClock.elapsedRealtime() - pausedAt < PAUSED_GRACE_MS;
        }

        @Override
        public String detail() {
            if (state == PlaybackState.STATE_NONE) {
                return sessions == null ? "media session service unavailable"
                        : allowed ? "nothing playing"
                        : "notification access unavailable; enable notification access in Settings";
            }
            String how = "";
            if (playing()) {
                how = live() ? " [" + store.visualizerStyle() + " live, " + fps + " fps]"
                        : " [" + store.visualizerStyle() + ", " + liveProblem() + "]";
            }
            String shaking = store.musicShake() ? ", shake for the name" : "";
            return (playing() ? "playing " : "paused ") + words() + " (" + app + ")" + how + shaking;
        }

        private String words() {
            // Falls back to the artist alone, then to "MUSIC"; with both present it gives "Title -
            // Artist".
            if (title.isEmpty()) return artist.isEmpty() ? "MUSIC" : artist;
            return artist.isEmpty() ? title : title + " - " + artist;
        }

        @Override
        public int[] frame(long now, int brightness) {
            // Wall-clock time drives the analyser and visualizer, while now, on the caller's
            // clock, times the name, style change and fps.
            long wall = System.currentTimeMillis();
            drawnAt = now;
            String style = store.visualizerStyle();
            // A change of style skips the name so the new style shows at once.
            if (!drawnStyle.isEmpty() && !drawnStyle.equals(style)) textSince = now - INTRO_MAX_MS;
            drawnStyle = style;
            int[][] strip = Frames.textStrip(words(), brightness);
            int width = strip[0].length;
            if (!playing()) {
                int[] out = new int[13 * 13];
                Frames.stamp(out, PAUSE, 5, 0, brightness);
                // While paused, the name stays at the point it had reached when the pause began,
                // because t is pausedAt - textSince rather than now.
                stampWords(out, strip, width, pausedAt - textSince, brightness);
                return out;
            }
            countFrame(now);
            boolean heard = false;
            synchronized (captureLock) {
                // heard needs all of these: no recording hold, the live setting on, capture
                // started, a successful read into analyser and no muting, checked in that order
                // under captureLock.
                if (!recordingHeld && store.visualizerLive() && capture.start(context)
                        && capture.read(analyser, wall) && !capture.muted())
                    heard = true;
            }
            // With no audio heard, the analyser drifts on wall time, so the bars and visualizer
            // still move.
            if (!heard) analyser.drift(wall);
            // For revealMs(width) after a new name the named view shows; after that the chosen
            // visualizer style takes the panel.
            if (now - textSince < revealMs(width)) return named(strip, width, now - textSince, brightness);
            return Visualizer.draw(store.visualizerStyle(), analyser, wall, brightness);
        }

        /** Play sign, the scrolling name and five small bars along the bottom. */
        private int[] named(int[][] strip, int width, long t, int brightness) {
            int[] out = new int[13 * 13];
            Frames.stamp(out, PLAY, 5, 0, brightness);
            stampWords(out, strip, width, t, brightness);
            for (int b = 0; b < BAR_COLUMNS.length; b++) {
                // b / 4.0 samples the analyser at 0, 0.25, 0.5, 0.75 and 1.
                double level = analyser.at(b / 4.0);
                // For levels in 0..1, heights run from 1 to 4; level 0.5 rounds 1.5 up to 2,
                // giving 3 pixels. Bars grow up from row 11, the top pixel at full brightness and
                // the rest at 2/5 of it.
                int height = (int) Math.round(3.0 * level) + 1;
                for (int y = 0; y < height; y++) {
                    int row = 11 - y;
                    int value = y == height - 1 ? brightness : brightness * 2 / 5;
                    if (Frames.exists(BAR_COLUMNS[b], row)) out[row * 13 + BAR_COLUMNS[b]] = value;
                }
            }
            return out;
        }

        private void stampWords(int[] out, int[][] strip, int width, long t, int brightness) {
            // The same scroll as marquee(), but on row 3, at SCROLL_MS per pixel, and with t
            // chosen by the caller.
            if (width <= 13) {
                Frames.stamp(out, strip, (13 - width) / 2, 3);
            } else {
                int period = width + 13 + 1;
                Frames.stamp(out, strip, 13 - (int) (t / SCROLL_MS % period), 3);
            }
        }

        private void countFrame(long now) {
            // fps holds the frames counted in the last window of at least one second. Since
            // fpsSecond starts at 0, the first call closes an empty window at once.
            if (now - fpsSecond >= 1000) {
                fps = frames;
                frames = 0;
                fpsSecond = now;
            }
            frames++;
        }

        static int[] demo(String style, long wall, int brightness) {
            // One analyser per style is created on first use and shared. Locking on it keeps
            // concurrent demo calls for one style from interleaving demo() and draw().
            Visualizer.Analyser demoAnalyser = DEMO.computeIfAbsent(style, k -> new Visualizer.Analyser());
            synchronized (demoAnalyser) {
                demoAnalyser.demo(wall);
                return Visualizer.draw(style, demoAnalyser, wall, brightness);
            }
        }

        @Override public long tickMs() {
            // 33 ms while playing, about 30 frames a second; 1 s while paused.
            return playing() ? 33 : 1000;
        }
    }

    /** A cell-broadcast alert, shown for 60 s: a beacon, then the alert's
        word scrolling between two bars. */
    static final class Emergency implements Layer {

        /**
         * The art sits at column 1, row 2. The beacon lasts 1.4 s, each strobe half lasts 180 ms,
         * and the word scrolls one pixel per 90 ms.
         */
        private static final int ART_LEFT = 1;
        private static final int ART_TOP = 2;
        private static final long BEACON_MS = 1400;
        private static final long STROBE_MS = 180;
        private static final long WORD_STEP_MS = 90;
        private static final String[] TRIANGLE = {
                ".....#.....",
                "....#.#....",
                "....#.#....",
                "...#...#...",
                "...#...#...",
                "..#.....#..",
                "..#.....#..",
                ".#.......#.",
                "###########",
        };
        /**
         * Stamped over TRIANGLE at the same origin and always at full brightness, so the mark
         * stays lit while the extreme triangle dims.
         */
        private static final String[] BANG = {
                "...........",
                "...........",
                "...........",
                ".....#.....",
                ".....#.....",
                ".....#.....",
                "...........",
                ".....#.....",
                "...........",
        };

        private volatile boolean demo;
        private volatile String key;
        private volatile long since;
        private volatile long until;
        private volatile String severity = "";
        private volatile String word = "";
        private volatile String words = "";
        /**
         * Per-package answers from isSystem(), so the package manager is asked once per package in
         * the normal case.
         */
        private final Map<String, Boolean> systemApps = new ConcurrentHashMap<>();
        /**
         * When each package last produced a near-miss note, for the one-minute throttle.
         */
        private final Map<String, Long> missedAt = new ConcurrentHashMap<>();
        private final Context context;
        private final Store store;
        private final Runnable changed;

        Emergency(Context context, Store store, Runnable changed) {
            // A null context is accepted; isSystem() would then fail inside its try and treat the
            // package as not a system app.
            this.context = context == null ? null : context.getApplicationContext();
            this.store = store;
            this.changed = changed;
        }

        @Override public String name() { return EMERGENCY; }

        static boolean accepts(StatusBarNotification sbn) {
            return Alerts.fromCellBroadcast(sbn.getPackageName());
        }

        void posted(StatusBarNotification sbn) {
            Notification n = sbn.getNotification();
            Bundle extras = n.extras;
            String title = text(extras, Notification.EXTRA_TITLE);
            String body = text(extras, Notification.EXTRA_TEXT);
            // The classification gets the package, channel, category, texts and system-app flag;
            // its verdict and reason decide everything below.
            Alerts.Match match = Alerts.classify(sbn.getPackageName(), n.getChannelId(), n.category, title, body,
                    isSystem(sbn.getPackageName()));
            if (!match.isAlert()) {
                Journal.note("alert: refused - " + match.why);
                return;
            }
            // An alert whose severity switch is off is only noted. Nothing is stored, so switching
            // it on later does not bring that alert back.
            if (!store.alertOn(match.severity)) {
                Journal.note("alert: " + match.why + " - the " + match.severity + " switch is off, not shown");
                return;
            }
            // Passes the notification key so that removed() can clear this alert when it is
            // dismissed.
            start(sbn.getKey(), match, Alerts.reveal(title, body), false);
        }

        void playDemo(String type, String text) {
            // A demo carries no key, so removed() never clears it; it lasts its 60 s unless
            // clear() runs.
            Alerts.Match match = Alerts.demo(type, text);
            start(null, match, Alerts.reveal(match.word + " alert",
                    text != null && !text.isEmpty() ? text : "this is a demonstration of the emergency treatment"),
                    true);
        }

        private void start(String notificationKey, Alerts.Match match, String reveal, boolean isDemo) {
            // The same alert posted again only refreshes its words and time.
            if (notificationKey != null && notificationKey.equals(key) && active() && match.severity.equals(severity)) {
                word = match.word;
                words = reveal;
                // since is left alone, so the animation carries on from where it was while the 60
                // s restart.
                until = SystemClock.elapsedRealtime() + 60000;
                changed.run();
                return;
            }
            key = notificationKey;
            severity = match.severity;
            word = match.word;
            words = reveal;
            demo = isDemo;
            since = SystemClock.elapsedRealtime();
            until = since + 60000;
            Journal.note("alert: " + (isDemo ? "DEMO " : "") + match.severity + " '" + match.word
                    + "' on the panel for " + 60 + " s - " + match.why);
            changed.run();
        }

        /** Notes, at most once a minute per app, a notification that reads
            like an alert but is not from a cell-broadcast app. */
        void nearMiss(StatusBarNotification sbn, String title, String body) {
            if (!Alerts.nearMiss(title, body)) return;
            String pkg = sbn.getPackageName();
            long now = SystemClock.elapsedRealtime();
            Long last = missedAt.get(pkg);
            // Example: a second near miss from the same package 30 s after the first is dropped,
            // while one 61 s later is noted.
            if (last != null && now - last < 60000) return;
            missedAt.put(pkg, now);
            Journal.note("alert: near miss ignored - " + pkg + " channel=" + sbn.getNotification().getChannelId()
                    + " category=" + sbn.getNotification().category + " title='" + title
                    + "' (not a cell-broadcast app)");
        }

        void removed(String removedKey) {
            if (key == null || !key.equals(removedKey)) return;
            Journal.note("alert: the " + severity + " alert was dismissed - handing the panel back");
            clear();
        }

        void clear() {
            // Resets every field and always runs changed, even with no alert up.
            key = null;
            severity = "";
            word = "";
            words = "";
            demo = false;
            until = 0;
            changed.run();
        }

        private boolean isSystem(String pkg) {
            // Cached answers include false after a failed lookup, so later calls for that package
            // skip the package manager.
            Boolean known = systemApps.get(pkg);
            if (known != null) return known;
            boolean system = false;
            try {
                ApplicationInfo info = context.getPackageManager().getApplicationInfo(pkg, 0);
                // Updated system apps count as system too.
                system = (info.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0;
            } catch (Exception e) {
                Log.w(TAG, "cannot tell whether " + pkg + " is a system app", e);
            }
            systemApps.put(pkg, system);
            return system;
        }

        @Override
        public boolean active() {
            // The severity switch is read on every call, so turning it off hides a running alert
            // straight away.
            return !severity.isEmpty() && store.alertOn(severity) && SystemClock.elapsedRealtime() < until;
        }

        @Override
        public String identity() {
            // since changes on each fresh start, so the same key can still count as new; a refresh
            // only changes words.
            return key + ":" + since + ":" + words;
        }

        /** Keeps an active alert up for at least duration more. */
        void keepForReveal(long duration) {
            // Never shortens the time left: an alert with 50 s left that is asked for 10 s keeps
            // 50.
            if (active()) until = Math.max(until, SystemClock.elapsedRealtime() + duration);
        }

        String severity() {
            return active() ? severity : "";
        }

        @Override
        public String detail() {
            if (!active()) {
                List<String> on = new ArrayList<>();
                for (String s : Alerts.SEVERITIES)
                    if (store.alertOn(s)) on.add(s);
                return on.isEmpty() ? "no alert; every severity is off" : "no alert; on for " + String.join(", ", on);
            }
            // Adding 999 rounds up, so 1 ms left reads as 1 s.
            long left = (until - SystemClock.elapsedRealtime() + 999) / 1000;
            return (demo ? "DEMO " : "") + severity + " alert '" + word + "', " + left + " s left"
                    + (key != null ? ", shake for the message" : "");
        }

        @Override
        public String reveal() {
            return active() ? words : "";
        }

        @Override
        public int[] frame(long now, int brightness) {
            // Time is measured from the alert's start and clamped at zero.
            return draw(severity, word, Math.max(0, now - since), brightness, demo);
        }

        /** The beacon for BEACON_MS, then the word scrolling once between two
            bars, over and over. Extreme alerts strobe. */
        static int[] draw(String severity, String word, long t, int brightness, boolean demo) {
            int[] out = new int[13 * 13];
            String shown = word != null && !word.isEmpty() ? word : "ALERT";
            int[][] strip = Frames.textStrip(shown, brightness);
            // Example: a 20-pixel word takes (20 + 14) * 90 = 3060 ms to scroll, so each cycle
            // lasts 3060 + 1400 = 4460 ms.
            long wordMs = (strip[0].length + 13 + 1) * WORD_STEP_MS;
            long phase = Math.max(0, t) % (wordMs + BEACON_MS);
            // Shades at 0.45 and 0.18 of brightness, used for strobe-off states, the amber tail
            // and the demo mark.
            int mid = Faces.shade(brightness, 0.45);
            int dim = Faces.shade(brightness, 0.18);
            boolean extreme = "extreme".equals(severity);
            if (phase < BEACON_MS) {
                // Alternates every 180 ms: a phase of 0..179 is on and 180..359 is off.
                boolean strobeOn = phase / STROBE_MS % 2 == 0;
                // Amber sweeps, test and public draw fixed glyphs, and every other severity tries
                // a glyph for the word, falling back to the triangle when CriticalGlyphs.draw
                // returns false.
                if ("amber".equals(severity)) {
                    sweep(out, phase, brightness, mid, dim);
                } else if ("test".equals(severity)) {
                    CriticalGlyphs.draw(out, "TEST", brightness);
                } else if ("public".equals(severity)) {
                    CriticalGlyphs.draw(out, "PUBLIC", brightness);
                } else if (!CriticalGlyphs.draw(out, shown, strobeOn ? brightness : mid)) {
                    // No glyph for this word: a warning triangle.
                    Frames.stamp(out, TRIANGLE, ART_LEFT, ART_TOP, extreme && !strobeOn ? dim : brightness);
                    Frames.stamp(out, BANG, ART_LEFT, ART_TOP, brightness);
                }
            } else {
                long wordPhase = phase - BEACON_MS;
                // Extreme alerts flicker the bars between mid and full every 180 ms; other
                // severities hold them at full brightness.
                int bar = extreme && wordPhase / STROBE_MS % 2 != 0 ? mid : brightness;
                for (int x = 2; x <= 10; x++) {
                    // out[13 + x] is row 1 and out[11 * 13 + x] is row 11, so the word scrolls on
                    // row 4 between two bars spanning columns 2..10.
                    out[13 + x] = bar;
                    out[11 * 13 + x] = bar;
                }
                Layers.marquee(out, strip, wordPhase, 4);
            }
            // A demo is marked by one dim pixel in the top row.
            if (demo) out[6] = dim;
            return out;
        }

        /** A bright column sweeping back and forth with a fading tail. */
        private static void sweep(int[] out, long phase, int brightness, int mid, int dim) {
            // p goes from 0 to 1 over the beacon, and x rises from 0 to 12 and falls back. For
            // example p = 0.25 gives 6, p = 0.5 gives 12 and p = 0.75 gives 6 again.
            double p = phase % BEACON_MS / (double) BEACON_MS;
            double x = (p < 0.5 ? 2 * p : 2 * (1 - p)) * 12;
            int head = (int) Math.round(x);
            // The head column spans rows 3..9; its neighbours are shorter and dimmer. column()
            // skips positions off the panel, so head ± 2 may fall outside safely.
            column(out, head, 3, 9, brightness);
            column(out, head - 1, 4, 8, mid);
            column(out, head + 1, 4, 8, mid);
            column(out, head - 2, 5, 7, dim);
            column(out, head + 2, 5, 7, dim);
        }

        private static String text(Bundle extras, String key) {
            CharSequence value = extras.getCharSequence(key);
            // Trims the value, where Navigation's helper does not.
            return value == null ? "" : value.toString().trim();
        }

        private static void column(int[] out, int x, int top, int bottom, int value) {
            for (int y = top; y <= bottom; y++)
                if (Frames.exists(x, y)) out[y * 13 + x] = value;
        }

        @Override public long tickMs() { return 60; }
    }

    /** While plugged in: a ring filled to the battery level with a glow
        running round it, and the level in the middle. */
    static final class Charging implements Layer {

        private static final String[] BOLT = {"..#", ".#.", "###", ".#.", "#.."};

        /**
         * -1 until the first battery reading; frame() shows a placeholder battery glyph until
         * then.
         */
        private volatile int level = -1;
        private volatile boolean plugged;
        private volatile boolean full;
        private volatile int status;
        private volatile int millivolts;
        private final BatteryManager battery;

        Charging(Context context, Runnable changed) {

            // May be null; reveal() and watts() check it before use.
            battery = context.getSystemService(BatteryManager.class);
            BroadcastReceiver watch = new BroadcastReceiver() {
                @Override public void onReceive(Context c, Intent intent) {
                    // Only a change in plugged state runs changed. Level and voltage updates are
                    // stored quietly and picked up by the next frame.
                    boolean was = plugged;
                    read(intent);
                    if (plugged != was) changed.run();
                }
            };
            // ACTION_BATTERY_CHANGED is a sticky broadcast, so registerReceiver returns its last
            // value at once and the layer starts with a reading.
            Intent current = context.registerReceiver(watch, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (current != null) read(current);
        }

        private void read(Intent intent) {
            plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            level = BatteryDetails.level(intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1), scale);
            millivolts = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
            status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
            full = status == BatteryManager.BATTERY_STATUS_FULL;
        }

        @Override
        public String reveal() {
            if (!plugged) return "";
            double watts = watts();
            long ms = -1;
            try {
                // Time remaining is asked for only while charging; any failure leaves ms at -1.
                if (battery != null && status == BatteryManager.BATTERY_STATUS_CHARGING)
                    ms = battery.computeChargeTimeRemaining();
            } catch (Exception e) {
            }
            String words = BatteryDetails.describe(level, true, status, ms, -1, false);
            // When plugged but not charging or discharging, only the description is returned, with
            // no power figure.
            if (status == BatteryManager.BATTERY_STATUS_NOT_CHARGING
                    || status == BatteryManager.BATTERY_STATUS_DISCHARGING)
                return words;
            return words + " " + (watts > 0 ? String.format(Locale.US, "ABOUT %.0fW AT BATTERY", watts)
                    : "POWER UNAVAILABLE");
        }

        int level() {
            return level;
        }

        double watts() {
            // Zero means unknown: no manager, no voltage reading, or a failed or unsupported
            // current property.
            if (battery == null || millivolts <= 0) return 0;
            long microAmps;
            try {
                microAmps = battery.getLongProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW);
            } catch (RuntimeException e) {
                return 0;
            }
            // Long.MIN_VALUE is what getLongProperty returns for an unsupported property.
            if (microAmps == Long.MIN_VALUE) return 0;
            // Only the magnitude is used, so the sign of the current makes no difference.
            double amps = Math.abs(microAmps) / 1_000_000.0;
            // A few devices report milliamps instead of microamps.
            if (Math.abs(microAmps) < 20_000) amps = Math.abs(microAmps) / 1000.0;
            // Example: 1,500,000 reads as 1.5 A, and 1500, being under 20,000, reads as 1.5 A too.
            // At 4200 mV, 1.5 A gives 4200 * 1.5 / 1000 = 6.3 W.
            return millivolts * amps / 1000.0;
        }

        @Override public String name() { return "charging"; }
        @Override public boolean active() { return plugged; }
        @Override public String detail() {
            return plugged ? String.format("%d%%, %.1f W%s", level, watts(), full ? ", full" : "") : "unplugged";
        }
        @Override public long tickMs() { return full ? 120 : 60; }

        @Override
        public int[] frame(long now, int brightness) {
            if (level < 0) return Faces.batteryGlyph(-1, brightness); // no reading yet
            int[] out = new int[13 * 13];
            double fill = full ? 1 : level / 100.0;
            if (full) {
                // A full ring breathing slowly, with "100" across it.
                double heart = 0.55 + 0.45 * (0.5 + 0.5 * Math.sin(now / 900.0));
                // tip 1 keeps the leading edge at the ring's own brightness, so the whole ring
                // breathes evenly.
                ring(out, 1, (int) Math.round(brightness * heart), 1);
                Frames.stamp(out, Frames.smallStrip("100", brightness), 1, 4);
                return out;
            }

            ring(out, fill, brightness, 1);
            // A glow running round the filled part of the ring every 2 s.
            double cx = 6, cy = 6;
            // sweep travels from 0 to fill every 2 s, so at 50% the glow crosses half the circle
            // in 2 s.
            double sweep = (now % 2000) / 2000.0 * fill;
            for (int y = 0; y < 13; y++)
                for (int x = 0; x < 13; x++) {
                    double r = Math.hypot(x - cx, y - cy);
                    // Only cells between 5.5 and 6.5 from the centre (6, 6) belong to the ring.
                    if (r < 5.5 || r > 6.5 || !Frames.exists(x, y)) continue;
                    // atan2(dx, -dy) puts 0 at the top and grows clockwise because y grows
                    // downward: (6, 0) gives 0 and (12, 6) gives a quarter turn.
                    double a = Math.atan2(x - cx, cy - y);
                    if (a < 0) a += Math.PI * 2;
                    double frac = a / (Math.PI * 2);
                    if (frac > fill) continue;

                    // Behind the sweep, fading over 0.16 of the ring.
                    double behind = sweep - frac;
                    // Wraps within the filled arc. With fill 0.8 and sweep 0.05, a cell at 0.75 is
                    // 0.05 - 0.75 + 0.8 = 0.1 behind, so its glow is 1 - 0.1 / 0.16 = 0.375.
                    if (behind < 0) behind += fill;
                    double glow = behind < 0.16 ? 1 - behind / 0.16 : 0;
                    // Filled cells are redrawn at 0.45 of brightness plus up to 0.55 more from the
                    // glow, overwriting what ring() drew there.
                    out[y * 13 + x] = (int) Math.round(brightness * (0.45 + 0.55 * glow));
                }

            Faces.bold(out, level, 4, brightness);
            return out;
        }

        /** The ring lit clockwise from the top up to fill, the rest at an
            eighth of brightness; tip sets the brightness of the leading edge. */
        static void ring(int[] out, double fill, int brightness, double tip) {
            double cx = 6, cy = 6;

            for (int y = 0; y < 13; y++)
                for (int x = 0; x < 13; x++) {
                    double r = Math.hypot(x - cx, y - cy);
                    if (r < 5.5 || r > 6.5 || !Frames.exists(x, y)) continue;
                    double a = Math.atan2(x - cx, cy - y);
                    if (a < 0) a += Math.PI * 2;
                    double frac = a / (Math.PI * 2);
                    // Example: fill 0.5 lights the ring from the top clockwise round to the
                    // bottom; lit cells within 0.06 of the edge take brightness * tip.
                    int value = frac <= fill ? brightness : brightness / 8;
                    if (frac <= fill && frac > fill - 0.06) value = (int) Math.round(brightness * tip);
                    out[y * 13 + x] = value;
                }
        }
    }

    /**
     * The phone is ringing or on a call. Ringing comes from the audio mode or
     * from a call notification that has not been answered; talking from the
     * audio mode. While ringing the caller's own glyph plays if a rule names
     * one, otherwise a handset with the caller scrolling under it; in a call
     * the panel shows the caller or a call timer.
     */
    static final class Call implements Layer {

        private final Context context;
        private final Store store;
        private final Runnable changed;
        private final AudioManager audio;
        private volatile int mode = AudioManager.MODE_NORMAL;
        /**
         * When the audio mode last changed; the call timer and elapsed() count from it.
         */
        private volatile long since;

        /** The call notification, while one is up. */
        private volatile String callKey;
        private volatile String caller = "";
        private volatile String number = "";
        private volatile boolean answered; // spoken to since the ringing began
        private volatile Compositor.Player glyph; // the caller's own, if a rule names one
        private volatile long callerSince; // when the caller appeared: where the name scrolls from
        private volatile long lookedAt; // throttles the fallback lookup

        static final long REVEAL_MS = 5000;

        Call(Context context, Store store, Runnable changed) {
            this.context = context.getApplicationContext();
            this.store = store;
            this.changed = changed;
            audio = context.getSystemService(AudioManager.class);
            if (audio != null) {
                mode = audio.getMode();
                since = SystemClock.elapsedRealtime();
                try {
                    // Runnable::run as the executor delivers mode changes on the thread of the
                    // platform's callback; failures to register are logged and the mode stays as
                    // first read.
                    audio.addOnModeChangedListener(Runnable::run, newMode -> {
                        // Repeated reports of the same mode are ignored, so since moves only on a
                        // real change.
                        if (newMode == mode) return;
                        mode = newMode;
                        since = SystemClock.elapsedRealtime();
                        // Once talking, the call counts as answered.
                        if (talking()) answered = true;
                        Journal.note("call: audio mode " + modeName(newMode)
                                + (caller.isEmpty() ? "" : ", caller '" + caller + "'")
                                + " -> " + (ringing() ? "ringing"
                                        : talking() ? "in call" : "idle"));
                        changed.run();
                        // A call with no notification yet: look for one.
                        if (active()) lookForName(SystemClock.elapsedRealtime());
                    });
                } catch (Exception e) {
                    Log.w(TAG, "cannot watch the audio mode", e);
                }
            }
        }

        void settingsChanged() {
            changed.run();
        }

        @Override
        public String reveal() {
            if (!active()) return "";
            String name = words();
            // With no name to show, the words fall back to "INCOMING CALL" or "CALL IN PROGRESS".
            return name.isEmpty() ? (ringing() ? "INCOMING CALL" : "CALL IN PROGRESS") : name;
        }

        @Override
        public String identity() {
            // callerSince changes with each new caller, so a new call counts as new content even
            // when the name repeats after a clear().
            return callKey + ":" + callerSince + ":" + caller;
        }

        private static String modeName(int mode) {
            switch (mode) {
                case AudioManager.MODE_NORMAL: return "normal";
                case AudioManager.MODE_RINGTONE: return "ringtone";
                case AudioManager.MODE_IN_CALL: return "in_call";
                case AudioManager.MODE_IN_COMMUNICATION: return "in_communication";
                default: return String.valueOf(mode);
            }
        }

        @Override public String name() { return "call"; }

        /** Notifications in the call category. */
        static boolean accepts(StatusBarNotification sbn) {
            // Only the category is checked, whatever the posting package.
            return "call".equals(sbn.getNotification().category);
        }

        void posted(StatusBarNotification sbn) {

            Bundle extras = sbn.getNotification().extras;
            String name = "";
            String tel = "";
            // The name from the call Person first, then the title, then the text.
            try {
                // Any exception while reading the Person is swallowed, leaving name empty so the
                // title and then the text are tried.
                Person caller = extras.getParcelable(Notification.EXTRA_CALL_PERSON, Person.class);
                if (caller != null && caller.getName() != null)
                    name = caller.getName().toString().trim();
            } catch (Exception ignored) {
            }
            if (name.isEmpty()) name = text(extras, Notification.EXTRA_TITLE);
            if (name.isEmpty()) name = text(extras, Notification.EXTRA_TEXT);
            try {
                Person caller = extras.getParcelable(Notification.EXTRA_CALL_PERSON, Person.class);
                // The number from the Person's tel: uri.
                String uri = caller != null && caller.getUri() != null ? caller.getUri() : "";
                // Only a tel: uri yields a number, and it is decoded: "tel:%2B123" gives "+123".
                if (uri.startsWith("tel:"))
                    tel = Uri.decode(uri.substring(4)).trim();
            } catch (Exception ignored) {
            }
            // A name that looks like a number doubles as the number; an empty name counts too, so
            // number may stay "".
            if (tel.isEmpty() && looksLikeNumber(name)) tel = name;


            // Re-posts of the same caller do not restart the scroll.
            boolean newCaller = callKey == null || !name.equals(caller);
            callKey = sbn.getKey();
            caller = name;
            number = tel;
            // A new caller is the first notification or a changed name. Only then are callerSince,
            // answered and the glyph reset and changed run, so re-posts of the same name change
            // nothing visible.
            if (newCaller) {
                callerSince = SystemClock.elapsedRealtime();
                // answered starts true when already talking, so a notification that arrives
                // mid-call is not treated as ringing.
                answered = talking();
                glyph = null;
                String spec = store.specFor(sbn.getPackageName(), name,
                        text(extras, Notification.EXTRA_TEXT), true);
                // A spec that Specs.isClear accepts means no glyph. A spec that fails to build is
                // logged and leaves glyph null, so the handset shows instead.
                if (!Specs.isClear(spec))
                    try {
                        glyph = new Compositor.Player(Specs.clip(store, spec), Specs.stepMs(spec));
                    } catch (Exception e) {
                        Log.w(TAG, "call: rule names something that cannot play: " + spec, e);
                    }
                Journal.note("call: notification from " + sbn.getPackageName()
                        + ", '" + name + "'" + (tel.isEmpty() ? "" : " (" + tel + ")")
                        + (spec == null ? ", no glyph" : " -> " + spec
                            + (glyph == null ? " (could not play)" : ""))
                        + ", " + (ringing() ? "ringing" : talking() ? "in call" : "idle")
                        + ", shake to reveal "
                        + (store.callShake() ? "on" : "off"));
                changed.run();
            }
        }

        /** True for an empty title, one of 3+ digits and phone punctuation,
            or one of the flags for a withheld caller. */
        static boolean looksLikeNumber(String title) {
            String t = title.trim().toLowerCase();
            if (t.isEmpty()) return true; // nothing to show is as good as a number
            // Example: "+1 (234) 567-890" matches, while a name with letters does not.
            if (t.matches("[+()\\d\\s.-]{3,}")) return true; // digits and the punctuation phones print them with
            return t.equals("unknown") || t.equals("private number") || t.equals("unknown caller")
                    || t.equals("no caller id") || t.equals("withheld") || t.equals("anonymous");
        }

        /** What the panel shows of the caller: nothing while shake-to-reveal is on. */
        private String shown(long now) {
            // Ignores now. With shake-to-reveal on, the panel never shows the name; reveal()
            // offers it instead.
            if (store.callShake()) return "";
            return words();
        }

        private String words() { // what the "show" setting says about this caller
            boolean unknown = looksLikeNumber(caller);
            // With hide-unknown on, a caller that looks like a number shows nothing under "number"
            // or the default setting; "call" always shows nothing.
            switch (store.callShow()) {
                case "number": return unknown && store.callHideUnknown() ? "" : number;
                case "call":   return "";
                default:       return unknown && store.callHideUnknown() ? "" : caller;
            }
        }

        void removed(String key) {
            if (callKey == null || !callKey.equals(key)) return;
            clear();
        }

        /** With no call notification, asks the relay to look for one, at most
            once a second. */
        private void lookForName(long now) {
            if (callKey != null || now - lookedAt < 1000) return;
            lookedAt = now;
            NotificationRelay.lookForCall();
        }

        void clear() {
            if (callKey == null) return;
            Journal.note("call: notification gone for '" + caller + "', "
                    + (talking() ? "still talking" : "over"));
            callKey = null;
            caller = "";
            number = "";
            glyph = null;
            answered = false; // the next call is its own ring
            changed.run();
        }

        private static String text(Bundle extras, String key) {
            CharSequence value = extras.getCharSequence(key);
            return value == null ? "" : value.toString().trim();
        }

        private boolean talking() {
            return mode == AudioManager.MODE_IN_CALL
                    || mode == AudioManager.MODE_IN_COMMUNICATION;
        }

        /** The ringtone mode, or a call notification not yet answered. */
        private boolean ringing() {
            // Once the notification is gone, callKey is null, so only MODE_RINGTONE still counts
            // as ringing.
            return mode == AudioManager.MODE_RINGTONE
                    || (callKey != null && !answered && !talking());
        }

        @Override
        public boolean active() {
            // A call in progress holds the panel only when the setting asks for it.
            return ringing() || (talking() && store.callWhole());
        }

        @Override
        public String detail() {
            String who = caller.isEmpty() ? "" : " from " + caller + (glyph == null ? "" : " (their glyph)");
            String reveal = shown(SystemClock.elapsedRealtime());
            String showing = caller.isEmpty() ? ""
                    : reveal.isEmpty() ? " [private]" : " [shows " + reveal + "]";
            String shake = store.callShake() ? " [shake to reveal]" : "";
            return ringing() ? "ringing" + who + showing + shake
                    : talking() ? "in call" + who + showing + " " + elapsed()
                    : "idle";
        }

        private String elapsed() {
            long s = (SystemClock.elapsedRealtime() - since) / 1000;
            // Example: 125 s reads as "2:05".
            return (s / 60) + ":" + String.format("%02d", s % 60);
        }

        @Override
        public int[] frame(long now, int brightness) {
            int[] out = new int[13 * 13];

            // Each frame without a caller name asks for a lookup; lookForName() limits this to
            // once a second and skips it while a notification is held.
            if (caller.isEmpty()) lookForName(now);

            String reveal = shown(now);
            Compositor.Player theirs = glyph;

            if (ringing() && theirs != null) {
                // Their own glyph, scaled to the brightness.
                int[] art = theirs.frame(now).clone();
                for (int i = 0; i < art.length; i++)
                    art[i] = Math.round(art[i] * brightness / 255f);
                return art;
            }

            if (ringing()) {
                // The handset pulses between 0.4 and 1 of brightness.
                double beat = 0.4 + 0.6 * (0.5 + 0.5 * Math.sin(now / 160.0));
                // Without words the handset sits lower, at row 4; with words it moves to row 1 and
                // the name scrolls along row 7 from callerSince.
                if (reveal.isEmpty()) {
                    Frames.stamp(out, HANDSET, 0, 4, (int) Math.round(brightness * beat));
                } else {
                    Frames.stamp(out, HANDSET, 0, 1, (int) Math.round(brightness * beat));
                    Layers.marquee(out, Frames.textStrip(reveal, brightness), now - callerSince, 7);
                }
                return out;
            }

            if (!reveal.isEmpty()) {
                Frames.stamp(out, HANDSET, 0, 1, brightness);
                Layers.marquee(out, Frames.textStrip(reveal, brightness), now - callerSince, 7);
                return out;
            }

            // With the timer off, only the handset shows, lowered to row 4.
            if (!store.callTimer()) {
                Frames.stamp(out, HANDSET, 0, 4, brightness);
                return out;
            }
            Frames.stamp(out, HANDSET, 0, 1, brightness);

            // Example: 125 s gives "2:05". From ten minutes on only the minutes show, capped at
            // 999, and the small strip scrolls only if it is wider than 13.
            long total = (now - since) / 1000;
            long minutes = total / 60;
            String text = minutes < 10
                    ? minutes + ":" + String.format("%02d", total % 60)
                    : String.valueOf(Math.min(999, minutes));
            int[][] strip = Frames.smallStrip(text, brightness);
            // Scrolls when wider than the panel.
            Layers.marquee(out, strip, now - since, 7);
            return out;
        }

        @Override
        public long tickMs() {
            Compositor.Player theirs = glyph;
            long now = SystemClock.elapsedRealtime();
            // A caller glyph sets its own pace while ringing.
            if (ringing() && theirs != null) return theirs.tickMs();
            // A name scrolls at 90 ms a pixel; a bare call timer changes once a second.
            String reveal = shown(now);
            // Ringing pulses at 60 ms, a scrolling name needs 90 ms steps, and a bare handset or
            // timer changes at most once a second.
            return ringing() ? 60 : reveal.isEmpty() ? 1000 : 90;
        }

        private static final String[] HANDSET = {
                ".##.......##.",
                "###.......###",
                ".###.....###.",
                "..#########..",
                "...#######...",
        };
    }

}
