/*
 * Drives MORE → LAYERS through Screen and reads the bridge's /catalog to show that paid switches
 * open the upgrade dialog and change nothing while locked, then take effect once entitled.
 * Entitlement is granted by installing a provider lambda that always answers VERIFIED_ENTITLED.
 * The @After step puts the billing-backed provider back and clears the emergency layer, so the
 * next test starts locked and with no demo alert. settings() folds four values into one
 * space-separated string, so a whole state is checked in a single assertEquals.
 */
package dev.cyvelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** MORE → LAYERS: the layer switches, the alert severities, the demo alert and what a call shows. */
@RunWith(RobolectricTestRunner.class)
public class LayersScreenTest {
    /**
     * Runs after every test, even a failing one; without it the entitled provider and the demo
     * alert would carry into later tests in the same process.
     */
    @After public void relock() {
        Compositor.get(RuntimeEnvironment.getApplication()).layers.emergency.clear();
        Entitlements.installVerifiedProvider(Billing.get(RuntimeEnvironment.getApplication()));
    }

    @Test public void switchesSeveritiesAndCallDisplayAskForTheUpgradeThenChange() throws Exception {
        try (Screen s = new Screen()) {
            s.tap("MORE");
            s.tap("LAYERS");
            s.flip("music");
            s.upgrade();
            s.flip("tests and exercises");
            s.upgrade();
            s.tap("NUMBER");
            s.upgrade();
            // The three locked taps left the defaults in place: music on, test alerts off, a call
            // shows the name, timer on.
            assertEquals("true false name true", settings());
            Entitlements.installVerifiedProvider(() -> Entitlements.Verification.VERIFIED_ENTITLED);
            s.flip("music");
            s.shows("music off");
            s.flip("tests and exercises");
            s.shows("tests and exercises on");
            s.tap("NUMBER");
            s.shows("a call shows the number");
            s.flip("call timer");
            s.shows("call timer off");
            // Compared with the locked check above, each of the four values has flipped.
            assertEquals("false true number false", settings());
        }
    }

    @Test public void tryItPlaysTheDemoAlertOnTheBack() throws Exception {
        try (Screen s = new Screen()) {
            s.tap("MORE");
            s.tap("LAYERS");
            // The demo shows only with automatic states, which are paid.
            s.tap("TRY IT");
            s.upgrade();
            Entitlements.installVerifiedProvider(() -> Entitlements.Verification.VERIFIED_ENTITLED);
            // The mark is the current frame count, so the frame search below only looks at frames
            // sent after the second TRY IT.
            int mark = Bridge.mark();
            s.tap("TRY IT");
            s.shows("a demo tornado alert is on the back");
            // The expected picture comes from the same Layers.Emergency.draw call the app would
            // make, reduced by Bridge.lit so the wire frame and the drawing compare as strings.
            String demo = Bridge.lit(Layers.Emergency.draw("extreme", "TORNADO", 0, 255, true));
            Bridge.frame(mark, f -> Bridge.lit(f.wire).equals(demo));
            String detail = Bridge.call("GET", "/catalog", null, 200).getJSONObject("alerts").getString("detail");
            assertTrue(detail, detail.startsWith("DEMO extreme alert 'TORNADO'"));
        }
    }

    /** The music layer's switch, the test alerts', what a call shows and its timer, as the bridge holds them. */
    private static String settings() throws Exception {
        // If no layer is named music, music stays false; if several are, the last one wins.
        JSONObject catalog = Bridge.call("GET", "/catalog", null, 200);
        boolean music = false;
        for (int i = 0; i < catalog.getJSONArray("layers").length(); i++)
            if (catalog.getJSONArray("layers").getJSONObject(i).getString("name").equals("music"))
                music = catalog.getJSONArray("layers").getJSONObject(i).getBoolean("on");
        JSONObject call = catalog.getJSONObject("call");
        return music + " " + catalog.getJSONObject("alerts").getJSONObject("on").getBoolean("test")
                + " " + call.getString("show") + " " + call.getBoolean("timer");
    }
}
