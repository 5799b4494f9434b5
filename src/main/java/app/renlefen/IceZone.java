package app.renlefen;

import app.race.Waypoint;

import java.util.ArrayList;

/**
 * An ice zone the routing keeps out of: its polygon and bounding box; the setters store values
 * unchanged, and the waypoint list is kept by reference, not copied.
 */
public class IceZone {

	/**
	 * Kept by reference, so later edits to the passed list show up here.
	 */
	public ArrayList<Waypoint> waypoints;
	/**
	 * Stored as given; nothing checks that each minimum lies below its maximum.
	 */
	public double minLat;
	public double maxLat;
	public double minLon;
	public double maxLon;

	public void setMinLat(double minLat) {
		this.minLat = minLat;
	}

	public void setMaxLat(double maxLat) {
		this.maxLat = maxLat;
	}

	public void setMinLon(double minLon) {
		this.minLon = minLon;
	}

	public void setMaxLon(double maxLon) {
		this.maxLon = maxLon;
	}

	public void setWaypoints(ArrayList<Waypoint> waypoints) {
		this.waypoints = waypoints;
	}
}
