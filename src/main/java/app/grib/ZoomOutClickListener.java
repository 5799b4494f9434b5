package app.grib;

import android.view.View;

public class ZoomOutClickListener implements View.OnClickListener {

	  public ZoomOutClickListener(MapZoomControls mapZoomControls) {
	  }

	public void onClick(View v) {
		j.e.f.a_2 mapController = (j.e.f.a_2) MapZoomControls.mapView.getController();
		// Zooms one level below the current one. It reads the static mapView, so MapZoomControls
		// must be constructed first.
		int newZoomLevel = mapController.a.e(false) - 1;
		
		mapController.g(newZoomLevel);

	}
	
	
}
