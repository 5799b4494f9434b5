/*
 * Click handler that moves the activity's time spinner back by one item. At the first item (index
 * 0) nothing happens, so the selection never wraps around to the end.
 */
package app.grib;

import android.view.View;
import android.widget.Spinner;

import com.renrerix.MainActivity;

public class SpinnerPreviousListener implements View.OnClickListener {
    public final MainActivity activity;

    public SpinnerPreviousListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // MOVE TO PREVIOUS SPINNER ITEM
        int currentIndex = activity.timeSpinner.getSelectedItemPosition();
        if (currentIndex > 0) {
            Spinner spinner = activity.timeSpinner;
            spinner.setSelection(currentIndex - 1);
        }
    }
}
