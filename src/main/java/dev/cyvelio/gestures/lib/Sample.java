package dev.cyvelio.gestures.lib;

/**
 * One reading from one sensor: when it was taken, which sensor, and up to four values.
 */
public final class Sample {

    // Sensor names as written to disk; a kind is an index into this array.
    public static final String[] NAMES = {"lin", "acc", "gyr", "grv", "rot"};

    public static final int LIN = 0;
    public static final int ACC = 1;
    public static final int GYR = 2;
    public static final int GRV = 3;
    public static final int ROT = 4;
    public static final int KINDS = 5;

    /** Milliseconds since recording began. */
    public final long t;
    public final int kind;
    public final double x, y, z;
    /** Fourth quaternion component, or 0 when the sensor has none. */
    public final double w;

    public Sample(long t, int kind, double x, double y, double z, double w) {
        this.t = t;
        this.kind = kind;
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
    }

    /**
     * For sensors without a fourth component, w is 0.
     */
    public Sample(long t, int kind, double x, double y, double z) {
        this(t, kind, x, y, z, 0.0);
    }

    /**
     * Length of x, y and z only; w is ignored.
     */
    public double magnitude() {
        return Math.sqrt(x * x + y * y + z * z);
    }

    /**
     * The match is exact and case-sensitive. -1 means unknown, and Recording.read drops such
     * lines.
     */
    public static int kindOf(String name) {
        for (int i = 0; i < NAMES.length; i++) if (NAMES[i].equals(name)) return i;
        return -1;
    }
}
