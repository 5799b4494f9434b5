/*
 * Draws a latitude and longitude grid with text labels over an osmdroid map, rebuilding it on
 * every draw from the visible bounding box and zoom level. getGridStep gives the spacing in
 * degrees for a zoom level. draw aligns the first and last line of each axis to that spacing and
 * adds one Polyline plus one Marker label per line into a FolderOverlay. createLabel renders each
 * marker's title into its bitmap icon. The folder is kept in currentGrid so the next draw can
 * detach it before building its replacement.
 */
package app.grib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;

import com.renrerix.SailGribApp;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.regex.Pattern;

import org.osmdroid.views.MapView;

public class GraticuleOverlay
extends org.osmdroid.views.overlay.Overlay {
    public int gridColor = -16777216;
    public int labelColor = -1;
    public short labelSize = 24;
    public int labelOutlineColor = -16777216;
    public float lineWidth = 1.0f;
    /**
     * Multiplies every step getGridStep returns, so 2.0 doubles the spacing and roughly halves the
     * number of lines.
     */
    public float scale = 1.0f;
    public org.osmdroid.views.overlay.FolderOverlay currentGrid = null;
    public Context context;
    
    
    public GraticuleOverlay() {
        new DecimalFormat("#.#####");
        this.gridColor = -16777216;
        this.labelColor = -1;
        this.labelOutlineColor = -16777216;
        this.lineWidth = 1.0f;
        this.labelSize = 32;
        // createLabel reads display density and resources from this context, so
        // SailGribApp.context must be set before the first draw.
        this.context = SailGribApp.context;
    }
    
    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (shadow) return;
        if (!this.isEnabled()) return;
        
        // detach the overlays of the previous grid
        if (this.currentGrid != null) {
        	this.currentGrid.onDetach(mapView);
        }
        
        org.osmdroid.util.BoundingBox boundingBox = mapView.getBoundingBox();
        int zoom = mapView.getZoomLevel();
        
        // A fresh folder for each draw; it is stored in currentGrid at the end even when the zoom
        // check below skips every line and leaves it empty.
        org.osmdroid.views.overlay.FolderOverlay grid = new org.osmdroid.views.overlay.FolderOverlay();
        double stepLat, startLat, endLat;
        double stepLon, startLon, endLon;
        boolean crossingBorders;
        
        // Each variable holds the edge opposite its name: north is the southern latitude, south
        // the northern one, west the eastern longitude and east the western one, and every bound
        // below uses them as they stand.
        double north = boundingBox.getLatSouth();
        double west = boundingBox.getLonEast();
        double south = boundingBox.getLatNorth();
        double east = boundingBox.getLonWest();

        // Lines are built only from zoom 2 up and while the northern latitude is not below the
        // southern one.
        if (zoom >= 2 && !(south < north)) {
            
        	// True when the western edge is positive and the eastern negative, meaning the box
        	// spans the 180 meridian.
        	crossingBorders = (west < 0 && east > 0);
        	
            // Check the latitudes.
            stepLat = getGridStep(zoom); // degrees
            // Below zoom 10 each end walks whole steps in from a pole. Example at zoom 5 (step 3):
            // a southern edge of 40.2 floors to 40 and start goes -90, -87, … 39, 42, while a
            // northern edge of 50.7 ceils to 51 and end goes 90, 87, … 51. That gives lines at 42,
            // 45, 48 and 51.
            if (zoom < 10 ) {
            	// check bounds. if top or bottom would be over the limit then adjust the bounds
            	// borders at -90 and 90
            	startLat = -90;
            	while (startLat < Math.floor(north)){
            		startLat = startLat + getGridStep(zoom);
            	}
            	
            	endLat = 90;
            	while (endLat > Math.ceil(south)){
                	endLat = endLat - getGridStep(zoom);
                }
            	
            	if (startLat < -90) { startLat = -90; }
            	if (endLat > 90) { endLat = 90; }
            	
            } else {
            	// From zoom 10 each end starts at a pole, or at the equator when the view lies on
            	// one side of it, and is moved inward level by level from zoom 2, each finer step
            	// covering what the coarser one left.
            	startLat = -90;
            	endLat = 90;
            	
            	if (north > 0) {
            		startLat = 0;
            	}
            	if (south < 0) {
            		endLat = 0;
            	}
            	
            	// start from zoom level 2 and refine the bounds level by level
            	for(int i = 2; i <= zoom; i++) {
            		stepLat = getGridStep(i);
            		// Each level leaves start at most one of its steps below the southern edge.
            		// Example at zoom 10 with a southern edge of 45.37: step 15 moves 0 to 45,
            		// step 0.25 moves it to 45.25 and step 0.1 to 45.35. After the loop stepLat
            		// holds getGridStep(zoom).
            		while (startLat < (north-stepLat)){
                    	startLat = startLat + stepLat;
                    }
                	
                	while (endLat > (south+stepLat)){
                    	endLat = endLat - stepLat;
                    }
            	}
            }
            
            // draw the latitude lines
            for (double lat = startLat ; lat <= endLat ; lat += stepLat) {
                org.osmdroid.views.overlay.Polyline line = new org.osmdroid.views.overlay.Polyline();
                line.getPaint().setStrokeWidth(this.lineWidth);
                line.getPaint().setColor(this.gridColor);
                
                ArrayList<org.osmdroid.util.GeoPoint> points = new ArrayList<org.osmdroid.util.GeoPoint>();
                // The line runs from the eastern edge (west) to the western edge (east), across
                // the whole visible width.
                points.add(new org.osmdroid.util.GeoPoint(lat,west));
                points.add(new org.osmdroid.util.GeoPoint(lat,east));
                
                line.setPoints(points);
                grid.add(line);
                
                org.osmdroid.views.overlay.Marker label = new org.osmdroid.views.overlay.Marker(mapView);
                label.setTextLabelBackgroundColor(this.labelOutlineColor);
                label.setTextLabelFontSize(this.labelSize);
                label.setTextLabelForegroundColor(this.labelColor);

                if (mapView.getZoomLevel() <= 13) {
                	// degrees and whole minutes, e.g. 05°30'N
                	String degrees;
                	if (Math.abs(lat) < 10.0) {
                		degrees = "0" + (int) Math.floor(Math.abs(lat));
                	} else {
                		degrees = String.valueOf((int) Math.floor(Math.abs(lat)));
                	}
                	String minutes;
                	// Minutes are the fractional degree times 60, rounded, with a leading zero
                	// below 10; lat 5.5 gives 30.
                	if (Math.round((Math.abs(lat) - Math.floor(Math.abs(lat))) * 60.0) < 10) {
                		minutes = "0" + Math.round((Math.abs(lat) - Math.floor(Math.abs(lat))) * 60.0);
                	} else {
                		minutes = String.valueOf(Math.round((Math.abs(lat) - Math.floor(Math.abs(lat))) * 60.0));
                	}
                	// a minute rounded up to 60 carries into the degree
                	if (minutes.equals("60")) {
                		// Example: -12.999 floors to 12 and its fraction rounds to 60 minutes, so
                		// the label becomes 13°00'S.
                		int nextDegree = (int) Math.floor(Math.abs(lat)) + 1;
                		degrees = (nextDegree < 10 ? "0" : "") + nextDegree;
                		minutes = "00";
                	}
                	String text = degrees + "\u00b0" + minutes.substring(0, 2) + (lat >= 0.0 ? "'N" : "'S");
                	// Any text that is not two degree digits up to 90, the degree sign, two minute
                	// digits and N or S becomes 00°00'N.
                	if (!Pattern.compile("([0-8][0-9]|[9][0])\u00b0[0-9][0-9]'[NS]").matcher(text).matches()) {
                		text = "00\u00b000'N";
                	}
                	label.setTitle(text);
                } else {
                	label.setTitle(GeoMath.formatLatitudeDegMin(lat));
                }

                
                // The image is rendered from the label's title, so the text must be assigned first.
                label.setIcon(this.createLabel(label.getTitle()));
                label.setAnchor(0.5f, 0.5f);
                // Placed one step east of the western edge (east + stepLat), so the label sits
                // just inside the view.
                label.setPosition(new org.osmdroid.util.GeoPoint(lat, east + stepLat,0.0));
                grid.add(label);
            }
            /*
             * Check the longitudes.
             */
            stepLon = getGridStep(zoom);
            // Below zoom 10 start walks down from 180 to the first step at or below the floored
            // western edge. Example at zoom 5: an edge of -10.4 floors to -11, and start goes 180,
            // 177, … -9, -12.
            if (zoom < 10 ) {
            	startLon = 180;
            	while (startLon > Math.floor(east)){
            		startLon = startLon - getGridStep(zoom);
            	}
            	
            	double bound = -180;
            	while (bound < Math.ceil(west)){
                	bound = bound + getGridStep(zoom);
                }
            	// endLon is the ceiled eastern edge, not a grid value; the loop only uses it as an
            	// upper bound.
            	endLon = Math.ceil(west);
            	if (endLon > 180) { endLon = 180; }
            	if (startLon < -180) { startLon = -180; }
            } else {
            	// As with latitudes, each end starts at ±180 or the prime meridian and is refined
            	// from zoom 2 up, so start ends within one step of the western edge and end within
            	// one step of the eastern edge.
            	startLon = -180;
            	endLon = 180;
            	
            	if (east > 0) {
            		startLon = 0;
            	}
            	if (west < 0) {
            		endLon = 0;
            	}
            	
            	
            	// start from zoom level 2 and refine the bounds level by level
            	for(int i = 2; i <= zoom; i++) {
            		stepLon = getGridStep(i);
            		while (endLon > (west+stepLon)){
                    	endLon = endLon - stepLon;
                    }
            		while (startLon < (east-stepLon)){
            			startLon = startLon + stepLon;
                    }
            	}
            }
            

            // When the view spans the 180 meridian, start is above end and this loop draws
            // nothing; the block below supplies those lines.
            for (double lon = startLon ; lon <= endLon; lon += stepLon) {
                org.osmdroid.views.overlay.Polyline line = new org.osmdroid.views.overlay.Polyline();
                line.getPaint().setStrokeWidth(this.lineWidth);
                line.getPaint().setColor(this.gridColor);
                
                ArrayList<org.osmdroid.util.GeoPoint> points = new ArrayList<org.osmdroid.util.GeoPoint>();
                points.add(new org.osmdroid.util.GeoPoint(south,lon));
                points.add(new org.osmdroid.util.GeoPoint(north,lon));
                
                line.setPoints(points);
                grid.add(line);
                
                org.osmdroid.views.overlay.Marker label = new org.osmdroid.views.overlay.Marker(mapView);
                label.setTextLabelBackgroundColor(this.labelOutlineColor);
                label.setTextLabelFontSize(this.labelSize);
                label.setTextLabelForegroundColor(this.labelColor);
                // Turned a quarter so the label reads along its vertical line.
                label.setRotation(-90.0F);
                if (mapView.getZoomLevel() <= 13 ) {
                	label.setTitle(GeoMath.formatLongitudeDegWholeMin(lon));
                } else {
                	label.setTitle(GeoMath.formatLongitudeDegMin(lon));	
                }
                
                label.setIcon(this.createLabel(label.getTitle()));
                label.setAnchor(0.5f, 0.5f);
                // One step north of the southern edge, so longitude labels run along the bottom of
                // the view.
                label.setPosition(new org.osmdroid.util.GeoPoint(north + stepLat,lon,0.0));
                grid.add(label);
            }
            
            
            // the view crosses the 180 meridian
  			if(crossingBorders) {
  				// draw lines
		    	for (double lon = startLon ; lon <= 180; lon += stepLon) {
		            // First run: lines from start up to and including 180, without labels.
		            org.osmdroid.views.overlay.Polyline line = new org.osmdroid.views.overlay.Polyline();
		            line.getPaint().setStrokeWidth(this.lineWidth);
		            line.getPaint().setColor(this.gridColor);
		            
		            ArrayList<org.osmdroid.util.GeoPoint> points = new ArrayList<org.osmdroid.util.GeoPoint>();
		            points.add(new org.osmdroid.util.GeoPoint(south,lon));
		            points.add(new org.osmdroid.util.GeoPoint(north,lon));
		            line.setPoints(points);
		            grid.add(line);
		        }		            		    	
		    	
		    	// Second run: lines and labels from -180 up to endLon.
		    	for (double lon = -180 ; lon <= endLon; lon += stepLon) {
		            org.osmdroid.views.overlay.Polyline line = new org.osmdroid.views.overlay.Polyline();
		            line.getPaint().setStrokeWidth(this.lineWidth);
		            line.getPaint().setColor(this.gridColor);
		            
		            ArrayList<org.osmdroid.util.GeoPoint> points = new ArrayList<org.osmdroid.util.GeoPoint>();
		            points.add(new org.osmdroid.util.GeoPoint(south, lon));
		            points.add(new org.osmdroid.util.GeoPoint(north, lon));
		            
		            line.setPoints(points);
		            grid.add(line);
		            
		            org.osmdroid.views.overlay.Marker label = new org.osmdroid.views.overlay.Marker(mapView);
		            label.setTextLabelBackgroundColor(this.labelOutlineColor);
		            label.setTextLabelFontSize(this.labelSize);
		            label.setTextLabelForegroundColor(this.labelColor);
		            label.setRotation(-90.0F);
		            
		            if (mapView.getZoomLevel() <= 13 ) {
		            	label.setTitle(GeoMath.formatLongitudeDegWholeMin(lon));
		            } else {
		            	label.setTitle(GeoMath.formatLongitudeDegMin(lon));	
		            }
		            
		            label.setIcon(this.createLabel(label.getTitle()));
		            label.setAnchor(0.5f, 0.5f);
		            label.setPosition(new org.osmdroid.util.GeoPoint(north + stepLon,lon,0.0));
		            grid.add(label);
		        }	
		    	
		    	// Now we need the labels on the opposite side. third loop.
		    	for (double lon = startLon ; lon < 180; lon += stepLon) {
		            // Labels for the first run's lines; it stops before 180 because that meridian
		            // is the same line as -180, already labelled in the second run.
		            org.osmdroid.views.overlay.Marker label = new org.osmdroid.views.overlay.Marker(mapView);
		            label.setTextLabelBackgroundColor(this.labelOutlineColor);
		            label.setTextLabelFontSize(this.labelSize);
		            label.setTextLabelForegroundColor(this.labelColor);
		            label.setRotation(-90.0F);
		            
		            if (mapView.getZoomLevel() <= 13 ) {
		            	label.setTitle(GeoMath.formatLongitudeDegWholeMin(lon));
		            } else {
		            	label.setTitle(GeoMath.formatLongitudeDegMin(lon));	
		            }
		            
		            label.setIcon(this.createLabel(label.getTitle()));
		            label.setAnchor(0.5f, 0.5f);
		            label.setPosition(new org.osmdroid.util.GeoPoint(north + stepLon,lon,0.0));
		            grid.add(label);
		        }	
			}
            
        }
        this.currentGrid = grid;
        if (!shadow) {
        	grid.draw(canvas, mapView, false);
        }
    }
    
    /**
     * Returns the spacing in degrees times scale: 30 at zoom 0 and 1, 1 at zoom 7, then halving
     * each level from 0.1 at zoom 10. Zooms above 21, and negative ones, take the default.
     * Example: zoom 7 with scale 2 gives 2 degrees.
     */
    public double getGridStep(int zoomLevel) {
        double d = 30.0;
        switch (zoomLevel) {
            case 0:
            case 1: {
                d = 30.0;
                break;
            }
            case 2: {
                d = 15.0;
                break;
            }
            case 3: {
                d = 9.0;
                break;
            }
            case 4: {
                d = 6.0;
                break;
            }
            case 5: {
                d = 3.0;
                break;
            }
            case 6: {
                d = 2.0;
                break;
            }
            case 7: {
                d = 1.0;
                break;
            }
            case 8: {
                d = 0.5;
                break;
            }
            case 9: {
                d = 0.25;
                break;
            }
            case 10: {
                d = 0.1;
                break;
            }
            case 11: {
                d = 0.05;
                break;
            }
            case 12: {
                d = 0.025;
                break;
            }
            case 13: {
                d = 0.0125;
                break;
            }
            case 14: {
                d = 0.00625;
                break;
            }
            case 15: {
                d = 0.003125;
                break;
            }
            case 16: {
                d = 0.00156250;
                break;
            }
            case 17: {
                d = 0.00078125;
                break;
            }
            case 18: {
                d = 0.000390625;
                break;
            }
            case 19: {
                d = 0.0001953125;
                break;
            }
            case 20: {
                d = 0.00009765625;
                break;
            }
            case 21: {
                d = 0.000048828125;
                break;
            }
            default: {
                d = 0.0000244140625;
                break;
            }
        }
        return d * this.scale;
    }
    
    /**
     * Renders labelText in bold black on white at 15 dp, which is 30 px at density 2.0, in a
     * bitmap as wide as the measured text and as tall as ascent plus descent, each rounded to
     * whole pixels.
     */
    public BitmapDrawable createLabel(String labelText) {
        // 15 dp font size
        int textHeight = (int) (this.context.getResources().getDisplayMetrics().density * 15.0f);
        
        //Create and draw bitmap
        Paint backgroundPaint = new Paint();
        backgroundPaint.setColor(Color.WHITE);
        
        Paint textPaint = new Paint();
        textPaint.setTextSize(textHeight);
        textPaint.setColor(Color.BLACK);
        textPaint.setAntiAlias(true);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextAlign(Paint.Align.LEFT);
        
        // An empty labelText measures 0 wide, and Bitmap.createBitmap rejects a zero width with an
        // IllegalArgumentException.
        int imageWidth = (int)(textPaint.measureText(labelText) + 0.5f); // round
        float baseline = (int)(-textPaint.ascent() + 0.5f); // round
        int imageHeight = (int)(textPaint.descent() + baseline + 0.5f); // round
        
        Bitmap bitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawPaint(backgroundPaint);
        // Drawing at y = baseline, the negated ascent, puts the tallest glyphs at the top edge and
        // leaves the descent below.
        canvas.drawText(labelText, 0, baseline, textPaint);
        BitmapDrawable d = new BitmapDrawable(this.context.getResources(), bitmap);
        
        return d;
    }
}
