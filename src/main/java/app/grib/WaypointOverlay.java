/*
 * Map overlay that turns a BoatState's checkpoints into osmdroid markers and shows a tapped
 * marker's coordinates. addWaypoints fills the waypoints list. createItem and size expose that
 * list to ItemizedOverlay, and populate() is called after each addition so the map picks it up. On
 * a tap, the item's microdegree coordinates are formatted as zero-padded degrees, minutes and
 * seconds with a hemisphere letter, checked against a pattern, and shown in a toast. Touch and
 * snap events are left for other overlays to handle.
 */
package app.grib;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.Toast;

import com.renrerix.R;
import com.renrerix.SailGribApp;

import app.race.BoatState;
import app.race.Checkpoint;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.osmdroid.views.overlay.OverlayItem;

import org.osmdroid.views.MapView;

public class WaypointOverlay extends org.osmdroid.views.overlay.ItemizedOverlay<OverlayItem> {
    /**
     * Backs both createItem and size. Items are only appended, in checkpoint order.
     */
    public ArrayList<OverlayItem> waypoints = new ArrayList<>();
    public static final String TAG = "b";
    /**
     * Its image is switched to match the type of each checkpoint added, so after addWaypoints it
     * shows the type of the last one.
     */
    public ImageView dragView = null;
    public Drawable defaultIcon;
    public BoatState dataSource;
    public Context context;

    public Drawable buoyRed;
    public Drawable buoyGreen;
    public Drawable pinGreen;
    public Drawable buoyRed2;
    public Drawable buoyGreen2;
    public Drawable pinRed;
    public Drawable pinWaypoint;

    /**
     * The drag view is looked up in the given activity, while the drawables are loaded through the
     * application context.
     */
    public WaypointOverlay(MapView mapView, Activity activity, BoatState dataSource, Drawable icon) {
        super(icon);
        this.dataSource = dataSource;
        this.defaultIcon = icon;

        this.dragView = activity.findViewById(R.id.drag_waypoint);
        int dragViewWidth = dragView.getDrawable().getIntrinsicWidth() / 2;
        int dragViewHeight = dragView.getDrawable().getIntrinsicHeight();
        context = SailGribApp.context;
        pinWaypoint = context.getResources().getDrawable(R.drawable.pin_waypoint);
        buoyGreen = context.getResources().getDrawable(R.drawable.buoy_green);
        buoyRed = context.getResources().getDrawable(R.drawable.buoy_red);
        buoyGreen2 = context.getResources().getDrawable(R.drawable.buoy_green_2);
        buoyRed2 = context.getResources().getDrawable(R.drawable.buoy_red_2);
        pinGreen = context.getResources().getDrawable(R.drawable.pin_waypoint_green);
        pinRed = context.getResources().getDrawable(R.drawable.pin_waypoint_red);
    }

    @Override
    public boolean onSnapToItem(int items, int index, Point point, org.osmdroid.api.IMapView mapView) {
        // Returning false leaves snapping to other handlers.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent arg0, MapView arg1) {
        // Returning false lets the touch pass on to other overlays and the map. Taps still reach
        // onTap through ItemizedOverlay.
        return false;
    }


    @Override
    protected OverlayItem createItem(int i) {
        return waypoints.get(i);
    }

    @Override
    public int size() {
        return waypoints.size();
    }

    @Override
    protected boolean onTap(int i) {
        // The index i refers to the waypoints list, which skips "none" checkpoints. It can
        // therefore differ from the checkpoint index stored in the item's snippet.
        OverlayItem waypoint = waypoints.get(i);
        Context ctx = this.context;
        Object name = waypoint.getTitle();
        // Microdegrees divided by 1E6 give decimal degrees. For example, 48500000 becomes 48.5.
        Object lat = ((org.osmdroid.util.GeoPoint) waypoint.getPoint()).getLatitudeE6() / 1E6;
        final double Lat = (Double) lat;

        // degrees, zero-padded to two digits
        Double resultLatDeg = Math.floor(Math.abs(Lat));
        String Latmin1;
        if (resultLatDeg < 10) {
            Latmin1 = "0" + String.valueOf((int) Math.floor(Math.abs(Lat)));
        } else
            Latmin1 = String.valueOf((int) Math.floor(Math.abs(Lat)));

        // These are whole minutes of the fractional degree. For 48.5 this is floor(0.5 * 60) =
        // 30.0.
        Double resultLatMin = Math.floor((Math.abs(Lat) - resultLatDeg) * 60);
        // String.valueOf on a Double yields forms like "30.0" or "05.0" after padding, so
        // substring(0, 2) keeps exactly two digits.
        String Latmin2 = (resultLatMin < 10 ? "0" + String.valueOf(resultLatMin)
                : String.valueOf(resultLatMin)).substring(0, 2);

        // Adding 0.0051 before the floor lifts values just below a whole second up to it. For
        // example, 59.996 seconds becomes floor(60.0011) = 60, which the carry below then handles.
        Double resultLatSec = Math.floor(((Math.abs(Lat) - resultLatDeg) * 60 - resultLatMin) * 60 + 0.0051);
        String Latsec1 = (resultLatSec < 10 ? "0" + String.valueOf(resultLatSec)
                : String.valueOf(resultLatSec)).substring(0, 2);

        // seconds rounded up to a full minute
        if (resultLatSec == 60) {
            // The 60 seconds become one more minute and the seconds read "00". For example, 12'
            // 60" becomes 13' 00".
            resultLatMin = resultLatMin + 1;
            Latmin2 = (resultLatMin < 10 ? "0" + String.valueOf(resultLatMin)
                    : String.valueOf(resultLatMin)).substring(0, 2);
            Latsec1 = "00";
        }

        // minutes rounded up to a full degree
        if (resultLatMin == 60) {
            // When the carried minutes reach 60, the degree rises by one and is padded again to
            // two digits. The seconds keep their current text.
            int nextLatDeg = (int) (resultLatDeg + 1);
            Latmin1 = resultLatDeg + 1 < 10 ? "0" + String.valueOf(nextLatDeg) : String.valueOf(nextLatDeg);
            Latmin2 = "00";
        }

        String Wp_Lat;
        if (Lat >= 0) {
            // For 48.5 the result is 48°30'00"N. Zero counts as north.
            Wp_Lat = "" + Latmin1 + "°" + Latmin2 + "'" + Latsec1 + "\"N";
        } else
            Wp_Lat = "" + Latmin1 + "°" + Latmin2 + "'" + Latsec1 + "\"S";
        // The pattern allows degrees 00 to 90, minutes and seconds 00 to 59, and N or S. Any
        // string that does not match is replaced by a fixed fallback.
        final Pattern LatPattern = Pattern.compile("([0-8][0-9]|[9][0])°[0-5][0-9]\'[0-5][0-9]\"[NS]");
        final Matcher matcherLat = LatPattern.matcher(Wp_Lat);
        if (!matcherLat.matches()) {
            Wp_Lat = "00°00'01\"N";
        }


        Object lon = ((org.osmdroid.util.GeoPoint) waypoint.getPoint()).getLongitudeE6() / 1E6;
        double Lon1 = (Double) lon;
        // A single wrap on each side brings values just outside ±180 into range. For example, 190
        // becomes -170, which is then shown as 170 W.
        if (Lon1 > 180)
        {
            Lon1 = Lon1 - 360;
        }
        if (Lon1 < -180)
        {
            Lon1 = Lon1 + 360;
        }

        // degrees, zero-padded to three digits
        Double resultLonDeg = Math.floor(Math.abs(Lon1));
        int Lonmin_1 = (int) Math.floor(Math.abs(Lon1));
        // Prefixing "00" and keeping the last three characters pads the degrees to three digits. 5
        // gives "00500"'s tail "005", and 123 gives "00123" → "123".
        String Lonmin_text = "00" + Lonmin_1;
        int Lonminlenght = Lonmin_text.length();
        String Lonmin1 = Lonmin_text.substring(Lonminlenght - 3, Lonminlenght);

        Double resultLonMin = Math.floor((Math.abs(Lon1) - resultLonDeg) * 60);
        // Testing the unfloored minutes against 10 gives the same result as testing the floored
        // value, so single-digit minutes get a leading zero.
        String Lonmin2 = ((Math.abs(Lon1) - Math.floor(Math.abs(Lon1))) * 60 < 10
                ? "0" + String.valueOf(resultLonMin) : String.valueOf(resultLonMin)).substring(0, 2);

        Double resultLonSec = Math.floor(((Math.abs(Lon1) - resultLonDeg) * 60 - resultLonMin) * 60 + 0.0051);
        String Lonsec1 = (resultLonSec < 10 ? "0" + String.valueOf(resultLonSec)
                : String.valueOf(resultLonSec)).substring(0, 2);

        // seconds rounded up to a full minute
        if (resultLonSec == 60) {
            resultLonMin = resultLonMin + 1;
            Lonmin2 = (resultLonMin < 10 ? "0" + String.valueOf(resultLonMin)
                    : String.valueOf(resultLonMin)).substring(0, 2);
            Lonsec1 = "00";
        }

        // minutes rounded up to a full degree
        if (resultLonMin == 60) {
            // After a minute carry, the degree is padded back to three digits in the same way. For
            // example, 9 + 1 becomes "010".
            String nextLonDeg = "00" + (Lonmin_1 + 1);
            Lonmin1 = nextLonDeg.substring(nextLonDeg.length() - 3);
            Lonmin2 = "00";
        }

        String Wp_Lon;
        if (Lon1 >= 0) {
            Wp_Lon = "" + Lonmin1 + "°" + Lonmin2 + "'" + Lonsec1 + "\"E";
        } else
            Wp_Lon = "" + Lonmin1 + "°" + Lonmin2 + "'" + Lonsec1 + "\"W";
        // The pattern allows degrees 000 to 180, minutes and seconds 00 to 59, and E or W. Any
        // string that does not match falls back to a fixed value.
        final Pattern LonPattern = Pattern.compile("([0][0-9][0-9]|[1][0-7][0-9]|[1][8][0])°[0-5][0-9]\'[0-5][0-9]\"[EW]");
        final Matcher matcherLon = LonPattern.matcher(Wp_Lon);
        if (!matcherLon.matches()) {
            Wp_Lon = "000°00'01\"E";
        }


        Toast.makeText(ctx, "Waypoint: " + name + "\n" + "Lat : " + Wp_Lat + "\n" + "Lon : " + Wp_Lon, Toast.LENGTH_LONG).show();
        // Returning true marks the tap as handled by this overlay.
        return true;
    }

    public void addWaypoints() {
        // Without a data source nothing is added and nothing is logged.
        if (dataSource == null) return;
        ArrayList<Checkpoint> checkpoints = dataSource.checkpoints;


        for (int i = 0; i < checkpoints.size(); i++) {

            // Checkpoints whose label is "none", in any letter case, get no marker.
            if (!checkpoints.get(i).label.equalsIgnoreCase("none")) {

                double lat = checkpoints.get(i).pos.lat;
                double lon = checkpoints.get(i).pos.lon;
                // Checkpoints on the port side take the marker type -2 (the red buoy); all others
                // take 2 (the green buoy).
                int num = checkpoints.get(i).side.equalsIgnoreCase("port") ? -2 : 2;
                String texttt = checkpoints.get(i).name;
                // The GeoPoint's altitude carries the marker type rather than a height. It is read
                // back below to choose the icon.
                org.osmdroid.util.GeoPoint point = new org.osmdroid.util.GeoPoint(lat, lon, num);

                // The item's title is the checkpoint name, which onTap shows. The snippet is the
                // checkpoint's index as text.
                OverlayItem mapItem = new OverlayItem(texttt, Integer.toString(i), point);


                // Anchoring at the bottom centre puts the foot of the pin or buoy on the
                // coordinate.
                mapItem.setMarkerHotspot(OverlayItem.HotspotPlace.BOTTOM_CENTER);
                Drawable icon = defaultIcon;
                dragView.setImageResource(R.drawable.pin_waypoint);
                // The chain covers types -3 to 3, but this loop only produces -2 and 2, so only
                // the red-buoy and green-buoy branches are ever taken here. Any type outside the
                // chain keeps the default icon.
                if (point.getAltitude() == 0) {
                    icon = pinWaypoint;
                    dragView.setImageResource(R.drawable.pin_waypoint);
                } else if (point.getAltitude() == 3) {
                    icon = buoyGreen2;
                    dragView.setImageResource(R.drawable.buoy_green_2);
                } else if (point.getAltitude() == 2) {
                    icon = buoyGreen;
                    dragView.setImageResource(R.drawable.buoy_green);
                } else if (point.getAltitude() == 1) {
                    icon = pinGreen;
                    dragView.setImageResource(R.drawable.pin_yellow);
                } else if (point.getAltitude() == -1) {
                    icon = pinRed;
                    dragView.setImageResource(R.drawable.pin_red);
                } else if (point.getAltitude() == -2) {
                    icon = buoyRed;
                    dragView.setImageResource(R.drawable.buoy_red);
                } else if (point.getAltitude() == -3) {
                    icon = buoyRed2;
                    dragView.setImageResource(R.drawable.buoy_red_2);
                }
                float angle = (float) 0.0;
                Drawable inputDrawable = icon;
                Bitmap inputBitmap;
                // A BitmapDrawable's bitmap is used directly. Any other drawable is drawn at its
                // intrinsic size onto a new ARGB_8888 bitmap.
                if (inputDrawable instanceof BitmapDrawable) {
                    inputBitmap = ((BitmapDrawable) inputDrawable).getBitmap();
                } else {
                    inputBitmap = Bitmap.createBitmap(inputDrawable.getIntrinsicWidth(), inputDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(inputBitmap);
                    inputDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                    inputDrawable.draw(canvas);
                }

                int bitmapHeight = inputBitmap.getHeight();
                int bitmapWidth = inputBitmap.getWidth();

                float dx = bitmapWidth / 2, dy = bitmapHeight / 2;

                Matrix matrix = new Matrix();

                // The rotation is about the bitmap's centre and the angle is 0, so the output
                // bitmap has the same size and orientation as the input.
                matrix.setRotate(angle, dx, dy);
                Bitmap outputBitmap = Bitmap.createBitmap(inputBitmap, 0, 0, bitmapWidth, bitmapHeight, matrix, false);
                Resources r = context.getResources();

                mapItem.setMarker(new BitmapDrawable(r, outputBitmap));
                waypoints.add(mapItem);
                // populate() runs after each addition, so ItemizedOverlay rebuilds its items from
                // createItem and size every time the list grows.
                populate();
            }
        }

        // The count includes every item in the list, including any added by earlier calls.
        Log.d(TAG, "EvtaBex - CheckPointsOverlay has " + waypoints.size() + " items");
    }
}
