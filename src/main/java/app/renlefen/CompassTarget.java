package app.renlefen;

/**
 * The routing target that the ruler sets for one race leg, in degrees.
 */
public class CompassTarget {

    public int raceId;
    public int legNum;
    /**
     * Stored as float, which keeps only about seven significant digits.
     */
    public float lat;
    public float lon;
}
