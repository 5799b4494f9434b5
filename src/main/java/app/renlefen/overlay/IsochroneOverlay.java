/*
 * Draws an isochrone routing result on an osmdroid map. The constructor turns the session's origin
 * and target, each layer's frontier nodes, their parent links and the best route into lists of
 * Segment objects holding geographic points. draw() renders those lists on each redraw. Each
 * Segment projects its points once to zoom-independent pixels, then on every draw converts them to
 * screen pixels in the shared routePath, which the caller strokes and rewinds. Along the best
 * route, draw() also walks the nodes back through their parents to add wind barbs (drawWindBarb,
 * drawTick) and COG or TWA text. Preference flags, read once in the constructor, decide which
 * parts appear.
 */
package app.renlefen.overlay;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import app.grib.GeoMath;
import app.renlefen.IsochroneLayer;
import app.renlefen.IsochroneNode;
import app.renlefen.IsochroneSession;

import com.renrerix.SailGribApp;

import microsoft.mappoint.TileSystem;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;

/*
 * The constructor turns the IsochroneSession data into segments.
 * The segments are projected to screen pixels in drawOn of the Segment.
 */
public class IsochroneOverlay extends Overlay {

    public static final String TAG = "g";

    // IsochroneSession data
    public IsochroneSession race;

    // Density
    public double density;
    /**
     * Base marker size in pixels; drawWindBarb uses 80% of it, so the default 100 gives a 40 px
     * shaft with tick slots of 8 px.
     */
    public double markerSize = 100;
    /**
     * Overwritten from the best_route_sail_color preference in the constructor; when false, barbs
     * are drawn black or white depending on the tile source.
     */
    public boolean windColors = true; // color wind barbs by wind speed

    // Boolean variables replicated from Preferences
    public boolean showRoute;
    /**
     * These flags are read once in the constructor, so a preference change takes effect only in a
     * new overlay.
     */
    public boolean drawIsochrones;
    public boolean drawWindBarbs;
    public boolean drawCogs;

    // Preferences
    public SharedPreferences prefs;

    // Painting and labeling variables
    public String label;
    /**
     * Shared by every segment: Segment.drawOn rewinds and fills it, and draw() strokes it and
     * rewinds it again, so segments are drawn one at a time.
     */
    public final Path routePath = new Path();
    /**
     * Reused outputs for Projection conversions in Segment.drawOn; tmpPointA holds the last drawn
     * screen point, tmpPointB the next one.
     */
    public final Point tmpPointA = new Point();
    public final Point tmpPointB = new Point();

    // Painting variables
    public Paint boatPaint;
    public Paint labelPaint;
    public Paint routePaint;
    public Paint isoPaint;
    public Paint yellowPaint;
    public Paint cogPaint;
    public Paint barbPaint;

    // Projection drawing variables, global to avoid new instances
    public int tileWidth;
    /**
     * Screen y of the mercator pixel row equal to the full map size; drawOn compares point rows
     * against it to detect vertical wrapping.
     */
    public int centerY;
    public Point screenSize;
    public int screenWidth;
    public Display display;
    public WindowManager windowManager;

    // Lines to draw in screen coordinates
    public ArrayList<IsochroneOverlay.Segment> isochroneLines;
    /**
     * One two-point segment per frontier node that has a parent, joining the node to that parent.
     */
    public ArrayList<IsochroneOverlay.Segment> legIsochrones;
    public ArrayList<IsochroneOverlay.Segment> bestRouteSegments;
    /**
     * Frontier polylines, split where neighbouring nodes are far apart in sector.
     */
    public ArrayList<IsochroneOverlay.Segment> wrappedLegs;

    // Scratch objects used while building segments
    public IsochroneOverlay.Segment tmpSegment;
    public List<GeoPoint> points;

    // Pointer to the designated currently iterated IsochroneNode
    public IsochroneNode currentPoint;
    /**
     * Scratch node pointers shared by the constructor and draw(); in draw() nextPoint is always
     * the parent of currentPoint.
     */
    public IsochroneNode nextPoint;

    // Head/COG values
    public Point startPoint;
    public Point endPoint;
    public GeoPoint scratchFrom;
    public GeoPoint scratchTo;

    // Hop gap above which a frontier line is split
    public int longitudeMargin;

    /**
     * racerCnt is used directly as the route paint color, and it stays in effect for the thin
     * best-route legs drawn when showRoute is false.
     */
    public IsochroneOverlay(Context context, IsochroneSession race, boolean showRoute, int racerCnt) {
        super(context);
        this.race = race;
        this.showRoute = showRoute;

        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        this.drawIsochrones = prefs.getBoolean("draw_isochrones", true);
        this.drawWindBarbs = prefs.getBoolean("draw_best_route_windbarbs", true);
        this.drawCogs = prefs.getBoolean("draw_best_route_cogs", true);
        this.windColors = prefs.getBoolean("best_route_sail_color", true);

        boatPaint = new Paint();
        boatPaint.setTextAlign(Paint.Align.CENTER);
        boatPaint.setStyle(Paint.Style.STROKE);
        boatPaint.setStrokeWidth(2);
        boatPaint.setColor(Color.rgb(255,0,0));
        boatPaint.setAntiAlias(true);

        labelPaint = new Paint();
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setStyle(Paint.Style.FILL);
        labelPaint.setStrokeWidth(2);
        labelPaint.setColor(Color.rgb(255,0,0));
        labelPaint.setAntiAlias(true);
        // Text sizes scale by display density, so 15.5 becomes 31 px at density 2.
        labelPaint.setTextSize(15.5f * context.getResources().getDisplayMetrics().density);

        routePaint = new Paint();
        routePaint.setStrokeWidth(8);
        routePaint.setStyle(Paint.Style.STROKE);
        routePaint.setColor(racerCnt);
        routePaint.setAntiAlias(true);

        isoPaint = new Paint();
        isoPaint.setTextAlign(Paint.Align.CENTER);
        isoPaint.setStrokeWidth(2);
        isoPaint.setStyle(Paint.Style.STROKE);
        isoPaint.setColor(Color.rgb(128,128,128));
        isoPaint.setAntiAlias(true);
        isoPaint.setTextSize(10.0f * context.getResources().getDisplayMetrics().density);

        yellowPaint = new Paint();
        yellowPaint.setTextAlign(Paint.Align.CENTER);
        yellowPaint.setStrokeWidth(2);
        yellowPaint.setStyle(Paint.Style.STROKE);
        yellowPaint.setColor(Color.YELLOW);
        yellowPaint.setAntiAlias(true);
        yellowPaint.setTextSize(10.0f * context.getResources().getDisplayMetrics().density);

        cogPaint = new Paint();
        cogPaint.setStrokeWidth(1);
        cogPaint.setStyle(Paint.Style.FILL);
        cogPaint.setTextAlign(Paint.Align.CENTER);
        cogPaint.setColor(Color.parseColor("#3700B3")); // Purple color
        cogPaint.setAntiAlias(true);
        cogPaint.setTextSize(15.5f * context.getResources().getDisplayMetrics().density);

        barbPaint = new Paint();
        barbPaint.setAntiAlias(true);
        barbPaint.setStyle(Paint.Style.STROKE);
        // No color is set here; drawWindBarb sets one on every call.
        barbPaint.setStrokeWidth(5.0f);

        scratchFrom = new GeoPoint(0,0);
        scratchTo = new GeoPoint(0,0);

        density = context.getResources().getDisplayMetrics().density;

        // Without a session, every segment list stays null and draw() stops at its isochroneLines
        // check.
        if(this.race == null){
            return;
        }

        try {
            // Create course line
            tmpSegment = new Segment();
            isochroneLines = new ArrayList<>();
            points = new ArrayList<>();

            // The loop stops on this counter rather than on d, so the course line always has 21
            // points (fractions 0, 0.05 … 1.0) whatever rounding d accumulates.
            int size = 21;

            double lon0 = race.getOrigin().getLongitude();
            double lon1 = race.getTarget().getLongitude();

            // When the endpoints straddle the antimeridian, one longitude is shifted by 360; e.g.
            // 170 and -170 become 170 and 190, a 20 degree span.
            if ((lon0>120) && (lon1<-120))// Cross IDL Eastward
                lon1 += 360;
            else if ((lon1>120) && (lon0<-120)) // Cross IDL Westward
                lon0 += 360;

            // The point list always starts at the endpoint with the smaller adjusted longitude;
            // when the origin lies east, the fraction runs from 1 down to 0, and the label text
            // follows that direction.
            if (lon0 <= lon1) { // Start from origin
                for (double d = 0.0; size > 0; d += 0.05, size--) {
                    double lat = GeoMath.greatCircleIntermediate(race.getOrigin().getLatitude(), lon0, race.getTarget().getLatitude(), lon1, d, "lat");
                    double lon = GeoMath.greatCircleIntermediate(race.getOrigin().getLatitude(), lon0, race.getTarget().getLatitude(), lon1, d, "lng");
                    GeoPoint point = new GeoPoint(lat, lon);
                    points.add(point);
                }
            }
            else { // Start from target
                for (double d = 1.0; size > 0; d -= 0.05, size--) {
                    double lat = GeoMath.greatCircleIntermediate(race.getOrigin().getLatitude(), lon0, race.getTarget().getLatitude(), lon1, d, "lat");
                    double lon = GeoMath.greatCircleIntermediate(race.getOrigin().getLatitude(), lon0, race.getTarget().getLatitude(), lon1, d, "lng");
                    GeoPoint point = new GeoPoint(lat, lon);
                    points.add(point);
                }
            }

            tmpSegment.setGeoPoints(points);
            isochroneLines.add(tmpSegment);
            // The label gives the rhumb bearing and the distance in nautical miles: one decimal
            // below 100 NM (42.37 gives 42.4), none above (1234.6 gives 1,235 with the locale's
            // grouping separator), e.g. "87° - 42.4 NM >>".
            double distance = GeoMath.distanceNm(race.getOrigin(), race.getTarget());
            double heading = GeoMath.rhumbBearingBetween(race.getOrigin(), race.getTarget());
            label = "";
            if (distance < 100d)
                label = Math.round(heading)  + "° - " + String.format("%1$,.1f", distance);
            else
                label =  Math.round(heading) + "° - " + String.format("%1$,.0f", distance);

            label += " NM ";

            // The arrow compares the raw longitudes, taken before the antimeridian shift above.
            if (race.getOrigin().getLongitude() <= race.getTarget().getLongitude())
                label = label + ">>";
            else
                label = "<< " + label;

            // Create isochrone front lines, split where the hop index jumps
            tmpSegment = new Segment();
            wrappedLegs = new ArrayList<>();
            points = new ArrayList<>();

            ArrayList<IsochroneLayer> layers = race.getLayers();

            longitudeMargin = 10;

            // Within each layer, consecutive frontier nodes are joined into polylines; wrap marks
            // that the next pair starts a new polyline, so its first node is added before its
            // second.
            for (int i = 0; i < layers.size(); i++) {

                tmpSegment = new Segment();
                points = new ArrayList<>();

                IsochroneLayer current = layers.get(i);
                boolean wrap = true;

                currentPoint = current.getFrontier().get(0);
                for (int j = 0; j < current.getFrontier().size() - 1; j++) {
                    currentPoint = current.getFrontier().get(j);
                    nextPoint = current.getFrontier().get(j + 1);
                    int p1 = currentPoint.getSector();
                    int p2 = nextPoint.getSector();

                    if (wrap){
                        GeoPoint first = new GeoPoint(currentPoint.getLat(), currentPoint.getLon());
                        points.add(first);
                        wrap = false;
                    }

                    // A split happens when the sectors differ by 12 to 348: sectors 40 and 60
                    // split, 40 and 45 join, and 2 and 358 join because the gap wraps past 360. At
                    // a split the node after the gap is not added here; the next pass adds it as
                    // the start of a new polyline.
                    if ((Math.abs(p2 - p1) > longitudeMargin + 1) && (Math.abs(p2 - p1) < (360 - longitudeMargin - 1))) {
                        if ((points != null) && (points.size() > 0)) {
                            tmpSegment.setGeoPoints(points);
                            wrappedLegs.add(tmpSegment);
                            tmpSegment = new Segment();
                            wrap = true;
                            points = new ArrayList<>();
                        }
                    } else {
                        GeoPoint second = new GeoPoint(nextPoint.getLat(), nextPoint.getLon());
                        points.add(second);
                    }
                }

                // Flushes the last open polyline; a frontier with a single node never enters the
                // loop above and adds nothing.
                if ((points != null) && (points.size() > 0)) {
                    tmpSegment.setGeoPoints(points);
                    wrappedLegs.add(tmpSegment);
                }

                // Closes the ring when the last sector lies within 11 of the first sector plus
                // 360; e.g. first 3 and last 355 give |355 - 360 - 3| = 8, which adds a two-point
                // segment between them.
                int closing = 1;
                if (current.getFrontier().size() > closing) {
                    currentPoint = current.getFrontier().get(0);
                    nextPoint = current.getFrontier().get((current.getFrontier().size() - 1));

                    int p0 = (int) currentPoint.getSector();
                    int p1 = (int) nextPoint.getSector();

                    int d = Math.abs((int) (p1 - 360 - p0));
                    if (d <= longitudeMargin + 1) {
                        tmpSegment = new Segment();
                        points = new ArrayList<>();

                        GeoPoint first = new GeoPoint(currentPoint.getLat(), currentPoint.getLon());
                        points.add(first);

                        GeoPoint second = new GeoPoint(nextPoint.getLat(), nextPoint.getLon());
                        points.add(second);

                        tmpSegment.setGeoPoints(points);
                        wrappedLegs.add(tmpSegment);
                    }
                }
            } // layers

            // Create isochrone legs
            tmpSegment = new Segment();
            legIsochrones = new ArrayList<>();
            points = new ArrayList<>();

            layers = race.getLayers();

            // Nodes without a parent, such as a starting node, produce no leg.
            for (int i = 0; i < layers.size(); i++){
                IsochroneLayer current = layers.get(i);

                currentPoint = current.getFrontier().get(0);
                for (int j = 0; j < current.getFrontier().size(); j++){

                    tmpSegment = new Segment();
                    points = new ArrayList<>();

                    currentPoint = current.getFrontier().get(j);
                    nextPoint = current.getFrontier().get(j).getParent();

                    if (currentPoint != null && nextPoint != null) {    // currentPoint != null, but parent may be null
                        GeoPoint from = new GeoPoint(currentPoint.getLat(), currentPoint.getLon());
                        points.add(from);
                        GeoPoint to = new GeoPoint(nextPoint.getLat(), nextPoint.getLon());
                        points.add(to);
                        tmpSegment.setGeoPoints(points);
                        legIsochrones.add(tmpSegment);
                    }
                }
            }

            // Create best route segments
            tmpSegment = new Segment();
            bestRouteSegments = new ArrayList<>();
            points = new ArrayList<>();

            // Connect BEST ROUTE segment, back through best parents
            IsochroneNode bp = race.getBestNode();
            tmpSegment = new Segment();
            points = new ArrayList<>();

            // Walks back from the best node through its parents until index 0, making one
            // two-point segment per leg so each leg can have its own color. The color is
            // colorForIndex of the node's getSail() value. A null parent before index 0 throws
            // NullPointerException; the catch below logs it and keeps the legs built so far.
            while (bp != null && bp.getIndex() != 0) {

                nextPoint = bp.getParent();

                GeoPoint from = new GeoPoint(bp.getLat(), bp.getLon());
                points.add(from);

                GeoPoint to = new GeoPoint(nextPoint.getLat(), nextPoint.getLon());
                points.add(to);
                tmpSegment.setGeoPoints(points);

                // Each leg is colored by the node's rank
                tmpSegment.setColor(colorForIndex(bp.getSail()));
                bestRouteSegments.add(tmpSegment);

                tmpSegment = new Segment();
                points = new ArrayList<>();

                bp = nextPoint;
            }

        } catch (NullPointerException npe){
            // Both catches only log the error; lists assigned before the failure keep their
            // contents and later ones stay null, which draw() meets as an exception that it also
            // logs.
            Log.e(TAG, " " + npe.getMessage());
        } catch (ArrayIndexOutOfBoundsException index){
            Log.e(TAG, " " + index.getMessage());
        }
    }


    /**
     * Runs on each map redraw and recomputes the zoom-dependent values. The course line,
     * frontiers, barbs and leg labels are drawn only with showRoute; the best-route legs are drawn
     * in every case.
     */
    @Override
    public void draw(Canvas canvas, MapView osmv, boolean shadow) {

        // Draw sail, wind and course information
        if (shadow)
            return;

        // Nothing is drawn on the shadow pass, or when the constructor built no course line.
        if (isochroneLines == null)
            return;

        if (isochroneLines.size() == 0)
            return;

        Projection pj = osmv.getProjection();
        routePath.rewind();

        // With 256 px tiles, zoom 2 gives a 1024 px world and a tileWidth of 512.
        tileWidth = TileSystem.MapSize(pj.getZoomLevel()) / 2;
        centerY = pj.toPixelsFromMercator(0, tileWidth * 2, null).y;

        // Get display size
        windowManager = (WindowManager) SailGribApp.context.getSystemService(Context.WINDOW_SERVICE);
        display = windowManager.getDefaultDisplay();
        screenSize = new Point();
        display.getSize(screenSize);
        screenWidth = screenSize.x;

        try {

            // Draw first boat points and path, and label points and draw labels
            if (showRoute) {
                for (Segment seg : isochroneLines) {
                    // The course line and its label appear only when the session id matches the
                    // boatName preference, ignoring case.
                    if (race.sessionId.equalsIgnoreCase(prefs.getString("boatName", ""))) {
                        seg.drawOn(pj);
                        canvas.drawPath(routePath, boatPaint);
                        canvas.drawTextOnPath(label, routePath, 0.0f, -0.025f, labelPaint);
                        routePath.rewind();
                    }
                }

                // Draw isochrone front lines
                if (drawIsochrones) {
                    for (Segment seg : wrappedLegs) {
                        seg.drawOn(pj);
                        canvas.drawPath(routePath, isoPaint);
                        routePath.rewind();
                    }
                }
            }

            // Draw sequence of isochrone course leg colors
            for (Segment seg : bestRouteSegments) {
                seg.drawOn(pj);

                // Rank colors and a wider line only when the full route is shown
                if (showRoute && seg.color != -1) {
                    routePaint.setColor(seg.color);
                    routePaint.setStrokeWidth(8);
                    canvas.drawPath(routePath, routePaint);
                }
                else {
                    routePaint.setStrokeWidth(4);
                    canvas.drawPath(routePath, routePaint);
                }
                routePath.rewind();
            }

            if (showRoute) {

                // Draw wind barbs and labels along the best route
                IsochroneNode it = race.getBestNode();
                while (it != null && it.index != 0) {

                    currentPoint = it;
                    nextPoint = it.parent;

                    if (drawWindBarbs) {
                        if (it.tws > 0) {
                            GeoPoint where = new GeoPoint(it.lat, it.lon);
                            // Converts tws from knots to m/s (1852 m per nautical mile over 3600
                            // s) and twd from degrees to radians, the units drawWindBarb expects;
                            // e.g. 10 kn becomes about 5.14 m/s.
                            double windSpeed = it.tws * 1852.0 / 3600.0;
                            drawWindBarb(where, it.twd * 0.017453292519943295, windSpeed, canvas, barbPaint, osmv);
                        } else {
                            Log.d(TAG, " Windspeed is 0 for renlefen" + it.index + " " + it.distanceToEnd);
                        }
                    }

                    // Draw TWA or COG label along the leg
                    if (drawCogs) {
                        // A label needs a parent to form a leg; the text is TWA at nodes flagged
                        // hasTackPoint, otherwise COG, rounded to whole degrees.
                        if (currentPoint.parent != null) {

                            String cogLabel;
                            if (currentPoint.hasTackPoint) {
                                cogLabel = "TWA " + String.format("%1$,.0f", currentPoint.twa);
                            } else {
                                cogLabel = "COG " + String.format("%1$,.0f", currentPoint.cog);
                            }
                            cogLabel += "°";
                            Path cogPath = new Path();

                            // Coordinates pass through integer micro-degrees so a longitude below
                            // -180 can be shifted by 360 before projection; e.g. -185.5 becomes
                            // 174.5.
                            int startlat = (int) (1000000 * currentPoint.lat);
                            int startlon = (int) (1000000 * currentPoint.lon);
                            int endlat = (int) (1000000 * nextPoint.lat);
                            int endlon = (int) (1000000 * nextPoint.lon);
                            if (startlon < -180 * 1000000)
                                startlon += 360 * 1000000;

                            if (endlon < -180 * 1000000)
                                endlon += 360 * 1000000;

                            scratchFrom.setLatitude((startlat/1e6));
                            scratchFrom.setLongitude((startlon/1e6));

                            scratchTo.setLatitude((endlat/1e6));
                            scratchTo.setLongitude((endlon/1e6));

                            startPoint = pj.toPixels(scratchFrom, null);
                            endPoint = pj.toPixels(scratchTo, null);

                            // Only label legs long enough on screen
                            float lhs = -2; // orientation correction
                            float rhs = -2;
                            int len = 70;
                            // Text runs along the leg from its lower-longitude end; the reversed
                            // branch also negates both offsets so the text stays on the same
                            // physical side of the line.
                            if (startlon <= endlon) {

                                cogPath.rewind();
                                int dy = (endPoint.y - startPoint.y);
                                int dx = (endPoint.x - startPoint.x);
                                double dst = Math.sqrt(dx * dx + dy * dy);

                                // Only legs longer on screen than 70 times the density get a
                                // label, e.g. 140 px at density 2.
                                if (dst > len * density) {
                                    cogPath.moveTo(startPoint.x, startPoint.y);
                                    cogPath.lineTo(endPoint.x, endPoint.y);
                                    canvas.drawTextOnPath(cogLabel, cogPath, lhs, rhs, cogPaint);
                                }
                            }
                            else {

                                cogPath.rewind();
                                int dy = (endPoint.y - startPoint.y);
                                int dx = (endPoint.x - startPoint.x);
                                double dst = Math.sqrt(dx * dx + dy * dy);

                                if (dst > len * density) {
                                    cogPath.moveTo(endPoint.x, endPoint.y);
                                    cogPath.lineTo(startPoint.x, startPoint.y);
                                    canvas.drawTextOnPath(cogLabel, cogPath, -lhs, -rhs, cogPaint);
                                }
                            }
                        }
                    }
                    it = nextPoint;
                }
            }
        }
        catch (ConcurrentModificationException me) {
            // Any failure during drawing is logged and ends this frame early; the next redraw
            // starts over.
            Log.e(TAG, "ConcurrentModificationException" + me);
        }
        catch (Exception e) {
            Log.e(TAG, "Exception" + e);
        }
    }

    /**
     * Draws a wind barb, colored by wind strength when windColors is set, black or white otherwise.
     * where	position of the barb
     * angle	wind direction in radians
     * speed	wind speed in m/s
     */
    public final void drawWindBarb(GeoPoint where,double angle,double speed,Canvas canvas,Paint paint, MapView osmv) {

        // Every part of the barb is placed relative to this screen point.
        Point screenCoords = new Point();
        Projection projection = osmv.getProjection();
        screenCoords = projection.toPixels(where, null);

        // Color by wind speed, otherwise black or white depending on the tile source
        if (windColors) {
            double val = 35;
            int red, green, blue;

            double ws = (3600 * speed / 1852.0);
            // Knots from 0 to 35 map linearly onto 0 to 1020, capped at 1020; e.g. 10 kn gives
            // floor(291.4) = 291.
            int index = (int) Math.min(1020.0, Math.floor(ws * 1020. / val));

            red = green = blue = 0;

            // Four bands of 255 steps run from blue to cyan, cyan to green, green to yellow and
            // yellow to red; index 291 falls in the second band, giving green 255 and blue 219. A
            // negative index leaves the color black.
            if (index >= 0 && index < (255)) {
                green = index;
                blue = 255;
            } else if (index >= (255) && index < (510)) {
                green = 255;
                blue = 510 - index;
            } else if (index >= (510) && index < (765)) {
                red = index - 510;
                green = 255;
            } else if (index >= (765) && index <= (1020)) {
                red = 255;
                green = 1020 - index;
            }

            paint.setColor(Color.rgb(red, green, blue));
        } else {
            // White is used on one aerial tile source matched by its name, black on every other
            // source.
            if (osmv.getTileProvider().getTileSource().name().equals("MapquestAerial")) {
                paint.setColor(Color.rgb(255, 255, 255));
            } else {
                paint.setColor(Color.rgb(0, 0, 0));
            }
        }

        // barbSize is 80% of markerSize
        double barbSize = (markerSize * 0.8d);
        // With the default markerSize of 100, barbSize is 80, unitLineLength 8 and the shaft
        // length size 40 px.
        double unitLineLength = (barbSize / 10.0d);
        double size = barbSize / 2;
        double lSpeedKnot = (3600 * speed / 1852.0);

        // At 1 kn or less, an oval of radius unitLineLength around the point replaces the shaft.
        if (lSpeedKnot <= 1d) {
            // Not enough wind to draw the vector, draw a circle
            canvas.drawOval(new RectF((float) screenCoords.x + (float) (unitLineLength), (float) screenCoords.y + (float) (unitLineLength),
                    (float) screenCoords.x - (float) (unitLineLength), (float) screenCoords.y - (float) (unitLineLength)), paint);
        }
        else {

            // angle is measured clockwise from screen up: 0 points the shaft straight up and PI/2
            // points it right.
            double rLength = size;
            double x1 = screenCoords.x;
            double y1 = screenCoords.y;
            double f = rLength;
            double cx = x1 + f * Math.sin(angle);
            double cy = y1 - f * Math.cos(angle);

            // Draw main barb
            canvas.drawLine((float) screenCoords.x, (float) screenCoords.y, (float) cx, (float) cy, paint);

            // Knots, rounded to the nearest 5
            double lSpeedKnotPlusOne = (1.94384449*speed) + 2.5;
            // Adding 2.5 rounds to the nearest 5 kn before counting: pennNum counts 50 kn, barbCnt
            // counts the full 10 kn ticks left after the pennants, and isEvenFive marks a leftover
            // 5. E.g. 23 kn gives 25.5, so 0 pennants, 2 barbs and a half barb (23 mod 10 is 3);
            // 62 kn gives 64.5, so 1 pennant, 1 barb and no half barb.
            int pennNum = (int) Math.floor(Math.max(0.0, lSpeedKnotPlusOne / 50.0));
            int barbCnt = (int) Math.floor(lSpeedKnotPlusOne / 10.0d) - (pennNum * 5);
            boolean isEvenFive = (1.94384449*speed) % 10 > 2.5 && (1.94384449*speed) % 10 < 7.5 ? true : false;

            // Each pennant takes two slots of size/5 along the shaft, measured from its tip.
            for (int i = 0; i < 2*pennNum; i+=2){

                // Aligned with leg
                double ll = size - (i*size/5);

                // Shift backward, or upward along size
                double dl = size;
                float sx = (float) (x1 + ll * Math.sin(angle));
                float sy = (float) (y1 - ll * Math.cos(angle));

                // Shift up (pagewise) to edge of flag
                double shift = dl * 0.5d;
                // The pennant's base ends on the shaft at 0.6 of ll, and its free corner lies half
                // a shaft away, turned 0.4 PI from the shaft direction.
                double mx = x1 + (ll - (ll/2.5)) * Math.sin(angle);
                double my = y1 - (ll - (ll/2.5)) * Math.cos(angle);

                // Pennant side at 0.4*PI from the shaft
                double cs = angle + (double) (0.4d * Math.PI);

                double mbx = mx;
                double mby = my;

                double PennantHeight = shift * Math.sin(cs);
                double PennantWidth = shift * Math.cos(cs);
                Path triangle = new Path();
                triangle.setFillType(Path.FillType.EVEN_ODD);
                triangle.moveTo((float) sx, (float) sy);
                triangle.lineTo((float) (sx + PennantHeight), (float) (sy - PennantWidth));
                triangle.lineTo((float) (mbx), (float) (mby));
                triangle.lineTo((float) sx, (float) sy);
                triangle.close();
                // Pennants are filled; the style goes back to STROKE because the same paint then
                // draws the shaft and the ticks.
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                canvas.drawPath(triangle, paint);
                paint.setStyle(Paint.Style.STROKE);
            }

            // Full barbs continue in the slots after the last pennant, each half a shaft long and
            // one slot of size/5 nearer the base than the last.
            int offset = 2 * pennNum;
            while (offset < 2 * pennNum + barbCnt){

                double f2 = (-(size * offset / 5));

                // Add factor to the length, left position
                drawTick(screenCoords.x, screenCoords.y, rLength + f2, size * 0.5d, angle, canvas, paint);
                offset++;
            }

            // Half barb for 5 knots
            if (isEvenFive == true && lSpeedKnot > (2.5)) {
                // With no pennants and no barbs (e.g. 5 kn), the half barb moves to slot 1, 32 px
                // along a 40 px shaft, rather than sitting at the tip.
                if (offset==0){
                    offset = 1;
                }
                drawTick(screenCoords.x, screenCoords.y, rLength - (offset * size / 5), (size * 0.25d), angle, canvas, paint);
            }
        }
    }

    /**
     * Finds the point rLength along the shaft direction from (x, y), then draws a line of length
     * size turned 0.4 PI (72 degrees) clockwise from the shaft.
     */
    public final void drawTick(int x, int y, double rLength, double size, double angle, Canvas canvas, Paint paint) {

        double f = rLength;
        float cx = (float) (x + f * Math.sin(angle));
        float cy = (float) (y - f * Math.cos(angle));
        // Tick side at 0.4*PI from the shaft
        double lx = cx + size * Math.sin(angle + (double) (0.4d * Math.PI));
        double ly = cy - size * Math.cos(angle + (double) (0.4d * Math.PI));
        canvas.drawLine((float) cx, (float) cy, (float) lx, (float) ly, paint);
    }

    /**
     * Return color as indexed on the rank
     */
    public final int colorForIndex(int idx) {

        // Sail values 2 to 7 each get a fixed color; any other value, including 0, 1 and
        // negatives, gets the default color.
        switch (idx) {
            case 6:
                return Color.parseColor("#DC45FF");
            case 5:
                return Color.parseColor("#86D800");
            case 4:
                return Color.parseColor("#FFCF00");
            case 2:
                return Color.parseColor("#00EDDA");
            case 3:
                return Color.parseColor("#FF1200");
            case 7:
                return Color.parseColor("#4599FF");
            default:
                return Color.parseColor("#FF6D00");
        }
    }

    /**
     * A polyline in one of two coordinate forms: after setGeoPoints, x holds latitude and y
     * longitude in micro-degrees; after the first drawOn, both hold zoom-independent projected
     * pixels, as the projected flag records.
     */
    public class Segment {

        public ArrayList<Point> points;
        public boolean projected;
        public int color;

        public Segment() {
            points = new ArrayList<Point>();
            projected = false;
            color = -1;
        }

        public void drawOn(Projection pj) {

            int nPoints = points.size();
            if (nPoints < 2)
                return;
            // Projection to zoom-independent pixels happens once, in place, overwriting the
            // micro-degree values; only the conversion to screen pixels repeats on each draw.
            if (!projected) {
                for (int i = 0; i < nPoints; i++) {
                    Point point = points.get(i);
                    pj.toProjectedPixels(point.x, point.y, point);
                }
                projected = true;
            }

            // current aliases tmpPointA and is updated in place as the walk advances.
            Point current = pj.toPixelsFromProjected(points.get(0), tmpPointA);
            routePath.rewind();
            routePath.moveTo(current.x, current.y);

            // The loop restarts at index 0; that point equals current and is dropped by the 1 px
            // test.
            for (int i = 0; i < nPoints; i++) {
                Point next = pj.toPixelsFromProjected(points.get(i), tmpPointB);
                if (Math.abs(next.x - current.x) + Math.abs(next.y - current.y) <= 1)
                    continue;

                // Start new path if wrapping
                if ((Math.abs(next.x - current.x) <= tileWidth)
                        && (((next.y >= centerY) ? 1 : 0) == ((current.y >= centerY) ? 1 : 0))) {

                    routePath.lineTo(next.x, next.y);

                    // For next iteration step
                    current.x = next.x;
                    current.y = next.y;
                    continue;
                }
                else
                {

                    // Project along Tile width
                    int currenty = current.y;
                    int currentx = current.x;
                    int nexty = next.y;
                    int nextx = next.x;

                    // Move out of screen, projecting from left to right
                    if (Math.abs(nextx - currentx) > tileWidth) {
                        if (next.x < screenWidth / 2) {
                            nextx += tileWidth * 2;
                            currentx -= tileWidth * 2;
                        } else   // Points right of Screen Half
                        {
                            nextx -= tileWidth * 2;
                            currentx += tileWidth * 2;
                        }
                    }

                    // Project along height
                    if ((((next.y >= centerY) ? 1 : 0) != ((current.y >= centerY) ? 1 : 0))) {
                        if ((next.y >= centerY)) {
                            nexty -= tileWidth * 2;
                            currenty += tileWidth * 2;
                        } else    // if above middle, go up
                        {
                            nexty += tileWidth * 2;
                            currenty -= tileWidth * 2;
                        }
                    }

                    routePath.lineTo(nextx, nexty);
                    routePath.moveTo(currentx, currenty);
                    routePath.lineTo(next.x, next.y);

                    current.x = next.x;
                    current.y = next.y;
                }
            }
        }

        /**
         * Stores micro-degree latitude and longitude pairs and clears projected, so the next
         * drawOn projects them again.
         */
        public void setGeoPoints(List<GeoPoint> geoPoints) {

            int nPoints = geoPoints.size();
            points = new ArrayList<Point>(nPoints);
            for (GeoPoint gp : geoPoints)
                points.add(new Point(gp.getLatitudeE6(), gp.getLongitudeE6()));

            projected = false;
        }

        public void setColor(int color) {
            this.color = color;
        }
    } // Inner class Segment
}
