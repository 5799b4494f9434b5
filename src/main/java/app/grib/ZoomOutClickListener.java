/*
 * Zooms the map stored by MapZoomControls out one level per click; the constructor argument is
 * ignored.
 */
package app.grib;

import android.view.View;

public class ZoomOutClickListener implements View.OnClickListener {

	  public ZoomOutClickListener(MapZoomControls mapZoomControls) {
	  }

	public void onClick(View v) {
		org.osmdroid.api.IMapController mapController = MapZoomControls.mapView.getController();
		int newZoomLevel = MapZoomControls.mapView.getZoomLevel(false) - 1;
		
		mapController.zoomTo(newZoomLevel);

	}
	
	
}
