package app.race;

/**
 * A point in degrees: the boat's position, a course point, a checkpoint's start or an ice-limit
 * vertex (read from the game's JSON fields lat and lon).
 */
public class Waypoint {
	public double lat;
	public double lon;

	/**
	 * Leaves lat and lon at 0, so an unset point reads as 0,0.
	 */
	public Waypoint() {
	}

	public Waypoint(double lat, double lon) {
		this.lat = lat;
		this.lon = lon;
	}

	public double getLat() {
		return lat;
	}

	public double getLon() {
		return lon;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public void setLon(double lon) {
		this.lon = lon;
	}
}
