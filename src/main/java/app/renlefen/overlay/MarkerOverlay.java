/*
 * An itemized osmdroid overlay whose items come from the markers list: createItem and size read
 * that list. addMarker appends an item carrying a rotated copy of the shared icon, then calls
 * populate so the overlay rereads the list.
 */
package app.renlefen.overlay;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.renrerix.SailGribApp;

import java.util.ArrayList;

import org.osmdroid.api.IMapView;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedOverlay;
import org.osmdroid.views.overlay.OverlayItem;

public class MarkerOverlay extends ItemizedOverlay<OverlayItem> {

	public Drawable icon;
	public ArrayList<OverlayItem> markers = new ArrayList<OverlayItem>();

	public MarkerOverlay(Drawable d, MapView mapView) {
		super(d);
		this.icon = d;
	}

	@Override
	public OverlayItem createItem(int i) {
		return markers.get(i);
	}

	@Override
	public int size() {
		return markers.size();
	}

	public void addMarker(GeoPoint loc, String title, String snippet, double angle, int anchor) {
		Context context = SailGribApp.context;
		OverlayItem markerAdd = new OverlayItem(title, snippet, loc);
		// An anchor of 0 pins the marker's bottom centre to loc; any other value centres it there.
		markerAdd.setMarkerHotspot((anchor == 0) ? OverlayItem.HotspotPlace.BOTTOM_CENTER : OverlayItem.HotspotPlace.CENTER);
		float Rangle = (float) angle;


		Bitmap bmp;
		// A BitmapDrawable's bitmap is reused directly, and any other drawable is first drawn onto
		// a new bitmap at its intrinsic size.
		if (icon instanceof BitmapDrawable) {
			bmp = ((BitmapDrawable) icon).getBitmap();
		} else {
			bmp = Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bmp);
			icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			icon.draw(canvas);
		}
		int bHeight = bmp.getHeight();
		int bWidth = bmp.getWidth();
// Next, rotate it.
		float px = bWidth / 2;
		// The pivot is the integer-divided centre; for example, a 25-pixel-wide icon rotates about
		// x = 12.
		float py = bHeight / 2;
		Matrix matrix = new Matrix();
		// The angle is in degrees and turns clockwise on screen.
		matrix.setRotate(Rangle, px, py);
		Resources r = context.getResources();
		// With a rotation, the new bitmap is sized to the rotated bounds, so a 20×20 icon at 45
		// degrees becomes about 29×29; filter false skips smoothing.
		Bitmap rotBitmap = Bitmap.createBitmap(bmp, 0, 0, bWidth, bHeight, matrix, false);
		Drawable drawable = new BitmapDrawable(r, rotBitmap);

		markerAdd.setMarker(drawable);
		markers.add(markerAdd);
		this.populate();
	}

	@Override
	public boolean onSnapToItem(int x, int y, Point snapPoint, IMapView mapView) {
		return false;
	}
}
