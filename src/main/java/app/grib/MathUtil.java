package app.grib;

import net.sourceforge.jgrib.GribRecord;

/**
 * Sailing arithmetic for the routing, the road book and the map readout.
 */
public class MathUtil {

    /**
     * The tack a boat sails on: 1 (port) when the wind comes over the port side, that is when the
     * wind direction lies to the left of the course, else 0 (starboard).
     */
    public static int computeTack(double cog, double twd) {
        // Signed angle from course to wind in -180..180; the + 540 keeps the dividend positive
        // against Java's signed %. Example: cog 350, twd 10 gives -340 → 200 → 20, so starboard.
        double relative = ((twd - cog) % 360 + 540) % 360 - 180;
        return relative < 0 ? 1 : 0;
    }

    /**
     * The wind at a point and time from the u and v records before and after it (m/s), on the
     * grid whose [lon, lat] coordinates the records give: bilinear between the four grid points
     * around it, then linear in time unless interpolateTime is false. Returns {u, v, speed in
     * knots scaled by percent, direction the wind comes from in degrees}.
     */
    public double[] getWind(double lat, double lon, long t, double[] grid, long tPrev, long tNext,
                            GribRecord uPrev, GribRecord vPrev, GribRecord uNext, GribRecord vNext,
                            double percent, boolean interpolateTime) {
        if (grid == null || uPrev == null || vPrev == null) {
            return new double[]{0, 0, 0, 0};
        }
        int nx = uPrev.getGDS().getGridNX();
        int ny = uPrev.getGDS().getGridNY();
        // The longitude step, from the first two [lon, lat] pairs; normalizing keeps it positive
        // across 0°/360°.
        double dx = GeoMath.normalizeDegrees360(grid[2] - grid[0]);
        double col = GeoMath.normalizeDegrees360(lon - grid[0]) / dx;
        // grid[2 * nx + 1] is the latitude of the first point of the second row, so the divisor is
        // the signed row step.
        double row = (lat - grid[1]) / (grid[2 * nx + 1] - grid[1]);
        // Clamping keeps points off the grid on the edge values instead of indexing outside the
        // arrays.
        col = Math.max(0, Math.min(nx - 1, col));
        row = Math.max(0, Math.min(ny - 1, row));
        // Only with both next records and tNext after tPrev; t before tPrev gives weight below 0,
        // which is not applied, and t after tNext extrapolates.
        double weight = interpolateTime && uNext != null && vNext != null && tNext > tPrev ? (double) (t - tPrev) / (tNext - tPrev) : 0;
        double u = bilinear(uPrev.getValues(), nx, row, col);
        double v = bilinear(vPrev.getValues(), nx, row, col);
        if (weight > 0) {
            u += (bilinear(uNext.getValues(), nx, row, col) - u) * weight;
            v += (bilinear(vNext.getValues(), nx, row, col) - v) * weight;
        }
        // m/s to knots is times 3600/1852: 10 m/s is about 19.4 kn, 9.7 kn at percent 50.
        double speed = Math.sqrt(u * u + v * v) * 3600.0 / 1852.0 * percent / 100.0;
        // Negated components give where the wind comes from: u 0, v -5 (blowing south) gives 0°,
        // north.
        double direction = GeoMath.normalizeDegrees360(Math.toDegrees(Math.atan2(-u, -v)));
        return new double[]{u, v, speed, direction};
    }

    private static double bilinear(float[] values, int nx, double row, double col) {
        int r0 = (int) Math.floor(row);
        int c0 = (int) Math.floor(col);
        // values.length / nx is the row count; r1 and c1 stop at the last row and column, so edge
        // points reuse their own values.
        int r1 = Math.min(r0 + 1, values.length / nx - 1);
        int c1 = Math.min(c0 + 1, nx - 1);
        double fr = row - r0;
        double fc = col - c0;
        double top = values[r0 * nx + c0] + (values[r0 * nx + c1] - values[r0 * nx + c0]) * fc;
        double bottom = values[r1 * nx + c0] + (values[r1 * nx + c1] - values[r1 * nx + c0]) * fc;
        return top + (bottom - top) * fr;
    }
}
