/*
 * Holds a polar: an id, four double ratios and tolerances, a label and maxSpeed, the twa and tws
 * int arrays, and a list of PolarSail entries, each with its own speedTable.
 * ActivityCallback.didFinishGettingPolar receives it. Every field is public and has a setter that
 * only assigns.
 */
package app.race;

import java.util.ArrayList;
import java.util.Arrays;

public class VrPolar {
	public int vrPolarId;
	public double iceSpeedRatio;
	public double badSailTolerance;
	public double autoSailChangeTolerance;
	public double globalSpeedRatio;
	public int[] twa;
	public int[] tws;
	public ArrayList<PolarSail> sails;
	public double maxSpeed;
	public String label;


	@Override
	public String toString() {
		// tws and twa go through Arrays.toString so their values print, not the array identity.
		// sails prints via ArrayList.toString, and PolarSail has no toString, so each sail shows
		// as its class name and hash code.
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

	public void setVrPolarId(final int vrPolarId) {
		this.vrPolarId = vrPolarId;
	}

	public void setIceSpeedRatio(final double iceSpeedRatio) {
		this.iceSpeedRatio = iceSpeedRatio;
	}

	public void setBadSailTolerance(final double badSailTolerance) {
		this.badSailTolerance = badSailTolerance;
	}

	public void setAutoSailChangeTolerance(final double autoSailChangeTolerance) {
		this.autoSailChangeTolerance = autoSailChangeTolerance;
	}

	public void setGlobalSpeedRatio(final double globalSpeedRatio) {
		this.globalSpeedRatio = globalSpeedRatio;
	}

	public void setLabel(final String label) {
		this.label = label;
	}

	public void setMaxSpeed(final double maxSpeed) {
		this.maxSpeed = maxSpeed;
	}

	/**
	 * Both int arrays are kept by reference, so changing them afterwards changes this polar.
	 */
	public void setTws(final int[] tws) {
		this.tws = tws;
	}

	public void setTwa(final int[] twa) {
		this.twa = twa;
	}

	public void setSails(final ArrayList<PolarSail> sails) {
		this.sails = sails;
	}
}
