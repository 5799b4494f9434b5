package app.grib;

import com.renrerix.MainActivity;

import org.joda.time.DateTime;

/**
 * Runnable that closes a zoom gesture: clears the "ZoomingInOut" preference and rebuilds grib
 * overlays for the new zoom level.
 */
public class ZoomResetTask implements Runnable {
    public final MainActivity.ZoomListener parent;

    public ZoomResetTask(MainActivity.ZoomListener parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        // Zooming has finished, clear the flag so the grib overlays can be reloaded
        parent.activity.prefsEditor.putBoolean("ZoomingInOut", false);
        // Applied before redraw so the coordinate overlay reads false and stops forcing the scale
        // bar.
        parent.activity.prefsEditor.apply();

        // Recreate grib overlays (if any) since they'll be out of date with the new map zoom level
        if(parent.activity.gribOverlayManager!=null) {
            if (parent.activity.routingSessions != null && parent.activity.routingSessions.size() > 0) {
                // Overlays are rebuilt only when layers exist; an empty list skips straight to the
                // redraw.
                DateTime gribTime = new DateTime(GribTimeHelper.parseTime(parent.activity.selectedGribTime));

                int timeIndex = parent.activity.getTimeIndex();

                parent.activity.gribOverlayManager.updateOverlays(gribTime, parent.activity.mapView, parent.activity, parent.activity.overlayFlag, timeIndex, null, parent.activity.routingSessions);
            }
        }
        // Force map redraw
        parent.activity.mapView.invalidate();
    }
}
