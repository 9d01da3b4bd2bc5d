/*
 * Turns the screen off, waits for GET /layers to show nothing, then binds the date toy through
 * ToyManagerStandIn and waits for a frame on the toy channel that equals the date face drawn at
 * that frame's time. The Bridge is fresh for the test and closed with it, and the toy is unbound
 * in a finally block.
 */
package dev.cyvelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.PowerManager;

import dev.cyvelio.stubs.ToyManagerStandIn;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A Glyph Toy bound by the toy manager while the screen is off. */
@RunWith(RobolectricTestRunner.class)
public class GlyphToyTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test public void withTheScreenOffOnlyTheBoundToyDrawsAndItsFaceIsTaken() throws Exception {
        try (Bridge bridge = Bridge.fresh()) {
            // Marking the device as not interactive and sending SCREEN_OFF makes the app see the
            // screen as off.
            shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
            app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
            Bridge.idle();
            // Polls every 20 ms and fails after 5 seconds if the back is still showing something.
            for (long until = System.currentTimeMillis() + 5000; !layers().getString("showing").equals("nothing"); Thread.sleep(20))
                assertTrue("the back stays lit with the screen off and no toy bound", System.currentTimeMillis() < until);

            // The mark keeps frames sent before the bind from counting.
            int mark = Bridge.mark();
            ToyManagerStandIn toys = new ToyManagerStandIn(app).bind("date");
            try {
                Store store = new Store(app);
                // Only a toy channel frame whose lit cells equal the date face at its own time
                // counts.
                Bridge.frame(mark, f -> f.channel.equals("toy") && Bridge.lit(f.wire).equals(
                        Bridge.lit(Faces.frame(app, store, "date", store.faceBrightness(), f.at, false))));
                JSONObject shown = layers();
                assertEquals("date", shown.getString("primary"));
                // The primary face is taken over by the toy while it is bound.
                assertTrue(shown.getBoolean("toyBound"));
            } finally {
                toys.unbind();
            }
        }
    }

    private static JSONObject layers() throws Exception { return Bridge.call("GET", "/layers", null, 200); }
}
