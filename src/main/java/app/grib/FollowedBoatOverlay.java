/*
 * Draws each boat in boats on every frame: its icon turned to its heading, optional name and speed
 * labels, and a dashed heading line. For boats marked visible it also draws a dashed line through
 * their groups points in the boat's style color. Display preferences are read on every draw, so
 * changes show at the next redraw. A tap on an item moves one shared transparent marker there and
 * opens a FollowedBoatBubble on it. Opening the bubble flips the matching boat's visible flag and
 * rebuilds dailyOverlay from boats, so dailyOverlay must be assigned before any bubble opens.
 */
package app.grib;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.race.BoatMarker;
import app.race.BoatTrackPoint;



import com.renrerix.R;
import com.renrerix.SailGribApp;

import java.util.ArrayList;

import org.osmdroid.api.IMapView;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.ItemizedOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.infowindow.MarkerInfoWindow;

public class FollowedBoatOverlay extends ItemizedOverlay<OverlayItem> {
	public static final String TAG = "l";

	public SharedPreferences prefs;
	public final Paint paint = new Paint();
	public final Bitmap boatIcon;

	public Paint linePaint;

	public Paint routePaint;



	public MapView mapView;

	public Context context;

	/**
	 * Icon centre, used as the rotation pivot; a 40-pixel-wide icon gives 40 / 2 - 0.5 = 19.5.
	 */
	public final float iconOffsetX;

	public final float iconOffsetY;

	/**
	 * Backs createItem and size; populate in draw builds the base class's item copy from this
	 * list.
	 */
	public ArrayList<OverlayItem> items = new ArrayList<OverlayItem>();

	public final Matrix matrix = new Matrix();
	/**
	 * Filled each frame from the canvas matrix, so the icon can be drawn at a fixed pixel size
	 * however the canvas is scaled.
	 */
	public final float[] matrixValues = new float[9];
	public final Matrix rotationMatrix = new Matrix();

	/**
	 * boatPoint, screenPoint, screenPoint2 and trackPoint are scratch objects reused for every
	 * boat, so their values only hold within one pass of the loop.
	 */
	public GeoPoint boatPoint = new GeoPoint(0,0);

	public Point screenPoint = new Point();
	public Point screenPoint2 = new Point();
	public GeoPoint trackPoint = new GeoPoint(0,0);

	public int textHeight;

	public Paint textPaint;

	public Paint labelBackgroundPaint;

	public ArrayList<BoatMarker> boats;

	public Bitmap currentIcon;


	public Drawable followedIcon;

	public Marker followedMarker;

	public DailyTrackOverlay dailyOverlay;

	public FollowedBoatOverlay(Activity activity, MapView mapView, Drawable defaultIcon) {
		super(defaultIcon);
		this.mapView = mapView;
		this.context = SailGribApp.context;
		this.prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
		// init icons
		final Bitmap bitmap = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.ais_class_b_blue);
		boatIcon  = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.ais_class_b_blue);

		iconOffsetX = boatIcon.getWidth() / 2 - 0.5f;
		iconOffsetY = boatIcon.getHeight() / 2 - 0.5f;

		linePaint = new Paint();
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeWidth(2);
		linePaint.setAntiAlias(true);
		linePaint.setColor(Color.rgb(0,142, 16));
		linePaint.setPathEffect(new DashPathEffect(new float[]{10, 5,5,5},3));

		routePaint = new Paint();
		routePaint.setStyle(Paint.Style.STROKE);
		routePaint.setStrokeWidth(4);
		routePaint.setAntiAlias(true);
		// draw overwrites this color with each boat's style color before drawing that boat's
		// track.
		routePaint.setPathEffect(new DashPathEffect(new float[]{5, 5,10,5},0));
		routePaint.setColor(Color.DKGRAY);

		// 12 scaled by screen density, e.g. 24 pixels at density 2; textHeight truncates it and
		// serves as both text size and label line height.
		final float textSize = 12 * this.context.getResources().getDisplayMetrics().density;
		textHeight = (int) textSize;

		textPaint = new Paint();
		textPaint.setTypeface(Typeface.DEFAULT);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setStrokeWidth(2);
		textPaint.setAntiAlias(true);
		textPaint.setTextSize(textHeight);
		textPaint.setColor(Color.DKGRAY);


		labelBackgroundPaint = new Paint();
		labelBackgroundPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		labelBackgroundPaint.setStrokeWidth(2);
		labelBackgroundPaint.setAntiAlias(true);
		labelBackgroundPaint.setStrokeJoin(Paint.Join.ROUND);
		labelBackgroundPaint.setStrokeCap(Paint.Cap.ROUND);
		labelBackgroundPaint.setPathEffect(new CornerPathEffect(8));
		labelBackgroundPaint.setColor(Color.rgb(255,255,255));
		labelBackgroundPaint.setAlpha(200);

		followedIcon = context.getResources().getDrawable(R.drawable.ic_boat_followed_40);
		followedMarker = new Marker(mapView);
		followedMarker.setAnchor(0.5f, 0.5f);
		//create empty guide image for markers
		Drawable markerDrawable = this.context.getResources().getDrawable(R.drawable.ais_transparent);
		followedMarker.setIcon(markerDrawable);
		followedMarker.setPosition(new GeoPoint(0,0,0));
		followedMarker.setTitle("");
		mapView.getOverlays().add(followedMarker);

	}


	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow) {
			return;
		}
		// the base class hit-tests its own copy of the items, taken here before any tap
		populate();

		if(!prefs.getBoolean("display_followed_players", true)) return;
		if(boats == null) return;
		// Below zoom 2 nothing is drawn; labels need zoom 6 or more.
		if(this.mapView.getZoomLevel() < 2) return;
		boolean display_boat_label = prefs.getBoolean("followed_players_display_boat_name", true);
		boolean display_speed_label = prefs.getBoolean("followed_players_display_boat_speed", true);

		final Path path = new Path();

		final Projection projection = mapView.getProjection();
		canvas.getMatrix(matrix);
		matrix.getValues(matrixValues);
		// Half the world width in pixels at this zoom; a larger x jump between neighbouring track
		// points is treated as a wrap.
		int mapWidth = microsoft.mappoint.TileSystem.MapSize(mapView.getProjection().getZoomLevel());
		int wrapWidth = mapWidth/2;

		for(BoatMarker boat : boats) {

			boatPoint.setLatitude(boat.position.lat);
			boatPoint.setLongitude(boat.position.lon);
			projection.toPixels(boatPoint, screenPoint);

			// Calculate a matrix which rotates the icon
			rotationMatrix.setRotate((float)GeoMath.normalizeDegrees360(boat.heading - 45), iconOffsetX, iconOffsetY);
			// The rotation is heading minus 45 degrees about the icon centre, so heading 45 leaves
			// the bitmap as drawn and heading 30 gives 345. This translate moves the centre to the
			// origin, the scale cancels the canvas scale, and the last translate puts the centre
			// on the boat's pixel.
			rotationMatrix.postTranslate(-iconOffsetX, -iconOffsetY);
			rotationMatrix.postScale(1f/matrixValues[Matrix.MSCALE_X], 1f/matrixValues[Matrix.MSCALE_Y]);
			rotationMatrix.postTranslate(screenPoint.x, screenPoint.y);

			
			// The pivot comes from boatIcon, so the centring is exact only when boat.icon has
			// boatIcon's size.
			currentIcon = boat.icon;

			// Draw the image at the transformed position

			canvas.drawBitmap(currentIcon, rotationMatrix, paint);
			
			if(display_boat_label && this.mapView.getZoomLevel() >= 6) {

				projection.toPixels(boatPoint, screenPoint);


				// At most the first 20 characters, trimmed.
				final String aStr = boat.label.substring(0,Math.min(boat.label.length(), 20)).trim();
				float textwidth = textPaint.measureText(aStr);

				int labelX = screenPoint.x;
				// Baseline 40 pixels below the boat. The box spans from 1 pixel left of the text
				// to 1 pixel past its width, and from textHeight + 1 above the baseline to 1 below
				// it.
				int labelY = screenPoint.y + 40;


				path.rewind();
				path.setFillType(Path.FillType.EVEN_ODD);
				path.moveTo(labelX-1, labelY-textHeight-1);
				path.lineTo(labelX + textwidth + 1, labelY-textHeight-1);
				path.lineTo(labelX + textwidth + 1, labelY-textHeight+1 + textHeight);
				path.lineTo(labelX-1, labelY-textHeight+1 + textHeight);
				path.close();
				canvas.drawPath(path, labelBackgroundPaint);

				canvas.drawText(aStr, labelX, labelY, textPaint);
			}

			if(display_speed_label && this.mapView.getZoomLevel() >= 6 && boat.speed > 0) {

				projection.toPixels(boatPoint, screenPoint);

				// Grouped, one decimal, default locale: 1234.56 prints as 1,234.6 in an English
				// locale. Zero or negative speeds get no label.
				final String aStr = String.format("%1$,.1f", boat.speed).trim();

				int labelX = screenPoint.x;
				int labelY = screenPoint.y + 40;
				// When names are enabled, the speed sits one text line plus 2 pixels below the
				// name.
				if(display_boat_label)
					labelY+=textHeight+2;

				float textwidth = textPaint.measureText(aStr);

				path.rewind();
				path.setFillType(Path.FillType.EVEN_ODD);
				path.moveTo(labelX-1, labelY-textHeight-1);
				path.lineTo(labelX + textwidth + 1, labelY-textHeight-1);
				path.lineTo(labelX + textwidth + 1, labelY-textHeight+1 + textHeight);
				path.lineTo(labelX-1, labelY-textHeight+1 + textHeight);
				path.close();
				canvas.drawPath(path, labelBackgroundPaint);

				canvas.drawText(aStr, labelX, labelY, textPaint);
			}

			// The heading line runs along the heading for a distance numerically equal to
			// boat.speed, in whatever units GeoMath.rhumbDestination takes. screenPoint still
			// holds the boat's pixel here.
			double dist30min = boat.speed;
			double[] destPos = GeoMath.rhumbDestination(boat.position.lat, boat.position.lon, boat.heading, dist30min);
			trackPoint.setLatitude(destPos[0]);
			trackPoint.setLongitude(destPos[1]);
			projection.toPixels(trackPoint, screenPoint2);
			canvas.drawLine(screenPoint.x, screenPoint.y, screenPoint2.x, screenPoint2.y, linePaint );


			// display track


			ArrayList<BoatTrackPoint> pts = boat.groups;
			if(pts == null) {
				continue;
			}
			// These checks come after the icon, labels and heading line, so a hidden or short
			// track removes only the track line.
			if(!boat.visible) continue;

			int ptsSize = pts.size();
			// Unlike the daily markers, two points are enough to draw a track.
			if(ptsSize < 2) {
				continue;
			}

			boatPoint.setLatitude(pts.get(ptsSize-1).lat);
			boatPoint.setLongitude(pts.get(ptsSize-1).lon);
			projection.toPixels(boatPoint, screenPoint);
			final Path weatherPath = new Path();
			weatherPath.moveTo(screenPoint.x, screenPoint.y);

			// Walks from the last point back to the first; boatPoint and screenPoint carry the
			// previous point's position into each step.
			for(int i=ptsSize-2; i >=0; i--) {

				trackPoint.setLatitude(pts.get(i).lat);
				trackPoint.setLongitude(pts.get(i).lon);
				projection.toPixels(trackPoint, screenPoint2);
				double dist = GeoMath.haversineNm(boatPoint.getLatitude(), boatPoint.getLongitude(), trackPoint.getLatitude(), trackPoint.getLongitude());
				// break the path on jumps over 1000 (date line issue)
				if(dist > 1000) {
					weatherPath.moveTo(screenPoint2.x, screenPoint2.y);
				}
				else {
					int distance = Math.abs(screenPoint2.x-screenPoint.x);
					if(distance>wrapWidth) {
						weatherPath.moveTo(screenPoint2.x, screenPoint2.y);
					}
					else {
						weatherPath.lineTo(screenPoint2.x, screenPoint2.y);
					}
				}
				boatPoint.setLatitude(trackPoint.getLatitude());
				boatPoint.setLongitude(trackPoint.getLongitude());
				screenPoint.x = screenPoint2.x;
				screenPoint.y = screenPoint2.y;
			}
			// routePaint is shared by all boats, so its color is set just before each boat's path
			// is drawn.
			routePaint.setColor(Color.parseColor(boat.boat.style.color));
			canvas.drawPath(weatherPath, routePaint);
			




		}
	}

	@Override
	public boolean onTap(int index) {

		// Every branch returns true, so the tap counts as handled even when display is off and
		// nothing opens.
		if(!prefs.getBoolean("display_followed_players", true)) return true;
		if(index < items.size()) {


			OverlayItem item = items.get(index);

			if(mapView.getZoomLevel() >= 2) {
				GeoPoint geopoint = (GeoPoint) item.getPoint();
				// Only latitude and longitude are copied, into a fresh point with altitude 0.
				GeoPoint point = new GeoPoint(geopoint.getLatitude(), geopoint.getLongitude(), 0.0);
				followedMarker.setPosition(point);
				followedMarker.setTitle(item.getTitle());
				followedMarker.setSnippet(item.getSnippet());

				FollowedBoatBubble bubble =  new FollowedBoatBubble(R.layout.followed_boat_bubble_layout, this.mapView, item.getTitle(), item.getSnippet(), point);

				// Marker.setInfoWindow closes the previous bubble unless it is the shared marker default window.
				followedMarker.setInfoWindow(bubble);
				followedMarker.showInfoWindow();


			}
		}
		else {
			Log.d(TAG, "overlayItemList size issue" +": "
					+ "Size " + items.size()
					+ "Index: " + index);
		}
		return true;
	}

	@Override
	public boolean onSnapToItem(int x, int y, Point snapPoint, IMapView mapView) {
		return false;
	}

	@Override
	public OverlayItem createItem(int i) {
		return items.get(i);
	}


	@Override
	public int size() {
		return items.size();
	}

	/**
	 * Inner class, so it reads the outer prefs, boats and dailyOverlay at the moment it opens.
	 */
	public class FollowedBoatBubble extends MarkerInfoWindow  {

		public String name;

		public String description;

		public GeoPoint position;

		public FollowedBoatBubble(int layoutResId,MapView mapView, String name, String description, GeoPoint position) {
			super(layoutResId, mapView);
			this.name = name;
			this.description = description;
			this.position = position;
		}

		/**
		 * Every opening flips the visible flag of the first boat whose label matches name,
		 * ignoring case, so tapping the same boat twice hides and then shows its track.
		 */
		@Override public void onOpen(Object item) {
			LinearLayout layout = mView.findViewById(R.id.bubble_layout);
			Button btnRunRouting = mView.findViewById(R.id.but_run_wr);
			TextView title = mView.findViewById(R.id.bubble_title);
			TextView descriptionView = mView.findViewById(R.id.bubble_description);
			title.setText(name);
			descriptionView.setText(description);
			// only for premium
			if(prefs.getBoolean("isPremium", false) && prefs.getBoolean("bCompass", false)) {
				btnRunRouting.setVisibility(View.VISIBLE);
			}
			else {
				btnRunRouting.setVisibility(View.GONE);
			}
			
			// add / remove boat routes
			if(boats != null) {
				for(BoatMarker boat : boats) {
					if(boat.label.equalsIgnoreCase(name)) {
						if(boat.visible) {
							boat.visible= false;
						}
						else {
							boat.visible = true;
						}
						break;
					}
				}
			}


			// The empty listener makes the layout clickable, so taps on the bubble body are taken
			// by it and do nothing.
			layout.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
			}}); 
			btnRunRouting.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {		
					Log.d(TAG, "btnRunRouting - Run a routing ");
					// Saves the position as floats, the name and two routing flags; commit writes
					// synchronously before the bubble closes.
					final SharedPreferences.Editor edit = prefs.edit();
					edit.putFloat("followed_boat_latitude", (float)position.getLatitude());
					edit.putFloat("followed_boat_longitude", (float)position.getLongitude());
					edit.putString("followed_boat_name", name);
					edit.putBoolean("followed_boat_routing", true);
					edit.putBoolean("run_weather_routing", true);
					edit.commit();
					

					onClose();

				}
			});
			// Rebuilds the daily markers to match the visibility just toggled.
			dailyOverlay.updateTracks(boats);
		}


		@Override
		public void onClose() {
			// mIsVisible is cleared before the view is detached, so the nested onClose call
			// returns at once and a second close does nothing.
			if(mIsVisible) {
				mIsVisible = false;

				((ViewGroup)mView.getParent()).removeView(mView);
				this.onClose();
			}
		}

	}

}
