/*
 * Posts and removals reach the listener only when tick polls NotificationManager, not at once as
 * on a phone. A notification's timeoutAfter counts from the first tick that sees it, not from when
 * it was posted. Only this app's own notifications come through NotificationManager.
 */
package dev.cyvelio.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import dev.cyvelio.NotificationRelay;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNotificationListenerService;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the phone's notification system as a listener with access sees it, which
 * Robolectric only records. It grants NotificationRelay notification access, binds it as the system
 * binds a listener (create, bind, onListenerConnected), hands it every notification posted on the
 * phone (here: through NotificationManager) and every removal, ends notifications whose timeout has
 * passed, and disconnects it on stop.
 */
public final class NotificationStandIn {
    private final NotificationManager manager;
    private final ComponentName component;
    private final Map<String, StatusBarNotification> delivered = new HashMap<>();
    private final Map<String, Long> postedAt = new HashMap<>();
    private ServiceController<NotificationRelay> relay;

    public NotificationStandIn(Application app) {
        manager = app.getSystemService(NotificationManager.class);
        component = new ComponentName(app, NotificationRelay.class);
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", component.flattenToString());
        shadowOf(manager).setNotificationListenerAccessGranted(component, true);
    }

    public void bind() {
        relay = Robolectric.buildService(NotificationRelay.class,
                new Intent(NotificationListenerService.SERVICE_INTERFACE).setComponent(component)).create().bind();
        relay.get().onListenerConnected();
    }

    /** Delivers what was posted or removed since the last call. */
    public void tick() {
        if (relay == null) return;
        NotificationRelay listener = relay.get();
        long now = System.currentTimeMillis();
        Map<String, StatusBarNotification> current = new HashMap<>();
        for (StatusBarNotification note : manager.getActiveNotifications()) {
            long timeout = note.getNotification().getTimeoutAfter();
            if (timeout > 0 && now - postedAt.computeIfAbsent(note.getKey(), k -> now) >= timeout)
                manager.cancel(note.getTag(), note.getId());
            else current.put(note.getKey(), note);
        }
        postedAt.keySet().retainAll(current.keySet());
        for (StatusBarNotification old : delivered.values().toArray(new StatusBarNotification[0])) {
            StatusBarNotification latest = current.get(old.getKey());
            if (latest != null && latest.getNotification() == old.getNotification()) continue;
            delivered.remove(old.getKey());
            listener.cancelNotification(old.getKey());
            if (latest == null) listener.onNotificationRemoved(old);
        }
        for (StatusBarNotification note : current.values()) {
            if (delivered.containsKey(note.getKey())) continue;
            delivered.put(note.getKey(), note);
            post(note);
        }
    }

    /** Delivers a notification; another app's come only this way, as NotificationManager here posts only as this app. */
    public void post(StatusBarNotification note) {
        Shadow.<ShadowNotificationListenerService>extract(relay.get()).addActiveNotification(note);
        relay.get().onNotificationPosted(note);
    }

    public void unbind() {
        if (relay == null) return;
        relay.get().onListenerDisconnected();
        relay.unbind().destroy();
        relay = null;
    }
}
