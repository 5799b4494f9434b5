package app.race;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Polar data for a boat: speed ratios, tolerances and the twa/tws axes shared by every sail's
 * table.
 */
public class VrPolar {
	public int vrPolarId;
	public double iceSpeedRatio;
	public double badSailTolerance;
	public double autoSailChangeTolerance;
	public double globalSpeedRatio;
	/**
	 * The angle axis that the sail speed tables are indexed by.
	 */
	public int[] twa;
	public int[] tws;
	public ArrayList<PolarSail> sails;
	public double maxSpeed;
	public String label;


	@Override
	public String toString() {
		return "VrPolar{" +
				"vrPolarId=" + vrPolarId +
				", iceSpeedRatio=" + iceSpeedRatio +
				", badSailTolerance=" + badSailTolerance +
				", autoSailChangeTolerance=" + autoSailChangeTolerance +
				", globalSpeedRatio=" + globalSpeedRatio +
				", label='" + label + '\'' +
				", maxSpeed=" + maxSpeed +
				", tws=" + Arrays.toString(tws) +
				", twa=" + Arrays.toString(twa) +
				", sails=" + sails +
				'}';
	}
}
