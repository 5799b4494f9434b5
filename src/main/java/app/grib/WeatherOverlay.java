package app.grib;

import android.content.Context;
import android.graphics.Canvas;

import org.osmdroid.views.MapView;

/**
 * Overlay with an empty draw method, so it renders nothing.
 */
public class WeatherOverlay extends j.e.f.c.f_2 {
	
	@Override
	public void b(Canvas canvas, MapView osmv, boolean shadow) {
	}

	public WeatherOverlay(final Context ctx) {
		super(ctx);
	}
}
