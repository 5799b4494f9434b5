package app.grib;

import android.view.View;

public class ZoomOutClickListener implements View.OnClickListener {

	  public ZoomOutClickListener(MapZoomControls mapZoomControls) {
	  }

	public void onClick(View v) {
		org.osmdroid.views.MapController mapController = (org.osmdroid.views.MapController) MapZoomControls.mapView.getController();
		// Zooms one level below the current one. It reads the static mapView, so MapZoomControls
		// must be constructed first.
		int newZoomLevel = MapZoomControls.mapView.getZoomLevel(false) - 1;
		
		mapController.zoomTo(newZoomLevel);

	}
	
	
}
