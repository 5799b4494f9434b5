/*
 * Handles confirmation of a routing-deletion dialog. onClick removes the chosen session, makes the
 * newest remaining session the running one and updates the routing radio buttons and send button.
 * It then redraws the GRIB overlays with the new list.
 */
package app.grib;

import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import org.joda.time.DateTime;
import app.renlefen.IsochroneSession;

import com.renrerix.MainActivity;
import com.renrerix.R;

public class RoutingDeleteListener  implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    /**
     * Counted from the newest session: index 0 is the last element of routingSessions.
     */
    public final int index;

    public RoutingDeleteListener(MainActivity activity, int index) {
        this.activity = activity;
        this.index = index;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        int checkedID;

        try {
            // remove routing from the routing list
            activity.routingSessions.remove(activity.routingSessions.size() - 1 - index);

            // set last routing as the active routing
            if (activity.routingSessions.size() > 0) {
                RadioButton r0 = activity.findViewById(R.id.radioR0);
                r0.setChecked(true);
                // Every session is stopped first, so only the last one in the list ends up
                // running.
                for ( IsochroneSession sess : activity.routingSessions  ) {
                    sess.running = false;
                }
                activity.routingSessions.get(activity.routingSessions.size() - 1).running = true;

                // send routing button
                Button sendRoutingButton = activity.findViewById(R.id.sendRoutingButton);
                // Shown only when more than one boat is followed and the newest session's id
                // matches the boatName preference, ignoring case.
                if (activity.followedBoatOverlay.boats.size() > 1 && activity.routingSessions.get(activity.routingSessions.size() - 1).sessionId.equalsIgnoreCase(activity.prefs.getString("boatName", ""))) {
                    sendRoutingButton.setVisibility(View.VISIBLE);
                } else {
                    sendRoutingButton.setVisibility(View.GONE);
                }
            } else {  // no routing to display
                RadioGroup radiogroup = activity.findViewById(R.id.radioGroupRoutings);
                radiogroup.setVisibility(View.GONE);
                Button sendRoutingButton = activity.findViewById(R.id.sendRoutingButton);
                sendRoutingButton.setVisibility(View.GONE);
            }

            // refresh isochrones
            if (activity.gribOverlayManager != null) {
                // Redraws for the selected GRIB time and the routing checked after the radio
                // update above.
                DateTime gribTime = new DateTime(GribTimeHelper.parseTime(activity.selectedGribTime));
                checkedID = activity.getCheckedRoutingId();
                activity.gribOverlayManager.updateOverlays(gribTime, activity.mapView, activity, activity.overlayFlag, checkedID, null, activity.routingSessions);
            }
            activity.mapView.invalidate();

        }
        catch (IndexOutOfBoundsException e) {
            Log.e(MainActivity.TAG, " "+e.getMessage());
        }
        catch (java.lang.Exception e) {
            Log.e(MainActivity.TAG, " "+e.getMessage());
        }
    }
}
