/*
 * Draws wind barbs on an osmdroid map for a GRIB grid. The coordinates array holds interleaved
 * longitude and latitude pairs in row-major order, with one direction and one speed per grid point
 * at the same index. Each frame, draw rereads display preferences and sizes barbs from the
 * on-screen distance between the first two grid points. It then finds the visible bounds with a
 * date-line adjustment, picks a sampling stride from the visible area, and calls drawWindBarb for
 * each sampled point inside the view. drawWindBarb colours the shared stroke paint by speed and
 * draws feathers through drawBarb and drawPennant, using the projection and barbLength that draw
 * set.
 */
package app.grib;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

import org.osmdroid.views.MapView;

public class WindBarbOverlay extends Overlay {
    public Context context;

    public int columns;
    public int rows;
    /**
     * Point i uses coordinates[2*i] as longitude and coordinates[2*i+1] as latitude, where i =
     * row*columns + column.
     */
    public double[] coordinates;
    /**
     * Radians, fed straight to sin and cos; 0 points up the screen and larger values turn
     * clockwise.
     */
    public double[] directions;
    /**
     * Converted to knots by *3600/1852, so they are read as metres per second.
     */
    public double[] speeds;
    /**
     * Starts at 100, but draw recomputes it every frame before any barb is drawn.
     */
    public int barbLength = 100;
    public GeoPoint gridStart;
    public GeoPoint gridEnd;
    /**
     * draw skips all drawing when this is 2 or less; otherwise it caps the area used to choose the
     * stride.
     */
    public int maxPoints;
    /**
     * Microdegree copies of the first two grid points; endLon actually holds coordinates[3], the
     * second point's latitude, and endLat holds coordinates[2], its longitude.
     */
    public int startLat;
    public int startLon;
    public int endLon;
    public int endLat;

    public Paint strokePaint;
    public Paint fillPaint;

    public Point screenStart;
    public Point screenEnd;
    /**
     * Reused for every grid point; drawWindBarb projects it to pixels at once, before the next
     * point overwrites it.
     */
    public GeoPoint scratchPoint;
    public Path barbPath;

    /**
     * Set in draw and read by drawWindBarb, so drawWindBarb relies on draw having fetched the
     * current projection.
     */
    public Projection projection;
    public SharedPreferences prefs;
    public int colorIndex;
    public boolean satelliteView;
    public boolean showWaveDirection;

    public GeoPoint mapCenter;
    public GeoPoint topLeft;
    public GeoPoint bottomRight;
    public int red;
    public int green;
    public int blue;
    /**
     * Per-barb scratch values, overwritten by drawWindBarb, drawBarb and drawPennant and
     * meaningful only during one of those calls.
     */
    public float flagTipX;
    public float flagTipY;
    public float flagBaseX;
    public float flagBaseY;
    public float lineStartX;
    public float lineStartY;
    public float lineEndX;
    public float lineEndY;
    /**
     * A field, so the half barb is placed at the slot left after the pennant and barb loops.
     */
    public int barbIndex;
    /**
     * Counts for one barb: pennants of 50 kn, full barbs of 10 kn after them, and a 0/1 flag for a
     * 5 kn half barb.
     */
    public int fullBarbs;
    public int halfBarbs;
    public int hasHalfBarb;
    public float circleRadius;
    public RectF barbBounds;
    public double flagAngle;
    public double featherOffsetX;
    public double featherOffsetY;
    public Point center;
    public float staffEndX;
    public float staffEndY;
    public float featherX;
    public float featherY;
    public double barbOffsetX;
    public double barbOffsetY;

    public WindBarbOverlay(Context context, int columns, int rows, double[] directions, double[] speeds, double[] coordinates, int maxPoints) {
        super(context);

        this.context = context;

        // Store grid dimensions and data arrays
        this.coordinates = coordinates;
        this.directions = directions;
        this.speeds = speeds;
        this.maxPoints = maxPoints;
        this.columns = columns;
        this.rows = rows;

        // Save grid bounds as geographic points, if valid
        gridStart = new GeoPoint(0, 0);
        gridEnd = new GeoPoint(0, 0);
        // With fewer than four values both points stay at 0,0, which makes the measured barb
        // length 0 in draw.
        if (coordinates.length >= 4) {
            startLat = (int) (coordinates[1] * 1000000.0);
            startLon = (int) (coordinates[0] * 1000000.0);
            endLon = (int) (coordinates[3] * 1000000.0);
            endLat = (int) (coordinates[2] * 1000000.0);
            gridStart = new GeoPoint(startLat, startLon);
            // GeoPoint takes latitude first, so the swapped names cancel out: gridEnd is the
            // second grid point, with latitude coordinates[3] and longitude coordinates[2].
            gridEnd = new GeoPoint(endLon, endLat);
        }

        // Allocate screen points
        screenStart = new Point(0, 0);
        screenEnd = new Point(0, 0);
        scratchPoint = new GeoPoint(0, 0);

        // Create drawing tools
        barbPath = new Path();
        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float scaledSize = 14.0f * metrics.density;
        fillPaint.setTextSize((int) scaledSize);
        fillPaint.setStrokeWidth(4);
        fillPaint.setTextAlign(Paint.Align.CENTER);

        // satelliteView is still false here because the preference is read below; draw sets this
        // colour again each frame.
        fillPaint.setColor(satelliteView ? Color.rgb(255, 255, 255) : Color.rgb(0, 0, 0));

        // Read user preferences from shared settings
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        satelliteView = prefs.getBoolean("satellite_view", false);
        showWaveDirection = prefs.getBoolean("display_wave_direction", true);

        // Without monochrome, strokePaint gets no colour here; drawWindBarb sets one per barb from
        // its speed.
        if (prefs.getBoolean("monochrome_windbarbs", false)) {
            strokePaint.setColor(satelliteView ? Color.rgb(255, 255, 255) : Color.rgb(0, 0, 0));
        }
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (shadow) {
            // Skip drawing in shadow layer
            return;
        }

        // Exit if zoomed out too far to be meaningful
        if (mapView.getZoomLevel() <= 2) {
            return;
        }

        //Hide if not displaying GRIB data
        if (!prefs.getBoolean("display_grib", true)) {
            return;
        }

        // Hide wind barbs if not displaying wind data
        if (!prefs.getBoolean("display_wind", true)) {
            return;
        }

        // Set stroke weight depending on zoom level
        if (mapView.getZoomLevel() < 7) {
            fillPaint.setStrokeWidth(2.0f);
        }
        else
        {
            fillPaint.setStrokeWidth(4.0f);
        }

        // Test if we're using monochrome mode in preferences
        boolean monochrome = prefs.getBoolean("monochrome_windbarbs", false);

        // Reread each frame so preference changes take effect without rebuilding the overlay.
        satelliteView = prefs.getBoolean("satellite_view", false);
        showWaveDirection = prefs.getBoolean("display_wave_direction", true);

        fillPaint.setColor(satelliteView ? Color.rgb(255, 255, 255) : Color.rgb(0, 0, 0));
        if (monochrome) {
            strokePaint.setColor(satelliteView ? Color.rgb(255, 255, 255) : Color.rgb(0, 0, 0));
        }

        projection = mapView.getProjection();
        if (maxPoints > 2){
            /// Get grid bounds in screen coordinates
            try {
                screenStart = projection.toPixels(gridStart, null);
                screenEnd = projection.toPixels(gridEnd, null);

                // Calculate pixel distance between grid cells for scaling barb length
                int pixelDistance = Math.abs(screenEnd.x - screenStart.x);
                barbLength = pixelDistance;
                // When both points share an x pixel, the y distance is used instead, and that
                // fallback is not clamped to 5..150.
                if (barbLength == 0) {
                    barbLength = Math.abs(screenEnd.y - screenStart.y);
                } else if (barbLength < 5) {
                    // Enforce minimum length
                    barbLength = 5;
                } else if (barbLength > 150) {
                    // Enforce maximum length
                    barbLength = 150;
                }

                // Set final stroke width
                if (mapView.getZoomLevel() >= 6) {
                    strokePaint.setStrokeWidth(6.0f);
                } else {
                    // Zoom 3, 4 and 5 give widths 3, 4 and 5, because zoom 2 and below returned
                    // earlier.
                    strokePaint.setStrokeWidth(Math.max(3, mapView.getZoomLevel()));
                }

                // Get map corners as geographic points
                topLeft = (GeoPoint) projection.fromPixels(0, 0);
                bottomRight = (GeoPoint) projection.fromPixels(mapView.getWidth() - 1, mapView.getHeight() - 1);

                // Adjust for crossing the date line
                mapCenter = (GeoPoint) mapView.getMapCenter();
                // Near -180 on the western side, the left edge is mirrored about the centre and
                // shifted by 360: centre -175 and right edge -165 give 2*(-175)+360+165 = 175.
                if (mapCenter.getLongitudeE6() < 0 && Math.abs(topLeft.getLongitudeE6() + 180000000) < 1000000) {
                    topLeft.setLongitude(mapCenter.getLongitude() * 2 + 360 - bottomRight.getLongitude());
                }
                // Eastern counterpart: centre 175 and left edge 165 give 350-360-165 = -175 for
                // the right edge.
                if (mapCenter.getLongitudeE6() > 0 && Math.abs(bottomRight.getLongitudeE6() - 180000000) < 1000000) {
                    bottomRight.setLongitude(mapCenter.getLongitude() * 2 + -360 - topLeft.getLongitude());
                }

                // Store bounds in microdegrees
                int topLatMicro = topLeft.getLatitudeE6();
                int leftLonMicro = topLeft.getLongitudeE6();
                int bottomLatMicro = bottomRight.getLatitudeE6();
                int rightLonMicro = bottomRight.getLongitudeE6();

                // Calculate latitude and longitude spans in degrees
                int latSpan = (int) (Math.abs(topLatMicro - bottomLatMicro) / 1000000.0);
                // A window running from positive to negative longitude is unwrapped: a right edge
                // of -175 becomes 185, so a window from 165 reads as 165..185 and lonSpan is 20.
                if (leftLonMicro > 0 && rightLonMicro < 0) {
                    rightLonMicro += 360000000;
                }
                int lonSpan = (int) (Math.abs(leftLonMicro - rightLonMicro) / 1000000.0);
                int estimatedPoints = latSpan * lonSpan;

                // Calculate grid sampling stride based on map area
                int area = Math.min(maxPoints, estimatedPoints);
                // Integer division happens first: an area of 2400 gives 2400/600 = 4, sqrt 2,
                // stride 3; any area under 600 gives stride 1.
                int stride = (int) (Math.sqrt(area / 600) + 1);
                // Barbs grow with the stride so they span the sampled spacing; at zoom 4 or less,
                // a length of 100 or more drops to 50.
                barbLength *= stride;
                if (mapView.getZoomLevel() <= 4 && barbLength >= 100) {
                    barbLength = 50;
                }

                // Draw wind barbs at sampled grid points
                for (int row = 0; row <= this.rows - stride; row += stride) {
                    for (int column = 0; column <= this.columns - stride; column += stride) {
                        int index = row * this.columns + column;

                        // Convert coordinates to microdegrees
                        int latitude = (int) (coordinates[index * 2 + 1] * 1000000.0);
                        int longitude = (int) (coordinates[index * 2] * 1000000.0);
                        // Grids stored as 0..360 are moved to -180..180 before the point is built.
                        if (longitude > 180000000) {
                            longitude -= 360000000;
                        }
                        scratchPoint.setLatitude(latitude / 1000000.0);
                        scratchPoint.setLongitude(longitude / 1000000.0);
                        // If the window was unwrapped past 180, negative longitudes move into the
                        // same range for the bounds test only; for example, -170 becomes 190 and
                        // falls inside 175..195.
                        if (rightLonMicro >= 180000000 && longitude < 0) {
                            longitude += 360000000;
                        }

                        // Draw barb only if inside map bounds, finite and not above 1000
                        if (latitude >= bottomLatMicro
                                && latitude <= topLatMicro
                                && longitude >= leftLonMicro
                                && longitude <= rightLonMicro
                                && !Double.isInfinite(speeds[index])
                                && speeds[index] <= 1000) {
                            // A NaN speed fails the <= 1000 comparison and is skipped as well.
                            drawWindBarb(scratchPoint, directions[index], speeds[index], canvas, strokePaint);
                        }
                    }
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                // The exception ends the loop, so barbs after the failing index are not drawn this
                // frame.
                Log.e("WindBarbOverlay.draw", "ArrayIndexOutOfBoundsException: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Draws one barb at the anchor, centred on it or starting from it, or a small circle when the
     * wind is 1 knot or less.
     */
    public final void drawWindBarb(GeoPoint anchor, double angle, double speed, Canvas canvas, Paint paint) {
        // Compute screen center point
        center = projection.toPixels(anchor, null);

        // Set paint color based on wind speed or monochrome preference
        if (!prefs.getBoolean("monochrome_windbarbs", false)) {
            // Map speed to color: blue to green to red
            colorIndex = (int) Math.min(1020.0, Math.floor(((((speed * 1.0) * 3600.0) / 1852.0) * 1020.0) / 35.0));

            // colorIndex is floor(knots*1020/35) capped at 1020, so 35 kn reaches the top; it is
            // split into four bands of 255. A negative speed matches no band and keeps the colour
            // values left from the previous barb.
            if (colorIndex >= 0 && colorIndex < 255) {
                red = 0;
                green = colorIndex;
                blue = 200;
            } else if (colorIndex >= 255 && colorIndex < 510) {
                red = 0;
                green = 255;
                // Blue fades from 200 toward 0 across this band; for example, index 400 gives 110.
                blue = Math.min(200, 510 - colorIndex);
            } else if (colorIndex >= 510 && colorIndex < 765) {
                // For example, 10 m/s is 19.44 kn, which gives index 566 and the colour red 56,
                // green 255, blue 0.
                red = colorIndex - 510;
                green = 255;
                blue = 0;
            } else if (colorIndex >= 765 && colorIndex <= 1020) {
                red = 255;
                green = 1020 - colorIndex;
                blue = 0;
            }
            // The colour stays on the shared paint until the next barb changes it.
            paint.setColor(Color.rgb(red, green, blue));
        } else {
            // Use white/black depending on view mode
            paint.setColor(satelliteView ? Color.rgb(255, 255, 255) : Color.rgb(0, 0, 0));
        }

        int windStaffLength = barbLength;

        // Calculate half the barb staff length
        double windStaffLength2 = windStaffLength * 0.8 / 2.0;

        // If speed is slow, draw a loop instead of barb
        double knots = (speed * 3600.0) / 1852.0;
        // Also true for a NaN speed, which fails the comparison.
        if (!(knots > 1)) {
            // With barbLength 100, the radius is 8 px.
            circleRadius = (float) ((windStaffLength * 0.8) / 10.0);
            int centerX = center.x;
            int centerY = center.y;
            barbBounds = new RectF(
                    centerX - circleRadius,
                    centerY - circleRadius,
                    centerX + circleRadius,
                    centerY + circleRadius);
            // With draw's stroke paint, which is in STROKE style, this draws a ring.
            canvas.drawOval(barbBounds, paint);
        } else {
            // With wave direction hidden, the staff is centred on the point and spans
            // 2*windStaffLength2; otherwise it starts at the point with half that length, and the
            // feathers are halved.
            if (!showWaveDirection) {
                // Draw wind direction staff, centered on the point
                barbOffsetX = Math.sin(angle) * windStaffLength2;
                // sin gives x and cos is subtracted from y, so angle 0 puts lineEnd straight above
                // the centre; feathers start from that end.
                barbOffsetY = Math.cos(angle) * windStaffLength2;
                // Calculate staff end points
                lineStartX = (float) (center.x - barbOffsetX);
                lineStartY = (float) (center.y + barbOffsetY);
                lineEndX = (float) (center.x + barbOffsetX);
                lineEndY = (float) (center.y - barbOffsetY);

                canvas.drawLine(lineStartX, lineStartY, lineEndX, lineEndY, paint);
                // Speed in knots, rounded to the nearest 5 for counting
                double barbKnots = speed * 1.94384449;
                // Adding 2.5 rounds to the nearest 5 kn for the counts: 27 kn gives 29.5, so 0
                // pennants and 2 full barbs, and 27 % 10 = 7 sets the half barb; 63 kn gives 1
                // pennant, 1 full barb and a half barb.
                double roundedKnots = barbKnots + 2.5;
                fullBarbs = (int) Math.floor(Math.max(0.0, roundedKnots / 50.0));   // pennants, 50 kn each
                halfBarbs = (int) Math.floor(roundedKnots / 10.0) - fullBarbs * 5;  // full barbs, 10 kn each
                hasHalfBarb = 0;
                if ((barbKnots % 10.0) > 2.5 && (barbKnots % 10.0) < 7.5) hasHalfBarb = 1; // half barb, 5 kn

                // Draw pennants, full barbs and the half barb
                for (barbIndex = 0; barbIndex < fullBarbs * 2; barbIndex += 2) {
                    // Each slot is 0.4*windStaffLength2 closer to the far end, and each pennant
                    // takes two slots; slot 5 reaches the far end of the staff.
                    drawPennant(center.x, center.y, windStaffLength2 - ((barbIndex * windStaffLength2) / 2.5), windStaffLength2 * 1.0, angle, canvas, paint);
                }
                for (barbIndex = fullBarbs * 2; barbIndex < fullBarbs * 2 + halfBarbs; barbIndex++) {
                    drawBarb(center.x, center.y, windStaffLength2 - ((barbIndex * windStaffLength2) / 2.5), windStaffLength2 * 1.0, angle, canvas, paint);
                }
                // Drawn only above 2.5 knots, at the next free slot; when it is alone it moves
                // from slot 0 to slot 1, off the tip.
                if (hasHalfBarb == 1 && knots > 1 + 1.5) {
                    if(barbIndex ==0) barbIndex = 1;
                    drawBarb(center.x, center.y, windStaffLength2 - ((barbIndex * windStaffLength2) / 2.5), windStaffLength2 * 0.5, angle, canvas, paint);
                }
            }
            else {
                // Draw wind direction staff, starting at the point
                barbOffsetX = Math.sin(angle) * windStaffLength2;
                // Same angle convention, but the staff runs from the point itself to the tip end.
                barbOffsetY = Math.cos(angle) * windStaffLength2;
                lineStartX = center.x;
                lineStartY = center.y;
                lineEndX = (float) (center.x + barbOffsetX);
                lineEndY = (float) (center.y - barbOffsetY);
                canvas.drawLine(lineStartX, lineStartY, lineEndX, lineEndY, paint);

                // Speed in knots, rounded to the nearest 5 for counting
                double barbKnots = speed * 1.94384449;
                double roundedKnots = barbKnots + 2.5;
                fullBarbs = (int) Math.floor(Math.max(0.0, roundedKnots / 50.0));   // pennants, 50 kn each
                halfBarbs = (int) Math.floor(roundedKnots / 10.0) - fullBarbs * 5;  // full barbs, 10 kn each
                hasHalfBarb = 0;
                if ((barbKnots % 10.0) > 2.5 && (barbKnots % 10.0) < 7.5) hasHalfBarb = 1; // half barb, 5 kn

                // Draw pennants, full barbs and the half barb
                for (barbIndex = 0; barbIndex < fullBarbs * 2; barbIndex += 2) {
                    // Slots here are 0.2*windStaffLength2 apart, so slot 5 reaches the point;
                    // feathers are half length and the half barb a quarter.
                    drawPennant(center.x, center.y, windStaffLength2 - ((barbIndex * windStaffLength2) / 5.0), windStaffLength2 * 0.5, angle, canvas, paint);
                }
                for (barbIndex = fullBarbs * 2; barbIndex < fullBarbs * 2 + halfBarbs; barbIndex++) {
                    drawBarb(center.x, center.y, windStaffLength2 - ((barbIndex * windStaffLength2) / 5.0), windStaffLength2 * 0.5, angle, canvas, paint);
                }
                if (hasHalfBarb == 1 && knots > 1 + 1.5) {
                    if(barbIndex ==0) barbIndex = 1;
                    drawBarb(center.x, center.y, windStaffLength2 - ((barbIndex * windStaffLength2) / 5.0), windStaffLength2 * 0.25, angle, canvas, paint);
                }
            }
        }
    }

    /**
     * Draws one feather: its base lies barbOffset along the staff from (x, y), and the line runs
     * length pixels at angle + 1.2566 rad, about 72 degrees clockwise from the staff direction;
     * for example, angle 0 and barbOffset 40 put the base 40 px above (x, y).
     */
    public final void drawBarb(int x, int y, double barbOffset, double length, double angle, Canvas canvas, Paint paint) {
        // Draws a single barb line
        // Calculate barb position
        barbOffsetX = Math.sin(angle) * barbOffset;
        barbOffsetY = Math.cos(angle) * barbOffset;
        flagBaseX = (float) (x + barbOffsetX);
        flagBaseY = (float) (y - barbOffsetY);

        // Calculate barb tip, at an angle from the staff
        flagAngle = angle + 1.2566370614359172;
        featherOffsetX = Math.sin(flagAngle) * length;
        featherOffsetY = Math.cos(flagAngle) * length;
        flagTipX = (float) (flagBaseX + featherOffsetX);
        flagTipY = (float) (flagBaseY - featherOffsetY);

        canvas.drawLine(flagBaseX, flagBaseY, flagTipX, flagTipY, paint);
    }

    public final void drawPennant(int x, int y, double barbOffset, double length, double angle, Canvas canvas, Paint paint) {
        // Draws a single filled pennant triangle
        // Calculate pennant base positions
        barbOffsetX = Math.sin(angle) * barbOffset;
        barbOffsetY = Math.cos(angle) * barbOffset;
        // The second base corner lies at 0.6 of barbOffset, so the base width grows with distance
        // from (x, y); an offset of 40 puts that corner at 24.
        double trim = barbOffset - (barbOffset / 2.5);
        featherOffsetX = Math.sin(angle) * trim;
        featherOffsetY = Math.cos(angle) * trim;

        staffEndX = (float) (x + barbOffsetX);
        staffEndY = (float) (y - barbOffsetY);

        featherX = (float) (x + featherOffsetX);
        featherY = (float) (y - featherOffsetY);

        // Calculate pennant tip, at an angle from the staff
        double tipAngle = angle + 1.2566370614359172;
        double tipOffsetX = Math.sin(tipAngle) * length;
        double tipOffsetY = Math.cos(tipAngle) * length;
        // Locals shadow the fields, so the flagTipX and flagTipY fields stay unchanged here.
        float flagTipX = (float) (staffEndX + tipOffsetX);
        float flagTipY = (float) (staffEndY - tipOffsetY);

         // Draw a filled triangle (pennant)
         barbPath.rewind();
         // Rewinding the shared path starts each pennant from an empty path.
         barbPath.setFillType(Path.FillType.EVEN_ODD);
         barbPath.moveTo(staffEndX, staffEndY); // Base
         barbPath.lineTo(flagTipX, flagTipY);   // Tip
         barbPath.lineTo(featherX, featherY);   // Base
         barbPath.lineTo(staffEndX, staffEndY); // Close to base
         barbPath.close();

         // Switching the passed paint to fill draws a solid triangle, and restoring STROKE
         // afterwards keeps later lines and circles unfilled.
         paint.setStyle(Paint.Style.FILL_AND_STROKE);
         canvas.drawPath(barbPath, paint);
         paint.setStyle(Paint.Style.STROKE);
    }
}
