/*
 * A click handler that moves the activity's time spinner forward by one item.
 */
package app.grib;

import android.view.View;

import com.renrerix.MainActivity;

public class NextItemClickListener implements View.OnClickListener {
    public final MainActivity activity;

    public NextItemClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        int count = activity.timeSpinner.getCount();
        int posn = activity.timeSpinner.getSelectedItemPosition();
        // At the last item, or with an empty spinner whose position is -1, nothing changes.
        if (posn < count - 1) {
            activity.timeSpinner.setSelection(posn + 1);
        }
    }
}
