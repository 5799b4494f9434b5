/*
 * Holds one point of a BoatTrack: lat and lon as doubles and a long ts, settable directly or
 * through the setters. toString prints all three.
 */
package app.race;

public class BoatTrackPoint {
	public double lat;
	public double lon;
	public long ts;

	public void setLat(final double lat) {
		this.lat = lat;
	}

	public void setLon(final double lon) {
		this.lon = lon;
	}

	public void setTs(final long ts) {
		this.ts = ts;
	}

	@Override
	public String toString() {
		return "BoatTrackPoint{" +
				"lat=" + lat +
				", lon=" + lon +
				", ts=" + ts +
				'}';
	}
}
