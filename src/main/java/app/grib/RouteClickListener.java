/*
 * Forwards each click on its view to the activity's onRouteClick method.
 */
package app.grib;

import android.view.View;

import com.renrerix.MainActivity;

public class RouteClickListener implements View.OnClickListener {

		  public final MainActivity activity;

		  public RouteClickListener(MainActivity activity) {
		    this.activity = activity;
		  }

		  @Override
		  public void onClick(View v) {
		    activity.onRouteClick();
		  }
		}
