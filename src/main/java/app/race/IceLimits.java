package app.race;

import java.util.ArrayList;

/**
 * The ice limits of a leg: the southern limit (first) and the northern one (second); both stay null
 * until their setters are called.
 */
public class IceLimits {
    public ArrayList<Waypoint> firstPoints;
    public ArrayList<Waypoint> secondPoints;

    //getters and setters


    public ArrayList<Waypoint> getNorthLimit() {
        return secondPoints;
    }

    public ArrayList<Waypoint> getSouthLimit() {
        return firstPoints;
    }

    public void setNorth(ArrayList<Waypoint> secondPoints) {
        this.secondPoints = secondPoints;
    }

    public void setSouth(ArrayList<Waypoint> firstPoints) {
        this.firstPoints = firstPoints;
    }







}
