package app.renlefen;

import app.race.Waypoint;

import java.util.ArrayList;

/**
 * Plain holder for route inputs; the setters store values unchanged, and the waypoint list is kept
 * by reference, not copied.
 */
public class RouteSettings {

	public ArrayList<Waypoint> waypoints;
	public double latitude;
	public double longitude;
	public double heading;
	public double speed;

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public void setHeading(double heading) {
		this.heading = heading;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public void setSpeed(double speed) {
		this.speed = speed;
	}

	public void setWaypoints(ArrayList<Waypoint> waypoints) {
		this.waypoints = waypoints;
	}
}
