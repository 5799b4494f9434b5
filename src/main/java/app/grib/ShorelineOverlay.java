/*
 * Draws coastline polygons from an ESRI shapefile on top of an osmdroid map. The constructor
 * resolves the file from preferences, opens a ShapeFileReader and starts a ShorelineLoader task.
 * That task reads every polygon record in the background and turns each ring into a ShorelinePath
 * of latitude/longitude points. On each map draw the overlay first computes map-size and screen
 * values into shared fields, then has every ShorelinePath append its segments to the one shared
 * Path, which is stroked and rewound per ring. Loading and drawing touch the same list from
 * different threads, so a draw during loading can hit a ConcurrentModificationException, which is
 * logged and ends that frame's drawing.
 */
package app.grib;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.renrerix.SailGribApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.nocrala.tools.gis.data.esri.shapefile.ShapeFileReader;
import org.nocrala.tools.gis.data.esri.shapefile.ValidationPreferences;
import org.nocrala.tools.gis.data.esri.shapefile.exception.InvalidShapeFileException;
import org.nocrala.tools.gis.data.esri.shapefile.shape.AbstractShape;
import org.nocrala.tools.gis.data.esri.shapefile.shape.PointData;
import org.nocrala.tools.gis.data.esri.shapefile.shape.shapes.PolygonShape;
import org.osmdroid.views.MapView;

// Shoreline Overlay for OSMDroid
public class ShorelineOverlay
        extends org.osmdroid.views.overlay.Overlay
{
    public static final String TAG = "l1";
    public Context context;

    public DecimalFormat df;

    /**
     * The shapefile opened by the constructor, resolved under the external storage root.
     */
    public File file;
    // How many records have we read?
    public int recordCount = 0;

    public Paint paint;

    /**
     * Rings added by the loader, one ShorelinePath each. Draw does nothing while this is null, and
     * it stays null when the resolved name does not end in _clipped.shp.
     */
    public ArrayList<ShorelinePath> lines;
    public ShorelinePath currentLine;
    public org.osmdroid.util.GeoPoint currentPoint;
    public int ringSize = 0;
    public int pointIndex;
    public int ringIndex;
    /**
     * Stays null when opening fails; the loader treats null as nothing to read.
     */
    public ShapeFileReader shapeFileReader = null;
    public FileInputStream shapeFileStream;
    public AbstractShape shapeRecord = null;
    public PolygonShape polygonRecord = null;
    public PointData[] ringPoints;
    public WindowManager wm;
    public Display display;

    public Point pSize;
    /**
     * Per-frame values set by the overlay's draw before any ShorelinePath draws: pw is the display
     * width, pwOffset half the map size in pixels, pMidY a screen row for the vertical wrap test,
     * and pathLimit the longest jump still drawn as a line.
     */
    public int pw, pwOffset, pMidY, pathLimit;
    public int vw;
    public int vh;

    // preferences, flags and loaded filename
    public SharedPreferences prefs;
    /**
     * Read once in the constructor; draw rereads satellite_view itself each frame to pick the
     * colour.
     */
    public boolean showShoreline, satelliteView;

    /**
     * Path of the file handed to the loader, stored without the _clipped suffix.
     */
    public String loadedPath;

    /**
     * One Path shared by all rings: each ShorelinePath appends to it, and the overlay strokes and
     * rewinds it after each ring.
     */
    public final Path path = new Path();

    /**
     * Reused outputs of toPixelsFromProjected: scratchA carries the current point and scratchB
     * each next point.
     */
    public final Point scratchA = new Point(), scratchB = new Point();

    /**
     * Loading starts only when the resolved name ends in _clipped.shp, and only the matching file
     * without that suffix is opened.
     */
    public ShorelineOverlay(Context ctx)
    {
        super(ctx);
        context = ctx;

        wm = (WindowManager) SailGribApp.context.getSystemService(Context.WINDOW_SERVICE);
        display = wm.getDefaultDisplay();

        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        showShoreline = prefs.getBoolean("draw_shoreline", false);
        satelliteView = prefs.getBoolean("satellite_view", false);

        df = new DecimalFormat("########.00");

        String prefFileName = prefs.getString("shoreline_filename", "sailgrib/shapefile/GSHHS_l_L1_clipped.shp");

        // only show shoreline if the coastline should be shown
        // otherwise use the empty shapefile
        prefFileName = showShoreline ? prefFileName : "sailgrib/shapefile/empty_clipped.shp";

        // Are we using clipped data?
        if ((prefFileName.length() >= 12) &&
                prefFileName.substring(prefFileName.length() - 12).equalsIgnoreCase("_clipped" + ".shp"))
        {
            // Get filename without extension
            String[] strippedStrings = prefFileName.split("\\.");
            // For sailgrib/shapefile/GSHHS_l_L1_clipped.shp this gives
            // sailgrib/shapefile/GSHHS_l_L1_clipped, then sailgrib/shapefile/GSHHS_l_L1 once the
            // 8-character _clipped is cut, and finally .shp is added back.
            String filename = strippedStrings[0];

            // Strip off the last 8 characters, because they're always appended to clipped filenames.
            String untouchedFilename = filename.substring(0, filename.length() - 8);

            // Append the shapefile extension.
            prefFileName = untouchedFilename + ".shp";

            // loadedPath starts null, so a new overlay always opens its file here.
            if (!prefFileName.equals(loadedPath))
            {
                // Open FileInputStream to the file
                try
                {
                    file = new File(Environment.getExternalStorageDirectory(), prefFileName);
                    shapeFileStream = new FileInputStream(file);
                    ValidationPreferences options = new ValidationPreferences();
                    // Caps how many points one shape may hold under the reader's validation.
                    options.setMaxNumberOfPointsPerShape(30000);

                    shapeFileReader = new ShapeFileReader(shapeFileStream, options);
                }
                catch (IOException ioe)
                {
                    // On either failure shapeFileReader stays null, so the loader ends at once
                    // with an empty list and nothing is drawn.
                    Log.e(TAG, "IOException: " + ioe.getMessage(), ioe);
                }
                catch (InvalidShapeFileException ifile)
                {
                    Log.e(TAG, "InvalidShapeFileException: " + ifile.getMessage(), ifile);
                }

                currentLine = new ShorelinePath();
                lines = new ArrayList<ShorelinePath>();

                // Paint is set up even when opening failed, since draw strokes with it once lines
                // is non-null.
                paint = new Paint();
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(1);
                paint.setAntiAlias(true);
                // Initial colour only; draw sets it again each frame from the same preference.
                if (satelliteView)
                    paint.setColor(Color.rgb(255, 255, 255));
                else
                    paint.setColor(Color.rgb(32, 32, 32));

                // Runs off the UI thread and replaces lines with the list it fills, so rings can
                // appear over several frames.
                ShorelineLoader dlShoreline = new ShorelineLoader();
                dlShoreline.execute();

                loadedPath = prefFileName;
            }

        }
    }

    /**
     * Rebuilds every ring's screen path each frame from cached projected pixels. The shared fields
     * are filled first because ShorelinePath.draw reads pwOffset, pMidY, pw, vw and vh.
     */
    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow)
    {
        if (shadow || lines == null || !showShoreline)
            return;

        if (prefs.getBoolean("satellite_view", false))
        {
            // we are using the satellite view
            // set the paint color to white
            paint.setColor(Color.rgb(255, 255, 255));
        }
        else
        {
            // we are not using the satellite view
            // make sure the paint color is a dark gray
            paint.setColor(Color.rgb(32, 32, 32));
        }
        // Below zoom 6 nothing is drawn, though the colour is still updated first.
        if (mapView.getZoomLevel() < 6) return;

        final org.osmdroid.views.Projection pj = mapView.getProjection();
        vw = mapView.getWidth();
        vh = mapView.getHeight();

        path.rewind();

        // MapSize is the full world width in pixels at this zoom. With 256-pixel tiles at zoom 6
        // that is 16384, so pwOffset is 8192, the widest x gap a segment may span before it counts
        // as wrapping.
        pwOffset = microsoft.mappoint.TileSystem.MapSize(pj.getZoomLevel()) / 2;
        // Screen y of the Mercator pixel row at the full map size; ends on opposite sides of it
        // trigger a vertical shift in ShorelinePath.draw.
        pMidY = pj.toPixelsFromMercator(0, pwOffset * 2, null).y;

        pSize = new Point();
        display.getSize(pSize);
        // Display width, used to choose which way a wrapped segment is shifted.
        pw = pSize.x;

        try
        {
            // The path is stroked and cleared after each ring, so it only ever holds one ring.
            for (ShorelinePath line : lines)
            {
                line.draw(pj);
                canvas.drawPath(path, paint);

                path.rewind();
            }

        }
        catch (java.util.ConcurrentModificationException e)
        {
            // Raised when the loader adds rings during this loop; the remaining rings are skipped
            // for this frame and the next frame tries again.
            Log.e(TAG, "ConcurrentModificationException" + e);
        }
        catch (Exception e)
        {
            Log.e(TAG, "Exception" + e);
        }

    }


    /**
     * Reads the whole shapefile once into lines. Its finally closes the stream, so the reader
     * cannot be used after it ends.
     */
    public class ShorelineLoader extends AsyncTask<Void, Void, Void>
    {

        @Override
        protected Void doInBackground(Void... params)
        {

            lines = new ArrayList<ShorelinePath>();

            try
            {
                while (true)
                {

                    // A failed open leaves the reader null, ending the task with no rings.
                    if (shapeFileReader == null)
                    {
                        return null;
                    }
                    // Read the next record.
                    try
                    {

                        // next() yields null after the last record, which the check below turns
                        // into the end of loading.
                        shapeRecord = shapeFileReader.next();
                    }
                    catch (IOException ioe)
                    {
                        Log.e(TAG, "IOException: " + ioe.getMessage(), ioe);
                        return null;
                    }
                    catch (InvalidShapeFileException ifile)
                    {
                        Log.e(TAG, "InvalidShapeFileException: " + ifile.getMessage(), ifile);
                        return null;
                    }

                    // No more records.
                    if (shapeRecord == null)
                    {
                        return null;
                    }

                    // Counts every record read, polygon or not.
                    recordCount++;

                    // Only process Polygon records.
                    if (shapeRecord.getShapeType().toString().equals("POLYGON"))
                    {
                        // Retrieve the record as a polygon.
                        polygonRecord = (PolygonShape) shapeRecord;
                        if (polygonRecord == null) return null;

                        // Iterate through the rings (there could be more than one).
                        for (ringIndex = 0; ringIndex < polygonRecord.getNumberOfParts(); ringIndex++)
                        {

                            // Each part is one ring, and every ring becomes its own ShorelinePath.
                            ringPoints = polygonRecord.getPointsOfPart(ringIndex);
                            ringSize = ringPoints.length;

                            // Loop through the points of the ring.
                            ArrayList<org.osmdroid.util.GeoPoint> coordinates = new ArrayList<org.osmdroid.util.GeoPoint>(ringSize);
                            currentLine = new ShorelinePath();
                            // Stops one short, leaving out the closing point a shapefile ring
                            // repeats from its start; a 5-point ring keeps 4.
                            for (pointIndex = 0; pointIndex < ringSize - 1; pointIndex++)
                            {
                                // Y is latitude and X longitude, both stored as integer millionths
                                // of a degree, so 43.5 becomes 43500000 and fractions below that
                                // are truncated toward zero.
                                currentPoint = new org.osmdroid.util.GeoPoint((int) (ringPoints[pointIndex].getY() * 1E6),
                                        (int) (ringPoints[pointIndex].getX() * 1E6));
                                coordinates.add(currentPoint);
                            }

                            currentLine.setPoints(coordinates);
                            lines.add(currentLine);
                        }

                    }
                }

            }
            catch (NullPointerException e)
            {
                Log.e("Shoreline Overlay", "NullPointerException " + e);
                return null;
            }
            catch (Exception e)
            {
                Log.e("Shoreline Overlay", "Exception " + e);
                return null;
            }
            finally
            {
                // the file is read once: its stream is closed when the loading ends
                if (shapeFileStream != null)
                {
                    try
                    {
                        // Reached on every exit, including end of file and each error return.
                        shapeFileStream.close();
                    }
                    catch (IOException ioe)
                    {
                        Log.e(TAG, "IOException: " + ioe.getMessage(), ioe);
                    }
                }
            }
        }
    }

    /**
     * One shapefile ring: setPoints stores its latitude/longitude, the first draw overwrites those
     * same Points with zoom-independent projected pixels, and later frames turn them into screen
     * pixels.
     */
    public class ShorelinePath
    {
        /**
         * Latitude/longitude pairs in millionths, kept apart from points, which stop holding
         * coordinates after the first draw.
         */
        public int[][] coords = new int[0][2];
        public ArrayList<Point> points;
        /**
         * True once points hold projected pixels; cleared by setPoints.
         */
        public boolean projected = false;

        public ShorelinePath()
        {
            this.points = new ArrayList<Point>();
            this.projected = false;
        }

        /**
         * Appends the ring to the overlay's shared path and must run only after the overlay's draw
         * has set this frame's fields.
         */
        public void draw(final org.osmdroid.views.Projection pj)
        {

            final int N = this.points.size();
            // Fewer than two points cannot form a segment, so such rings add nothing.
            if (N < 2)
            {
                return;
            }

            if (!projected)
            {
                for (int i = 0; i < N; i++)
                {
                    final Point pt = this.points.get(i);
                    // Reads x as latitude and y as longitude and writes projected pixels back into
                    // the same Point, which is why this runs only once.
                    pj.toProjectedPixels(pt.x, pt.y, pt);
                }
                projected = true;
            }

            final Point screenCurrent = pj.toPixelsFromProjected(points.get(0), scratchA);

            //Start path
            path.moveTo(screenCurrent.x, screenCurrent.y);

            // The shorter screen side, or 500 before the view has a height.
            pathLimit = (vh == 0 ? 500 : Math.min(vh, vw));

            for (int i = 0; i < N; i++)
            {
                final Point screenPoint = pj.toPixelsFromProjected(points.get(i), scratchB);

                int distance1 = Math.abs(screenPoint.x - screenCurrent.x) + Math.abs(screenPoint.y - screenCurrent.y);
                // Points within one pixel (Manhattan distance) of the last kept point are skipped
                // and do not advance it; index 0 always lands here.
                if (distance1 > 1)
                {
                    int dx = Math.abs(screenPoint.x - screenCurrent.x);

                    // A jump wider than half the map, or one crossing the pMidY row, is taken as a
                    // segment wrapping across the map edge.
                    if (dx > pwOffset || ((screenPoint.y >= pMidY) != (screenCurrent.y >= pMidY)))
                    {
                        int x1 = screenCurrent.x;
                        int y1 = screenCurrent.y;
                        int x2 = screenPoint.x;
                        int y2 = screenPoint.y;
                        // Shift both ends by a full map size when the segment wraps around the map
                        if (Math.abs(x2 - x1) > pwOffset)
                        {
                            // Example: pwOffset 8192, current x 100, next x 16300, display width
                            // 1080. The next x is past 540, so x2 becomes -84 and x1 becomes
                            // 16484.
                            if (x2 < pw / 2)
                            {
                                x2 += 2 * pwOffset;
                                x1 -= 2 * pwOffset;
                            }
                            else
                            {
                                x2 -= 2 * pwOffset;
                                x1 += 2 * pwOffset;
                            }
                        }

                        // Same shift by one map size vertically when the ends lie on opposite
                        // sides of pMidY.
                        if ((screenPoint.y >= pMidY) != (screenCurrent.y >= pMidY))
                        {
                            if (screenPoint.y >= pMidY)
                            {
                                y2 -= 2 * pwOffset;
                                y1 += 2 * pwOffset;
                            }
                            else
                            {
                                y2 += 2 * pwOffset;
                                y1 -= 2 * pwOffset;
                            }
                        }
                        // Draws toward the shifted next point, then restarts from the shifted
                        // current point, so the line below leaves from the other side of the edge.
                        path.lineTo(x2, y2);
                        path.moveTo(x1, y1);
                    }
                    // Uses the unshifted ends, so any jump of at least pathLimit becomes a move
                    // and leaves a gap instead of a line across the screen.
                    if ((Math.abs(screenPoint.x - screenCurrent.x) + Math.abs(screenPoint.y - screenCurrent.y)) >= pathLimit)
                    {
                        path.moveTo(screenPoint.x, screenPoint.y);
                    }
                    else
                    {
                        path.lineTo(screenPoint.x, screenPoint.y);
                    }

                    // Only kept points advance the current position.
                    screenCurrent.x = screenPoint.x;
                    screenCurrent.y = screenPoint.y;

                }
            }

            // The end is joined back to the ring's first point, which makes up for the repeated
            // point left out when loading; a jump back is left undrawn, as in the loop.
            final Point screenStart = pj.toPixelsFromProjected(points.get(0), scratchB);
            if ((Math.abs(screenStart.x - screenCurrent.x) + Math.abs(screenStart.y - screenCurrent.y)) < pathLimit)
            {
                path.lineTo(screenStart.x, screenStart.y);
            }
        }

        /**
         * Replaces both stores and clears projected, so the next draw projects the new points.
         */
        public void setPoints(final List<org.osmdroid.util.GeoPoint> points)
        {
            int n = points.size();
            this.coords = new int[n][2];
            this.points = new ArrayList<Point>(n);
            int i = 0;
            for (final org.osmdroid.util.GeoPoint p : points)
            {
                this.coords[i][0] = p.getLatitudeE6();
                this.coords[i][1] = p.getLongitudeE6();
                // x holds latitude and y longitude, the order draw passes to toProjectedPixels.
                this.points.add(new Point(p.getLatitudeE6(), p.getLongitudeE6()));
                i++;
            }
            this.projected = false;
        }
    }

}
