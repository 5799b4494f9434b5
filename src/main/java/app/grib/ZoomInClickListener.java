/*
 * Zooms the map in by one level on each click through the static map view in MapZoomControls; the
 * constructor's holder is not kept.
 */
package app.grib;

import android.view.View;

import org.osmdroid.api.IMapController;

public class ZoomInClickListener implements View.OnClickListener {

    public ZoomInClickListener(MapZoomControls holder) {}

    @Override
    public void onClick(View v) {

        // zoom in by one level
        IMapController mapController = MapZoomControls.mapView.getController( );
        mapController.zoomTo(MapZoomControls.mapView.getZoomLevel(false)+1);
    }
}
