/*
 * Implements a two-pin distance ruler on an osmdroid map for a race leg. setupRuler sets the start
 * from the map center or a touch, takes the end from saved per-leg targets or half the way to a
 * screen edge, then adds the end pin, an info Marker showing end coordinates, range and bearing,
 * and the great-circle curve drawn by the shared BearingOverlay. onTouchEvent lets the user lift a
 * pin into a floating ImageView, drag it and drop it, which rebuilds pins, text and curve and
 * saves the end point as JSON in shared preferences. setupRuler must run first, since drops use
 * rulerMarker and target.
 */
package app.grib;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.renrerix.R;
import com.renrerix.SailGribApp;

import app.race.Leg;
import app.renlefen.CompassTarget;
import app.renlefen.CompassTargets;

import com.google.gson.Gson;

import org.osmdroid.api.IMapView;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.ItemizedOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.infowindow.InfoWindow;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.osmdroid.views.MapView;

public class RulerOverlay extends ItemizedOverlay<OverlayItem> {


    public static final String TAG = "h1";
    
    /**
     * Backing list for createItem and size; every change is followed by populate() so the overlay
     * rebuilds its items.
     */
    public ArrayList<OverlayItem> waypoints = new ArrayList<OverlayItem>();
    /**
     * Image that addMarker copies for new pins; the down handler overwrites it with the drawable
     * of each item it checks, so later pins copy the last one seen.
     */
    public Drawable pinIcon;
    public MapView mapView;
    /**
     * Info marker at the end point whose title carries coordinates, range and bearing; null until
     * setupRuler runs.
     */
    public Marker rulerMarker;
    public Context context;
    public SharedPreferences prefs;
    /**
     * Shared curve overlay whose lats, lons and enabled fields updateCurve and clearOverlays write
     * directly.
     */
    public BearingOverlay curve;
    /**
     * Coordinate style key: "dd" and "dms" pick decimal or degree-minute-second text; any other
     * value keeps degrees and decimal minutes.
     */
    public String coordFormat;
    
    /**
     * Item lifted during a drag; it is out of waypoints while non-null and is reset to null on
     * drop or cancel.
     */
    public OverlayItem draggedWaypoint = null;
    public ImageView dragPin = null;
    /**
     * pinOffsetX/Y are half the width and the full height of the floating pin image, so its
     * bottom-center tip meets the point; dragOffsetX/Y hold where on the pin the finger grabbed
     * it.
     */
    public int pinOffsetX = 0, pinOffsetY = 0, dragOffsetX = 0, dragOffsetY = 0;

    public DecimalFormat distanceFormat;

    /**
     * Ruler ends in degrees, read by updateCurve.
     */
    public Coordinate startPoint = new Coordinate();
    public Coordinate endPoint = new Coordinate();

    /**
     * Saved end points, one per race id and leg number, serialized as a CompassTargets wrapper
     * under "targetCoordinatesJson".
     */
    public ArrayList<CompassTarget> targets = new ArrayList<CompassTarget>();

    public Gson jsonParser;
    /**
     * Leg set by setupRuler; its raceId and legNum key the saved targets, so dropping the end pin
     * needs it non-null.
     */
    public Leg target;

    /**
     * True between a finger down and an up or cancel; the hide task from setupRuler leaves info
     * windows open while it holds.
     */
    public boolean touching;
    /**
     * handler and hideTask keep at most one pending auto-close of info windows; each new schedule
     * first removes the previous one.
     */
    public Handler handler;
    public Runnable hideTask;

    /**
     * Requires the activity layout to contain R.id.drag_waypoint; a 48 by 48 pin image gives
     * offsets 24 and 48. new Handler() binds to the calling thread's Looper, so construct on a
     * thread that has one.
     */
    public RulerOverlay(Activity activity, Drawable marker, MapView mapView, BearingOverlay courseOverlay, boolean magnetic) {
        super(marker);
        this.pinIcon = marker;
        this.mapView = mapView;
        this.curve = courseOverlay;
        
        this.context = SailGribApp.context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        coordFormat = PreferenceManager.getDefaultSharedPreferences(context).getString("unit_coordinates", "dms");
        dragPin = activity.findViewById(R.id.drag_waypoint);
        pinOffsetX = dragPin.getDrawable().getIntrinsicWidth() / 2;
        pinOffsetY = dragPin.getDrawable().getIntrinsicHeight();
        distanceFormat = new DecimalFormat("0.0");

        handler = new Handler();
        touching = false;
        jsonParser = new Gson();
    }
    

    @Override
    public boolean onSnapToItem(int index, int activeIndex, Point hitPoint, IMapView result) {
        // Returning false turns off snapping to items.
        return false;
    }

    @Override
    protected OverlayItem createItem(int index) {
        return waypoints.get(index);
    }

    @Override
    public int size() {
        return waypoints.size();
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event, MapView mapView) {
        // set up initial values
        final int action = event.getAction();
        final int x = (int) event.getX();
        final int y = (int) event.getY();
        boolean result = false;
        final Projection pj = mapView.getProjection();
        Point p = new Point(0,0);
        Point pixels = new Point(0, 0);
        final Rect screenRect = pj.getIntrinsicScreenRect();
        // Cleared before the branches below; a pending hide task from setupRuler checks this flag
        // when it fires.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            touching = false;
        }
        if (action == MotionEvent.ACTION_DOWN) {
            touching = true;
            // check to see if the onDown event happens over a marker
            // if so, pick up the marker and hide it from the map
            for (final OverlayItem item : waypoints) {
                if (item.getSnippet().equalsIgnoreCase("1")) {
                    // don't drag start point
                    continue;
                }
                pj.toPixels(item.getPoint(), p);
                pinIcon = item.getDrawable();
                // An item without its own drawable ends the scan at once with the event
                // unconsumed, so later items go unchecked.
                if (pinIcon == null) {
                    return false;
                }
                // Subtracts the item's projected pixel position from the touch so the point is
                // relative to the item, the frame in which its drawable bounds are compared,
                // making the hit test a plain Rect.contains.
                int markerRealX = -p.x + screenRect.left + x;
                int markerRealY = -p.y + screenRect.top + y;
                Rect bounddraw = pinIcon.getBounds();
                if (bounddraw.contains(markerRealX, markerRealY)) {
                    draggedWaypoint = item;
                    // The item leaves the list before populate() so the map stops drawing it while
                    // the floating pin stands in.
                    waypoints.remove(draggedWaypoint);
                    populate();
                    // Offsets are zeroed before placePin so the floating pin first appears with
                    // its tip under the finger, then set to the grab offset; grabbing 10 px right
                    // of and 20 px above the tip gives 10 and -20.
                    dragOffsetX = 0;
                    dragOffsetY = 0;
                    placePin(x, y);
                    dragPin.setVisibility(View.VISIBLE);
                    dragOffsetX = -p.x + screenRect.left + x;
                    dragOffsetY = -p.y + screenRect.top + y;
                    result = true;
                    break;
                }
            }
        } else if (action == MotionEvent.ACTION_MOVE && draggedWaypoint != null) {
            // if the user has already selected a marker,
            // move the marker image following the user's finger
            dragPin.setVisibility(View.VISIBLE);
            placePin(x, y);
            result = true;
        } else if (action == MotionEvent.ACTION_CANCEL && draggedWaypoint != null) {
            // a cancelled drag puts the marker back where it was
            dragPin.setVisibility(View.GONE);
            waypoints.add(draggedWaypoint);
            populate();
            draggedWaypoint = null;
            result = true;
        } else if (action == MotionEvent.ACTION_UP && draggedWaypoint != null) {
            // release the marker back to the map at the current x,y location
            // and re-enable the marker on the map
            dragPin.setVisibility(View.GONE);

            // Undoing the grab offset maps the finger back to the pin tip: a finger at (500, 300)
            // with offsets (10, -20) converts pixel (490, 320).
            GeoPoint newPt = (GeoPoint) pj.fromPixels(x - dragOffsetX, y - dragOffsetY);
            OverlayItem newWp = new OverlayItem(draggedWaypoint.getTitle(), draggedWaypoint.getSnippet(), newPt);
            newWp.setMarker(pinIcon);
            waypoints.add(newWp);

            // Re-read so a format changed in settings shows in this drop's marker text.
            coordFormat = PreferenceManager.getDefaultSharedPreferences(context).getString("unit_coordinates", "dms");

            // Snippets must be numeric, since parseInt throws otherwise; only 1 and 2 rebuild the
            // pins, and any other value just logs before the shared steps at the end.
            if (Integer.parseInt(draggedWaypoint.getSnippet()) == 1) {
                // dragging start point
                waypoints.clear();
                addMarker(newPt, "geoPoint1", "1", 0, 0);
                GeoPoint start = new GeoPoint(endPoint.lat, endPoint.lon, 0);
                addMarker(start, "geoPoint2", "2", 0, 0);

                // setup coordinate class
                startPoint.lat = newPt.getLatitude();
                startPoint.lon = newPt.getLongitude();
                rulerMarker.setPosition(start);

                String latString = GeoMath.formatLatitudeDegMin(newPt.getLatitude());
                String lngString = GeoMath.formatLongitudeDegMin(newPt.getLongitude());

                if (coordFormat.equals("dd")) {
                    latString = GeoMath.formatLatitudeDecimal(newPt.getLatitude());
                    lngString = GeoMath.formatLongitudeDecimal(newPt.getLongitude());
                    latString += "\n" + lngString;
                } else if (coordFormat.equals("dms")) {
                    latString = GeoMath.formatLatitudeDms(newPt.getLatitude());
                    lngString = GeoMath.formatLongitudeDms(newPt.getLongitude());
                    latString += "\n" + lngString;
                }
                // In this branch the bearing runs from the end point to the moved start.
                double bearing = GeoMath.rhumbBearing(start.getLatitude(), start.getLongitude(), newPt.getLatitude(), newPt.getLongitude());
                String rng = distanceFormat.format(GeoMath.haversineNm(newPt.getLatitude(), newPt.getLongitude(), start.getLatitude(), start.getLongitude()));
                String brg = distanceFormat.format(bearing);
            } else if (Integer.parseInt(draggedWaypoint.getSnippet()) == 2) {
                // dragging end point
                waypoints.clear();
                // setup coordinate class
                double latA = startPoint.lat;
                double lngA = startPoint.lon;
                addMarker(newPt, "geoPoint2", "2", 0, 0);

                // endPoint must change before updateCurve below so the curve ends at the drop
                // point.
                endPoint.lat = newPt.getLatitude();
                endPoint.lon = newPt.getLongitude();
                rulerMarker.setPosition(newPt);

                String latString = GeoMath.formatLatitudeDegMin(newPt.getLatitude());
                String lngString = GeoMath.formatLongitudeDegMin(newPt.getLongitude());
                latString += "\n" + lngString;
                if (coordFormat.equals("dd")) {
                    latString = GeoMath.formatLatitudeDecimal(newPt.getLatitude());
                    lngString = GeoMath.formatLongitudeDecimal(newPt.getLongitude());
                    latString += "\n" + lngString;
                } else if (coordFormat.equals("dms")) {
                    latString = GeoMath.formatLatitudeDms(newPt.getLatitude());
                    lngString = GeoMath.formatLongitudeDms(newPt.getLongitude());
                    latString += "\n" + lngString;
                }
                double bearing = GeoMath.rhumbBearing(latA, lngA, newPt.getLatitude(), newPt.getLongitude());
                String rng = distanceFormat.format(GeoMath.haversineNm(latA, lngA, newPt.getLatitude(), newPt.getLongitude()));
                String brg = distanceFormat.format(bearing);
                // Example title: the two coordinate lines followed by "12.3NM - 45.0°", with range
                // and bearing rounded to one decimal by distanceFormat.
                String markerInfo = latString + "\n" + rng + "NM - " + brg + "°";
                rulerMarker.setTitle(markerInfo);
                rulerMarker.showInfoWindow();

                // Replaces any pending auto-close so the fresh info window stays open a full 5000
                // ms.
                if (handler != null && hideTask != null) {
                    handler.removeCallbacks(hideTask);
                }
                handler = new Handler(Looper.getMainLooper());
                hideTask = new Runnable() {
                    public void run() {
                        if (rulerMarker != null && RulerOverlay.this.mapView != null) {
                            InfoWindow.closeAllInfoWindowsOn(RulerOverlay.this.mapView);
                        }
                    }
                };
                handler.postDelayed(hideTask, 5000);

            if (jsonParser == null) {
                jsonParser = new Gson();
            }

                // if a target for the same race leg exists, update it
                // else, add to list
                boolean result1 = false;
                // Moves the first saved target whose raceId and legNum match the current leg; if
                // none matches, a new entry is appended.
                for (CompassTarget g : targets) {
                    if (g.raceId == target.raceId && g.legNum == target.legNum) {
                        // Stored as float, about seven significant digits, so a latitude such as
                        // 45.1234567 keeps roughly five decimals.
                        g.lat = (float)newPt.getLatitude();
                        g.lon = (float)newPt.getLongitude();
                        result1 = true;
                        break;
                    }
                }
                if (!result1) {
                    CompassTarget wp = new CompassTarget();
                    wp.raceId = target.raceId;
                    wp.legNum = target.legNum;
                    wp.lat = (float)newPt.getLatitude();
                    wp.lon = (float)newPt.getLongitude();
                    targets.add(wp);
                }
                // The whole list is rewritten under one key; apply() updates the in-memory
                // preferences at once and writes to disk in the background.
                CompassTargets setOfTargets = new CompassTargets();
                setOfTargets.targets = targets;
                SharedPreferences.Editor prefsEditor = prefs.edit();
                String json = jsonParser.toJson(setOfTargets);
                prefsEditor.putString("targetCoordinatesJson", json);
                prefsEditor.apply();
            } else {
                Log.w(TAG, "wrong snippet");
            }

            // Runs for every dropped pin, including an unmatched snippet, using whatever
            // startPoint and endPoint now hold.
            updateCurve();
            draggedWaypoint = null;
            mapView.postInvalidate();
            // consume the event
            result = true;
        }
        return result;
    }

    /**
     * Adds a pin titled name with snippet subject, anchored at its bottom center for type 0 or its
     * center otherwise, and rotated by bearing degrees about the image middle; every caller here
     * passes bearing 0, so pins stay upright. Also resets the floating pin image and ends with
     * populate().
     */
    public void addMarker(GeoPoint geoPoint, String name, String subject, double bearing, int type) {
        OverlayItem waypoint = new OverlayItem(name, subject, geoPoint);
        waypoint.setMarkerHotspot((type == 0) ? OverlayItem.HotspotPlace.BOTTOM_CENTER : OverlayItem.HotspotPlace.CENTER);
        Drawable pointMarker = pinIcon;
        dragPin.setImageResource(R.drawable.ic_location_pin_red_48);
        float desired_angle = (float) bearing;
        
        Bitmap bitmap_original;
        if (pointMarker instanceof BitmapDrawable) {
            bitmap_original = ((BitmapDrawable) pointMarker).getBitmap();
        } else {
            // Rendering at intrinsic size needs positive intrinsic width and height, because
            // createBitmap rejects zero or negative sizes.
            bitmap_original = Bitmap.createBitmap(pointMarker.getIntrinsicWidth(), pointMarker.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap_original);
            pointMarker.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            pointMarker.draw(canvas);
        }
        int height = bitmap_original.getHeight();
        int width = bitmap_original.getWidth();
        // width / 2 is integer division before the float conversion, so a 49 px bitmap rotates
        // about x 24.
        float px = width / 2;
        float py = height / 2;
        Matrix matrix = new Matrix();
        matrix.setRotate(desired_angle, px, py);
        Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap_original, 0, 0, width, height, matrix, false);
        Resources resource = context.getResources();
        BitmapDrawable bd = new BitmapDrawable(resource, rotatedBitmap);
        waypoint.setMarker(bd);

        waypoints.add(waypoint);
        populate();
    }

    /**
     * Samples 21 points with GeoMath.greatCircleIntermediate at fractions 0, 0.05 and so on up to
     * 1.0 of the way from startPoint to endPoint, hands both arrays to the curve overlay and
     * enables it.
     */
    public void updateCurve() {
        // initialize starting and ending positions.
        List<Overlay> mapOverlays = mapView.getOverlays();
        double[] lats = new double[21];
        double[] lons = new double[21];

        double latA = startPoint.lat;
        double lngA = startPoint.lon;
        double latB = endPoint.lat;
        double lngB = endPoint.lon;

        // Check for user touching the same point
        if (Math.abs(latA - latB) > .0001 || Math.abs(lngA - lngB) > .0001) {
            int nPoints = 0;
            double dfStep = 0.0;
            while (nPoints < 21) {
                lats[nPoints] = GeoMath.greatCircleIntermediate(latA, lngA, latB, lngB, dfStep, "lat");
                lons[nPoints] = GeoMath.greatCircleIntermediate(latA, lngA, latB, lngB, dfStep, "lng");
                // The fraction is summed in double steps, so the last sample lands at about 1.0
                // rather than exactly.
                dfStep += 0.05;
                nPoints++;
            }
            curve.lats = lats;
            curve.lons = lons;
            curve.enabled = true;
            mapView.postInvalidate();
        }
    }

    /**
     * Removes ruler markers, clears the pins and hides the curve. Overlays at index 16 and below
     * are never touched; above that, walking down from the end keeps indices valid while removing,
     * and an entry that is not a Marker fails the cast and stays.
     */
    public void clearOverlays() {
        // Clear the rhumb marker
        List<?> mapOverlays = mapView.getOverlays();
        for (int i = mapOverlays.size() - 1; i > 16; i--) {
            try {
                org.osmdroid.views.overlay.OverlayWithIW overlay = (Marker) mapOverlays.get(i);
                overlay.closeInfoWindow();
                mapOverlays.remove(overlay);
            } catch (Exception e) {
            }

        }
        waypoints.clear();
        populate();
        // disable the rhumb course line
        curve.enabled = false;
        mapView.postInvalidate();
    }

    
    /**
     * With target null, stores null and returns before touching the map; otherwise the start comes
     * from the map center when touched is false, else from gp.
     */
    public void setupRuler(GeoPoint gp, boolean touched, double mapZoom, Leg target) {
        this.target = target;
        if (target == null) {
            return;
        }

        if (startPoint == null) {
            startPoint = new Coordinate();
        }
        if (endPoint == null) {
            endPoint = new Coordinate();
        }

        // get longitude and latitude
        float longitude = 0;
        float latitude = 0;

        if (!touched) {
            GeoPoint mapPoint = (GeoPoint) mapView.getMapCenter();
            // E6 values divided by 1000000f give float degrees, e.g. 48856613 becomes about
            // 48.85661.
            latitude = mapPoint.getLatitudeE6() / 1000000f;
            longitude = mapPoint.getLongitudeE6() / 1000000f;
            startPoint.lat = (latitude);
            startPoint.lon = (longitude);
        } else {
            latitude = (float) gp.getLatitude();
            longitude = (float) gp.getLongitude();
            startPoint.lat = gp.getLatitude();
            startPoint.lon = gp.getLongitude();
        }

        if (jsonParser == null) {
            jsonParser = new Gson();
        }
            // With nothing stored, the empty default makes Gson return null, and the screen-based
            // fallback below runs.
            String json = prefs.getString("targetCoordinatesJson", "");
            CompassTargets setOfTargets = jsonParser.fromJson(json, CompassTargets.class);

            float markLat = 0;
            float markLon = 0;

            if (setOfTargets != null) {
                targets = setOfTargets.targets;

                if (targets != null && targets.size() > 0) {
                    // No break, so when several entries match the leg the last one wins.
                    for (CompassTarget g : targets) {
                        if (g.raceId == target.raceId && g.legNum == target.legNum) {
                            markLat = (float)g.lat;
                            markLon = (float)g.lon;
                        }
                    }
                }
            }
            // A saved latitude or longitude of exactly 0 counts as missing, so the end is derived
            // from the screen instead.
            if (markLat == 0 || markLon == 0) {

                // create two geopoints that are the corners of the screen in lat/lon
                float mapHeight = 0;
                float topLat = 0;
                float bottomLat = 0;

                // get the geoPoints
                GeoPoint topLeft = (GeoPoint) mapView.getProjection().fromPixels(0, 0);
                // Bottom-right screen corner; only its latitude is used, as the bottom edge.
                GeoPoint destinationLeft = (GeoPoint) mapView.getProjection().fromPixels(mapView.getWidth(), mapView.getHeight());

                // get the latitudes
                topLat = topLeft.getLatitudeE6() / 1000000f;
                bottomLat = (float) destinationLeft.getLatitude();

                // Start 50.0 above center with bottom edge 48.0 gives end latitude 49.0; start
                // 47.0 at or below center with top 51.0 gives 49.0. The end keeps the start
                // longitude, so the ruler first runs due north or south.
                GeoPoint geoPoint1 = (GeoPoint) mapView.getMapCenter();
                double centerLatitude = geoPoint1.getLatitude();

                // check if the start point is above the map center
                if (latitude > centerLatitude) {
                    // if above, place the marker halfway towards the bottom edge
                    markLat = latitude - (latitude - bottomLat) / 2;
                    endPoint.lat = markLat;
                    endPoint.lon = longitude;
                } else {
                    // otherwise, place the marker halfway towards the top edge
                    mapHeight = topLat - latitude;
                    markLat = latitude + (mapHeight) / 2;
                    endPoint.lat = markLat;
                    endPoint.lon = longitude;
                }
                markLon = longitude;
            } else {
                endPoint.lat = markLat;
                endPoint.lon = markLon;
            }

        // create the rhumb line end marker
        GeoPoint isoGeoPoint = new GeoPoint(markLat, markLon, 0);
        addMarker(isoGeoPoint, "geoPoint2", "2", 0, 0);

        // build string for start point's coords
        String latString = GeoMath.formatLatitudeDegMin(latitude);
        String lngString = GeoMath.formatLongitudeDegMin(longitude);

        if (coordFormat.equals("dd")) {
            latString = GeoMath.formatLatitudeDecimal(latitude);
            lngString = GeoMath.formatLongitudeDecimal(longitude);
        } else if (coordFormat.equals("dms")) {
            latString = GeoMath.formatLatitudeDms(latitude);
            lngString = GeoMath.formatLongitudeDms(longitude);
        }

        // build string for end point's coords
        String endCoords;
        latString = GeoMath.formatLatitudeDegMin(isoGeoPoint.getLatitude());
        lngString = GeoMath.formatLongitudeDegMin(isoGeoPoint.getLongitude());
        endCoords = latString + "\n" + lngString;
        if (coordFormat.equals("dd")) {
            endCoords = GeoMath.formatLatitudeDecimal(isoGeoPoint.getLatitude());
            lngString = GeoMath.formatLongitudeDecimal(isoGeoPoint.getLongitude());
            endCoords += "\n" + lngString;
        } else if (coordFormat.equals("dms")) {
            endCoords = GeoMath.formatLatitudeDms(isoGeoPoint.getLatitude());
            lngString = GeoMath.formatLongitudeDms(isoGeoPoint.getLongitude());
            endCoords += "\n" + lngString;
        }

        // Setup ruler overlay
        rulerMarker = new Marker(mapView);
        rulerMarker.setPosition(isoGeoPoint);
        rulerMarker.setAnchor(0.5F, 1.0F);
        rulerMarker.setIcon(context.getResources().getDrawable(R.drawable.ic_location_pin_red_48));

        // Range and bearing run from start to end, rounded to one decimal.
        double bearing = GeoMath.rhumbBearing(latitude, longitude, isoGeoPoint.getLatitude(), isoGeoPoint.getLongitude());
        String rng = distanceFormat.format(GeoMath.haversineNm(latitude, longitude, isoGeoPoint.getLatitude(), isoGeoPoint.getLongitude()));
        String brg = distanceFormat.format(bearing);

        String markerInfo = endCoords + "\n" + rng + "NM - " + brg + "°";

        rulerMarker.setTitle(markerInfo);

        mapView.getOverlays().add(rulerMarker);
        rulerMarker.showInfoWindow();
        // Set up the rhumb line bearing
        updateCurve();

        // Same single pending hide as on a drop, but this one keeps windows open while a finger is
        // down.
        if (handler != null && hideTask != null) {
            handler.removeCallbacks(hideTask);
        }
        handler = new Handler(Looper.getMainLooper());
        hideTask = new Runnable() {
            public void run() {
                if (rulerMarker != null && mapView != null && !touching) {
                    InfoWindow.closeAllInfoWindowsOn(mapView);
                }
            }
        };
        handler.postDelayed(hideTask, 5000);
    }

    /**
     * Moves the floating pin by setting its left and top margins, so dragPin must sit in a
     * RelativeLayout; x 500, pinOffsetX 24 and dragOffsetX 10 give a left margin of 466.
     */
    public final void placePin(int x, int y) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) dragPin.getLayoutParams();
        layoutParams.setMargins(x - pinOffsetX - dragOffsetX, y - pinOffsetY - dragOffsetY, 0, 0);
        dragPin.setLayoutParams(layoutParams);
    }
}
