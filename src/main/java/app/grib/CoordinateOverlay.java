/*
 * Draws, over an osmdroid map, a rounded translucent box near the top-left that shows the map
 * centre's latitude and longitude, and optionally a nautical-mile scale bar near the bottom-left.
 * The constructor reads preferences once to size text by screen density and font-size option, and
 * it builds six Paint objects. Each draw sets the colours again from the live satellite_view
 * preference and reuses one Path for both boxes. Coordinate format and showScale are fixed at
 * construction, but the scale also appears whenever the ZoomingInOut preference is set. After
 * disableOverlay, draws do nothing.
 */
package app.grib;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import com.renrerix.R;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Overlay;

import org.osmdroid.views.MapView;

public  class CoordinateOverlay extends Overlay {

    /**
     * Each draw recomputes the map centre from the view. Like the other geometry fields below, it
     * is overwritten every frame and only holds the last frame's values.
     */
    public GeoPoint mapCenter;
    /**
     * These geographic corners of the view are set only while the scale is considered. Their
     * latitude difference picks the scale length.
     */
    public GeoPoint topLeft, bottomRight;
    public float centerLat;
    public float centerLon;
    public int centerX;
    public int centerY;

    // Canvas drawing

    public Paint borderPaint, textPaint, boxFillPaint, boxStrokePaint, scaleTextPaint, scaleLinePaint;

    /**
     * The centre in projected pixels. Its y is compared with an offset point's y to get the scale
     * bar length.
     */
    public Point centerPoint;

    /**
     * Baseline of the first coordinate line. Drawing the lines moves labelY down, and it is
     * recomputed at the start of each draw.
     */
    public int labelX = 0;
    public int labelY = 0;

    /**
     * Draw reads satellite_view and ZoomingInOut from here again each frame, so those take effect
     * without recreating the overlay.
     */
    public SharedPreferences prefs;

    public boolean satelliteView;
    /**
     * Holds "dd", "dms" or any other value; any other value falls back to degrees and minutes.
     */
    public String coordFormat;
    public boolean showScale;
    /**
     * Cleared by disableOverlay; nothing in this class sets it back to true.
     */
    public boolean enabled;
    /**
     * One path is reused for the coordinate box and then the scale box; rewind clears it before
     * each shape.
     */
    public Path boxPath;
    /**
     * The wider of the two coordinate lines, in pixels, which sets the box width.
     */
    public float textWidth;
    public String text;
    /**
     * Counts the coordinate lines for the box height; it ends at two after each draw.
     */
    public int lineCount = 0;
    public String line;
    public float density;
    public int smallTextSize;
    public int largeTextSize;
    /**
     * Draw tints this centre marker to match the theme, so the activity layout must contain
     * R.id.center_target.
     */
    public ImageView centerTarget;

    public CoordinateOverlay(Context context, Activity activity) {
        super(context);
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        satelliteView = prefs.getBoolean("satellite_view", false);
        coordFormat = prefs.getString("unit_coordinates", "dms");
        showScale = prefs.getBoolean("map_scale", false);
        enabled = true;

        density = context.getResources().getDisplayMetrics().density;
        // The font-size option is stored as a string: "0" gives small text, "2" gives large, and
        // anything else keeps the default. A non-numeric value makes parseInt throw. At density 2,
        // the default gives 28 px small and 34 px large text, and option 0 gives 20 and 24.
        int fontSizeOption = Integer.parseInt(prefs.getString("font_size_int", "1"));
        smallTextSize = (int)(14 * density);
        largeTextSize = (int)(17 * density);
        if (fontSizeOption == 0)
        {
            smallTextSize = (int)(10 * density);
            largeTextSize = (int)(12 * density);
        }
        else if (fontSizeOption == 2)
        {
            smallTextSize = (int)(18 * density);
            largeTextSize = (int)(21 * density);
        }
        centerTarget = activity.findViewById(R.id.center_target);
        // The Border - outline
        borderPaint = new Paint();
        Paint.Style style = borderPaint.getStyle();
        style = Paint.Style.STROKE;
        borderPaint.setStyle(style);
        borderPaint.setStrokeWidth(2.0F);
        // Screens of density 3 or more get a 3 px border.
        if (density>=3.0)
            borderPaint.setStrokeWidth(3.0F);
        borderPaint.setAntiAlias(true);
        // These colours only match the preference at creation time; draw sets them again on every
        // frame.
        if (satelliteView) {
            // Sat view use white
            borderPaint.setColor(Color.rgb(0xFF, 0xFF, 0xFF));
        } else {
            // Map view uses almost black
            borderPaint.setColor(Color.rgb(26,26,26));
        }

        // Paint for drawing text
        textPaint = new Paint();
        style = textPaint.getStyle();
        style = Paint.Style.FILL;
        textPaint.setStyle(style);
        textPaint.setStrokeWidth(2.0F);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(largeTextSize);
        if (satelliteView) {
            // Sat view use white
            textPaint.setColor(Color.rgb(0xFF, 0xFF, 0xFF));
        } else {

            // Map view uses almost black
            textPaint.setColor(Color.rgb(26,26,26));
        }

        // Paint for filling the box
        boxFillPaint = new Paint();
        style = boxFillPaint.getStyle();
        style = Paint.Style.FILL_AND_STROKE;
        boxFillPaint.setStyle(style);
        boxFillPaint.setStrokeWidth(2.0F);
        boxFillPaint.setAntiAlias(true);
        boxFillPaint.setStrokeJoin(Paint.Join.ROUND);
        boxFillPaint.setStrokeCap(Paint.Cap.ROUND);
        // Both box paints round the rectangle's corners with an 8 px radius.
        boxFillPaint.setPathEffect(new CornerPathEffect(8.0F));
        if (!satelliteView) {
            // Map view uses white
            boxFillPaint.setColor(Color.rgb(0xFF, 0xFF, 0xFF));
        } else {
            // Sat view uses black
            boxFillPaint.setColor(Color.rgb(0, 0, 0));
        }
        // Semi-transparent box
        boxFillPaint.setAlpha(200);

        // Paint for stroking the box
        boxStrokePaint = new Paint();
        style = boxStrokePaint.getStyle();
        style = Paint.Style.STROKE;
        boxStrokePaint.setStyle(style);
        boxStrokePaint.setStrokeWidth(1.0F);
        boxStrokePaint.setAntiAlias(true);
        boxStrokePaint.setStrokeJoin(Paint.Join.ROUND);
        boxStrokePaint.setStrokeCap(Paint.Cap.ROUND);
        boxStrokePaint.setPathEffect(new CornerPathEffect(8.0F));
        if (satelliteView) {
            // Sat view use white
            boxStrokePaint.setColor(Color.rgb(0xFF, 0xFF, 0xFF));
        } else {
            // Map view uses black
            boxStrokePaint.setColor(Color.rgb(0, 0, 0));
        }

        // Paint for drawing the scale text
        scaleTextPaint = new Paint();
        style = scaleTextPaint.getStyle();
        style = Paint.Style.FILL;
        scaleTextPaint.setStyle(style);
        scaleTextPaint.setStrokeWidth(1.0F);
        scaleTextPaint.setAntiAlias(true);
        scaleTextPaint.setTextSize(smallTextSize);
        if (satelliteView) {
            // Sat view use white
            scaleTextPaint.setColor(Color.rgb(0xFF, 0xFF, 0xFF));
        } else {
            // Map view uses black
            scaleTextPaint.setColor(Color.rgb(0, 0, 0));
        }

        // Paint for drawing the scale line
        scaleLinePaint = new Paint();
        style = scaleLinePaint.getStyle();
        style = Paint.Style.FILL;
        scaleLinePaint.setStyle(style);
        scaleLinePaint.setStrokeWidth(2.0F);
        scaleLinePaint.setAntiAlias(true);
        scaleLinePaint.setTextSize(smallTextSize);
        if (satelliteView) {
            // Sat view use white
            scaleLinePaint.setColor(Color.rgb(0xFF, 0xFF, 0xFF));
        } else {
            // Map view uses black
            scaleLinePaint.setColor(Color.rgb(0, 0, 0));
        }

        boxPath = new Path();
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        // Only the non-shadow pass draws.
        if (!shadow) {
            // A disabled overlay returns before any recolouring or drawing.
            if (!enabled) return;

            // set the required colour according to satellite view status
            if (prefs.getBoolean("satellite_view", false)) {
                // Sat view use white
                borderPaint.setColor(Color.rgb(0xFF, 0xFF, 0xFF));
                textPaint.setColor(Color.rgb(0xFF, 0xFF, 0xFF));
                scaleLinePaint.setColor(Color.rgb(0xFF, 0xFF, 0xFF));
                boxStrokePaint.setColor(Color.rgb(0xFF, 0xFF, 0xFF));
                // argb keeps the fill translucent at alpha 200, the same as in the constructor.
                boxFillPaint.setColor(Color.argb(200, 0, 0, 0));
                centerTarget.setColorFilter(Color.WHITE);
            } else {
                // Map view uses black
                borderPaint.setColor(Color.rgb(26,26,26));
                textPaint.setColor(Color.rgb(26,26,26));
                scaleLinePaint.setColor(Color.rgb(26,26,26));
                boxStrokePaint.setColor(Color.rgb(0, 0, 0));
                boxFillPaint.setColor(Color.argb(200, 0xFF, 0xFF, 0xFF));
                centerTarget.setColorFilter(Color.BLACK);
            }

            // Height of the scale tick lines
            float halfTickWidth = 10.0F * density;

            // Because centre and pixel position are recomputed each frame, the label follows pans
            // and zooms.
            mapCenter = (GeoPoint) mapView.getMapCenter();
            // E6 values are integer micro-degrees; dividing by 1E6 gives degrees.
            centerLat = mapCenter.getLatitudeE6() / 1E6f;
            centerLon = mapCenter.getLongitudeE6() / 1E6f;
            centerPoint = mapView.getProjection().toPixels(mapCenter,null);
            centerX = centerPoint.x;
            centerY = centerPoint.y;
            // Top-left corner of the visible map
            int x = centerX - mapView.getWidth()/2;
            int y = centerY - mapView.getHeight()/2;
            // The label starts 10 px in from the left edge, and its first baseline sits 45 dp
            // below the top (90 px at density 2).
            labelX = x + 10;
            labelY = y + (int)(45 *density);

            // Latitude line
            line = "Lat :  " + GeoMath.formatLatitudeDegMin(centerLat);
            // Degrees and minutes is the default; "dd" and "dms" replace it.
            if (coordFormat.equals("dd")) {
                line = "Lat :  " + GeoMath.formatLatitudeDecimal(centerLat);
            } else if (coordFormat.equals("dms")) {
                line = "Lat :  " + GeoMath.formatLatitudeDms(centerLat);
            }
            // The lines are joined with newlines here and split again for drawing. Measuring each
            // line keeps the widest one.
            textWidth = textPaint.measureText(line);
            text = line + "\n";
            lineCount = 1;

            // Longitude line
            line = "Lon: " + GeoMath.formatLongitudeDegMin(centerLon);
            if (coordFormat.equals("dd")) {
                line = "Lon :  " + GeoMath.formatLongitudeDecimal(centerLon);
            } else if (coordFormat.equals("dms")) {
                line = "Lon :  " + GeoMath.formatLongitudeDms(centerLon);
            }
            textWidth = Math.max(textPaint.measureText(line),textWidth);
            text = text + line + "\n";
            lineCount = lineCount + 1;
            // Draw the box as a path, where we can round corners
            boxPath.rewind();
            // The box top sits largeTextSize + 2 above the first baseline, and each line adds
            // largeTextSize + 3 to the height. With largeTextSize 34 and two lines, the box runs
            // from labelY − 36 to labelY + 40, while the baselines land at labelY and labelY + 36.
            boxPath.setFillType(Path.FillType.EVEN_ODD);
            // Start at top-left
            boxPath.moveTo(labelX - 1, labelY - largeTextSize - 2);
            // Move to top-right
            boxPath.lineTo(labelX + textWidth + 1, labelY - largeTextSize - 2);
            // Move to bottom-right
            boxPath.lineTo(labelX + textWidth + 1, labelY - largeTextSize + (largeTextSize + 3) * lineCount);
            // Move to bottom-left
            boxPath.lineTo(labelX - 1, labelY - largeTextSize + (largeTextSize + 3) * lineCount);
            // Connect to top-left
            boxPath.close();
            // And draw the path
            canvas.drawPath(boxPath, boxFillPaint);
            // Fill first, then the outline on top.
            canvas.drawPath(boxPath, boxStrokePaint);

            // Draw text - line by line
            String[] lines = text.split("\n");
            // Each line moves the baseline down by largeTextSize + 2.
            for (String mText : lines) {
                canvas.drawText(mText, labelX, labelY, textPaint);
                labelY = labelY + largeTextSize + 2;
            }

            // Scale bar, shown when enabled or while zooming
            if (showScale || prefs.getBoolean("ZoomingInOut", false)) {
                // Screen corners become geographic points; only their latitude span is used below.
                topLeft = (GeoPoint) mapView.getProjection().fromPixels(0, 0);
                bottomRight =
                        (GeoPoint) mapView.getProjection()
                                .fromPixels(mapView.getWidth() - 1, mapView.getHeight() - 1);

                // Pick a scale length (in degrees of latitude) that suits the visible span
                float latitudeDiffInDegrees = 1000.0F/60.0F;

                // The first threshold the visible latitude span falls under sets the bar length.
                // One minute of latitude is one nautical mile, so 60 × degrees is the label in NM.
                // Spans under 0.2′ give 0.01 NM, under 1′ give 0.05, under 2′ give 0.1, under 10′
                // give 0.5, under 25′ give 1, under 250′ give 10 and under 2500′ give 100. Larger
                // spans keep 1000 NM. Example: a 3° span is under 4.1667°, so the bar is 10/60°
                // and reads 10 NM.
                if (Math.abs(topLeft.getLatitudeE6()-bottomRight.getLatitudeE6())/1E6f < 0.00333333333333333333) {
                    latitudeDiffInDegrees = 0.1F/600.0F;
                }
                else if (Math.abs(topLeft.getLatitudeE6()-bottomRight.getLatitudeE6())/1E6f < 0.01666666666666667F) {
                    latitudeDiffInDegrees = 50F/60000.0F;
                }
                else if (Math.abs(topLeft.getLatitudeE6()-bottomRight.getLatitudeE6())/1E6f < 0.03333333333333333F) {
                    latitudeDiffInDegrees = 0.1F/60.0F;
                }
                else if (Math.abs(topLeft.getLatitudeE6()-bottomRight.getLatitudeE6())/1E6f < 0.16666666666666666F) {
                    latitudeDiffInDegrees = 0.5F/60.0F;
                }
                else if (Math.abs(topLeft.getLatitudeE6()-bottomRight.getLatitudeE6())/1E6f < 0.41666666666666666F) {
                    latitudeDiffInDegrees = 1.0F / 60.0F;
                }
                else if (Math.abs(topLeft.getLatitudeE6()-bottomRight.getLatitudeE6())/1E6f < 4.1666666666666665F) {
                    latitudeDiffInDegrees = 10.0F / 60.0F;
                }
                else if (Math.abs(topLeft.getLatitudeE6()-bottomRight.getLatitudeE6())/1E6f < 41.66666666666667F) {
                    latitudeDiffInDegrees = 100.0F / 60.0F;
                }

                // A point this far north of the centre is projected. Its vertical pixel distance
                // from the centre becomes the bar's horizontal length, matching the map scale at
                // the centre's latitude.
                float offsetLat = centerLat + latitudeDiffInDegrees;

                GeoPoint mapCenterOffset = new GeoPoint(offsetLat,  centerLon);
                Point centerPointOffset = mapView.getProjection().toPixels(
                      mapCenterOffset,null);
                // Starts again from the bottom-left corner of the view.
                x = centerX - mapView.getWidth()/2;
                y = centerY + mapView.getHeight()/2;

                // No scale is drawn when the visible span is 0.05′ of latitude or less.
                if (Math.abs(topLeft.getLatitudeE6()-bottomRight.getLatitudeE6())/1E6f > 0.00083333333333333333) {

                    // Under 0.1 NM the label gets two decimals, under 1 NM one, and otherwise
                    // none, using default-locale grouping, e.g. 0.05 NM, 0.5 NM, 1,000 NM.
                    String lengthText = "%,.0f";
                    if (60.0F*latitudeDiffInDegrees < 0.1) {
                      lengthText = "%,.2f";
                    } else if (60.0F*latitudeDiffInDegrees < 1.0) {
                      lengthText = "%,.1f";
                    }
                    String lengthString = String.format(lengthText, 60.0F*latitudeDiffInDegrees)+" NM";

                    x = x + 10;
                    // The bar's baseline is lifted above the bottom edge by 5 px, two lines of
                    // smallTextSize + 2, and 88 px. With smallTextSize 28 that is 153 px.
                    y = y - 5 - (smallTextSize +2)*2 - 88;

                    // The scale box spans one small text line above the baseline and 3 px below
                    // it. Its width covers the bar, a 5 px gap, the label and a 5 px margin.
                    float left = x - 1.0F;
                    float top = y - (float) (smallTextSize + 2);
                    float right = x + Math.abs(centerPoint.y - centerPointOffset.y) + 5 + scaleLinePaint.measureText(lengthString) + 4.0F + 1.0F;
                    float bottom = y + 2.0F + 1.0F;
                    boxPath.rewind();
                    boxPath.setFillType(Path.FillType.EVEN_ODD);                        // Start at top-left
                    boxPath.moveTo(left, top);                        // Move to top-right
                    boxPath.lineTo(right, top);                        // Move to bottom-right
                    boxPath.lineTo(right, bottom);                        // Move to bottom-left
                    boxPath.lineTo(left, bottom);                        // Connect to top-left
                    boxPath.close();                        // Draw the path
                    canvas.drawPath(boxPath, boxFillPaint);
                    canvas.drawPath(boxPath, boxStrokePaint);


                    // The lines use a 2 px stroke, which is set back to 1 before the label is
                    // drawn.
                    scaleLinePaint.setStrokeWidth(2);
                    // Draw the horizontal line
                    canvas.drawLine(x + 2, y - halfTickWidth / 2, x + 2 + Math.abs(centerPoint.y - centerPointOffset.y), y - halfTickWidth / 2, scaleLinePaint);

                    // Draw the left tick line
                    canvas.drawLine(x + 2, y, x + 2, y - halfTickWidth, scaleLinePaint);

                    // Draw the right tick line
                    canvas.drawLine(x + 2 + Math.abs(centerPoint.y - centerPointOffset.y), y, x + 2 + Math.abs(centerPoint.y - centerPointOffset.y), y - halfTickWidth, scaleLinePaint);

                    // Draw the middle tick line
                    canvas.drawLine(x + 2 + Math.abs(centerPoint.y - centerPointOffset.y) / 2, y - halfTickWidth / 4, x + 2 + Math.abs(centerPoint.y - centerPointOffset.y) / 2, y - halfTickWidth * 0.75F, scaleLinePaint);

                    // Draw some text
                    scaleLinePaint.setStrokeWidth(1);

                    // The label starts 5 px past the bar's right tick, on the same baseline as the
                    // tick bottoms.
                    canvas.drawText(lengthString, x + 2 + Math.abs(centerPoint.y - centerPointOffset.y) + 5, y, scaleLinePaint);
                }
            }
        }
    }

    /**
     * Stops all later drawing by this overlay.
     */
    public void disableOverlay() {
        enabled = false;
    }
}
