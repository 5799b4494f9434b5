/*
 * Mutable record of one boat's race leg: race and leg identity, status, rank, distances and sync
 * status. Callers fill it through setters and can print it with toString.
 */
package app.race;

public class Leg {
    public int raceId;
    public String raceName;
    public String raceType;
    public int legNum;
    public String legName;
    public String status;
    public String state;
    public String problem;
    public int rank;
    public double estimatedLength;
    public double distanceFromStart;
    public double distanceToEnd;
    public Boat boat;
    /**
     * Only setStartDate writes this, so it holds whatever start date value the caller passes in.
     */
    public long updatedAt;



    /**
     * Written by setSyncAWS and printed under the key syncAWS in toString.
     */
    public String awsSyncStatus;

    /**
     * Leaves every field at its Java default: zero for numbers, null for strings and for boat.
     */
    public Leg() {}


    @Override
    public String toString() {
        // Wraps string values in single quotes but not numbers or boat, which prints through its
        // own toString. updatedAt is left out of the output.
        return "Leg{" +
                "raceId=" + raceId +
                ", raceName='" + raceName + '\'' +
                ", raceType='" + raceType + '\'' +
                ", legNum=" + legNum +
                ", legName='" + legName + '\'' +
                ", status='" + status + '\'' +
                ", state='" + state + '\'' +
                ", problem='" + problem + '\'' +
                ", rank=" + rank +
                ", estimatedLength=" + estimatedLength +
                ", distanceFromStart=" + distanceFromStart +
                ", distanceToEnd=" + distanceToEnd +
                ", boat=" + boat +
                ", syncAWS='" + awsSyncStatus + '\'' +
                '}';
    }

	public void setRaceId(final int raceId) {
		this.raceId = raceId;
	}

	public void setRaceType(final String raceType) {
		this.raceType = raceType;
	}

	public void setLegNum(final int legNum) {
		this.legNum = legNum;
	}

	public void setProblem(final String problem) {
		this.problem = problem;
	}

	public void setDistanceFromStart(final double distanceFromStart) {
		this.distanceFromStart = distanceFromStart;
	}

	public void setDistanceToEnd(final double distanceToEnd) {
		this.distanceToEnd = distanceToEnd;
	}

	public void setEstimatedLength(final double estimatedLength) {
		this.estimatedLength = estimatedLength;
	}

	public void setRank(final int rank) {
		this.rank = rank;
	}

	public void setRaceName(final String raceName) {
		this.raceName = raceName;
	}

	public void setState(final String state) {
		this.state = state;
	}

	public void setLegName(final String legName) {
		this.legName = legName;
	}

	public void setStatus(final String status) {
		this.status = status;
	}

	public void setSyncAWS(final String syncAWS) {
		this.awsSyncStatus = syncAWS;
	}

	/**
	 * Stores into updatedAt, since there is no separate start date field.
	 */
	public void setStartDate(final long startDate) {
		this.updatedAt = startDate;
	}

	public void setBoat(final Boat boat) {
		this.boat = boat;
	}

    /**
     * The only getter; code reads the other fields directly.
     */
    public String getStatus() {
        return status;
    }
}
