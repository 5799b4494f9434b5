/*
 * Draws a boat route as a polyline on an osmdroid map. setRoute replaces the points with latitude
 * and longitude scaled by 1E6. draw projects each new point once, in place, then turns the points
 * into screen pixels on every frame. It skips segments that lie outside the view, wraps segments
 * that cross the map's edge, and batches segments into a float buffer passed to Canvas.drawLines.
 * Preferences set the stroke width and whether only the latest points are drawn.
 */
package app.grib;

import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;

import com.renrerix.R;
import com.renrerix.SailGribApp;

import app.race.BoatTrack;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.OverlayWithIW;
import org.osmdroid.views.overlay.infowindow.BasicInfoWindow;

import java.util.ArrayList;

import org.osmdroid.views.MapView;

public class RouteOverlay extends OverlayWithIW {
	public ArrayList<Point> points;
	public int drawnIndex; //Number of already projected points

	public SharedPreferences prefs;
	public Paint paint = new Paint();
	/**
	 * Holds four floats per segment (x0, y0, x1, y1); it is flushed to the canvas whenever the
	 * next segment would not fit.
	 */
	public float[] pointBuffer = null;
	public final Rect mapBounds = new Rect();
	/**
	 * Reused output Points that avoid allocation per segment; startPoint carries the current
	 * screen position through the draw loop.
	 */
	public final Point startPoint = new Point();
	public final Point endPoint = new Point();
	public MapView mapView;
	public static final String TAG = "e1";

	/**
	 * Create a generic path overlay.
	 * @param color color of the path.
	 */
	public RouteOverlay(int color, MapView mapView) {
		setInfoWindow(new BasicInfoWindow(R.layout.bonuspack_bubble, mapView));
		this.prefs = PreferenceManager.getDefaultSharedPreferences(SailGribApp.context);
		this.paint.setColor(color);
		// Width comes from the track_width preference, default 5, and is never below 1.
		this.paint.setStrokeWidth(Math.max(1, prefs.getInt("track_width", 5)));
		this.paint.setStyle(Paint.Style.STROKE);
		this.paint.setAntiAlias(true);
		this.points = new ArrayList<Point>();
		this.drawnIndex = 0;
		this.pointBuffer = null; //To allocate it on first draw
		this.mapView = mapView;
		double [][] interpolation = new double[0][2];
		this.points = new ArrayList<Point>();
	}

	public void setRoute(BoatTrack routeTrack) {
		points.clear();
		drawnIndex = 0;
		// Points are cleared before this check, so a null route leaves an empty overlay.
		if ( routeTrack==null || routeTrack.boatTrackPoints==null) return;
		for (int i = 0; i < routeTrack.boatTrackPoints.size(); i++) {
			// Point.x holds latitude and Point.y longitude, times 1E6; 48.5 becomes 48500000. draw
			// later overwrites both with projected pixels.
			addPoint((int) (routeTrack.boatTrackPoints.get(i).lat * 1E6), (int) (routeTrack.boatTrackPoints.get(i).lon * 1E6));
		}
		Log.d(TAG, "EvtaBex - MyPathOverlay has "+points.size()+" track points");
		mapView.invalidate();
	}
	
	public void addPoint(int latitudeE6, int longitudeE6){
		// Points added here are projected on the next draw, because drawnIndex still points before
		// them.
		points.add(new Point(latitudeE6, longitudeE6));
	}

	@Override
	public void onDetach(MapView mapView) {
		onDestroy();
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow)
			return;
		if (this.points == null)
			return;
		int size = this.points.size();
		if (size < 2)
			return;
		Projection pj = mapView.getProjection();

		// Half the world map's pixel size at this zoom, and degrees90 is the full size. With
		// 256-pixel tiles at zoom 3 the map is 2048 pixels, so degrees45 is 1024.
		int degrees45 = microsoft.mappoint.TileSystem.MapSize(mapView.getProjection().getZoomLevel())/2;
		int degrees90 = degrees45*2;
		// Screen y used as the dividing line that spansHorizon tests each segment against.
		int mapSizeFactorY = pj.toPixelsFromMercator(0, degrees90, null).y;
		int indexRecords = 0;

		// Only the points added since the last draw are projected, in place
		while (drawnIndex < points.size()) {
			Point classPoint = points.get(drawnIndex);
			// The Point object is overwritten with its own projection, so each point is projected
			// only once.
			pj.toProjectedPixels(classPoint.x, classPoint.y, classPoint);
			this.drawnIndex++;
		}
		if (pointBuffer == null || pointBuffer.length < size){
			pointBuffer = new float[Math.max(256, size * 2)];
		}

		Point cur_screen = pj.toPixelsFromProjected(this.points.get(0), startPoint);
		mapView.getScreenRect(mapBounds);
		int offset = 1;

		boolean onlyShowLastMinutes = prefs.getBoolean("display_short_track", false);
		int maxStoredTrackPoints = 1200;
		// 1200 divided by the track_min_time preference, at least 100: "5" gives 240 and "20"
		// gives 100. A non-numeric value makes parseInt throw out of draw.
		int maxPointsToShow = Math.max(100, maxStoredTrackPoints / Integer.parseInt(prefs.getString("track_min_time", "5")));
		if (onlyShowLastMinutes) {
			// With 500 points and 240 to show, drawing starts at index 260 and the loop at offset
			// 261.
			cur_screen = pj.toPixelsFromProjected(this.points.get(Math.max(0, size - maxPointsToShow)), startPoint);
			offset = Math.max(1, size - maxPointsToShow + 1);
		}



		for (int i=offset; i < size; i++) {

			Point next_screen = pj.toPixelsFromProjected(this.points.get(i), endPoint);
			// A next point within one pixel in Manhattan distance is skipped and cur_screen stays
			// put, so small steps add up until a segment is long enough.
			if (Math.abs(next_screen.x - cur_screen.x) + Math.abs(next_screen.y - cur_screen.y) > 1) {
				// straight line clipping: segments lying entirely beyond one border of the view are skipped
				boolean visible = !(((cur_screen.x < mapBounds.left) && (next_screen.x < mapBounds.left))
						|| ((cur_screen.x > mapBounds.right) && (next_screen.x > mapBounds.right))
						|| ((cur_screen.y < mapBounds.top) && (next_screen.y < mapBounds.top)) || ((cur_screen.y > mapBounds.bottom) && (next_screen.y > mapBounds.bottom)));
				if (visible) {
					// True when the two endpoints lie on opposite sides of mapSizeFactorY.
					boolean spansHorizon = (next_screen.y >= mapSizeFactorY) != (cur_screen.y >= mapSizeFactorY);
					//Special handling for long lines: they are drawn through artificial points beyond the view borders.
					if (Math.abs(next_screen.x - cur_screen.x) > degrees45
							|| spansHorizon) { // the line spans one of the horizon points
						int curX = cur_screen.x;
						int curY = cur_screen.y;
						int nextX = next_screen.x;
						int nextY = next_screen.y;
						// With a 2048-pixel map, cur x 2000 and next x 50 left of center become
						// nextX 2098 and curX -48. One piece runs to 2098, then drawing continues
						// from -48 to 50.
						if (Math.abs(nextX - curX) > degrees45) {
							if (next_screen.x < mapView.getWidth()/2) { //get round the right border of the map
								nextX += degrees90;
								curX -= degrees90;
							} else { //get round the left border of the map:
								nextX -= degrees90;
								curX += degrees90;
							}
						}
						if (spansHorizon) {
							if (next_screen.y >= mapSizeFactorY) {
								nextY -= degrees90;
								curY += degrees90;
							} else {
								nextY += degrees90;
								curY -= degrees90;
							}
						}
						int workingIndex = indexRecords + 4;
						// Flushes the filled part of the buffer when four more floats would not
						// fit.
						if (workingIndex > pointBuffer.length) {
							canvas.drawLines(pointBuffer, 0, indexRecords, paint);
							indexRecords = 0;
						}
						pointBuffer[indexRecords++] = (float) (cur_screen.x);
						pointBuffer[indexRecords++] = (float) (cur_screen.y);
						pointBuffer[indexRecords++] = (float) (nextX);
						pointBuffer[indexRecords++] = (float) (nextY);
						// The second piece below starts from the shifted point beyond the opposite
						// edge.
						cur_screen.x = curX;
						cur_screen.y = curY;
					}
					int workingIndex = indexRecords + 4;
					if (workingIndex > pointBuffer.length) {
						canvas.drawLines(pointBuffer, 0, indexRecords, paint);
						indexRecords = 0;
					}
					pointBuffer[indexRecords++] = (float) (cur_screen.x);
					pointBuffer[indexRecords++] = (float) (cur_screen.y);
					pointBuffer[indexRecords++] = (float) (next_screen.x);
					pointBuffer[indexRecords++] = (float) (next_screen.y);
				}
				// cur_screen advances even for segments skipped as invisible, so the next segment
				// starts from the right point.
				cur_screen.x = next_screen.x;
				cur_screen.y = next_screen.y;
			}
		}
		// Draws the segments left over since the last flush.
		if (indexRecords > 0) {
			canvas.drawLines(pointBuffer, 0, indexRecords, paint);
		}
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent event, MapView mapView) {
		// Returns false, so taps on the route are not consumed.
		return false;
	}
}
