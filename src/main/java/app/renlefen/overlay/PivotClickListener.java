/*
 * A dialog button handler that saves the host overlay's pivotItem2 position as float latitude and
 * longitude preferences and logs it. It then sets display_pivot_help to false and isPivotWr to
 * true, and finally sets runPivotWr to true, committing after each group. host.pivotItem2 must be
 * set before a click, because it is dereferenced without a check.
 */
package app.renlefen.overlay;

import android.content.DialogInterface;
import android.util.Log;

public class PivotClickListener implements DialogInterface.OnClickListener {
	public final IsochroneMapOverlay host;

	public PivotClickListener(IsochroneMapOverlay isochroneMainMapOverlay) {
		host = isochroneMainMapOverlay;
	}


	@Override
	public void onClick(DialogInterface dialog, int which) {

		this.host.prefsEditor.putFloat("pivot_point_latitude", (float) this.host.pivotItem2.getPoint().getLatitude());
		this.host.prefsEditor.putFloat("pivot_point_longitude", (float) this.host.pivotItem2.getPoint().getLongitude());
		this.host.prefsEditor.commit();
		Log.v(IsochroneMapOverlay.TAG, "pivot Latitude: " + this.host.pivotItem2.getPoint().getLatitude() + " / Longitude: " + (float) this.host.pivotItem2.getPoint().getLongitude());
		this.host.prefsEditor.putBoolean("display_pivot_help", false);
		this.host.prefsEditor.putBoolean("isPivotWr", true);
		this.host.prefsEditor.commit();
		this.host.prefsEditor.putBoolean("runPivotWr", true);
		this.host.prefsEditor.commit();


	}
}
