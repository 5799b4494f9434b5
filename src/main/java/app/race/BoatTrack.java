/*
 * Holds one user's recorded track: userId, raceId and legNum identify it, and boatTrackPoints
 * lists its BoatTrackPoint entries. ActivityCallback.didFinishGettingTrack receives it.
 */
package app.race;

import java.util.ArrayList;

public class BoatTrack {
	public String userId;
	public int raceId;
	public int legNum;
	public ArrayList<BoatTrackPoint> boatTrackPoints;

	@Override
	public String toString() {
		return "BoatTrack{" +
				"userId='" + userId + '\'' +
				", raceId=" + raceId +
				", legNum=" + legNum +
				", boatTrackPoints=" + boatTrackPoints +
				'}';
	}

	public void setUserId(final String userId) {
		this.userId = userId;
	}

	public void setRaceId(final int raceId) {
		this.raceId = raceId;
	}

	public void setLegNum(final int legNum) {
		this.legNum = legNum;
	}

	/**
	 * Keeps the caller's list itself rather than a copy.
	 */
	public void setBoatTrackPoints(final ArrayList<BoatTrackPoint> boatTrackPoints) {
		this.boatTrackPoints = boatTrackPoints;
	}
}
