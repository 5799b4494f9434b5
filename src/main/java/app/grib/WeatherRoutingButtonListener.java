/*
 * Sets the run_weather_routing preference, commits it synchronously, and only then finishes
 * SetWeatherRoutingActivity, so the flag is stored before the activity closes.
 */
package app.grib;

import android.view.View;

import com.renrerix.SetWeatherRoutingActivity;

public class WeatherRoutingButtonListener implements View.OnClickListener {

    public final SetWeatherRoutingActivity activity;

    @Override
    public void onClick(View v) {
        activity.prefsEditor.putBoolean("run_weather_routing", true);
        activity.prefsEditor.commit();
        activity.finish();
    }


    public WeatherRoutingButtonListener(SetWeatherRoutingActivity activity) {
        this.activity = activity;
    }
}
