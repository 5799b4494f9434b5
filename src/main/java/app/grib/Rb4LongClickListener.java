/*
 * Forwards a long click to MainActivity.handleRadioButtonLongClick with index 4 and logs it.
 */
package app.grib;

import android.util.Log;
import android.view.View;

import com.renrerix.MainActivity;

public class Rb4LongClickListener implements View.OnLongClickListener{
    public final MainActivity activity;

    public Rb4LongClickListener(MainActivity main_activity) {
        this.activity = main_activity;
    }

    @Override
    public boolean onLongClick(View view) {
        MainActivity.handleRadioButtonLongClick(activity, 4);
		Log.v(MainActivity.TAG, "rb4 got long clicked");
        // Returning true consumes the long click, so no regular click follows.
        return true;
    }
}
