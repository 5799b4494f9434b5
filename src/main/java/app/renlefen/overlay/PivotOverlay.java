/*
 * Draws one marker at the overlay item nearest the map center and turns a tap on that marker into
 * a confirmation dialog. Each draw recomputes pivotItem from items, and onSingleTapConfirmed reads
 * that value, so a tap only acts on the pivot chosen in the latest frame. populate fills items
 * from the markers list of the IsochroneMapOverlay this object is cast to, and the tap handler
 * reads both lists with the same index, so they line up only after populate has run. applyAnchor
 * writes the shared bounds rectangle that draw and the tap test both read.
 */
package app.renlefen.overlay;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;

import app.grib.GeoMath;

import com.renrerix.R;
import com.renrerix.SailGribApp;

import java.util.ArrayList;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.OverlayItem.HotspotPlace;

public abstract class PivotOverlay<Item extends OverlayItem> extends Overlay implements Overlay.Snappable {
    public Context context;
    public GeoPoint mapCenter;
    public final Drawable defaultMarker;
    /**
     * Scratch rectangle holding marker bounds relative to the anchor point; applyAnchor writes it
     * and draw reuses it to move the marker and put it back.
     */
    public final Rect bounds = new Rect();
    public final ArrayList<Item> items;
    /**
     * Item chosen by the last draw, or null when no item was in range; the tap handler only reacts
     * to taps near it.
     */
    public Item pivotItem;
    public SharedPreferences prefs;
    /**
     * Scratch pixel position of an item, overwritten by draw and by the tap handler.
     */
    public final Point screenPoint = new Point();
    public boolean useAltAnchor = true;
    public final float[] matrixValues = new float[9];
    public final Matrix matrix = new Matrix();
    /**
     * Canvas scale factors measured in draw; the marker is drawn with their inverse so it keeps
     * its intrinsic size when the canvas is scaled.
     */
    public float scaleX = 1.0f;
    public float scaleY = 1.0f;
    public Paint textPaint;
    public float textSize;

    @Override
    public void onDetach(MapView mapView) {
    }

    /**
     * Requires a non-null default marker, otherwise throws IllegalArgumentException. The context
     * comes from SailGribApp.context, so that must be set before construction. Help text size is
     * 15 times display density, e.g. 45 px at density 3.
     */
    public PivotOverlay(Drawable drawable) {
        if (drawable != null) {
            this.defaultMarker = drawable;
            this.context = SailGribApp.context;
            this.prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
            this.items = new ArrayList<>();
            float density = this.context.getResources().getDisplayMetrics().density;
            this.textSize = density * 15.0f;
            this.textPaint = new Paint();
            this.textPaint.setStyle(Paint.Style.FILL);
            this.textPaint.setStrokeWidth(2.0f);
            this.textPaint.setAntiAlias(true);
            this.textPaint.setTextSize(this.textSize);
            return;
        }
        throw new IllegalArgumentException("You must pass a default marker to PivotItemizedOverlay.");
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        int state;
        if (!shadow) {
            Projection projection = mapView.getProjection();
            int size = this.items.size() - 1;
            // Scale factors of the canvas, undone below so the marker keeps its size
            canvas.getMatrix(this.matrix);
            this.matrix.getValues(this.matrixValues);
            float[] values = this.matrixValues;
            // Each scale is the length of a matrix column, so rotation does not change it: a 90°
            // rotation with no scaling gives values[0]=0 and values[3]=1, so scaleX is 1, while a
            // plain 2x zoom gives 2.
            this.scaleX = (float) Math.sqrt((double) ((values[0] * values[0]) + (values[3] * values[3])));
            values = this.matrixValues;
            this.scaleY = (float) Math.sqrt((double) ((values[4] * values[4]) + (values[1] * values[1])));
            this.mapCenter = (GeoPoint) mapView.getMapCenter();
            // The item nearest to the map center, closer than 5, becomes the pivot
            double minDistance = 1000000.0d;
            this.pivotItem = null;
            // Walks from the last index down; since the comparison is strict, of items at equal
            // distance the one with the higher index is kept.
            while (size >= 0) {
                Item item = null;
                try {
                    // An index that no longer exists leaves item null, and that position is
                    // skipped.
                    item = this.items.get(size);
                } catch (IndexOutOfBoundsException ignored) {
                }
                if (item != null) {
                    double haversineNm = GeoMath.haversineNm(this.mapCenter.getLatitude(), this.mapCenter.getLongitude(), ((GeoPoint) item.getPoint()).getLatitude(), ((GeoPoint) item.getPoint()).getLongitude());
                    if (haversineNm < minDistance && haversineNm < 5.0d) {
                        this.pivotItem = (Item) item;
                        minDistance = haversineNm;
                    }
                }
                size--;
            }
            if (this.pivotItem != null) {
                projection.toPixels(this.pivotItem.getPoint(), this.screenPoint);
                Item pivot = this.pivotItem;
                float mapOrientation = mapView.getMapOrientation();
                if (!this.useAltAnchor || pivot != null) {
                    state = 0;
                } else {
                    state = 4;
                }
                Drawable marker;
                if (pivot.getMarker(state) == null) {
                    OverlayItem.setState(this.defaultMarker, state);
                    marker = this.defaultMarker;
                } else {
                    marker = pivot.getMarker(state);
                }
                // Gives the marker bounds around (0,0) placed by its hotspot; they are shifted to
                // the screen point below and put back after drawing.
                applyAnchor(marker, pivot.getMarkerHotspot());
                Point point = this.screenPoint;
                int x = point.x;
                int y = point.y;
                canvas.save();
                float fx = (float) x;
                float fy = (float) y;
                // Rotating by the negative map orientation about the point undoes the map rotation
                // there, so the marker stays upright.
                canvas.rotate(-mapOrientation, fx, fy);
                marker.copyBounds(this.bounds);
                Rect rect = this.bounds;
                marker.setBounds(rect.left + x, rect.top + y, rect.right + x, rect.bottom + y);
                // Scaling by the inverse of scaleX and scaleY about the same point cancels the
                // canvas scale, keeping the marker at intrinsic size.
                canvas.scale(1.0f / this.scaleX, 1.0f / this.scaleY, fx, fy);
                marker.draw(canvas);
                // Restores the anchor-relative bounds so the drawable, which can be the shared
                // default marker, is not left at this frame's screen position.
                marker.setBounds(this.bounds);
                canvas.restore();
                // The help text is drawn after restore, in the canvas's own transform, starting
                // 300 px left of the marker's left edge with its baseline one text size below the
                // marker bottom. With a 40×60 bottom-centered marker the bounds are
                // (-20,-60,20,0), so the text starts at x-320 with its baseline at y+textSize.
                if (this.prefs.getBoolean("display_pivot_help", true)) {
                    canvas.drawText(this.context.getResources().getString(R.string.weatherrouting_pivot_help_message), (float) ((x + this.bounds.left) - 300), ((float) ((this.bounds.bottom + y) + 0)) + this.textSize, this.textPaint);
                }
            }
        }
    }

    // A tap on the marker at the pivot opens the set-pivot dialog
    @Override
    public boolean onSingleTapConfirmed(MotionEvent motionEvent, MapView mapView) {
        Projection projection = mapView.getProjection();
        Rect rect = projection.getIntrinsicScreenRect();
        // The cast works only when this overlay is an IsochroneMapOverlay; otherwise it throws
        // ClassCastException.
        IsochroneMapOverlay isochroneMapOverlay = (IsochroneMapOverlay) this;
        int size = isochroneMapOverlay.markers.size();
        // Counts markers but reads items, so items must have been refilled by populate for index i
        // to refer to the same marker; an index missing from items is skipped.
        for (int i = 0; i < size; i++) {
            Item item = null;
            try {
                item = this.items.get(i);
            } catch (IndexOutOfBoundsException ignored) {
            }
            if (item != null) {
                projection.toPixels(item.getPoint(), this.screenPoint);
                Drawable marker;
                if (item.getMarker(0) == null) {
                    OverlayItem.setState(this.defaultMarker, 0);
                    marker = this.defaultMarker;
                } else {
                    marker = item.getMarker(0);
                }
                applyAnchor(marker, item.getMarkerHotspot());
                // Tap position relative to the item's projected point, shifted by the intrinsic
                // screen rect into projection pixels and tested against the anchor-relative
                // bounds. A tap 10 px left of and 30 px above the point of a 40×60 bottom-centered
                // marker gives (-10,-30), inside (-20,-60,20,0).
                int hitX = (-this.screenPoint.x) + rect.left + ((int) motionEvent.getX());
                int hitY = (-this.screenPoint.y) + rect.top + ((int) motionEvent.getY());
                if (marker.getBounds().contains(hitX, hitY)) {
                    Item pivot = this.pivotItem;
                    // A hit counts only when the tapped item lies within 0.1 of the pivot from the
                    // last draw; hits on other markers fall through to the next index.
                    if (pivot != null && GeoMath.haversineNm(((GeoPoint) item.getPoint()).getLatitude(), ((GeoPoint) item.getPoint()).getLongitude(), ((GeoPoint) pivot.getPoint()).getLatitude(), ((GeoPoint) pivot.getPoint()).getLongitude()) < 0.1d) {
                        isochroneMapOverlay.pivotItem2 = isochroneMapOverlay.markers.get(i);
                        Log.d(IsochroneMapOverlay.TAG, " Renlefen Pivot Overlay Item tapped (index: " + i + ")");
                        // runPivotWr is stored as false and committed before the dialog opens;
                        // both button listeners get the overlay, whose pivotItem2 now holds the
                        // tapped marker.
                        isochroneMapOverlay.prefsEditor.putBoolean("runPivotWr", false);
                        isochroneMapOverlay.prefsEditor.commit();
                        new AlertDialog.Builder(isochroneMapOverlay.activity).setTitle(isochroneMapOverlay.context2.getString(R.string.weatherrouting_messages_set_pivot_title)).setMessage(isochroneMapOverlay.context2.getString(R.string.weatherrouting_messages_set_pivot_text)).setPositiveButton(isochroneMapOverlay.context2.getString(R.string.weatherrouting_messages_set_pivot_button_positive), new PivotClickListener(isochroneMapOverlay)).setNegativeButton(isochroneMapOverlay.context2.getString(R.string.weatherrouting_messages_set_pivot_button_negative), new NoOpClickListener(isochroneMapOverlay)).show();
                        // Returning true consumes the tap, so only the first matching index opens
                        // a dialog.
                        return true;
                    }
                }
            }
        }
        // No marker at the pivot was hit, so the tap is left to other overlays.
        return false;
    }

    // Refills the item list from the markers of the isochrone overlay
    public final void populate() {
        // Same cast requirement as the tap handler. The copy keeps the order of markers so index i
        // names the same marker in both lists; an empty markers list leaves items empty and draw
        // then finds no pivot.
        IsochroneMapOverlay isochroneMapOverlay = (IsochroneMapOverlay) this;
        int size = isochroneMapOverlay.markers.size();
        this.items.clear();
        this.items.ensureCapacity(size);
        for (int i = 0; i < size; i++) {
            this.items.add((Item) isochroneMapOverlay.markers.get(i));
        }
    }

    /**
     * Sets the drawable's bounds so its hotspot sits at (0,0) and returns the same drawable;
     * synchronized because it writes the shared bounds field. A null place is treated as
     * BOTTOM_CENTER. Odd sizes truncate toward zero: a 41×60 marker with CENTER gets
     * (-20,-30,21,30).
     */
    public synchronized Drawable applyAnchor(Drawable drawable, HotspotPlace hotspotPlace) {
        int intrinsicWidth = drawable.getIntrinsicWidth();
        int intrinsicHeight = drawable.getIntrinsicHeight();
        this.bounds.set(0, 0, 0 + intrinsicWidth, 0 + intrinsicHeight);
        if (hotspotPlace == null) {
            hotspotPlace = HotspotPlace.BOTTOM_CENTER;
        }
        switch (hotspotPlace) {
            // NONE leaves the top-left corner on the anchor, the same result as UPPER_LEFT_CORNER.
            case NONE:
                break;
            case CENTER:
                this.bounds.offset((-intrinsicWidth) / 2, (-intrinsicHeight) / 2);
                break;
            case BOTTOM_CENTER:
                this.bounds.offset((-intrinsicWidth) / 2, -intrinsicHeight);
                break;
            case TOP_CENTER:
                this.bounds.offset((-intrinsicWidth) / 2, 0);
                break;
            case RIGHT_CENTER:
                this.bounds.offset(-intrinsicWidth, (-intrinsicHeight) / 2);
                break;
            case LEFT_CENTER:
                this.bounds.offset(0, (-intrinsicHeight) / 2);
                break;
            case LOWER_RIGHT_CORNER:
                this.bounds.offset(-intrinsicWidth, -intrinsicHeight);
                break;
            case LOWER_LEFT_CORNER:
                this.bounds.offset(0, -intrinsicHeight);
                break;
            case UPPER_RIGHT_CORNER:
                this.bounds.offset(-intrinsicWidth, 0);
                break;
            case UPPER_LEFT_CORNER:
                this.bounds.offset(0, 0);
                break;
        }
        drawable.setBounds(this.bounds);
        return drawable;
    }
}
