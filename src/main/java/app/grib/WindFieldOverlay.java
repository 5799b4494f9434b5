/*
 * Paints a colored wind-speed field over an osmdroid map from a regular grid of samples. draw
 * works out the visible longitude and latitude span and picks a stride so that roughly drawLimit
 * cells are painted. Each visible cell becomes two color-blended triangles, with corner colors
 * from colorForWindSpeed and one alpha from alphaForWindSpeed. A second pass fills the cells that
 * join the last column to the first. onTouchEvent lowers drawLimit during a drag, giving a coarser
 * stride while the map moves.
 */
package app.grib;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

import org.osmdroid.views.MapView;

public class WindFieldOverlay extends Overlay {

    public Projection projection;
    public static final String TAG = "r1";

    /**
     * Degrees per counting cell; the constructor sets both to 1.0.
     */
    public double xStep, lonStep;
    public SharedPreferences prefs;
    public GeoPoint mapCenterGeo;
    public GeoPoint geoTopLeft;
    public GeoPoint geoBottomRight;
    public double[] values, coords;
    public final Paint paint = new Paint();
    /**
     * Compared with the visible cell count; draw paints nothing unless it exceeds 2.
     */
    public int sampleCount;
    public int columns;
    public int rows;
    public double scaleFactor;
    /**
     * Corners of the cell being drawn: the first digit is the row offset, the second the column
     * offset.
     */
    public double value00;
    public double value10;
    public double value01;
    public double value11;
    public int cellCount;
    public int cellsX;
    public int cellsY;
    /**
     * Target cell count per frame: 3000 normally, 1000 during a move gesture.
     */
    public int drawLimit;
    public double maxAlpha;
    public int sampleLon0;
    public int sampleLon1;
    public int sampleLat0;
    public int sampleLat1;
    /**
     * Written by colorForWindSpeed and kept between calls.
     */
    public int red;
    public int green;
    public int blue;

    public final float[] vertexPositions = new float[8];
    public final float[] vertexTexCoords = new float[8];
    public final int[] vertexColors = new int[8];
    /**
     * Triangles 0-1-3 and 1-2-3 cover the quad whose corners are 0 (A.x,A.y), 1 (A.x,B.y), 2
     * (B.x,B.y) and 3 (B.x,A.y).
     */
    public final short[] triangleIndices = {0, 1, 3, 1, 2, 3};

    public Matrix matrix = new Matrix();
    public Matrix inverseMatrix = new Matrix();
    public double bottomLat;
    public double rightX;
    public double topLat;
    public double leftX;
    public Point pointA;
    public Point pointB;
    public Path path;
    public GeoPoint scratchGeoA;
    public GeoPoint scratchGeoB;

    /**
     * columns and rows are the grid's column and row counts. values holds one sample per grid
     * point in row-major order, and coords holds interleaved lon/lat pairs laid out the same way.
     */
    public WindFieldOverlay(Context ctx, int columns, int rows, double[] values, double[] coords, int sampleCount, double scaleFactor, double maxAlpha) {
        super(ctx);
        this.coords = coords;
        this.values = values;
        this.sampleCount = sampleCount;
        this.columns = columns;
        this.rows = rows;
        this.scaleFactor = scaleFactor;
        this.maxAlpha = maxAlpha;
        prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

        path = new Path();
        path.setFillType(Path.FillType.EVEN_ODD);
        scratchGeoA = new GeoPoint(0, 0);
        scratchGeoB = new GeoPoint(0, 0);

        try {
            lonStep = 1.0;
            xStep = 1.0;
        }
        catch (ArrayIndexOutOfBoundsException e) {
            Log.e(TAG, "ArrayIndexOutOfBoundsException: "+e.getMessage(), e);
            return;
        }
        catch (NullPointerException e) {
            Log.e(TAG, "NullPointerException: "+e.getMessage(), e);
            return;
        }
        catch (java.lang.Exception e) {
            Log.e(TAG, "Exception: "+e.getMessage(), e);
            return;
        }
        drawLimit = 3000;
    }
    
    public static void setVertex(float[] vertices, int vertexIndex, float x, float y)
    {
        // Each vertex takes two slots: vertex 3 writes indices 6 and 7.
        final int indexPosition = vertexIndex * 2;
        vertices[indexPosition] = x;
        vertices[indexPosition + 1] = y;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event, MapView mapView) {
        int action = event.getAction();
        // Any action other than ACTION_MOVE, such as lifting the finger, restores the full target
        // for the next frame.
        switch (action) {
            case MotionEvent.ACTION_MOVE:
                // draw fewer samples while the map is being moved
                drawLimit = 1000;
                break;
            default:
                drawLimit = 3000;
                break;
        }
        // Returning false leaves the event to the map and the other overlays.
        return false;
    }

    public final int colorForWindSpeed(double windSpeed) {
        // Scaled by 3600/1852 and mapped onto 0..1020, capped at 1020; with scaleFactor 40, a
        // speed of 10 gives floor(19.44 × 25.5) = 495.
        int windSpeed2 = (int) Math.min(1020, Math.floor((windSpeed * 1.0 * 3600.0 / 1852.0 * 1020.0 / scaleFactor)));
        // Four 255-step bands: blue with rising green, green with falling blue, green with rising
        // red, red with falling green. 495 is in the second band, so blue is min(200, 15) = 15. A
        // negative value matches no band and reuses the previous channels.
        if (windSpeed2 >= 0 && windSpeed2 < 255) {
            red = 0;
            green = windSpeed2;
            blue = 200;
        } else if (windSpeed2 >= 255 && windSpeed2 < 510) {
            red = 0;
            green = 255;
            blue = Math.min(200, 510 - windSpeed2);
        } else if (windSpeed2 >= 510 && windSpeed2 < 765) {
            red = windSpeed2 - 510;
            green = 255;
            blue = 0;
        } else if (windSpeed2 >= 765 && windSpeed2 <= 1020) {
            red = 255;
            green = 1020 - windSpeed2;
            blue = 0;
        }
        // Alpha 250 plus the channels as #AARRGGBB; the 495 example gives #fa00ff0f.
        String resultColor = String.format("#%02x%02x%02x%02x", 250, red, green, blue);

        return Color.parseColor(resultColor);  // this will be int
    }

    public final int alphaForWindSpeed(double scaleFactor, double maxAlpha, double value00, double value10, double value01, double value11) {
        // Mean of the four corners times 3600/1852 and maxAlpha/scaleFactor, capped at maxAlpha
        // and truncated: maxAlpha 200, scaleFactor 40 and a mean of 10 give 97.
        return (int) Math.min(maxAlpha, (maxAlpha / scaleFactor) * ((value00 + value10 + value01 + value11)/4.0 * 3600.0 / 1852.0));
    }


    @Override
    public void draw(Canvas canvas, MapView map, boolean shadow) {
        if (shadow)
            return; // draw only on osmdroid Canvas
        if (!prefs.getBoolean("display_grib", true))
            return;
        if (!prefs.getBoolean("display_wind", true))
            return;
        // Drawn only when monochrome_windbarbs is on; it defaults to off.
        if (!prefs.getBoolean("monochrome_windbarbs", false))
            return;
        if (values == null)
            return;

        boolean skipped;

        projection = map.getProjection();

        if (sampleCount > 2) {
            geoTopLeft = (GeoPoint) projection.fromPixels(0, 0);
            geoBottomRight = (GeoPoint) projection.fromPixels(map.getWidth() - 1, map.getHeight() - 1);
            mapCenterGeo = (GeoPoint) map.getMapCenter();
            // With the left edge near -180 and the center west of 0, the left edge becomes the
            // right edge mirrored about the center plus 360: center -170 and right -150 give left
            // 170.
            if (mapCenterGeo.getLongitude() < 0 && Math.abs(geoTopLeft.getLongitude() + 180) < 1.0) {
                geoTopLeft.setLongitude((2 * mapCenterGeo.getLongitude()) + 360.0 - geoBottomRight.getLongitude());
            }
            // Mirror case: center 170 and left 150 give right -170.
            if (mapCenterGeo.getLongitude() > 0 && Math.abs(geoBottomRight.getLongitude() - 180) < 1.0) {
                geoBottomRight.setLongitude((2 * mapCenterGeo.getLongitude()) - 360.0 - geoTopLeft.getLongitude());
            }

            topLat = geoTopLeft.getLatitude();
            leftX = GeoMath.normalizeDegrees360(geoTopLeft.getLongitude());
            bottomLat = geoBottomRight.getLatitude();
            rightX = GeoMath.normalizeDegrees360(geoBottomRight.getLongitude());

            // With both steps at 1.0, cellsX counts degrees of latitude and cellsY degrees of
            // longitude across the view.
            cellsX = (int) (Math.abs(topLat - bottomLat) / lonStep);
            cellsY = (int) (Math.abs(leftX - rightX) / xStep);
            // leftX above rightX means the view spans the wrap point: left 350 and right 10 give
            // |350 - 360 - 10| = 20.
            if (leftX > rightX)
                cellsY = (int) (Math.abs(leftX - 360 - rightX) / xStep);
            cellCount = cellsX * cellsY;

            int limitTo = drawLimit;
            int elemCount = Math.min(sampleCount, cellCount);
            // Integer division truncates before the square root: 65160 cells with limit 3000 give
            // 21 and a stride of 5, with limit 1000 they give 65 and a stride of 9, and fewer
            // cells than the limit give a stride of 1.
            double denom = elemCount / limitTo;
            double countDiv = Math.sqrt(denom);

            try {
                int skpBy = (int) (countDiv + 1);

                // Stops a stride short of the end so iy + skpBy and ix + skpBy stay valid indices.
                for (int iy = 0; iy < rows - skpBy; iy += skpBy) {
                    for (int ix = 0; ix < columns - skpBy; ix += skpBy) {

                        // Longitudes come from row 0 and latitudes from column 0, so the grid is
                        // taken as regular; the casts truncate to whole degrees.
                        sampleLon0 = (int) coords[ix * 2];
                        sampleLon1 = (int) coords[(ix + skpBy) * 2];
                        sampleLat0 = (int) coords[iy * 2 * columns + 1];
                        sampleLat1 = (int) coords[(iy + skpBy) * 2 * columns + 1];

                        // Skip sample if out of view

                        if (sampleLat1 < bottomLat-1 || sampleLat0 > topLat+1 || (sampleLon1 < leftX-1 || sampleLon0 > rightX+1 ) &&
                                !(leftX > rightX && sampleLon0 <= rightX && sampleLon1 <= skpBy + rightX) &&
                                !(leftX > rightX && sampleLon0 >= leftX - skpBy)) {
                            // && binds tighter than ||, so a cell is skipped when it lies wholly
                            // above or below the view (1° margin), or lies outside it sideways
                            // with neither wrap exception holding; the exceptions apply only when
                            // the view spans the wrap point.
                            skipped = true;
                        } else {
                            skipped = false;
                        }

                        if (!skipped) {
                            // Corners are taken one row and one column from (iy, ix), row-major.
                            value00 =  values[iy * columns + ix]  ;
                            value01 =  values[iy * columns + ix + 1]  ;
                            value10 =  values[(iy + 1) * columns + ix]  ;
                            value11 =  values[(iy + 1) * columns + ix + 1]  ;

                            // Any corner above 1000 leaves the whole cell undrawn.
                            if(value00 > 1000|| value10 > 1000|| value01 > 1000|| value11 > 1000)
                                continue;
                            scratchGeoA.setLatitude(sampleLat0);
                            scratchGeoA.setLongitude(sampleLon0);
                            scratchGeoB.setLatitude(sampleLat1);
                            scratchGeoB.setLongitude(sampleLon1);

                            pointA = projection.toPixels(scratchGeoA, null);
                            pointB = projection.toPixels(scratchGeoB, null);

                            setVertex(vertexTexCoords, 0, pointA.x, pointA.y);
                            setVertex(vertexTexCoords, 1, pointA.x, pointB.y);
                            setVertex(vertexTexCoords, 2, pointB.x, pointB.y);
                            setVertex(vertexTexCoords, 3, pointB.x, pointA.y);

                            setVertex(vertexPositions, 0, pointA.x, pointA.y);
                            setVertex(vertexPositions, 1, pointA.x, pointB.y);
                            setVertex(vertexPositions, 2, pointB.x, pointB.y);
                            setVertex(vertexPositions, 3, pointB.x, pointA.y);

                            //Color for 4 corners
                            vertexColors[0] = colorForWindSpeed(value00);
                            // Colors follow vertex corners: vertex 1 is (lon0, lat1), row iy+1,
                            // hence value10.
                            vertexColors[1] = colorForWindSpeed(value10);
                            vertexColors[2] = colorForWindSpeed(value11);
                            vertexColors[3] = colorForWindSpeed(value01);

                            paint.setAlpha(alphaForWindSpeed(scaleFactor, maxAlpha, value00, value10, value01, value11));

                            matrix.invert(inverseMatrix);

                            // save and restore keep the concatenated matrix from affecting later
                            // drawing on this canvas.
                            canvas.save();
                            canvas.concat(matrix);
                            // vertexCount counts floats, so 8 means four x,y vertices; colors
                            // blend across each of the two triangles.
                            canvas.drawVertices(Canvas.VertexMode.TRIANGLES, vertexPositions.length, vertexPositions, 0, vertexTexCoords, 0, vertexColors, 0, triangleIndices, 0, triangleIndices.length, paint);
                            canvas.restore();
                        }
                    }
                }
                // cells joining the last column to the first one
                for (int iy = 0; iy < rows - skpBy; iy += skpBy) {

                    // The join cell runs from column columns - skpBy to column skpBy - 1, which is
                    // column 0 at stride 1.
                    sampleLon0 = (int) (coords[(columns - skpBy) * 2]);
                    sampleLon1 = (int) (coords[(1) * skpBy * 2 - 2]);
                    sampleLat0 = (int) (coords[iy * 2 * columns + 1] * 1.0);
                    sampleLat1 = (int) (coords[(iy + skpBy) * 2 * columns + 1] * 1.0);

                    // Only latitude culling applies to join cells.
                    if (sampleLat1 < bottomLat-1 || sampleLat0 > topLat+1)
                        continue;

                    // Left corners from column columns - skpBy, right corners from column 0.
                    value00 = values[iy * columns + columns - skpBy];
                    value01 = values[iy * columns];
                    value10 = values[(iy + 1) * columns + columns - skpBy];
                    value11 = values[(iy + 1) * columns];

                    if (value00 > 1000 || value10 > 1000 || value01 > 1000 || value11 > 1000)
                        continue;

                    scratchGeoA.setLatitude(sampleLat0);
                    scratchGeoA.setLongitude(sampleLon0);
                    scratchGeoB.setLatitude(sampleLat1);
                    scratchGeoB.setLongitude(sampleLon1);

                    pointA = projection.toPixels(scratchGeoA, null);
                    pointB = projection.toPixels(scratchGeoB, null);

                    setVertex(vertexTexCoords, 0, pointA.x, pointA.y);
                    setVertex(vertexTexCoords, 1, pointA.x, pointB.y);
                    setVertex(vertexTexCoords, 2, pointB.x, pointB.y);
                    setVertex(vertexTexCoords, 3, pointB.x, pointA.y);

                    setVertex(vertexPositions, 0, pointA.x, pointA.y);
                    setVertex(vertexPositions, 1, pointA.x, pointB.y);
                    setVertex(vertexPositions, 2, pointB.x, pointB.y);
                    setVertex(vertexPositions, 3, pointB.x, pointA.y);

                    //Color for 4 corners
                    vertexColors[0] = colorForWindSpeed(value00);
                    vertexColors[1] = colorForWindSpeed(value10);
                    vertexColors[2] = colorForWindSpeed(value11);
                    vertexColors[3] = colorForWindSpeed(value01);

                    paint.setAlpha(alphaForWindSpeed(scaleFactor, maxAlpha, value00, value10, value01, value11));

                    matrix.invert(inverseMatrix);

                    canvas.save();
                    canvas.concat(matrix);
                    canvas.drawVertices(Canvas.VertexMode.TRIANGLES, vertexPositions.length, vertexPositions, 0, vertexTexCoords, 0, vertexColors, 0, triangleIndices, 0, triangleIndices.length, paint);
                    canvas.restore();

                }
            }
            catch (ArrayIndexOutOfBoundsException e) {
                // An index past the end of values or coords ends the rest of this frame.
                Log.e(TAG, "ArrayIndexOutOfBoundsException: "+e.getMessage(), e);
            }
        }
    }
}
