/*
 * Holds what a map marker needs to draw one boat: a bitmap icon plus the boat's position, heading,
 * speed and timestamp. The fields are public, and the setters and getters just assign or return
 * them.
 */
package app.race;

import android.graphics.Bitmap;

import java.util.ArrayList;

/** Marker built from boat information + a bitmap */


public class BoatMarker {
	public Bitmap icon;
	public Waypoint position;
	public double heading;
	public double speed;
	public long timestamp;

	/**
	 * Starts false, so a new marker stays hidden until some code sets this to true.
	 */
	public boolean visible = false;
	
	public String label; //freeform label
	
	public ArrayList<BoatTrackPoint> groups;
	public Boat boat;

	public long getTimestamp() {
		return timestamp;
	}

	public Waypoint getPosition() {
		return position;
	}

	public void setBoat(Boat boat) {
		this.boat = boat;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setGroups(ArrayList<BoatTrackPoint> groups) {
		this.groups = groups;
	}
}
