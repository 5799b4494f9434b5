/*
 * Pairs a race id with a leg number; both stay zero until their setters run.
 */
package app.race;

public class RaceLegId {
    public int raceId;
    public int legNum;

    public RaceLegId() {}

    public void setLegNum(int legNum) {
        this.legNum = legNum;
    }

    public void setRaceId(int raceId) {
        this.raceId = raceId;
    }



}
