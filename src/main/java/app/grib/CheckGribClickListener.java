/*
 * On a click, sets the check_new_grib_file_available preference to true through the overlay's
 * shared editor; apply writes it asynchronously and returns at once.
 */
package app.grib;

import android.util.Log;
import android.view.View;

public class CheckGribClickListener implements View.OnClickListener {
    public final MapCenterOverlay overlay;

    public CheckGribClickListener(MapCenterOverlay overlay) {
        this.overlay = overlay;
    }

    @Override
    public void onClick(View view) {
        Log.d(MapCenterOverlay.TAG, "Check if we have a new grib file available");
        overlay.prefsEditor.putBoolean("check_new_grib_file_available", true);
        overlay.prefsEditor.apply();
    }
}
