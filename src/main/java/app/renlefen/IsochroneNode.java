/*
 * Holds one point of a weather routing as a mutable record: position, wind, the boat's course and
 * speed, distances to start and end, elapsed time and hours, plus a parent link. Following parent
 * until it is null walks the route backwards, and IsochroneSession.getPath reverses that walk into
 * start-first order. Fields are public and also read through getters, and a few setters overwrite
 * wind, speed and heading after construction.
 */
package app.renlefen;

import app.grib.MathUtil;

public class IsochroneNode {

	/**
	 * The node this one was reached from; a null parent ends the chain that
	 * IsochroneSession.getPath follows.
	 */
	public IsochroneNode parent;
	public int step, index, branchIndex, sector, sail;
	/**
	 * distanceToEnd is the value minimised when IsochroneSession.getBestNode and
	 * IsochroneMapOverlay pick their best node, and hours is what getEndTime converts to
	 * milliseconds.
	 */
	public double startLat, startLon, lat, lon,
			tws, twd, twa, cog, sog, distance,
			distanceFromStart, distanceToEnd, elapsed, hours,
			tackHeading;
	public boolean hasTackPoint, tack, onWater, crossesLand, selected;

	/**
	 * Leaves every field at its Java default (null parent, zeros, false);
	 * IsochroneSession.getBestNode returns such a node when it has no usable layer.
	 */
	public IsochroneNode() {
	}

	/**
	 * Arguments named ignored are dropped. startLat/startLon are the routing's start, lat/lon the
	 * node's position; the short constructor leaves step, sector, distance and the flags at zero.
	 */
	public IsochroneNode(
			IsochroneNode parent, int step, int branchIndex, int i, int ignoredCount, int sector,
			double startLat, double startLon, double lat, double lon, double tws, double twd, double twa,
			double cog, double sog, double distance, double ignoredValue, double distanceFromStart,
			double ignoredOffset, double distanceToEnd, double ignoredExtra, boolean onWater, boolean crossesLand,
			boolean selected, boolean ignoredFlag, boolean hasTackPoint, double elapsed, double hours, int sail,
			boolean tack, double tackHeading
	) {
		super();
		this.parent = parent;
		this.step = step;
		this.branchIndex = branchIndex;
		this.index = i;
		this.sector = sector;
		this.startLat = startLat;
		this.startLon = startLon;
		this.lat = lat;
		this.lon = lon;
		this.tws = tws;
		this.twd = twd;
		this.twa = twa;
		this.cog = cog;
		this.sog = sog;
		this.distance = distance;
		this.distanceFromStart = distanceFromStart;
		this.distanceToEnd = distanceToEnd;
		this.onWater = onWater;
		this.crossesLand = crossesLand;
		this.selected = selected;
		this.hasTackPoint = hasTackPoint;
		this.elapsed = elapsed;
		this.hours = hours;
		this.sail = sail;
		this.tack = tack;
		this.tackHeading = tackHeading;
	}

	/**
	 * Takes hasTackPoint before the wind values, unlike the long constructor, so callers must
	 * follow this positional order.
	 */
	public IsochroneNode(
			IsochroneNode parent, int step, int i, double startLat, double startLon,
			double lat, double lon, boolean hasTackPoint, double tws, double twd, double twa,
			double cog, double sog, double distanceFromStart, double distanceToEnd,
			double elapsed, double hours, int sail, boolean tack, double tackHeading
	) {
		super();
		this.parent = parent;
		this.index = i;
		this.startLat = startLat;
		this.startLon = startLon;
		this.lat = lat;
		this.lon = lon;
		this.hasTackPoint = hasTackPoint;
		this.tws = tws;
		this.twd = twd;
		this.twa = twa;
		this.cog = cog;
		this.sog = sog;
		this.distanceFromStart = distanceFromStart;
		this.distanceToEnd = distanceToEnd;
		this.elapsed = elapsed;
		this.hours = hours;
		this.sail = sail;
		this.tack = tack;
		this.tackHeading = tackHeading;
	}

	public int getSector() {
		return sector;
	}

	public int getBranchIndex() {
		return branchIndex;
	}

	public double getTackHeading() {
		return tackHeading;
	}

	public double getDistanceToEnd() {
		return distanceToEnd;
	}

	/**
	 * Returns the hours field under another name.
	 */
	public double getHoursOffset() {
		return hours;
	}

	public int getIndex() {
		return index;
	}

	public double getLat() {
		return lat;
	}

	public double getLon() {
		return lon;
	}

	public IsochroneNode getParent() {
		return parent;
	}

	public int getStep() {
		return step;
	}

	public int getSail() {
		return sail;
	}

	public double getTws() {
		return tws;
	}

	public double getTwd() {
		return twd;
	}

	public double getTwa() {
		return twa;
	}

	/**
	 * Derived on each call from the heading and the wind direction rather than from a stored value;
	 * 1 is port.
	 */
	public int getTurnAngle() {
		return MathUtil.computeTack(cog, twd);
	}

	public double getElapsed() {
		return elapsed;
	}

	/** Speed over ground. */
	public double getSpeed() {
		return sog;
	}

	/** Course over ground. */
	public double getHeading() {
		return cog;
	}

	public boolean isTack() {
		return tack;
	}

	public void setTws(double v) {
		tws = v;
	}

	public void setTwd(double v) {
		twd = v;
	}

	public void setTwa(double v) {
		twa = v;
	}

	public void setSpeed(double d) {
		sog = d;
	}

	/**
	 * Writes cog, so getHeading and getTurnAngle reflect the new value on their next call.
	 */
	public void setHeading(double heading) {
		this.cog = heading;
	}

}
