package app.grib;

import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import j.a.a.DateTime;
import app.renlefen.RenlefenSession;

import com.renrerix.MainActivity;
import com.renrerix.R;

public class RoutingDeleteListener  implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final int index;

    public RoutingDeleteListener(MainActivity activity, int index) {
        this.activity = activity;
        this.index = index;
    }

    /**
     * index counts from the newest routing, so the element removed is size-1-index. After removal
     * the newest routing becomes the only running one.
     */
    @Override
    public void onClick(DialogInterface dialog, int id) {
        int checkedID;

        try {
            // remove routing from the routing list
            activity.routings.remove(activity.routings.size() - 1 - index);

            // set last routing as the active routing
            if (activity.routings.size() > 0) {
                RadioButton r0 = (RadioButton) activity.findViewById(R.id.radioR0);
                r0.setChecked(true);
                for ( RenlefenSession sess : activity.routings  ) {
                    sess.running = false;
                }
                activity.routings.get(activity.routings.size() - 1).running = true;

                // send routing button
                Button sendRoutingButton = (Button) activity.findViewById(R.id.sendRoutingButton);
                // The send button is offered only when the fleet has more than one boat and the
                // active routing's session matches this user's boatName preference.
                if (activity.fleet.getBoats().size() > 1 && activity.routings.get(activity.routings.size() - 1).sessionId.equalsIgnoreCase(activity.prefs.getString("boatName", ""))) {
                    sendRoutingButton.setVisibility(View.VISIBLE);
                } else {
                    sendRoutingButton.setVisibility(View.GONE);
                }
            } else {  // no routing to display
                RadioGroup radiogroup = (RadioGroup) activity.findViewById(R.id.radioGroupRoutings);
                radiogroup.setVisibility(View.GONE);
                Button sendRoutingButton = (Button) activity.findViewById(R.id.sendRoutingButton);
                sendRoutingButton.setVisibility(View.GONE);
            }

            // refresh isochrones
            if (activity.renlefenOverlay != null) {
                DateTime gribTime = new DateTime(TimeConverter.convert(activity.selectedGribTime));
                checkedID = activity.getCheckedRoutingId();
                activity.renlefenOverlay.updateOverlays(gribTime, activity.mapView, activity.mainActivity, activity.showIsochrones, checkedID, null, activity.routings);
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
