package app.grib;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.SeekBar;

import com.renrerix.MainActivity;

import org.joda.time.DateTimeUtils;

/**
   * SeekBar listener for timeline seeking.
   * Shows a time label while seeking and snaps the time spinner on release.
   */
public class TimelineSeekListener implements SeekBar.OnSeekBarChangeListener {
    /**
     * Moving the bar selects the nearest spinner item and shows the time; release snaps to a grib
     * time.
     */
    public final MainActivity activity;
    public int progress;

    public TimelineSeekListener(MainActivity activity) {
        this.activity = activity;
        progress = 0;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        this.progress = progress;
        if (fromUser) {
            // Calculate the nearest corresponding spinner item
            int numItems = activity.timeSpinner.getCount();
            // Progress runs 0 to 100, e.g. 50 with 9 items rounds 4.5 to 5, clamped to 0..8.
            int currentItemIndex = (int) Math.round((double) this.progress / 100 * numItems);
            currentItemIndex = Math.max(0, currentItemIndex);
            currentItemIndex = Math.min(currentItemIndex, numItems - 1);

            // Update the spinner to match the seekbar
            activity.timeSpinner.setSelection(currentItemIndex);

            // Update the current position label
            long startTime = GribTimeHelper.parseTime(activity.timeSpinner.getItemAtPosition(0).toString());
            long endTime = GribTimeHelper.parseTime(activity.timeSpinner.getItemAtPosition(numItems - 1).toString());
            long timelineTime = (long) ((double) this.progress / 100 * (endTime - startTime) + startTime);
            activity.timeLabel.setText(GribTimeHelper.formatTime(timelineTime));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Show the position label and hide the spinner
        activity.timeLabel.setVisibility(View.VISIBLE);
        activity.timeSpinner.setVisibility(View.GONE);

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Show the spinner and hide the position label
        activity.timeLabel.setVisibility(View.GONE);
        activity.timeSpinner.setVisibility(View.VISIBLE);

        // Snap to the appropriate spinner time
        int numItems = activity.timeSpinner.getCount();
        long startTime = GribTimeHelper.parseTime(activity.timeSpinner.getItemAtPosition(0).toString());
        long endTime = GribTimeHelper.parseTime(activity.timeSpinner.getItemAtPosition(numItems - 1).toString());
        long timelineTime = (long) ((double) progress / 100 * (endTime - startTime) + startTime);

        // Update the spinner selection
        int timeIndex;
        if (activity.gribOverlayManager != null) {
            // Spinner is repopulated around the chosen time, and the returned index is selected.
            timeIndex = GribTimeHelper.populateTimeSpinner(activity.timeSpinner, activity.gribOverlayManager.database, timelineTime, activity.routingSessions);
        } else {
            timeIndex = GribTimeHelper.populateTimeSpinner(activity.timeSpinner, null, timelineTime, null);
        }
        activity.timeSpinner.setSelection(timeIndex);
        SharedPreferences.Editor prefsEditor = activity.prefsEditor;
        long now = DateTimeUtils.currentTimeMillis();
        // Records the user action time in milliseconds.
        prefsEditor.putLong("user_action_timestamp", now);
        // Commit writes synchronously, unlike apply.
        activity.prefsEditor.commit();
    }
}
