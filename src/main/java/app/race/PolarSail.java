/*
 * Pairs a sailId with its speedTable, a two-dimensional double array that is stored as given, not
 * copied.
 */
package app.race;

public class PolarSail {
	public int sailId;
	public double[][] speedTable;

	public void setSailId(final int sailId) {
		this.sailId = sailId;
	}

	public void setSpeedTable(final double[][] speedTable) {
		this.speedTable = speedTable;
	}
}
