package app.renlefen;

import app.grib.MathUtil;

public class RenlefenNode {

	public RenlefenNode parent;
	public int step, index, hops, rank;
	public double lat, lon, destLat, destLon,
			heading, speed, course, windSpeed, windDir, turnRate,
			distance, cost, elapsed, hours,
			bearing;
	public boolean done, valid, tacking, gybing, motoring;

	public RenlefenNode() {
	}

	/**
	 * Arguments named ignored are dropped, and step is stored here but the short constructor
	 * leaves it zero. The course field takes the bearing argument, while the bearing field takes
	 * bearing2.
	 */
	public RenlefenNode(
			RenlefenNode parent, int step, int ignoredIndex, int i, int ignoredCount, int hops,
			double lat, double lon, double destLat, double destLon, double heading, double speed, double bearing,
			double windSpeed, double windDir, double turnRate, double ignoredValue, double distance,
			double ignoredOffset, double cost, double ignoredExtra, boolean tacking, boolean gybing,
			boolean motoring, boolean ignoredFlag, boolean done, double elapsed, double hours, int rank,
			boolean valid, double bearing2
	) {
		super();
		this.parent = parent;
		this.step = step;
		this.index = i;
		this.hops = hops;
		this.lat = lat;
		this.lon = lon;
		this.destLat = destLat;
		this.destLon = destLon;
		this.heading = heading;
		this.speed = speed;
		this.course = bearing;
		this.windSpeed = windSpeed;
		this.windDir = windDir;
		this.turnRate = turnRate;
		this.distance = distance;
		this.cost = cost;
		this.tacking = tacking;
		this.gybing = gybing;
		this.motoring = motoring;
		this.done = done;
		this.elapsed = elapsed;
		this.hours = hours;
		this.rank = rank;
		this.valid = valid;
		this.bearing = bearing2;
	}

	/**
	 * Leaves step, hops, turnRate and the tacking, gybing and motoring flags at their defaults;
	 * course gets bearing and bearing field gets bearing2.
	 */
	public RenlefenNode(
			RenlefenNode parent, int step, int i, double lat, double lon,
			double destLat, double destLon, boolean done, double heading, double speed, double bearing,
			double windSpeed, double windDir, double distance, double cost,
			double elapsed, double hours, int rank, boolean valid, double bearing2
	) {
		super();
		this.parent = parent;
		this.index = i;
		this.lat = lat;
		this.lon = lon;
		this.destLat = destLat;
		this.destLon = destLon;
		this.done = done;
		this.heading = heading;
		this.speed = speed;
		this.course = bearing;
		this.windSpeed = windSpeed;
		this.windDir = windDir;
		this.distance = distance;
		this.cost = cost;
		this.elapsed = elapsed;
		this.hours = hours;
		this.rank = rank;
		this.valid = valid;
		this.bearing = bearing2;
	}

	public int getHops() {
		return hops;
	}

	public double getWindSpeed() {
		return windSpeed;
	}

	public double getBearing() {
		return bearing;
	}

	public double getCost() {
		return cost;
	}

	public double getHours() {
		return hours;
	}

	public int getIndex() {
		return index;
	}

	public double getLat() {
		return lat;
	}

	public double getDestLat() {
		return destLat;
	}

	public double getLon() {
		return lon;
	}

	public double getDestLon() {
		return destLon;
	}

	public RenlefenNode getParent() {
		return parent;
	}

	public int getStep() {
		return step;
	}

	public int getRank() {
		return rank;
	}

	public double getWindDir() {
		return windDir;
	}

	/**
	 * Derived on each call from wind speed and boat speed rather than from a stored value.
	 */
	public int getTurnAngle() {
		return MathUtil.turnAngle(windSpeed, speed);
	}

	public double getCourse() {
		return course;
	}

	public double getElapsed() {
		return elapsed;
	}

	public double getSpeed() {
		return speed;
	}

	public double getHeading() {
		return heading;
	}

	public boolean isValid() {
		return valid;
	}

	public void setWindSpeed(double v) {
		windSpeed = v;
	}

	public void setWindDir(double wd) {
		windDir = wd;
	}

	public void setCourse(double bearing) {
		course = bearing;
	}

	public void setSpeed(double d) {
		speed = d;
	}

	public void setHeading(double heading) {
		this.heading = heading;
	}

}
