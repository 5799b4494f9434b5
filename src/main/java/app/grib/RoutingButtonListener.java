/*
 * Handles a click on the routing button. It either shows a dialog explaining why routing cannot
 * start or starts it. The checks run in this order: a click while routing is busy is ignored, the
 * bCompass preference must be set, no GRIB download may be running, and the file at
 * MainActivity.gribFilePath must exist and be at least 500 KB. Only after all of them pass does it
 * either open the weather routing settings screen or save default routing preferences and call
 * startRouting directly.
 */
package app.grib;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.renrerix.MainActivity;
import com.renrerix.R;
import com.renrerix.SetWeatherRoutingActivity;

import java.io.File;

public class RoutingButtonListener implements View.OnClickListener {

    public final MainActivity activity;

    public RoutingButtonListener(MainActivity a) {
        this.activity = a;
    }

    @Override
    public void onClick(View v) {

        // Starts at 1 and is cleared only when the file exists and passes the size check, so a
        // null path or a missing file both count as corrupt.
        int corrupt = 1;
        AlertDialog.Builder okShowDialog;
        String title, message, messageOk;


        // A click while routingBusy is set does nothing, not even a dialog.
        if (activity.routingBusy)
            return;

        if (!(activity.prefs.getBoolean("bCompass", false))) {
            title = activity.getString(R.string.routing_target_not_set_title);
            message = activity.getString(R.string.routing_target_not_set_message);
            messageOk = activity.getString(android.R.string.ok);

            //ok message
            okShowDialog = new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setNeutralButton(messageOk, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            okShowDialog.show();

        }
        else if (activity.gribDownloading) {
            title = activity.getString(R.string.grib_downloading_title);
            message = activity.getString(R.string.grib_downloading_message);
            messageOk = activity.getString(android.R.string.ok);

            //ok message
            okShowDialog = new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setNeutralButton(messageOk, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    //nothing should happen
                }
            });
            okShowDialog.show();
        }
        else {

            //is the grib file too small?
            if (MainActivity.gribFilePath != null) {

                File f = new File(MainActivity.gribFilePath);
                if (f.exists()) {

                    // Integer division rounds down, so a file of 511,999 bytes gives 499 KB and is
                    // treated as corrupt.
                    long gribSizeKb = (f.length() / 1024);
                    //if file size is at least 500 kb
                    if (gribSizeKb >= 500) {
                        corrupt = 0;
                    }
                }
            }

            if (corrupt == 1) {
                title = activity.getString(R.string.grib_corrupt_title);
                message = activity.getString(R.string.grib_corrupt_message);
                messageOk = activity.getString(android.R.string.ok);

                //ok message
                okShowDialog = new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setNeutralButton(messageOk, new DialogInterface.OnClickListener() {
                    // The file is deleted only when the user presses OK; a dialog closed any other
                    // way leaves it in place.
                    public void onClick(DialogInterface dialog, int which) {
                        //try to delete the corrupt grib file
                        if (MainActivity.gribFilePath != null) {
                            File f = new File(MainActivity.gribFilePath);
                            if (f.exists())
                                f.delete();
                        }
                    }
                });
                okShowDialog.show();
            }
            else {
                // The full version with the advanced routing menu enabled opens the settings
                // screen instead of routing at once.
                if (activity.fullVersion && activity.prefs.getBoolean("advanced_routing_menu", false)) {
                    activity.startActivity(new Intent(activity, SetWeatherRoutingActivity.class));

                } else {

                    // Mode 2 and a horizon of 16 days for the full version, or 7 otherwise, are
                    // committed before startRouting is called.
                    activity.prefsEditor.putString("routing_calc_mode", "2");
                    if (activity.fullVersion)
                        activity.prefsEditor.putInt("routing_days_max", 16);
                    else
                        activity.prefsEditor.putInt("routing_days_max", 7);
                    activity.prefsEditor.commit();

                    activity.startRouting();
                }
            }
        }
    }
}
