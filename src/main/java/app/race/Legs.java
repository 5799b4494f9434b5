/*
 * Wraps a list of Leg objects. The list is stored as given, and stays null if the no-argument
 * constructor is used.
 */
package app.race;

import java.util.ArrayList;

public class Legs {
    public ArrayList<Leg> legs;

    public Legs() {}

    public Legs(ArrayList<Leg> legs) {
        this.legs = legs;
    }



    @Override
    public String toString() {
        return "Legs{" +
                "legs=" + legs +
                '}';
    }
}
