/*
 * Computes an isochrone weather route for a sailing boat. The route runs from the boat's position
 * (or a followed boat's, or a stored pivot point) to the compass target for the current race and
 * leg, using wind from a GRIB file, a speed polar, a land map built from a shapefile, and the
 * race's ice limits. Creating a WeatherRouter reads these inputs from shared preferences and, when
 * a target and a polar are found, starts RoutingTask in the background. The task grows layers of
 * reachable points: each frontier node either sails straight to the destination or fans out over a
 * sweep of headings, with two-board tacks inserted where the wind angle passes the polar's VMG
 * angles, then each layer is thinned to the farthest valid point per degree of bearing. The static
 * helpers take the router as an argument to reach its shared state, and publishProgress codes
 * drive the map overlays and error dialogs on the UI thread.
 */
package app.renlefen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import app.grib.CoordinateOverlay;
import app.grib.GeoMath;
import app.grib.GribArea;
import app.grib.MathUtil;
import app.grib.ShorelineSelector;
import app.race.BoatState;
import app.race.Leg;
import app.race.SailSpeedTable;
import app.race.VrPolar;
import app.race.Waypoint;
import app.core.routing.grib.GribReader;
import app.renlefen.overlay.IsochroneOverlay;
import app.renlefen.overlay.RouteInfoOverlay;

import com.renrerix.R;
import com.renrerix.SailGribApp;


import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.osmdroid.views.MapView;

/**
 * Routing inputs and results live in public mutable fields shared by the constructor, the
 * UI-thread callbacks and the background task. The task writes most of them while it runs (start
 * point, land map, ice zones, polar tables, step sizes). The UI callbacks read startPoint,
 * destination and routeResult.
 */
public class WeatherRouter {
    public static final String TAG = "e";
    /**
     * Highest latitude among the south ice-limit points. The ice tests return early for any
     * latitude north of it, so zones are only examined south of this cutoff.
     */
    public double maxBound;
    /**
     * One closed five-vertex quadrilateral for each consecutive pair of south ice-limit points,
     * built in calculateRouting. Each zone carries a latitude/longitude bounding box that serves
     * as a quick pre-test before the polygon test.
     */
    public ArrayList<IceZone> iceZones;
    /**
     * Total fan of headings in degrees. Divided by bearingSectorAngle it gives the number of
     * headings tried per expanded node, for example 180 / 2 = 90.
     */
    public float sweepAngle;
    public float bearingSectorAngle;
    /**
     * Limit, in hours after the routing start, for a layer's start offset. It is the
     * routing_days_max preference times 24, so the default 15 days gives 360 hours.
     */
    public float routingMaxHours;
    /**
     * Land grid over the start/destination box. containsCoord and containsPoint are read as true
     * for water, since a false result is what triggers the on-land failures.
     */
    public GribArea landMap;
    /**
     * Session filled by RoutingTask. After every layer its layers are set to the growing
     * isochrones list, and it is what the overlays draw and what the listener finally receives.
     */
    public IsochroneSession routeResult;
    public net.sourceforge.jgrib.GribFile windGrib;
    /**
     * Length in hours of the layer being computed. It is chosen per routing mode from the
     * isochrone number or from the elapsed hours.
     */
    public double isochroneStep;
    /**
     * Hours after the routing start at which the current layer begins. It is compared with
     * routingMaxHours to stop the routing.
     */
    public double startHoursOffset;
    /**
     * Lookup tables built from boatPolar and boatState when the task starts. Every speed, sail,
     * VMG-speed and VMG-angle helper reads from them.
     */
    public SailSpeedTable polar;
    public ArrayList<Waypoint> iceLimitNorth;
    public ArrayList<Waypoint> iceLimitSouth;
    public double minBound;
    public org.joda.time.format.DateTimeFormatter dateFormat = org.joda.time.format.DateTimeFormat.forPattern("dd MMM yyy - HH:mm");
    public Activity activity;
    public MapView mapView;
    /**
     * Routes already on the map. They are consulted only when a pivot restart is requested, to
     * find the node lying under the stored pivot point.
     */
    public ArrayList<IsochroneSession> routes;
    public IsochroneCallback listener;
    public Context context;
    public SharedPreferences userPrefs;
    public SharedPreferences.Editor routingPrefsEditor;
    /**
     * Parsed from the routing_calc_mode preference. Values 1, 2 and 3 select built-in sweep,
     * sector and step schedules; any other value takes them from preferences.
     */
    public int routingMode;
    /**
     * Step in hours for the preference-driven mode, derived from a preference held in minutes.
     */
    public float timeStep;
    public com.google.gson.Gson gson;
    public BoatState boatState;
    /**
     * Set true when the destination is reached, or when the main loop stops without reaching it
     * (GRIB end, time limit, no surviving points). It is not set when an early check or the stop
     * button cancels the task.
     */
    public boolean routingFinished;
    public String boatName;
    /**
     * Start of the route. It is replaced by the stored pivot coordinates when a pivot restart is
     * requested.
     */
    public org.osmdroid.util.GeoPoint startPoint;
    public double startLat;
    public double startLon;
    public GribReader gribReader;
    public double defaultMaxHours;
    public double defaultMaxAngle;
    public double iceLatLimitA;
    public double iceLonLimitA;
    public double iceLatLimitB;
    public double iceLonLimitB;
    /**
     * Compass target matched by race id and leg number. It stays null when nothing matches, and in
     * that case the task is never started.
     */
    public org.osmdroid.util.GeoPoint destination;
    /**
     * Polar read from preferences as JSON. The task is launched only when it is non-null.
     */
    public VrPolar boatPolar;

    /**
     * Reads the routing preferences and boat state, fixes the start point and looks up the
     * destination. When both a matching compass target and a polar are available it launches
     * RoutingTask at once, so constructing the object is what starts a routing. In every other
     * case it only logs the reason for stopping.
     */
    public WeatherRouter(Activity activity, MapView mapView, ArrayList<IsochroneSession> routes, Leg leg, IsochroneCallback listener) {
        this.activity = activity;
        this.mapView = mapView;
        this.routes = routes;
        this.listener = listener;
        this.context = SailGribApp.context;
        this.userPrefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        this.routingPrefsEditor = this.userPrefs.edit();
        // The mode is stored as a string preference, hence the parse. The default "2" selects the
        // 180-degree fan with 2-degree sectors and a one-hour first step.
        this.routingMode = Integer.parseInt(this.userPrefs.getString("routing_calc_mode", "2"));
        // The preference holds minutes, so "60" gives 1.0 hour and "30" gives 0.5 hour.
        this.timeStep = Float.parseFloat(this.userPrefs.getString("renlefen_time_step", "60")) / 60.0f;
        this.gson = new com.google.gson.Gson();
        // The boat state arrives as JSON from preferences. Its position, options, sail, ice
        // limits, leg start and last computation time are all read later by the routing.
        this.boatState = this.gson.fromJson(this.userPrefs.getString("boatStateWithLegInfos", ""), BoatState.class);
        double latitude = this.boatState.pos.lat;
        Log.d(TAG, " Routing - Starting");
        Log.d(TAG, " Routing - Boat: " + this.boatState.boat.name);
        this.routingFinished = false;
        // When a followed boat is being routed, its name and position come from dedicated
        // preferences instead of the own boat state.
        if (!this.userPrefs.getBoolean("followed_boat_routing", false)) {
            this.boatName = this.userPrefs.getString("boatName", "");
            this.startPoint = new org.osmdroid.util.GeoPoint(this.boatState.pos.lat, this.boatState.pos.lon);
            this.startLat = this.startPoint.getLatitude();
            this.startLon = this.startPoint.getLongitude();
        } else {
            this.boatName = this.userPrefs.getString("followed_boat_name", "");
            this.startLat = this.userPrefs.getFloat("followed_boat_latitude", 0.0f);
            this.startLon = this.userPrefs.getFloat("followed_boat_longitude", 0.0f);
            this.startPoint = new org.osmdroid.util.GeoPoint(this.startLat, this.startLon);
            // The followed-boat flag is one-shot: it is cleared and committed synchronously, so
            // the next routing falls back to the own boat.
            this.routingPrefsEditor.putBoolean("followed_boat_routing", false);
            this.routingPrefsEditor.commit();
        }
        // The chosen start is stored for other parts of the app, at float precision.
        this.routingPrefsEditor.putFloat("routingStartLat", (float) this.startLat);
        this.routingPrefsEditor.putFloat("routingStartLon", (float) this.startLon);
        this.routingPrefsEditor.apply();
        this.gribReader = new GribReader();
        this.defaultMaxHours = 15.0d;
        this.defaultMaxAngle = 90.0d;
        this.iceLatLimitA = -55.41d;
        this.iceLonLimitA = 175.05d;
        this.iceLatLimitB = -53.4d;
        this.iceLonLimitB = -115.3d;
        String stopMessage = " Routing - Compass not active, stopping the calculation";
        // Without the bCompass preference there is no destination, and the initial stop message
        // below is the one logged.
        if (this.userPrefs.getBoolean("bCompass", false)) {
            CompassTargets compassTargets = this.gson.fromJson(this.userPrefs.getString("targetCoordinatesJson", ""), CompassTargets.class);
            boolean targetFound = false;
            // A null or empty target list leaves targetFound false and falls through to the
            // not-found message.
            if (compassTargets != null && compassTargets.targets != null && compassTargets.targets.size() > 0) {
                Iterator<CompassTarget> it = compassTargets.targets.iterator();
                while (true) {
                    if (!it.hasNext()) {
                        break;
                    }
                    CompassTarget target = it.next();
                    // A target must match both race id and leg number. The first match wins and
                    // ends the scan.
                    if (target.raceId == leg.raceId && target.legNum == leg.legNum) {
                        this.destination = new org.osmdroid.util.GeoPoint(target.lat, target.lon);
                        targetFound = true;
                        break;
                    }
                }
            }
            if (targetFound) {
                this.boatPolar = this.gson.fromJson(this.userPrefs.getString("mBoatPolar", ""), VrPolar.class);
                if (this.boatPolar != null) {
                    // The task runs on the shared thread pool rather than the default serial
                    // executor, so it does not queue behind other AsyncTasks. The return skips the
                    // stop log.
                    new RoutingTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                    return;
                } else {
                    Log.d(TAG, "mBoatPolar is null - not launching the weather routing");
                    return;
                }
            }
            // Reached only when the compass is on but no target matched. With the compass off, the
            // initial message is kept.
            stopMessage = " Routing - Compass target not found, stopping the calculation";
        }
        Log.d(TAG, stopMessage);
    }

    /**
     * Returns the polar speed for a wind speed and angle, then applies the boat's option
     * multipliers. The sign of twa is dropped, so both sides of the wind use the same column. Up
     * to 70 the speed is interpolated from the four table cells around floor(tws) and floor(twa);
     * above 70 it uses SailSpeedTable's best-sail interpolation instead. Any exception while
     * reading the table, such as a negative wind speed giving a negative index, makes the speed 0.
     */
    public static double getBoatSpeed(WeatherRouter router, SailSpeedTable boatPolar, double tws, double twa) {
        double angle = Math.abs(twa);
        double boatSpeed;
        if (tws <= 70.0d) {
            int intTws = (int) Math.floor(tws);
            int intTwa = (int) Math.floor(angle);
            // Clamping keeps intTws + 1 and intTwa + 1 inside the table at the top edges, so the
            // table needs at least 71 rows of 181 entries. A tws of exactly 70 then interpolates
            // between rows 69 and 70 with a fraction of 1.0, which lands on row 70.
            if (intTws == 70) {
                intTws = 69;
            }
            if (intTwa == 180) {
                intTwa = 179;
            }
            // Bilinear interpolation in the speed table
            try {
                double[][] speeds = boatPolar.speedTable;
                // Worked example: tws 12.4 and twa 45.5 use rows 12 and 13 with weight 0.4, then
                // columns 45 and 46 with weight 0.5. The result is therefore the mean of the two
                // speed-interpolated values.
                double twsFraction = tws - intTws;
                double lowTwaSpeed = (speeds[intTws + 1][intTwa] - speeds[intTws][intTwa]) * twsFraction + speeds[intTws][intTwa];
                double highTwaSpeed = (speeds[intTws + 1][intTwa + 1] - speeds[intTws][intTwa + 1]) * twsFraction + speeds[intTws][intTwa + 1];
                boatSpeed = (angle - intTwa) * (highTwaSpeed - lowTwaSpeed) + lowTwaSpeed;
            } catch (Exception e) {
                Log.d(TAG, "Exception interpolating boat speed in RoutingPolar: " + e.getMessage());
                boatSpeed = 0.0d;
            }
        } else {
            boatSpeed = boatPolar.interpolateSpeed(boatPolar.bestSailId(angle, tws), tws, angle);
        }
        // Foil option, applied only between 80 and 160 degrees TWA. The bonus ramps from 0 at wind
        // 10 to 4% at 16, holds 4% up to 35, and fades back to 0 at 40. At wind 13 the factor is 1
        // + 3 × 0.04 / 6 = 1.02.
        if (router.boatState.options.contains("foil") && angle > 80.0d && angle < 160.0d) {
            if (tws > 10.0d && tws <= 16.0d) {
                boatSpeed *= (tws - 10.0d) * 0.04d / 6.0d + 1.0d;
            } else if (tws > 16.0d && tws <= 35.0d) {
                boatSpeed *= 1.04d;
            } else if (tws > 35.0d && tws <= 40.0d) {
                boatSpeed *= 1.04d - (tws - 35.0d) * 0.04d / 5.0d;
            }
        }
        // The hull option adds a flat 0.3% on top of any foil bonus.
        if (router.boatState.options.contains("hull")) {
            return boatSpeed * 1.003d;
        }
        return boatSpeed;
    }

    /**
     * Interpolates the upwind VMG speed linearly between the two whole-number entries around tws.
     * Speeds of 70 and above use the 69–70 pair, so values past 70 extend that slope. Any read
     * error, such as a negative tws or a short array, returns 0.
     */
    public static double getUpwindVmg(WeatherRouter router, SailSpeedTable boatPolar, double tws) {
        int intTws = (int) Math.floor(tws);
        if (intTws >= 70) {
            intTws = 69;
        }
        try {
            return boatPolar.upwindSpeed[intTws] + ((boatPolar.upwindSpeed[intTws + 1] - boatPolar.upwindSpeed[intTws]) * (tws - intTws));
        } catch (Exception e) {
            Log.d(TAG, "Exception interpolating upwind VMG in RoutingPolar" + e.getMessage());
            return 0.0d;
        }
    }

    /**
     * Same interpolation as getUpwindVmg, applied to the downwind VMG speeds.
     */
    public static double getDownwindVmg(WeatherRouter router, SailSpeedTable boatPolar, double tws) {
        int intTws = (int) Math.floor(tws);
        if (intTws >= 70) {
            intTws = 69;
        }
        try {
            return boatPolar.downwindSpeed[intTws] + ((boatPolar.downwindSpeed[intTws + 1] - boatPolar.downwindSpeed[intTws]) * (tws - intTws));
        } catch (Exception e) {
            Log.d(TAG, "Exception interpolating downwind VMG angle in RoutingPolar" + e.getMessage());
            return 0.0d;
        }
    }

    /**
     * Replaces a course outside the polar's VMG angles by two boards at the VMG angle. Returns
     * seven values: tack point latitude and longitude, first-board bearing, first-board distance,
     * second-board bearing, distance from the tack point to end, and first-board time. The first
     * board is on the side MathUtil.computeTack reports for the heading and wind direction; the
     * second uses the next side index modulo 2.
     */
    public static double[] computeTackPoint(WeatherRouter router, org.osmdroid.util.GeoPoint start, org.osmdroid.util.GeoPoint end, double speed, double heading, double tws, double twd, double twa, double vmgSpeed, double vmgAngle, double timeStep) {
        double[] result = {0.0d, 0.0d, 0.0d, 0.0d, 0.0d, 0.0d, 0.0d};
        int tackSide = MathUtil.computeTack(heading, twd);
        double tackBearing = router.getTackBearing(twd, vmgAngle, tackSide);
        double vmgAngleRad = vmgAngle * 0.017453292519943295;
        // Worked example: vmgSpeed 6 at vmgAngle 45 gives 6 / cos 45° ≈ 8.49 per hour, which is
        // 8.49 over a one-hour step.
        double straightDistance = Math.abs(vmgSpeed / ((float) Math.cos(vmgAngleRad))) * timeStep;
        // Continuing the example with twa 30: (tan 45° − tan 30°) × 3 / cos 45° ≈ 1.79. An upwind
        // first board (vmgAngle ≤ 90) is then 8.49 − 1.79 ≈ 6.69 long; angles above 90 add the
        // correction instead.
        double correction = (Math.tan(vmgAngleRad) - Math.tan(twa * 0.017453292519943295)) * (vmgSpeed / 2.0d)
                / Math.cos((90.0d - vmgAngle) * 0.017453292519943295) * timeStep;
        double tackDistance = vmgAngle <= 90.0d ? (float) (straightDistance - correction) : (float) (correction + straightDistance);
        // The first board takes the same share of the step as its share of the straight distance:
        // 1 × 6.69 / 8.49 ≈ 0.79 hours in the example.
        double tackTime = timeStep * tackDistance / straightDistance;
        org.osmdroid.util.GeoPoint tackPoint = GeoMath.destinationPoint(start, tackBearing, tackDistance);
        double tackLat = tackPoint.getLatitude();
        double tackLon = tackPoint.getLongitude();
        tackSide++;
        // tackSide was incremented above, so modulo 2 selects the opposite side for the second
        // board's bearing.
        double otherTackBearing = router.getTackBearing(twd, vmgAngle, tackSide % 2);
        double tackEndDistance = GeoMath.haversineNm(tackPoint.getLatitude(), tackPoint.getLongitude(), end.getLatitude(), end.getLongitude());
        result[0] = tackLat;
        result[1] = tackLon;
        result[2] = tackBearing;
        result[3] = tackDistance;
        result[4] = otherTackBearing;
        result[5] = tackEndDistance;
        result[6] = tackTime;
        return result;
    }

    /**
     * Picks the nodes that may be expanded in the next layer. A node must be selected, on water
     * and not crossing land. A later-layer node whose parent sits in an earlier layer must also be
     * farther from the start than that layer's node in the same sector, unless ignoreHistory is
     * set. A pivot with positive distance replaces the first kept node of its sector, and the list
     * is then sorted with NodeOrderComparator.
     */
    public static ArrayList<IsochroneNode> filterRoutingPoints(WeatherRouter router, ArrayList<IsochroneLayer> allIsochrones, ArrayList<IsochroneNode> allRoutingPoints, IsochroneNode isochronePivot, boolean ignoreHistory) {
        ArrayList<IsochroneNode> selectedRoutingPoints = new ArrayList<>();
        for (IsochroneNode node : allRoutingPoints) {
            if (node.selected && node.onWater && !node.crossesLand) {
                if (!ignoreHistory && node.index > 1 && node.parent.index < node.index) {
                    // Keep the point only if it went further than the same sector of its parent isochrone
                    IsochroneLayer parentLayer = allIsochrones.get(node.parent.index);
                    double previousDistance = 0.0d;
                    // Only the first frontier node with the same sector counts. When the parent
                    // layer has none, previousDistance stays 0 and any positive distance passes.
                    for (IsochroneNode previous : parentLayer.frontier) {
                        if (previous.sector == node.sector) {
                            previousDistance = previous.distanceFromStart;
                            break;
                        }
                    }
                    // The negated comparison also drops equal distances and NaN distances, since
                    // both make the less-than test false.
                    if (!(previousDistance < node.distanceFromStart)) {
                        continue;
                    }
                }
                selectedRoutingPoints.add(node);
            }
        }
        // A null pivot (getOptimalPoint's rejection result) or one at distance 0 leaves the list
        // unchanged. If no kept node shares the pivot's sector, the pivot is not added at all.
        if (isochronePivot != null && isochronePivot.distanceFromStart > 0.0d) {
            for (int count = 0; count < selectedRoutingPoints.size(); count++) {
                if (selectedRoutingPoints.get(count).sector == isochronePivot.sector) {
                    selectedRoutingPoints.set(count, isochronePivot);
                    break;
                }
            }
        }
        Collections.sort(selectedRoutingPoints, new NodeOrderComparator(router));
        return selectedRoutingPoints;
    }

    /**
     * Returns the node with the smallest distanceToEnd, keeping the earliest on ties. For an empty
     * list it returns a freshly constructed IsochroneNode, so callers reading its distance never
     * get null.
     */
    public static IsochroneNode getClosestPoint(WeatherRouter router, ArrayList<IsochroneNode> allIsochronesPoints) {
        IsochroneNode closestPoint = new IsochroneNode();
        if (allIsochronesPoints.size() > 0) {
            closestPoint = allIsochronesPoints.get(0);
            for (IsochroneNode node : allIsochronesPoints) {
                if (node.distanceToEnd < closestPoint.distanceToEnd) {
                    closestPoint = node;
                }
            }
        }
        return closestPoint;
    }

    /**
     * Finds the node nearest the destination and re-checks it. Its end must be on water, and the
     * segment from its start must pass both GribArea.segmentCrossesArea and the ice-zone test. A
     * node reached through a tack point also needs the tack point on water and both boards clear.
     * Failures are flagged on the node itself, and because that node is the same object held in
     * the layer lists, filterRoutingPoints later drops it. Returns null on rejection.
     */
    public static IsochroneNode getOptimalPoint(WeatherRouter router, ArrayList<IsochroneNode> allIsochronesPoints, ArrayList<IsochroneNode> allIsochronesRoutingPoints) {
        IsochroneNode optimalPoint = new IsochroneNode();
        // Starting above realistic distances lets the first node replace the blank default. With
        // an empty list, the blank node itself goes through the checks below.
        double closestDistance = 9.9999999E07d;
        for (IsochroneNode node : allIsochronesPoints) {
            double distanceToEnd = node.distanceToEnd;
            if (distanceToEnd < closestDistance) {
                optimalPoint = node;
                closestDistance = distanceToEnd;
            }
        }
        boolean endPointOnWater = router.landMap.containsCoord(optimalPoint.lat, optimalPoint.lon);
        org.osmdroid.util.GeoPoint tempStartPoint = new org.osmdroid.util.GeoPoint(optimalPoint.startLat, optimalPoint.startLon);
        org.osmdroid.util.GeoPoint tempEndPoint = new org.osmdroid.util.GeoPoint(optimalPoint.lat, optimalPoint.lon);
        // isCrossingLand with checkPath samples 21 points along the great circle against the ice
        // zones. The static segment test is applied to the same segment alongside it.
        boolean segmentCrossesLand = GribArea.segmentCrossesArea(tempStartPoint, tempEndPoint)
                || router.isCrossingLand(tempStartPoint, tempEndPoint, router.iceZones, router.maxBound, true);
        boolean rejected = false;
        if (!endPointOnWater) {
            optimalPoint.onWater = false;
            rejected = true;
        }
        if (segmentCrossesLand) {
            optimalPoint.crossesLand = true;
            rejected = true;
        }
        if (!rejected && optimalPoint.hasTackPoint) {
            // For tack nodes the parent holds the tack point, so the path is start → parent → end
            // and each board is tested separately.
            org.osmdroid.util.GeoPoint tempTackPoint = new org.osmdroid.util.GeoPoint(optimalPoint.parent.lat, optimalPoint.parent.lon);
            boolean tackPointOnLand = !router.landMap.containsPoint(tempTackPoint);
            boolean tackCrossesLand = GribArea.segmentCrossesArea(tempStartPoint, tempTackPoint)
                    || GribArea.segmentCrossesArea(tempTackPoint, tempEndPoint)
                    || router.isCrossingLand(tempStartPoint, tempTackPoint, router.iceZones, router.maxBound, true)
                    || router.isCrossingLand(tempTackPoint, tempEndPoint, router.iceZones, router.maxBound, true);
            // The assignment replaces rejected, which is false whenever this branch is entered.
            rejected = tackPointOnLand || tackCrossesLand;
        }
        return rejected ? null : optimalPoint;
    }

    /**
     * Reduces a layer's points to at most one per whole-degree sector (0–359): the point farthest
     * from the start, provided it and its path pass the water, segment and ice checks. Accepted
     * points are flagged selected and returned in sector order. Rejected ones keep the onWater or
     * crossesLand flag set here. Points with zero or negative distance never win a sector.
     */
    public static ArrayList<IsochroneNode> buildIsochronePoints(WeatherRouter router, ArrayList<IsochroneNode> allRoutingPoints) {
        ArrayList<IsochroneNode> isochronePoints = new ArrayList<>();
        ArrayList<Anchor> anchors = new ArrayList<>();
        ArrayList<Anchor> anchorsAll = new ArrayList<>();
        // There is one anchor per degree, so a node sector outside 0–359 throws
        // IndexOutOfBoundsException, which is logged and the node skipped.
        for (int a = 0; a < 360; a++) {
            Anchor anchor = new Anchor(router);
            anchor.maxDistance = 0.0d;
            anchors.add(anchor);
            anchorsAll.add(anchor);
        }
        // Keep the furthest point of each one-degree sector
        for (IsochroneNode node : allRoutingPoints) {
            try {
                // The test is strictly greater, so among equal distances the first node in list
                // order keeps the sector.
                if (node.distanceFromStart > anchors.get(node.sector).maxDistance) {
                    anchors.get(node.sector).maxDistance = node.distanceFromStart;
                    anchors.get(node.sector).node = node;
                }
            } catch (IndexOutOfBoundsException e) {
                Log.e(TAG, " " + e.getMessage());
                Log.e(TAG, "item: " + node.toString());
            }
        }
        for (Anchor anchor : anchors) {
            if (anchor.maxDistance > 0.0d && anchor.node != null) {
                boolean endPointOnWater = router.landMap.containsCoord(anchor.node.lat, anchor.node.lon);
                org.osmdroid.util.GeoPoint tempStartPoint = new org.osmdroid.util.GeoPoint(anchor.node.startLat, anchor.node.startLon);
                org.osmdroid.util.GeoPoint tempEndPoint = new org.osmdroid.util.GeoPoint(anchor.node.lat, anchor.node.lon);
                boolean segmentCrossesLand = GribArea.segmentCrossesArea(tempStartPoint, tempEndPoint)
                        || router.isCrossingLand(tempStartPoint, tempEndPoint, router.iceZones, router.maxBound, true);
                boolean rejected;
                if (!endPointOnWater) {
                    anchor.node.onWater = false;
                    rejected = true;
                } else {
                    rejected = false;
                }
                if (segmentCrossesLand) {
                    anchor.node.crossesLand = true;
                    rejected = true;
                }
                if (!rejected) {
                    // Same tack-point test as getOptimalPoint, but a failure here skips the node
                    // without setting any flag on it.
                    if (anchor.node.hasTackPoint) {
                        org.osmdroid.util.GeoPoint tempTackPoint = new org.osmdroid.util.GeoPoint(anchor.node.parent.lat, anchor.node.parent.lon);
                        boolean tackPointOnWater = router.landMap.containsPoint(tempTackPoint);
                        boolean tackCrossesLand = GribArea.segmentCrossesArea(tempStartPoint, tempTackPoint)
                                || GribArea.segmentCrossesArea(tempTackPoint, tempEndPoint)
                                || router.isCrossingLand(tempStartPoint, tempTackPoint, router.iceZones, router.maxBound, true)
                                || router.isCrossingLand(tempTackPoint, tempEndPoint, router.iceZones, router.maxBound, true);
                        if (!tackPointOnWater || tackCrossesLand) {
                            continue;
                        }
                    }
                    anchor.node.selected = true;
                    isochronePoints.add(anchor.node);
                }
            }
        }
        return isochronePoints;
    }

    /**
     * Returns a speed multiplier: 0.15 inside any ice zone, 1.0 elsewhere or north of maxBoundLat.
     * A boat making 10 inside a zone is credited with 1.5. The longitude goes through
     * GeoMath.normalizeLongitude before it is compared with zone bounds and vertices.
     */
    public static double getIceSpeedFactor(double vLat, double vLon, ArrayList<IceZone> allIceZones, double maxBoundLat) {
        double normalizedLon = GeoMath.normalizeLongitude(vLon);
        if (vLat > maxBoundLat) {
            return 1.0d;
        }
        boolean isInZone = false;
        for (int i = 0; i < allIceZones.size(); i++) {
            IceZone zone = allIceZones.get(i);
            ArrayList<Waypoint> vertices = zone.waypoints;
            // The bounding box rejects most zones before the polygon test. A point lying exactly
            // on a box edge still goes on to the polygon test.
            if (!(normalizedLon < zone.minLon) && !(normalizedLon > zone.maxLon) && !(vLat < zone.minLat) && !(vLat > zone.maxLat)) {
                // Ray casting over the five polygon vertices
                boolean inside = false;
                // j starts at the last vertex, so the first edge tested runs from 4 to 0, and
                // every zone needs at least five waypoints. calculateRouting repeats vertex 0 as
                // vertex 4, so that first edge has zero height and never toggles.
                int j = 4;
                for (int k = 0; k < 5; k++) {
                    if ((vertices.get(k).lat > vLat) != (vertices.get(j).lat > vLat)) {
                        // Crossing test: when the edge straddles the point's latitude and the
                        // point's longitude is smaller than the edge's longitude at that latitude,
                        // inside flips. An odd number of flips means inside.
                        if (normalizedLon < (vLat - vertices.get(k).lat) * (vertices.get(j).lon - vertices.get(k).lon) / (vertices.get(j).lat - vertices.get(k).lat) + vertices.get(k).lon) {
                            inside = !inside;
                        }
                    }
                    j = k;
                }
                if (inside) {
                    isInZone = true;
                }
            }
        }
        if (isInZone) {
            return 0.15d;
        }
        return 1.0d;
    }

    /**
     * True once the clock has passed the boat state's legStartDate. calculateRouting passes it as
     * the enableSailChange switch for the first isochrone only, so before that moment the first
     * layer carries no manoeuvre penalty.
     */
    public static boolean isTimeExpired(WeatherRouter router) {
        return System.currentTimeMillis() > router.boatState.legStartDate;
    }

    /**
     * Boolean form of getIceSpeedFactor's test, with the same cutoff, bounding box and crossing
     * test. Returns whether the point lies inside any zone.
     */
    public static boolean isInIceZone(double vLat, double vLon, ArrayList<IceZone> allIceZones, double maxBoundLat) {
        double normalizedLon = GeoMath.normalizeLongitude(vLon);
        if (vLat > maxBoundLat) {
            return false;
        }
        boolean isInZone = false;
        for (int i = 0; i < allIceZones.size(); i++) {
            IceZone zone = allIceZones.get(i);
            ArrayList<Waypoint> vertices = zone.waypoints;
            if (!(normalizedLon < zone.minLon) && !(normalizedLon > zone.maxLon) && !(vLat < zone.minLat) && !(vLat > zone.maxLat)) {
                boolean inside = false;
                int j = 4;
                for (int k = 0; k < 5; k++) {
                    if ((vertices.get(k).lat > vLat) != (vertices.get(j).lat > vLat)) {
                        if (normalizedLon < (vLat - vertices.get(k).lat) * (vertices.get(j).lon - vertices.get(k).lon) / (vertices.get(j).lat - vertices.get(k).lat) + vertices.get(k).lon) {
                            inside = !inside;
                        }
                    }
                    j = k;
                }
                if (inside) {
                    isInZone = true;
                }
            }
        }
        return isInZone;
    }

    /**
     * Returns the sail id for a wind angle and speed. When the four sail-table cells around (floor
     * tws, floor twa) agree, that sail is used; otherwise, and always above 70,
     * SailSpeedTable.bestSailId decides. There is no exception handling here, so a negative tws
     * produces a negative index and throws.
     */
    public final int getSailIndex(SailSpeedTable boatPolar, double twa, double tws) {
        double angle = Math.abs(twa);
        if (tws <= 70.0d) {
            int intTws = (int) Math.floor(tws);
            int intTwa = (int) Math.floor(angle);
            if (intTws == 70) {
                intTws = 69;
            }
            if (intTwa == 180) {
                intTwa = 179;
            }
            int[][] sails = boatPolar.sailTable;
            int sail = sails[intTws][intTwa];
            if (sail == sails[intTws][intTwa + 1] && sail == sails[intTws + 1][intTwa] && sail == sails[intTws + 1][intTwa + 1]) {
                return sail;
            }
            return boatPolar.bestSailId(angle, tws);
        }
        return boatPolar.bestSailId(angle, tws);
    }

    /**
     * Linear interpolation of the downwind VMG angle between whole-number entries. On error it
     * returns 0, which makes every "deeper than downwind angle" test true for a positive twa.
     */
    public final double getDownwindAngle(SailSpeedTable boatPolar, double tws) {
        int intTws = (int) Math.floor(tws);
        if (intTws >= 70) {
            intTws = 69;
        }
        try {
            return boatPolar.downwindAngle[intTws] + ((boatPolar.downwindAngle[intTws + 1] - boatPolar.downwindAngle[intTws]) * (tws - intTws));
        } catch (Exception e) {
            Log.d(TAG, "Exception interpolating downwind VMG angle in RoutingPolar" + e.getMessage());
            return 0.0d;
        }
    }

    /**
     * Computes the fraction of full polar speed kept over a step of `step` hours once manoeuvre
     * penalties are charged. A tack or gybe is charged when the side changes, a sail change when
     * the sail differs from the table's choice, and an extra tack or gybe when the new angle is
     * tighter than the upwind VMG angle or deeper than the downwind one. Each event multiplies the
     * factor, so several events in one step compound.
     */
    public double getSpeedFactor(boolean enableSailChange, SailSpeedTable boatPolar, double heading, double twd, int sailNumber, double newHeading, double newTws, double newTwd, double newTwa, double step) {
        if (!enableSailChange) {
            return 1.0d;
        }
        boolean expert = this.boatState.options.contains("winch");
        // A side change counts as a tack below 90 degrees TWA and as a gybe above it. Exactly 90
        // counts as neither.
        boolean tackNeeded = MathUtil.computeTack(heading, twd) != MathUtil.computeTack(newHeading, newTwd) && newTwa < 90.0d;
        boolean gybeNeeded = MathUtil.computeTack(heading, twd) != MathUtil.computeTack(newHeading, newTwd) && newTwa > 90.0d;
        boolean overDownwindAngle = newTwa > getDownwindAngle(boatPolar, newTws);
        boolean underUpwindAngle = newTwa < getUpwindAngle(boatPolar, newTws);
        double factor;
        if (tackNeeded) {
            // Worked example for a one-hour step without the winch option: (0.5 × 300 + 3300) /
            // 3600 ≈ 0.958, meaning 300 seconds at half speed. With winch the penalty is 75
            // seconds and the factor ≈ 0.990. A step shorter than the penalty pushes the factor
            // below 0.5: 180 seconds gives (150 − 120) / 180 ≈ 0.17.
            double sailFactor = getSailFactor(true, false, false, expert);
            double penalty = getSailPenalty(true, false, false, expert);
            double stepSeconds = step * 3600.0d;
            factor = (sailFactor * penalty + (stepSeconds - penalty)) / stepSeconds;
        } else {
            factor = 1.0d;
        }
        if (gybeNeeded) {
            double sailFactor = getSailFactor(false, true, false, expert);
            double penalty = getSailPenalty(false, true, false, expert);
            double stepSeconds = step * 3600.0d;
            factor = (sailFactor * penalty + (stepSeconds - penalty)) * factor / stepSeconds;
        }
        // sailNumber is the parent's or the boat's current sail. A penalty is charged whenever it
        // differs from the table's sail for the new angle and speed.
        if (sailNumber != getSailIndex(boatPolar, newTwa, newTws)) {
            double sailFactor = getSailFactor(false, false, true, expert);
            double penalty = getSailPenalty(false, false, true, expert);
            double stepSeconds = step * 3600.0d;
            factor = (sailFactor * penalty + (stepSeconds - penalty)) * factor / stepSeconds;
        }
        if (underUpwindAngle) {
            double sailFactor = getSailFactor(true, false, false, expert);
            double penalty = getSailPenalty(true, false, false, expert);
            double stepSeconds = step * 3600.0d;
            factor = (sailFactor * penalty + (stepSeconds - penalty)) * factor / stepSeconds;
        }
        if (overDownwindAngle) {
            double sailFactor = getSailFactor(false, true, false, expert);
            double penalty = getSailPenalty(false, true, false, expert);
            double stepSeconds = 3600.0d * step;
            factor = (sailFactor * penalty + (stepSeconds - penalty)) * factor / stepSeconds;
        }
        return factor;
    }

    /**
     * Upwind counterpart of getDownwindAngle. A 0 returned on error makes the "tighter than upwind
     * angle" tests false for a positive twa, so no upwind tack is inserted.
     */
    public final double getUpwindAngle(SailSpeedTable boatPolar, double tws) {
        int intTws = (int) Math.floor(tws);
        if (intTws >= 70) {
            intTws = 69;
        }
        try {
            return boatPolar.upwindAngle[intTws] + ((boatPolar.upwindAngle[intTws + 1] - boatPolar.upwindAngle[intTws]) * (tws - intTws));
        } catch (Exception e) {
            Log.d(TAG, "Exception interpolating upwind VMG angle in RoutingPolar" + e.getMessage());
            return 0.0d;
        }
    }

    /**
     * Tests the ice zones only, through isInIceZone. With checkPath it samples the great circle
     * between the two points; without it, only startPoint is tested. maxBoundLat is passed through
     * as the ice cutoff latitude.
     */
    public final boolean isCrossingLand(org.osmdroid.util.GeoPoint startPoint, org.osmdroid.util.GeoPoint endPoint, ArrayList<IceZone> iceZones, double maxBoundLat, boolean checkPath) {
        if (checkPath) {
            // Points within 0.0001 degree in both coordinates are treated as one. This also keeps
            // sin(angularDistance) below from being zero for coincident points.
            if (!(Math.abs(startPoint.getLatitude() - endPoint.getLatitude()) > 1.0E-4d) && !(Math.abs(startPoint.getLongitude() - endPoint.getLongitude()) > 1.0E-4d)) {
                return isInIceZone(startPoint.getLatitude(), startPoint.getLongitude(), iceZones, maxBoundLat);
            }
            double fraction = 0.0d;
            // Sample 21 points along the great circle between both points
            for (int i = 0; i < 21; i++) {
                double lat1 = startPoint.getLatitude() * 0.017453292519943295;
                double lon1 = startPoint.getLongitude() * 0.017453292519943295;
                double lat2 = endPoint.getLatitude() * 0.017453292519943295;
                double lon2 = endPoint.getLongitude() * 0.017453292519943295;
                double sinHalfLatSq = Math.pow(Math.sin((lat1 - lat2) / 2.0d), 2.0d);
                double cosProduct = Math.cos(lat2) * Math.cos(lat1);
                // Haversine central angle between the two points, in radians.
                double angularDistance = Math.asin(Math.sqrt(Math.pow(Math.sin((-lon1 + lon2) / 2.0d), 2.0d) * cosProduct + sinHalfLatSq)) * 2.0d;
                // Spherical linear interpolation: the weights sin((1 − f)d) / sin d and sin(fd) /
                // sin d blend the two unit vectors. f = 0 gives the start, f = 1 the end, and f =
                // 0.5 the great-circle midpoint.
                double weightStart = Math.sin((1.0d - fraction) * angularDistance) / Math.sin(angularDistance);
                double weightEnd = Math.sin(fraction * angularDistance) / Math.sin(angularDistance);
                double x = Math.cos(lon2) * (Math.cos(lat2) * weightEnd) + Math.cos(lon1) * (Math.cos(lat1) * weightStart);
                double y = Math.sin(lon2) * (Math.cos(lat2) * weightEnd) + Math.sin(lon1) * (Math.cos(lat1) * weightStart);
                double z = Math.sin(lat2) * weightEnd + Math.sin(lat1) * weightStart;
                // Converts the blended vector back to degrees: latitude is atan2 of z over the
                // horizontal length, longitude is atan2 of y and x.
                if (isInIceZone(Math.atan2(z, Math.sqrt(Math.pow(y, 2.0d) + Math.pow(x, 2.0d))) * 57.29577951308232,
                        Math.atan2(y, x) * 57.29577951308232, iceZones, maxBoundLat)) {
                    return true;
                }
                // Fractions run 0, 0.05, … up to about 1.0. The end point is reached only to
                // within the rounding error of twenty additions.
                fraction += 0.05d;
            }
            return false;
        }
        return isInIceZone(startPoint.getLatitude(), startPoint.getLongitude(), iceZones, maxBoundLat) || isInIceZone(startPoint.getLatitude(), startPoint.getLongitude(), iceZones, maxBoundLat);
    }

    /**
     * Shows a dialog with the routing alert title and a single neutral button. Its null listener
     * lets the button simply close the dialog.
     */
    public static void showAlertDialog(Activity activity, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.weatherrouting_messages_alert_dialog_title));
        builder.setMessage(message);
        builder.setNeutralButton(activity.getString(R.string.weatherrouting_messages_alert_positive_button), null);
        builder.create().show();
    }

    /**
     * Shows or hides the previous/next buttons and the spinner together. The task hides them while
     * running and restores them when it ends.
     */
    public void setRoutingButtonsVisibility(int visibility) {
        this.activity.findViewById(R.id.fab_previous).setVisibility(visibility);
        this.activity.findViewById(R.id.fab_next).setVisibility(visibility);
        this.activity.findViewById(R.id.spinner).setVisibility(visibility);
    }

    /**
     * Bearing of a board at `angle` off the wind direction: side 0 subtracts, side 1 adds, any
     * other side gives 0. Java's % keeps the sign, hence the +360 on side 0: twd 10 with angle 45
     * gives −35, returned as 325. On side 1, twd 350 with angle 45 gives 395 % 360 = 35.
     */
    public final double getTackBearing(double twd, double angle, int tackSide) {
        if (tackSide == 0) {
            double bearing = (twd - angle) % 360.0d;
            if (bearing >= 0.0d) {
                return bearing;
            }
            return bearing + 360.0d;
        }
        if (tackSide == 1) {
            return (twd + angle) % 360.0d;
        }
        return 0.0d;
    }

    /**
     * Speed fraction during a manoeuvre: 0.5 for one flag, halved again for each further flag
     * (tack plus gybe 0.25, all three 0.125). getSpeedFactor sets exactly one flag per call, so it
     * always receives 0.5.
     */
    public float getSailFactor(boolean tack, boolean gybe, boolean sailChange, boolean expert) {
        float factor = 1.0f;
        if (tack) {
            factor = (float) (1.0f * 0.5d);
        }
        if (gybe) {
            factor = (float) (factor * 0.5d);
        }
        if (sailChange) {
            return (float) (factor * 0.5d);
        }
        return factor;
    }

    /**
     * Penalty duration in seconds, added per flag: 300 each, or 75 each with expert (the winch
     * option in getSpeedFactor). A tack alone is 300 or 75; all three flags together are 900 or
     * 225.
     */
    public float getSailPenalty(boolean tack, boolean gybe, boolean sailChange, boolean expert) {
        float penalty = 0.0f;
        if (tack) {
            penalty = expert ? 0.0f + 75.0f : 0.0f + 300.0f;
        }
        if (gybe) {
            penalty = expert ? penalty + 75.0f : penalty + 300.0f;
        }
        return sailChange ? expert ? penalty + 75.0f : penalty + 300.0f : penalty;
    }

    /**
     * Runs the isochrone calculation off the UI thread and reports through publishProgress. Layer
     * updates are published as small positive codes; failures are published as codes from 1002
     * upward. onPreExecute prepares the map and stop button, and either onPostExecute or
     * onCancelled restores the controls and hands routeResult to the listener.
     */
    public class RoutingTask extends AsyncTask<Void, Integer, Void> {

        /**
         * Performs the whole routing. It builds the polar tables, land map and ice zones, then
         * validates start, destination, pivot and GRIB coverage. It computes the first isochrone
         * with six sub-steps per heading, then loops up to isochrone 200, where each layer either
         * reaches the destination or expands the frontier. Every path returns null; whether
         * cancel(true) was called (early checks, time limit, stop button) decides between
         * onCancelled and onPostExecute.
         */
        public Void calculateRouting() {
            long routingClock = System.currentTimeMillis();
            routeResult = new IsochroneSession();
            routeResult.setSessionId(boatName);
            polar = new SailSpeedTable();
            // buildTables returns the tables every speed helper reads. The empty instance created
            // above only serves to call it.
            polar = polar.buildTables(boatPolar, boatState);
            int shoreline = Integer.parseInt(userPrefs.getString("shoreline", "0"));
            double maxLat = Math.max(startLat, destination.getLatitude());
            double minLat = Math.min(startLat, destination.getLatitude());
            double maxLon = Math.max(startLon, destination.getLongitude());
            double minLon = Math.min(startLon, destination.getLongitude());
            double areaDistance = GeoMath.haversineNm(minLat, minLon, maxLat, maxLon);
            // Area size picks the land grid resolution: a 1,500 NM diagonal gives 15, and anything
            // up to 600 NM uses 3.
            int resolution = areaDistance > 600.0d ? (int) (areaDistance / 100.0d) : 3;
            new ShorelineSelector(shoreline, minLat, minLon, maxLat, maxLon);
            landMap = new GribArea(minLat, minLon, maxLat, maxLon, resolution, "sailgrib/shapefile/GSHHS_l_L1_clipped.shp", 0);
            iceLimitNorth = boatState.getIceLimits().getNorthLimit();
            iceLimitSouth = boatState.getIceLimits().getSouthLimit();
            // The sentinels lie outside any latitude, so the first limit point replaces each of
            // them.
            minBound = 99999.0d;
            maxBound = -99999.0d;
            for (Waypoint point : iceLimitNorth) {
                if (point.getLat() < minBound) {
                    minBound = point.getLat();
                }
            }
            // maxBound ends as the highest latitude on the south limit. The ice tests skip
            // anything north of it.
            for (Waypoint point : iceLimitSouth) {
                if (point.getLat() > maxBound) {
                    maxBound = point.getLat();
                }
            }
            // Each pair of ice limit points makes a zone reaching 20 degrees further south
            iceZones = new ArrayList<>();
            // n south-limit points make n − 1 zones. Fewer than two points make none, and every
            // ice test then answers not-in-zone.
            for (int i = 0; i < iceLimitSouth.size() - 1; i++) {
                IceZone zone = new IceZone();
                ArrayList<Waypoint> vertices = new ArrayList<>();
                vertices.add(iceLimitSouth.get(i));
                vertices.add(iceLimitSouth.get(i + 1));
                // Example: limit points (−50, 10) and (−52, 20) give vertices (−50, 10), (−52,
                // 20), (−72, 20), (−70, 10), then (−50, 10) again. The bounding box is −72 to −50
                // latitude and 10 to 20 longitude. The 20-degree drop stops at −80.
                double nextSouthLat = Math.max(-80.0d, iceLimitSouth.get(i + 1).getLat() - 20.0d);
                vertices.add(new Waypoint(nextSouthLat, iceLimitSouth.get(i + 1).getLon()));
                double southLat = Math.max(-80.0d, iceLimitSouth.get(i).getLat() - 20.0d);
                vertices.add(new Waypoint(southLat, iceLimitSouth.get(i).getLon()));
                // Repeating the first vertex closes the ring and supplies the fifth vertex the
                // crossing loop reads.
                vertices.add(iceLimitSouth.get(i));
                zone.setWaypoints(vertices);
                zone.setMaxLat(Collections.max(Arrays.asList(vertices.get(0).getLat(), vertices.get(1).getLat(), vertices.get(2).getLat(), vertices.get(3).getLat())));
                zone.setMinLat(Collections.min(Arrays.asList(vertices.get(0).getLat(), vertices.get(1).getLat(), vertices.get(2).getLat(), vertices.get(3).getLat())));
                zone.setMaxLon(Collections.max(Arrays.asList(vertices.get(0).getLon(), vertices.get(1).getLon(), vertices.get(2).getLon(), vertices.get(3).getLon())));
                zone.setMinLon(Collections.min(Arrays.asList(vertices.get(0).getLon(), vertices.get(1).getLon(), vertices.get(2).getLon(), vertices.get(3).getLon())));
                iceZones.add(zone);
            }
            // cancel(true) only marks the task, and execution continues until an isCancelled
            // check. AsyncTask drops publishProgress calls made after cancellation, so only the
            // first failure's code reaches the UI.
            if (!landMap.containsCoord(startPoint.getLatitude(), startPoint.getLongitude())) {
                Log.d(TAG, "Routing failed as boat is on land!");
                publishProgress(1007, 0, 0, 0);
                cancel(true);
            }
            // The destination counts as over the ice limit when its speed factor is below 1, that
            // is, when it lies in a zone.
            if (getIceSpeedFactor(destination.getLatitude(), destination.getLongitude(), iceZones, maxBound) < 1.0d) {
                Log.d(TAG, "Routing failed as boat is target is over the ice limit!");
                publishProgress(1009, 0, 0, 0);
                cancel(true);
            }
            IsochroneNode pivotNode = new IsochroneNode();
            boolean pivotFound;
            boolean stopped;
            // A pivot restart needs existing routes and the isPivotWr flag. The stored pivot
            // coordinates become the new start, and onPostExecute or onCancelled clear the flag
            // again.
            if (routes != null && routes.size() > 0 && userPrefs.getBoolean("isPivotWr", false)) {
                float pivotLat = userPrefs.getFloat("pivot_point_latitude", 0.0F);
                float pivotLon = userPrefs.getFloat("pivot_point_longitude", 0.0F);
                double lat = pivotLat;
                double lon = pivotLon;
                startPoint = new org.osmdroid.util.GeoPoint(lat, lon);
                startLat = lat;
                startLon = lon;
                routingPrefsEditor.putFloat("routingStartLat", (float) startLat);
                routingPrefsEditor.putFloat("routingStartLon", (float) startLon);
                routingPrefsEditor.apply();
                new IsochroneSession();
                pivotFound = false;
                // Only the first selected route is searched for the pivot point
                for (IsochroneSession session : routes) {
                    if (!session.isRunning()) {
                        continue;
                    }
                    IsochroneLayer lastLayer = (IsochroneLayer) session.getLayers().get(session.getLayers().size() - 1);
                    // Layers 0 and 1 are never searched, and a session needs more than two layers.
                    // Scanning from the last layer downward with the pivotFound guard means the
                    // match in the highest layer wins.
                    if (session.getLayers().size() > 2) {
                        for (int layerIndex = session.getLayers().size() - 1; layerIndex > 1; layerIndex--) {
                            ArrayList<IsochroneNode> layerPoints = ((IsochroneLayer) session.getLayers().get(layerIndex)).getFrontier();
                            if (layerPoints != null && !pivotFound) {
                                for (IsochroneNode node : layerPoints) {
                                    // A frontier node within 0.1 NM of the stored pivot
                                    // coordinates counts as the pivot.
                                    if (GeoMath.haversineNm(startPoint.getLatitude(), startPoint.getLongitude(), node.getLat(), node.getLon()) < 0.1d) {
                                        pivotFound = true;
                                        pivotNode = node;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    break;
                }
                if (!pivotFound) {
                    Log.d(TAG, "Pivot point not found, canceling routing");
                    publishProgress(1014, 0, 0, 0);
                    cancel(true);
                    stopped = true;
                } else {
                    stopped = false;
                }
            } else {
                stopped = false;
                pivotFound = false;
            }
            routeResult.setOrigin(startPoint);
            routeResult.setTarget(destination);
            // A destination on land stops the routing like a start on land. Its cancel also makes
            // the check before the first isochrone end the method.
            if (!landMap.containsCoord(destination.getLatitude(), destination.getLongitude())) {
                Log.d(TAG, "Routing failed as destination waypoint is on land");
                publishProgress(1008, 0, 0, 0);
                cancel(true);
                stopped = true;
            }
            double bearingToEnd = GeoMath.initialBearing(startLat, startLon, destination.getLatitude(), destination.getLongitude());
            double distanceToEnd = GeoMath.haversineNm(startLat, startLon, destination.getLatitude(), destination.getLongitude());
            Log.d(TAG, " Routing - Start point: " + String.format("%.3f", Double.valueOf(startLat)) + " | Bearing: "
                    + String.format("%.3f", Double.valueOf(startLon)));
            Log.d(TAG, " Routing - finish point: " + String.format("%.3f", Double.valueOf(destination.getLatitude())) + " | Bearing: "
                    + String.format("%.3f", Double.valueOf(destination.getLongitude())));
            Log.d(TAG, " Routing - Distance: " + String.format("%.1fNM", Double.valueOf(distanceToEnd)) + " | Bearing: "
                    + String.format("%.1f\u00b0", Double.valueOf(bearingToEnd)));
            // Captured once here. Only the first isochrone uses it, as its enableSailChange
            // switch; later layers always charge penalties.
            boolean timeExpired = isTimeExpired(WeatherRouter.this);
            windGrib = gribReader.loadGribFile(userPrefs.getString("wind_gribfile_name", ""));
            // The start time falls back from the last calculation date to the last action time,
            // and anything older than one hour is replaced by now. For example, a last calculation
            // three hours ago starts the routing at the current time.
            long startTimeMillis = boatState.getLastCalcDate();
            if (startTimeMillis == 0L && boatState.tsLastAction > 0L) {
                startTimeMillis = boatState.tsLastAction;
            }
            if (startTimeMillis < new org.joda.time.DateTime().minusHours(1).getMillis()) {
                startTimeMillis = org.joda.time.DateTimeUtils.currentTimeMillis();
            }
            if (pivotFound) {
                // The pivot offset is in hours: 2.5 hours adds 2.5 × 60 × 60000 = 9,000,000 ms.
                startTimeMillis += (long) (pivotNode.getHoursOffset() * 60.0d * 60000.0d);
                Log.d(TAG, "Routing - Pivot startTimeMilli: " + new org.joda.time.DateTime(startTimeMillis).toString());
            } else {
                Log.d(TAG, "Routing - startTimeMilli: " + new org.joda.time.DateTime(startTimeMillis).toString());
            }
            // With a pivot, removing its offset again keeps the session start at the unshifted
            // time. startTimeMillis, and routingStartTime below, stay shifted.
            routeResult.setStartTime(startTimeMillis - (long) (60000.0d * (pivotNode.getHoursOffset() * 60.0d)));
            // These are the GRIB times bracketing the start. A 0 from either means the start is
            // not covered, which is reported as 1002.
            long previousGribTime = gribReader.getPreviousTime(startTimeMillis, "ugrd");
            long nextGribTime = gribReader.getNextTime(startTimeMillis, "ugrd");
            boolean failed;
            net.sourceforge.jgrib.GribRecord uRecord;
            double[] gribGrid;
            if (!isCancelled()) {
                failed = stopped;
                if (previousGribTime == 0L || nextGribTime == 0L) {
                    publishProgress(1002, 0, 0, 0);
                    Log.d(TAG, "Start time not in in grib file");
                    cancel(true);
                    failed = true;
                }
                // Only the earlier u-component record supplies the grid coordinates passed to
                // every later getWind call. When it is null, gribGrid stays null and the inside
                // checks are skipped.
                net.sourceforge.jgrib.GribRecord record = gribReader.getRecord(windGrib, previousGribTime, "ugrd");
                if (record != null) {
                    double[] grid = record.getGridCoords();
                    // The isCancelled guard stops a second failure from also being reported after
                    // the first.
                    if (!gribReader.isInside(windGrib, startLat, startLon, startTimeMillis) && !isCancelled()) {
                        publishProgress(1003, 0, 0, 0);
                        Log.d(TAG, "Start point outside grib file");
                        cancel(true);
                        failed = true;
                    }
                    if (!gribReader.isInside(windGrib, destination.getLatitude(), destination.getLongitude(), startTimeMillis) && !isCancelled()) {
                        publishProgress(1004, 0, 0, 0);
                        Log.v(TAG, "Destination point outside grib file");
                        cancel(true);
                        failed = true;
                    }
                    uRecord = record;
                    gribGrid = grid;
                } else {
                    gribGrid = null;
                    uRecord = record;
                }
            } else {
                uRecord = null;
                failed = stopped;
                gribGrid = null;
            }
            net.sourceforge.jgrib.GribRecord vRecord = gribReader.getRecord(windGrib, previousGribTime, "vgrd");
            net.sourceforge.jgrib.GribRecord uNextRecord = gribReader.getRecord(windGrib, nextGribTime, "ugrd");
            net.sourceforge.jgrib.GribRecord vNextRecord = gribReader.getRecord(windGrib, nextGribTime, "vgrd");
            MathUtil windInterpolator = new MathUtil();
            double[] wind = windInterpolator.getWind(startLat, startLon, startTimeMillis, gribGrid, previousGribTime, nextGribTime,
                    uRecord, vRecord, uNextRecord, vNextRecord, 100.0d, true);
            // Only entries 2 (speed) and 3 (direction) of getWind's result are used, here and
            // throughout the routing.
            double tws = wind[2];
            double twd = wind[3];
            Log.d(TAG, "Routing - getWind at Start: Lat: " + startLat + " | Lon: " + startLon + " | Time: "
                    + dateFormat.print(startTimeMillis) + " | TWS " + tws + " | mTWD: " + twd);
            // Days are turned into hours: the default 15 gives 360.
            routingMaxHours = userPrefs.getInt("routing_days_max", 15) * 24.0F;
            double firstStep;
            // Mode 1 is the coarsest: a 160-degree fan at 5 degrees gives 32 headings, with a
            // 3-hour first step. Modes 2 and 3 give 90 headings at 1 and 0.5 hours. Other modes
            // read the fan from preferences and use timeStep.
            if (routingMode == 1) {
                sweepAngle = 160.0F;
                bearingSectorAngle = 5.0F;
                firstStep = 3.0d;
            } else if (routingMode == 2) {
                sweepAngle = 180.0F;
                bearingSectorAngle = 2.0F;
                firstStep = 1.0d;
            } else if (routingMode == 3) {
                sweepAngle = 180.0F;
                bearingSectorAngle = 2.0F;
                firstStep = 0.5d;
            } else {
                firstStep = timeStep;
                sweepAngle = Float.parseFloat(userPrefs.getString("overall_sweep_angle", "180"));
                bearingSectorAngle = Float.parseFloat(userPrefs.getString("bearing_sector_angle", "2"));
            }
            int boatSail = boatState.getSailId();
            // A pivot restart continues with the sail recorded on the pivot node; otherwise the
            // boat's current sail is used.
            int startSail = pivotFound ? pivotNode.getSail() : boatSail;
            double startTwa = Math.abs(GeoMath.angleDiff(twd, bearingToEnd));
            long routingStartTime = startTimeMillis;
            // A destination closer than one first step at the direct-course polar speed is refused
            // with 1010. That branch then falls through to the cancel at the end of the method.
            if (distanceToEnd < getBoatSpeed(WeatherRouter.this, polar, (float) tws, (float) startTwa) * firstStep) {
                Log.d(TAG, "Routing failed as destination waypoint is too close to the boat position, it should not be reachable in less than "
                        + firstStep + " hour(s)");
                publishProgress(1010, 0, 0, 0);
            } else {
                // The start node has no parent, belongs to layer 0 and records its own position as
                // both start and end.
                IsochroneNode startNode = new IsochroneNode(null, 0, 0, 0, 0, 0, startLat, startLon, startLat, startLon, tws, twd,
                        0.0d, 0.0d, 0.0d, 0.0d, 0.0d, 0.0d, 0.0d, distanceToEnd, bearingToEnd, true, false, true, false, false,
                        0.0d, 0.0d, startSail, false, 0.0d);
                double hoursOffset;
                if (pivotFound) {
                    // With a pivot, the new layers' hour offsets count on from the pivot node's
                    // offset.
                    hoursOffset = pivotNode.getHoursOffset() + firstStep;
                } else {
                    hoursOffset = firstStep;
                    // Without a pivot, the start node becomes the parent of the first isochrone's
                    // nodes.
                    pivotNode = startNode;
                }
                ArrayList<IsochroneNode> startPoints = new ArrayList<>();
                startPoints.add(startNode);
                // Layer 0 holds the single start node in both of its point lists.
                IsochroneLayer startLayer = new IsochroneLayer(0, routingStartTime, 0.0d, startPoints, startPoints);
                ArrayList<IsochroneLayer> isochrones = new ArrayList<>();
                isochrones.add(startLayer);
                routeResult.setLayers(isochrones);
                // Any earlier cancel(true) stops here, before the first isochrone is computed. The
                // start layer is already set on routeResult for onCancelled.
                if (isCancelled()) {
                    Log.v(TAG, "Weather Routing stopped");
                    return null;
                }
                long firstIsochroneClock = System.currentTimeMillis();
                ArrayList<IsochroneNode> firstPoints = new ArrayList<>();
                // Five sample times for sub-steps 2 to 6, (i + 1) × firstStep / 6 hours after the
                // start. A one-hour step samples at 10, 20, 30, 40 and 50 minutes.
                long[] previousTimes = new long[5];
                long[] nextTimes = new long[5];
                net.sourceforge.jgrib.GribRecord[] uPrevious = new net.sourceforge.jgrib.GribRecord[5];
                net.sourceforge.jgrib.GribRecord[] uNext = new net.sourceforge.jgrib.GribRecord[5];
                net.sourceforge.jgrib.GribRecord[] vPrevious = new net.sourceforge.jgrib.GribRecord[5];
                net.sourceforge.jgrib.GribRecord[] vNext = new net.sourceforge.jgrib.GribRecord[5];
                for (int i = 0; i < 5; i++) {
                    long time = (long) ((i + 1) * 600000 * firstStep + routingStartTime);
                    previousTimes[i] = gribReader.getPreviousTime(time, "ugrd");
                    nextTimes[i] = gribReader.getNextTime(time, "ugrd");
                    uPrevious[i] = gribReader.getRecord(windGrib, previousTimes[i], "ugrd");
                    uNext[i] = gribReader.getRecord(windGrib, nextTimes[i], "ugrd");
                    vPrevious[i] = gribReader.getRecord(windGrib, previousTimes[i], "vgrd");
                    vNext[i] = gribReader.getRecord(windGrib, nextTimes[i], "vgrd");
                }
                // The ice factor at the start scales the first sub-step and the VMG speeds. The
                // later sub-steps use the factor at their own position.
                double startIceFactor = getIceSpeedFactor(startLat, startLon, iceZones, maxBound);
                int pointCount = 0;
                int routingPointCount = 0;
                IsochroneNode previousNode = startNode;
                // These carry across headings: each heading starts from the wind averaged over the
                // previous heading's run.
                double currentTwd = twd;
                double currentTws = tws;
                // First isochrone: one heading per bearing sector, each leg split in six sub-steps
                for (int sectorIndex = 0; sectorIndex < (int) (sweepAngle / bearingSectorAngle); sectorIndex++) {
                    routingPointCount++;
                    pointCount++;
                    // Headings fan out from bearingToEnd − sweep/2 in sector steps. Mode 2 with
                    // bearingToEnd 90 gives 0, 2, …, 178.
                    double heading = GeoMath.normalizeDegrees360(bearingToEnd - sweepAngle / 2.0d + bearingSectorAngle * sectorIndex + 360.0d);
                    double twa = Math.abs(GeoMath.angleDiff(currentTwd, heading));
                    double boatSpeed = getBoatSpeed(WeatherRouter.this, polar, currentTws, twa);
                    int sail = getSailIndex(polar, twa, currentTws);
                    double headingF = (float) heading;
                    double twdF = (float) currentTwd;
                    int currentSail = boatState.getSailId();
                    // The same heading and wind are passed as both old and new, so no tack or gybe
                    // is charged here. Only the sail-change and VMG-angle penalties can apply, and
                    // only when timeExpired is true.
                    double speedFactor = getSpeedFactor(timeExpired, polar, headingF, twdF, currentSail, headingF, (float) currentTws, twdF, (float) twa, firstStep);
                    double speed = boatSpeed * speedFactor * startIceFactor;
                    org.osmdroid.util.GeoPoint position = GeoMath.destinationPoint(startPoint, heading, speed * firstStep / 6.0d);
                    double[] twds = new double[6];
                    twds[0] = currentTwd;
                    double twaSum = twa;
                    double speedSum = speed;
                    double twsSum = currentTws;
                    for (int step = 0; step < 5; step++) {
                        // Wind for the later sub-steps is sampled at the start coordinates, not at
                        // the advancing position, at the five prepared times.
                        double[] stepWind = windInterpolator.getWind(startLat, startLon, (long) ((step + 1) * 600000 * firstStep + routingStartTime),
                                gribGrid, previousTimes[step], nextTimes[step], uPrevious[step], vPrevious[step], uNext[step], vNext[step], 100.0d, true);
                        double stepTws = stepWind[2];
                        double stepTwd = stepWind[3];
                        double stepTwa = Math.abs(GeoMath.angleDiff(stepTwd, heading));
                        double stepBoatSpeed = getBoatSpeed(WeatherRouter.this, polar, stepTws, stepTwa);
                        double stepSpeed = getIceSpeedFactor(position.getLatitude(), position.getLongitude(), iceZones, maxBound) * (stepBoatSpeed * speedFactor);
                        twsSum += stepTws;
                        twaSum += stepTwa;
                        speedSum += stepSpeed;
                        twds[step + 1] = stepTwd;
                        position = GeoMath.destinationPoint(position, heading, stepSpeed * firstStep / 6.0d);
                    }
                    double avgTws = twsSum / 6.0d;
                    double avgTwa = twaSum / 6.0d;
                    double avgTwd = GeoMath.normalizeDegrees360(GeoMath.meanAngle(twds));
                    double avgSpeed = speedSum / 6.0d;
                    double distanceFromStart = GeoMath.distanceNm(startPoint, position);
                    double bearingFromStart = GeoMath.bearingBetween(startPoint, position);
                    // Adding 0.499 before the floor rounds to the nearest degree: bearing 45.6
                    // becomes sector 46, and 45.4 becomes sector 45.
                    int sector = (int) Math.floor(GeoMath.normalizeDegrees360(0.49900001287460327d + bearingFromStart));
                    double distanceToDestination = GeoMath.distanceNm(position, destination);
                    double bearingToDestination = GeoMath.bearingBetween(position, destination);
                    boolean onWater = landMap.containsPoint(position);
                    // The ice part of this check looks only at the end point, not at points
                    // sampled along the path.
                    boolean crossesLand = GribArea.segmentCrossesArea(startPoint, position)
                            || isInIceZone(position.getLatitude(), position.getLongitude(), iceZones, maxBound);
                    double upwindAngle = getUpwindAngle(polar, avgTws);
                    double downwindAngle = getDownwindAngle(polar, avgTws);
                    double upwindVmg = getUpwindVmg(WeatherRouter.this, polar, avgTws);
                    double downwindVmg = getDownwindVmg(WeatherRouter.this, polar, avgTws);
                    // The VMG speeds carry the same penalty factor and start-position ice factor
                    // as the direct run.
                    double upwindVmgSpeed = upwindVmg * speedFactor * startIceFactor;
                    double downwindVmgSpeed = downwindVmg * speedFactor * startIceFactor;
                    IsochroneNode tackNode = new IsochroneNode();
                    double[] tack = new double[7];
                    boolean tackCrossesLand;
                    boolean upwindTack;
                    boolean tackOnWater;
                    // When the angle is tighter than the upwind VMG angle, the run becomes two
                    // boards meeting at a tack point. That point becomes its own node, parented to
                    // pivotNode.
                    if (avgTwa < getUpwindAngle(polar, avgTws)) {
                        tack = computeTackPoint(WeatherRouter.this, startPoint, position, avgSpeed, heading, avgTws, avgTwd, avgTwa, upwindVmgSpeed, upwindAngle, firstStep);
                        double tackLat = tack[0];
                        double tackLon = tack[1];
                        org.osmdroid.util.GeoPoint tackPoint = new org.osmdroid.util.GeoPoint(tackLat, tackLon);
                        boolean tackPointOnWater = landMap.containsPoint(tackPoint);
                        tackCrossesLand = GribArea.segmentCrossesArea(startPoint, tackPoint) || GribArea.segmentCrossesArea(tackPoint, position)
                                || isInIceZone(tackPoint.getLatitude(), tackPoint.getLongitude(), iceZones, maxBound);
                        if (!tackCrossesLand) {
                            double tackTime = tack[6];
                            double tackHeading = tack[2];
                            // The first board's speed is its distance over its time.
                            double tackSpeed = tack[3] / tack[6];
                            double tackDistanceFromStart = GeoMath.distanceNm(startPoint, tackPoint);
                            double tackDistanceToEnd = GeoMath.distanceNm(destination, tackPoint);
                            double otherTackHeading = tack[4];
                            tackNode = new IsochroneNode(pivotNode, 0, 1, tackLat, tackLon, tackLat, tackLon, true, avgTws, avgTwd, upwindAngle,
                                    tackHeading, tackSpeed, tackDistanceFromStart, tackDistanceToEnd, upwindAngle, hoursOffset - firstStep + tackTime,
                                    sail, true, otherTackHeading);
                        }
                        upwindTack = true;
                        tackOnWater = tackPointOnWater;
                    } else {
                        upwindTack = false;
                        tackOnWater = true;
                        tackCrossesLand = false;
                    }
                    boolean downwindTack;
                    IsochroneNode downwindNode;
                    boolean anyTackCrossesLand;
                    // When the angle is deeper than the downwind VMG angle, the same construction
                    // uses the downwind VMG values. If that tack crosses, the upwind tack node, or
                    // the blank node, stands in as parent.
                    if (avgTwa > getDownwindAngle(polar, avgTws)) {
                        tack = computeTackPoint(WeatherRouter.this, startPoint, position, avgSpeed, heading, avgTws, avgTwd, avgTwa, downwindVmgSpeed, downwindAngle, firstStep);
                        double tackLat = tack[0];
                        double tackLon = tack[1];
                        org.osmdroid.util.GeoPoint tackPoint = new org.osmdroid.util.GeoPoint(tackLat, tackLon);
                        IsochroneNode upwindTackNode = tackNode;
                        boolean tackPointOnWater = landMap.containsPoint(tackPoint);
                        if (GribArea.segmentCrossesArea(startPoint, tackPoint) || GribArea.segmentCrossesArea(tackPoint, position)
                                || isInIceZone(tackPoint.getLatitude(), tackPoint.getLongitude(), iceZones, maxBound)) {
                            tackCrossesLand = true;
                        }
                        IsochroneNode node;
                        if (!tackCrossesLand) {
                            double tackTime = tack[6];
                            double tackHeading = tack[2];
                            double tackSpeed = tack[3] / tack[6];
                            double tackDistanceFromStart = GeoMath.distanceNm(startPoint, tackPoint);
                            double tackDistanceToEnd = GeoMath.distanceNm(destination, tackPoint);
                            double otherTackHeading = tack[4];
                            node = new IsochroneNode(pivotNode, 0, 1, tackLat, tackLon, tackLat, tackLon, true, avgTws, avgTwd, downwindAngle,
                                    tackHeading, tackSpeed, tackDistanceFromStart, tackDistanceToEnd, downwindAngle, hoursOffset - firstStep + tackTime,
                                    sail, true, otherTackHeading);
                        } else {
                            node = upwindTackNode;
                        }
                        downwindTack = true;
                        downwindNode = node;
                        anyTackCrossesLand = tackCrossesLand;
                        tackOnWater = tackPointOnWater;
                    } else {
                        downwindNode = tackNode;
                        downwindTack = false;
                        anyTackCrossesLand = tackCrossesLand;
                    }
                    IsochroneNode newNode;
                    // A plain run keeps the averaged wind angle and speed and covers avgSpeed ×
                    // firstStep.
                    if (!upwindTack && !downwindTack) {
                        newNode = new IsochroneNode(pivotNode, routingPointCount, 0, 1, 0, sector, startLat, startLon, position.getLatitude(), position.getLongitude(),
                                avgTws, avgTwd, avgTwa, heading, avgSpeed, avgSpeed * firstStep, firstStep, distanceFromStart, bearingFromStart,
                                distanceToDestination, bearingToDestination, onWater, crossesLand, true, false, false, avgTwa, hoursOffset, sail, false, 0.0d);
                    } else {
                        // A tacking node is kept only if its end and tack point are on water and
                        // no board crosses. Its heading is the second board's bearing and its
                        // speed the first board's speed, covering the remaining time (firstStep −
                        // tack[6]) at that speed.
                        boolean valid = onWater && tackOnWater;
                        if (valid && !anyTackCrossesLand) {
                            if (upwindTack) {
                                previousNode = new IsochroneNode(downwindNode, routingPointCount, 0, 1, 0, sector, startLat, startLon, position.getLatitude(),
                                        position.getLongitude(), avgTws, avgTwd, upwindAngle, tack[4], tack[3] / tack[6], (firstStep - tack[6]) * (tack[3] / tack[6]),
                                        firstStep, distanceFromStart, bearingFromStart, distanceToDestination, bearingToDestination, valid,
                                        anyTackCrossesLand, true, false, true, upwindAngle, hoursOffset, sail, true, tack[4]);
                            }
                            if (downwindTack) {
                                newNode = new IsochroneNode(downwindNode, routingPointCount, 0, 1, 0, sector, startLat, startLon, position.getLatitude(),
                                        position.getLongitude(), avgTws, avgTwd, downwindAngle, tack[4], tack[3] / tack[6], (firstStep - tack[6]) * (tack[3] / tack[6]),
                                        firstStep, distanceFromStart, bearingFromStart, distanceToDestination, bearingToDestination, valid,
                                        anyTackCrossesLand, true, false, true, downwindAngle, hoursOffset, sail, true, tack[4]);
                            } else {
                                newNode = previousNode;
                            }
                        } else {
                            // A rejected heading re-adds the previous heading's node (the start
                            // node for the very first heading), so firstPoints keeps exactly one
                            // entry per heading.
                            newNode = previousNode;
                        }
                    }
                    firstPoints.add(newNode);
                    previousNode = newNode;
                    currentTws = avgTws;
                    currentTwd = avgTwd;
                }
                ArrayList<IsochroneNode> firstSelected = filterRoutingPoints(WeatherRouter.this, isochrones, firstPoints, null, false);
                // Layer 1 is stored with both the full point list and the filtered selection.
                IsochroneLayer firstLayer = new IsochroneLayer(1, routingStartTime, firstStep, firstPoints, firstSelected);
                long firstElapsed = System.currentTimeMillis() - firstIsochroneClock;
                Log.d(TAG, "Routing - Calculated renlefen #1: Distance to end "
                        + String.format("%.2f", Double.valueOf(getClosestPoint(WeatherRouter.this, firstSelected).getDistanceToEnd()))
                        + "NM, ending with a " + String.format("%.2f", Double.valueOf(firstStep)) + " hour offset from start time, "
                        + pointCount + " routingPoints and " + firstSelected.size() + " selected renlefen points in " + firstElapsed
                        + " milliseconds");
                isochrones.add(firstLayer);
                routeResult.setLayers(isochrones);
                if (firstSelected.size() != 0) {
                    if (!failed) {
                        // The progress payload is code 1 plus the closest remaining distance in
                        // tenths, so 123.45 NM is sent as 1234. It is not sent after an earlier
                        // validation failure.
                        publishProgress(1, (int) (getClosestPoint(WeatherRouter.this, firstSelected).getDistanceToEnd() * 10.0d), 0, 0);
                    }
                    startHoursOffset = firstStep;
                    // Loop state: reached ends the next pass, lastReachedByTack and gribEndReached
                    // carry results between layers, progressCount builds the progress code, and
                    // pivotHours counts layer hours from the pivot start.
                    boolean reached = false;
                    int isochroneIndex = 2;
                    boolean lastReachedByTack = false;
                    boolean gribEndReached = false;
                    boolean overMaxHours = false;
                    int progressCount = 0;
                    double pivotHours = firstStep;
                    // Covers layers 2 to 200 at most. The loop also ends on arrival, at GRIB end,
                    // past the time limit, on cancellation, or when no point survives.
                    while (isochroneIndex <= 200) {
                        if (isCancelled()) {
                            Log.v(TAG, "Weather Routing stopped");
                            return null;
                        }
                        if (reached) {
                            break;
                        }
                        long layerClock = System.currentTimeMillis();
                        IsochroneLayer previousLayer = isochrones.get(isochroneIndex - 1);
                        ArrayList<IsochroneNode> layerPoints = new ArrayList<>();
                        ArrayList<IsochroneNode> destinationPoints = new ArrayList<>();
                        // Step length grows with the isochrone number or the elapsed hours
                        if (routingMode == 1) {
                            sweepAngle = 160.0F;
                            bearingSectorAngle = 5.0F;
                            // Mode 1 example: isochrones 2 and 3 use the 3-hour first step,
                            // isochrones 4 to 20 use 6 hours, and later ones 12 hours.
                            if (isochroneIndex <= 3) {
                                isochroneStep = firstStep;
                            } else if (isochroneIndex <= 20) {
                                isochroneStep = 6.0d;
                            } else {
                                isochroneStep = 12.0d;
                            }
                        } else if (routingMode == 2) {
                            sweepAngle = 180.0F;
                            bearingSectorAngle = 2.0F;
                            // Mode 2 example with a one-hour first step: isochrones 2 to 12 last 1
                            // hour, 13 to 20 last 3 hours, 21 to 52 last 6 hours, and later ones
                            // 12 hours.
                            if (isochroneIndex <= 12) {
                                isochroneStep = firstStep;
                            } else if (isochroneIndex <= 20) {
                                isochroneStep = 3.0d;
                            } else if (isochroneIndex <= 52) {
                                isochroneStep = 6.0d;
                            } else {
                                isochroneStep = 12.0d;
                            }
                        } else if (routingMode == 3) {
                            sweepAngle = 180.0F;
                            bearingSectorAngle = 2.0F;
                            // Mode 3 switches on elapsed hours instead of isochrone count. It uses
                            // half-hour steps up to 12 hours, then 1, 3, 6 and finally 12 hours,
                            // changing at 48, 120 and 240 hours.
                            if (startHoursOffset <= 12.0d) {
                                isochroneStep = firstStep;
                            } else if (startHoursOffset < 48.0d) {
                                isochroneStep = 1.0d;
                            } else if (startHoursOffset < 120.0d) {
                                isochroneStep = 3.0d;
                            } else if (startHoursOffset < 240.0d) {
                                isochroneStep = 6.0d;
                            } else {
                                isochroneStep = 12.0d;
                            }
                        } else {
                            isochroneStep = timeStep;
                            sweepAngle = Float.parseFloat(userPrefs.getString("overall_sweep_angle", "180"));
                            bearingSectorAngle = Float.parseFloat(userPrefs.getString("bearing_sector_angle", "2"));
                        }
                        // hoursOffset is the end of this layer, and without a pivot its start is
                        // one step earlier. With one-hour steps, isochrone 2 covers hours 1 to 2
                        // after the routing start.
                        hoursOffset = isochroneStep + hoursOffset;
                        double layerStartOffset;
                        // With a pivot, hoursOffset includes the pivot's own offset. Layer times
                        // are measured from the already shifted routingStartTime, so pivotHours
                        // tracks the offset without it.
                        if (pivotFound) {
                            pivotHours += isochroneStep;
                            layerStartOffset = pivotHours - isochroneStep;
                        } else {
                            layerStartOffset = hoursOffset - isochroneStep;
                        }
                        startHoursOffset = layerStartOffset;
                        // Past the limit the task is cancelled, and overMaxHours makes this pass
                        // skip the layer and leave the loop.
                        if (startHoursOffset > routingMaxHours) {
                            Log.d(TAG, "Routing - renlefenStartHoursOffset (" + startHoursOffset + " is over the routingMaxHours of " + routingMaxHours);
                            cancel(true);
                            overMaxHours = true;
                        }
                        // Example: a start offset of 12 hours gives layerTime = routingStartTime +
                        // 43,200,000 ms.
                        long layerTime = (long) (startHoursOffset * 60.0d * 60.0d * 1000.0d + (double) routingStartTime);
                        IsochroneNode bestNode = new IsochroneNode();
                        IsochroneNode bestTackNode = new IsochroneNode();
                        long[] layerPreviousTimes = new long[3];
                        long[] layerNextTimes = new long[3];
                        net.sourceforge.jgrib.GribRecord[] layerUPrevious = new net.sourceforge.jgrib.GribRecord[3];
                        net.sourceforge.jgrib.GribRecord[] layerUNext = new net.sourceforge.jgrib.GribRecord[3];
                        net.sourceforge.jgrib.GribRecord[] layerVPrevious = new net.sourceforge.jgrib.GribRecord[3];
                        net.sourceforge.jgrib.GribRecord[] layerVNext = new net.sourceforge.jgrib.GribRecord[3];
                        // Three sample times per layer. Index 0 is exactly layerTime; it supplies
                        // each frontier node's starting wind and the GRIB-end test below.
                        for (int i = 0; i < 3; i++) {
                            long time = (long) (isochroneStep * (i * 600000) / 3.0d + layerTime);
                            layerPreviousTimes[i] = gribReader.getPreviousTime(time, "ugrd");
                            layerNextTimes[i] = gribReader.getNextTime(time, "ugrd");
                            layerUPrevious[i] = gribReader.getRecord(windGrib, layerPreviousTimes[i], "ugrd");
                            layerUNext[i] = gribReader.getRecord(windGrib, layerNextTimes[i], "ugrd");
                            layerVPrevious[i] = gribReader.getRecord(windGrib, layerPreviousTimes[i], "vgrd");
                            layerVNext[i] = gribReader.getRecord(windGrib, layerNextTimes[i], "vgrd");
                        }
                        boolean gribEnd;
                        // No GRIB time after the layer start means the forecast has run out. Code
                        // 1012 raises the GRIB-end dialog, and the pass stops without adding a
                        // layer.
                        if (layerNextTimes[0] == 0L) {
                            publishProgress(1012, 0, 0, 0);
                            gribEnd = true;
                        } else {
                            gribEnd = gribEndReached;
                        }
                        boolean layerReached;
                        ArrayList<IsochroneNode> selected;
                        if (!gribEnd && !overMaxHours) {
                            double bestTime = 1E10d;
                            int layerPointCount = 0;
                            // These local copies start from the loop state. They are written back
                            // to routingPointCount, lastReachedByTack and previousNode only when a
                            // layer is added; on arrival, only the point count is written back.
                            boolean reachedByTack = lastReachedByTack;
                            int routingPoints = routingPointCount;
                            double bestTwa = 0.0d;
                            IsochroneNode lastNode = previousNode;
                            boolean nodesReached = reached;
                            double bestHours = 0.0d;
                            // For each frontier node, the loop first tests whether a direct run
                            // reaches the destination within the step. Then, if no node has
                            // reached it yet, it fans out headings.
                            for (int nodeIndex = 0; nodeIndex < previousLayer.getFrontier().size(); nodeIndex++) {
                                IsochroneNode parentNode = previousLayer.getFrontier().get(nodeIndex);
                                int branchIndex = parentNode.getBranchIndex();
                                int parentSail = getSailIndex(polar, parentNode.getTwa(), parentNode.getTws());
                                double originLat = previousLayer.getFrontier().get(nodeIndex).getLat();
                                double originLon = previousLayer.getFrontier().get(nodeIndex).getLon();
                                org.osmdroid.util.GeoPoint origin = new org.osmdroid.util.GeoPoint(originLat, originLon);
                                // Bearing and distance here are measured from this node to the
                                // destination. The fan below instead stays centred on the start's
                                // bearingToEnd.
                                double bearing = GeoMath.bearingBetween(origin, destination);
                                double distanceLeft = GeoMath.distanceNm(origin, destination);
                                double[] nodeWind = windInterpolator.getWind(origin.getLatitude(), origin.getLongitude(), layerTime, gribGrid, layerPreviousTimes[0],
                                        layerNextTimes[0], layerUPrevious[0], layerVPrevious[0], layerUNext[0], layerVNext[0], 100.0d, true);
                                double nodeTws = nodeWind[2];
                                double nodeTwd = nodeWind[3];
                                double nodeTwa = Math.abs(GeoMath.angleDiff(nodeTwd, bearing));
                                double nodeBoatSpeed = getBoatSpeed(WeatherRouter.this, polar, nodeTws, nodeTwa);
                                // Penalties here compare the parent's heading, wind and sail with
                                // the direct course, over the whole step.
                                double nodeSpeedFactor = getSpeedFactor(true, polar, parentNode.getHeading(), parentNode.getTwd(), parentSail,
                                        bearing, nodeTws, nodeTwd, nodeTwa, isochroneStep);
                                double nodeIceFactor = getIceSpeedFactor(origin.getLatitude(), origin.getLongitude(), iceZones, maxBound);
                                double nodeSpeed = nodeBoatSpeed * nodeSpeedFactor * nodeIceFactor;
                                // Straight run towards the destination, in three sub-steps
                                org.osmdroid.util.GeoPoint directPosition = GeoMath.destinationPoint(origin, bearing, isochroneStep / 3.0d * nodeSpeed);
                                double[] directTwds = new double[3];
                                directTwds[0] = GeoMath.normalizeDegrees360(nodeTwd);
                                double directTwaSum = nodeTwa;
                                double directSpeedSum = nodeSpeed;
                                double directTwsSum = nodeTws;
                                // step is incremented at the top of the body, so it runs with step
                                // 1 and 2 and reads the second and third sample records.
                                for (int step = 0; step < 2; ) {
                                    step++;
                                    double[] stepWind = windInterpolator.getWind(directPosition.getLatitude(), directPosition.getLongitude(),
                                            (long) (isochroneStep / 3.0d * (60000 * step) + layerTime), gribGrid, layerPreviousTimes[step],
                                            layerNextTimes[step], layerUPrevious[step], layerVPrevious[step], layerUNext[step], layerVNext[step], 100.0d, true);
                                    double stepTws = stepWind[2];
                                    double stepTwd = stepWind[3];
                                    double stepTwa = Math.abs(GeoMath.angleDiff(stepTwd, bearing));
                                    double stepBoatSpeed = getBoatSpeed(WeatherRouter.this, polar, stepTws, stepTwa);
                                    double stepSpeed = getIceSpeedFactor(directPosition.getLatitude(), directPosition.getLongitude(), iceZones, maxBound) * (stepBoatSpeed * nodeSpeedFactor);
                                    directTwsSum += stepTws;
                                    directTwaSum += stepTwa;
                                    directSpeedSum += stepSpeed;
                                    directTwds[step] = stepTwd;
                                    directPosition = GeoMath.destinationPoint(directPosition, bearing, isochroneStep * stepSpeed / 3.0d);
                                }
                                double avgTws = directTwsSum / 3.0d;
                                double avgTwd = GeoMath.normalizeDegrees360(GeoMath.meanAngle(directTwds));
                                double avgSpeed = directSpeedSum / 3.0d;
                                double avgTwa = directTwaSum / 3.0d;
                                int avgSail = getSailIndex(polar, avgTwa, avgTws);
                                double travelled = GeoMath.distanceNm(origin, directPosition);
                                // Time the direct run needs, scaled from the distance covered. A
                                // 3-hour step covering 30 NM with 20 NM left gives 3 × 20 / 30 = 2
                                // hours.
                                double timeToEnd = isochroneStep * distanceLeft / travelled;
                                IsochroneNode endTackNode = new IsochroneNode();
                                boolean nodeReached;
                                // Arrival requires the three-sub-step run to cover at least the
                                // remaining distance.
                                if (travelled >= distanceLeft) {
                                    double upwindAngle = getUpwindAngle(polar, avgTws);
                                    double downwindAngle = getDownwindAngle(polar, avgTws);
                                    double endTwa;
                                    double endHeading;
                                    double endSpeed;
                                    boolean canReach;
                                    boolean viaTack;
                                    // Too close to the wind: the final approach becomes two
                                    // boards, with timeToEnd as their step. The tack-point node,
                                    // parented to this frontier node, is kept for building the end
                                    // node.
                                    if (avgTwa < upwindAngle) {
                                        double upwindVmg = getUpwindVmg(WeatherRouter.this, polar, avgTws);
                                        endTwa = avgTwa;
                                        double[] tack = computeTackPoint(WeatherRouter.this, origin, destination, avgSpeed, bearing, avgTws, avgTwd, endTwa,
                                                upwindVmg * nodeSpeedFactor * nodeIceFactor, upwindAngle, timeToEnd);
                                        double tackLat = tack[0];
                                        double tackLon = tack[1];
                                        double tackTime = tack[6];
                                        IsochroneNode tackParent = previousLayer.getFrontier().get(nodeIndex);
                                        double tackHeading = tack[2];
                                        double tackSpeed = tack[3] / tack[6];
                                        endHeading = bearing;
                                        double tackDistanceFromStart = GeoMath.haversineNm(startPoint.getLatitude(), startPoint.getLongitude(), tackLat, tackLon);
                                        endSpeed = avgSpeed;
                                        double tackDistanceToEnd = GeoMath.haversineNm(destination.getLatitude(), destination.getLongitude(), tackLat, tackLon);
                                        double tackHours = hoursOffset - isochroneStep + tackTime;
                                        double otherTackHeading = tack[4];
                                        endTackNode = new IsochroneNode(tackParent, 0, isochroneIndex, tackLat, tackLon, tackLat, tackLon, true, avgTws, avgTwd,
                                                upwindAngle, tackHeading, tackSpeed, tackDistanceFromStart, tackDistanceToEnd, upwindAngle, tackHours, avgSail,
                                                true, otherTackHeading);
                                        canReach = true;
                                        viaTack = true;
                                        nodeReached = true;
                                    } else {
                                        endSpeed = avgSpeed;
                                        endHeading = bearing;
                                        if (avgTwa > downwindAngle) {
                                            double downwindVmg = getDownwindVmg(WeatherRouter.this, polar, avgTws);
                                            double[] tack = computeTackPoint(WeatherRouter.this, origin, destination, endSpeed, endHeading, avgTws, avgTwd,
                                                    avgTwa, downwindVmg * nodeSpeedFactor * nodeIceFactor, downwindAngle, timeToEnd);
                                            double tackLat = tack[0];
                                            double tackLon = tack[1];
                                            double tackTime = tack[6];
                                            IsochroneNode tackParent = previousLayer.getFrontier().get(nodeIndex);
                                            double tackHeading = tack[2];
                                            double tackSpeed = tack[3] / tack[6];
                                            endTwa = avgTwa;
                                            double tackDistanceFromStart = GeoMath.haversineNm(startPoint.getLatitude(), startPoint.getLongitude(), tackLat, tackLon);
                                            double tackDistanceToEnd = GeoMath.haversineNm(destination.getLatitude(), destination.getLongitude(), tackLat, tackLon);
                                            double tackHours = hoursOffset - isochroneStep + tackTime;
                                            double otherTackHeading = tack[4];
                                            endTackNode = new IsochroneNode(tackParent, 0, isochroneIndex, tackLat, tackLon, tackLat, tackLon, true, avgTws,
                                                    avgTwd, downwindAngle, tackHeading, tackSpeed, tackDistanceFromStart, tackDistanceToEnd, downwindAngle,
                                                    tackHours, avgSail, true, otherTackHeading);
                                            canReach = true;
                                            viaTack = true;
                                            nodeReached = true;
                                        } else {
                                            endTwa = avgTwa;
                                            // A direct approach must pass the static segment test
                                            // between node and destination, and the node itself
                                            // must lie outside the ice zones.
                                            canReach = !GribArea.segmentCrossesArea(origin, destination)
                                                    && !isInIceZone(origin.getLatitude(), origin.getLongitude(), iceZones, maxBound);
                                            viaTack = false;
                                            // A direct approach that cannot arrive leaves
                                            // nodeReached at its previous value. The node is
                                            // therefore still expanded unless an earlier node
                                            // arrived.
                                            nodeReached = nodesReached;
                                        }
                                    }
                                    // Keeps the fastest arrival across the frontier; on ties the
                                    // earlier node stays.
                                    if (timeToEnd < bestTime && canReach) {
                                        IsochroneNode reachingNode = previousLayer.getFrontier().get(nodeIndex);
                                        // For a direct arrival, the frontier node already stored
                                        // in the previous layer is overwritten with the final
                                        // leg's wind, speed and heading. The end node then copies
                                        // these values.
                                        if (!viaTack) {
                                            reachingNode.setTwa(endTwa);
                                            reachingNode.setTws(avgTws);
                                            reachingNode.setTwd(avgTwd);
                                            reachingNode.setSpeed(endSpeed);
                                            reachingNode.setHeading(endHeading);
                                        }
                                        // Arrival hour: the start of this layer plus timeToEnd.
                                        double reachHours = hoursOffset - isochroneStep + timeToEnd;
                                        bestNode = reachingNode;
                                        reachedByTack = viaTack;
                                        bestTwa = endTwa;
                                        bestHours = reachHours;
                                        nodeReached = true;
                                        bestTackNode = endTackNode;
                                        bestTime = timeToEnd;
                                    }
                                } else {
                                    nodeReached = nodesReached;
                                }
                                // Once any node has arrived, nodesReached stays true. Later
                                // frontier nodes are then only checked for arrival and not
                                // expanded.
                                if (!nodeReached) {
                                    // Expand this node over the whole sweep of headings
                                    double expandTws = avgTws;
                                    double expandTwd = avgTwd;
                                    for (int sectorIndex = 0; sectorIndex < (int) (sweepAngle / bearingSectorAngle); sectorIndex++) {
                                        routingPoints++;
                                        layerPointCount++;
                                        // The fan is anchored on the start's bearingToEnd, not on
                                        // this node's bearing, and begins one sector lower. Mode 2
                                        // with bearingToEnd 90 gives 358, 0, 2, …, 176.
                                        double heading = (bearingToEnd - sweepAngle / 2.0F + bearingSectorAngle * (sectorIndex - 1) + 360.0d) % 360.0d;
                                        double twa = Math.abs(GeoMath.angleDiff(expandTwd, heading));
                                        double boatSpeed = getBoatSpeed(WeatherRouter.this, polar, expandTws, twa);
                                        double speedFactor = getSpeedFactor(true, polar, parentNode.getHeading(), parentNode.getTwd(), parentSail,
                                                heading, expandTws, expandTwd, twa, isochroneStep);
                                        // The origin's ice factor is applied to all three
                                        // sub-steps of the fan. The direct run, by contrast,
                                        // re-evaluates it at each sub-step position.
                                        double speedSum = boatSpeed * speedFactor * nodeIceFactor;
                                        double[] twds = new double[3];
                                        twds[0] = GeoMath.normalizeDegrees360(expandTwd);
                                        org.osmdroid.util.GeoPoint position = GeoMath.destinationPoint(origin, heading, isochroneStep / 3.0d * speedSum);
                                        double twaSum = twa;
                                        for (int step = 0; step < 2; ) {
                                            step++;
                                            double[] stepWind = windInterpolator.getWind(position.getLatitude(), position.getLongitude(),
                                                    (long) (isochroneStep / 3.0d * (60000 * step) + layerTime), gribGrid, layerPreviousTimes[step],
                                                    layerNextTimes[step], layerUPrevious[step], layerVPrevious[step], layerUNext[step], layerVNext[step],
                                                    100.0d, true);
                                            double stepTws = stepWind[2];
                                            double stepTwd = stepWind[3];
                                            double stepTwa = Math.abs(GeoMath.angleDiff(stepTwd, heading));
                                            double stepBoatSpeed = getBoatSpeed(WeatherRouter.this, polar, stepTws, stepTwa);
                                            double stepSpeed = stepBoatSpeed * speedFactor * nodeIceFactor;
                                            // expandTws sums the starting and two sampled speeds
                                            // and is divided by 3 below. That average then seeds
                                            // the next heading, as newTwd does through expandTwd.
                                            expandTws += stepTws;
                                            twaSum += stepTwa;
                                            speedSum += stepSpeed;
                                            twds[step] = stepTwd;
                                            position = GeoMath.destinationPoint(position, heading, isochroneStep * stepSpeed / 3.0d);
                                        }
                                        expandTws /= 3.0d;
                                        double newTwd = GeoMath.normalizeDegrees360(GeoMath.meanAngle(twds));
                                        double newTwa = twaSum / 3.0d;
                                        double newSpeed = speedSum / 3.0d;
                                        int newSail = getSailIndex(polar, newTwa, expandTws);
                                        double originDistance = GeoMath.distanceNm(startPoint, origin);
                                        double newDistance = GeoMath.distanceNm(startPoint, position);
                                        double newBearing = GeoMath.bearingBetween(startPoint, position);
                                        int newSector = (int) Math.floor(GeoMath.normalizeDegrees360(newBearing + 0.499d));
                                        double newDistanceToEnd = GeoMath.distanceNm(position, destination);
                                        double newBearingToEnd = GeoMath.bearingBetween(position, destination);
                                        double upwindAngle = getUpwindAngle(polar, expandTws);
                                        double downwindAngle = getDownwindAngle(polar, expandTws);
                                        IsochroneNode emptyNode = new IsochroneNode();
                                        double[] tack = new double[7];
                                        boolean upwindTack;
                                        IsochroneNode upwindNode;
                                        if (newTwa < getUpwindAngle(polar, expandTws)) {
                                            double upwindVmg = getUpwindVmg(WeatherRouter.this, polar, expandTws);
                                            tack = computeTackPoint(WeatherRouter.this, origin, position, newSpeed, heading, expandTws, newTwd, newTwa,
                                                    upwindVmg * speedFactor * nodeIceFactor, upwindAngle, isochroneStep);
                                            double tackLat = tack[0];
                                            double tackLon = tack[1];
                                            double tackTime = tack[6];
                                            IsochroneNode tackParent = previousLayer.getFrontier().get(nodeIndex);
                                            double tackHeading = tack[2];
                                            double tackSpeed = tack[3] / tack[6];
                                            double tackDistanceFromStart = GeoMath.haversineNm(startPoint.getLatitude(), startPoint.getLongitude(), tackLat, tackLon);
                                            double tackDistanceToEnd = GeoMath.haversineNm(destination.getLatitude(), destination.getLongitude(), tackLat, tackLon);
                                            double tackHours = hoursOffset - isochroneStep + tackTime;
                                            double otherTackHeading = tack[4];
                                            upwindNode = new IsochroneNode(tackParent, 0, isochroneIndex, tackLat, tackLon, tackLat, tackLon, true, expandTws,
                                                    newTwd, upwindAngle, tackHeading, tackSpeed, tackDistanceFromStart, tackDistanceToEnd, upwindAngle,
                                                    tackHours, newSail, true, otherTackHeading);
                                            upwindTack = true;
                                        } else {
                                            upwindTack = false;
                                            upwindNode = emptyNode;
                                        }
                                        boolean downwindTack;
                                        IsochroneNode tackParentNode;
                                        if (newTwa > getDownwindAngle(polar, expandTws)) {
                                            double downwindVmg = getDownwindVmg(WeatherRouter.this, polar, expandTws);
                                            tack = computeTackPoint(WeatherRouter.this, origin, position, newSpeed, heading, expandTws, newTwd, newTwa,
                                                    downwindVmg * speedFactor * nodeIceFactor, downwindAngle, isochroneStep);
                                            double tackLat = tack[0];
                                            double tackLon = tack[1];
                                            double tackTime = tack[6];
                                            IsochroneNode tackParent = previousLayer.getFrontier().get(nodeIndex);
                                            double tackHeading = tack[2];
                                            double tackSpeed = tack[3] / tack[6];
                                            double tackDistanceFromStart = GeoMath.haversineNm(startPoint.getLatitude(), startPoint.getLongitude(), tackLat, tackLon);
                                            double tackDistanceToEnd = GeoMath.haversineNm(destination.getLatitude(), destination.getLongitude(), tackLat, tackLon);
                                            double tackHours = hoursOffset - isochroneStep + tackTime;
                                            double otherTackHeading = tack[4];
                                            tackParentNode = new IsochroneNode(tackParent, 0, isochroneIndex, tackLat, tackLon, tackLat, tackLon, true,
                                                    expandTws, newTwd, downwindAngle, tackHeading, tackSpeed, tackDistanceFromStart, tackDistanceToEnd,
                                                    downwindAngle, tackHours, newSail, true, otherTackHeading);
                                            downwindTack = true;
                                        } else {
                                            downwindTack = false;
                                            tackParentNode = upwindNode;
                                        }
                                        // Only points ending farther from the start than their
                                        // origin are kept, which drops headings that point back
                                        // toward the start.
                                        if (newDistance > originDistance) {
                                            IsochroneNode node;
                                            if (!upwindTack && !downwindTack) {
                                                // Marks points within 2 degrees of either VMG angle.
                                                // A point without a tack already lies between the
                                                // two angles.
                                                boolean nearVmgAngle = newTwa > downwindAngle - 2.0d || newTwa < upwindAngle + 2.0d;
                                                IsochroneNode nodeParent = previousLayer.getFrontier().get(nodeIndex);
                                                // Fan points are created as on water and not
                                                // crossing. The land and ice checks run later, only
                                                // for the winner of each sector, in
                                                // buildIsochronePoints.
                                                node = new IsochroneNode(nodeParent, routingPoints, 0, isochroneIndex, branchIndex, newSector, origin.getLatitude(),
                                                        origin.getLongitude(), position.getLatitude(), position.getLongitude(), expandTws, newTwd, newTwa, heading, newSpeed,
                                                        isochroneStep * newSpeed, isochroneStep, newDistance, newBearing, newDistanceToEnd, newBearingToEnd,
                                                        true, false, false, false, nearVmgAngle, newTwa, hoursOffset, newSail, false, 0.0d);
                                            } else {
                                                if (upwindTack) {
                                                    // A tacking point keeps the second board's bearing
                                                    // and covers the remaining time, as in the first
                                                    // isochrone, and hangs off the tack-point node.
                                                    lastNode = new IsochroneNode(tackParentNode, routingPoints, 0, isochroneIndex, branchIndex, newSector,
                                                            origin.getLatitude(), origin.getLongitude(), position.getLatitude(), position.getLongitude(), expandTws, newTwd, upwindAngle, tack[4],
                                                            tack[3] / tack[6], (isochroneStep - tack[6]) * (tack[3] / tack[6]), isochroneStep, newDistance,
                                                            newBearing, newDistanceToEnd, newBearingToEnd, true, false, false, false, true, upwindAngle,
                                                            hoursOffset, newSail, true, tack[4]);
                                                }
                                                if (downwindTack) {
                                                    node = new IsochroneNode(tackParentNode, routingPoints, 0, isochroneIndex, branchIndex, newSector,
                                                            origin.getLatitude(), origin.getLongitude(), position.getLatitude(), position.getLongitude(), expandTws, newTwd, downwindAngle, tack[4],
                                                            tack[3] / tack[6], (isochroneStep - tack[6]) * (tack[3] / tack[6]), isochroneStep, newDistance,
                                                            newBearing, newDistanceToEnd, newBearingToEnd, true, false, false, false, true, downwindAngle,
                                                            hoursOffset, newSail, true, tack[4]);
                                                } else {
                                                    // An upwind-only tack leaves node equal to the
                                                    // lastNode just created.
                                                    node = lastNode;
                                                }
                                            }
                                            layerPoints.add(node);
                                            lastNode = node;
                                        }
                                        expandTwd = newTwd;
                                    }
                                }
                                nodesReached = nodeReached;
                            }
                            layerReached = nodesReached;
                            // Arrival closes the route: one end node leads from the best tack
                            // point, or the best frontier node, to the destination. It is stored
                            // as the final layer's selection, alongside the fan points computed in
                            // this pass.
                            if (layerReached) {
                                IsochroneNode endNode;
                                if (reachedByTack) {
                                    endNode = new IsochroneNode(bestTackNode, 0, isochroneIndex, bestTackNode.getLat(), bestTackNode.getLon(),
                                            destination.getLatitude(), destination.getLongitude(), true, bestTackNode.getTws(), bestTackNode.getTwd(), bestTackNode.getTwa(),
                                            bestTackNode.getTackHeading(), bestTackNode.getSpeed(),
                                            GeoMath.haversineNm(startPoint.getLatitude(), startPoint.getLongitude(), bestTackNode.getLat(), bestTackNode.getLon()), 0.0d,
                                            bestTackNode.getTwa(), bestHours, bestTackNode.getSail(), bestTackNode.isTack(), bestTackNode.getTackHeading());
                                } else {
                                    endNode = new IsochroneNode(bestNode, 0, isochroneIndex, bestNode.getLat(), bestNode.getLon(), destination.getLatitude(),
                                            destination.getLongitude(), false, bestNode.getTws(), bestNode.getTwd(), bestNode.getTwa(), bestNode.getHeading(),
                                            bestNode.getSpeed(), GeoMath.haversineNm(startPoint.getLatitude(), startPoint.getLongitude(), bestNode.getLat(), bestNode.getLon()),
                                            0.0d, bestTwa, bestHours, bestNode.getSail(), false, 0.0d);
                                }
                                destinationPoints.add(endNode);
                                IsochroneLayer lastLayer = new IsochroneLayer(isochroneIndex, layerTime, isochroneStep, layerPoints, destinationPoints);
                                isochrones.add(lastLayer);
                                routeResult.setLayers(isochrones);
                                Log.d(TAG, "Routing - Reached destination in renlefen #" + isochroneIndex + " in "
                                        + String.format("%.1f", Double.valueOf(bestHours)) + " hours ");
                                routingFinished = true;
                                routingPointCount = routingPoints;
                                break;
                            }
                            // The point nearest the destination is re-validated and, if it passes,
                            // forced into the selection for its sector. The closest approach
                            // therefore survives even when a point farther from the start won that
                            // sector.
                            IsochroneNode optimalPoint = getOptimalPoint(WeatherRouter.this, layerPoints, destinationPoints);
                            ArrayList<IsochroneNode> isochronePoints = buildIsochronePoints(WeatherRouter.this, layerPoints);
                            // History filtering now compares each point with the same sector of
                            // its parent's layer.
                            selected = filterRoutingPoints(WeatherRouter.this, isochrones, isochronePoints, optimalPoint, false);
                            IsochroneLayer layer = new IsochroneLayer(isochroneIndex, layerTime, isochroneStep, isochronePoints, selected);
                            long layerElapsed = System.currentTimeMillis() - layerClock;
                            Log.d(TAG, "Routing - Calculated renlefen #" + isochroneIndex + ": Distance to end "
                                    + String.format("%.2f", Double.valueOf(getClosestPoint(WeatherRouter.this, selected).getDistanceToEnd()))
                                    + "NM, ending with a " + String.format("%.2f", isochroneStep + startHoursOffset)
                                    + " hour offset from start time, " + layerPointCount + " routingPoints and " + selected.size()
                                    + " selected renlefen points in " + layerElapsed + " milliseconds");
                            isochrones.add(layer);
                            routeResult.setLayers(isochrones);
                            // These values carry over to the next layer only because a layer was
                            // added.
                            lastReachedByTack = reachedByTack;
                            routingPointCount = routingPoints;
                            previousNode = lastNode;
                        } else {
                            selected = destinationPoints;
                            layerReached = reached;
                        }
                        // A layer with no selected points, the end of the GRIB file or the maximum
                        // hours stop the routing. In the no-points case the empty layer is removed
                        // first; past the maximum hours no layer was added.
                        if (selected.size() != 0 && !gribEnd) {
                            if (!failed) {
                                // progress[0] grows as 1, 2, 4, 7, 11, … because progressCount
                                // adds isochroneIndex − 1 each layer. onProgressUpdate treats
                                // these values as redraw requests.
                                publishProgress(progressCount + 1, (int) (getClosestPoint(WeatherRouter.this, selected).getDistanceToEnd() * 10.0d), 0, 0);
                            }
                            progressCount = progressCount + isochroneIndex - 1;
                            isochroneIndex++;
                            reached = layerReached;
                            gribEndReached = gribEnd;
                            continue;
                        }
                        routeResult.setLayers(isochrones);
                        Log.d(TAG, "Routing - Routing stopped isochrones size: " + isochrones.size());
                        if (gribEnd) {
                            Log.d(TAG, "Routing - Routing stopped calculating renlefen " + isochroneIndex + ", reached grib file end");
                        } else if (!overMaxHours) {
                            isochrones.remove(isochrones.size() - 1);
                            Log.d(TAG, "Routing - Routing stopped calculating renlefen " + isochroneIndex + ", no valid RoutingPoint left");
                        }
                        // Arrival already set routingFinished before its break, so this covers
                        // every other stop.
                        if (!layerReached) {
                            routingFinished = true;
                        }
                        break;
                    }
                    long elapsed = System.currentTimeMillis() - routingClock;
                    isochroneIndex--;
                    Log.d(TAG, "Routing - Calculated routing with " + isochroneIndex + " isochrones, " + routingPointCount
                            + " routingPoints in " + String.format("%,d", Long.valueOf(elapsed)) + " milliseconds");
                    return null;
                }
                // Reached when the first isochrone kept no point. The cancel below then leads to
                // onCancelled.
                Log.d(TAG, "Routing failed calculating first renlefen, no valid RoutingPoint left");
                publishProgress(1013, 0, 0, 0);
            }
            cancel(true);
            return null;
        }

        /**
         * Runs on the UI thread after cancellation (early check, time limit or stop button). It
         * restores the routing buttons, hides the stop button while keeping its space, clears the
         * pivot flag, and still passes routeResult, with whatever layers were computed, to the
         * listener.
         */
        @Override
        protected void onCancelled(Void result) {
            Log.d(TAG, "Routing - onCancelled - didFinishRoutingCalculationWithSuccess, isochrones size: " + WeatherRouter.this.routeResult.layers.size());
            WeatherRouter.this.setRoutingButtonsVisibility(View.VISIBLE);
            WeatherRouter.this.activity.findViewById(R.id.but_stop_wr).setVisibility(View.INVISIBLE);
            WeatherRouter.this.routingPrefsEditor.putBoolean("isPivotWr", false);
            WeatherRouter.this.routingPrefsEditor.apply();
            WeatherRouter.this.mapView.invalidate();
            WeatherRouter.this.listener.onRoutingFinished(WeatherRouter.this.routeResult);
        }

        /**
         * Same clean-up as onCancelled, for a run that ended without cancellation (arrival, GRIB
         * end or no points left). The stop button is removed from the layout with GONE instead of
         * INVISIBLE.
         */
        @Override
        protected void onPostExecute(Void result) {
            Log.d(TAG, "Routing - onPostExecute - didFinishRoutingCalculationWithSuccess, isochrones size: " + WeatherRouter.this.routeResult.layers.size());
            WeatherRouter.this.setRoutingButtonsVisibility(View.VISIBLE);
            WeatherRouter.this.activity.findViewById(R.id.but_stop_wr).setVisibility(View.GONE);
            WeatherRouter.this.routingPrefsEditor.putBoolean("isPivotWr", false);
            WeatherRouter.this.routingPrefsEditor.apply();
            WeatherRouter.this.mapView.invalidate();
            WeatherRouter.this.listener.onRoutingFinished(WeatherRouter.this.routeResult);
        }

        /**
         * Runs on the UI thread before the calculation. It wires the stop button to cancel the
         * task, disables the overlay at position 4, hides the routing controls, zooms the map to a
         * box around start and destination, and stores the resulting zoom level in preferences.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            View.OnClickListener stopListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // cancel(true) only flags the task. The calculation stops at its next
                    // isCancelled check, after which onCancelled runs.
                    RoutingTask.this.cancel(true);
                    WeatherRouter.this.activity.findViewById(R.id.but_stop_wr).setVisibility(View.INVISIBLE);
                }
            };
            Button stopButton = WeatherRouter.this.activity.findViewById(R.id.but_stop_wr);
            stopButton.setVisibility(View.VISIBLE);
            stopButton.setOnClickListener(stopListener);
            List<org.osmdroid.views.overlay.Overlay> overlays = WeatherRouter.this.mapView.getOverlays();
            try {
                int size = overlays.size();
                // The overlay at position 4 is expected to be a CoordinateOverlay; any other type
                // is caught as ClassCastException and logged.
                if (size > 4) {
                    ((CoordinateOverlay) overlays.get(4)).enabled = false;
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                Log.e(TAG, " " + e.getMessage());
            } catch (ClassCastException e) {
                Log.e(TAG, " " + e.getMessage());
            }
            WeatherRouter.this.setRoutingButtonsVisibility(View.GONE);
            if (WeatherRouter.this.activity.findViewById(R.id.sendRoutingButton) != null) {
                WeatherRouter.this.activity.findViewById(R.id.sendRoutingButton).setVisibility(View.GONE);
            }
            // Zoom the map on the area between start and destination
            MapView map = WeatherRouter.this.mapView;
            org.osmdroid.util.GeoPoint start = WeatherRouter.this.startPoint;
            org.osmdroid.util.GeoPoint end = WeatherRouter.this.destination;
            double maxLat = Math.max(start.getLatitude(), end.getLatitude());
            double minLat = Math.min(start.getLatitude(), end.getLatitude());
            double maxLon = Math.max(start.getLongitude(), end.getLongitude());
            double minLon = Math.min(start.getLongitude(), end.getLongitude());
            // The box diagonal decides the latitude margin: under 100 NM gets 0.1 degree,
            // otherwise 0.4.
            double distance = GeoMath.haversineNm(maxLat, minLon, minLat, maxLon);
            double latMargin = 0.1d;
            if (!(distance < 100.0d)) {
                latMargin = 0.4d;
            }
            double lonMargin;
            // Longitudes of opposite sign, more than 200 degrees apart and with one beyond ±100,
            // are unwrapped by adding 360 to minLon. For example, 170 and −170 become 170 and 190,
            // with a 2-degree longitude margin.
            if ((maxLon >= 0.0d && minLon < 0.0d || maxLon <= 0.0d && minLon > 0.0d) && Math.abs(maxLon - minLon) > 200.0d
                    && (Math.abs(maxLon) > 100.0d || Math.abs(minLon) > 100.0d)) {
                minLon += 360.0d;
                lonMargin = 2.0d;
            } else {
                lonMargin = latMargin;
            }
            // Above 75 degrees of latitude, both margins grow to 4 degrees.
            if (Math.max(Math.abs(maxLat), Math.abs(minLat)) > 75.0d) {
                latMargin = 4.0d;
                lonMargin = 4.0d;
            }
            double north = maxLat + latMargin;
            double south = minLat - latMargin;
            double east = maxLon + lonMargin;
            double west = minLon - lonMargin;
            double centerLat = GeoMath.greatCircleIntermediate(north, east, south, west, 0.5d, "lat");
            double centerLon = GeoMath.greatCircleIntermediate(north, east, south, west, 0.5d, "lng");
            org.osmdroid.util.GeoPoint center = new org.osmdroid.util.GeoPoint(centerLat, centerLon);
            org.osmdroid.views.MapController controller = (org.osmdroid.views.MapController) map.getController();
            controller.setCenter(center);
            org.osmdroid.util.BoundingBox routeBox = new org.osmdroid.util.BoundingBox(north, east, south, west);
            org.osmdroid.util.BoundingBox boundingBox = map.getBoundingBox();
            // Converts the current view span to the span at maximum zoom, halving once per level.
            // A 10-degree view at zoom 10 with maximum 20 gives 10 / 1024 ≈ 0.0098.
            double latSpan = map.getZoomLevel(false) == map.getMaxZoomLevel() ? boundingBox.getLatitudeSpan()
                    : boundingBox.getLatitudeSpan() / Math.pow(2.0d, map.getMaxZoomLevel() - map.getZoomLevel(false));
            // Number of levels to zoom out from maximum so the box fits. A 40-degree box over
            // 0.0098 is 4096 = 2^12, so latZoom = 20 − 12 = 8.
            double latZoom = map.getMaxZoomLevel() - Math.ceil(Math.log(routeBox.getLatitudeSpan() / latSpan) / Math.log(2.0d));
            double lonSpan = map.getZoomLevel(false) == map.getMaxZoomLevel() ? boundingBox.getLongitudeSpan()
                    : boundingBox.getLongitudeSpan() / Math.pow(2.0d, map.getMaxZoomLevel() - map.getZoomLevel(false));
            double lonZoom = map.getMaxZoomLevel() - Math.ceil(Math.log(routeBox.getLongitudeSpan() / lonSpan) / Math.log(2.0d));
            org.osmdroid.api.IMapController zoomController = map.getController();
            // The smaller of the two levels fits both spans.
            int zoom = (int) (!(latZoom < lonZoom) ? lonZoom : latZoom);
            ((org.osmdroid.views.MapController) zoomController).zoomTo(zoom);
            org.osmdroid.api.IMapController centerController = map.getController();
            ((org.osmdroid.views.MapController) centerController).setCenter(new org.osmdroid.util.GeoPoint(routeBox.getCenter().getLatitude(), routeBox.getCenter().getLongitude()));
            int zoomLevel = map.getZoomLevel();
            // Zooms one level further out, but never takes a level of 3 or more below 2.
            if (zoomLevel >= 3) {
                zoomLevel--;
                controller.setZoom(zoomLevel);
            }
            Log.d(TAG, "Zoom Level set to: " + map.getZoomLevel());
            map.postInvalidate();
            // commit writes the zoom level synchronously before the task starts.
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SailGribApp.context).edit();
            editor.putInt("zoom_level", map.getZoomLevel());
            editor.commit();
            Log.v(TAG, "Finished onPreExecute");
        }

        /**
         * Dispatches published values on the UI thread. Codes 1001 to 1014 become alert dialogs,
         * 1020 a separate alert, 0 a toast with the start-to-destination distance, and 2000
         * nothing. Any other value redraws the routing overlays from routeResult.
         */
        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            int messageId;
            // Only progress[0] selects the branch.
            if (progress[0].intValue() == 1001) {
                messageId = R.string.weatherrouting_messages_start_before_grib;
            } else if (progress[0].intValue() == 1002) {
                messageId = R.string.weatherrouting_messages_start_after_grib;
            } else if (progress[0].intValue() == 1003) {
                messageId = R.string.weatherrouting_messages_start_outside_grib;
            } else if (progress[0].intValue() == 1004) {
                messageId = R.string.weatherrouting_messages_destination_outside_grib;
            } else if (progress[0].intValue() == 1005) {
                messageId = R.string.weatherrouting_messages_start_format_incorrect;
            } else if (progress[0].intValue() == 1006) {
                messageId = R.string.weatherrouting_messages_destination_format_incorrect;
            } else if (progress[0].intValue() == 1007) {
                messageId = R.string.weatherrouting_messages_start_in_land;
            } else if (progress[0].intValue() == 1008) {
                messageId = R.string.weatherrouting_messages_destination_in_land;
            } else if (progress[0].intValue() == 1009) {
                messageId = R.string.weatherrouting_messages_destination_over_ice_limit;
            } else if (progress[0].intValue() == 1010) {
                messageId = R.string.weatherrouting_messages_destination_too_close_to_start;
            } else if (progress[0].intValue() == 1011) {
                messageId = R.string.weatherrouting_messages_no_valid_point_in_first_renlefen;
            } else if (progress[0].intValue() == 1011) {
                messageId = R.string.weatherrouting_messages_start_destnation_not_set;
            } else if (progress[0].intValue() == 1011) {
                messageId = R.string.weatherrouting_messages_polar_not_found;
            } else if (progress[0].intValue() == 1012) {
                messageId = R.string.weatherrouting_messages_reached_grib_file_end;
            } else if (progress[0].intValue() == 1013) {
                messageId = R.string.weatherrouting_messages_no_point_in_first_renlefen;
            } else if (progress[0].intValue() == 1014) {
                messageId = R.string.weatherrouting_messages_pivot_point_not_found;
            } else {
                if (progress[0].intValue() == 1020 || progress[0].intValue() == 1020) {
                    String messagetext = WeatherRouter.this.context.getResources().getString(R.string.weatherrouting_messages_distance_over_free_limit);
                    WeatherRouter.showAlertDialog(WeatherRouter.this.activity, messagetext);
                    return;
                }
                String messagetext;
                if (progress[0].intValue() == 0) {
                    WeatherRouter.this.mapView.postInvalidate();
                    messagetext = WeatherRouter.this.context.getResources().getString(R.string.weatherrouting_messages_starting_wr)
                            + String.format("%.1f", Double.valueOf(GeoMath.distanceNm(WeatherRouter.this.startPoint, WeatherRouter.this.destination)))
                            + " NM";
                } else if (progress[0].intValue() == 1012) {
                    messagetext = WeatherRouter.this.context.getResources().getString(R.string.weatherrouting_messages_preparing_wr)
                            + WeatherRouter.this.userPrefs.getString("shoreline_shapefile_desc",
                            WeatherRouter.this.context.getResources().getString(R.string.weatherrouting_parameters_shoreline_auto));
                } else if (progress[0].intValue() == 2000) {
                    return;
                } else {
                    List<org.osmdroid.views.overlay.Overlay> overlays = WeatherRouter.this.mapView.getOverlays();
                    int size = overlays.size();
                    // Everything above position 16 is removed before the two routing overlays are
                    // appended. Each update therefore replaces the previous pair instead of
                    // stacking another one, as long as that pair sits above position 16.
                    for (int i = size - 1; i > 16; i--) {
                        overlays.remove(i);
                    }
                    try {
                        ((CoordinateOverlay) overlays.get(4)).enabled = false;
                    } catch (ArrayIndexOutOfBoundsException e) {
                        Log.e(TAG, "ArrayIndexOutOfBoundsException: " + e.getMessage(), e);
                    } catch (ClassCastException e) {
                        Log.e(TAG, "ClassCastException: " + e.getMessage(), e);
                    }
                    WeatherRouter.this.routingPrefsEditor.putInt("gcolMapOverlayStartIndex", 0);
                    WeatherRouter.this.routingPrefsEditor.putInt("gcolMapOverlayEndIndex", 0);
                    WeatherRouter.this.routingPrefsEditor.putInt("myRouteWaypointsOverlayId", 0);
                    WeatherRouter.this.routingPrefsEditor.commit();
                    // The overlays are rebuilt from routeResult on every layer update.
                    overlays.add(new IsochroneOverlay(SailGribApp.context, WeatherRouter.this.routeResult, true, 0));
                    overlays.add(new RouteInfoOverlay(SailGribApp.context, WeatherRouter.this.routeResult));
                    WeatherRouter.this.mapView.postInvalidate();
                    return;
                }
                Toast.makeText(WeatherRouter.this.context, messagetext, Toast.LENGTH_SHORT).show();
                return;
            }
            WeatherRouter.showAlertDialog(WeatherRouter.this.activity, WeatherRouter.this.context.getResources().getString(messageId));
        }

        /**
         * The only work done off the UI thread. calculateRouting's result is discarded and null
         * returned, so completion is signalled only through onPostExecute or onCancelled.
         */
        @Override
        protected Void doInBackground(Void... params) {
            calculateRouting();
            return null;
        }
    }
}
