package app.race;

import java.util.ArrayList;

/**
 * Holds two waypoint lists; both stay null until their setters are called.
 */
public class RouteLines {
    public ArrayList<Waypoint> firstPoints;
    public ArrayList<Waypoint> secondPoints;

    //getters and setters


    public ArrayList<Waypoint> getSecondPoints() {
        return secondPoints;
    }

    public ArrayList<Waypoint> getFirstPoints() {
        return firstPoints;
    }

    public void setSecondPoints(ArrayList<Waypoint> secondPoints) {
        this.secondPoints = secondPoints;
    }

    public void setFirstPoints(ArrayList<Waypoint> firstPoints) {
        this.firstPoints = firstPoints;
    }







}
