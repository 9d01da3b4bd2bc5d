/*
 * Checks that the charging and music layers take over the back, with Advanced unlocked for the
 * whole test. First a sticky battery broadcast is sent, and the next frame is compared with what
 * layers.charging draws itself. Then a playing media session is added, and the next frame is
 * compared with layers.music. lit reduces a frame to '#' and '.' over a given number of 13-cell
 * rows. The @After method reinstalls the Billing provider.
 */
package dev.cyvelio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.BatteryManager;
import android.os.SystemClock;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The charging and music layers, from the battery broadcast and the phone's media sessions. */
@RunWith(RobolectricTestRunner.class)
public class ChargingAndMusicLayersTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Store store = new Store(app);

    /**
     * Runs after every test, including failed ones, so the unlock never carries over.
     */
    @After public void lock() { Entitlements.installVerifiedProvider(Billing.get(app)); }

    @Test public void pluggingInShowsTheChargeAndASongTakesOver() throws Exception {
        Entitlements.installVerifiedProvider(() -> Entitlements.Verification.VERIFIED_ENTITLED);
        try (Bridge bridge = Bridge.fresh()) {
            Layers layers = Compositor.get(app).layers;
            int mark = Bridge.mark();
            // Plugged into AC at 57 out of 100 and charging; sticky, so later registrations still
            // receive it.
            app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                    .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC)
                    .putExtra(BatteryManager.EXTRA_LEVEL, 57).putExtra(BatteryManager.EXTRA_SCALE, 100)
                    .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
            // Lets the broadcast be delivered before the expected charging frame is drawn.
            Bridge.idle();
            // 13 rows of 13 cells is all 169, so the charging frame is compared whole.
            String charging = lit(layers.charging.frame(SystemClock.elapsedRealtime(), store.faceBrightness()), 13);
            Bridge.frame(mark, f -> lit(f.wire, 13).equals(charging));

            // A session whose controller reports a package, the title "HI" and playback at
            // position 0 with speed 1.
            MediaController player = new MediaSession(app, "player").getController();
            shadowOf(player).setPackageName("com.example.player");
            shadowOf(player).setMetadata(new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, "HI").build());
            shadowOf(player).setPlaybackState(new PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 0, 1).build());
            mark = Bridge.mark();
            // Adding the controller to the session manager is what the app sees as a new player.
            shadowOf(app.getSystemService(MediaSessionManager.class)).addController(player);
            // The play sign and the song's name; the bars under them move with the sound.
            String music = lit(layers.music.frame(SystemClock.elapsedRealtime(), store.faceBrightness()), 8);
            Bridge.frame(mark, f -> lit(f.wire, 8).equals(music));
        }
    }

    /**
     * Reads rows × 13 levels from the start of the array; any level above 0 counts as lit.
     */
    private static String lit(int[] levels, int rows) {
        StringBuilder cells = new StringBuilder();
        for (int i = 0; i < rows * 13; i++) cells.append(levels[i] > 0 ? '#' : '.');
        return cells.toString();
    }
}
