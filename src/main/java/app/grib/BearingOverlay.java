/*
 * Draws a route leg on an osmdroid map as a red polyline through 21 latitude/longitude pairs. It
 * then labels the leg along a second path with a bearing and an NM distance, both taken from
 * GeoMath using the first and last pair. Callers set lats, lons and enabled, and draw recomputes
 * the projection, screen and scratch fields on every pass. Each point goes from microdegrees to
 * projected pixels to screen pixels. Both paths are broken into pieces where consecutive points
 * lie more than half a map width apart horizontally or on opposite sides of midY.
 */
package app.grib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

import com.renrerix.SailGribApp;

import java.util.ArrayList;

import org.osmdroid.views.MapView;

/**
 * Draws a 21-point line from lats and lons with a bearing and distance label; lats and lons must
 * hold at least 21 entries.
 */
public class BearingOverlay extends org.osmdroid.views.overlay.Overlay {
    /**
     * Rebuilt from scratch on every draw; each moveTo starts a new subpath, so it holds one
     * subpath per unbroken piece of the line.
     */
    public android.graphics.Path path;
    /**
     * Reused across draws and rewound before each label build; the order of its points sets the
     * reading direction of the label.
     */
    public android.graphics.Path textPath;
    public android.graphics.Paint linePaint, textPaint;
    /**
     * Positions in degrees, where index 0 is the start and index 20 the end used for the label
     * values and the arrow direction.
     */
    public double[] lats, lons;
    /**
     * Scratch list rebuilt on each draw, first for the line and then for the label, so after draw
     * it holds the label points in label order.
     */
    public ArrayList<Point> screenPoints;
    public org.osmdroid.util.GeoPoint routeGeo;
    /**
     * Starts at (0,0); draw only reads it, measuring the pixel distance from it to the start point
     * to choose the label form.
     */
    public Point originPoint;
    public Point targetPoint;
    public WindowManager windowManager;
    public Display display;
    public Point screenSize;
    public int screenWidth;
    /**
     * Screen row for Mercator y = 2 * margin; two consecutive points on opposite sides of it count
     * as a vertical crossing.
     */
    public int midY;
    /**
     * Half the world's pixel width at the current zoom: an x jump larger than this counts as a
     * wrap, and 2 * margin is the shift applied to split it.
     */
    public int margin;
    public org.osmdroid.views.Projection mapProjection;//projection of Earth on screen
    /**
     * draw returns at once while this is false, so the overlay stays blank until a caller sets it.
     */
    public boolean enabled = false;

    public BearingOverlay(Context ctx, String name) {
        super(ctx);

        linePaint = new Paint();
        linePaint.setTextAlign(Paint.Align.CENTER);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(2);
        linePaint.setColor(Color.rgb(255, 0, 0));
        linePaint.setAntiAlias(true);
        // Text size scales with screen density: at density 2.0 the height is 15.5 * 2.0 = 31 px,
        // and at 3.0 it is 46.5 px.
        float logicalDensity = ctx.getResources().getDisplayMetrics().density;
        float txtHeight = logicalDensity * 15.5f;
        linePaint.setTextSize(txtHeight);

        textPaint = new Paint();
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setStrokeWidth(2);
        textPaint.setColor(Color.rgb(255, 0, 0));
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(txtHeight);
        textPath = new Path();
        textPath.setFillType(Path.FillType.EVEN_ODD);

        routeGeo = new org.osmdroid.util.GeoPoint(0, 0);
        originPoint = new Point();
        targetPoint = new Point();
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {

        // Nothing is drawn in the shadow pass, while disabled, or before lats is set; lons is not
        // checked, so it must be set together with lats.
        if (shadow) return;
        if (!enabled) return;
        if (lats == null) return;

        mapProjection = mapView.getProjection();

        int iTouchTolerance = 1;
        // Full map width in pixels at this zoom, halved; a 1024 px world gives a margin of 512.
        margin = microsoft.mappoint.TileSystem.MapSize(mapProjection.getZoomLevel()) / 2;
        midY = mapProjection.toPixelsFromMercator(0, margin * 2, null).y;

        // Screen width is read on every draw and is used only to decide which way a wrapped
        // segment is shifted.
        windowManager = (WindowManager) SailGribApp.context.getSystemService(Context.WINDOW_SERVICE);
        display = windowManager.getDefaultDisplay();
        screenSize = new Point();
        display.getSize(screenSize);
        screenWidth = screenSize.x;
        // fromPoint holds the last point added to the path, and toPoint is the reusable output of
        // each conversion, so no Point is allocated per vertex.
        Point fromPoint = new Point();
        Point toPoint = new Point();

        screenPoints = new ArrayList<Point>(21);
        path = new Path();
        for (int i = 0; i < 21; i++) {
            // Degrees become truncated microdegrees (12.3456789 becomes 12345678), and
            // toProjectedPixels then overwrites the same Point with projected pixels.
            screenPoints.add(new Point((int) (1E6 * lats[i]), (int) (1E6 * lons[i])));
            Point testPoint = screenPoints.get(i);
            mapProjection.toProjectedPixels(testPoint.x, testPoint.y, testPoint);
        }

        Point firstPoint = screenPoints.get(0);
        // The conversion writes into fromPoint and returns it, so fromPoint starts at the first
        // point; index 0 then fails the tolerance test and adds nothing.
        Point firstPointTrans = mapProjection.toPixelsFromProjected(firstPoint, fromPoint);
        path.rewind();
        path.moveTo(firstPointTrans.x, firstPointTrans.y);

        for (int i = 0; i < 21; i++) {
            Point point = screenPoints.get(i);
            Point trans = mapView.getProjection().toPixelsFromProjected(point, toPoint);
            // Points within a Manhattan distance of 1 pixel of the last kept point are dropped,
            // and fromPoint stays where it is, so several small steps can add up to a kept one.
            if ((Math.abs(trans.x - fromPoint.x) + Math.abs(trans.y - fromPoint.y)) > iTouchTolerance) {
                // The line is split when the jump is wider than margin or crosses midY; otherwise
                // only the lineTo below runs.
                if ((Math.abs(trans.x - fromPoint.x) > margin) || (trans.y < midY) != (fromPoint.y < midY)) {
                    //margin 距离大
                    int outX = fromPoint.x;
                    int outY = fromPoint.y;
                    int inX = trans.x;
                    int inY = trans.y;
                    // Worked case with margin 512 and screen width 1080: going from x 1000 to x
                    // 100 gives a gap of 900, which exceeds 512, and 100 lies left of 540. So inX
                    // = 100 + 1024 = 1124 and outX = 1000 - 1024 = -24, and the line runs off the
                    // right edge to 1124, resumes at -24 and continues to 100.
                    if (Math.abs(inX - outX) > margin) {
                        //二点间距大，地图边界
                        if (trans.x < screenWidth / 2) {
                            inX = inX + 2 * margin;
                            outX = outX - 2 * margin;
                        } else {
                            inX = inX - 2 * margin;
                            outX = outX + 2 * margin;
                        }
                    }
                    // The vertical case works the same way: the new point is shifted 2 * margin so
                    // it lands past the old point's side, and the old point is shifted the
                    // opposite way.
                    if ((trans.y < midY) != (fromPoint.y < midY)) {
                        //two points are divided by the midY
                        //add new points to show the divider is crossed!
                        if (trans.y < midY) {
                            inY = inY + 2 * margin;
                            outY = outY - 2 * margin;
                        } else {
                            inY = inY - 2 * margin;
                            outY = outY + 2 * margin;
                        }
                    }

                    // lineTo ends the current piece at the shifted copy of the new point, and
                    // moveTo starts a new subpath at the shifted copy of the old one, so no stroke
                    // is drawn straight across the screen.
                    path.lineTo(inX, inY);
                    path.moveTo(outX, outY);
                }
                path.lineTo(trans.x, trans.y);
                // The coordinates are copied because trans is toPoint, which the next conversion
                // overwrites; assigning the reference would make fromPoint follow each new point.
                fromPoint.x = trans.x;
                fromPoint.y = trans.y;
            }
        }
        canvas.drawPath(path, linePaint);


        String sBearing;
        // Both values use only the first and last entries, so the intermediate points shape the
        // line but not the label.
        double lengthNM = GeoMath.haversineNm(lats[0], lons[0], lats[20], lons[20]);
        double bearingDeg = GeoMath.rhumbBearing(lats[0], lons[0], lats[20], lons[20]);

        // Below 100 NM the distance keeps one decimal (12.34 gives 12.3), otherwise none (1234.6
        // gives 1,235 with a grouping separator); the bearing is rounded to a whole degree, so
        // 87.5 gives 88.
        if (lengthNM < 100)
            sBearing = Long.toString(Math.round(bearingDeg)) + "° - " + String.format("%1$,.1f", lengthNM) + " NM ";
        else
            sBearing = Long.toString(Math.round(bearingDeg)) + "° - " + String.format("%1$,.0f", lengthNM) + " NM ";

        // The label path repeats the conversion and split logic of the line, but into textPath, in
        // the point order chosen below.
        screenPoints = new ArrayList<Point>(21);
        // The text path is always built so the label reads upright: it runs in point order when
        // the start lies west of or level with the end, and is reversed otherwise, with the
        // arrows flipped to match.
        if (lons[0] <= lons[20]) {

            for (int i = 0; i < 21; i++) {
                screenPoints.add(new Point((int) (1E6 * lats[i]), (int) (1E6 * lons[i])));
                Point testPoint = screenPoints.get(i);
                mapProjection.toProjectedPixels(testPoint.x, testPoint.y, testPoint);
            }

            firstPoint = screenPoints.get(0);
            Point firstPointTransl = mapProjection.toPixelsFromProjected(firstPoint, fromPoint);
            textPath.rewind();
            textPath.moveTo(firstPointTransl.x, firstPointTransl.y);
            for (int i = 0; i < 21; i++) {
                Point point = screenPoints.get(i);
                Point trans = mapView.getProjection().toPixelsFromProjected(point, toPoint);
                if ((Math.abs(trans.x - fromPoint.x) + Math.abs(trans.y - fromPoint.y)) > iTouchTolerance) {
                    if ((Math.abs(trans.x - fromPoint.x) > margin) || (trans.y < midY) != (fromPoint.y < midY)) {
                        //margin 距离大
                        int outX = fromPoint.x;
                        int outY = fromPoint.y;
                        int inX = trans.x;
                        int inY = trans.y;
                        if (Math.abs(inX - outX) > margin) {
                            //二点间距大，地图边界
                            if (trans.x < screenWidth / 2) {
                                inX = inX + 2 * margin;
                                outX = outX - 2 * margin;
                            } else {
                                inX = inX - 2 * margin;
                                outX = outX + 2 * margin;
                            }
                        }
                        if ((trans.y < midY) != (fromPoint.y < midY)) {
                            //two points are divided by the midY
                            //add new points to show the divider is crossed!
                            if (trans.y < midY) {
                                inY = inY + 2 * margin;
                                outY = outY - 2 * margin;
                            } else {
                                inY = inY - 2 * margin;
                                outY = outY + 2 * margin;
                            }
                        }

                        textPath.lineTo(inX, inY);
                        textPath.moveTo(outX, outY);
                    }
                    textPath.lineTo(trans.x, trans.y);
                    fromPoint.x = trans.x;
                    fromPoint.y = trans.y;
                }
            }

            sBearing = sBearing + ">>";
            // The start is truncated to microdegrees just like the path points, so targetPoint
            // lands on the same position as the line's start vertex.
            int lat = (int) (1E6 * lats[0]);
            int lon = (int) (1E6 * lons[0]);
            routeGeo.setLatitude((double) lat / 1E6);
            routeGeo.setLongitude((double) lon / 1E6);
            // toPixels with a null argument returns a new Point, which replaces the one held in
            // targetPoint.
            targetPoint = mapProjection.toPixels(routeGeo, null);
            double distanceToTarget = Math.sqrt((targetPoint.y - originPoint.y) * (targetPoint.y - originPoint.y)
                    + (targetPoint.x - originPoint.x) * (targetPoint.x - originPoint.x));

            // Up to 70 px from originPoint no label is drawn; above 70 and up to 120 px only the
            // bearing and arrows are shown; beyond 120 px the distance is added. For example, 100
            // px shows only the bearing.
            if (!(distanceToTarget > 120.0)) {
                if (!(distanceToTarget > 70.0)) {
                    return;
                }
                sBearing = String.format("%1$,.0f", bearingDeg) + "° >>";
            }
            // An hOffset of 0 starts the text at the beginning of textPath, and the small negative
            // vOffset lifts it a fraction of a pixel off the line.
            canvas.drawTextOnPath(sBearing, textPath, 0, -0.025f, textPaint);
        } else {
            for (int i = 0; i < 21; i++) {
                // Indices run from 20 down to 0, so textPath begins at entry 20, the one with the
                // smaller longitude.
                screenPoints.add(new Point((int) (1E6 * lats[20 - i]), (int) (1E6 * lons[20 - i])));
                Point testPoint = screenPoints.get(i);
                mapProjection.toProjectedPixels(testPoint.x, testPoint.y, testPoint);
            }
            firstPoint = screenPoints.get(0);
            firstPointTrans = mapProjection.toPixelsFromProjected(firstPoint, fromPoint);
            textPath.rewind();
            textPath.moveTo(firstPointTrans.x, firstPointTrans.y);
            for (int i = 0; i < 21; i++) {
                Point point = screenPoints.get(i);
                Point trans = mapView.getProjection().toPixelsFromProjected(point, toPoint);
                if ((Math.abs(trans.x - fromPoint.x) + Math.abs(trans.y - fromPoint.y)) > iTouchTolerance) {
                    if ((Math.abs(trans.x - fromPoint.x) > margin) || (trans.y < midY) != (fromPoint.y < midY)) {
                        //margin 距离大
                        int outX = fromPoint.x;
                        int outY = fromPoint.y;
                        int inX = trans.x;
                        int inY = trans.y;
                        if (Math.abs(inX - outX) > margin) {
                            //二点间距大，地图边界
                            if (trans.x < screenWidth / 2) {
                                inX = inX + 2 * margin;
                                outX = outX - 2 * margin;
                            } else {
                                inX = inX - 2 * margin;
                                outX = outX + 2 * margin;
                            }
                        }
                        if ((trans.y < midY) != (fromPoint.y < midY)) {
                            //two points are divided by the midY
                            //add new points to show the divider is crossed!
                            if (trans.y < midY) {
                                inY = inY + 2 * margin;
                                outY = outY - 2 * margin;
                            } else {
                                inY = inY - 2 * margin;
                                outY = outY + 2 * margin;
                            }
                        }
                        textPath.lineTo(inX, inY);
                        textPath.moveTo(outX, outY);
                    }
                    textPath.lineTo(trans.x, trans.y);
                    fromPoint.x = trans.x;
                    fromPoint.y = trans.y;
                }
            }

            // In both branches the arrows point toward entry 20; here the text runs from entry 20
            // to entry 0, so they go on the left.
            sBearing = "<< " + sBearing;
            int lat = (int) (1E6 * lats[0]);
            int lon = (int) (1E6 * lons[0]);
            routeGeo.setLatitude((double) lat / 1E6);
            routeGeo.setLongitude((double) lon / 1E6);
            targetPoint = mapProjection.toPixels(routeGeo, null);
            double distanceToTarget = Math.sqrt((targetPoint.y - originPoint.y) * (targetPoint.y - originPoint.y)
                    + (targetPoint.x - originPoint.x) * (targetPoint.x - originPoint.x));

            if (!(distanceToTarget > 120.0)) {
                if (!(distanceToTarget > 70.0)) {
                    return;
                }
                sBearing = "<< " + String.format("%1$,.0f", bearingDeg) + "°";
            }
            canvas.drawTextOnPath(sBearing, textPath, 0, -0.025f, textPaint);
        }

    }
}
