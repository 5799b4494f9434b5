/*
 * draw projects each item to pixels and lets applyAnchor set the marker's bounds relative to the
 * origin in tmpRect. It then shifts them to the point, counter-rotates and unscales the canvas,
 * draws, and restores the bounds. Items are drawn from last to first, so earlier items land on
 * top. onSingleTapConfirmed casts this to DailyTrackOverlay and uses its points list, mapView and
 * marker to show an info window for the first item hit. tmpRect and tmpPoint are scratch state
 * shared by both paths.
 */
package app.grib;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.MotionEvent;

import java.util.ArrayList;

import org.osmdroid.views.MapView;

// Overlay drawing item markers upright and at a constant size, whatever the rotation and scale of the map canvas

public abstract class ItemizedOverlayBase<Item extends org.osmdroid.views.overlay.OverlayItem> extends org.osmdroid.views.overlay.Overlay implements org.osmdroid.views.overlay.Overlay.Snappable {

    public final Drawable defaultMarker;
    public final ArrayList<Item> items;
    /** method variable - saves new object creation in the critical drawing section */
    public final Rect tmpRect = new Rect();
    /** method variable - saves new object creation in the critical drawing section */
    public final Point tmpPoint = new Point();
    public boolean enabled = true;
    /**
     * Refilled from the canvas matrix on each draw; scaleX and scaleY keep the values of the last
     * draw.
     */
    public final float[] matrixValues= new float[9];
    public final Matrix matrix = new Matrix();
    public float scaleX = 1;
    public float scaleY = 1;




    public ItemizedOverlayBase(final Drawable defaultMarker) {
        super();
        if (defaultMarker == null) {
            throw new IllegalArgumentException("You must pass a default marker to ItemizedOverlay.");
        }
        this.defaultMarker = defaultMarker;
        this.items = new ArrayList<Item>();
    }

    // ===========================================================
    // Methods from SuperClass/Interfaces
    // ===========================================================

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {

        // The shadow pass draws nothing.
        if (!shadow){

            final org.osmdroid.views.Projection projection = mapView.getProjection();
            final int size = this.items.size() - 1;
            canvas.getMatrix(this.matrix);
            this.matrix.getValues(this.matrixValues);
            // For a matrix of scale s rotated by angle t, entries 0 and 3 are s·cos t and s·sin t,
            // so the root gives s whatever the rotation: scale 2 at 90° gives 0 and 2, hence 2.
            this.scaleX = (float) Math.sqrt(this.matrixValues[0] * this.matrixValues[0] + this.matrixValues[3] * this.matrixValues[3]);
            this.scaleY = (float) Math.sqrt(this.matrixValues[4] * this.matrixValues[4] + this.matrixValues[1] * this.matrixValues[1]);

            for (int i = size; i >= 0; i--) {
                Item item = null;
                // An index no longer in the list leaves item null, and the item is skipped.
                try {
                    item = items.get(i);
                } catch (IndexOutOfBoundsException e) {
                }
                if (item != null){
                    projection.toPixels(item.getPoint(), this.tmpPoint);
                    final float mapOrientation = mapView.getMapOrientation();

                    Drawable marker = item.getMarker(0);
                    if (marker == null) {
                        marker = this.defaultMarker;
                        org.osmdroid.views.overlay.OverlayItem.setState(marker, 0);
                    }

                    // Leaves the origin-relative bounds both on the marker and in tmpRect, which
                    // copyBounds reads below.
                    this.applyAnchor(marker, item.getMarkerHotspot());
                    final int drawAtX = this.tmpPoint.x;
                    final int drawAtY = this.tmpPoint.y;

                    canvas.save();
                    // Rotating by the negative map orientation about the item's point keeps the
                    // marker upright on a rotated map.
                    canvas.rotate(-mapOrientation, drawAtX, drawAtY);
                    marker.copyBounds(this.tmpRect);
                    // Bounds are shifted to the item's pixel and then restored, so the shared
                    // drawable keeps origin-relative bounds for the next item.
                    marker.setBounds(this.tmpRect.left + drawAtX, this.tmpRect.top + drawAtY, this.tmpRect.right + drawAtX,
                            this.tmpRect.bottom + drawAtY);
                    // Cancels the canvas scale about the point: at canvas scale 2 the marker is
                    // drawn at 0.5, so it appears at its intrinsic size.
                    canvas.scale(1/scaleX,1/scaleY,drawAtX,drawAtY);
                    marker.draw(canvas);
                    marker.setBounds(this.tmpRect);
                    canvas.restore();
                }
            }
        }
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event, MapView mapView) {

        final org.osmdroid.views.Projection pj = mapView.getProjection();
        Rect bounds = pj.getIntrinsicScreenRect();

        // The loop is bounded by DailyTrackOverlay.points rather than items; the cast throws for
        // any other subclass.
        int this_size = ((DailyTrackOverlay) this).points.size();

        for (int i = 0; i < this_size ; i++) {

            Item item = null;
            try {
                item = this.items.get(i);
            } catch (IndexOutOfBoundsException e) {
            }

            if (item != null) {

                pj.toPixels(item.getPoint(), this.tmpPoint);

                Drawable marker;
                if (item.getMarker(0) == null) {
                    org.osmdroid.views.overlay.OverlayItem.setState(defaultMarker, 0);
                    marker = defaultMarker;
                } else {
                    marker = item.getMarker(0);
                }

                applyAnchor(marker, item.getMarkerHotspot());

                // Turns the tap into coordinates relative to the item's pixel, so it can be
                // compared with origin-relative bounds. Example: item at (100, 200), screen rect
                // at (0, 0), tap at (105, 190) gives (5, -10), inside the case-2 bounds (-10, -20,
                // 10, 0) of a 20×20 marker.
                final int x = -this.tmpPoint.x + bounds.left + (int)event.getX();
                final int y = -this.tmpPoint.y + bounds.top + (int)event.getY();

                if (marker.getBounds().contains(x, y)) {

                    if(i < ((DailyTrackOverlay) this).points.size()){
                        final org.osmdroid.views.overlay.OverlayItem tappedItem = ((DailyTrackOverlay) this).points.get(i);
                        float zoom_level = ((DailyTrackOverlay) this).mapView.getZoomLevel();
                        // The info window opens only at zoom level 2 or more.
                        if(zoom_level >= 2){
                            final org.osmdroid.util.GeoPoint geoPointObject = (org.osmdroid.util.GeoPoint) tappedItem.getPoint();
                            ((DailyTrackOverlay) this).marker.setPosition(new org.osmdroid.util.GeoPoint(geoPointObject.getLatitude(), geoPointObject.getLongitude(), 0.0));
                            ((DailyTrackOverlay) this).marker.setTitle(tappedItem.getTitle());
                            ((DailyTrackOverlay) this).marker.setSnippet(tappedItem.getSnippet());
                            ((DailyTrackOverlay) this).marker.showInfoWindow();
                        }
                    }
                    else{
                        Log.d(DailyTrackOverlay.TAG, "overlayItemList size issue: Size " + ((DailyTrackOverlay) this).points.size() + "Index: " + i);
                    }
                    // The first hit consumes the tap even when no window was shown.
                    return true;
                }
            }
        }
        // No hit returns false, so the tap stays unconsumed by this overlay.
        return false;
    }

    @Override
    public void onDetach(MapView mapView) {
    }

    // ===========================================================
    // Methods
    // ===========================================================

    public synchronized Drawable applyAnchor(Drawable marker, final org.osmdroid.views.overlay.OverlayItem.HotspotPlace aHotspot) {
        // Builds bounds from (0, 0) to the intrinsic size, then offsets them by the case for the
        // hotspot ordinal. Example: a 20×30 marker in case 1 gets (-10, -15, 10, 15). A null
        // hotspot is treated as BOTTOM_CENTER, and any ordinal without a case keeps the top-left
        // at the point.
        final int markerWidth = marker.getIntrinsicWidth();
        final int markerHeight = marker.getIntrinsicHeight();
        this.tmpRect.set(0, 0, 0 + markerWidth, 0 + markerHeight);
        org.osmdroid.views.overlay.OverlayItem.HotspotPlace anchor = (aHotspot == null)? org.osmdroid.views.overlay.OverlayItem.HotspotPlace.BOTTOM_CENTER : aHotspot;
        // offset of the marker bounds for each hotspot place, by its ordinal
        switch(anchor.ordinal()){
            case 1:
                this.tmpRect.offset(-markerWidth / 2, -markerHeight / 2);
                break;
            case 2:
                this.tmpRect.offset(-markerWidth / 2, -markerHeight);
                break;
            case 3:
                this.tmpRect.offset(-markerWidth / 2, 0);
                break;
            case 4:
                this.tmpRect.offset(-markerWidth, -markerHeight / 2);
                break;
            case 5:
                this.tmpRect.offset(0, -markerHeight / 2);
                break;
            case 6:
                this.tmpRect.offset(-markerWidth, 0);
                break;
            case 7:
                this.tmpRect.offset(-markerWidth, -markerHeight);
                break;
            case 8:
                this.tmpRect.offset(0, 0);
                break;
            case 9:
                this.tmpRect.offset(0, -markerHeight);
                break;
            default:
                break;
        }
        marker.setBounds(this.tmpRect);
        return marker;
    }
}
