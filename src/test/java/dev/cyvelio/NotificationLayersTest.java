/*
 * Binds NotificationStandIn so posted StatusBarNotifications reach NotificationRelay. It then
 * posts chat, navigation, call and emergency notifications in turn and waits for each layer's own
 * frame to appear on the app channel. An emergency alert is accepted only from a cell-broadcast
 * package installed as a system app. A post from the other package leaves the emergency layer
 * inactive, and a post from the installed one activates it with a detail naming the tornado. The
 * notifications layer and the entitled provider are set before the bridge starts.
 */
package dev.cyvelio;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Process;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;

import dev.cyvelio.stubs.NotificationStandIn;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Other apps' notifications, as NotificationRelay is handed them, on the back. */
@RunWith(RobolectricTestRunner.class)
public class NotificationLayersTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Store store = new Store(app);
    /**
     * Source of notification ids; note() pre-increments it, so every note gets a distinct id
     * starting at 1.
     */
    private int posted;

    @After public void lock() { Entitlements.installVerifiedProvider(Billing.get(app)); }

    @Test public void notificationsNavigationCallAndAlertTakeTheBackInTurn() throws Exception {
        PackageInfo broadcasts = new PackageInfo();
        broadcasts.packageName = "com.google.android.cellbroadcastreceiver";
        broadcasts.applicationInfo = new ApplicationInfo();
        broadcasts.applicationInfo.packageName = broadcasts.packageName;
        // FLAG_SYSTEM is what sets this package apart from the other cell-broadcast package posted
        // below.
        broadcasts.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        // Installed in the shadow package manager before the bridge starts, so the app can find it
        // as a system app.
        shadowOf(app.getPackageManager()).installPackage(broadcasts);
        store.setLayerOn("notifications", true);
        Entitlements.installVerifiedProvider(() -> Entitlements.Verification.VERIFIED_ENTITLED);
        try (Bridge bridge = Bridge.fresh()) {
            NotificationStandIn phone = new NotificationStandIn(app);
            phone.bind();
            try {
                Layers layers = Compositor.get(app).layers;
                // The first message is posted without waiting; the frame check comes with the
                // second one.
                phone.post(note("com.example.chat", null, "Ann", "Lunch?"));
                shows(phone, note("com.example.chat", null, "Bo", "Running late"), layers.notifications);
                shows(phone, note(Layers.Navigation.MAPS, Notification.CATEGORY_NAVIGATION, "Turn left in 50 m", "Main St"), layers.navigation);
                shows(phone, note("com.google.android.dialer", Notification.CATEGORY_CALL, "Ann", "Incoming call"), layers.call);
                String alert = "Tornado warning in this area. Take shelter now.";
                // The other cell-broadcast package is not installed as a system app here.
                phone.post(note("com.android.cellbroadcastreceiver", null, "Extreme alert", alert));
                // emergency() is called a second time only to put the layer's JSON into the
                // failure message.
                assertFalse(emergency().toString(), emergency().getBoolean("active"));
                shows(phone, note(broadcasts.packageName, null, "Extreme alert", alert), layers.emergency);
                assertTrue(emergency().toString(), emergency().getString("detail").startsWith("extreme alert 'TORNADO'"));
            } finally {
                // Unbinding in finally keeps the listener from staying bound when an assertion
                // above fails.
                phone.unbind();
            }
        }
    }

    /**
     * The package is passed as both the package and the op package, and the id comes from the
     * counter.
     */
    private StatusBarNotification note(String app, String category, String title, String text) {
        Notification n = new Notification.Builder(this.app, "posted").setContentTitle(title).setContentText(text)
                .setCategory(category).build();
        return new StatusBarNotification(app, app, ++posted, null, 10_000, 0, n, Process.myUserHandle(), null,
                System.currentTimeMillis());
    }

    /** Posts the notification and waits for the back to show the layer's own frame. */
    private void shows(NotificationStandIn phone, StatusBarNotification note, Layers.Layer layer) throws Exception {
        int mark = Bridge.mark();
        phone.post(note);
        // The wanted frame is the layer's own drawing at the current elapsed time and the face
        // brightness, in Bridge.lit form.
        String want = Bridge.lit(layer.frame(SystemClock.elapsedRealtime(), store.faceBrightness()));
        // If the lit form has no '#', the layer drew nothing and any blank frame would match, so
        // the test fails early.
        assertTrue(layer.name() + " draws nothing", want.contains("#"));
        // Only frames on the app channel sent after the mark are accepted.
        Bridge.frame(mark, f -> f.channel.equals("app") && Bridge.lit(f.wire).equals(want));
    }

    private static org.json.JSONObject emergency() throws Exception {
        JSONArray layers = Bridge.call("GET", "/layers", null, 200).getJSONArray("layers");
        // The loop has no bound of its own; if no entry is named emergency, reading past the end
        // of the array throws and the test fails.
        for (int i = 0; ; i++) if (layers.getJSONObject(i).getString("name").equals("emergency")) return layers.getJSONObject(i);
    }
}
