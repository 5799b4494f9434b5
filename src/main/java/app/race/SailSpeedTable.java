package app.race;

import android.util.Log;

import app.grib.GeoMath;

import java.util.ArrayList;

/**
 * Class to construct and access Sail speed tables.
 */
public class SailSpeedTable {
  public static final String TAG = "x";

  public ArrayList<PolarSail> sails; // List of sails to consider when filling the tables.
  public VrPolar polar;              // Polar to use

  // speedTable[tws][twa] = Boat speed for true wind speed tws, true wind angle twa and using the best sail from
  // the provided list of sails (ie: the sail that maximize boat speed).
  //
  // sailTable[tws][twa]  = sail id to use for true wind speed tws and true wind angle twa.
  //
  // Tws range from 0 - 70 (index 0 to 70)
  // Twa range from 0 - 180 degrees (index 0 to 180)

  public double speedTable[][] = new double[TWS_MAX + 1][TWA_MAX + 1];
  public int sailTable[][] = new int[TWS_MAX + 1] [TWA_MAX + 1];  //Usage: bestSailId= sailTable[tws][twa]

  //Best upwind option for each tws (Vmg and Twa)
  public double upwindSpeed[] = new double[TWS_MAX + 1];
  public double upwindAngle[] = new double[TWS_MAX + 1];

  //Best downwind option for each tws (Vmg and Twa)
  public double downwindSpeed[] = new double[TWS_MAX + 1];
  public double downwindAngle[] = new double[TWS_MAX + 1];

  // Table range
  static final int TWS_MAX = 70;
  static final int TWA_MAX = 180;

  // Returns the best sail id for the given angle and wind speed, or 1 if no sail gives a positive speed.
  public int bestSailId(double twa, double tws) {
    double boatSpeedValue = 0;
    double boatSpeedValueMax = 0;
    int sailId_max = 1;

    for (PolarSail sail : sails) {
      boatSpeedValue = interpolateSpeed(sail.sailId, tws, twa);
      if (boatSpeedValue > boatSpeedValueMax) {
        boatSpeedValueMax = boatSpeedValue;
        sailId_max = sail.sailId;
      }
    }
    return sailId_max;
  }

  /**
   * Returns boat speed from the provided true wind speed, true wind angle and sail id.
   */
  public double interpolateSpeed(int sailId, double tws, double twa) {

    // Inputs are clamped to the polar's ranges, so values past the last breakpoint take the edge
    // speed instead of extrapolating.
    tws = Math.max(0, Math.min(tws, polar.tws[polar.tws.length - 1]));
    twa = Math.abs(twa);
    twa = Math.max(0, Math.min(twa, polar.twa[polar.twa.length - 1]));


    int nwc = 0;
    // Stops at length - 2 so nwc + 1 is always a valid index; a tws at or above the last
    // breakpoint falls into the last interval.
    for (nwc = 0; nwc < polar.tws.length - 2; nwc++) {
      if (!((tws >= polar.tws[nwc]) && (tws < polar.tws[nwc + 1]))) continue;
      break;
    }

    int nwca = 0;
    for (nwca = 0; nwca < polar.twa.length - 2; nwca++) {
      if (!((Math.abs(twa) >= polar.twa[nwca]) && (Math.abs(twa) < polar.twa[nwca + 1]))) continue;
      break;
    }

    // Find the proper sail here
    int nbVS = 0;
    // The speeds array is looked up by sail position in the polar, not by sail id.
    for (nbVS = 0; nbVS < polar.sails.size(); ++nbVS) {
      if (polar.sails.get(nbVS).sailId == sailId) break;
    }

    // An unknown sail id falls back to the polar's first sail rather than failing.
    if (nbVS >= polar.sails.size()) {
      Log.d(TAG, "getSailIndex : Unknown sailId: " + sailId);
      nbVS = 0;
    }

    double p00 = (float) polar.sails.get(nbVS).speedTable[nwca + 0][nwc + 0];
    double p01 = (float) polar.sails.get(nbVS).speedTable[nwca + 0][nwc + 1];
    double p10 = (float) polar.sails.get(nbVS).speedTable[nwca + 1][nwc + 0];
    double p11 = (float) polar.sails.get(nbVS).speedTable[nwca + 1][nwc + 1];

    // Bilinear interpolation. Example: tws breakpoints 10 and 20 with tws 15 gives the midpoint of
    // p00 and p01; the same is done along twa.
    p00 = p00 + ((p01 - p00) * (tws - polar.tws[nwc + 0]) / (polar.tws[nwc + 1] - polar.tws[nwc + 0]));
    p10 = p10 + ((p11 - p10) * (tws - polar.tws[nwc + 0]) / (polar.tws[nwc + 1] - polar.tws[nwc + 0]));
    p00 = p00 + ((p10 - p00) * (twa - polar.twa[nwca + 0]) / (polar.twa[nwca + 1] - polar.twa[nwca + 0]));

    return p00;
  }

  /**
   * Builds dynamic sail tables based on the provided polar data & options.
   * <p>
   * At this time tws value ranges from 0 to TWS_MAX (70) and twa value ranges from 0 to TWA_MAX (180)
   * <p>
   * Note: tables are filled for right twa. tws, twa and sail id entries can be mirrored for left twa.
   *
   * @return sailSpeedTables containing needed data to faster access needed data.
   */
  public SailSpeedTable buildTables(VrPolar polar, BoatState bestState) {

    this.polar = polar;

    // fullOptions unlocks every sail; otherwise each extra sail needs its named option, and a null
    // list allows only sails 1 and 2.
    boolean hasAllCerts = bestState.fullOptions;
    ArrayList<String> options = bestState.options;

    // Keep valid sails for this polar & options.
    this.sails = new ArrayList<>();
    for (PolarSail sail: polar.sails) {
      boolean addSail = false;

      if ((sail.sailId == 1) || (sail.sailId == 2))
        addSail = true;   // Sails 1 & 2 are included always.

      if (sail.sailId == 3) {
        if (hasAllCerts || ((options != null) && options.contains("heavy")))
          addSail = true;
      }

      if (sail.sailId == 4) {
        if (hasAllCerts || ((options != null) && options.contains("light")))
          addSail = true;
      }

      if (sail.sailId == 5) {
        if (hasAllCerts || ((options != null) && options.contains("reach")))
          addSail = true;
      }

      if (sail.sailId == 6) {
        if (hasAllCerts || ((options != null) && options.contains("heavy")))
          addSail = true;
      }

      if (sail.sailId == 7) {
        if (hasAllCerts || ((options != null) && options.contains("light")))
          addSail = true;
      }

      if (addSail)
        sails.add(sail);
    }

    // Local tables - used to build the returned table

    double speedTable[][] = new double[TWS_MAX + 1][TWA_MAX + 1];
    int sailTable[][] = new int[TWS_MAX + 1] [TWA_MAX + 1];

    //Best upwind option for each tws
    double upwindSpeed[] = new double[TWS_MAX + 1];
    double upwindAngle[] = new double[TWS_MAX + 1];
    int upwindSails[] = new int[TWS_MAX + 1];

    //Best downwind option for each tws
    double downwindSpeed[] = new double[TWS_MAX + 1];
    double downwindAngle[] = new double[TWS_MAX + 1];
    int downwindSails[] = new int[TWS_MAX + 1];

    // The loop covers each whole-knot tws from 0 to TWS_MAX; the twa index is whole degrees.
    for (int i = 0; i <= TWS_MAX; i++) {
      // Digs Vmg in a range of 30 - 60 degrees for upwind.
      double vmg_max = 0.0f;
      double angle_max = 0;
      int sailId_max = 0;
      for (int angle = 30; angle <= 60; angle++) {
        int sailId = bestSailId(angle, i);
        double boatSpeed = interpolateSpeed(sailId, i, angle);
        double angle_Rad = (double) angle * GeoMath.tord;
        // Upwind VMG is speed times cos(twa). Example: 6 knots at 45 degrees gives about 4.24.
        double vmg = boatSpeed * (float)Math.cos(angle_Rad);

        if (vmg > vmg_max) {
          vmg_max = vmg;
          sailId_max = sailId;
          angle_max = angle;
        }
      }
      upwindSpeed[i] = vmg_max;  // Save Vmg for this tws.
      upwindAngle[i] = angle_max;  // And the corresponding angle.
      upwindSails[i] =  sailId_max;  // sail id to use.

      // digs Vmg in a range of 180 - 130 degrees for downwind.
      vmg_max = 0.0f;
      angle_max = 0;
      sailId_max = 0;
      for (int angle = 130; angle <= 180; angle++) {
        int sailId = bestSailId(angle, i);
        double boatSpeed = interpolateSpeed(sailId, i, angle);
        double angle_Rad = (double) angle * GeoMath.tord;
        double vmg = boatSpeed * (float)Math.cos(angle_Rad);
        // Past 90 degrees cos is negative, so the absolute value turns downwind VMG into a
        // positive figure to maximise.
        vmg = Math.abs(vmg);

        if (vmg > vmg_max) {
          vmg_max = vmg;
          sailId_max = sailId;
          angle_max = angle;
        }
      }
      downwindSpeed[i] = vmg_max;
      downwindAngle[i] = angle_max;
      downwindSails[i] =  sailId_max;


      // Now build the speedTable and sailTable values for each angle.
      for (int angle = 0; angle <= 180; angle++) {
        // start by upwind best Vmg angle
        if (angle < upwindAngle[i]) {
          sailTable[i][angle] = upwindSails[i];
          double angle_Rad = angle * GeoMath.tord;
          speedTable[i][angle] = upwindSpeed[i] / (float)Math.abs(Math.cos(angle_Rad));
        }
        else if (angle <= downwindAngle[i]) {
          sailTable[i][angle] = bestSailId(angle, i);
          speedTable[i][angle] = interpolateSpeed(sailTable[i][angle], i, angle);
        }
        else {
          sailTable[i][angle] = downwindSails[i];
          double angle_Rad = angle * GeoMath.tord;
          // Near 180 degrees cos is about -1, so the downwind speed is about equal to the best
          // downwind VMG.
          speedTable[i][angle] = downwindSpeed[i] / (float)Math.abs(Math.cos(angle_Rad));
        }
      }

    }

    //fixup 0 tws entries from values for 1 tws
    upwindAngle[0] = upwindAngle[1];
    upwindSails[0] = upwindSails[1];
    downwindAngle[0] = downwindAngle[1];
    downwindSails[0] = downwindSails[1];

    // Builds a new instance; this object's own polar and sails were replaced above, but its tables
    // are left unchanged.
    SailSpeedTable table = new SailSpeedTable(polar, sails, speedTable, sailTable, upwindSpeed,
      upwindAngle, upwindSails, downwindSpeed, downwindAngle, downwindSails);
    return table;
  }

  public SailSpeedTable() {}

  public SailSpeedTable(VrPolar polar, ArrayList<PolarSail> sails, 
      double speedTable[][], int sailTable[][],
      double upwindSpeed[], double upwindAngle[], int upwindSails[], 
      double downwindSpeed[], double downwindAngle[], int downwindSails[]) {
  
    this.polar = polar;
    this.sails = sails;
    this.speedTable = speedTable;
    this.sailTable = sailTable;
    this.upwindSpeed = upwindSpeed;
    this.upwindAngle = upwindAngle;
    this.downwindSpeed = downwindSpeed;
    // upwindSails and downwindSails are accepted but not stored, since the class has no fields for
    // them.
    this.downwindAngle = downwindAngle;
  }
  
  
}
