/*
 * Carries one boat's reading for a race leg as a plain mutable object: position, the doubles
 * speed, twd, tws, twa, twaAuto and heading, sail, rank, distances, timestamps and leg geometry.
 * Every field is public, and most also have a setter that just assigns, so callers may fill it
 * either way; nothing checks ranges or the order of calls. ActivityCallback receives it in
 * didFinishGettingBoatState and didReceiveNewBoatStatePush.
 */
package app.race;

import java.util.ArrayList;

public class BoatState {

	/**
	 * Stays null until setId is called, and toString then prints "_id=null".
	 */
	public RaceLegId id;

	public Waypoint pos;
	public double speed;
	public double twd;
	public double tws;
	public double twa;
	public double twaAuto;
	public double heading;
	public int sailId;
	public boolean badSail;
	public boolean aground;
	public int rank;
	public double distanceFromStart;
	public double distanceToEnd;
	/**
	 * These dates and the two ts fields are longs with no unit fixed in this class; any left unset
	 * read as 0.
	 */
	public long legStartDate;
	public long lastCalcDate;
	public long tsLastEngine;
	public long tsLastAction;
	public Boat boat;
	public boolean fullOptions;
	/**
	 * The options, checkpoints and course lists are stored as the very list passed in, so later
	 * changes to that list by the caller show up here; each stays null until set.
	 */
	public ArrayList<String> options;
	public LegStart vrStartGeopoint;
	public LegEnd vrEndGeoPoint;
	public ArrayList<Checkpoint> checkpoints;
	public ArrayList<Waypoint> course;
	public IceLimits iceLimits;

	public void setTws(final double tws) {
		this.tws = tws;
	}

	public void setVrEndGeoPoint(LegEnd vrEndGeoPoint) {
		this.vrEndGeoPoint = vrEndGeoPoint;
	}

	public void setVrStartGeopoint(LegStart vrStartGeopoint) {
		this.vrStartGeopoint = vrStartGeopoint;
	}

	public void setId(RaceLegId id) {
		this.id = id;
	}

	/**
	 * Only four fields have getters (iceLimits, lastCalcDate, legStartDate and sailId); the rest
	 * are read directly.
	 */
	public IceLimits getIceLimits() {
		return iceLimits;
	}

	public long getLastCalcDate() {
		return lastCalcDate;
	}

	public long getLegStartDate() {
		return legStartDate;
	}

	public int getSailId() {
		return sailId;
	}

	public void setAground(final boolean aground) {
		this.aground = aground;
	}

	public void setBadSail(final boolean badSail) {
		this.badSail = badSail;
	}

	public void setBoat(final Boat boat) {
		this.boat = boat;
	}

	public void setCheckpoints(final ArrayList<Checkpoint> checkpoints) {
		this.checkpoints = checkpoints;
	}

	public void setCourse(final ArrayList<Waypoint> course) {
		this.course = course;
	}

	public void setDistanceFromStart(final double distanceFromStart) {
		this.distanceFromStart = distanceFromStart;
	}

	public void setDistanceToEnd(final double distanceToEnd) {
		this.distanceToEnd = distanceToEnd;
	}

	public void setFullOptions(final boolean fullOptions) {
		this.fullOptions = fullOptions;
	}

	public void setHeading(final double heading) {
		this.heading = heading;
	}

	public void setIceLimits(final IceLimits iceLimits) {
		this.iceLimits = iceLimits;
	}

	public void setLastCalcDate(final long time) {
		lastCalcDate = time;
	}

	public void setLegStartDate(final long time) {
		legStartDate = time;
	}

	public void setOptions(final ArrayList<String> options) {
		this.options = options;
	}

	public void setPos(final Waypoint pos) {
		this.pos = pos;
	}

	public void setRank(final int rank) {
		this.rank = rank;
	}

	public void setSailId(final int sailId) {
		this.sailId = sailId;
	}

	@Override
	public String toString() {
		// Builds the text by string concatenation, so null references print as "null" and lists
		// use ArrayList.toString on each element. The state and status entries are always the
		// literal null because the class has no such fields.
		return "BoatStateWithLegInfos{" +
				"_id=" + id +
				", pos=" + pos +
				", speed=" + speed +
				", twd=" + twd +
				", tws=" + tws +
				", twa=" + twa +
				", twaAuto=" + twaAuto +
				", heading=" + heading +
				", sailId=" + sailId +
				", badSail=" + badSail +
				", aground=" + aground +
				", rank=" + rank +
				", distanceFromStart=" + distanceFromStart +
				", distanceToEnd=" + distanceToEnd +
				", state='" + null + '\'' +
				", status='" + null + '\'' +
				", legStartDate=" + legStartDate +
				", lastCalcDate=" + lastCalcDate +
				", tsLastEngine=" + tsLastEngine +
				", tsLastAction=" + tsLastAction +
				", boat=" + boat +
				", fullOptions=" + fullOptions +
				", options=" + options +
				", vrStartGeopoint=" + vrStartGeopoint +
				", vrEndGeoPoint=" + vrEndGeoPoint +
				", checkpoints=" + checkpoints +
				", course=" + course +
				", iceLimits=" + iceLimits +
				'}';
	}

	public void setSpeed(final double speed) {
		this.speed = speed;
	}

	public void setTsLastAction(final long tsLastAction) {
		this.tsLastAction = tsLastAction;
	}

	public void setTsLastEngine(final long tsLastEngine) {
		this.tsLastEngine = tsLastEngine;
	}

	public void setTwa(final double twa) {
		this.twa = twa;
	}

	public void setTwaAuto(final double twaAuto) {
		this.twaAuto = twaAuto;
	}

	public void setTwd(final double twd) {
		this.twd = twd;
	}
}
