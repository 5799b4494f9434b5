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
import app.renlefen.GridCell;
import app.renlefen.GridRow;

import j.e.a.c_2;
import j.e.e.d_2;
import j.e.f.b_2;
import j.e.f.c.e_2;
import j.e.f.c.f_2;
import j.e.f.c.g_2;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.osmdroid.views.MapView;

/**
 * Map overlay holding the two draggable ruler endpoints, subject "1" for the start and "2" for the
 * end, and publishing the dragged end as a per-leg target position.
 */
public class RulerOverlay extends j.e.f.c.d_2<g_2> {


    public static final String TAG = "h1";
    
    public ArrayList<g_2> waypoints = new ArrayList<g_2>();
    public Drawable pinIcon;
    public MapView mapView;
    public e_2 rulerMarker;
    public Context context;
    public SharedPreferences prefs;
    public BearingOverlay curve;
    public String coordFormat;
    
    public g_2 draggedWaypoint = null;
    public ImageView dragPin = null;
    public int pinOffsetX = 0, pinOffsetY = 0, dragOffsetX = 0, dragOffsetY = 0;

    public DecimalFormat distanceFormat;

    public Coordinate startPoint = new Coordinate();
    public Coordinate endPoint = new Coordinate();

    public ArrayList<GridCell> targets = new ArrayList<GridCell>();

    public c.d.c.i_2 jsonParser;
    public Leg target;

    public boolean touching;
    public Handler handler;
    public Runnable hideTask;

    public RulerOverlay(Activity activity, Drawable marker, MapView mapView, BearingOverlay courseOverlay, boolean magnetic) {
        super(marker);
        this.pinIcon = marker;
        this.mapView = mapView;
        this.curve = courseOverlay;
        
        this.context = SailGribApp.context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        coordFormat = PreferenceManager.getDefaultSharedPreferences(context).getString("unit_coordinates", "dms");
        dragPin = (ImageView)activity.findViewById(R.id.drag_waypoint);
        pinOffsetX = dragPin.getDrawable().getIntrinsicWidth() / 2;
        pinOffsetY = dragPin.getDrawable().getIntrinsicHeight();
        distanceFormat = new DecimalFormat("0.0");

        handler = new Handler();
        touching = false;
        jsonParser = new c.d.c.i_2();
    }
    

    @Override
    public boolean a(int index, int activeIndex, Point hitPoint, c_2 result) {
        return false;
    }

    @Override
    public g_2 i(int index) {
        return waypoints.get(index);
    }

    @Override
    public int l() {
        return waypoints.size();
    }
    
    @Override
    public boolean g(MotionEvent event, MapView mapView) {
        // set up initial values
        final int action = event.getAction();
        final int x = (int) event.getX();
        final int y = (int) event.getY();
        boolean result = false;
        final b_2 pj = mapView.getProjection_2();
        Point p = new Point(0,0);
        Point pixels = new Point(0, 0);
        final Rect screenRect = pj.m;
        if (action == MotionEvent.ACTION_DOWN) {
            touching = true;
            // check to see if the onDown event happens over a marker
            // if so, pick up the marker and hide it from the map
            for (final g_2 item : waypoints) {
                // Start points are skipped, so in practice only the end point can be picked up.
                if (item.b.equalsIgnoreCase("1")) {
                    // don't drag start point
                    continue;
                }
                pj.b(x, y);
                pj.f(item.c, p);
                pinIcon = item.d;
                // A waypoint without a drawable cannot be hit-tested, so the whole touch is left
                // unhandled.
                if (pinIcon == null) {
                    return false;
                }
                // Finger position relative to the marker anchor, in the same space as the drawable
                // bounds.
                int markerRealX = -p.x + screenRect.left + x;
                int markerRealY = -p.y + screenRect.top + y;
                Rect bounddraw = pinIcon.getBounds();
                if (bounddraw.contains(markerRealX, markerRealY)) {
                    draggedWaypoint = item;
                    // Removing the item before k() keeps it off the map while the floating pin
                    // stands in for it.
                    waypoints.remove(draggedWaypoint);
                    k();
                    // Offsets are zeroed so the first placePin puts the pin at the raw touch
                    // point; they are set afterwards for later moves.
                    dragOffsetX = 0;
                    dragOffsetY = 0;
                    placePin(x, y);
                    dragPin.setVisibility(View.VISIBLE);
                    // Remembering the grab offset keeps the pin tip from jumping under the finger;
                    // the same offset is subtracted on release.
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
        } else if (action == MotionEvent.ACTION_UP && draggedWaypoint != null) {
            // release the marker back to the map at the current x,y location
            // and re-enable the marker on the map
            dragPin.setVisibility(View.GONE);

            // Subtracting the grab offset gives the marker anchor rather than the finger position.
            d_2 newPt = (d_2) pj.b(x - dragOffsetX, y - dragOffsetY);
            g_2 newWp = new g_2(draggedWaypoint.a, draggedWaypoint.b, newPt);
            newWp.d = pinIcon;
            waypoints.add(newWp);

            // The format is re-read so a change of setting takes effect on the next drop.
            coordFormat = PreferenceManager.getDefaultSharedPreferences(context).getString("unit_coordinates", "dms");

            // Throws NumberFormatException if the subject is not numeric.
            if (Integer.parseInt(draggedWaypoint.b) == 1) {
                // dragging start point
                waypoints.clear();
                addMarker(newPt, "geoPoint1", "1", 0, 0);
                d_2 start = new d_2(endPoint.lat, endPoint.lon, 0);
                addMarker(start, "geoPoint2", "2", 0, 0);

                // setup coordinate class
                startPoint.lat = newPt.c;
                startPoint.lon = newPt.b;
                rulerMarker.m(start);

                String latString = GeoMath.formatLatitudeDegMin(newPt.c);
                String lngString = GeoMath.formatLongitudeDegMin(newPt.b);

                if (coordFormat.equals("dd")) {
                    latString = GeoMath.formatLatitudeDecimal(newPt.c);
                    lngString = GeoMath.formatLongitudeDecimal(newPt.b);
                    latString += "\n" + lngString;
                } else if (coordFormat.equals("dms")) {
                    latString = GeoMath.formatLatitudeDms(newPt.c);
                    lngString = GeoMath.formatLongitudeDms(newPt.b);
                    latString += "\n" + lngString;
                }
                double bearing = GeoMath.rhumbBearing(start.c, start.b, newPt.c, newPt.b);
                String rng = distanceFormat.format(GeoMath.haversineNm(newPt.c, newPt.b, start.c, start.b));
                String brg = distanceFormat.format(bearing);
            } else if (Integer.parseInt(draggedWaypoint.b) == 2) {
                // dragging end point
                waypoints.clear();
                // setup coordinate class
                double latA = startPoint.lat;
                double lngA = startPoint.lon;
                addMarker(newPt, "geoPoint2", "2", 0, 0);

                endPoint.lat = newPt.c;
                endPoint.lon = newPt.b;
                rulerMarker.m(newPt);

                String latString = GeoMath.formatLatitudeDegMin(newPt.c);
                String lngString = GeoMath.formatLongitudeDegMin(newPt.b);
                latString += "\n" + lngString;
                if (coordFormat.equals("dd")) {
                    latString = GeoMath.formatLatitudeDecimal(newPt.c);
                    lngString = GeoMath.formatLongitudeDecimal(newPt.b);
                    latString += "\n" + lngString;
                } else if (coordFormat.equals("dms")) {
                    latString = GeoMath.formatLatitudeDms(newPt.c);
                    lngString = GeoMath.formatLongitudeDms(newPt.b);
                    latString += "\n" + lngString;
                }
                double bearing = GeoMath.rhumbBearing(latA, lngA, newPt.c, newPt.b);
                String rng = distanceFormat.format(GeoMath.haversineNm(latA, lngA, newPt.c, newPt.b));
                String brg = distanceFormat.format(bearing);
                String markerInfo = latString + "\n" + rng + "NM - " + brg + "°";
                rulerMarker.d = markerInfo;
                rulerMarker.n();

                if (handler != null && hideTask != null) {
                    handler.removeCallbacks(hideTask);
                }
                handler = new Handler(Looper.getMainLooper());
                hideTask = new Runnable() {
                    public void run() {
                        if (rulerMarker != null && RulerOverlay.this.mapView != null) {
                            j.e.f.c.l.b_2.b(RulerOverlay.this.mapView);
                        }
                    }
                };
                // The info bubble is closed 5 s after the drop; an earlier pending close is
                // cancelled first so only one is ever queued.
                handler.postDelayed(hideTask, 5000);

            if (jsonParser == null) {
                jsonParser = new c.d.c.i_2();
            }

                // if a target for the same race leg exists, update it
                // else, add to list
                boolean result1 = false;
                // At most one target is kept per (raceId, legNum); an existing entry is
                // overwritten in place. This assumes target is non-null, which setupRuler only
                // leaves it after returning early.
                for (GridCell g : targets) {
                    if (g.raceId == target.raceId && g.legNum == target.legNum) {
                        g.lat = (float)newPt.c;
                        g.lon = (float)newPt.b;
                        result1 = true;
                        break;
                    }
                }
                if (!result1) {
                    GridCell wp = new GridCell();
                    wp.raceId = target.raceId;
                    wp.legNum = target.legNum;
                    wp.lat = (float)newPt.c;
                    wp.lon = (float)newPt.b;
                    targets.add(wp);
                }
                GridRow setOfTargets = new GridRow();
                setOfTargets.targets = targets;
                SharedPreferences.Editor prefsEditor = prefs.edit();
                // The whole target list is saved as JSON and read back in setupRuler.
                String json = jsonParser.f(setOfTargets);
                prefsEditor.putString("targetCoordinatesJson", json);
                prefsEditor.apply();
            } else {
                Log.w(TAG, "wrong snippet");
            }

            updateCurve();
            draggedWaypoint = null;
            pj.b(x, y);
            mapView.postInvalidate();
            // consume the event
            result = true;
        }
        return result;
    }

    /**
     * The marker bitmap is rotated by bearing about its centre; a non-bitmap drawable is rendered
     * to an ARGB bitmap of its intrinsic size first.
     */
    public void addMarker(d_2 geoPoint, String name, String subject, double bearing, int type) {
        g_2 waypoint = new g_2(name, subject, geoPoint);
        // Type 0 anchors at the bottom centre, like a pin tip; any other type anchors at the
        // centre.
        waypoint.e = (type == 0) ? g_2.a_2.BOTTOM_CENTER : g_2.a_2.CENTER;
        Drawable pointMarker = pinIcon;
        dragPin.setImageResource(R.drawable.ic_location_pin_red_48);
        float desired_angle = (float) bearing;
        
        Bitmap bitmap_original;
        if (pointMarker instanceof BitmapDrawable) {
            bitmap_original = ((BitmapDrawable) pointMarker).getBitmap();
        } else {
            bitmap_original = Bitmap.createBitmap(pointMarker.getIntrinsicWidth(), pointMarker.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap_original);
            pointMarker.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            pointMarker.draw(canvas);
        }
        int height = bitmap_original.getHeight();
        int width = bitmap_original.getWidth();
        // Integer division: an odd width of 49 gives a pivot of 24, not 24.5.
        float px = width / 2;
        float py = height / 2;
        Matrix matrix = new Matrix();
        matrix.setRotate(desired_angle, px, py);
        Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap_original, 0, 0, width, height, matrix, false);
        Resources resource = context.getResources();
        BitmapDrawable bd = new BitmapDrawable(resource, rotatedBitmap);
        waypoint.d = bd;

        waypoints.add(waypoint);
        k();
    }

    /**
     * Samples 21 great-circle points at fractions 0, 0.05 … 1.0, so both ends are included.
     */
    public void updateCurve() {
        // initialize starting and ending positions.
        List<f_2> mapOverlays = mapView.getOverlays();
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
                dfStep += 0.05;
                nPoints++;
            }
            curve.lats = lats;
            curve.lons = lons;
            curve.enabled = true;
            mapView.postInvalidate();
        }
    }

    public void clearOverlays() {
        // Clear the rhumb marker
        List<?> mapOverlays = mapView.getOverlays();
        // Only overlays above index 16 are removed; lower ones are left alone. Items that fail the
        // cast are skipped silently.
        for (int i = mapOverlays.size() - 1; i > 16; i--) {
            try {
                j.e.f.c.i_2 overlay = (e_2) mapOverlays.get(i);
                overlay.h();
                mapOverlays.remove(overlay);
            } catch (Exception e) {
            }

        }
        waypoints.clear();
        k();
        // disable the rhumb course line
        curve.enabled = false;
        mapView.postInvalidate();
    }

    
    /**
     * Sets the start at the touch point or the map centre and the end at the saved target for this
     * leg, or else halfway toward the screen edge.
     */
    public void setupRuler(d_2 gp, boolean touched, double mapZoom, Leg target) {
        this.target = target;
        // With no leg there is no target key, so nothing is drawn.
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
            d_2 mapPoint = (d_2) mapView.getMapCenter();
            // The center's accessors are treated as microdegrees: 48500000 becomes 48.5.
            latitude = mapPoint.b() / 1000000f;
            longitude = mapPoint.d() / 1000000f;
            startPoint.lat = (latitude);
            startPoint.lon = (longitude);
        } else {
            latitude = (float) gp.c;
            longitude = (float) gp.b;
            startPoint.lat = gp.c;
            startPoint.lon = gp.b;
        }

        if (jsonParser == null) {
            jsonParser = new c.d.c.i_2();
        }
            String json = prefs.getString("targetCoordinatesJson", "");
            GridRow setOfTargets = jsonParser.b(json, GridRow.class);

            float markLat = 0;
            float markLon = 0;

            if (setOfTargets != null) {
                targets = setOfTargets.targets;

                if (targets != null && targets.size() > 0) {
                    for (GridCell g : targets) {
                        if (g.raceId == target.raceId && g.legNum == target.legNum) {
                            markLat = (float)g.lat;
                            markLon = (float)g.lon;
                        }
                    }
                }
            }
            // An exact zero in either coordinate counts as having no saved target, so a mark on
            // the equator or the prime meridian is replaced.
            if (markLat == 0 || markLon == 0) {

                // create two geopoints that are the corners of the screen in lat/lon
                float mapHeight = 0;
                float topLat = 0;
                float bottomLat = 0;

                // get the geoPoints
                d_2 topLeft = (d_2) mapView.getProjection_2().b(0, 0);
                d_2 destinationLeft = (d_2) mapView.getProjection_2().b(mapView.getWidth(), mapView.getHeight());

                // get the latitudes
                topLat = topLeft.b() / 1000000f;
                bottomLat = (float) destinationLeft.c;

                d_2 geoPoint1 = (d_2) mapView.getMapCenter();
                double centerLatitude = geoPoint1.c;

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
        d_2 isoGeoPoint = new d_2(markLat, markLon, 0);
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
        latString = GeoMath.formatLatitudeDegMin(isoGeoPoint.c);
        lngString = GeoMath.formatLongitudeDegMin(isoGeoPoint.b);
        endCoords = latString + "\n" + lngString;
        if (coordFormat.equals("dd")) {
            endCoords = GeoMath.formatLatitudeDecimal(isoGeoPoint.c);
            lngString = GeoMath.formatLongitudeDecimal(isoGeoPoint.b);
            endCoords += "\n" + lngString;
        } else if (coordFormat.equals("dms")) {
            endCoords = GeoMath.formatLatitudeDms(isoGeoPoint.c);
            lngString = GeoMath.formatLongitudeDms(isoGeoPoint.b);
            endCoords += "\n" + lngString;
        }

        // Setup ruler overlay
        rulerMarker = new e_2(mapView);
        rulerMarker.m(isoGeoPoint);
        // Anchor 0.5/1.0 puts the pin tip, the bottom centre, at the point.
        rulerMarker.m = 0.5F;
        rulerMarker.n = 1.0F;
        rulerMarker.k(context.getResources().getDrawable(R.drawable.ic_location_pin_red_48));

        double bearing = GeoMath.rhumbBearing(latitude, longitude, isoGeoPoint.c, isoGeoPoint.b);
        String rng = distanceFormat.format(GeoMath.haversineNm(latitude, longitude, isoGeoPoint.c, isoGeoPoint.b));
        String brg = distanceFormat.format(bearing);

        String markerInfo = endCoords + "\n" + rng + "NM - " + brg + "°";

        rulerMarker.d = markerInfo;

        mapView.getOverlays().add(rulerMarker);
        rulerMarker.n();
        // Set up the rhumb line bearing
        updateCurve();

        if (handler != null && hideTask != null) {
            handler.removeCallbacks(hideTask);
        }
        handler = new Handler(Looper.getMainLooper());
        hideTask = new Runnable() {
            public void run() {
                // Unlike the drag path, the close is skipped while touching is set.
                if (rulerMarker != null && mapView != null && !touching) {
                    j.e.f.c.l.b_2.b(mapView);
                }
            }
        };
        handler.postDelayed(hideTask, 5000);
    }

    public final void placePin(int x, int y) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) dragPin.getLayoutParams();
        // The pin's bottom centre sits at the finger minus the grab offset.
        layoutParams.setMargins(x - pinOffsetX - dragOffsetX, y - pinOffsetY - dragOffsetY, 0, 0);
        dragPin.setLayoutParams(layoutParams);
    }
}
