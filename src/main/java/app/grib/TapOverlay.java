/*
 * An osmdroid overlay that draws nothing and holds a map events receiver; its two tap handlers
 * only check that the receiver is set.
 */
package app.grib;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;

import java.util.Objects;

import org.osmdroid.views.MapView;

import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.views.overlay.Overlay;

public class TapOverlay extends Overlay {
    public TapOverlay(Context ctx, MapEventsReceiver tapHandler){
        super(ctx);
        this.tapHandler = tapHandler;
    }
    public MapEventsReceiver tapHandler;

    @Override public void draw(final Canvas c, final MapView mapView, final boolean shadow) {
    }

    @Override
    public boolean onLongPress(final MotionEvent e, final MapView mapView) {
        // Throws if tapHandler is null. Returning false leaves the event to other overlays and the
        // map.
        Objects.requireNonNull(tapHandler);
        return false;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e, MapView mapView) {
        Objects.requireNonNull(tapHandler);
        return false;
    }

}
