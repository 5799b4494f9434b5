package app.grib;

import android.graphics.Color;

/**
 * Wind units and colours for the map readout, the meteogram and the road book. Speed units
 * (preference unit_wind_speed): 0 m/s, 1 knots, 2 km/h, 3 Beaufort. Direction units
 * (unit_wind_direction): 0 compass point, 1 degrees.
 */
public class WindUnits {

    public static final String[] COMPASS_POINTS = {"N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE",
            "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW"};

    /** Beaufort force from knots: the upper limit of each force. */
    public static final int[] BEAUFORT_KNOTS = {1, 3, 6, 10, 16, 21, 27, 33, 40, 47, 55, 63};

    public static String windSpeedUnitName(int unit) {
        switch (unit) {
            case 0: return " m/s";
            case 2: return " km/h";
            case 3: return " Bft";
            default: return " kn";
        }
    }

    public static double convertWindSpeed(double knots, int unit) {
        switch (unit) {
            // 1 kn is 1852 m per 3600 s, so 10 kn is about 5.1 m/s.
            case 0: return knots * 1852.0 / 3600.0;
            case 2: return knots * 1.852;
            case 3: return beaufort(knots);
            default: return knots;
        }
    }

    public static int convertWindSpeed(int knots, int unit) {
        // Beaufort is already whole; the other units are rounded to the nearest integer.
        return (int) Math.round(convertWindSpeed((double) knots, unit));
    }

    public static int beaufort(double knots) {
        int force = 0;
        // The force is the count of limits at or below the speed: 12 kn passes 1, 3, 6 and 10, so
        // force 4; 63 kn and above gives 12.
        while (force < BEAUFORT_KNOTS.length && knots >= BEAUFORT_KNOTS[force]) {
            force++;
        }
        return force;
    }

    public static String formatWindDirection(int degrees, int unit) {
        // Any unit other than 0 gives degrees, right-aligned in three characters.
        return unit == 0 ? compassPoint(degrees) : String.format("%3d°", degrees);
    }

    /** The nearest of the 16 compass points, N to NNW. */
    public static String compassPoint(int degrees) {
        // Java's % keeps the sign, so adding 360 first maps -10 to 350.
        int normalized = ((degrees % 360) + 360) % 360;
        // % 16 folds values rounding up to 16 back to N: 350 / 22.5 = 15.6 rounds to 16, giving N.
        return COMPASS_POINTS[(int) Math.round(normalized / 22.5) % 16];
    }

    /**
     * Wind at a point of a 1° grid from its four surrounding grid points, south-west, south-east,
     * north-west and north-east (speeds in knots, directions in degrees), weighted by the point's
     * fractional latitude and longitude. The speed is the weighted speed; the direction is that
     * of the weighted wind vectors. Returns {knots, degrees}.
     */
    public static double[] interpolateWind(float lat, float lon, double speedSW, double speedSE, double speedNW,
                                           double speedNE, double dirSW, double dirSE, double dirNW, double dirNE) {
        double fx = lon - Math.floor(lon);
        double fy = lat - Math.floor(lat);
        // The weights sum to 1; fx 0.25 and fy 0.5 give 0.375, 0.125, 0.375, 0.125.
        double[] weights = {(1 - fx) * (1 - fy), fx * (1 - fy), (1 - fx) * fy, fx * fy};
        double[] speeds = {speedSW, speedSE, speedNW, speedNE};
        double[] directions = {dirSW, dirSE, dirNW, dirNE};
        double speed = 0, east = 0, north = 0;
        for (int i = 0; i < 4; i++) {
            speed += weights[i] * speeds[i];
            // Compass degrees, so sin gives the east part and cos the north; atan2(east, north)
            // turns them back to degrees from north. The speed is the plain weighted mean, not the
            // vector length.
            east += weights[i] * speeds[i] * Math.sin(Math.toRadians(directions[i]));
            north += weights[i] * speeds[i] * Math.cos(Math.toRadians(directions[i]));
        }
        double direction = (Math.toDegrees(Math.atan2(east, north)) + 360) % 360;
        return new double[] {speed, direction};
    }

    /** Colour of a wind speed in m/s: light blue in a calm, through green and yellow, to red and purple in a storm. */
    public static int windSpeedColor(int metresPerSecond) {
        int[] limits = {2, 4, 6, 8, 11, 14, 17, 21, 25};
        int[] colors = {0xFFB3E5FC, 0xFF81D4FA, 0xFF4FC3F7, 0xFF66BB6A, 0xFFD4E157, 0xFFFFEE58, 0xFFFFA726,
                0xFFEF5350, 0xFFC62828, 0xFF8E24AA};
        int i = 0;
        // Each limit is the first speed of the next colour, so 9 limits give 10 colours, with 25
        // m/s and above purple.
        while (i < limits.length && metresPerSecond >= limits[i]) {
            i++;
        }
        return colors[i];
    }

    /** Grey for a cloud cover in percent: white when clear, darker as it covers. */
    public static int cloudColor(int percent) {
        // 50% gives 255 - 64 = 191, and full cover gives 127.
        int level = 255 - Math.max(0, Math.min(100, percent)) * 128 / 100;
        return Color.rgb(level, level, level);
    }

    /** Blue for a precipitation in mm/h, deeper as it rains harder. */
    public static int precipitationColor(int millimetresPerHour) {
        int level = Math.max(0, Math.min(10, millimetresPerHour));
        return Color.rgb(200 - level * 18, 220 - level * 14, 255);
    }

    /** Blue when cold, green around 15 °C, red when hot. */
    public static int temperatureColor(int celsius) {
        int t = Math.max(-10, Math.min(40, celsius));
        // Example: 15 °C takes the second branch and gives pure green; -10 gives pure blue and 40
        // pure red.
        return t < 15 ? Color.rgb(0, (t + 10) * 255 / 25, 255 - (t + 10) * 255 / 25)
                : Color.rgb((t - 15) * 255 / 25, 255 - (t - 15) * 255 / 25, 0);
    }
}
