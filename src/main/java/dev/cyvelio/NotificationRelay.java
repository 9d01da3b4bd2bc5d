/*
 * Listens to the notification shade and turns it into layer updates and bridge announcements. On
 * connect it replays the active notifications into the navigation, call and emergency layers. Each
 * later post or removal updates those layers and recounts unread notifications, and for a Pro user
 * a routed post is forwarded to the bridge through Api. The static connected field and unread spec
 * list let other code reach the live listener and the current unread people without an instance.
 * The key of the last announced notification is kept, so dismissing it inside a time window posts
 * a clear.
 */
package dev.cyvelio;

import android.app.Notification;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads other apps' notifications, feeds the layers, and sends the ones the
 * routes match to the bridge. This needs Notification access.
 */
public class NotificationRelay extends NotificationListenerService {
    private static final String TAG = "CyveLio";
    /**
     * Repeat posts of one notification key inside this window are announced once.
     */
    private static final long SAME_NOTIFICATION_MS = 5000;

    /** Non-null while the listener is connected; cleared on disconnect. */
    private static volatile NotificationRelay connected;
    /** Distinct specs of the people behind unread notifications. */
    private static volatile List<String> unreadSpecs = List.of();

    private Store store;
    private Compositor compositor;
    private String lastKey = "";
    private long lastAt;

    /** When the bridge is showing a notification glyph, its notification's
     * key — so dismissing that notification can clear the panel. */
    private String showing;
    private long showingUntil;

    @Override
    public void onCreate() {
        super.onCreate();
        store = new Store(this);
        compositor = Compositor.get(this);
    }

    @Override
    public void onListenerConnected() {
        // Published before the replay so lookForCall can already reach this instance.
        connected = this;
        compositor.layers.music.listenerConnected();
        StatusBarNotification[] active = safeActive();
        for (StatusBarNotification note : active) {
            if (Layers.Navigation.accepts(note))
                compositor.layers.navigation.update(note);
            if (Layers.Call.accepts(note))
                compositor.layers.call.posted(note);
            // Only emergency notes posted less than a minute ago, by wall-clock time, are
            // replayed, so stale alerts are not raised again on reconnect.
            if (Layers.Emergency.accepts(note)
                    && System.currentTimeMillis() - note.getPostTime() < 60_000)
                compositor.layers.emergency.posted(note);
        }
        recount(active);
    }

    @Override
    public void onListenerDisconnected() {
        // A disconnect from an instance that is no longer the published one leaves the current
        // listener and the layers alone.
        if (connected != this) return;
        connected = null;
        compositor.layers.music.listenerDisconnected();
        compositor.layers.navigation.clear();
        compositor.layers.call.clear();
        compositor.layers.notifications.set(0);
    }

    @Override
    public void onNotificationPosted(StatusBarNotification note) {
        refreshMediaNotification(note);
        // Emergency, navigation and call notes are consumed by their layer and go no further. Only
        // the emergency branch recounts before returning.
        if (Layers.Emergency.accepts(note)) {
            compositor.layers.emergency.posted(note);
            recount(safeActive());
            return;
        }
        if (Layers.Navigation.accepts(note)) {
            compositor.layers.navigation.update(note);
            return;
        }
        if (Layers.Call.accepts(note)) {
            compositor.layers.call.posted(note);
            return;
        }
        recount(safeActive());
        Notification notification = note.getNotification();
        Bundle extras = notification.extras;
        String title = text(extras, Notification.EXTRA_TITLE);
        String body = text(extras, Notification.EXTRA_TEXT);
        compositor.layers.emergency.nearMiss(note, title, body);

        // Ongoing notes and this app's own notes are never passed to Meetings or announced.
        if (note.isOngoing() || getPackageName().equals(note.getPackageName())) return;

        if (Meetings.isCalendarApp(note.getPackageName())) {
            // Meetings are noted regardless of Pro and routes.
            Meetings.noticed(title, body, System.currentTimeMillis());
            compositor.poke();
        }

        if (!store.pro()) return;
        String spec = store.specFor(note.getPackageName(), title, body, /*ongoing*/ false);
        // A missing or empty spec means no route matched.
        if (spec == null || spec.isEmpty()) return;

        long now = SystemClock.elapsedRealtime();
        // Uses elapsedRealtime so wall-clock changes cannot shorten or stretch the five-second
        // window.
        if (note.getKey().equals(lastKey) && now - lastAt < SAME_NOTIFICATION_MS) return;
        lastKey = note.getKey();
        lastAt = now;

        Log.i(TAG, "notification from " + note.getPackageName() + " matched -> " + spec);
        showing = note.getKey();
        // Dismissing the notification clears the panel only within two
        // holds plus a margin.
        showingUntil = now + 2L * store.holdMs() + 30_000;
        // If the service cannot be started, the announcement is still posted.
        try { startForegroundService(new Intent(this, BridgeService.class)); } catch (IllegalStateException | SecurityException deferred) {
            Log.w(TAG, "Android deferred bridge startup for notification; listener remains available", deferred);
        }
        // The notification's words go along as the body, capped at 4096 chars.
        String details = (title + " " + body).trim();
        // The notification key goes along as owner, which is what the later /clear uses to target
        // this glyph.
        Api.post("/announce?event=notification&spec=" + URLEncoder.encode(spec, StandardCharsets.UTF_8)
                + "&owner=" + URLEncoder.encode(note.getKey(), StandardCharsets.UTF_8)
                + "&detailsBody=1",
                details.substring(0, Math.min(4096, details.length())), null);
    }

    private void refreshMediaNotification(StatusBarNotification note) {
        Notification notification = note == null ? null : note.getNotification();
        if (notification != null && notification.extras != null
                && notification.extras.containsKey(Notification.EXTRA_MEDIA_SESSION))
            compositor.layers.music.refresh();
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification note) {
        refreshMediaNotification(note);
        // Removal is forwarded by key to all three layers, whatever kind of note it was.
        compositor.layers.navigation.removed(note.getKey());
        compositor.layers.call.removed(note.getKey());
        compositor.layers.emergency.removed(note.getKey());
        recount(safeActive());
        // Dismissing the shown notification clears its glyph.
        if (showing == null || !showing.equals(note.getKey())) return;
        showing = null;
        // Resetting lastKey lets a re-posted notification with the same key be announced again at
        // once.
        lastKey = "";
        // Past the deadline the glyph is not cleared, though showing has already been reset.
        if (SystemClock.elapsedRealtime() > showingUntil) return;
        Log.i(TAG, "notification dismissed -> clearing");
        Api.post("/clear?owner=" + URLEncoder.encode(note.getKey(),
                StandardCharsets.UTF_8), null, null);
    }

    /** Passes the first active call notification to the call layer. */
    static void lookForCall() {
        // Reads the volatile field once so a concurrent disconnect cannot null it between the
        // check and the use.
        NotificationRelay relay = connected;
        if (relay == null) return;
        for (StatusBarNotification note : relay.safeActive()) {
            if (Layers.Call.accepts(note)) {
                relay.compositor.layers.call.posted(note);
                return;
            }
        }
    }

    /** Counts unread notifications and collects the distinct specs of the
     * people behind them. */
    private void recount(StatusBarNotification[] active) {
        int count = 0;
        List<String> specs = new ArrayList<>();
        for (StatusBarNotification other : active) {
            Notification note = other.getNotification();
            // Skips ongoing notes, this app's own notes, group summaries, and notes with neither
            // title nor text. So a chat group with one summary and two messages counts 2.
            if (other.isOngoing() || getPackageName().equals(other.getPackageName())) continue;
            // Group summaries repeat their children.
            if ((note.flags & Notification.FLAG_GROUP_SUMMARY) != 0) continue;
            String title = text(note.extras, Notification.EXTRA_TITLE);
            String body = text(note.extras, Notification.EXTRA_TEXT);
            if (title.isEmpty() && body.isEmpty()) continue;
            count++;
            Rules.Rule route = store.personFor(other.getPackageName(), title, body);
            // Clear specs and repeats are dropped, so two unread notes from the same person add
            // one spec.
            if (route != null && !Specs.isClear(route.spec) && !specs.contains(route.spec))
                specs.add(route.spec);
        }
        // List equality also compares order, so the compositor is poked when the people or their
        // order change; the count is pushed either way.
        boolean changed = !specs.equals(unreadSpecs);
        unreadSpecs = specs;
        compositor.layers.notifications.set(count);
        if (changed) compositor.poke();
    }

    static boolean listenerAvailable() {
        return connected != null;
    }

    /** Specs of the people with unread notifications. */
    static List<String> unread(Store store) {
        return unreadSpecs;
    }

    private StatusBarNotification[] safeActive() {
        try {
            StatusBarNotification[] active = getActiveNotifications();
            // Any failure or a null result becomes an empty array, so callers can iterate without
            // checks.
            return active == null ? new StatusBarNotification[0] : active;
        } catch (Exception e) {
            return new StatusBarNotification[0];
        }
    }

    private static String text(Bundle bundle, String key) {
        CharSequence value = bundle.getCharSequence(key);
        // A missing key or a null value reads as an empty string.
        return value == null ? "" : value.toString();
    }
}
