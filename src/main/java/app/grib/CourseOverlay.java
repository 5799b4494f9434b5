/*
 * Draws a race course on the map as curved, arrow-marked lines. loadCourse splits the boat state's
 * waypoint list into overlapping start–via–end triples. It turns each triple into a quadratic
 * Bezier curve in latitude/longitude and stores the result as a CoursePath. On every draw, each
 * CoursePath projects its points to screen pixels into the shared drawPath, which draw then
 * strokes and labels with ">>". The wrap fields are recomputed on each draw before the paths use
 * them, so lines that cross the antemeridian or the world's top and bottom edge are split rather
 * than drawn across the whole map.
 */
package app.grib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.renrerix.SailGribApp;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;

import org.osmdroid.views.MapView;

import app.race.BoatState;
import app.race.Waypoint;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

public class CourseOverlay extends Overlay{

    public static final String TAG = "c";

    /**
     * Replaced by a new list on each loadCourse call; draw iterates it, and an empty or null list
     * draws nothing.
     */
    public ArrayList<CoursePath> paths;
    public ArrayList<Waypoint> waypoints;
    public List<GeoPoint> curvePoints;
    public CoursePath currentPath;

    public final Paint paint;

    /**
     * Shared between draw and CoursePath.drawOn: each path fills it, draw paints it, and then it
     * is rewound for the next path.
     */
    public final Path drawPath = new Path();

    @Override
    public void draw(final Canvas canvas, final MapView mapView, final boolean shadow) {
        if (shadow) {
            return;
        }
        if(paths == null)
            return;
        if(paths.size()==0)
            return;

        final Projection projection = mapView.getProjection();

        drawPath.rewind();

        // need to calculate wrappings on each draw
        int worldSize_2 = microsoft.mappoint.TileSystem.MapSize(projection.getZoomLevel()) / 2;
        // Pixel y of the world's bottom edge (Mercator y of the full map size), used to detect a
        // segment that jumps between the top and bottom world copies.
        midY = projection.toPixelsFromMercator(0,
                worldSize_2 * 2,
                null).y;
        wrapWidth = worldSize_2;

        // The screen width is read again on each draw; drawOn uses half of it to decide which way
        // a wrapped segment is shifted.
        wm = (WindowManager) SailGribApp.context.getSystemService("window");
        display = wm.getDefaultDisplay();
        screenSize = new Point();
        display.getSize(screenSize);

        screenWidth = screenSize.x;
        try {
            for (CoursePath linearPath : paths) {
                linearPath.drawOn(projection);
                canvas.drawPath(drawPath, paint);
                // Paints ">>" along each path, centred by the paint's text alignment, to show the
                // direction of travel.
                canvas.drawTextOnPath(">>", drawPath, 0, 0, paint);
                drawPath.rewind();
            }
        } catch (ConcurrentModificationException e) {
            Log.e(TAG, "ConcurrentModificationException" + e);
        } catch (Exception e) {
            Log.e(TAG, "Exception" + e);
        }

    }

    public void loadCourse(BoatState boatState) {
        // The list is reset before the null checks, so a missing state or course leaves an empty
        // list and draw returns early.
        paths = new ArrayList<CoursePath>();
        if (boatState == null)
            return;
        if (boatState.course == null)  // if no course field
            return;
        waypoints = boatState.course;
        int last = waypoints.size();
        // Rounds an odd waypoint count down to the nearest even number, so 7 becomes 6.
        while ((last / 2) != (int) ((float) last / 2)){
            last--;
        }
        for (int start = 0; start < (int) ((float) last / 2); start++){
            // Triples share end points: with 7 waypoints, last becomes 6, and curves are built for
            // indices 0-1-2 and 2-3-4.
            if(start*2+2 < last){

                double startWaypointLat =  waypoints.get(start*2).lat;
                double startWaypointLon =  waypoints.get(start*2).lon;
                double viaWaypointLat =  waypoints.get((start*2) + 1).lat;
                double viaWaypointLon =  waypoints.get((start*2) + 1).lon;
                double endWaypointLat =   waypoints.get((start*2)+2).lat;
                double endWaypointLon =   waypoints.get((start*2)+2).lon;

                // compensate crossing antemeridian
                if(startWaypointLon > 120 && endWaypointLon < -120)
                {
                    // When the leg runs from east of 120° to west of -120°, the via and end
                    // longitudes are shifted by +360. A start of 170 with an end of -170 then
                    // gives an end of 190, so the curve passes through 180 instead of circling the
                    // globe.
                    if(!(viaWaypointLon > 0))
                        viaWaypointLon = 360 + viaWaypointLon;
                    if(!(endWaypointLon > 0))
                        endWaypointLon = 360 + endWaypointLon;
                }
                // The mirror case: the start and via longitudes are shifted by +360 when the leg
                // heads east across the antemeridian.
                if(endWaypointLon > 120 && startWaypointLon < -120)
                {
                    if(!(viaWaypointLon > 0))
                        viaWaypointLon = 360 + viaWaypointLon;
                    if(!(startWaypointLon > 0))
                        startWaypointLon = 360 + startWaypointLon;
                }

                currentPath = new CoursePath();

                // quadratic Bezier curve through the via waypoint
                double x, y;
                curvePoints = new ArrayList<GeoPoint>();
                // t is raised by 0.05 before each evaluation, so sampling starts at t = 0. The
                // point is added in the loop's update step, after x and y are computed. x holds
                // the latitude and y the longitude of each Bezier point.
                for (float t = -0.05F; t <= 1F; curvePoints.add(new GeoPoint(x, y)))
                {
                    t += 0.05F;
                    x = (1F - t) * (1F - t) * startWaypointLat + 2.0F * t * (1.0F - t) * viaWaypointLat + t * t * endWaypointLat;
                    y = (1F - t) * (1F - t) * startWaypointLon + 2.0F * t * (1.0F - t) * viaWaypointLon + t * t * endWaypointLon;
                }

                currentPath.addPoints(curvePoints);

                paths.add(currentPath);

            }

        }

        Log.d(TAG, " EvtaBex - CourseOverlay has " + paths.size() + " linearPaths");
    }

    /**
     * One course curve: its points are stored first as E6 coordinates and are converted in place
     * to projected pixels on the first draw.
     */
    public class CoursePath {

        public ArrayList<Point> points;
        public boolean projected;

        public CoursePath() {
            this.points = new ArrayList<Point>();
            this.projected = false;
        }

        void addPoints(List<GeoPoint> newPoints) {
            // Stores latitudeE6 in x and longitudeE6 in y, the argument order toProjectedPixels
            // takes later. It clears the projected flag so that the next draw projects the new
            // points.
            points = new ArrayList<Point>(newPoints.size());

            for (GeoPoint geoPoint : newPoints) {
                points.add(new Point(geoPoint.getLatitudeE6(), geoPoint.getLongitudeE6()));
            }
            projected = false;
        }

        public void drawOn(Projection projection) {
            int size = points.size();
            if (size < 2) {
                return;
            }

            // Projects only once, overwriting each point in place. Later draws only convert
            // projected pixels to screen pixels for the current view.
            if (!projected) {
                for (int i = 0; i < size; i++) {
                    final Point point = points.get(i);
                    projection.toProjectedPixels(point.x, point.y, point);
                }
                projected = true;
            }
            // Fills the overlay's shared tmpStart point, which then tracks the last point actually
            // drawn to.
            Point temp1 = projection.toPixelsFromProjected(points.get(0), tmpStart);
            final Point tmpStart = temp1;

            drawPath.rewind();
            drawPath.moveTo(tmpStart.x, tmpStart.y);

            // Starts at index 0, so the first step has zero length and is skipped by the one-pixel
            // test.
            for (int i = 0; i < size; i ++) {
                Point temp2 = projection.toPixelsFromProjected(points.get(i),tmpEnd);
                final Point tmpEnd = temp2;

                // Steps within one pixel (summed x and y distance) are skipped, and tmpStart is
                // not moved, so small steps add up until they pass the threshold.
                if (Math.abs(tmpEnd.x - tmpStart.x) + Math.abs(tmpEnd.y - tmpStart.y) > 1) {
                    // Example with a 1024-pixel world (wrapWidth 512): from x 1000 to x 30 the
                    // jump is 970. Since 30 is left of a 1080-pixel screen's centre, the line runs
                    // to 1054, the pen moves to -24, and the line then continues to 30.
                    if ( (Math.abs(tmpEnd.x - tmpStart.x) > wrapWidth) || ((tmpEnd.y >= midY) != (tmpStart.y >= midY)) ) {

                        // draws so that the line does not intersect the Anti-meridian/International DatelIne

                        int startx = tmpStart.x;
                        int starty = tmpStart.y;
                        int endx = tmpEnd.x;
                        int endy = tmpEnd.y;
                        if (Math.abs(tmpEnd.x - tmpStart.x) > wrapWidth) {
                            if (tmpEnd.x < (screenWidth / 2) ) {
                                endx += wrapWidth * 2;
                                startx -= wrapWidth * 2;
                            }
                            else{
                                endx -= wrapWidth * 2;
                                startx += wrapWidth * 2;
                            }
                        }
                        // The same split applies vertically when the segment crosses midY, the
                        // world's bottom edge, shifting by one world height.
                        if ((tmpEnd.y >= midY) != (tmpStart.y >= midY)) {
                            if (tmpEnd.y >= midY) {
                                endy -= wrapWidth * 2;
                                starty += wrapWidth * 2;
                            }
                            else{
                                endy += wrapWidth * 2;
                                starty -= wrapWidth * 2;
                            }
                        }

                        drawPath.lineTo(endx, endy);
                        drawPath.moveTo(startx, starty);
                    }
                    drawPath.lineTo(tmpEnd.x, tmpEnd.y);

                    tmpStart.x = tmpEnd.x;
                    tmpStart.y = tmpEnd.y;
                }
            }
        }
    }

    /**
     * wrapWidth and midY are set by draw on each frame and read by every CoursePath during that
     * frame.
     */
    public int wrapWidth;
    public int midY;
    public Point screenSize;
    public Display display;
    public WindowManager wm;
    public int screenWidth;
    /**
     * Reused as the running start and end points in drawOn, so no Points are allocated per
     * segment.
     */
    public final Point tmpStart = new Point();
    public final Point tmpEnd = new Point();

    public CourseOverlay(Context mContext) {
        super(mContext);

        paint = new Paint();
        // Centred alignment places the ">>" text evenly along each path.
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2.0f);
        paint.setColor(Color.parseColor("#6F687A"));
        paint.setAntiAlias(true);

        //add arrows
        paint.setTextSize(15.5f * mContext.getResources().getDisplayMetrics().density);
    }
}
