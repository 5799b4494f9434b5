/*
 * Draws two things on every non-shadow pass of an osmdroid map: a scale bar near the lower-left
 * edge, and a translucent box near the upper left. The box lists either the map center's
 * coordinates with GRIB wind, gust and pressure interpolated from the four surrounding grid
 * points, or the details of a single route node. The constructor captures the grid arrays, builds
 * fonts and paints, and reads some display preferences once. draw() rereads the other preferences
 * each frame and rebuilds textBlock, lineCount and maxTextWidth from scratch before sizing the box
 * to them. Grid lookups treat gridCoords as interleaved lon/lat pairs, and a coordinate index
 * divided by two gives the matching entry in the value arrays. An out-of-range array access
 * anywhere in a frame is logged and ends that frame's drawing.
 */
package app.grib;

import android.annotation.SuppressLint;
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
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.renrerix.R;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

import app.common.util.math.Interpolation;
import app.renlefen.IsochroneNode;

/**
 * Overlay used to draw map scale, GRIB interpolated values and route information.
 */
@SuppressLint("SimpleDateFormat")
public class MapCenterOverlay extends Overlay {
    /**
     * Log tag used when the sail-name lookup fails in the route branch of draw().
     */
    public static final String TAG = "q";

    public Context context;
    /**
     * Reassigned on every non-shadow draw, before the gridSize and enabled check.
     */
    public Projection projection;
    public GeoPoint centerPoint;
    public Point centerPixel;
    /**
     * textX and textY place the first baseline of the value box, and textY advances by one line
     * per painted line. lineCount and the width are reset before each value box is built, so they
     * do not carry over between frames.
     */
    public int centerX, centerY, textX, textY, topMargin, lineCount, gridSize, gridCols, gridRows;
    public int mode;
    /**
     * Center in decimal degrees, recomputed from the map center on every draw. centerLon may then
     * be shifted into 0..360 to match the grid; the shift does not accumulate because the next
     * frame overwrites it.
     */
    public float centerLat, centerLon;
    /**
     * Wall-clock times of the latest and the first fully drawn frames. Like drawCount, they are
     * written only after the value box is painted, so frames that return early or hit the catch
     * are not counted.
     */
    public long lastDrawMillis, firstDrawMillis;
    public int drawCount;
    /**
     * showCenterValues, showScaleInfo, showBottomInfo and isVr come from preferences in the
     * constructor only. enabled starts true and gates draw() together with gridSize.
     */
    public boolean showCenterValues, showScaleInfo, showBottomInfo, enabled, isVr;
    public float maxTextWidth, tickLength, density;

    /**
     * Paints are shared across frames, and their colors are rewritten on each draw to follow the
     * satellite_view preference. labelOutlinePaint draws both the scale-bar lines and its label.
     */
    public Paint textPaint, linePaint, backgroundStrokePaint, labelPaint, labelOutlinePaint, backgroundFillPaint;
    /**
     * Reused for both the scale box and the value box, so it is rewound before each shape.
     */
    public Path backgroundPath;
    public ImageView centerTarget;
    /**
     * textBlock collects newline-terminated lines during draw and is later split back into lines
     * for painting. currentLine holds the line currently being measured.
     */
    public String textBlock, currentLine, runTime, gribFileName, coordUnit;
    public TextView bottomInfoGribText, bottomInfoDateText;
    /**
     * gridCoords stores each grid point as a lon/lat pair (even index lon, odd index lat), so
     * coordinate index i maps to value index i / 2 here. Directions are treated as radians
     * (converted with 180/π). Speeds are multiplied by 3600/1852, which turns m/s into knots.
     */
    public double[] gridCoords, windDirections, windSpeeds;
    /**
     * Gusts are converted to knots like wind speeds. Pressures are divided by 100 to give hPa from
     * Pa. Either array may be null, in which case its line is left out.
     */
    public float[] gustSpeeds, pressures;
    public FloatingActionButton meteogramButton;
    public SharedPreferences prefs;
    public SharedPreferences.Editor prefsEditor;
    /**
     * Geographic points at the view's top-left and bottom-right pixels, recomputed only while the
     * scale bar is enabled.
     */
    public GeoPoint cornerTopLeft, cornerBottomRight;
    /**
     * When non-null, draw lists this node's values instead of the map center and GRIB values.
     */
    public IsochroneNode routeData;
    /**
     * fontSizeIndex selects the pixel sizes set in the constructor. smallFontSize is used for the
     * scale label and largeFontSize for the value box.
     */
    public int fontSizeIndex, smallFontSize, largeFontSize;

    /**
     * Stores the grid arrays and counts by reference, with no checks, so gridCols * gridRows * 2
     * must fit in gridCoords and each value array needs one entry per point. activity must already
     * hold the bottom-info text views, the coordinates view and the center target, because they
     * are looked up here and one receives a listener at once.
     */
    public MapCenterOverlay(Context ctx, int col, int row, double[] angles, double[] speeds, float[] gst,
                            float[] pr, double[] coords, int size, int mode, String time, String name,
                            FloatingActionButton meteogramButton, Activity activity,
                            IsochroneNode routeData) {
        super(ctx);
        this.context = ctx;
        this.gridCoords = coords;
        this.windSpeeds = speeds;
        this.windDirections = angles;
        this.gustSpeeds = gst;
        this.pressures = pr;
        this.gridSize = size;
        this.gridCols = col;
        this.gridRows = row;
        this.mode = mode;
        this.runTime = time;
        this.gribFileName = name;
        this.meteogramButton = meteogramButton;
        this.routeData = routeData;
        // Only the flags below are read once. Preferences consulted inside draw (satellite_view,
        // ZoomingInOut, the units, grib_from_s3) take effect on the next frame without rebuilding
        // the overlay.
        prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        prefsEditor = prefs.edit();
        showCenterValues = prefs.getBoolean("display_central_values", true);
        showScaleInfo = prefs.getBoolean("map_scale", false);
        showBottomInfo = prefs.getBoolean("display_bottom_info", true);

        coordUnit = prefs.getString("unit_coordinates", "dms");
        isVr = prefs.getBoolean("is_vr", true);

        enabled = true;
        bottomInfoGribText = activity.findViewById(R.id.textViewBottomInfoGrib);
        bottomInfoDateText = activity.findViewById(R.id.textViewBottomInfoDate);
        TextView coordText = activity.findViewById(R.id.textViewCoordinates);
        // The click handler receives this overlay instance, giving it access to the overlay's
        // public fields.
        bottomInfoDateText.setOnClickListener(new CheckGribClickListener(this));

        // dp-to-pixel factor, used for the fonts, the tick length and the top margin.
        density = ctx.getResources().getDisplayMetrics().density;
        // Parsed from a string preference; a stored value that is not an integer throws
        // NumberFormatException here. Any value other than 0 or 2 keeps the 14/17 dp sizes, e.g.
        // 28 px and 34 px at density 2.0.
        fontSizeIndex = Integer.parseInt(prefs.getString("font_size_int", "1"));
        smallFontSize = (int) (14 * density);
        largeFontSize = (int) (17 * density);
        // Index 0 shrinks both sizes and index 2 enlarges them; e.g. at density 3.0, index 2 gives
        // 54 px small and 63 px large.
        if (fontSizeIndex == 0) {
            smallFontSize = (int) (10 * density);
            largeFontSize = (int) (12 * density);
        } else if (fontSizeIndex == 2) {
            smallFontSize = (int) (18 * density);
            largeFontSize = (int) (21 * density);
        }

        linePaint = new Paint();
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(2);
        linePaint.setAntiAlias(true);
        linePaint.setColor(Color.rgb(26, 26, 26));

        // Center crosshair image; this overlay only changes its tint, to contrast with the map
        // style.
        centerTarget = activity.findViewById(R.id.center_target);

        labelPaint = new Paint();
        labelPaint.setStyle(Paint.Style.FILL);
        labelPaint.setStrokeWidth(1);
        labelPaint.setAntiAlias(true);
        labelPaint.setTextSize(smallFontSize);
        labelPaint.setColor(Color.rgb(0, 0, 0));

        labelOutlinePaint = new Paint();
        labelOutlinePaint.setStyle(Paint.Style.FILL);
        labelOutlinePaint.setStrokeWidth(2);
        labelOutlinePaint.setAntiAlias(true);
        labelOutlinePaint.setTextSize(smallFontSize);
        labelOutlinePaint.setColor(Color.rgb(0, 0, 0));

        textPaint = new Paint();
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setStrokeWidth(2);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(largeFontSize);
        textPaint.setColor(Color.rgb(26, 26, 26));

        // Translucent fill behind both text boxes. FILL_AND_STROKE with round joins and an 8 px
        // CornerPathEffect gives the box rounded corners.
        backgroundFillPaint = new Paint();
        backgroundFillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        backgroundFillPaint.setStrokeWidth(2);
        backgroundFillPaint.setAntiAlias(true);
        backgroundFillPaint.setStrokeJoin(Paint.Join.ROUND);
        backgroundFillPaint.setStrokeCap(Paint.Cap.ROUND);
        backgroundFillPaint.setPathEffect(new CornerPathEffect(8));
        backgroundFillPaint.setColor(Color.rgb(255, 255, 255)); // White
        // Alpha 200 of 255 keeps the map faintly visible behind boxes. draw re-applies this alpha
        // through argb on every frame.
        backgroundFillPaint.setAlpha(200);

        // Thin border drawn over the same path after the fill, so the outline stays on top.
        backgroundStrokePaint = new Paint();
        backgroundStrokePaint.setStyle(Paint.Style.STROKE);
        backgroundStrokePaint.setStrokeWidth(1);
        backgroundStrokePaint.setAntiAlias(true);
        backgroundStrokePaint.setStrokeJoin(Paint.Join.ROUND);
        backgroundStrokePaint.setStrokeCap(Paint.Cap.ROUND);
        backgroundStrokePaint.setPathEffect(new CornerPathEffect(8));
        backgroundStrokePaint.setColor(Color.rgb(0, 0, 0)); // Black

        // Placeholder; draw replaces topMargin with 45 dp before laying out the value box.
        topMargin = 45;
        textX = 0;
        textY = 0;

        backgroundPath = new Path();
    }

    /**
     * Runs on each map redraw in a fixed order: colors, projection, the early exit for a small
     * grid or a disabled overlay, bottom info, scale bar, then the value box. Anything drawn
     * before an exception stays on the canvas.
     */
    @SuppressLint("RestrictedApi")
    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {

        // osmdroid also calls draw with shadow true; nothing is painted on that pass.
        if (shadow) {
            return;
        }

        // changes painter color depending on satellite view
        if (prefs.getBoolean("satellite_view", false)) {
            // Satellite imagery is dark, so every paint and the crosshair switch to white over a
            // black translucent box; the other branch restores dark on white. Both branches run
            // every frame, so a changed preference applies on the next redraw.
            linePaint.setColor(Color.rgb(255, 255, 255));
            labelPaint.setColor(Color.rgb(255, 255, 255));
            labelOutlinePaint.setColor(Color.rgb(255, 255, 255));
            textPaint.setColor(Color.rgb(255, 255, 255));
            backgroundStrokePaint.setColor(Color.rgb(255, 255, 255));
            backgroundFillPaint.setColor(Color.argb(200, 0, 0, 0));
            centerTarget.setColorFilter(Color.WHITE);
        } else {
            linePaint.setColor(Color.rgb(26, 26, 26));
            labelPaint.setColor(Color.rgb(0, 0, 0));
            labelOutlinePaint.setColor(Color.rgb(0, 0, 0));
            textPaint.setColor(Color.rgb(26, 26, 26));
            backgroundStrokePaint.setColor(Color.rgb(0, 0, 0));
            backgroundFillPaint.setColor(Color.argb(200, 255, 255, 255));
            centerTarget.setColorFilter(Color.BLACK);
        }

        // Get points instances
        projection = mapView.getProjection();

        //if there are not enough values for interpolation, do not show values
        if (gridSize <= 2 || !enabled) {
            // This return skips the bottom info, the scale bar and the value box alike, including
            // route-node values, which do not use the grid themselves.
            return;
        }

        // Only ArrayIndexOutOfBoundsException is caught; it ends the frame after whatever was
        // already drawn.
        try {
            // Tick height of 10 dp for the scale bar, e.g. 20 px at density 2.
            tickLength = density * 10;

            //get latitude & Longitude of the center point of the display
            //this is used both for the scale and the center values
            centerPoint = (GeoPoint) mapView.getMapCenter();
            // E6 values are micro-degrees, so dividing by 1,000,000 gives degrees; e.g. 43500000
            // becomes 43.5.
            centerLat = (float) centerPoint.getLatitudeE6() / 1000000;
            centerLon = (float) centerPoint.getLongitudeE6() / 1000000;
            // Pixel of the map center in projection coordinates. Half the view size on either side
            // gives the visible left, top and bottom edges used to place both boxes.
            centerPixel = projection.toPixels(centerPoint, null);
            centerX = centerPixel.x;
            centerY = centerPixel.y;
            int displayWidth = mapView.getWidth();
            int displayHeight = mapView.getHeight();

            int displayTopLeftX = centerX - displayWidth / 2;
            int displayTopLeftY = centerY - displayHeight / 2;
            int displayBottomRightY = centerY + displayHeight / 2;

            //display GRIB model and run date
            if (this.showBottomInfo) {
                // Sets the bottom text views each frame with the run time and file name. This
                // method makes the file-name view visible but never hides either view.
                String dateText = context.getString(R.string.map_center_values_run_time) + runTime;
                bottomInfoDateText.setText(dateText);
                // The greedy pattern removes everything up to the last slash, e.g.
                // /data/gribs/run.grb becomes run.grb; a name without a slash is kept whole.
                dateText = context.getString(R.string.map_center_values_grib_file_name) + (gribFileName.replaceAll(".*/", ""));
                bottomInfoGribText.setText(dateText);
                bottomInfoGribText.setVisibility(View.VISIBLE);
            }

            //Display scale in lower left corner
            if (this.showScaleInfo || prefs.getBoolean("ZoomingInOut", false)) {
                //top-left
                cornerTopLeft = (GeoPoint) mapView.getProjection().fromPixels(0, 0);
                //bottom-right
                cornerBottomRight = (GeoPoint) mapView.getProjection().fromPixels(mapView.getWidth() - 1, mapView.getHeight() - 1);

                // Visible latitude span in micro-degrees, top minus bottom. The checks below use
                // its absolute value, so the sign does not matter.
                int scaleLength = cornerTopLeft.getLatitudeE6() - cornerBottomRight.getLatitudeE6();
                float scaleLengthTick;

                // scale bar length in degrees of latitude, chosen from the visible latitude span
                if (Math.abs(scaleLength) / 1E6F < 0.0033333333333333335) {
                    // Picks the bar length in degrees of latitude; times 60 each choice is a round
                    // nautical-mile distance, since one minute of latitude is one nautical mile.
                    // Span under 0.2 NM gives 0.01 NM, under 1 gives 0.05, under 2 gives 0.1,
                    // under 10 gives 0.5, under 25 gives 1, under 250 gives 10, under 2500 gives
                    // 100, else 1000.
                    scaleLengthTick = 0.00016666666F;
                } else if (Math.abs(scaleLength) / 1E6F < 0.016666668F) {
                    scaleLengthTick = 0.00083333335F;
                } else if (Math.abs(scaleLength) / 1E6F < 0.033333335F) {
                    scaleLengthTick = 0.0016666667F;
                } else if (Math.abs(scaleLength) / 1E6F < 0.16666667F) {
                    scaleLengthTick = 0.008333334F;
                } else if (Math.abs(scaleLength) / 1E6F < 0.41666666F) {
                    scaleLengthTick = 0.016666668F;
                } else if (Math.abs(scaleLength) / 1E6F < 4.1666665F) {
                    scaleLengthTick = 0.16666667F;
                } else if (Math.abs(scaleLength) / 1E6F < 41.666668F) {
                    scaleLengthTick = 1.6666666F;
                } else {
                    scaleLengthTick = 16.666666F;
                }

                // A point scaleLengthTick north of the center. Its vertical pixel gap from centerY
                // becomes the bar length, so the bar matches the chosen distance at the center
                // latitude and current zoom.
                GeoPoint point2 = new GeoPoint(centerLat + scaleLengthTick, centerLon);
                Point pt2 = mapView.getProjection().toPixels(point2, null);

                // The bar is drawn only when the visible span exceeds 0.0833 degrees, i.e. 5 NM.
                if ((Math.abs(scaleLength) / 1E6F) > 0.083333336F) {
                    // Whole nautical miles use no decimals and locale grouping (1000 gives "1,000
                    // NM"). Under 1 NM one decimal is used (0.5 gives "0.5 NM"), and under 0.1 NM
                    // two decimals.
                    String scaleLengthText = (String.format("%,.0f", scaleLengthTick * 60)) + " NM";
                    if ((scaleLengthTick * 60) < 0.1) {
                        scaleLengthText = (String.format("%,.2f", scaleLengthTick * 60)) + " NM";
                    } else if ((scaleLengthTick * 60) < 1) {
                        scaleLengthText = (String.format("%,.1f", scaleLengthTick * 60)) + " NM";
                    }

                    // Baseline of bar and label: 45 px right of the visible left edge, and lifted
                    // above the bottom edge by two small-font lines plus 93 px.
                    int x_coordinate = displayTopLeftX + 45;
                    int y_coordinate = displayBottomRightY - (2 * (smallFontSize + 2)) - 5 - 88;

                    // Box width is bar length plus a 5 px gap, plus the label width, plus 4 px
                    // padding. Box height is one small text line plus 5 px.
                    float width = Math.abs(centerY - pt2.y) + 5 + labelOutlinePaint.measureText(scaleLengthText) + 4;
                    int height = smallFontSize + 5;

                    backgroundPath.rewind();
                    backgroundPath.setFillType(Path.FillType.EVEN_ODD);
                    // The box top sits smallFontSize + 2 px above the baseline so the label's
                    // glyphs fall inside it. The box is filled first, then outlined.
                    backgroundPath.moveTo(x_coordinate - 1, y_coordinate - smallFontSize - 2);
                    backgroundPath.lineTo(x_coordinate + width + 1, y_coordinate - smallFontSize - 2);
                    backgroundPath.lineTo(x_coordinate + width + 1, y_coordinate + height - smallFontSize - 2);
                    backgroundPath.lineTo(x_coordinate - 1, y_coordinate + height - smallFontSize - 2);
                    backgroundPath.close();
                    canvas.drawPath(backgroundPath, backgroundFillPaint);
                    canvas.drawPath(backgroundPath, backgroundStrokePaint);

                    // The same paint draws lines at width 2 and text at width 1, so the width is
                    // switched here and restored before drawText. The lines are the bar at half
                    // tick height, full-height end ticks, and a shorter middle tick (1/4 to 3/4 of
                    // the height) marking half the distance.
                    labelOutlinePaint.setStrokeWidth(2);
                    canvas.drawLine(x_coordinate + 2, y_coordinate - (tickLength / 2), x_coordinate + 2 + Math.abs(centerY - pt2.y), y_coordinate - (tickLength / 2), labelOutlinePaint);
                    canvas.drawLine(x_coordinate + 2, y_coordinate, x_coordinate + 2, y_coordinate - tickLength, labelOutlinePaint);
                    canvas.drawLine(x_coordinate + 2 + Math.abs(centerY - pt2.y), y_coordinate, x_coordinate + 2 + Math.abs(centerY - pt2.y), y_coordinate - tickLength, labelOutlinePaint);
                    canvas.drawLine(x_coordinate + 2 + Math.abs(centerY - pt2.y) / 2, y_coordinate - (tickLength / 4), x_coordinate + 2 + Math.abs(centerY - pt2.y) / 2, y_coordinate - tickLength * 0.75F, labelOutlinePaint);
                    labelOutlinePaint.setStrokeWidth(1);
                    // The label starts 5 px right of the bar's end, on the same baseline.
                    canvas.drawText(scaleLengthText, x_coordinate + 2 + Math.abs(centerY - pt2.y) + 5, y_coordinate, labelOutlinePaint);
                }
            }

            // With center values off, the frame ends after the scale bar, and the meteogram button
            // and timing fields are left untouched.
            if (!showCenterValues) return;

            int inputMode = mode;

            //initialize variables for interpolation and display
            topMargin = (int) (45 * density);
            // The box starts 10 px right of the visible left edge and 45 dp below its top.
            // lineCount starts at 2 for the two coordinate lines that every branch adds first.
            textX = displayTopLeftX + 10;
            textY = topMargin + displayTopLeftY;
            lineCount = 2;
            maxTextWidth = 0;

            if (this.routeData == null) { //display lat and Lon of grib center
                // Degrees-minutes is the default; "dd" and "dms" override it, and any other unit
                // string keeps degrees-minutes. Each line's measured width feeds maxTextWidth,
                // which sets the box width.
                currentLine = "Lat :  " + GeoMath.formatLatitudeDegMin(centerLat);
                if (coordUnit.equals("dd")) {
                    currentLine = "Lat :  " + GeoMath.formatLatitudeDecimal(centerLat);
                } else if (coordUnit.equals("dms")) {
                    currentLine = "Lat :  " + GeoMath.formatLatitudeDms(centerLat);
                }
                maxTextWidth = Math.max(textPaint.measureText(currentLine), maxTextWidth);
                // Reassigned rather than appended, which discards the previous frame's lines.
                textBlock = currentLine + "\n";
                currentLine = "Lon: " + GeoMath.formatLongitudeDegMin(centerLon);
                if (coordUnit.equals("dd")) {
                    currentLine = "Lon :  " + GeoMath.formatLongitudeDecimal(centerLon);
                } else if (coordUnit.equals("dms")) {
                    currentLine = "Lon :  " + GeoMath.formatLongitudeDms(centerLon);
                }
                maxTextWidth = Math.max(textPaint.measureText(currentLine), maxTextWidth);
                textBlock += currentLine + "\n";

                // The preference is stored as a string; only a case-insensitive "true" takes the
                // S3 branch below.
                if (!prefs.getString("grib_from_s3", "false").equalsIgnoreCase("true")) {
                    //interpolation of grid values
                    double gribMinLat;
                    double gribMaxLat;
                    boolean latAscending;
                    // Grid extent comes from the first and last points: index 1 is the first
                    // latitude, length − 1 the last latitude and length − 2 the last longitude.
                    // Only the first longitude is normalised to 0..360.
                    if (gridCols * gridRows > 0) {
                        double firstLat = gridCoords[1];
                        double lastLat = gridCoords[(gridCols * 2 * gridRows) - 1];
                        double firstLon = GeoMath.normalizeDegrees360(gridCoords[0]);
                        double lastLon = gridCoords[(gridCols * 2 * gridRows) - 2];
                        gribMinLat = Math.min(firstLat, lastLat);
                        gribMaxLat = Math.max(firstLat, lastLat);
                        // Records whether rows run south to north, so the corner search compares
                        // latitude in the matching direction.
                        latAscending = !(firstLat > lastLat);
                        // grid given in 0..360 longitudes: move the center longitude into that range
                        if (firstLon >= 0 && lastLon >= 180) {
                            // A grid whose first longitude is non-negative and whose last is at
                            // least 180 is read as 0..360, so a negative center longitude is
                            // shifted up; e.g. −10 becomes 350.
                            if (centerLon < 0) {
                                centerLon = centerLon + 360.0F;
                            }
                        }
                    } else {
                        // With no grid points both bounds are 0, so the strict test below fails
                        // for every latitude and the meteogram button is hidden.
                        gribMinLat = 0;
                        latAscending = true;
                        gribMaxLat = 0;
                    }

                    // Only latitude is checked, and strictly: a grid spanning 40..50 accepts 45
                    // but not 40.
                    if (centerLat > gribMinLat && centerLat < gribMaxLat) {
                        int indexC0o2, indexC1o3, indexC2o4, indexC3o5;
                        double lonRatioC0C1, lonRatioC2C3;

                        //find index of elements of the four points around lon/lat position
                        if (gridRows * gridCols > 0) {
                            // Walks the points in storage order and stops at the first one whose
                            // longitude is at least centerLon and whose latitude has reached
                            // centerLat in the row direction; i is then that point's coordinate
                            // index. The walk stops at length − 2, the last point, without reading
                            // further.
                            double tmpLon1 = GeoMath.normalizeDegrees360(gridCoords[0]);
                            double tmpLat1 = gridCoords[1];
                            int i = -2;
                            while (tmpLon1 < centerLon || (latAscending && tmpLat1 < centerLat) || (!latAscending && tmpLat1 > centerLat)) {
                                i = i + 2;
                                if (i >= (gridRows * 2 * gridCols) - 2) {
                                    break;
                                }
                                tmpLon1 = gridCoords[i];
                                tmpLat1 = gridCoords[i + 1];
                            }
                            // Corners relative to the found point, taking rows of gridCols points
                            // stored one after another. C3 is the point itself, C2 the one before
                            // it, C1 one row back and C0 one row and one column back. E.g.
                            // gridCols 3 and i = 8 give 0, 2, 6, 8 (points 0, 1, 3, 4); each index
                            // is clamped to 0..length − 1.
                            indexC0o2 = Math.min(gridRows * gridCols * 2 - 1, Math.max(0, i - (gridCols + 1) * 2));
                            indexC1o3 = Math.min(gridRows * gridCols * 2 - 1, Math.max(0, i - gridCols * 2));
                            indexC2o4 = Math.min(gridCols * gridRows * 2 - 1, Math.max(0, i - 2));
                            indexC3o5 = Math.min(gridCols * gridRows * 2 - 1, Math.max(0, i));

                            //ratios along longitude for bilinear interpolation
                            lonRatioC0C1 = (centerLon - gridCoords[indexC0o2]) / (gridCoords[indexC1o3] - gridCoords[indexC0o2]);
                            // Fraction of the way from the left corner's longitude to the right
                            // one's in each row; e.g. corners at 10 and 11 with centerLon 10.25
                            // give 0.25. Equal corner longitudes give an infinite or NaN ratio
                            // through double division rather than an exception.
                            lonRatioC2C3 = (centerLon - gridCoords[indexC2o4]) / (gridCoords[indexC3o5] - gridCoords[indexC2o4]);
                        } else {
                            indexC3o5 = 0;
                            indexC2o4 = 0;
                            indexC0o2 = 0;
                            lonRatioC0C1 = 0;
                            indexC1o3 = 0;
                            lonRatioC2C3 = 0;
                        }

                        if (this.gridCols * this.gridRows > 0) {
                            // Without is_vr, the wind is interpolated here from vector components.
                            // With it, WindUnits.interpolateWind works from corner speeds and
                            // directions.
                            if (!isVr) {
                                if (windSpeeds != null && windDirections != null) {
                                    //wind direction is given clockwise from the North ; East is pi/2, South is Pi, West is 3pi/2
                                    double sinC0 = windSpeeds[indexC0o2 / 2] * Math.sin(windDirections[indexC0o2 / 2]);
                                    // Each corner becomes an east (speed·sin) and a north
                                    // (speed·cos) component. Interpolating components avoids
                                    // averaging raw angles, where 350° and 10° would average to
                                    // 180°.
                                    double sinC1 = windSpeeds[indexC1o3 / 2] * Math.sin(windDirections[indexC1o3 / 2]);
                                    double sinC2 = windSpeeds[indexC2o4 / 2] * Math.sin(windDirections[indexC2o4 / 2]);
                                    double sinC3 = windSpeeds[indexC3o5 / 2] * Math.sin(windDirections[indexC3o5 / 2]);
                                    // sinRow comes from Interpolation.interpolate over C0 and C1
                                    // with the longitude ratio. The other row is formed inline as
                                    // (C3 − C2)·ratio + C2. The gap between the rows is then
                                    // scaled by how far centerLat lies between C0's and C2's
                                    // latitudes; e.g. rows 9 and 11, latitudes 40 and 41,
                                    // centerLat 40.5 give 9 + 0.5·2 = 10.
                                    double sinRow = Interpolation.interpolate(sinC1, sinC0, lonRatioC0C1, sinC0);
                                    double sinRowDiff = (sinC3 - sinC2) * lonRatioC2C3 + sinC2 - sinRow;
                                    double windU = (centerLat - gridCoords[indexC0o2 + 1]) * sinRowDiff
                                            / (gridCoords[indexC2o4 + 1] - gridCoords[indexC0o2 + 1]) + sinRow;

                                    double cosC0 = windSpeeds[indexC0o2 / 2] * Math.cos(windDirections[indexC0o2 / 2]);
                                    double cosC1 = windSpeeds[indexC1o3 / 2] * Math.cos(windDirections[indexC1o3 / 2]);
                                    double cosC2 = windSpeeds[indexC2o4 / 2] * Math.cos(windDirections[indexC2o4 / 2]);
                                    double cosC3 = windSpeeds[indexC3o5 / 2] * Math.cos(windDirections[indexC3o5 / 2]);
                                    double cosRow = Interpolation.interpolate(cosC1, cosC0, lonRatioC0C1, cosC0);
                                    double cosRowDiff = (cosC3 - cosC2) * lonRatioC2C3 + cosC2 - cosRow;
                                    double windV = (centerLat - gridCoords[indexC0o2 + 1]) * cosRowDiff
                                            / (gridCoords[indexC2o4 + 1] - gridCoords[indexC0o2 + 1]) + cosRow;

                                    //wind speed in knots from interpolated U & V
                                    int windSpeed = (int) (Interpolation.magnitude(windV, windV, windU * windU) * 3600.0 / 1852.0);
                                    //wind direction from interpolated U & V
                                    int windDirection;
                                    // Turns the components back into a compass angle. atan returns
                                    // −90..90, so the quadrant decides the offset: u = 1, v = 1
                                    // gives 45; u = 1, v = −1 gives −45 + 180 = 135; u = −1, v = 1
                                    // gives −45 + 360 = 315. Zero u and v make atan(NaN), and
                                    // (int) of NaN is 0.
                                    if (windU >= 0 && windV >= 0) {
                                        windDirection = (int) (Math.atan(windU / windV) * 180 / Math.PI);
                                    } else if ((windU >= 0 && windV < 0) || (windU <= 0 && windV < 0)) {
                                        windDirection = (int) (Math.atan(windU / windV) * 180 / Math.PI + 180);
                                    } else if (windU <= 0 && windV > 0) {
                                        windDirection = (int) (Math.atan(windU / windV) * 180 / Math.PI + 360);
                                    } else {
                                        windDirection = 0;
                                    }

                                    // Speed was truncated to whole knots. A calm result (0 knots
                                    // at 0°) and speeds of 1000 or more add no line.
                                    if ((windDirection != 0 || windSpeed != 0) && windSpeed < 1000) {
                                        // Units are reread each frame, and WindUnits converts the
                                        // speed from knots. Direction unit 0 shows WindUnits'
                                        // named direction, while unit 1 shows whole degrees.
                                        int speedUnit = Integer.valueOf(prefs.getString("unit_wind_speed", "1"));
                                        int directionUnit = Integer.valueOf(prefs.getString("unit_wind_direction", "1"));
                                        String speedUnitText = WindUnits.windSpeedUnitName(speedUnit);
                                        int wspeedvalue = WindUnits.convertWindSpeed(windSpeed, speedUnit);
                                        String directionNomination = WindUnits.formatWindDirection(windDirection, directionUnit);

                                        if (directionUnit == 0) {
                                            currentLine = context.getString(R.string.map_center_values_wind) + String.format("%3d", wspeedvalue) + speedUnitText
                                                    + " " + directionNomination;
                                        } else if (directionUnit == 1) {
                                            currentLine = context.getString(R.string.map_center_values_wind) + String.format("%3d", wspeedvalue) + speedUnitText
                                                    + String.format("%3d", windDirection) + "°";
                                        }
                                        maxTextWidth = Math.max(textPaint.measureText(currentLine), maxTextWidth);
                                        textBlock += currentLine + "\n";
                                        lineCount++;
                                    }
                                }
                            } else {
                                // Corners are passed in C2, C3, C0, C1 order, with speeds in knots
                                // and directions in degrees. The result holds speed in knots at
                                // [0] and direction in degrees at [1].
                                double[] o = WindUnits.interpolateWind(centerLat, centerLon,
                                        windSpeeds[indexC2o4 / 2] * 3600.0 / 1852.0, windSpeeds[indexC3o5 / 2] * 3600.0 / 1852.0,
                                        windSpeeds[indexC0o2 / 2] * 3600.0 / 1852.0, windSpeeds[indexC1o3 / 2] * 3600.0 / 1852.0,
                                        windDirections[indexC2o4 / 2] * 180.0 / Math.PI, windDirections[indexC3o5 / 2] * 180.0 / Math.PI,
                                        windDirections[indexC0o2 / 2] * 180.0 / Math.PI, windDirections[indexC1o3 / 2] * 180.0 / Math.PI);
                                double windSpdKts = o[0];
                                double windDirDeg = o[1];
                                // Same display filter as the other branch, but the converted speed
                                // keeps one decimal and the direction is rounded to whole degrees.
                                if ((windDirDeg != 0 || windSpdKts != 0) && windSpdKts < 1000) {
                                    int speedUnit = Integer.valueOf(prefs.getString("unit_wind_speed", "1"));
                                    int directionUnit = Integer.valueOf(prefs.getString("unit_wind_direction", "1"));
                                    String speedUnitText = WindUnits.windSpeedUnitName(speedUnit);
                                    double wspeedvalue = WindUnits.convertWindSpeed(windSpdKts, speedUnit);
                                    String directionNomination = WindUnits.formatWindDirection((int) windDirDeg, directionUnit);

                                    if (directionUnit == 0) {
                                        currentLine = context.getString(R.string.map_center_values_wind) + String.format("%1$,.1f", wspeedvalue) + speedUnitText
                                                + " " + directionNomination;
                                    } else if (directionUnit == 1) {
                                        currentLine = context.getString(R.string.map_center_values_wind) + String.format("%1$,.1f", wspeedvalue) + speedUnitText
                                                + String.format("%1$,.0f", windDirDeg) + "°";
                                    }
                                    maxTextWidth = Math.max(textPaint.measureText(currentLine), maxTextWidth);
                                    textBlock += currentLine + "\n";
                                    lineCount++;
                                }
                            }

                            //compute and displays gusts
                            if (gustSpeeds != null) {
                                // Gusts use the same bilinear scheme on per-corner knots, then
                                // Math.round gives whole knots, e.g. 12.5 becomes 13. Only
                                // positive results add a line.
                                double gustC0 = gustSpeeds[indexC0o2 / 2] * 3600.0 / 1852.0;
                                double gustC1 = gustSpeeds[indexC1o3 / 2] * 3600.0 / 1852.0;
                                double gustC2 = gustSpeeds[indexC2o4 / 2] * 3600.0 / 1852.0;
                                double gustC3 = gustSpeeds[indexC3o5 / 2] * 3600.0 / 1852.0;
                                double gustRow = Interpolation.interpolate(gustC1, gustC0, lonRatioC0C1, gustC0);
                                double gustRowDiff = (gustC3 - gustC2) * lonRatioC2C3 + gustC2 - gustRow;
                                int gustSpeed = (int) Math.round((centerLat - gridCoords[indexC0o2 + 1]) * gustRowDiff
                                        / (gridCoords[indexC2o4 + 1] - gridCoords[indexC0o2 + 1]) + gustRow);

                                if (gustSpeed > 0) {
                                    int speedUnit = Integer.valueOf(prefs.getString("unit_wind_speed", "1"));
                                    String speedUnitText = WindUnits.windSpeedUnitName(speedUnit);
                                    int wspeedvalue = WindUnits.convertWindSpeed(gustSpeed, speedUnit);
                                    currentLine = String.format(context.getString(R.string.map_center_values_gust) + String.format("%3d", wspeedvalue) + speedUnitText);
                                    maxTextWidth = Math.max(textPaint.measureText(currentLine), maxTextWidth);
                                    textBlock += currentLine + "\n";
                                    lineCount++;
                                }
                            }

                            //pressure is in Pa; divide by 100 to switch to hectoPa
                            if (pressures != null) {
                                // Pressure uses the same bilinear scheme in hPa, rounded. %4d pads
                                // to four places, so 998 shows as " 998 hPa" and 1013 as "1013
                                // hPa". Zero or negative results are dropped.
                                double pressureC0 = pressures[indexC0o2 / 2] / 100.0F;
                                double pressureC1 = pressures[indexC1o3 / 2] / 100.0F;
                                double pressureC2 = pressures[indexC2o4 / 2] / 100.0F;
                                double pressureC3 = pressures[indexC3o5 / 2] / 100.0F;
                                double pressureRow = Interpolation.interpolate(pressureC1, pressureC0, lonRatioC0C1, pressureC0);
                                double pressureRowDiff = (pressureC3 - pressureC2) * lonRatioC2C3 + pressureC2 - pressureRow;
                                int pressure = (int) Math.round((centerLat - gridCoords[indexC0o2 + 1]) * pressureRowDiff
                                        / (gridCoords[indexC2o4 + 1] - gridCoords[indexC0o2 + 1]) + pressureRow);

                                if (pressure > 0) {
                                    currentLine = String.format(context.getString(R.string.map_center_values_pressure) + "%4d", pressure) + " hPa";
                                    maxTextWidth = Math.max(textPaint.measureText(currentLine), maxTextWidth);
                                    textBlock += currentLine + "\n";
                                    lineCount++;
                                }
                            }
                        }
                        // The meteogram button is shown whenever the center lies inside the grid's
                        // latitude band.
                        meteogramButton.setVisibility(View.VISIBLE);
                        if (prefs.getBoolean("show_grib_download_button", false) == false)
                            meteogramButton.setVisibility(View.VISIBLE);
                    } else {
                        // Outside the latitude band the button is hidden. The S3 and route
                        // branches leave it as it was.
                        meteogramButton.setVisibility(View.GONE);
                    }
                } else {
                    //GRIB from S3: longitudes are handled in 0..360
                    centerLon = (float) GeoMath.normalizeDegrees360(centerLon);

                    // The S3 branch always normalises centerLon to 0..360 and uses interpolateWind
                    // whatever isVr says. It adds no gust line and does not touch the meteogram
                    // button.
                    double gribMinLat;
                    double gribMaxLat;
                    if (gridCols * gridRows > 0) {
                        double firstLat = gridCoords[1];
                        double lastLat = gridCoords[(gridCols * 2 * gridRows) - 1];
                        gribMinLat = Math.min(firstLat, lastLat);
                        gribMaxLat = Math.max(firstLat, lastLat);
                    } else {
                        gribMaxLat = 0;
                        gribMinLat = 0;
                    }

                    // Proceeds only inside the latitude band of a non-empty grid.
                    if (centerLat > gribMinLat && centerLat < gribMaxLat && (gridRows * gridCols) > 0) {
                        //S3 GRIB grid is +1/-1, so GRIB can wrap around if imported in the GRIB database
                        int indexC0o2, indexC1o3, indexC2o4, indexC3o5;

                        // Below 359° the corners are found as in the other branch. The differences
                        // are that latitude is always compared as ascending and every visited
                        // longitude is normalised.
                        if (centerLon <= 359) { //normal case
                            double tmpRef = GeoMath.normalizeDegrees360(gridCoords[0]);
                            double tmpRef2 = gridCoords[1];
                            int i = -2;
                            while ((tmpRef < centerLon || tmpRef2 < centerLat)) {
                                i = i + 2;
                                if (i >= (gridRows * 2 * gridCols) - 2) {
                                    break;
                                }
                                tmpRef = GeoMath.normalizeDegrees360(gridCoords[i]);
                                tmpRef2 = gridCoords[i + 1];
                            }
                            //find index of elements of the four points around lon/lat position
                            indexC0o2 = Math.min(gridRows * gridCols * 2 - 1, Math.max(0, i - (gridCols + 1) * 2));
                            indexC1o3 = Math.min(gridRows * gridCols * 2 - 1, Math.max(0, i - gridCols * 2));
                            indexC2o4 = Math.min(gridCols * gridRows * 2 - 1, Math.max(0, i - 2));
                            indexC3o5 = Math.min(gridCols * gridRows * 2 - 1, Math.max(0, i));
                        } else {
                            // Between 359° and 360° the cell straddles the seam, so the left and
                            // right corners come from two searches. On a one-degree grid with
                            // centerLon 359.5, the first search seeks longitude ≥ 358.5 and finds
                            // the 359° column for C2, with C0 one row back. The second seeks ≥ 0.5
                            // and finds the 1° column, whose previous point (0°) gives C3, with C1
                            // one row back.
                            double tmpRef = GeoMath.normalizeDegrees360(gridCoords[0]);
                            double tmpRef2 = gridCoords[1];
                            int i = -2;
                            while ((tmpRef < centerLon - 1.0F || tmpRef2 < centerLat)) {
                                i = i + 2;
                                if (i >= (gridRows * 2 * gridCols) - 2) {
                                    break;
                                }
                                tmpRef = GeoMath.normalizeDegrees360(gridCoords[i]);
                                tmpRef2 = gridCoords[i + 1];
                            }
                            indexC0o2 = Math.min(gridRows * gridCols * 2 - 1, Math.max(0, i - gridCols * 2));
                            indexC2o4 = Math.min(gridCols * gridRows * 2 - 1, Math.max(0, i));
                            double tmpRef3 = GeoMath.normalizeDegrees360(gridCoords[0]);
                            double tmpRef4 = gridCoords[1];
                            int j = -2;
                            while ((tmpRef3 < centerLon - 359.0F || tmpRef4 < centerLat)) {
                                j = j + 2;
                                if (j >= (gridRows * 2 * gridCols) - 2) {
                                    break;
                                }
                                tmpRef3 = GeoMath.normalizeDegrees360(gridCoords[j]);
                                tmpRef4 = gridCoords[j + 1];
                            }
                            indexC1o3 = Math.min(gridRows * gridCols * 2 - 1, Math.max(0, j - (gridCols + 1) * 2));
                            indexC3o5 = Math.min(gridCols * gridRows * 2 - 1, Math.max(0, j - 2));
                        }

                        //ratio along longitude for bilinear interpolation
                        double lonRatioC0C1 = (centerLon - gridCoords[indexC0o2]) / (gridCoords[indexC1o3] - gridCoords[indexC0o2]);

                        // Same corner order and unit conversions as the is_vr call in the other
                        // branch.
                        double[] o = WindUnits.interpolateWind(centerLat, centerLon,
                                windSpeeds[indexC2o4 / 2] * 3600.0 / 1852.0, windSpeeds[indexC3o5 / 2] * 3600.0 / 1852.0,
                                windSpeeds[indexC0o2 / 2] * 3600.0 / 1852.0, windSpeeds[indexC1o3 / 2] * 3600.0 / 1852.0,
                                windDirections[indexC2o4 / 2] * 180.0 / Math.PI, windDirections[indexC3o5 / 2] * 180.0 / Math.PI,
                                windDirections[indexC0o2 / 2] * 180.0 / Math.PI, windDirections[indexC1o3 / 2] * 180.0 / Math.PI);
                        double windSpdKts = o[0];
                        // Computed after the wind call, and used only by the pressure estimate
                        // below.
                        double lonRatioC2C3 = (centerLon - gridCoords[indexC2o4]) / (gridCoords[indexC3o5] - gridCoords[indexC2o4]);
                        double windDirDeg = o[1];
                        // Display mirrors the is_vr branch: speed with one decimal, direction in
                        // whole degrees.
                        if ((windDirDeg != 0 || windSpdKts != 0) && windSpdKts < 1000) {
                            int speedUnit = Integer.valueOf(prefs.getString("unit_wind_speed", "1"));
                            int directionUnit = Integer.valueOf(prefs.getString("unit_wind_direction", "1"));
                            String speedUnitText = WindUnits.windSpeedUnitName(speedUnit);
                            double wspeedvalue = WindUnits.convertWindSpeed(windSpdKts, speedUnit);
                            String directionNomination = WindUnits.formatWindDirection((int) windDirDeg, directionUnit);

                            if (directionUnit == 0) {
                                currentLine = context.getString(R.string.map_center_values_wind) + String.format("%1$,.1f", wspeedvalue) + speedUnitText
                                        + " " + directionNomination;
                            } else if (directionUnit == 1) {
                                currentLine = context.getString(R.string.map_center_values_wind) + String.format("%1$,.1f", wspeedvalue) + speedUnitText
                                        + String.format("%1$,.0f", windDirDeg) + "°";
                            }
                            maxTextWidth = Math.max(textPaint.measureText(currentLine), maxTextWidth);
                            textBlock += currentLine + "\n";
                            lineCount++;
                        }

                        //compute and displays pressure
                        if (pressures != null) {
                            //pressure is in Pa; divide by 100 to switch to hectoPa
                            double pressureC0 = pressures[indexC0o2 / 2] / 100.0F;
                            // Same bilinear pressure estimate as in the other branch, using this
                            // branch's corners and ratios.
                            double pressureC1 = pressures[indexC1o3 / 2] / 100.0F;
                            double pressureC2 = pressures[indexC2o4 / 2] / 100.0F;
                            double pressureC3 = pressures[indexC3o5 / 2] / 100.0F;
                            double pressureRow = Interpolation.interpolate(pressureC1, pressureC0, lonRatioC0C1, pressureC0);
                            double pressureRowDiff = (pressureC3 - pressureC2) * lonRatioC2C3 + pressureC2 - pressureRow;
                            int pressure = (int) Math.round((centerLat - gridCoords[indexC0o2 + 1]) * pressureRowDiff
                                    / (gridCoords[indexC2o4 + 1] - gridCoords[indexC0o2 + 1]) + pressureRow);

                            if (pressure > 0) {
                                currentLine = String.format(context.getString(R.string.map_center_values_pressure) + "%4d", pressure) + " hPa";
                                maxTextWidth = Math.max(textPaint.measureText(currentLine), maxTextWidth);
                                textBlock += currentLine + "\n";
                                lineCount++;
                            }
                        }
                    }
                }
            } else {//display route node values
                // Route mode describes routeData with no grid lookup. Its coordinates still follow
                // the unit_coordinates preference.
                IsochroneNode node = this.routeData;

                double lat = node.getLat();
                double lon = node.getLon();
                currentLine = "Lat:  " + GeoMath.formatLatitudeDegMin(lat);
                if (coordUnit.equals("dd")) {
                    currentLine = "Lat:  " + GeoMath.formatLatitudeDecimal(lat);
                } else if (coordUnit.equals("dms")) {
                    currentLine = "Lat:  " + GeoMath.formatLatitudeDms(lat);
                }

                maxTextWidth = Math.max(textPaint.measureText(currentLine), maxTextWidth);
                textBlock = currentLine + "\n";
                currentLine = "Lon: " + GeoMath.formatLongitudeDegMin(lon);
                if (coordUnit.equals("dd")) {
                    currentLine = "Lon:  " + GeoMath.formatLongitudeDecimal(lon);
                } else if (coordUnit.equals("dms")) {
                    currentLine = "Lon:  " + GeoMath.formatLongitudeDms(lon);
                }
                maxTextWidth = Math.max(textPaint.measureText(currentLine), maxTextWidth);
                textBlock += currentLine + "\n";

                double heading = node.getHeading();
                double speed = node.getSpeed();
                double windSpeed = node.getTws();
                double windDir = node.getTwd();
                double twa = node.getElapsed();
                double dtf = node.getDistanceToEnd();
                String tmpWi = "";
                try {
                    // getSail() is 1-based against the sail_name array, so sail 1 is the first
                    // entry. An out-of-range value throws ArrayIndexOutOfBoundsException, a
                    // subclass of IndexOutOfBoundsException, so it is logged here instead of
                    // ending the frame, and the empty name then adds no sail line.
                    tmpWi = context.getResources().getStringArray(R.array.sail_name)[node.getSail() - 1];
                } catch (IndexOutOfBoundsException e) {
                    Log.e(TAG, " " + e.getMessage());
                }
                int ta = node.getTurnAngle();

                String port = context.getString(R.string.weatherrouting_show_route_starboard);

                // Turn angle 1 selects the port label; any other value reads as starboard.
                if (ta == 1) {
                    port = context.getString(R.string.weatherrouting_show_route_port);
                }
                // SOG/COG and TWS/TWD appear only for positive speeds, while the TWA and DTF lines
                // are always added. E.g. speed 6.25 at heading 184.6 prints "SOG/COG: 6.3 kts
                // 185°".
                if (speed > 0) {
                    currentLine = "SOG/COG: " + String.format("%.1f kts %.0f°", speed, heading);
                    maxTextWidth = Math.max(textPaint.measureText(currentLine), maxTextWidth);
                    textBlock += currentLine + "\n";
                    lineCount++;
                }
                if (windSpeed > 0) {
                    currentLine = "TWS/TWD: " + String.format("%.1f kts %.0f°", windSpeed, windDir);
                    maxTextWidth = Math.max(textPaint.measureText(currentLine), maxTextWidth);
                    textBlock += currentLine + "\n";
                    lineCount++;
                }

                // The resource string is spliced into the format pattern between the angle and the
                // side label.
                currentLine = "TWA: " + String.format("%.0f°" + context.getString(R.string.weatherrouting_show_route_on) + "%s",
                        twa, port);

                maxTextWidth = Math.max(textPaint.measureText(currentLine), maxTextWidth);
                textBlock += currentLine + "\n";
                lineCount++;
                currentLine = "DTF: " + String.format("%.1f nm", dtf);
                maxTextWidth = Math.max(textPaint.measureText(currentLine), maxTextWidth);
                textBlock += currentLine + "\n";
                lineCount++;

                currentLine = tmpWi;
                // An empty sail name adds no line, which keeps lineCount equal to the number of
                // lines in textBlock.
                if (tmpWi != null && tmpWi.length() > 0) {
                    maxTextWidth = Math.max(textPaint.measureText(currentLine), maxTextWidth);
                    textBlock += currentLine + "\n";
                    lineCount++;
                }
            }

            //display box and text lines
            backgroundPath.rewind();
            // Box height is lineCount·(largeFontSize + 3), while lines step by largeFontSize + 2,
            // leaving a few pixels under the last line. E.g. largeFontSize 34 with 4 lines: the
            // box spans textY − 36 to textY + 114, and the last baseline is textY + 108.
            backgroundPath.setFillType(Path.FillType.EVEN_ODD);
            backgroundPath.moveTo(textX - 1, textY - largeFontSize - 2);
            backgroundPath.lineTo(textX + maxTextWidth + 1, textY - largeFontSize - 2);
            backgroundPath.lineTo(textX + maxTextWidth + 1, textY + (largeFontSize + 3) * lineCount - largeFontSize);
            backgroundPath.lineTo(textX - 1, textY + (largeFontSize + 3) * lineCount - largeFontSize);
            backgroundPath.close();
            canvas.drawPath(backgroundPath, backgroundFillPaint);
            canvas.drawPath(backgroundPath, backgroundStrokePaint);

            // split drops the trailing empty string left by the final newline, so one line is
            // painted per appended line.
            String[] lines = textBlock.split("\n");
            for (String textLine : lines) {
                canvas.drawText(textLine, textX, textY, textPaint);
                textY = textY + largeFontSize + 2;
            }

            //update drawing timing
            long millis = System.currentTimeMillis();
            // Recorded only after a complete value box; the first such frame also sets
            // firstDrawMillis.
            lastDrawMillis = System.currentTimeMillis();
            drawCount++;
            if (drawCount == 1) {
                firstDrawMillis = lastDrawMillis;
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            // This can come from reading index + 1 when a clamped corner index equals length − 1,
            // or from value arrays shorter than the point count.
            Log.e("DisplayMapCenterValues", "ArrayIndexOutOfBoundsException: " + e.getMessage());
        }
    }

    // Enable the overlay
    public void enable() {
        // Sets the public flag that draw checks before any layout; the constructor already starts
        // it true.
        this.enabled = true;
    }

}
