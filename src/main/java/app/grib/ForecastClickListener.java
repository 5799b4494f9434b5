/*
 * Click handler for the forecast button. If a routing session is running and has layers, it copies
 * the run's path, origin, target and start time into a new session. It serializes that copy to
 * JSON in the preferences and opens the road book screen. Otherwise it shows a non-cancelable
 * dialog naming the map-centre coordinates and the wind GRIB file. It then opens the meteogram
 * screen for that point and records the time of the action.
 */
package app.grib;

import android.app.AlertDialog;
import android.content.Intent;
import android.util.Log;
import android.view.View;

import com.renrerix.MainActivity;
import com.renrerix.R;
import com.renrerix.meteogram.MeteogramActivity;
import com.renrerix.weather_routing.roadbook.RoadBookActivity;

import java.util.Iterator;

import app.renlefen.IsochroneSession;

import org.joda.time.DateTimeUtils;
import org.osmdroid.util.GeoPoint;

public class ForecastClickListener
    implements View.OnClickListener
{

    @Override
    public void onClick(View view)
    {
        // Starts as an empty session, so when no session is running the layer check fails and the
        // meteogram branch runs.
        IsochroneSession selectedRoutingRun = new IsochroneSession();
        if(activity.routingSessions != null && activity.routingSessions.size() > 0)
        {
            // search for the selected routing run
            for(Iterator<IsochroneSession> iterator = activity.routingSessions.iterator(); iterator.hasNext();)
            {
                IsochroneSession routingRun = iterator.next();
                if(routingRun.running)
                {
                    selectedRoutingRun = routingRun;
                    break;
                }
            }

        }
        // We have a winner
        if(activity.routingSessions != null && selectedRoutingRun.layers.size() != 0)
        {

            // The road book screen receives its run through the preferences, not through intent
            // extras; these flags and the JSON are committed before it starts.
            activity.prefsEditor.putBoolean("preparing_roadbook", true);
            activity.prefsEditor.commit();

            Log.d(MainActivity.TAG, "starting gson.toJson(selectedRoutingRun");
            // Only path, origin, target and start time are copied, so the JSON holds just those
            // fields of the selected run.
            IsochroneSession roadBookRun = new IsochroneSession();
            roadBookRun.path = selectedRoutingRun.getPath();
            roadBookRun.origin = selectedRoutingRun.origin;
            roadBookRun.target = selectedRoutingRun.target;
            roadBookRun.startTime = selectedRoutingRun.startTime;
            String jsonString = activity.gson.toJson(roadBookRun);

            activity.prefsEditor.putString("selectedRoutingRunJson", jsonString);
            activity.prefsEditor.commit();
            Log.d(MainActivity.TAG, "finished gson.toJson(selectedRoutingRun");

            Intent roadBookIntent = new Intent(activity, RoadBookActivity.class);
            activity.startActivity(roadBookIntent);
        } else
        {
            // no routing run selected: show the meteogram for the map center
            GeoPoint mapCenter = (GeoPoint)activity.mapView.getMapCenter();
            double lat = mapCenter.getLatitude();
            double lon = mapCenter.getLongitude();
            // The setting defaults to "dms". "dd" gives decimal degrees, "dms" gives
            // degrees-minutes-seconds, and any other value keeps the degrees-minutes text set
            // first.
            String unit_coordinates = activity.prefs.getString("unit_coordinates", "dms");
            String latdeg = GeoMath.formatLatitudeDegMin(lat);
            if(unit_coordinates.equals("dd"))
                latdeg = GeoMath.formatLatitudeDecimal(lat);
            else
            if(unit_coordinates.equals("dms"))
                latdeg = GeoMath.formatLatitudeDms(lat);
            String longdeg = GeoMath.formatLongitudeDegMin(lon);
            if(unit_coordinates.equals("dd"))
                longdeg = GeoMath.formatLongitudeDecimal(lon);
            else
            if(unit_coordinates.equals("dms"))
                longdeg = GeoMath.formatLongitudeDms(lon);

            AlertDialog.Builder alt_bld = new AlertDialog.Builder(activity);
            alt_bld.setTitle(activity.getString(R.string.meteogram_dialog_title));
            // Shows only the text after the last '/', so "/sdcard/x/wind.grb" becomes "wind.grb".
            // A name without '/' gives lastIndexOf -1, so the whole name is shown.
            alt_bld.setMessage(activity.getString(R.string.meteogram_dialog_message1) + latdeg + " / " + longdeg + "\n" + activity.getString(R.string.meteogram_dialog_message2) + activity.prefs.getString("wind_gribfile_name", "").substring(activity.prefs.getString("wind_gribfile_name", "").lastIndexOf("/") + 1)).setCancelable(false);
            activity.alertDialog = alt_bld.create();
            // Showing a dialog on a finishing activity is skipped.
            if(!activity.isFinishing())
                activity.alertDialog.show();

            activity.prefsEditor.putBoolean("preparing_meteogram", true);
            activity.prefsEditor.commit();

            // Go to the meteogram page with center point from map
            Intent meteogramIntent = new Intent(activity, MeteogramActivity.class);
            // Unlike the road book, the meteogram gets its file and coordinates as intent extras.
            meteogramIntent.putExtra("mGribFileName", activity.prefs.getString("wind_gribfile_name", ""));
            meteogramIntent.putExtra("mLatitude", lat);
            meteogramIntent.putExtra("mLongitude", lon);
            activity.startActivity(meteogramIntent);

            // record the time of this user action
            long timestamp = DateTimeUtils.currentTimeMillis();
            // The time comes from Joda's DateTimeUtils clock and is committed as the latest user
            // action.
            activity.prefsEditor.putLong("user_action_timestamp", timestamp);
            activity.prefsEditor.commit();
        }


    }

    public ForecastClickListener(MainActivity mainactivity)
    {
        activity = mainactivity;
    }

    public final MainActivity activity;
}
