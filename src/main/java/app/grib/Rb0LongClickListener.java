/*
 * Forwards a long press to MainActivity.handleRadioButtonLongClick with index 0.
 */
package app.grib;

import android.util.Log;
import android.view.View;

import com.renrerix.MainActivity;

public class Rb0LongClickListener implements View.OnLongClickListener {

	public final MainActivity activity;

	public Rb0LongClickListener(MainActivity mainActivity) {
		this.activity = mainActivity;
	}

	@Override
	public boolean onLongClick(View v) {
		MainActivity.handleRadioButtonLongClick(this.activity, 0);
		Log.v(MainActivity.TAG, "rb0 got long clicked");
		// Returning true consumes the long press, so no click follows it.
		return true;
	}
}
