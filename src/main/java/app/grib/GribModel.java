/*
 * Plain data holder for one GRIB model description, with public mutable fields that other code
 * fills and reads, and no logic of its own besides toString. toString builds a one-line debug
 * string that quotes the string fields, prints lists through their own toString and labels fields
 * in snake_case.
 */
package app.grib;

import java.util.ArrayList;

/**
 * Describes a downloadable GRIB model: its source, resolution, forecast step ranges, variables,
 * update schedule and the area it covers.
 */
public class GribModel {

    // Attributes
    public String source;
    public String modelName;
    public String name;
    /**
     * Boxed Boolean, so it may be null, which toString prints as "null".
     */
    public Boolean premium;
    public String provider;
    public double resolutionLat;
    public double resolutionLon;
    /**
     * Base step range as start, end and increment; the Ext fields hold a second range of the same
     * shape.
     */
    public int stepFrom;
    public int stepTo;
    public int stepDt;
    public int stepFromExt;
    public int stepToExt;
    public int stepDtExt;
    public ArrayList<String> requestParameters;
    public ArrayList<String> variablesGrib;
    public ArrayList<Integer> updateSchedule;
    /**
     * Covered area as a longitude/latitude bounding box.
     */
    public double leftLon;
    public double topLat;
    public double rightLon;
    public double bottomLat;

    public String script;
    public String alternateScript;

    @Override
    public String toString() {
        return "GribModel{" +
                "source='" + source + '\'' +
                ", model_name='" + modelName + '\'' +
                ", name='" + name + '\'' +
                ", premium=" + premium +
                ", provider='" + provider + '\'' +
                ", resolution_lat=" + resolutionLat +
                ", resolution_long=" + resolutionLon +
                ", step_from=" + stepFrom +
                ", step_to=" + stepTo +
                ", step_dt=" + stepDt +
                ", step_from_ext=" + stepFromExt +
                ", step_to_ext=" + stepToExt +
                ", step_dt_ext=" + stepDtExt +
                ", request_parameters=" + requestParameters +
                ", variables_grib=" + variablesGrib +
                ", left_lon=" + leftLon +
                ", top_lat=" + topLat +
                ", right_lon=" + rightLon +
                ", bottom_lat=" + bottomLat +
                ", script='" + script + '\'' +
                ", alternate_script='" + alternateScript + '\'' +
                '}';
    }
}
