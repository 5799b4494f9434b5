/*
 * Draws a text box in the top-left corner of the map summarizing an isochrone routing session: its
 * start time, then either end time and duration or the latest isochrone time and remaining
 * distance. The constructor reads display and format settings once from preferences and the device
 * locale and builds the paints and date formatter. draw rebuilds the text from the session on
 * every frame and sizes the box to it, so preference changes apply only to a new instance.
 */
package app.renlefen.overlay;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.preference.PreferenceManager;

import com.renrerix.R;

import app.renlefen.IsochroneSession;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

public class RouteInfoOverlay extends Overlay {
    public Context context;
    public long endTime;
    /**
     * Value of the font_size_int preference: 0 gives 12, 2 gives 21 and any other value 17
     * density-scaled pixels per line.
     */
    public int fontSizeIndex;
    public IsochroneSession route;
    public SharedPreferences prefs;
    public boolean satelliteView;
    public Path path;
    public Paint textPaint;
    public Paint borderPaint;
    public Paint boxPaint;
    public float density;
    public int boxLeft = 0;
    /**
     * Baseline of the next text line; draw sets it from the corner and advances it once per drawn
     * line.
     */
    public int boxTop = 0;
    /**
     * Widest line measured so far; draw never resets it, so the box can only widen from frame to
     * frame.
     */
    public float textWidth;
    public GeoPoint mapCenter;
    public Projection projection;
    public int screenX;
    public int screenY;
    public Point screenPoint;
    /**
     * Number of lines counted into the box height, reset at the start of each draw.
     */
    public int lineCount;
    public String infoText;
    public String timeText;
    public int lineHeight;
    public int paddingX;
    public int paddingY;
    public List<String> languageCodes;
    public String language;
    public DateTimeFormatter dateFormatter;
    public boolean useGmt;
    public long firstTime;
    public long isochroneTime;

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (!shadow) {
            this.projection = mapView.getProjection();
            this.lineCount = 0;
            this.mapCenter = (GeoPoint) mapView.getMapCenter();
            this.screenPoint = this.projection.toPixels(this.mapCenter, (Point) null);
            this.screenX = this.screenPoint.x;
            this.screenY = this.screenPoint.y;
            // The map center's pixel position minus half the view size is the view's top-left
            // corner in projection pixels, so the box stays in that corner as the map pans.
            int width = (this.screenX - (mapView.getWidth() / 2)) + this.paddingX;
            int height = (this.screenY - (mapView.getHeight() / 2)) + this.paddingY;
            this.boxLeft = width;
            // The first baseline sits one line below the padded corner, so the box's top edge
            // lies on that corner.
            this.boxTop = height + this.lineHeight + 2;
            this.infoText = "";
            this.firstTime = this.route.startTime;
            this.endTime = this.route.getEndTime();
            // Holds the same end time, shown under the isochrone label when the route is
            // unfinished.
            this.isochroneTime = this.route.getEndTime();
            this.timeText = this.context.getString(R.string.weatherrouting_show_route_start_time) + this.dateFormatter.print(this.firstTime);
            this.textWidth = Math.max(this.textPaint.measureText(this.timeText), this.textWidth);
            this.infoText = this.infoText + this.timeText + "\n";
            this.lineCount++;
            // A best node closer than 0.01 to the end counts as finished and shows end time and
            // duration. A value of exactly 0.01 passes neither test, so only the start and
            // isochrone lines appear.
            double distanceToFinish = this.route.getBestNode().distanceToEnd;
            String durationText = "";
            if (distanceToFinish < 0.01d) {
                this.timeText = this.context.getString(R.string.weatherrouting_show_route_end_time) + this.dateFormatter.print(this.endTime);
                this.textWidth = Math.max(this.textPaint.measureText(this.timeText), this.textWidth);
                this.infoText = this.infoText + this.timeText + "\n";
                this.lineCount++;
                StringBuilder builder = new StringBuilder()
                        .append(this.context.getString(R.string.weatherrouting_show_route_duration));
                // Route duration in days, hours and minutes, rounded to the nearest minute
                long duration = this.endTime - this.firstTime;
                long days = duration / 24 / 3600 / 1000;
                long hours = duration / 3600 / 1000 - days * 24;
                // Adding 29999 ms rounds to the nearest minute. For 1 d 23 h 59 min 40 s
                // (172,780,000 ms) this gives days 1, hours 23, minutes 60, and the carries below
                // turn it into 2 days, 0 hours, 0 minutes.
                long minutes = (duration + 29999) / 60 / 1000 - hours * 60 - 1440 * days;
                if (minutes == 60) {
                    hours++;
                    minutes = 0;
                }
                if (hours == 24) {
                    days++;
                    hours = 0;
                }
                // A count of 1 takes the singular string and larger counts the plural; zero units
                // are left out, so a duration under 30 s shows only the label.
                if (days > 0 && days < 2) {
                    durationText = "" + days + this.context.getString(R.string.weatherrouting_show_route_day);
                } else if (days > 0 && days > 1) {
                    durationText = "" + days + this.context.getString(R.string.weatherrouting_show_route_days);
                }
                if (hours > 0 && hours < 2) {
                    durationText = durationText + hours + this.context.getString(R.string.weatherrouting_show_route_hour);
                } else if (hours > 0 && hours > 1) {
                    durationText = durationText + hours + this.context.getString(R.string.weatherrouting_show_route_hours);
                }
                if (minutes > 0 && minutes < 2) {
                    durationText = durationText + minutes + this.context.getString(R.string.weatherrouting_show_route_minute);
                } else if (minutes > 0 && minutes > 1) {
                    durationText = durationText + minutes + this.context.getString(R.string.weatherrouting_show_route_minutes);
                }
                this.timeText = builder.append(durationText).toString();
                this.textWidth = Math.max(this.textPaint.measureText(this.timeText), this.textWidth);
                this.infoText = this.infoText + this.timeText + "\n";
            } else {
                this.timeText = this.context.getString(R.string.weatherrouting_show_route_renlefen_time) + this.dateFormatter.print(this.isochroneTime);
                this.textWidth = Math.max(this.textPaint.measureText(this.timeText), this.textWidth);
                this.infoText = this.infoText + this.timeText + "\n";
            }
            // Counts the duration line in the finished case or the isochrone-time line in the
            // unfinished one.
            this.lineCount++;
            if (distanceToFinish > 0.01d) {
                // %.0f rounds the distance to a whole number, formatted in the default locale.
                this.timeText = this.context.getString(R.string.weatherrouting_show_route_renlefen_dist_to_finish)
                        + String.format("%.0f", new Object[]{Double.valueOf(distanceToFinish)})
                        + this.context.getString(R.string.weatherrouting_show_route_NM);
                this.textWidth = Math.max(this.textPaint.measureText(this.timeText), this.textWidth);
                this.infoText = this.infoText + this.timeText + "\n";
                this.lineCount++;
            }
            this.path.rewind();
            this.path.setFillType(Path.FillType.EVEN_ODD);
            // The box runs from lineHeight + 2 above the first baseline down lineCount rows of
            // lineHeight + 3, one pixel wider than the text each side. Drawn rows advance
            // lineHeight + 2: with lineHeight 51 and 3 lines the box spans boxTop-53 to boxTop+111
            // and the last baseline is boxTop+106.
            this.path.moveTo((float) (this.boxLeft - 1), (float) (this.boxTop - this.lineHeight - 2));
            this.path.lineTo(((float) this.boxLeft) + this.textWidth + 1.0f, (float) (this.boxTop - this.lineHeight - 2));
            this.path.lineTo(((float) this.boxLeft) + this.textWidth + 1.0f, (float) ((this.boxTop - this.lineHeight) + ((this.lineHeight + 3) * this.lineCount)));
            this.path.lineTo((float) (this.boxLeft - 1), (float) ((this.boxTop - this.lineHeight) + ((this.lineHeight + 3) * this.lineCount)));
            this.path.close();
            // Fill first, then border, so the translucent fill does not cover the outline.
            canvas.drawPath(this.path, this.boxPaint);
            canvas.drawPath(this.path, this.borderPaint);
            // Lines are split back out of infoText, so a string resource containing a newline
            // would add a row not counted in the box height.
            for (String line : this.infoText.split("\n")) {
                canvas.drawText(line, (float) this.boxLeft, (float) this.boxTop, this.textPaint);
                this.boxTop += this.lineHeight + 2;
            }
        }
    }

    public RouteInfoOverlay(Context context, IsochroneSession isochroneSession) {
        super(context);
        this.context = context;
        this.route = isochroneSession;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        this.satelliteView = this.prefs.getBoolean("satellite_view", false);
        this.useGmt = this.prefs.getBoolean("use_gmt", false);
        // getDimension returns pixels, and dividing by density gives the value in dp, which is
        // then used as a pixel offset: a 16 dp margin at density 3 gives 48 px / 3 = 16 px of
        // padding.
        this.paddingX = (int) (context.getResources().getDimension(R.dimen.fab_margin) / context.getResources().getDisplayMetrics().density);
        this.paddingY = (int) (context.getResources().getDimension(R.dimen.fab_margin) / context.getResources().getDisplayMetrics().density);
        this.density = context.getResources().getDisplayMetrics().density;
        // parseInt throws NumberFormatException if the stored value is not an integer.
        this.fontSizeIndex = Integer.parseInt(this.prefs.getString("font_size_int", "1"));
        this.lineHeight = (int) (this.density * 17.0f);
        int fontSize = this.fontSizeIndex;
        if (fontSize == 0) {
            this.lineHeight = (int) (this.density * 12.0f);
        } else if (fontSize == 2) {
            this.lineHeight = (int) (this.density * 21.0f);
        }
        this.textPaint = new Paint();
        this.textPaint.setStyle(Paint.Style.FILL);
        this.textPaint.setStrokeWidth(2.0f);
        this.textPaint.setAntiAlias(true);
        // Text size equals line height, so successive baselines, lineHeight + 2 apart, leave 2 px
        // between lines.
        this.textPaint.setTextSize((float) this.lineHeight);
        if (this.satelliteView) {
            this.textPaint.setColor(Color.rgb(255, 255, 255));
        } else {
            this.textPaint.setColor(Color.rgb(26, 26, 26));
        }
        this.boxPaint = new Paint();
        this.boxPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        this.boxPaint.setStrokeWidth(2.0f);
        this.boxPaint.setAntiAlias(true);
        this.boxPaint.setStrokeJoin(Paint.Join.ROUND);
        this.boxPaint.setStrokeCap(Paint.Cap.ROUND);
        this.boxPaint.setPathEffect(new CornerPathEffect(8.0f));
        if (!this.satelliteView) {
            this.boxPaint.setColor(Color.rgb(255, 255, 255));
        } else {
            this.boxPaint.setColor(Color.rgb(0, 0, 0));
        }
        // setAlpha must come after setColor, because setColor replaces the alpha too; 200 of 255
        // lets the map show faintly through the box.
        this.boxPaint.setAlpha(200);
        this.borderPaint = new Paint();
        this.borderPaint.setStyle(Paint.Style.STROKE);
        this.borderPaint.setStrokeWidth(1.0f);
        this.borderPaint.setAntiAlias(true);
        this.borderPaint.setStrokeJoin(Paint.Join.ROUND);
        this.borderPaint.setStrokeCap(Paint.Cap.ROUND);
        this.borderPaint.setPathEffect(new CornerPathEffect(8.0f));
        if (this.satelliteView) {
            this.borderPaint.setColor(Color.rgb(255, 255, 255));
        } else {
            this.borderPaint.setColor(Color.rgb(0, 0, 0));
        }
        // Only the listed three-letter language codes get day and month names in the device
        // locale; any other language uses US English names.
        this.language = Locale.getDefault().getISO3Language();
        this.languageCodes = Arrays.asList(new String[]{"fre", "fra", "eng", "spa", "ger", "deu"});
        this.dateFormatter = DateTimeFormat.forPattern("EEE dd MMM yyy - HH:mm").withLocale(Locale.US);
        if (this.languageCodes.contains(this.language)) {
            this.dateFormatter = DateTimeFormat.forPattern("EEE dd MMM yyy - HH:mm").withLocale(Locale.getDefault());
        }
        // The default zone is read once here, so a later zone change is not reflected unless
        // use_gmt selects UTC.
        DateTimeZone zone = DateTimeZone.getDefault();
        if (this.useGmt) {
            this.dateFormatter = this.dateFormatter.withZoneUTC();
        } else {
            this.dateFormatter = this.dateFormatter.withZone(zone);
        }
        this.path = new Path();
    }
}
