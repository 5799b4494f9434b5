/*
 * Draws isobars and the lowest and highest pressure values of a pressure grid as an osmdroid map
 * overlay. The constructor scans the grid for its extremes, picks contour levels spaced around
 * 1013, and runs a marching-squares pass per level that collects two-point IsobarLine segments in
 * ascending level order. On each draw the overlay first refreshes the zoom-dependent wrap width,
 * seam row and screen width, then has every line append itself to one shared Path, stroking that
 * Path once per level with a colour from applyPaintStyle. Each line projects its points once and
 * caches them, converts them to screen pixels every frame, and splits segments that jump across
 * the map's wrap seam.
 */
package app.grib;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.renrerix.SailGribApp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import microsoft.mappoint.TileSystem;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

import org.osmdroid.views.MapView;

public class PressureOverlay extends Overlay {

    public static final String TAG = "f1";

    /**
     * One isobar segment at a single level; every line built by traceIsobar holds exactly two
     * points, and draw only appends to the enclosing overlay's path, leaving the stroke to the
     * caller.
     */
    public class IsobarLine {
        /**
         * Level in hPa as passed by traceIsobar; the overlay's draw uses it both to group lines
         * and to choose a colour.
         */
        public double pressure = 0.0;
        public int[][] coords = new int[0][2];
        /**
         * Holds latitude E6 in x and longitude E6 in y until the first draw overwrites them in
         * place with projected pixels.
         */
        public ArrayList<Point> screenPoints = new ArrayList<>();
        /**
         * True once screenPoints hold projected pixels; setPoints clears it so replaced points get
         * projected again.
         */
        public boolean projected = false;

        /**
         * Reads the coordinates out of the GeoPoints at call time, so callers can keep reusing the
         * same GeoPoint objects for the next segment without changing this line.
         */
        public void setPoints(List<GeoPoint> points, double pressure) {
            final int pc = points.size();
            this.coords = new int[pc][2];
            this.screenPoints = new ArrayList<>(pc);
            int offset = 0;
            for (GeoPoint geoPoint : points) {
                coords[offset][0] = geoPoint.getLatitudeE6();
                coords[offset][1] = geoPoint.getLongitudeE6();

                // Latitude goes in x and longitude in y because draw hands x and y to
                // toProjectedPixels in that order.
                screenPoints.add(new Point(geoPoint.getLatitudeE6(), geoPoint.getLongitudeE6()));
                offset++;
            }

            this.projected = false;
            this.pressure = pressure;
        }

        /**
         * The enclosing draw must set wrapDistance, centerY and screenWidth before calling this
         * and stroke the path afterwards; a line with fewer than two points adds nothing.
         */
        public void draw(MapView osmv, Projection pj) {
            final int pointCount = screenPoints.size();
            if (pointCount < 2) return;
            // Projection runs once and is cached in screenPoints; later frames only do the
            // conversion from projected to screen pixels.
            if (!projected) {
                for (int i = 0; i < pointCount; i++) {
                    Point pt = screenPoints.get(i);
                    pj.toProjectedPixels(pt.x, pt.y, pt);
                }
                projected = true;
            }
            // previous is scratchPointA itself, so the updates at the end of the loop move the
            // reference point for the next comparison.
            Point previous = pj.toPixelsFromProjected(screenPoints.get(0), scratchPointA);
            path.moveTo(previous.x, previous.y);
            // The loop starts at 0, so the first point is compared with itself, falls under the
            // 1-pixel test below and is skipped.
            for (int i = 0; i < pointCount; i++) {
                Point current = screenPoints.get(i);
                Point out = osmv.getProjection().toPixelsFromProjected(current, scratchPointB);

                // Provide a safe margin for pixel rounding etc
                if (Math.abs(out.x - previous.x) + Math.abs(out.y - previous.y) <= 1) continue;

                // A vertical jump of more than half the world map is dropped without drawing
                // anything.
                if (Math.abs(out.y - previous.y) > wrapDistance) continue;

                // A horizontal jump of more than half the map width, or a step from one side of
                // centerY to the other, is treated as crossing the map's wrap seam.
                if (Math.abs(out.x - previous.x) > wrapDistance || (out.y >= centerY) != (previous.y >= centerY)) {
                    // Mercator wrap
                    int x1 = previous.x;
                    int y1 = previous.y;
                    int x2 = out.x;
                    int y2 = out.y;
                    // Example at zoom 1: the map is 512 px, so wrapDistance is 256; previous.x 500
                    // and out.x 10 on a 1080-px screen give x2 = 522 and x1 = -12, so the path
                    // runs off the right edge to 522, restarts at -12 and reaches 10 from the
                    // left.
                    if (Math.abs(x2 - x1) > wrapDistance) {
                        // The half of the screen holding out decides which copy of the map each of
                        // the two stubs is drawn into.
                        if (out.x < screenWidth / 2) {
                            x2 += 2 * wrapDistance;
                            x1 -= 2 * wrapDistance;
                        } else {
                            x2 -= 2 * wrapDistance;
                            x1 += 2 * wrapDistance;
                        }
                    }
                    // The same split for the vertical seam, shifting y by the full map height
                    // instead of x.
                    if ((out.y >= centerY) != (previous.y >= centerY)) {
                        if (out.y >= centerY) {
                            y2 -= 2 * wrapDistance;
                            y1 += 2 * wrapDistance;
                        } else {
                            y2 += 2 * wrapDistance;
                            y1 -= 2 * wrapDistance;
                        }
                    }
                    // Stub from previous toward the shifted copy of out, then a jump to the
                    // shifted copy of previous, so the lineTo below finishes the segment on the
                    // other side of the seam.
                    path.lineTo(x2, y2);
                    path.moveTo(x1, y1);
                }
                path.lineTo(out.x, out.y);
                // Only drawn points advance previous; skipped points leave it where it was, so
                // several tiny steps add up until they exceed 1 pixel.
                previous.x = out.x;
                previous.y = out.y;
            }

            path.close();
        }
    }

    /**
     * Copy of the constructor argument; the constructor's own pointCount > 2 test is what decides
     * whether isobars are traced.
     */
    public int pointCount;

    /**
     * Raw grid extremes; they are divided by 100 wherever they are compared with 1013 or shown as
     * labels.
     */
    public double min, max;
    public Paint textPaint;
    /**
     * Any stroke width or colour set here is replaced by applyPaintStyle before each drawPath.
     */
    public Paint strokePaint;

    /**
     * pressure is read as a row-major grid, and coords as coordinate pairs in degrees.
     * Tracing happens only when pointCount > 2. Otherwise only the min and max labels are set.
     */
    public PressureOverlay(Context context, int columns, int rows, float[] pressure, double[] coords, int pointCount) {
        super(context);

        // Scales the label text size chosen in draw.
        density = context.getResources().getDisplayMetrics().density;

        this.pointCount = pointCount;
        this.currentLine = new IsobarLine();
        this.lines = new ArrayList<>();
        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(1);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setStyle(Paint.Style.FILL);

        textPaint.setStrokeWidth(4);
        textPaint.setTextAlign(Paint.Align.CENTER);

        path = new Path();

        // Scratch GeoPoints reused by traceIsobar for every segment; setPoints copies their
        // values, so each line keeps its own coordinates.
        this.segmentStart = new GeoPoint(0, 0);
        this.segmentEnd = new GeoPoint(0, 0);
        this.pointA = new GeoPoint(0, 0);
        this.pointB = new GeoPoint(0, 0);

        // Read on every draw for the visibility switches and the satellite colour scheme.
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // An empty pressure array throws here, outside the try block, so construction fails.
        min = pressure[0];
        max = pressure[0];

        int maxIndex = 0;
        int minIndex = 0;

        // Values of 200000 or more are never taken as the maximum.
        for (int i = 0; i < pressure.length; i++) {
            if (pressure[i] < min) {
                min = pressure[i];
                minIndex = i;
            }
            // Strict comparisons keep the first index when the lowest or highest value repeats.
            if (pressure[i] > max && pressure[i] < 200000.0f) {
                max = pressure[i];
                maxIndex = i;
            }
        }

        try {
            // coords holds one pair per grid value, so value i's pair starts at 2 * i; the second
            // entry goes to minX and maxX, which draw passes as latitude, and the first to minY
            // and maxY, passed as longitude. Multiplying by 1e6 and truncating gives E6 integers,
            // e.g. 45.5 becomes 45500000.
            minX = (int) (coords[2 * minIndex + 1] * 1e6);
            minY = (int) (coords[2 * minIndex + 0] * 1e6);
            maxX = (int) (coords[2 * maxIndex + 1] * 1e6);
            maxY = (int) (coords[2 * maxIndex + 0] * 1e6);

            if (pointCount > 2) {
                int increment = 4;

                int slots = 1;
                // Spacing is 4 hPa unless the whole range is under 4 hPa, e.g. 1010.0 to 1012.5
                // gives floor(0.625) = 0 and spacing 1.
                if (Math.floor((max / 100 - min / 100) / 4) == 0) {
                    increment = 1;
                }

                // Levels are counted outward from 1013, so 1013 is always one of them. Example:
                // min 99800 and max 102400 give spacing 4, negcount floor(15 / 4) + 1 = 4,
                // poscount floor(11 / 4) + 1 = 3, slots 7 and startlevel 997.
                int negcount = (int) Math.max(0, Math.floor((1013 - min / 100) / increment) + 1);
                int poscount = (int) Math.max(1, Math.floor((max / 100 - 1013) / increment) + 1);
                slots = negcount + poscount;
                double startlevel = 1013 - negcount * increment;

                // Runs after the label coordinates are read, so the labels keep any original 360
                // value; the caller's array is changed in place.
                for (int i = 0; i < coords.length; i++) {
                    if (coords[i] == 360.0) coords[i] = 0.0;
                }

                // Levels are traced in ascending order. That keeps every line of one level next to
                // each other in lines, which the grouping in draw relies on.
                for (int i = 0; i <= slots; i++) {
                    // With i running up to slots inclusive, the example traces 8 levels, 997 to
                    // 1025 in steps of 4, the last one above the maximum.
                    traceIsobar(columns, rows, startlevel + increment * i, coords, pressure);
                }
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            // An index error in the label lookups skips tracing entirely, so lines stays empty and
            // draw shows only the labels.
            Log.e(TAG, "" + e.getMessage());
        }
    }

    public float density;

    /**
     * Positions of the lowest and highest values as E6 integers; draw passes each X as latitude
     * and each Y as longitude.
     */
    public int minX;
    public int minY;
    public int maxX;
    public int maxY;
    public SharedPreferences prefs;
    /**
     * All segments of all levels in ascending level order; draw strokes one run of equal pressure
     * at a time.
     */
    public ArrayList<IsobarLine> lines;

    public IsobarLine currentLine;

    /**
     * Divides raw grid values before they are compared with levels, e.g. 101300 / 100 = 1013.
     */
    public double pressureScale = 100;
    /**
     * Output points reused by projection calls; scratchPointA also serves as the previous point in
     * IsobarLine.draw and is reused again for the labels once the lines are done.
     */
    public final Point scratchPointA = new Point();
    public final Point scratchPointB = new Point();

    /**
     * Looked up again on every draw to get the current screen width.
     */
    public Display display;
    public Point screenSize;
    public WindowManager windowManager;
    /**
     * Recomputed by draw before any line draws; IsobarLine.draw reads these three for seam
     * detection.
     */
    public int centerY;
    public int wrapDistance;
    public int screenWidth;
    /**
     * Shared by all IsobarLine draws; between rewinds it holds the segments of one pressure level
     * only.
     */
    public final Path path;
    public GeoPoint segmentStart;
    public GeoPoint segmentEnd;
    public GeoPoint pointA;
    public GeoPoint pointB;

    @Override
    public void draw(Canvas canvas, MapView osmv, boolean shadow) {
        // Only the non-shadow pass paints; both preferences default to shown.
        if (shadow) return;
        if ((lines == null)) return;
        if (!prefs.getBoolean("display_grib", true)) return;
        if (!prefs.getBoolean("display_pressure", true)) return;

        Projection projection = osmv.getProjection();
        path.rewind();

        // Full world width in pixels at this zoom; half of it is the jump beyond which
        // IsobarLine.draw treats a step as crossing the seam.
        final int tilesize = TileSystem.MapSize(projection.getZoomLevel());
        wrapDistance = tilesize / 2;

        // Screen row of the Mercator pixel whose y equals the full map size, used by the lines as
        // the vertical seam.
        Point center = projection.toPixelsFromMercator(0, 2 * wrapDistance, null);
        centerY = center.y;

        // Screen width comes from the app context's default display; IsobarLine.draw compares
        // against half of it.
        windowManager = (WindowManager) SailGribApp.context.getSystemService(Context.WINDOW_SERVICE);
        display = windowManager.getDefaultDisplay();
        screenSize = new Point();
        display.getSize(screenSize);
        screenWidth = screenSize.x;

        try {
            // Lines arrive grouped by level, so the path is stroked whenever the level changes:
            // the pending group is styled with its own level cl before drawPath, then the path is
            // cleared for the next level.
            if (lines.size() > 0) {
                double cl = lines.get(0).pressure;
                applyPaintStyle(cl, strokePaint);
                for (final IsobarLine line : lines) {
                    if (line.pressure != cl) {
                        applyPaintStyle(cl, strokePaint);
                        canvas.drawPath(path, strokePaint);
                        path.rewind();
                        cl = line.pressure;
                    }
                    line.draw(osmv, projection);
                }
                // The last group is stroked after the loop because no level change follows it.
                applyPaintStyle(cl, strokePaint);
                canvas.drawPath(path, strokePaint);
            }
        } catch (IndexOutOfBoundsException e) {
            Log.e("PressureMapOverlay", "IndexOutOfBoundsException: " + e.getMessage());
        }

        // Labels grow at zooms above 13.
        if (osmv.getZoomLevel() <= 13) {
            textPaint.setTextSize(30.5f * density);
        } else {
            textPaint.setTextSize(40.5f * density);
        }

        // minX goes in as latitude and minY as longitude, matching how the constructor filled
        // them.
        GeoPoint p = new GeoPoint((int) minX, (int) minY);

        // Label colour follows the same 1013 rule as the isobars, e.g. a minimum of 99850 gives
        // 998.5, below 1013, so blue (cyan in satellite view) and the text 998 after truncation.
        applyPaintStyle((this.min / 100), textPaint);
        Point position = new Point(p.getLatitudeE6(), p.getLongitudeE6());
        // Unlike the lines, label positions are projected afresh on every frame.
        projection.toProjectedPixels(position.x, position.y, position);
        position = projection.toPixelsFromProjected(position, scratchPointA);
        canvas.drawText("" + (int) (this.min / 100), position.x, position.y, textPaint);

        p = new GeoPoint((int) maxX, (int) maxY);
        applyPaintStyle((this.max) / 100, textPaint);
        position = new Point(p.getLatitudeE6(), p.getLongitudeE6());
        projection.toProjectedPixels(position.x, position.y, position);
        position = projection.toPixelsFromProjected(position, scratchPointA);
        canvas.drawText("" + (int) (this.max / 100), position.x, position.y, textPaint);

    }

    /**
     * Colours by comparison with 1013 hPa: below, equal and above, with only exactly 1013 drawn at
     * width 4. Levels from the constructor are whole numbers built from 1013, so that level
     * matches exactly. A NaN value matches no branch and leaves the paint unchanged.
     */
    public final void applyPaintStyle(double p, Paint paint) {
        // Satellite view swaps the low and the 1013 colours for lighter ones; above 1013 stays red
        // in both schemes.
        if (prefs.getBoolean("satellite_view", false)) {
            if (p < (1013)) {
                paint.setStrokeWidth(2);
                paint.setColor(Color.rgb(51, 255, 255));
            } else if (p == (1013)) {
                paint.setStrokeWidth(4);
                paint.setColor(Color.rgb(255, 255, 255));
            } else if (p > (1013)) {
                paint.setStrokeWidth(2);
                paint.setColor(Color.rgb(255, 0, 0));
            }
        } else {
            if (p < (1013)) {
                paint.setStrokeWidth(2);
                paint.setColor(Color.rgb(0, 0, 255));
            } else if (p == (1013)) {
                paint.setStrokeWidth(4);
                paint.setColor(Color.rgb(0, 0, 0));
            } else if (p > (1013)) {
                paint.setStrokeWidth(2);
                paint.setColor(Color.rgb(255, 0, 0));
            }
        }
    }

    /**
     * Marching squares over a grid of columns by rows. Each cell adds 0, 1 or 2
     * two-point lines at level to lines. Cells crossed on 1 or 3 edges add nothing.
     */
    public final void traceIsobar(int columns, int rows, double level, double[] coords, float[] pressure) {
        int deltaX1;
        int deltaX2;
        int deltaX3;
        int deltaX4;
        int deltaY1;
        int deltaY2;
        int deltaY3;
        int deltaY4;
        double p1;
        double p2;
        double p3;
        double p4;
        int X1;
        int X2;
        int Y1;
        int Y2;
        double dp1;
        double dp2;
        double dp3;
        double dp4;
        double tolerance = 3.1415926535897933e-06;
        // Shifted slightly below the level so grid values equal to the level count as above it
        double threshold = level - tolerance;
        currentLine = new IsobarLine();

        int side1;
        int side2;
        int side3;
        int side4;
        int quadsides;

        // Crossing points keep their last values from one cell to the next
        deltaX1 = deltaX2 = deltaX3 = deltaX4 = 0;
        deltaY1 = deltaY2 = deltaY3 = deltaY4 = 0;
        // Cells are visited row by row; a grid of c columns and r rows has (c - 1) * (r - 1)
        // cells.
        for (int j = 0; j < rows - 1; j++) {
            for (int i = 0; i < columns - 1; i++) {
                /*
                 *   p1 (i, j) ------ edge 2 ------ p2 (i+1, j)
                 *       |                              |
                 *     edge 3                         edge 4
                 *       |                              |
                 *   p3 (i, j+1) ---- edge 1 ------ p4 (i+1, j+1)
                 */

                try {
                    // Longitudes come from the first grid row, latitudes from the first grid column
                    X1 = (int) (coords[i * 2] * 1e6);
                    X2 = (int) (coords[(i + 1) * 2] * 1e6);
                    // Row j's latitude is the second entry of the pair at index j * columns, the
                    // first value of that row.
                    Y1 = (int) (coords[(j * 2 * columns) + 1] * 1e6);
                    Y2 = (int) (coords[((j + 1) * 2 * columns) + 1] * 1e6);

                    // A cell with both edges at or east of 180 degrees moves to the western range,
                    // e.g. 190 becomes -170; a cell from 179 to 181 is left unchanged.
                    if ((X1 >= 180000000) && (X2 >= 180000000)) {
                        X1 -= 360000000;
                        X2 -= 360000000;
                    }

                    p1 = pressure[j * columns + i] / pressureScale;
                    p2 = pressure[j * columns + (i + 1)] / pressureScale;
                    p3 = pressure[(j + 1) * columns + i] / pressureScale;
                    p4 = pressure[(j + 1) * columns + (i + 1)] / pressureScale;

                    //Calculate the difference from the level
                    dp1 = p1 - threshold;
                    dp2 = p2 - threshold;
                    dp3 = p3 - threshold;
                    dp4 = p4 - threshold;

                    // A cell lying entirely above or entirely below the level has no crossing.
                    if ((dp1 > 0 && dp2 > 0 && dp3 > 0 && dp4 > 0) || (dp1 < 0 && dp2 < 0 && dp3 < 0 && dp4 < 0)) {
                        continue;
                    }

                    // A product of zero or less means the two corners lie on different sides or
                    // one sits on the threshold, so the edge counts as crossed.
                    if (dp3 * dp4 > 0) {
                        side1 = 0;
                    } else {
                        // Linear interpolation along the bottom edge from X2 toward X1: with X1 0,
                        // X2 1000000, p3 1010, p4 1014 and threshold about 1012, deltaX1 = (1012 -
                        // 1014) * (-1000000 / -4) + 1000000 = 500000, half a degree.
                        deltaX1 = (int) ((threshold - p4) * ((X1 - X2) / (p3 - p4)) + X2);
                        deltaY1 = Y2;
                        side1 = 1;
                    }

                    if (dp1 * dp2 > 0) {
                        side2 = 0;
                    } else {
                        // Top edge, using the same interpolation between p1 and p2.
                        deltaX2 = (int) ((threshold - p2) * ((X1 - X2) / (p1 - p2)) + X2);
                        side2 = 1;
                        deltaY2 = Y1;
                    }

                    // Side edges also need neither corner equal to the threshold, which keeps the
                    // divisor p1 - p3 nonzero.
                    if (!(dp1 * dp3 > 0) && p1 != threshold && p3 != threshold) {
                        // Interpolates latitude from Y2 toward Y1 in the same way as the bottom
                        // edge.
                        deltaY3 = (int) ((threshold - p3) * ((Y1 - Y2) / (p1 - p3)) + Y2);
                        deltaX3 = X1;
                        side3 = 1;
                    } else {
                        side3 = 0;
                    }

                    if (!(dp2 * dp4 > 0) && p2 != threshold && p4 != threshold) {
                        deltaY4 = (int) ((threshold - p4) * ((Y1 - Y2) / (p2 - p4)) + Y2);
                        deltaX4 = X2;
                        side4 = 1;
                    } else {
                        side4 = 0;
                    }

                    quadsides = side1 + side2 + side3 + side4;
                    if (quadsides == 4) {
                        // Saddle cell: two separate segments, paired by the cell average
                        double cp = (p1 + p2 + p3 + p4) / 4.0;
                        // A low average isolates the two high corners, each segment joining the
                        // two edges that meet at one of them; a high average isolates the two low
                        // corners instead. p1 >= p2 tells which diagonal is the high one.
                        if (cp <= threshold) {
                            if (p1 >= p2) {
                                segmentStart.setLatitude(deltaY3 / 1e6);
                                segmentStart.setLongitude(deltaX3 / 1e6);
                                segmentEnd.setLatitude(deltaY2 / 1e6);
                                segmentEnd.setLongitude(deltaX2 / 1e6);
                                currentLine = new IsobarLine();
                                currentLine.setPoints(Arrays.asList(new GeoPoint[]{segmentStart, segmentEnd}), level);
                                this.lines.add(currentLine);

                                pointA.setLatitude(deltaY1 / 1e6);
                                pointA.setLongitude(deltaX1 / 1e6);
                                pointB.setLatitude(deltaY4 / 1e6);
                                pointB.setLongitude(deltaX4 / 1e6);
                                currentLine = new IsobarLine();
                                currentLine.setPoints(Arrays.asList(new GeoPoint[]{pointA, pointB}), level);
                                this.lines.add(currentLine);
                            } else {
                                segmentStart.setLatitude(deltaY2 / 1e6);
                                segmentStart.setLongitude(deltaX2 / 1e6);
                                segmentEnd.setLatitude(deltaY4 / 1e6);
                                segmentEnd.setLongitude(deltaX4 / 1e6);
                                currentLine = new IsobarLine();
                                currentLine.setPoints(Arrays.asList(new GeoPoint[]{segmentStart, segmentEnd}), level);

                                this.lines.add(currentLine);
                                pointA.setLatitude(deltaY3 / 1e6);
                                pointA.setLongitude(deltaX3 / 1e6);
                                pointB.setLatitude(deltaY1 / 1e6);
                                pointB.setLongitude(deltaX1 / 1e6);
                                currentLine = new IsobarLine();
                                currentLine.setPoints(Arrays.asList(new GeoPoint[]{pointA, pointB}), level);
                                this.lines.add(currentLine);
                            }
                        } else {
                            if (p1 >= p2) {
                                segmentStart.setLatitude(deltaY2 / 1e6);
                                segmentStart.setLongitude(deltaX2 / 1e6);
                                segmentEnd.setLatitude(deltaY4 / 1e6);
                                segmentEnd.setLongitude(deltaX4 / 1e6);
                                currentLine = new IsobarLine();
                                currentLine.setPoints(Arrays.asList(new GeoPoint[]{segmentStart, segmentEnd}), level);
                                this.lines.add(currentLine);
                                pointA.setLatitude(deltaY3 / 1e6);
                                pointA.setLongitude(deltaX3 / 1e6);
                                pointB.setLatitude(deltaY1 / 1e6);
                                pointB.setLongitude(deltaX1 / 1e6);
                                currentLine = new IsobarLine();
                                currentLine.setPoints(Arrays.asList(new GeoPoint[]{pointA, pointB}), level);
                                this.lines.add(currentLine);
                            } else {
                                segmentStart.setLatitude(deltaY3 / 1e6);
                                segmentStart.setLongitude(deltaX3 / 1e6);
                                segmentEnd.setLatitude(deltaY2 / 1e6);
                                segmentEnd.setLongitude(deltaX2 / 1e6);
                                currentLine = new IsobarLine();
                                currentLine.setPoints(Arrays.asList(new GeoPoint[]{segmentStart, segmentEnd}), level);
                                this.lines.add(currentLine);
                                pointA.setLatitude(deltaY1 / 1e6);
                                pointA.setLongitude(deltaX1 / 1e6);
                                pointB.setLatitude(deltaY4 / 1e6);
                                pointB.setLongitude(deltaX4 / 1e6);
                                currentLine = new IsobarLine();
                                currentLine.setPoints(Arrays.asList(new GeoPoint[]{pointA, pointB}), level);
                                this.lines.add(currentLine);
                            }
                        }
                    } else if (quadsides == 2) {
                        if (side1 + side2 == 2) {
                            segmentStart.setLatitude(deltaY1 / 1e6);
                            segmentStart.setLongitude(deltaX1 / 1e6);
                            segmentEnd.setLatitude(deltaY2 / 1e6);
                            segmentEnd.setLongitude(deltaX2 / 1e6);
                            currentLine = new IsobarLine();
                            currentLine.setPoints(Arrays.asList(new GeoPoint[]{segmentStart, segmentEnd}), level);
                            lines.add(currentLine);
                        } else if (side1 + side4 == 2) {
                            segmentStart.setLatitude(deltaY1 / 1e6);
                            segmentStart.setLongitude(deltaX1 / 1e6);
                            segmentEnd.setLatitude(deltaY4 / 1e6);
                            segmentEnd.setLongitude(deltaX4 / 1e6);
                            currentLine = new IsobarLine();
                            currentLine.setPoints(Arrays.asList(new GeoPoint[]{segmentStart, segmentEnd}), level);
                            lines.add(currentLine);
                        } else if (side1 + side3 == 2) {
                            segmentStart.setLatitude(deltaY3 / 1e6);
                            segmentStart.setLongitude(deltaX3 / 1e6);
                            segmentEnd.setLatitude(deltaY1 / 1e6);
                            segmentEnd.setLongitude(deltaX1 / 1e6);
                            currentLine = new IsobarLine();
                            currentLine.setPoints(Arrays.asList(new GeoPoint[]{segmentStart, segmentEnd}), level);
                            lines.add(currentLine);
                        } else if (side3 + side2 == 2) {
                            segmentStart.setLatitude(deltaY3 / 1e6);
                            segmentStart.setLongitude(deltaX3 / 1e6);
                            segmentEnd.setLatitude(deltaY2 / 1e6);
                            segmentEnd.setLongitude(deltaX2 / 1e6);
                            currentLine = new IsobarLine();
                            currentLine.setPoints(Arrays.asList(new GeoPoint[]{segmentStart, segmentEnd}), level);
                            lines.add(currentLine);
                        } else if (side4 + side2 == 2) {
                            // Fresh GeoPoints are built here instead of the scratch ones; their
                            // constructor values are overwritten right away by the degree setters,
                            // so the result matches the other branches.
                            GeoPoint start = new GeoPoint(deltaY2, deltaX2);
                            GeoPoint end = new GeoPoint(deltaY4, deltaX4);
                            start.setLatitude(deltaY2 / 1e6);
                            start.setLongitude(deltaX2 / 1e6);
                            end.setLatitude(deltaY4 / 1e6);
                            end.setLongitude(deltaX4 / 1e6);
                            currentLine = new IsobarLine();
                            currentLine.setPoints(Arrays.asList(new GeoPoint[]{start, end}), level);
                            lines.add(currentLine);
                        } else if (side3 + side4 == 2) {
                            segmentStart.setLatitude(deltaY3 / 1e6);
                            segmentStart.setLongitude(deltaX3 / 1e6);
                            segmentEnd.setLatitude(deltaY4 / 1e6);
                            segmentEnd.setLongitude(deltaX4 / 1e6);
                            currentLine = new IsobarLine();
                            currentLine.setPoints(Arrays.asList(new GeoPoint[]{segmentStart, segmentEnd}), level);
                            lines.add(currentLine);
                        }
                    }

                } catch (ArrayIndexOutOfBoundsException e) {
                    // break leaves only the column loop, so tracing continues with the next row.
                    Log.e(TAG, "" + e.getMessage());
                    break;
                }
            }
        }
    }

}
