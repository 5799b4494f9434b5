package app.renlefen;

import java.util.ArrayList;

/**
 * The routing targets of every leg, stored as JSON in the preference targetCoordinatesJson.
 */
public class CompassTargets {

    /**
     * Null until assigned, so readers must handle both null and an empty list.
     */
    public ArrayList<CompassTarget> targets;
}
