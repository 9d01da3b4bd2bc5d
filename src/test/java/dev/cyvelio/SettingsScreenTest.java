/*
 * Drives the settings screen with Screen taps and checks each result twice: in the visible text
 * and in the JSON the bridge serves at /catalog and /v1/preferences. Each test opens its own
 * Screen in try-with-resources and reaches the page through settings(). The paid-feature test
 * swaps the entitlement provider, so relock() puts the billing-backed one back after every test.
 */
package dev.cyvelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** MORE → SETTINGS: the free display controls, the purchase offer, and the paid Advanced, interruptions and hold. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
    /**
     * Runs after each test, even a failed one, so a VERIFIED_ENTITLED provider installed by one
     * test never carries into the next; the purchase test expects pro to be false.
     */
    @After public void relock() { Entitlements.installVerifiedProvider(Billing.get(RuntimeEnvironment.getApplication())); }

    @Test public void brightnessFaceOnScreenAndNightClockAreFree() throws Exception {
        try (Screen s = settings()) {
            s.tap("DIM");
            s.tap("VERY DIM");
            s.flip("show the face");
            s.tap("USE NIGHT CLOCK");
            s.shows("face: Night Clock");
            // The second tap must not clear the first: both buttons are expected to stay selected
            // at once.
            assertTrue(s.find("DIM").isSelected() && s.find("VERY DIM").isSelected());
            JSONObject catalog = catalog();
            // Joins four catalog fields into one string so a failure shows them all together:
            // faceBrightness 64, nightWire 16, primaryOnScreen false after the face switch is
            // flipped, and primary night after the night clock is chosen.
            assertEquals("64 16 false night", catalog.getInt("faceBrightness") + " " + catalog.getInt("nightWire")
                    + " " + catalog.getBoolean("primaryOnScreen") + " " + catalog.getString("primary"));
        }
    }

    @Test public void withoutABillingProductPurchasesAreUnavailableAndStayLocked() throws Exception {
        try (Screen s = settings()) {
            s.shows("Google Play purchases are not configured in this build.");
            assertFalse(s.find("BUY UPGRADE").isEnabled());
            // Restore must change nothing here: the same not-configured message is expected again
            // afterwards.
            s.tap("RESTORE PURCHASES");
            s.shows("Google Play purchases are not configured in this build.");
            s.shows("ADVANCED · UPGRADE REQUIRED TO SAVE");
            JSONObject catalog = catalog();
            assertFalse(catalog.getBoolean("pro"));
            assertEquals("Purchases are not available in this build. Manual faces and tools are free.", catalog.getString("entitlement"));
        }
    }

    /**
     * Each paid control is first tried while locked, with s.upgrade() after each try; the same
     * controls are then used again once entitled, and their saved values are read back from the
     * bridge.
     */
    @Test public void advancedInterruptionsAndHoldAskForTheUpgradeThenSave() throws Exception {
        try (Screen s = settings()) {
            s.tap("Save battery level");
            s.upgrade();
            s.flip("notification");
            s.upgrade();
            s.tap("15S");
            s.upgrade();
            Entitlements.installVerifiedProvider(() -> Entitlements.Verification.VERIFIED_ENTITLED);
            // REFRESH redraws the page after the provider swap, before the UPGRADE REQUIRED labels
            // are checked.
            s.tap("REFRESH");
            assertFalse(s.text().contains("UPGRADE REQUIRED"));
            // Going by the buttons tapped after each, field 0 holds the battery level and field 1
            // the schedule time.
            s.type(0, "30");
            s.tap("Save battery level");
            s.shows("Advanced settings saved");
            s.flip("notification");
            s.shows("notification stays under the face");
            s.type(1, "21:30");
            s.tap("Save schedule for all faces");
            s.shows("Advanced settings saved");
            s.tap("15S");
            s.shows("hold 15 seconds");
            // /v1/preferences holds the battery level and the per-state schedules; /catalog holds
            // the interruption switch and the hold time.
            JSONObject preferences = Bridge.call("GET", "/v1/preferences", null, 200), catalog = catalog();
            JSONObject charging = null;
            // Keeps the state whose id is charging; if no state has that id, charging stays null
            // and the assert below throws a NullPointerException.
            for (int i = 0; i < preferences.getJSONArray("states").length(); i++)
                if (preferences.getJSONArray("states").getJSONObject(i).getString("id").equals("charging"))
                    charging = preferences.getJSONArray("states").getJSONObject(i);
            // 1290 is the typed 21:30 as minutes (21 × 60 + 30); notification reads false after
            // the flip, and holdSeconds reads 15 after the 15S tap.
            assertEquals("30 1290 false 15", preferences.getInt("lowBatteryLevel") + " "
                    + charging.getJSONObject("baseSchedule").getInt("from") + " "
                    + catalog.getJSONObject("interrupts").getBoolean("notification") + " " + catalog.getInt("holdSeconds"));
        }
    }

    /**
     * Every Screen starts on the main page, so this helper goes MORE then SETTINGS; the caller
     * owns the returned Screen and closes it.
     */
    private static Screen settings() throws Exception {
        Screen s = new Screen();
        s.tap("MORE");
        s.tap("SETTINGS");
        return s;
    }

    private static JSONObject catalog() throws Exception { return Bridge.call("GET", "/catalog", null, 200); }
}
