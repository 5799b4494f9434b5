/*
 * Click handler for the compass button. It flips the stored "bCompass" preference, then turns the
 * activity's bearing overlay and ruler on or off to match and tints the button. The ruler is
 * anchored at the boat position when one is known, otherwise at the map centre.
 */
package app.grib;

import android.view.View;

import com.renrerix.MainActivity;
import com.renrerix.R;

import app.race.Waypoint;

import org.osmdroid.util.GeoPoint;

public class CompassToggleListener
    implements View.OnClickListener
{

    @Override
    public void onClick(View view)
    {
        // The read default is true, so the first toggle on a fresh install stores false; commit
        // writes synchronously before the value is read back.
        activity.prefsEditor.putBoolean("bCompass", !activity.prefs.getBoolean("bCompass", true));// toggle value
        activity.prefsEditor.commit();
        if(activity.prefs.getBoolean("bCompass", false))
        {
            // turn rotation on
            activity.bearingOverlay.enabled = true;
            if(activity.boatState != null)
            {
                Waypoint waypoint = activity.boatState.pos;
                // A position of exactly 0,0 is treated as having no fix, so the ruler falls back
                // to the map centre.
                if(waypoint.lat != 0.0D || waypoint.lon != 0.0D)
                    activity.rulerOverlay.setupRuler(new GeoPoint(waypoint.lat, waypoint.lon), true, 0D, activity.currentLeg);
                else
                    activity.rulerOverlay.setupRuler((GeoPoint)activity.mapView.getMapCenter(), true, 0D, activity.currentLeg);
            } else
            {
                activity.rulerOverlay.setupRuler((GeoPoint)activity.mapView.getMapCenter(), true, 0D, activity.currentLeg);
            }
            // A red tint marks the compass as active; the off branch restores a light black tint.
            activity.compassButton.setColorFilter(activity.getResources().getColor(R.color.colorRedButton), android.graphics.PorterDuff.Mode.MULTIPLY);
        } else
        {
            // turn rotation off
            activity.rulerOverlay.clearOverlays();
            activity.bearingOverlay.enabled = false;
            activity.compassButton.setColorFilter(activity.getResources().getColor(R.color.colorBlackLight),
                    android.graphics.PorterDuff.Mode.MULTIPLY);
        }
    }

    public CompassToggleListener(MainActivity mainactivity)
    {
        activity = mainactivity;
    }

    /**
     * The activity whose preferences, overlays, map and button this listener changes.
     */
    public final MainActivity activity;
}
