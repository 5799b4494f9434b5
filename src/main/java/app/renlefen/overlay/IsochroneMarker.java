/*
 * Draws an icon on the map at the best node of a routing session at every redraw, projecting that
 * node's position to screen pixels and centring the drawable on it.
 */
package app.renlefen.overlay;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

import app.renlefen.IsochroneNode;
import app.renlefen.IsochroneSession;

/**
 * Marks the point a running routing has reached, its best node, with the given drawable centred
 * on it.
 */
public class IsochroneMarker extends Overlay {

    public final IsochroneSession session;
    public final Drawable icon;

    public IsochroneMarker(IsochroneSession session, Drawable icon) {
        this.session = session;
        this.icon = icon;
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        IsochroneNode best = session.getBestNode();
        // The shadow pass never draws, and a best node at exactly latitude 0, longitude 0 is
        // skipped.
        if (shadow || best.lat == 0 && best.lon == 0) {
            return;
        }
        Point p = mapView.getProjection().toPixels(new GeoPoint(best.lat, best.lon), null);
        // Half the intrinsic size each way centres the icon on the point; e.g. a 48 by 48 icon
        // spans p.x - 24 to p.x + 24.
        int w = icon.getIntrinsicWidth() / 2;
        int h = icon.getIntrinsicHeight() / 2;
        icon.setBounds(p.x - w, p.y - h, p.x + w, p.y + h);
        icon.draw(canvas);
    }
}
