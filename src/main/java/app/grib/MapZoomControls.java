/*
 * Wires the layout's zoom-in and zoom-out image buttons to click listeners. The activity and map
 * are kept in static fields, where ZoomOutClickListener reads the map, so each new instance
 * replaces the map that is zoomed.
 */
package app.grib;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.ImageButton;

import com.renrerix.R;

import org.osmdroid.views.MapView;

/**
 * A class with controls to zoom in and out of the map
 */
public class MapZoomControls {
	public static Activity activity;
	public SharedPreferences preferences;
	public static MapView mapView;

	public MapZoomControls(Activity activity, MapView mapView) {
		super();
		MapZoomControls.activity = activity;
		MapZoomControls.mapView = mapView;

		preferences = PreferenceManager.getDefaultSharedPreferences(MapZoomControls.activity);

		// Both button ids must exist in the activity's current layout; a missing one returns null
		// and setOnClickListener then throws.
		ImageButton imageButtonZoomIn = MapZoomControls.activity.findViewById(R.id.imageButtonZoomIn);
		ZoomInClickListener zoomInListener = new ZoomInClickListener(this);
		imageButtonZoomIn.setOnClickListener(zoomInListener);
		
		ImageButton imageButtonZoomOut = MapZoomControls.activity.findViewById(R.id.imageButtonZoomOut);
		ZoomOutClickListener zoomOutListener = new ZoomOutClickListener(this);
		imageButtonZoomOut.setOnClickListener(zoomOutListener);
	}
}
