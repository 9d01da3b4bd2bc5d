/*
 * Reads the battery level, plug state and charge status from Android's sticky battery broadcast,
 * then charging and discharge estimates and the saver flag from BatteryManager and PowerManager,
 * and turns them into one uppercase sentence. read gathers each source in its own try block,
 * falling back to -1 or unknown when a source is missing or throws, and describe chooses the
 * wording, saying an estimate is unavailable rather than guessing one. level and percentage handle
 * the numeric edge cases.
 */
package dev.cyvelio;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.PowerManager;

import java.time.Duration;

/** Defensive, speakable battery details. */
final class BatteryDetails {

    private BatteryDetails() {
    }

    /** Speakable percentage; unavailable data is said plainly, never inferred. */
    static String percentage(int percent) {
        // -1 or 101 gives "BATTERY LEVEL UNAVAILABLE", while 0 gives "0%".
        return percent < 0 || percent > 100
                ? "BATTERY LEVEL UNAVAILABLE"
                : percent + "%";
    }

    /** Normalize Android's percentage extras without inventing a reading. */
    static int level(int rawLevel, int scale) {
        // 150 of 200 gives 75; a negative level, a scale of zero or less, or a level above the
        // scale gives -1.
        return rawLevel < 0 || scale <= 0 || rawLevel > scale
                ? -1
                : (int) Math.round(rawLevel * 100.0 / scale);
    }

    /** Natural-language battery status with only honest estimates or gaps. */
    static String describe(
            int percent,
            boolean plugged,
            int status,
            long chargeMillis,
            long dischargeMillis,
            boolean saver) {
        // When plugged, the checks run in order: full (by status or at 100%), paused, any other
        // status that is not charging, then charging with or without an estimate. Saver is
        // mentioned only when unplugged, as in "80% ABOUT <span> LEFT BATTERY SAVER ON".
        String base = percentage(percent);
        if (plugged) {
            if (status == BatteryManager.BATTERY_STATUS_FULL || percent == 100) {
                return base + " FULL";
            }
            if (status == BatteryManager.BATTERY_STATUS_NOT_CHARGING
                    || status == BatteryManager.BATTERY_STATUS_DISCHARGING) {
                return base + " CHARGING PAUSED";
            }
            if (status != BatteryManager.BATTERY_STATUS_CHARGING) {
                return base + " PLUGGED IN TIME ESTIMATE UNAVAILABLE";
            }
            return base + (chargeMillis > 0
                    ? " CHARGING FULL IN ABOUT " + Faces.span(chargeMillis)
                    : " CHARGING TIME ESTIMATE UNAVAILABLE");
        }
        return base
                + (dischargeMillis > 0
                ? " ABOUT " + Faces.span(dischargeMillis) + " LEFT"
                : " TIME ESTIMATE UNAVAILABLE")
                + (saver ? " BATTERY SAVER ON" : "");
    }

    static String read(Context context) {
        if (context == null) {
            return describe(-1, false,
                    BatteryManager.BATTERY_STATUS_UNKNOWN, -1, -1, false);
        }
        int level = -1;
        int status = BatteryManager.BATTERY_STATUS_UNKNOWN;
        boolean plugged = false;
        try {
            // A null receiver returns the last sticky battery intent without registering anything.
            Intent battery = context.registerReceiver(
                    null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (battery != null) {
                level = level(
                        battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1),
                        battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1));
                int pluggedSources = battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
                // EXTRA_PLUGGED holds source flags, so any nonzero value counts as plugged.
                plugged = pluggedSources != 0;
                status = battery.getIntExtra(
                        BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
            }
        } catch (RuntimeException ignored) {
        }

        boolean saver = false;
        long chargeMillis = -1;
        long dischargeMillis = -1;
        try {
            BatteryManager battery = context.getSystemService(BatteryManager.class);
            if (battery != null) {
                // When the broadcast gave no status, isCharging fills in both plug state and
                // status.
                if (status == BatteryManager.BATTERY_STATUS_UNKNOWN && battery.isCharging()) {
                    plugged = true;
                    status = BatteryManager.BATTERY_STATUS_CHARGING;
                }
                if (plugged && status == BatteryManager.BATTERY_STATUS_CHARGING) {
                    // The estimate is requested only while charging; a negative result becomes
                    // "time estimate unavailable" in describe.
                    chargeMillis = battery.computeChargeTimeRemaining();
                }
            }
        } catch (RuntimeException ignored) {
        }

        try {
            PowerManager power = context.getSystemService(PowerManager.class);
            if (power != null) {
                // Read in its own try, so a failure here still allows the discharge prediction.
                try {
                    saver = power.isPowerSaveMode();
                } catch (RuntimeException ignored) {
                }
                if (!plugged) {
                    Duration estimate = power.getBatteryDischargePrediction();
                    // The prediction may be null, which leaves -1 and so reads as unavailable.
                    if (estimate != null) dischargeMillis = estimate.toMillis();
                }
            }
        } catch (RuntimeException ignored) {
        }
        return describe(level, plugged, status, chargeMillis, dischargeMillis, saver);
    }
}
