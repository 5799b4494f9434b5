/*
 * Draws two ice-limit polylines in red on an osmdroid map. setLimits turns the boat state's two
 * waypoint lists into IcePath objects holding E6 coordinates. Each draw first recomputes
 * halfWorldPx, equatorY and screenWidth for the current zoom, then has every IcePath build its
 * segments into the shared Path, which draw strokes and rewinds. buildPath reads those fields, so
 * it must run after draw has set them.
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

import microsoft.mappoint.TileSystem;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

import app.race.BoatState;
import app.race.Waypoint;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;

import org.osmdroid.views.MapView;

public class IceLimitsOverlay extends Overlay {

    public Paint paint;
    /**
     * Refreshed at the start of every draw and read by IcePath.buildPath to detect segments that
     * wrap.
     */
    public int equatorY;
    public int halfWorldPx;
    public int screenWidth;
    public static final String TAG = "s";
    /**
     * setLimits stores the boat state's secondPoints here and its firstPoints in limitsSecond.
     */
    public ArrayList<Waypoint> limitsFirst;
    public ArrayList<Waypoint> limitsSecond;
    public List<GeoPoint> points;
    public ArrayList<IcePath> paths;
    public IcePath currentPath;
    /**
     * One Path is reused for every IcePath: buildPath fills it, draw strokes it, and both rewind
     * it so one limit's segments never carry into the next.
     */
    public final Path path = new Path();
    /**
     * Used by buildPath as the previous (A) and current (B) screen point, so no Point is allocated
     * per vertex.
     */
    public final Point scratchPointA = new Point();
    public final Point scratchPointB = new Point();
    public Display display;
    public Point screenSize;
    public WindowManager windowManager;

    public IceLimitsOverlay(Context ctx) {
        super(ctx);

        paint = new Paint();
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(7);
        paint.setColor(Color.rgb(255, 0, 0));
        paint.setAntiAlias(true);

        float textSize = ctx.getResources().getDisplayMetrics().density * 15.5f;
        paint.setTextSize(textSize);
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (shadow) {
            return; // do not draw in this pass
        }
        if (paths == null) {
            return;
        }

        Projection pj = mapView.getProjection();

        // drawing all the icePaths
        path.rewind();
        // If MapSize reports 1024 px at this zoom, halfWorldPx is 512 and a full wrap is 1024 px.
        halfWorldPx = TileSystem.MapSize(pj.getZoomLevel()) / 2;
        // Screen y of the point whose mercator y equals the full world size; buildPath splits a
        // segment whose ends lie on opposite sides of it.
        equatorY = pj.toPixelsFromMercator(0, halfWorldPx << 1, null).y;
        // Width comes from the default display, not the MapView; buildPath uses half of it to
        // choose the wrap direction.
        windowManager = (WindowManager) SailGribApp.context.getSystemService(Context.WINDOW_SERVICE);
        display = windowManager.getDefaultDisplay();
        screenSize = new Point();
        display.getSize(screenSize);
        screenWidth = screenSize.x;
        try {
            for (IcePath icePath : paths) {
                icePath.buildPath(pj);
                canvas.drawPath(path, paint);
                path.rewind();
            }
        } catch (ConcurrentModificationException e) {
            Log.e(TAG, "ConcurrentModificationException" + e);
        } catch (Exception e) {
            Log.e(TAG, "Exception" + e);
        }
    }

    /**
     * Calculate ice limits to display on MapView
     * @param boatState
     */
    public void setLimits(BoatState boatState) {
        if (boatState == null) return;
        if(boatState.iceLimits == null) return;

        // Only when both lists are null does setLimits return, keeping the previous paths.
        if(boatState.iceLimits.secondPoints  != null || boatState.iceLimits.firstPoints != null) {
            limitsFirst = boatState.iceLimits.secondPoints ;
            limitsSecond = boatState.iceLimits.firstPoints ;
        }
        else {
            return;
        }

        try {
            // Each call builds fresh lists, adding the path from firstPoints first, then the one
            // from secondPoints.
            currentPath = new IcePath();
            points = new ArrayList<>();
            paths = new ArrayList<>();

            // a limit without its point list gives an empty path
            for (int i = 0; limitsSecond != null && i < limitsSecond.size(); i++) {
                double lon = (double) limitsSecond.get(i).lon;
                points.add(new GeoPoint((double)limitsSecond.get(i).lat, lon));
            }
            currentPath.setPoints(points);
            paths.add(currentPath);

            currentPath = new IcePath();
            points = new ArrayList<>();
            for (int i = 0; limitsFirst != null && i < limitsFirst.size(); i++) {
                double lon = (double) limitsFirst.get(i).lon;
                points.add(new GeoPoint((double)limitsFirst.get(i).lat, lon));
            }
            currentPath.setPoints(points);
            paths.add(currentPath);
        } catch (ArrayIndexOutOfBoundsException e) {
            Log.e(TAG, "ArrayIndexOutOfBoundsException: "+e.getMessage(), e);
        }

        Log.d(TAG, "EvtaBex - IceLimitsOverlay has " + paths.size() + " linearPaths");
    }

    /**
     * A cross meridian path of points.
     */
    public class IcePath {

        /**
         * Holds lat E6 in x and lon E6 in y until the first buildPath, which overwrites each point
         * in place with projected pixels.
         */
        public ArrayList<Point> points = new ArrayList<Point>();

        /**
         * Set once the points are projected, so the E6 projection runs once per setPoints and each
         * frame only converts projected pixels to screen pixels.
         */
        public boolean projected = false;

        public void buildPath(Projection pj) {
            // Fewer than two points leave the shared path empty, so draw strokes nothing.
            if (points.size() < 2) return;
            if (!projected) {
                for (int i = 0; i < points.size(); i++) {
                    Point pt = points.get(i);
                    pj.toProjectedPixels(pt.x, pt.y, pt);
                }
                projected = true;
            }
            // The loop also starts at index 0, but that point is 0 px from the start and is
            // dropped by the distance check.
            Point lastPoint = pj.toPixelsFromProjected(points.get(0), scratchPointA);
            path.rewind();
            path.moveTo(lastPoint.x, lastPoint.y);
            for (int i = 0; i < points.size(); i++) {
                Point thisPoint = pj.toPixelsFromProjected(points.get(i), scratchPointB);
                // Points within 1 px (Manhattan) are dropped without advancing lastPoint, so a run
                // of tiny steps is drawn once it adds up to more than 1 px.
                if ((Math.abs(thisPoint.x - lastPoint.x) + Math.abs(thisPoint.y - lastPoint.y)) <= 1)
                    continue;
                // good enough
                if (Math.abs(thisPoint.x - lastPoint.x) > halfWorldPx
                        || ((thisPoint.y >= equatorY) != (lastPoint.y >= equatorY))) {
                    // crossing meridian, or crossing equator
                    int x1 = lastPoint.x;
                    int y1 = lastPoint.y;
                    int x2 = thisPoint.x;
                    int y2 = thisPoint.y;
                    // With a 1024 px world and a 1080 px screen: last x 1000, this x 20 differ by
                    // 980 > 512; since 20 < 540, x2 becomes 1044 and x1 -24, so the line leaves
                    // the right edge and resumes from the left.
                    if (Math.abs(x2 - x1) > halfWorldPx) {
                        int halfWorld2 = halfWorldPx << 1;
                        // crossing meridian
                        if (thisPoint.x < screenWidth / 2) {
                            x2 += halfWorld2;
                            x1 -= halfWorld2;
                        } else {
                            x2 -= halfWorld2;
                            x1 += halfWorld2;
                        }
                    }
                    // Vertically the same: ends on opposite sides of equatorY move a full world
                    // height apart in opposite directions.
                    if ((y2 >= equatorY) != (y1 >= equatorY)) {
                        int halfWorld2 = halfWorldPx << 1;
                        if (y2 < equatorY) {  // from (-,+) to (+,-)
                            y2 += halfWorld2;
                            y1 -= halfWorld2;
                        } else {
                            y2 -= halfWorld2;
                            y1 += halfWorld2;
                        }
                    }
                    // Close the old segment at the shifted current point, then jump to the shifted
                    // last point; the lineTo below draws the other half.
                    path.lineTo(x2, y2);
                    path.moveTo(x1, y1);
                }
                path.lineTo(thisPoint.x, thisPoint.y);
                // Copied by value because thisPoint is scratchPointB, which the next iteration
                // overwrites.
                lastPoint.x = thisPoint.x; lastPoint.y = thisPoint.y;
            }
        }

        public void setPoints(List<GeoPoint> points) {
            int size = points.size();
            this.points = new ArrayList<Point>(size);
            for (GeoPoint temp : points) {
                this.points.add(new Point(temp.getLatitudeE6(), temp.getLongitudeE6()));
            }
            // Makes the next buildPath project the new points.
            this.projected = false;
        }

    }
}
