package app.grib;

import android.view.View;

import j.e.f.MapController;

public class ZoomInClickListener implements View.OnClickListener {

    public ZoomInClickListener(MapHolder holder) {}

    @Override
    public void onClick(View v) {

        // zoom in by one level
        MapController mapController = (MapController) MapHolder.mapView.getController( );
        // Zooms one level above the current zoom that the controller reports.
        mapController.g(mapController.a.e(false)+1);
    }
}
