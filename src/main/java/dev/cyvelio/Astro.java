package dev.cyvelio;

/**
 * On-device sun and moon math: sunrise and sunset times and moon phase,
 * deterministic in location and UTC time.
 */
final class Astro {

    private static final double MS_PER_DAY = 86_400_000.0;
    private static final double SYNODIC_DAYS = 29.530588853;
    // A known new moon: 2000-01-06 18:14 UTC.
    private static final double NEW_MOON_JD = 2451550.26;
    /**
     * Julian day at epoch millisecond 0.
     */
    private static final double EPOCH_JD = 2440587.5;

    private Astro() {
    }

    static double julianDay(long epochMs) {
        // Epoch 0 gives 2440587.5; one day later gives 2440588.5.
        return epochMs / MS_PER_DAY + EPOCH_JD;
    }

    static long epochMs(double julianDay) {
        return Math.round((julianDay - EPOCH_JD) * MS_PER_DAY);
    }

    /** Moon phase in [0, 1): 0 and 1 are new, 0.5 is full. */
    static double moonPhase(long epochMs) {
        double cycles = (julianDay(epochMs) - NEW_MOON_JD) / SYNODIC_DAYS;
        // floor keeps the result in [0, 1) even before the reference new moon; -0.25 cycles gives
        // 0.75.
        return cycles - Math.floor(cycles);
    }

    /** Illuminated fraction in [0, 1]. */
    static double moonLit(long epochMs) {
        // Phase 0.5 gives (1 − cos π)/2 = 1; phase 0.25 gives 0.5.
        return (1.0 - Math.cos(moonPhase(epochMs) * 2.0 * Math.PI)) / 2.0;
    }

    /** {sunrise, sunset} epoch-ms for the day containing the given noon,
     * or null for polar day/night. */
    static long[] sunTimes(double latitude, double longitude, long localNoonMs) {
        // Day number counted from J2000 (JD 2451545.0).
        double n = Math.round(julianDay(localNoonMs) - 2451545.0 + 0.0008);
        double jStar = n - longitude / 360.0;
        double m = Math.toRadians((357.5291 + 0.98560028 * jStar) % 360);
        double c = 1.9148 * Math.sin(m) + 0.02 * Math.sin(2 * m) + 0.0003 * Math.sin(3 * m);
        double lambda = Math.toRadians((Math.toDegrees(m) + c + 180 + 102.9372) % 360);
        double jTransit = 2451545.0 + jStar + 0.0053 * Math.sin(m) - 0.0069 * Math.sin(2 * lambda);
        double decl = Math.asin(Math.sin(lambda) * Math.sin(Math.toRadians(23.4397)));
        double lat = Math.toRadians(latitude);
        double cosHa = (Math.sin(Math.toRadians(-0.833)) - Math.sin(lat) * Math.sin(decl))
                / (Math.cos(lat) * Math.cos(decl));
        // Outside [-1, 1] the sun never reaches the -0.833° sunrise altitude that day, so there is
        // no rise or set.
        if (cosHa < -1 || cosHa > 1) return null;
        // Hour angle as a fraction of a day, added to and subtracted from the transit time.
        double hourAngle = Math.toDegrees(Math.acos(cosHa)) / 360.0;
        return new long[]{
                epochMs(jTransit - hourAngle),
                epochMs(jTransit + hourAngle),
        };
    }
}
