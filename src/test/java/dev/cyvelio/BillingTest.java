/*
 * Checks what a new install sees when billing is not configured. Purchases report as unavailable
 * and verification as UNAVAILABLE. The free manual face stays allowed, while pro and gestures stay
 * locked until a provider reporting VERIFIED_ENTITLED is installed. The billing provider is
 * reinstalled afterwards.
 */
package dev.cyvelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    @Test
    public void aNewInstallReportsPurchasesUnavailableAndKeepsPaidFeaturesLocked() {
        Store store = new Store(RuntimeEnvironment.getApplication());
        Billing billing = Billing.get(RuntimeEnvironment.getApplication());
        billing.restore();
        // Running the main looper lets any work that restore() queued there finish before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(billing.configured());
        assertFalse(billing.canBuy());
        assertTrue(billing.message(), billing.message().contains("not configured"));
        assertEquals(Entitlements.Verification.UNAVAILABLE, Entitlements.verification());
        assertTrue(Entitlements.allows(Entitlements.Feature.MANUAL_FACE));
        assertFalse(store.pro());
        try {
            // Locked gestures throw SecurityException with a PRO_REQUIRED message instead of
            // returning false.
            Entitlements.requireGestures();
            fail("gestures are paid");
        } catch (SecurityException expected) {
            assertTrue(expected.getMessage().startsWith("PRO_REQUIRED"));
        }
        // Only the test's own provider unlocks.
        Entitlements.installVerifiedProvider(() -> Entitlements.Verification.VERIFIED_ENTITLED);
        try {
            assertTrue(store.pro());
            assertTrue(Entitlements.gesturesAllowed());
        } finally {
            // Reinstalling billing in finally keeps the unlock from reaching later tests in the
            // same sandbox, even when an assertion fails.
            Entitlements.installVerifiedProvider(billing);
        }
    }
}
