/*
 * Draws the boat's latest fix on an osmdroid map as a bitmap icon, plus a dashed line toward where
 * the boat would be after a preference-set number of hours at its current speed and heading. The
 * constructor loads the icon sets, reads the size, font and colour preferences and builds the
 * paints. updateFix writes each new position, speed and bearing into the shared location, speed
 * and heading fields, and draw reads them on every frame. The icon colour shows the state: grey
 * without a bearing, green when moving with a bearing, and orange when stopped with a bearing. The
 * icon is counter-scaled against the canvas matrix so it keeps the same on-screen size.
 */
package app.grib;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.preference.PreferenceManager;

import com.renrerix.R;

import java.text.DecimalFormat;
import java.util.LinkedList;

import org.osmdroid.views.MapView;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

/**
 * Draws the current position of the boat on the map, together with a
 * dashed course-over-ground predictor line.
 */
public class BoatOverlay extends Overlay implements Overlay.Snappable {

    // The boat bitmaps
    public final Bitmap boatGreyBitmap;
    public final Bitmap boatOrangeBitmap;
    public final Bitmap boatGreyLargeBitmap;
    public final Bitmap boatOrangeLargeBitmap;
    public final Bitmap boatGreenBitmap;
    public final Bitmap boatGreenLargeBitmap;
    /**
     * These three point at either the small or the large icon set, chosen once in the constructor;
     * draw picks one of them on each frame.
     */
    public Bitmap currentBoatBitmap;
    public Bitmap normalBoatBitmap;
    public Bitmap satelliteBoatBitmap;

    /**
     * Reports no snap target for any touch position.
     */
    @Override
    public boolean onSnapToItem(final int x, final int y, final Point snapPoint, final org.osmdroid.api.IMapView mapView) { return false; }

    // Plotting the current position
    public Location location;
    public final Paint bitmapPaint = new Paint();
    public final Paint accuracyPaint = new Paint();
    /**
     * Refilled by projection.toPixels on every draw and reused, so drawing allocates no Point
     * objects per frame.
     */
    public final Point boatScreenPos = new Point();
    public final Point cogScreenPos = new Point();
    /**
     * Created at 0,0 here and overwritten on each draw, with the fix and with the predictor end
     * point.
     */
    public final GeoPoint boatGeoPos;
    public final GeoPoint cogGeoPos;
    /**
     * Only updateFix writes these; speed keeps the caller's double value and also sets the
     * predictor length.
     */
    public double speed = 0.0;
    public float heading = 0.0f;
    /**
     * Rebuilt on every draw, because setRotate and setTranslate replace whatever the matrix held
     * before.
     */
    public final Matrix boatMatrix = new Matrix();
    public Paint labelPaint;
    public Paint outlinePaint;
    public Paint greenPaint;
    public Paint cogLinePaint;
    public Path cogPath;

    // Pixel coordinate in Matrix where the center of the image is located.
    public PointF pivot = null;
    /**
     * Hold the same value as pivot: the rotated branch of draw uses these floats and the unrotated
     * branch uses pivot.
     */
    public float pivotX = 0.0f;
    public float pivotY = 0.0f;

    /**
     * Receives the nine canvas-matrix values so that the X and Y scale can be read by index.
     */
    public final float[] matrixValues = new float[9];

    /**
     * Read only here, to give the paints their starting colours; draw reads the preference again
     * on every frame.
     */
    public boolean satelliteView;
    public final Matrix canvasMatrix = new Matrix();
    public float density = 0;
    public int labelTextSize;
    private final DecimalFormat dfx = new DecimalFormat("#");
    public SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    // ===========================================================
    // Constructor
    // ===========================================================


    public BoatOverlay(final Context context, final MapView mapview  ) {

        new LinkedList<>();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        editor = prefs.edit();
        boolean isPremium  = prefs.getBoolean("isPremium", false);

        // Initialization of the location
        accuracyPaint.setARGB(0, 100, 100, 255);
        accuracyPaint.setAntiAlias(true);
        boatGeoPos = new GeoPoint(0,0);
        cogGeoPos = new GeoPoint(0,0);

        // A fresh Location starts at 0,0 with no bearing, so until updateFix runs, draw shows the
        // grey, unrotated icon there.
        this.location = new Location("vr");

        // Load boat bitmap from resources


        boatGreyBitmap = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.boat_grey);

        boatOrangeBitmap = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.boat_orange);

        boatGreyLargeBitmap = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.boat_grey_large);

        boatOrangeLargeBitmap = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.boat_orange_large);

        // The green icons may come from non-bitmap drawables, so toBitmap turns them into bitmaps;
        // the other icons are decoded directly.
        boatGreenBitmap = toBitmap(context.getResources().getDrawable(R.drawable.ic_boat_green_40dp_my_location));

        boatGreenLargeBitmap = toBitmap(context.getResources().getDrawable(R.drawable.ic_boat_green_80dp_my_location));

        currentBoatBitmap = boatGreenBitmap;
        normalBoatBitmap = boatGreyBitmap;
        satelliteBoatBitmap = boatOrangeBitmap;

        // The preference defaults to true, so the large set is used unless it is stored as false.
        if (prefs.getBoolean("large_boat_icon", true)){
            currentBoatBitmap = boatGreenLargeBitmap;
            normalBoatBitmap = boatGreyLargeBitmap;
            satelliteBoatBitmap = boatOrangeLargeBitmap;
        }

        // Taken from the selected green icon and also used for the grey and orange icons. A width
        // of 81 gives 40.5 - 0.5 = 40.0, the middle pixel column; a width of 80 gives 39.5,
        // between the two middle columns.
        pivotX = (float) currentBoatBitmap.getWidth() / 2 - 0.5f;
        pivotY = (float) currentBoatBitmap.getHeight() / 2 - 0.5f;
        pivot = new PointF((float) currentBoatBitmap.getWidth() / 2 - 0.5f, (float) currentBoatBitmap.getHeight() / 2 - 0.5f);

        // Init text parameters
        // Convert density independent sizes into device dependent pixels sizes
        density = context.getResources().getDisplayMetrics().density;
        // The preference holds a string: "0" gives 12 dp, "2" gives 21 dp, and any other number,
        // including the default "1", gives 17 dp. At density 2.0 the default is 34 px. A
        // non-numeric value makes parseInt throw NumberFormatException.
        int fontSize = Integer.parseInt(prefs.getString("font_size_int", "1"));
        labelTextSize = (int) (17 * density);
        if (fontSize == 0) {
            labelTextSize = (int) (12 * density);
        }
        if (fontSize == 2) {
            labelTextSize = (int) (21 * density);
        }
        satelliteView = prefs.getBoolean("satellite_view", false);

        labelPaint = new Paint();
        labelPaint.setStyle(Paint.Style.FILL);
        labelPaint.setStrokeWidth(2f);
        labelPaint.setAntiAlias(true);
        labelPaint.setTextSize(labelTextSize);
        // White text on satellite imagery, near-black text on the normal map; draw repeats this
        // choice on every frame.
        if (satelliteView) {
            labelPaint.setColor(Color.rgb(255, 255, 255));
        } else {
            labelPaint.setColor(Color.rgb(26, 26, 26));
        }
        greenPaint = new Paint();
        greenPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        greenPaint.setStrokeWidth(2f);
        greenPaint.setAntiAlias(true);
        greenPaint.setStrokeJoin(Paint.Join.ROUND);
        greenPaint.setStrokeCap(Paint.Cap.ROUND);
        // Rounds path corners with an 8-pixel radius.
        greenPaint.setPathEffect(new CornerPathEffect(8));
        greenPaint.setColor(Color.rgb(21, 219, 31));
        greenPaint.setAlpha(200);
        outlinePaint = new Paint();
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(1f);
        outlinePaint.setAntiAlias(true);
        outlinePaint.setStrokeJoin(Paint.Join.ROUND);
        outlinePaint.setStrokeCap(Paint.Cap.ROUND);
        outlinePaint.setPathEffect(new CornerPathEffect(8));
        if (satelliteView) {
            outlinePaint.setColor(Color.rgb(255, 255, 255));
        } else {
            outlinePaint.setColor(Color.rgb(0, 0, 0));
        }

        cogLinePaint = new Paint();
        cogLinePaint.setStyle(Paint.Style.STROKE);
        // Stored widths of 0 or below are raised to 1 pixel.
        cogLinePaint.setStrokeWidth(Math.max(1, prefs.getInt("track_width", 5)));
        cogLinePaint.setAntiAlias(true);
        // The dash pattern set below paints 10 px on, 5 off, 5 on, 5 off, and starts 3 px into
        // that cycle.
        cogLinePaint.setColor(context.getResources().getColor(R.color.DarkOrange));
        // dashed line
        cogLinePaint.setPathEffect(
                new DashPathEffect(new float[]{10, 5, 5, 5}, 3));

        cogPath = new Path();

        // Field initializers run before the constructor body, so this value replaces the
        // initializer's true.
        useGmt = prefs.getBoolean("use_gmt", false);
    }

    /**
     * A BitmapDrawable hands back its own bitmap. Any other drawable is drawn once into a new
     * ARGB_8888 bitmap at its intrinsic size, which must be positive for createBitmap to succeed.
     */
    public static Bitmap toBitmap(final Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable)drawable).getBitmap();
        }

        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    // ===========================================================
    // Methods
    // ===========================================================
    public boolean useGmt = true;
    @Override
    public void draw(final Canvas canvas, final MapView mapview, final boolean shadow) {
        // Only the non-shadow pass draws, and nothing is drawn while location is null.
        if (shadow) {
            return;
        }
        if (location == null)
            return;

        // The preference is read again on each frame, so a colour change takes effect without
        // rebuilding the overlay.
        if (prefs.getBoolean("satellite_view", false)) {
            labelPaint.setColor(Color.rgb(255, 255, 255));
            outlinePaint.setColor(Color.rgb(255, 255, 255));
        } else {
            labelPaint.setColor(Color.rgb(26, 26, 26));
            outlinePaint.setColor(Color.rgb(0, 0, 0));
        }

        final Projection projection = mapview.getProjection();

        // convert current position to screen position
        boatGeoPos.setLatitude(location.getLatitude());
        boatGeoPos.setLongitude(location.getLongitude());

        // Gives the fix's pixel position in the current view; the boat matrix translates the icon
        // to this point.
        projection.toPixels(boatGeoPos,  boatScreenPos);

        //compensate scaling (for huge bitmap)
        canvas.getMatrix(canvasMatrix);
        // A canvas scaled by 2, for example during a pinch zoom, gives MSCALE_X 2, and
        // postScale(0.5) below cancels it.
        canvasMatrix.getValues(matrixValues);

        Bitmap icon;
        // compensate scaling and rotate image
        if (location.hasBearing())
        {

            // Uses the Location's bearing, or heading when that bearing is exactly 0.
            boatMatrix.setRotate(location.getBearing()==0? heading:location.getBearing(), pivotX, pivotY);

            // The order matters: rotate about the pivot, move the pivot to the origin, undo the
            // canvas scale, then move to the boat pixel. Together these steps put the icon's
            // centre on the fix at a constant on-screen size.
            boatMatrix.postTranslate(-pivotX, -pivotY);
            boatMatrix.postScale(1.0f / matrixValues[Matrix.MSCALE_X], 1.0f / matrixValues[Matrix.MSCALE_Y]);
            boatMatrix.postTranslate(boatScreenPos.x, boatScreenPos.y);

            // A moving boat with a bearing gets the green icon; a stopped one gets the orange
            // icon.
            if (speed > 0.0){
                icon = currentBoatBitmap;
            } else {
                icon = satelliteBoatBitmap;
            }
        }
        else
        {
            // just compensate scaling
            boatMatrix.setTranslate(-pivot.x, -pivot.y);
            boatMatrix.postScale(1.0f / matrixValues[Matrix.MSCALE_X], 1.0f / matrixValues[Matrix.MSCALE_Y]);
            boatMatrix.postTranslate(boatScreenPos.x, boatScreenPos.y);
            // Without a bearing the icon is only recentred and counter-scaled, not rotated, and
            // the grey set is used.
            icon = normalBoatBitmap;
        }

        // finally draw image with matrix applied
        canvas.drawBitmap(icon, boatMatrix, bitmapPaint);

        // The predictor line appears only when the fix has a bearing.
        if (location.hasBearing()) {

            // convert cog predictor to screen position and draw cog predictor on map
            // plot a point at cog predictor arrow at screen position cog predictor arrow end point
            double[] brandp = GeoMath.rhumbDestination(location.getLatitude(),
                    location.getLongitude(), heading, speed * prefs.getInt("cog_predictor_arrow_hours", 1));

            // rhumbDestination returns latitude at index 0 and longitude at index 1. The distance
            // it is given is speed times cog_predictor_arrow_hours (default 1), so speed 6 over 2
            // hours gives 12.
            cogGeoPos.setLatitude(brandp[0]);
            cogGeoPos.setLongitude(brandp[1]);
            projection.toPixels(cogGeoPos,  cogScreenPos);

            // cogPath is rebuilt with the same segment that drawLine paints below.
            cogPath.rewind();
            cogPath.moveTo(boatScreenPos.x, boatScreenPos.y);
            cogPath.lineTo(cogScreenPos.x, cogScreenPos.y);

            canvas.drawLine(boatScreenPos.x, boatScreenPos.y, cogScreenPos.x, cogScreenPos.y
                , cogLinePaint);

        }
    }

    /**
     * Records a new fix. Location.setBearing also marks the Location as having a bearing, so after
     * the first call draw rotates the icon and shows the predictor.
     */
    public void updateFix(final double vr_latitude, final double vr_longitude, final double vr_speed, final double vr_bearing) {

        location.setLatitude(vr_latitude);
        location.setLongitude(vr_longitude);
        // Location stores speed as a float; the speed field keeps the full double.
        location.setSpeed((float) vr_speed);
        location.setBearing((float) vr_bearing);

        speed = vr_speed;
        // Read back from the Location, so heading holds the bearing value the Location actually
        // stores.
        heading = location.getBearing();

    }

}
