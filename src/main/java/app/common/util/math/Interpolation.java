package app.common.util.math;

/**
 * The small formulas MapCenterOverlay uses for its bilinear wind interpolation.
 */
public class Interpolation {

    /** Linear interpolation from base: (a - b) * t + base. */
    public static double interpolate(double a, double b, double t, double base) {
        // Mind the order: a - b is scaled, then base is added, so interpolate(a, b, t, b) gives b
        // + (a - b) * t.
        return (a - b) * t + base;
    }

    /** sqrt(x * y + z): with (v, v, u * u) the length of the vector (u, v). */
    public static double magnitude(double x, double y, double z) {
        return Math.sqrt(x * y + z);
    }
}
