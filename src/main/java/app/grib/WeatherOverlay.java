/*
 * Map overlay for an osmdroid MapView whose draw method paints nothing, so adding it draws nothing
 * on the map.
 */
package app.grib;

import android.content.Context;
import android.graphics.Canvas;

import org.osmdroid.views.MapView;

public class WeatherOverlay extends org.osmdroid.views.overlay.Overlay {
	
	@Override
	public void draw(Canvas canvas, MapView osmv, boolean shadow) {
	}

	public WeatherOverlay(final Context ctx) {
		super(ctx);
	}
}
