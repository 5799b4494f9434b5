/*
 * Forwards a long click to MainActivity.handleRadioButtonLongClick with index 3 and logs it.
 */
package app.grib;

import android.util.Log;
import android.view.View;

import com.renrerix.MainActivity;

public class Rb3LongClickListener implements View.OnLongClickListener{
    public final MainActivity activity;

    public Rb3LongClickListener(MainActivity main_activity) {
        this.activity = main_activity;
    }

    @Override
    public boolean onLongClick(View view) {
        MainActivity.handleRadioButtonLongClick(activity, 3);
		Log.v(MainActivity.TAG, "rb3 got long clicked");
        // Returning true consumes the long click, so no regular click follows.
        return true;
    }
}
