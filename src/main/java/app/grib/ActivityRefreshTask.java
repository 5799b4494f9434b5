/*
 * Runnable that calls refreshDisplay on the main activity it was given, each time it runs.
 */
package app.grib;

import com.renrerix.MainActivity;

public class ActivityRefreshTask implements Runnable {



	public final MainActivity activity;

    public ActivityRefreshTask(MainActivity a)
	{
		activity = a;
	}

	@Override
	public void run()
	{
		activity.refreshDisplay();
	}

}
