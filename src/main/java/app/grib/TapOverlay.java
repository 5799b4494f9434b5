package app.grib;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;

import java.util.Objects;

import org.osmdroid.views.MapView;

import j.e.e.GeoPoint;
import j.e.f.c.Overlay;

/**
 * Overlay that draws nothing and returns false on taps so other overlays still get the events.
 */
public class TapOverlay extends Overlay {
    public TapOverlay(Context ctx, j.e.c.a_2 tapHandler){
        super(ctx);
        this.tapHandler = tapHandler;
    }
    public j.e.c.a_2 tapHandler;

    @Override public void draw(final Canvas c, final MapView mapView, final boolean shadow) {
    }

    @Override
    public boolean d(final MotionEvent e, final MapView mapView) {
        final GeoPoint p = (GeoPoint) mapView.getProjection().b((int)e.getX(),(int)e.getY());
        // Fails early if no handler was given.
        Objects.requireNonNull(tapHandler);
        return false;
    }

    @Override
    public boolean f(MotionEvent e, MapView mapView) {
        GeoPoint p = (GeoPoint) mapView.getProjection().b((int)e.getX(),(int)e.getY());
        Objects.requireNonNull(tapHandler);
        return false;
    }

}
