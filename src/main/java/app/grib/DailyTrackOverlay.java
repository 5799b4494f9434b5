/*
 * Places a numbered marker at each 24-hour mark along the track in trackData and along each
 * visible boat's groups points. Each updateTracks call clears both marker lists and rebuilds them.
 * It walks the stored track with the current position appended, then each boat's points, and
 * interpolates a position on every segment that crosses a day boundary. Track markers use the
 * large daily icon; boat markers use the small icon repainted in the boat's style color. If track
 * or trackData is null, the call only clears the markers.
 */
package app.grib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import app.race.BoatMarker;
import app.race.BoatState;
import app.race.BoatTrack;
import app.race.BoatTrackPoint;

import com.renrerix.R;
import com.renrerix.SailGribApp;

import java.util.ArrayList;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.osmdroid.api.IMapView;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.OverlayItem;

public class DailyTrackOverlay extends ItemizedOverlayBase<OverlayItem> {
	public static final String TAG = "k";
	/**
	 * Markers in the order added; addPoint copies this list into the inherited items list.
	 */
	public ArrayList<OverlayItem> points = new ArrayList<OverlayItem>();
	public MapView mapView;
	public Context context;

	public BoatState track;

	public BoatTrack trackData;

	/**
	 * Prints marker times day-first, in Joda's default time zone.
	 */
	public DateTimeFormatter timeFormat = DateTimeFormat.forPattern("dd/MM/yy HH:mm");

	public Drawable dailyPointIcon;
	public Drawable dailyPointIconSmall;

	public ArrayList<BoatMarker> boats;
	public Marker marker;
	public DailyTrackOverlay(MapView mapView, Drawable defaultMarker) {
		super(defaultMarker);

		this.mapView = mapView;
		this.context = SailGribApp.context;
		// Transparent placeholder marker, parked at 0,0 with an empty title and added to the map's
		// overlays.
		marker = new Marker(mapView);
		marker.setAnchor(0.5f, 0.5f);
		//create empty guide image for markers
		Drawable markerDrawable = context.getResources().getDrawable(R.drawable.ais_transparent);
		marker.setIcon(markerDrawable);
		marker.setPosition(new GeoPoint(0,0,0));
		marker.setTitle("");
		mapView.getOverlays().add(marker);

		// Both icons are rasterised once, so the recolouring in updateTracks finds a
		// BitmapDrawable and reads its pixels directly.
		dailyPointIcon = toBitmapDrawable(context.getResources().getDrawable(R.drawable.track_daily_point));
		dailyPointIconSmall = toBitmapDrawable(context.getResources().getDrawable(R.drawable.track_daily_point_small));

	}

	/**
	 * Builds a centre-anchored item and appends it, then refills the inherited items list from
	 * points in full, so the two lists hold the same items in the same order.
	 */
	public void addPoint(GeoPoint location, String title, String description, Drawable icon) {
		OverlayItem point = new OverlayItem(title, description, location);
		point.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
		point.setMarker(icon);
		points.add(point);

		int size = points.size();
		items.clear();
		items.ensureCapacity(size);
		for (int i = 0; i < size; i++)
			items.add(points.get(i));
	}



	/**
	 * boats is also kept in a field; it must not be null once track data is present, because the
	 * boat loop has no null check.
	 */
	public void updateTracks(ArrayList<BoatMarker> boats) {

		this.boats = boats;
		// Cleared before the null checks, so a call with no track data still drops the previous
		// day markers.
		points.clear();
		items.clear();


		if(track == null) return;
		if(trackData == null) return;


		// add current position at end of track
		BoatTrackPoint lastPoint = new BoatTrackPoint();
		lastPoint.lat = track.pos.lat;
		lastPoint.lon = track.pos.lon;
		lastPoint.ts = track.lastCalcDate;


		ArrayList<BoatTrackPoint> pts = trackData.boatTrackPoints;
		if(pts == null) {
			return;
		}
		// Two or fewer stored points gives no markers, and the boat tracks are skipped too, since
		// this returns before their loop.
		if(pts.size() <= 2) {
			return;
		}
		// Day boundaries count from the first stored point, not from midnight.
		long firstPointTs = pts.get(0).ts;
		// The current position is appended to a copy, so the stored track keeps its points.
		pts = new ArrayList<BoatTrackPoint>(pts);
		pts.add(lastPoint);

		ArrayList<BoatTrackPoint> dailyPoints = new ArrayList<BoatTrackPoint>();
		BoatTrackPoint seenPoint = new BoatTrackPoint();
		int day = 1;
		// Day N starts N*24h after the first point; a gap spanning several day boundaries gets a
		// marker for each, the same segment being tested again after each day.
		for(int i=1; i < pts.size(); i++) {
			long ts = pts.get(i).ts;
			// With the first point at 0 ms, day 1 starts at 86,400,000 and day 2 at 172,800,000;
			// the 24L keeps the product in long arithmetic.
			long dayStartTs = firstPointTs + (day * 24L * 60 * 60 * 1000);

			if(ts >= dayStartTs) {

				BoatTrackPoint pointAfter = pts.get(i);
				BoatTrackPoint pointBefore = pts.get(i-1);

				// The loop only passes a point once its time is below the current boundary, so
				// pointBefore precedes the boundary, tsDiff is positive and fraction lies in (0,
				// 1]. For example, before at 80,000,000, after at 90,000,000 and boundary at
				// 86,400,000 give 6,400,000 / 10,000,000 = 0.64.
				long firstPointDayTs = pointBefore.ts;
				long dayTs = dayStartTs - firstPointDayTs;
				double fraction = dayTs;
				long tsDiff = pointAfter.ts - firstPointDayTs;
				fraction = fraction/tsDiff;

				double brng = GeoMath.rhumbBearing(pointBefore.lat, pointBefore.lon,  pointAfter.lat, pointAfter.lon);
				double dist = GeoMath.approxDistance(pointBefore.lat, pointBefore.lon,  pointAfter.lat, pointAfter.lon);

				// Assumes even speed on the segment: the marker sits that fraction of the
				// segment's distance along the rhumb line from pointBefore.
				double dayDist = (dist * fraction);
				double[] dayPointPos = GeoMath.rhumbDestination(pointBefore.lat, pointBefore.lon,  brng, dayDist);
				GeoPoint dayPos = new GeoPoint(dayPointPos[0], dayPointPos[1]);

				// seenPoint is one reused object; its values are copied into a new GeoPoint before
				// the next boundary overwrites them.
				seenPoint.ts = dayStartTs;
				seenPoint.lat = dayPos.getLatitude();
				seenPoint.lon = dayPos.getLongitude();

				String dayStr = Integer.toString(day);

				dailyPoints.add(seenPoint);
				// The track_day string's $1 placeholder becomes the day number.
				String title = context.getString(R.string.track_day).replace("$1", Integer.toString(day));
				String description = timeFormat.print(seenPoint.ts);
				GeoPoint point = new GeoPoint(seenPoint.lat, seenPoint.lon,(double)(0));
				addPoint(point, title, description, dailyPointIcon);
				day++;
				i--;
			}

		}


		// Days are counted afresh for each boat, starting from that boat's first groups point.
		for(BoatMarker boat : boats) {

			ArrayList<BoatTrackPoint> grpPts = boat.groups;
			if(grpPts == null) {
				continue;
			}
			if(!boat.visible) continue;
			if(grpPts.size() <= 2) {
				continue;
			}
			long startPointTs = grpPts.get(0).ts;
			day = 1;
			for(int i=1; i < grpPts.size(); i++) {
				long ts = grpPts.get(i).ts;
				long dayStartTs = startPointTs + (day * 24L * 60 * 60 * 1000);

				if(ts >= dayStartTs) {

					BoatTrackPoint pointAfter = grpPts.get(i);
					BoatTrackPoint pointBefore = grpPts.get(i-1);

					long firstPointDayTs = pointBefore.ts;
					long dayTs = dayStartTs - firstPointDayTs;
					double fraction = dayTs;
					long tsDiff = pointAfter.ts - firstPointDayTs;
					fraction = fraction/tsDiff;

					double brng = GeoMath.rhumbBearing(pointBefore.lat, pointBefore.lon,  pointAfter.lat, pointAfter.lon);
					double dist = GeoMath.approxDistance(pointBefore.lat, pointBefore.lon,  pointAfter.lat, pointAfter.lon);

					double dayDist = (dist * fraction);
					double[] dayPointPos = GeoMath.rhumbDestination(pointBefore.lat, pointBefore.lon,  brng, dayDist);
					GeoPoint dayPos = new GeoPoint(dayPointPos[0], dayPointPos[1]);

					seenPoint.ts = dayStartTs;
					seenPoint.lat = dayPos.getLatitude();
					seenPoint.lon = dayPos.getLongitude();

					String dayStr = Integer.toString(day);

					dailyPoints.add(seenPoint);
					String title = boat.label + "\n" +context.getString(R.string.track_day).replace("$1", Integer.toString(day));
					String description = timeFormat.print(dayStartTs);
					GeoPoint point = new GeoPoint(seenPoint.lat, seenPoint.lon,(double)(0));

					Drawable drawable = dailyPointIconSmall;
					Bitmap bitmap = null;

					// The small icon was rasterised in the constructor, so its bitmap is normally
					// taken directly; otherwise the drawable is painted into a new bitmap of at
					// least 1x1 pixel.
					if (drawable instanceof BitmapDrawable && (((BitmapDrawable)drawable).getBitmap() != null)) {
						bitmap = ((BitmapDrawable)drawable).getBitmap();
					} else {
						if(drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0)
							bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888); // Single color bitmap will be created of 1x1 pixel
						else
							bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);

						Canvas canvas = new Canvas(bitmap);
						drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
						drawable.draw(canvas);
					}
					// recolor the day point icon with the boat color
					int boatColor = Color.parseColor(boat.boat.style.color);
					// The icon is copied first so the shared bitmap is not changed. Then every
					// pixel whose ARGB value is not exactly zero becomes boatColor, alpha
					// included, giving a flat silhouette.
					Bitmap monoBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
					Canvas c = new Canvas(monoBitmap); 
					c.drawBitmap(bitmap, 0, 0, new Paint()); 
					int[] pixels = new int[monoBitmap.getHeight() * monoBitmap.getWidth()]; 
					monoBitmap.getPixels(pixels, 0, monoBitmap.getWidth(), 0, 0, monoBitmap.getWidth(), monoBitmap.getHeight()); 
					for(int j = 0; j < pixels.length; j++) 
						if(pixels[j] != 0x00000000) 
							pixels[j] = boatColor;
					monoBitmap.setPixels(pixels, 0, monoBitmap.getWidth(), 0, 0, monoBitmap.getWidth(), monoBitmap.getHeight());

					addPoint(point, title, description,  new BitmapDrawable(context.getResources(),monoBitmap));
					day++;
					i--;
				}
			}
		}






		mapView.invalidate();
	}


	/**
	 * Returns false, so this overlay never offers a snap point.
	 */
	@Override
	public boolean onSnapToItem(int x, int y, Point snapPoint, IMapView mapView) {
		return false;
	}


	/**
	 * createBitmap throws for a zero or negative size, so only drawables with a positive intrinsic
	 * width and height can be passed.
	 */
	public final Drawable toBitmapDrawable(Drawable iconDrawable) {
			Bitmap bitmap = Bitmap.createBitmap(iconDrawable.getIntrinsicWidth(), iconDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			iconDrawable.setBounds(0, 0, iconDrawable.getIntrinsicWidth(), iconDrawable.getIntrinsicHeight());
			iconDrawable.draw(canvas);
			return new BitmapDrawable(context.getResources(), bitmap);
	}



}
