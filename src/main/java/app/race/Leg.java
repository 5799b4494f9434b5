package app.race;

/**
 * Plain data holder; every field keeps its default (null, 0 or 0.0) until assigned.
 */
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
    public long updatedAt;



    public String awsSyncStatus;

    public Leg() {}


    /**
     * The labels printed for awsSyncStatus ("syncAWS") differ from the field name, so logs use the
     * label shown here.
     */
    @Override
    public String toString() {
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
}
