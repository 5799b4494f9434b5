/*
 * Forwards a long click to MainActivity.handleRadioButtonLongClick with index 2 and logs it.
 */
package app.grib;

import android.util.Log;
import android.view.View;

import com.renrerix.MainActivity;

public class Rb2LongClickListener implements View.OnLongClickListener{
    public final MainActivity activity;

    public Rb2LongClickListener(MainActivity main_activity) {
        this.activity = main_activity;
    }

    @Override
    public boolean onLongClick(View view) {
        MainActivity.handleRadioButtonLongClick(activity, 2);
		Log.v(MainActivity.TAG, "rb2 got long clicked");
        // Returning true consumes the long click, so no regular click follows.
        return true;
    }
}
