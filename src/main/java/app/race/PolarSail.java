package app.race;

/**
 * One sail's speed table, indexed against the parent polar's twa and tws axes.
 */
public class PolarSail {
	public int sailId;
	public double[][] speedTable;

}
