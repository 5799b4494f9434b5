/*
 * Builds the map markers for one isochrone layer in the constructor. It first picks originNode,
 * the reached node with the least distanceToEnd, then chooses the red and grey icons by zoom and
 * adds markers for frontier nodes. Above zoom 4 it adds a red marker for each frontier node within
 * 0.01 nm of originNode, plus a grey marker for every frontier node. At zoom 4 or below it adds
 * only the red ones. The preference editor and the pivotItem2 field are shared with
 * PivotClickListener, which writes pivotItem2's position through prefsEditor. Taps and snapping
 * are left to other overlays.
 */
package app.renlefen.overlay;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import app.grib.GeoMath;
import app.renlefen.IsochroneLayer;
import app.renlefen.IsochroneNode;

import com.renrerix.R;
import com.renrerix.SailGribApp;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.api.IMapView;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.OverlayItem;

public class IsochroneMapOverlay extends PivotOverlay<OverlayItem> {

	public static final String TAG;
	public ArrayList<OverlayItem> markers = new ArrayList<OverlayItem>();
	public Context context2;
	public SharedPreferences prefs2;
	public SharedPreferences.Editor prefsEditor;
	public IsochroneNode originNode;
	public OverlayItem pivotItem2;
	public Activity activity;
	public Drawable redIcon;
	public Drawable greyIcon;
	public IsochroneLayer layer;

	static {
		TAG = "d";
	}

	public IsochroneMapOverlay(
			IsochroneLayer layer,
			Drawable icon,
			MapView mapView,
			Activity activity
	) {
		super(icon);
		this.layer = layer;
		this.activity = activity;

		this.context2 = SailGribApp.context;
		this.prefs2 = PreferenceManager.getDefaultSharedPreferences(this.context2);
		this.prefsEditor = this.prefs2.edit();

		IsochroneNode reachedNode = new IsochroneNode();

		// Both lists must be non-empty; otherwise originNode stays a blank node whose lat and lon
		// are 0.
		if (layer.getFrontier().size() > 0 && layer.reached.size() != 0) {

			int reachedSize = layer.reached.size();
			// Only distances below 1,000,000 can be chosen, and the strict comparison keeps the
			// first of equal entries.
			double minCost = 1000000.0D;
			for (int i = 0; i < reachedSize; ++i) {
				if (layer.reached.get(i).distanceToEnd < minCost) {
					minCost = layer.reached.get(i).distanceToEnd;
					reachedNode = layer.reached.get(i);
				}
			}
		}

		originNode = reachedNode;
		// The grey icon is the large one at every zoom. Only the red icon changes size: large from
		// 14 up, normal from 10 to below 14, and tiny below 10.
		if (mapView.getZoomLevel() >= 14) {
			this.greyIcon = this.toBitmapDrawable(this.context2.getResources().getDrawable(R.drawable.renlefen_point_round_large_grey));
			this.redIcon = this.toBitmapDrawable(this.context2.getResources().getDrawable(R.drawable.renlefen_point_round_large_red));
		} else if (mapView.getZoomLevel() >= 10) {
			this.greyIcon = this.toBitmapDrawable(this.context2.getResources().getDrawable(R.drawable.renlefen_point_round_large_grey));
			this.redIcon = this.toBitmapDrawable(this.context2.getResources().getDrawable(R.drawable.renlefen_point_round_red));
		} else {
			this.greyIcon = this.toBitmapDrawable(this.context2.getResources().getDrawable(R.drawable.renlefen_point_round_large_grey));
			this.redIcon = this.toBitmapDrawable(this.context2.getResources().getDrawable(R.drawable.renlefen_point_round_tiny_red));
		}
		if (mapView.getZoomLevel() > 4) {
			List<IsochroneNode> frontier = layer.getFrontier();
			for (int i = 0; i < frontier.size(); i++) {
				// Truncates to whole microdegrees for the integer GeoPoint constructor; for
				// example, 47.1234567 becomes 47123456, which is 47.123456.
				int lat = (int) (frontier.get(i).getLat() * 1E6);
				int lon = (int) (frontier.get(i).getLon() * 1E6);
				GeoPoint isoPoint = new GeoPoint(lat, lon, 0);
				// 0.01 nm is about 18.5 m, so in practice this matches only nodes at originNode's
				// own position.
				if (GeoMath.haversineNm(isoPoint.getLatitude(), isoPoint.getLongitude(), originNode.lat, originNode.lon) < 0.01) {
					String isopointDescription = Integer.toString(i);

					OverlayItem isopoint = new OverlayItem("", isopointDescription, isoPoint);
					isopoint.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
					isopoint.setMarker(redIcon);
					markers.add(isopoint);
					populate();
				}

	}

			// Every frontier node gets a grey marker, including nodes already marked red, so the
			// grey one for the same node comes later in markers; each description is the node's
			// frontier index.
			for (int i = 0; i < frontier.size(); i++) {
				int lat = (int) (frontier.get(i).getLat() * 1E6);
				int lon = (int) (frontier.get(i).getLon() * 1E6);
				GeoPoint isoPoint = new GeoPoint(lat, lon, 0);
				String isopointDescription = Integer.toString(i);

				OverlayItem isopoint = new OverlayItem("", isopointDescription, isoPoint);
				isopoint.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
				isopoint.setMarker(greyIcon);
				markers.add(isopoint);
				populate();
			}
		} else {

			// Uses full double coordinates here, without the microdegree truncation of the
			// higher-zoom branch.
			List<IsochroneNode> allIso = layer.getFrontier();
			for (int i = 0; i < allIso.size(); i++) {
				double lat = allIso.get(i).getLat();
				double lon = allIso.get(i).getLon();
				GeoPoint isoPoint = new GeoPoint(lat, lon, 0.0);
				if (GeoMath.haversineNm(isoPoint.getLatitude(), isoPoint.getLongitude(), originNode.lat, originNode.lon) < 0.01) {
					String isopointDescription = Integer.toString(i);

					OverlayItem isopoint = new OverlayItem("", isopointDescription, isoPoint);
					isopoint.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
					isopoint.setMarker(redIcon);
					markers.add(isopoint);
					populate();
				}
			}
		}
	}

	/**
	 * Rasterises the drawable at its intrinsic size into a bitmap-backed drawable;
	 * Bitmap.createBitmap rejects a width or height of zero or less.
	 */
	public final Drawable toBitmapDrawable(Drawable icon) {
		Bitmap bitmap = Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
		icon.draw(canvas);
		Drawable drawable = new BitmapDrawable(context2.getResources(), bitmap);
		return drawable;
	}

	/**
	 * Returning false leaves the tap unconsumed so other overlays can handle it.
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent event, MapView mapView) {
		return false;
	}

	/**
	 * Returning false means no snapping to any marker.
	 */
	@Override
	public boolean onSnapToItem(int x, int y, Point snapPoint, IMapView mapView) {
		return false;
	}
}
