/*
 * Each test walks from MORE into one screen with Screen's taps and typing, then checks the effect
 * by reading one key of the bridge's /layers reply through layers(). Paid actions are tried locked
 * first and must open the upgrade dialog. They are then repeated after a provider that always
 * answers entitled is installed. The @After step restores the billing-backed provider.
 */
package dev.cyvelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** MORE → ANIMATIONS, GAMES and QUICK TOOLS, MOMENTS and RULES, as a user taps them. */
@RunWith(RobolectricTestRunner.class)
public class MoreScreensTest {
    @After public void lock() {
        Entitlements.installVerifiedProvider(Billing.get(RuntimeEnvironment.getApplication()));
    }

    @Test public void animationsPlayTheShowreelRunsAndAMessageScrolls() throws Exception {
        try (Screen s = new Screen()) {
            s.tap("MORE");
            s.tap("ANIMATIONS");
            // The heading counts the entries in Animations.CURATED.
            s.shows("ANIMATIONS / " + Animations.CURATED.length);
            s.tap("pulse");
            assertEquals("animate:pulse", layers("playing"));
            s.tap("SHOWREEL");
            assertEquals("showreel", layers("playing"));
            // With the message field still empty, SEND is refused with a prompt and nothing new
            // plays.
            s.tap("SEND");
            s.shows("type a message first");
            s.type(0, "HELLO");
            // LOOP is set before sending; only the playing key is checked afterwards.
            s.tap("LOOP");
            s.tap("SEND");
            s.shows("sent");
            assertEquals("text:HELLO", layers("playing"));
        }
    }

    @Test public void aGameRollsWithTheToolEditorsSecondDieAndAQuickToolBecomesTheFace() throws Exception {
        try (Screen s = new Screen()) {
            s.tap("MORE");
            s.tap("GAMES");
            s.tap("DICE");
            s.shows("Shake the phone to throw it.");
            assertEquals("dice", layers("primary"));
            // The editor's second die must be saved before ROLL uses it.
            s.tap("Add die");
            s.tap("Save tool settings");
            s.tap("ROLL");
            // (?s) lets .* cross line breaks, so this asks for some line that is exactly one
            // digit, " + ", one digit, such as "3 + 5", which is the two-die roll.
            assertTrue(s.text(), s.text().matches("(?s).*\n\\d \\+ \\d\n.*"));
            s.tap("QUICK TOOLS");
            s.tap("Stopwatch");
            s.shows("face: Stopwatch");
            assertEquals("stopwatch", layers("primary"));
        }
    }

    @Test public void aMomentPreviewsAndIsAssignedOnceUnlocked() throws Exception {
        try (Screen s = new Screen()) {
            s.tap("MORE");
            s.tap("MOMENTS");
            // Previewing a moment needs no payment, so this plays straight away.
            s.tap("done");
            assertEquals("event:done", layers("playing"));
            // pick counts shown drop-downs from zero, so this index is the drop-down after
            // Store.EVENTS.length others, which the test treats as the charging one.
            int charging = Store.EVENTS.length;
            s.pick(charging, "pulse");
            s.upgrade();
            Entitlements.installVerifiedProvider(() -> Entitlements.Verification.VERIFIED_ENTITLED);
            s.pick(charging, "pulse");
            s.shows("charging = pulse");
            s.tap("charging");
            assertEquals("event:charging", layers("playing"));
        }
    }

    @Test public void aRuleIsAddedOnceUnlockedPlaysAndIsRemoved() throws Exception {
        try (Screen s = new Screen()) {
            s.tap("MORE");
            s.tap("RULES");
            s.type(0, "standup");
            s.type(1, "com.slack");
            // The first drop-down on RULES picks the animation the rule plays.
            s.pick(0, "pulse");
            s.tap("ADD");
            s.upgrade();
            Entitlements.installVerifiedProvider(() -> Entitlements.Verification.VERIFIED_ENTITLED);
            s.tap("ADD");
            s.shows("added standup");
            s.shows("RULES / 1");
            s.shows("com.slack");
            s.tap("standup");
            s.shows("playing pulse");
            assertEquals("play:anim:pulse", layers("playing"));
            // Three parents up from the label is the rule's row, and its third child is the remove
            // control; a layout change here breaks this lookup.
            ViewGroup row = (ViewGroup) s.find("standup").getParent().getParent().getParent();
            row.getChildAt(2).performClick();
            // The first click only arms the removal; the second one removes the rule.
            s.shows("tap again to remove standup");
            row.getChildAt(2).performClick();
            s.shows("removed standup");
            // With the only rule gone, the list shows its empty-state text.
            s.shows("none - the people are all the rules there are");
        }
    }

    private static String layers(String key) throws Exception {
        return Bridge.call("GET", "/layers", null, 200).getString(key);
    }
}
