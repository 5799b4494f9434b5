package app.grib;

/**
 * Sailing arithmetic for the routing, the road book and the map readout.
 */
public class MathUtil {

    /**
     * The tack a boat sails on: 1 (port) when the wind comes over the port side, that is when the
     * wind direction lies to the left of the course, else 0 (starboard).
     */
    public static int computeTack(double cog, double twd) {
        double relative = ((twd - cog) % 360 + 540) % 360 - 180;
        return relative < 0 ? 1 : 0;
    }
}
