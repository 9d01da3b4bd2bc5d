/*
 * Decides feature access by passing two pieces of shared static state to the pure policy in
 * evaluate: the debuggable flag that configure sets, and the provider that installVerifiedProvider
 * installs. access, allows and the gesture and advanced helpers all go through evaluate with the
 * current state. Until configure runs, developerBuild stays false, so paid features are judged as
 * in a release build. A provider that throws a RuntimeException or returns null counts as ERROR,
 * which locks paid features but leaves the free ones open.
 */
package dev.cyvelio;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;

/** Decides which features are available: free ones, all in a developer build, or after a verified unlock. */
final class Entitlements {

    enum Feature {
        MANUAL_FACE,
        MANUAL_TOOL,
        BASE_CONTROLS,
        GESTURE_CONTROLS,
        AUTOMATIC_SWITCHING,
        ADVANCED_CONFIGURATION
    }

    enum Verification {
        UNAVAILABLE,
        PENDING,
        NOT_ENTITLED,
        VERIFIED_ENTITLED,
        ERROR
    }

    enum Access {
        FREE,
        DEVELOPER,
        VERIFIED,
        LOCKED
    }

    /** Supplies the current purchase verification. */
    interface VerifiedProvider {
        Verification currentVerification();
    }

    /**
     * Fallback used before any provider is installed, or when null is installed, so verification()
     * never calls a null provider.
     */
    private static final VerifiedProvider UNAVAILABLE = () -> Verification.UNAVAILABLE;
    /**
     * volatile so a provider installed on one thread is seen by checks made on another.
     */
    private static volatile VerifiedProvider provider = UNAVAILABLE;
    private static volatile boolean developerBuild;

    private Entitlements() {}

    static void configure(Context context) {
        if (context == null) return;
        // Only the FLAG_DEBUGGABLE bit is read; when it is set, every non-free feature gets
        // DEVELOPER access whatever the verification.
        developerBuild = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    static void installVerifiedProvider(VerifiedProvider verifiedProvider) {
        provider = verifiedProvider == null ? UNAVAILABLE : verifiedProvider;
    }

    static Verification verification() {
        try {
            Verification result = provider.currentVerification();
            // A null answer is turned into ERROR, which evaluate treats like any other
            // non-entitled state.
            return result == null ? Verification.ERROR : result;
        } catch (RuntimeException e) {
            return Verification.ERROR;
        }
    }

    /** Pure policy: the access to a feature for the given build type and verification. */
    static Access evaluate(Feature feature, boolean debugBuild, Verification verification) {
        if (feature == null) throw new IllegalArgumentException("feature is required");
        return switch (feature) {
            // These three are FREE in any build. Every other feature needs a debug build or
            // VERIFIED_ENTITLED, so PENDING, NOT_ENTITLED, ERROR and UNAVAILABLE all give LOCKED.
            case MANUAL_FACE, MANUAL_TOOL, BASE_CONTROLS -> Access.FREE;
            default -> debugBuild
                    ? Access.DEVELOPER
                    : verification == Verification.VERIFIED_ENTITLED ? Access.VERIFIED : Access.LOCKED;
        };
    }

    static Access access(Feature feature) {
        return evaluate(feature, developerBuild, verification());
    }

    static boolean allows(Feature feature) {
        // FREE, DEVELOPER and VERIFIED all allow; only LOCKED denies.
        return access(feature) != Access.LOCKED;
    }

    static boolean hasAdvanced() {
        return allows(Feature.ADVANCED_CONFIGURATION);
    }

    static boolean gesturesAllowed() {
        return allows(Feature.GESTURE_CONTROLS);
    }

    static void requireGestures() {
        if (!gesturesAllowed()) {
            throw new SecurityException("PRO_REQUIRED: unlock Advanced to use shake, double tap and tilt controls. Manual face selection and tool buttons remain free.");
        }
    }

    /** The preferences are ignored: no persisted state can grant an entitlement. */
    static boolean hasAdvanced(SharedPreferences ignored) {
        return hasAdvanced();
    }

    static boolean isDeveloperBuild() {
        return developerBuild;
    }

    static String statusMessage() {
        if (developerBuild) return "Developer build: all features available for testing.";
        // Reached only in a non-debuggable build. The switch has no default, so adding a
        // Verification constant needs a new case here.
        return switch (verification()) {
            case VERIFIED_ENTITLED -> "Advanced features unlocked.";
            case PENDING -> "Purchase verification pending. Manual faces and tools remain available.";
            case NOT_ENTITLED -> "Manual faces and tools are free. Advanced features require an unlock.";
            case ERROR -> "Could not verify the unlock. Manual faces and tools remain available.";
            case UNAVAILABLE -> "Purchases are not available in this build. Manual faces and tools are free.";
        };
    }
}
