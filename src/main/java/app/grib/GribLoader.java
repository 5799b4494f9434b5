/*
 * Turns a GRIB weather file into map layers. loadGrib parses the file with jgrib, copies every
 * record into a GribRecordStore inside one transaction and reports progress to the handler.
 * updateOverlays then asks the store which records bracket a chosen time, reads those records back
 * from the parsed file, blends them in time, and rebuilds the wind, pressure and centre overlays,
 * plus one track, boat marker and radio button per isochrone session. The gribFile and database
 * fields are shared state, and both must be set before updateOverlays draws anything. Most helpers
 * log read failures and fall back to 0 or null instead of throwing.
 */
package app.grib;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.renrerix.MainActivity;
import com.renrerix.R;
import com.renrerix.SailGribApp;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.TimeZone;

import org.osmdroid.views.MapView;

import app.renlefen.IsochroneLayer;
import app.renlefen.IsochroneNode;
import app.renlefen.IsochroneSession;
import app.renlefen.overlay.IsochroneMapOverlay;
import app.renlefen.overlay.IsochroneMarker;
import app.renlefen.overlay.IsochroneOverlay;
import app.renlefen.overlay.MarkerOverlay;
import net.sourceforge.jgrib.GribFile;
import net.sourceforge.jgrib.GribRecord;
import net.sourceforge.jgrib.NoValidGribException;
import net.sourceforge.jgrib.NotSupportedException;
import org.joda.time.Chronology;
import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.joda.time.DateTimeZone;
import org.joda.time.DurationFieldType;
import org.joda.time.Minutes;
import org.joda.time.chrono.ISOChronology;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.osmdroid.api.IMapController;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Overlay;

public class GribLoader {
    public static final String TAG = "o";
    /**
     * Read once from "use_gmt" at construction; it decides whether session times on the radio
     * buttons print in UTC or in the device's default zone.
     */
    public boolean useGmt;
    public SharedPreferences preferences;
    public Context context;
    /**
     * Path of the GRIB file, used directly for parsing and, with the external storage root
     * stripped, for measuring the file size.
     */
    public String gribFileName;
    /**
     * Parsed file, null until loadGrib or openGribFile succeeds; every record read goes through
     * it, so updateOverlays and isInsideGrid give up while it is null.
     */
    public GribFile gribFile = null;
    public Activity activity;
    /**
     * Receives the "init" and progress messages from loadGrib; it is null when the object is built
     * with the one-argument constructor.
     */
    public Handler handler;
    /**
     * Index of the records by type and forecast time, created by loadGrib; updateOverlays returns
     * at once while it is null or closed.
     */
    public GribRecordStore database = null;
    /**
     * Replaced by each updateOverlays call that gets as far as building the centre overlay.
     */
    public MapCenterOverlay mapCenterOverlay;
    public CoordinateOverlay coordinateOverlay;
    public FloatingActionButton meteogramFab;
    /**
     * Size in whole units of 1024 bytes, truncated, so 2,560,500 bytes gives 2500; a file that
     * does not exist gives 0.
     */
    public int fileSize;

    /**
     * Leaves handler and activity null. loadGrib posts to handler and the session part of
     * updateOverlays looks up views through activity, so both need the three-argument constructor.
     */
    public GribLoader(final String szGribFileName) {
        context = SailGribApp.context;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        useGmt = preferences.getBoolean("use_gmt", false);
        this.gribFileName = szGribFileName;
    }

    /**
     * Builds a text such as "2" plus the hours label from a span in milliseconds and skips every
     * unit that is zero, so a span under 30,001 ms gives an empty string. Days and hours are
     * truncated and minutes are rounded. A rounded 60 minutes carries into hours, and 24 hours
     * into days. Example: 7,185,000 ms (1 h 59 min 45 s) gives 1 hour and (7,185,000 + 29,999) /
     * 60,000 − 60 = 60 minutes, which carries to 2 hours and 0 minutes, so only the plural hours
     * label appears.
     */
    public static String formatDuration(long timeDiff) {
        final Context context = SailGribApp.context;

        long diffDays = timeDiff / 24L / 3600L / 1000L;
        long diffHours = timeDiff / 3600L / 1000L - diffDays * 24L;
        // minutes rounded to the nearest minute
        long diffMinutes = (timeDiff + 30 * 1000 - 1) / (60L * 1000) - diffHours * 60L - 1440L * diffDays;

        // The 29,999 ms added above round a remainder of 30,001 ms or more up: 90,500 ms gives
        // 120,499 / 60,000 = 2 minutes. Subtracting whole hours and days leaves only the minutes
        // inside the current hour.
        if (diffMinutes == 60L) {
            diffMinutes = 0;
            diffHours = diffHours + 1L;
        }
        // Hours can only reach 24 after the minute carry. For example, 23 h 59 min 50 s becomes 1
        // day with no hours and no minutes.
        if (diffHours == 24L) {
            diffHours = 0;
            diffDays = diffDays + 1L;
        }

        String sResult = "";
        // Exactly 1 takes the singular label and anything above 1 the plural; hours and minutes
        // follow the same rule.
        if (diffDays > 0 && diffDays < 2) {
            sResult = sResult + diffDays + context.getString(R.string.weatherrouting_show_route_day);
        } else if (diffDays > 0 && diffDays > 1) {
            sResult = sResult + diffDays + context.getString(R.string.weatherrouting_show_route_days);
        }

        if (diffHours > 0 && diffHours < 2) {
            sResult = sResult + diffHours + context.getString(R.string.weatherrouting_show_route_hour);
        } else if (diffHours > 0 && diffHours > 1) {
            sResult = sResult + diffHours + context.getString(R.string.weatherrouting_show_route_hours);
        }

        if (diffMinutes > 0 && diffMinutes < 2) {
            sResult = sResult + diffMinutes + context.getString(R.string.weatherrouting_show_route_minute);
        } else if (diffMinutes > 0 && diffMinutes > 1) {
            sResult = sResult + diffMinutes + context.getString(R.string.weatherrouting_show_route_minutes);
        }
        return sResult;
    }

    /**
     * Redraws the map for the instant datetime, in a fixed order. It reads the file's first
     * forecast time for the label. For ugrd and vgrd (the u and v wind components), var180 and
     * prmsl it finds the stored records at or before and at or after that instant and interpolates
     * their values. It then trims the overlay list, appends new layers, optionally recentres the
     * map and draws the routing sessions. A failure after the database checks is logged and ends
     * the call, and overlays already appended stay on the map.
     */
    public void updateOverlays(DateTime datetime, final MapView mapView, final MainActivity mainActivity, final boolean bGoto, int rateFactor, final WeatherPlaceholder weatherPlaceholder, final ArrayList<IsochroneSession> sessions) {
        final Context context = SailGribApp.getContext();
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        this.meteogramFab = mainActivity.findViewById(R.id.fab_meteogram);
        SharedPreferences.Editor editor = preferences.edit();
        // Set to false on every call, before any of the early returns below.
        editor.putBoolean("currentGrib", false);
        editor.commit();

        long timeFirstRecord = 0;
        long timeNextRecord = 0;
        String timeStamp = "";

        long datetimeLoc = datetime.getMillis();

        if (database == null) {
            return;
        }

        editor = preferences.edit();
        // Stored even when the database turns out to be closed just below.
        editor.putString("cur_gribfile_name", gribFileName);
        editor.commit();

        if (!database.isOpen()) {
            return;
        }

        // Earliest forecast time in the store; timeFirstRecord stays 0 when the cursor is empty.
        Cursor cursor = database.queryFirstTime();
        if (cursor.moveToFirst()) {
            long firstfdatetimenr = cursor.getLong(cursor.getColumnIndex("firstfdatetimenr"));
            timeFirstRecord = firstfdatetimenr;
        }
        cursor.close();

        SimpleDateFormat formatter = new SimpleDateFormat("HH");
        String datefstr = formatter.format(Long.valueOf(timeFirstRecord));
        // Default label for the model run. The block below may replace it for files whose name
        // contains "gfs_vr_100".
        formatter = new SimpleDateFormat("EEE dd MMM yyyy - HH:mm 'UTC'");
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        timeStamp = formatter.format(Long.valueOf(timeFirstRecord));

        if (gribFileName.contains("gfs_vr_100")) {
            try {
                // Expects three space-separated tokens. The first starts with year, month and day
                // as eight digits. The second is an hour whose last character is dropped before
                // parsing. The third is shown in parentheses. The length check skips the empty
                // default.
                String szTimestamp = preferences.getString("most_recent_gfs_vr_100", "");
                if (szTimestamp.length() > 1) {
                    szTimestamp = preferences.getString("most_recent_gfs_vr_100", "");
                    String[] tokens = szTimestamp.split(" ");

                    if (tokens.length == 3) {
                        DateTimeFormatter formatterModel = DateTimeFormat.forPattern("EEE dd MMM yyy");

                        String sYear = tokens[0].substring(0, 4);
                        String sMonth = tokens[0].substring(4, 2 + 4);
                        String sDay = tokens[0].substring(6, 2 + 6);
                        String sHour = tokens[1];
                        sHour = sHour.substring(0, sHour.length() - 1);

                        // Any substring or parse failure here jumps to the catch below, and
                        // timeStamp keeps the UTC label built above.
                        DateTime dt = new DateTime(Integer.parseInt(sYear), Integer.parseInt(sMonth), Integer.parseInt(sDay), Integer.parseInt(sHour), 0, DateTimeZone.UTC);

                        timeStamp = formatterModel.withZoneUTC().print(dt) + " - " + tokens[1] + " (" + tokens[2] + ")";
                    }
                }

                DateTimeZone zone = DateTimeZone.UTC;
                DateTime dateTime = new DateTime(zone);
                DateTime midnight = dateTime.withMillisOfDay(0);
                long now = DateTimeUtils.currentTimeMillis();
                Chronology chronology = midnight.getChronology();
                if (chronology == null) {
                    chronology = ISOChronology.getInstance();
                }
                // getDifference(now, midnight) is now minus midnight in whole minutes, for example
                // 605 just after 10:05 UTC.
                int diff = DurationFieldType.minutes().getField(chronology).getDifference(now, midnight.getMillis());
                // The result is divided by 60 and cast to int.
                int minutesFromMidnight = (int) (Minutes.minutes(diff).getMinutes() / 60.0);
                // With 605 minutes the logged figure is 10, the whole hours since UTC midnight; it
                // appears only in this log line.
                Log.d(TAG, " minutesFromMidnight = " + minutesFromMidnight + " | Model run time: " + timeStamp);
            } catch (Exception e) {
                Log.e(TAG, " " + e.getMessage());
            }
        }

        try {
            // timeNextRecord stays 0 when the store has no time after the first one.
            cursor = database.queryNextTime(String.valueOf(timeFirstRecord));
            if (cursor.moveToFirst()) {
                long curnextfdatetimenr = cursor.getLong(cursor.getColumnIndex("nextfdatetimer"));
                timeNextRecord = curnextfdatetimenr;
            }
            cursor.close();

            formatter = new SimpleDateFormat("HH");
            datefstr = formatter.format(Long.valueOf(timeNextRecord));
            Integer dateInt = Integer.parseInt(datefstr);

            // Each lookup returns a record id for one type. Every block below needs both ids of a
            // pair above 0 before it reads anything.
            int idxwdir = database.findIdAtOrBefore(datetimeLoc, "ugrd");

            int nwdir = database.findIdAtOrAfter(datetimeLoc, "ugrd");

            int idxwgrd = database.findIdAtOrBefore(datetimeLoc, "vgrd");

            int nwgrd = database.findIdAtOrAfter(datetimeLoc, "vgrd");

            int idxwpow = database.findIdAtOrBefore(datetimeLoc, "var180");

            int nwpow = database.findIdAtOrAfter(datetimeLoc, "var180");

            int idxpres = database.findIdAtOrBefore(datetimeLoc, "prmsl");

            int npres = database.findIdAtOrAfter(datetimeLoc, "prmsl");

            // u records without matching v records can give neither direction nor speed, so the
            // call stops before the overlay list is touched.
            if ((idxwdir > 0 && idxwgrd == 0)) {
                Log.d(TAG, "Corrupt grib");
                return;
            }

            // Values are read from the parsed file by id, so nothing can be drawn without it.
            if (gribFile == null) {
                return;
            }

            //
            // A- WIND
            //
            double speedArr[] = null;
            double dirArr[] = null;
            float gustArr[] = null;
            float pressureArr[] = null;
            double dataPoints[] = null;
            int latcount = 0, loncount = 0;
            int pointCount = 0;

            // get coordinates and dim from wdir
            if (idxwdir > 0 && nwdir > 0) {
                // Grid coordinates and dimensions come from the u records only. The v, var180 and
                // prmsl values are later indexed by the same point positions.
                dataPoints = getCoordinates(datetimeLoc, idxwdir, nwdir);
                loncount = getLonCount(datetimeLoc, idxwdir, nwdir);
                latcount = getLatCount(datetimeLoc, idxwdir, nwdir);
            }

            if (idxwdir > 0 && nwdir > 0) {
                pointCount = getPointCount(datetimeLoc, idxwdir, nwdir);
            }

            try {
                // pointCount is 0 when no u records were found or reading failed, which gives
                // empty arrays.
                dirArr = new double[pointCount];
                speedArr = new double[pointCount];
            } catch (java.lang.OutOfMemoryError err) {
                Log.e("Grib", "OutOfMemoryError creating wgrd wpow ");
                return;
            }

            if (idxwdir > 0 && nwdir > 0) {
                // Both components are blended to datetimeLoc between the records that bracket it.
                float wgrdArr[] = interpolateValues(datetimeLoc, idxwdir, nwdir, false, 0.0f, 0.0f);

                float wpowArr[] = interpolateValues(datetimeLoc, idxwgrd, nwgrd, false, 0.0f, 0.0f);
                int minnr = 0;
                if (wgrdArr != null && wpowArr != null) {
                    // Stays 0 when either interpolation returned null, so direction and speed
                    // remain all zero.
                    minnr = Math.min(pointCount, Math.min(wgrdArr.length, wpowArr.length));
                }

                for (int n = 0; n < minnr; n++) {
                    double u = wgrdArr[n];
                    double v = wpowArr[n];
                    // wind direction in radians, turned by 180 degrees
                    double bearing = Math.atan2(u, v) + Math.PI;
                    // As a worked case, u = 0 and v = −5 give atan2(0, −5) + π = 2π, which is
                    // north, and every result lies in (0, 2π]. Speed is the vector length, so u =
                    // 3 and v = 4 give 5 in the file's units.
                    dirArr[n] = bearing;

                    // compute speed
                    speedArr[n] = Math.sqrt(v * v + u * u);
                }
            }

            if (idxwpow > 0 && nwpow > 0) {
                // var180 values are blended the same way; gustArr stays null when no such records
                // bracket the time.
                gustArr = interpolateValues(datetimeLoc, idxwpow, nwpow, false, 0.0f, 0.0f);
            }

            // gust above the mean wind speed
            if (idxwdir > 0 && nwdir > 0 && idxwpow > 0 && nwpow > 0) {
                int minnr = 0;
                if (gustArr != null)
                    minnr = Math.min(pointCount, Math.min(pointCount, gustArr.length));
                double gustspeedArr[] = new double[minnr];
                for (int n = 0; n < minnr; n++) {
                    try {
                        // A negative difference is clamped to 0, so a value of 7 against a mean
                        // speed of 9 gives 0.
                        gustspeedArr[n] = Math.max(0.0, gustArr[n] - speedArr[n]);
                    } catch (Exception e) {
                        Log.e(TAG, " " + e.getMessage());
                        gustspeedArr[n] = 0.0d;
                    }
                }
            }

            if (idxpres > 0 && npres > 0) {
                // pressureArr stays null without bracketing prmsl records, which also keeps the
                // pressure layer off.
                pressureArr = interpolateValues(datetimeLoc, idxpres, npres, false, 0.0f, 0.0f);
            }

            final List<Overlay> listOfOverlays = mapView.getOverlays();
            // Removing from the end leaves indexes 0 to 16. Layers appended by an earlier call are
            // dropped before this call appends its own; with 17 or fewer overlays nothing is
            // removed.
            final int ae = listOfOverlays.size();

            // keep only the first 17 overlays
            for (int j = ae - 1; j > 16; j--) {
                listOfOverlays.remove(j);
            }
            if (listOfOverlays.size() > 1) {
                try {
                    // Index 4 is expected to hold the coordinate overlay, which is switched off
                    // while the new layers show. Any other type at that index is only logged.
                    coordinateOverlay = (CoordinateOverlay) listOfOverlays.get(4);
                    coordinateOverlay.disableOverlay();
                } catch (ClassCastException e) {
                    Log.e(TAG, " " + e.getMessage());
                }
            }
            // Defaults to true when the preference was never set.
            final boolean bDisplayPressure = preferences.getBoolean("display_pressure", true);

            try {

                // draw wind barbs and rose compass
                if (idxwdir > 0 && nwdir > 0) {
                    // Both wind layers receive the same grid counts, points and speeds. Neither is
                    // added when no u records bracket the time.
                    final WindFieldOverlay overlaywindfield = new WindFieldOverlay(this.context, latcount, loncount, speedArr, dataPoints, pointCount, 40.0, 160.0);
                    listOfOverlays.add(overlaywindfield);

                    final WindBarbOverlay overlaywind = new WindBarbOverlay(this.context, latcount, loncount, dirArr, speedArr, dataPoints, pointCount);
                    listOfOverlays.add(overlaywind);
                }

                if (bDisplayPressure && idxpres > 0 && npres > 0 && pressureArr != null) {
                    final PressureOverlay overlay = new PressureOverlay(this.context, latcount, loncount, pressureArr, dataPoints, pointCount);
                    listOfOverlays.add(overlay);
                }

                // Without sessions the centre overlay is built here with no boat position. With
                // sessions it is built after the session loop, using the selected session's
                // position.
                if (sessions == null || sessions.size() == 0) {
                    mapCenterOverlay = new MapCenterOverlay(this.context, latcount, loncount, dirArr, speedArr, gustArr, pressureArr, dataPoints, pointCount, rateFactor, timeStamp, gribFileName, meteogramFab, activity, null);
                    mapCenterOverlay.enable();
                    listOfOverlays.add(mapCenterOverlay);
                }
            } catch (java.util.NoSuchElementException e) {
                // These errors are logged and the call continues, so the later steps run with
                // whatever layers were added before the failure.
                Log.e("com.sailgrib.Grib", "NoSuchElementException: " + e.getMessage(), e);
            } catch (java.lang.OutOfMemoryError e) {
                Log.e("com.sailgrib.Grib", "OutOfMemoryError: " + e.getMessage(), e);
            } catch (NullPointerException e) {
                Log.e("com.sailgrib.Grib", "NullPointerException: " + e.getMessage(), e);
            }

            if (bGoto) {
                double lat2 = 0, lon2 = 0;
                double lat1 = 0, lon1 = 0;
                // dataPoints holds a longitude and then a latitude for each point. The first point
                // sits at indexes 0 and 1; with pointCount = 100 the last sits at 198 and 199.
                if (idxwdir > 0 && nwdir > 0 && pointCount > 0 && dataPoints != null) {
                    lat2 = dataPoints[1];
                    lon2 = dataPoints[0];
                    lat1 = dataPoints[(2 * (pointCount - 1)) + 1];
                    lon1 = dataPoints[2 * (pointCount - 1)];
                }

                // A grid that starts east of 0 and ends west of it spans the antimeridian. For
                // example, 170 and −170 become 170 and 190, whose midpoint is 180.
                if (lon2 > 0 && lon1 < 0) {
                    lon1 = 360 + lon1;
                }

                // center of the grid in microdegrees
                int lngE6 = (int) ((lon2 + lon1) * 500000.0);
                // Halving the sum and scaling by 1E6 happen in one step: latitudes 40 and 50 give
                // 90 × 500,000 = 45,000,000, which is 45 degrees.
                int latE6 = (int) ((lat2 + lat1) * 500000.0);
                String sLatPrevFile = preferences.getString("lat_prevfile", "0.0");
                double latPrevFile = Double.parseDouble(sLatPrevFile);
                // "lat_prevfile" holds the latE6 of the last recentring. The map moves only when
                // the grid's centre latitude differs from it by more than one microdegree, so a
                // new file with the same centre latitude leaves the view alone.
                if (Math.abs(latPrevFile - latE6) > 1) {
                    // This int constructor takes microdegrees.
                    final GeoPoint latLng = new GeoPoint(latE6, lngE6);

                    final IMapController mapViewController = mapView.getController();
                    mapViewController.setCenter(latLng);
                    mapViewController.animateTo(latLng);

                    // Spans are given in microdegrees, so a grid from 40 to 50 degrees latitude
                    // gives 10,000,000.
                    mapViewController.zoomToSpan((int) Math.abs((lat2 * 1E6) - (lat1 * 1E6)), (int) Math.abs((lon2 * 1E6) - (lon1 * 1E6)));
                    mapViewController.setZoom(mapView.getZoomLevel());
                    mapViewController.animateTo(new GeoPoint(latE6, lngE6));
                    editor = preferences.edit();
                    editor.putString("lat_prevfile", String.valueOf(latE6));
                    editor.commit();

                    editor = preferences.edit();
                    editor.putString("lng_prevfile", String.valueOf(lngE6));
                    editor.commit();
                }
            }

            // Only session drawing follows, and the centre overlay has already been added above in
            // this case.
            if (sessions == null || sessions.size() == 0) {
                return;
            }

            final RadioGroup radioGroupRoutings = activity.findViewById(R.id.radioGroupRoutings);
            radioGroupRoutings.setVisibility(View.VISIBLE);
            // The five buttons radioR0 to radioR4 are hidden first; the loop below shows one for
            // each session it draws.
            for (int i = 0; i < 5; i++) {
                RadioButton radio = activity.findViewById(activity.getResources().getIdentifier("radioR" + i, "id", context.getPackageName()));
                radio.setVisibility(View.GONE);
            }

            DateTimeFormatter fmt = DateTimeFormat.forPattern("ddMMM HH:mm");

            DateTimeZone timezone = DateTimeZone.getDefault();

            // Kept when no visited session is running, otherwise replaced inside the loop.
            IsochroneSession selectedSession = sessions.get(0);

            int colour = 0;

            RadioButton radio = null;
            Drawable shipIcon = null;
            // iterate from end, at most six sessions
            for (int i = sessions.size() - 1; i >= Math.max(0, sessions.size() - 6); i--) {
                // Sessions are visited from the highest index down while the colour counter counts
                // up, so the last session gets red and the one before it green. The last
                // assignment wins, so among several running sessions the lowest visited index
                // becomes selected. For example, with 8 sessions and 5 and 3 running, session 3 is
                // selected.
                final IsochroneSession session = sessions.get(i);

                int lineColour = Color.rgb(235, 12, 12);

                boolean bIsRunning = session.isRunning();
                if (bIsRunning) {
                    selectedSession = session;
                }

                // Counter values 0 to 4 pick fixed line and icon pairs. Value 5, the sixth
                // session, gets a blue line with the red boat icon.
                if (colour == 0) {
                    lineColour = Color.rgb(235, 12, 12);
                    shipIcon = context.getResources().getDrawable(R.drawable.ic_boat_red_40dp);
                } else if (colour == 1) {
                    lineColour = Color.rgb(0, 100, 0);
                    shipIcon = context.getResources().getDrawable(R.drawable.ic_boat_green_40dp);
                } else if (colour == 2) {
                    lineColour = Color.rgb(255, 140, 0);
                    shipIcon = context.getResources().getDrawable(R.drawable.ic_boat_orange_40dp);
                } else if (colour == 3) {
                    lineColour = Color.rgb(255, 20, 147);
                    shipIcon = context.getResources().getDrawable(R.drawable.ic_boat_pink_40dp);
                } else if (colour == 4) {
                    lineColour = Color.rgb(139, 69, 19);
                    shipIcon = context.getResources().getDrawable(R.drawable.ic_boat_brown_40dp);
                } else {
                    //default blue
                    lineColour = Color.rgb(30, 144, 255);
                    shipIcon = context.getResources().getDrawable(R.drawable.ic_boat_red_40dp);
                }

                final IsochroneOverlay isochroneOverlay = new IsochroneOverlay(SailGribApp.getContext(), session, bIsRunning, lineColour);
                listOfOverlays.add(isochroneOverlay);
                // Only running sessions get the point marker, and only they can become the
                // selected session.
                if (bIsRunning) {
                    final Drawable icon = mapView.getResources().getDrawable(R.drawable.renlefen_point);
                    final IsochroneMarker marker = new IsochroneMarker(session, icon);
                    listOfOverlays.add(marker);
                }

                // if account is premium, then draw interval isochrones
                boolean bIsPremium = preferences.getBoolean("isPremium", false);
                boolean bDrawIsochronePivotPoints = preferences.getBoolean("draw_renlefen_pivot_points", true);
                // Pivot points need the premium flag, the draw option (true by default), a running
                // session and more than two layers. Layers 1 to size − 1 are drawn, so layer 0 is
                // skipped.
                if (bIsPremium && bDrawIsochronePivotPoints && bIsRunning && session.getLayers().size() > 2) {
                    for (int z = 1; z <= Math.max(1, session.getLayers().size() - 1); z++) {
                        IsochroneLayer layer = session.getLayers().get(z);
                        // A missing layer ends the whole method, so the remaining sessions and the
                        // final centre overlay are not drawn.
                        if (layer == null) {
                            return;
                        }
                        final Drawable icon = mapView.getResources().getDrawable(R.drawable.renlefen_point);
                        final IsochroneMapOverlay o = new IsochroneMapOverlay(layer, icon, mapView, activity);
                        mapView.getOverlays().add(o);
                    }
                }

                // getIsochronePoint returns null outside the session's span. When no path node
                // lies later it returns the first node, whose start coordinates may still be 0.
                // The check here keeps a boat from appearing at 0,0.
                IsochroneNode boatPos = getIsochronePoint(session, datetimeLoc);
                if (boatPos != null && (boatPos.startLat != 0 || boatPos.startLon != 0)) {
                    final MarkerOverlay startMarker = new MarkerOverlay(shipIcon, mapView);
                    mapView.getOverlays().add(startMarker);
                    final GeoPoint OverlayEl = new GeoPoint(boatPos.startLat, boatPos.startLon);
                    startMarker.addMarker(OverlayEl, "boat", "boat", boatPos.getHeading(), 1);
                }

                // Buttons are looked up by the name radioR plus the counter. When the layout has
                // no such button the loop stops, and later sessions are not drawn.
                final int id = activity.getResources().getIdentifier("radioR" + colour, "id", context.getPackageName());
                radio = activity.findViewById(id);
                if (radio == null) {
                    break;
                }
                radio.setVisibility(View.VISIBLE);

                radio.setBackgroundResource(R.drawable.backgroundradiobutton);

                String senderId = session.getSessionId();
                String sChecked = "";
                // A session named like the user's own boat, ignoring case, shows no name line.
                // Other sessions show their first nine characters, trimmed, so "Atlantic Runner"
                // becomes "Atlantic".
                if (!senderId.equalsIgnoreCase(preferences.getString("boatName", ""))) {
                    senderId = senderId.substring(0, Math.min(senderId.length(), 9)).trim();
                    sChecked = senderId + "\n";
                }

                // Start and end are epoch milliseconds. useGmt changes only the printing zone, so
                // the duration below is the same either way.
                DateTime startTime = new DateTime(session.getStartTime(), DateTimeZone.UTC);
                DateTime endTime = new DateTime(session.getEndTime(), DateTimeZone.UTC);

                if (useGmt) {
                    sChecked += fmt.withZone(DateTimeZone.UTC).print(startTime) + "\n";
                    sChecked += fmt.withZone(DateTimeZone.UTC).print(endTime) + "\n";
                } else {
                    sChecked += fmt.withZone(timezone).print(startTime) + "\n";
                    sChecked += fmt.withZone(timezone).print(endTime) + "\n";
                }

                // calculate interval
                long timeDiff = endTime.getMillis() - startTime.getMillis();

                sChecked = sChecked + formatDuration(timeDiff);
                radio.setText(sChecked);
                radio.setTextColor(lineColour);
                radio.setVisibility(View.VISIBLE);

                colour++;
            }

            if (selectedSession != null) {
                IsochroneNode boatPos = getIsochronePoint(selectedSession, datetimeLoc);
                // Built with the selected session's boat position at the displayed time, which is
                // null outside that session's span.
                mapCenterOverlay = new MapCenterOverlay(this.context, latcount, loncount, dirArr, speedArr, gustArr, pressureArr, dataPoints, pointCount, rateFactor, timeStamp, gribFileName, meteogramFab, activity, boatPos);
                mapCenterOverlay.enable();
                listOfOverlays.add(mapCenterOverlay);
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            // Any exception ends the call, and overlays already appended remain on the map.
            Log.e(TAG, " " + e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, " " + e.getMessage());
        }
    }

    /**
     * Parses gribFileName, then copies each record into a new GribRecordStore inside a single
     * transaction. It posts an "init" message with the record count, then one progress message per
     * record, so handler must be set. Records more than 48 hours after the first are skipped
     * unless the user is paid or premium, or the current time is before the "beta_out_date_milli"
     * cutoff. When parsing fails it returns after writing the preferences and sends no messages.
     */
    public void loadGrib() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SailGribApp.context);
        // Both limits are read from string preferences; a value that is not a number throws
        // NumberFormatException out of this method.
        long lBETA_OUT = Long.parseLong(prefs.getString("beta_out_date_milli", "1357430400000"));
        // Only the value 1 lifts the 48-hour limit below.
        final int nPaid = Integer.parseInt(prefs.getString("sailgrib_free_paid", "0"));
        final boolean bIsPremium = prefs.getBoolean("isPremium", false);

        SharedPreferences.Editor editor = preferences.edit();

        editor.putBoolean("show_wr", true);
        editor.commit();

        // A new store is created on every load.
        database = new GribRecordStore(context);

        final File extstore = Environment.getExternalStorageDirectory();

        if (gribFileName == null) {
            Log.d(TAG, "szGribFileName is null");
        } else {
            // The storage root is stripped so the name resolves relative to it; replaceFirst
            // treats that root path as a regular expression.
            File file = new File(extstore, gribFileName.replaceFirst(extstore.getAbsolutePath(), ""));
            fileSize = (int) (file.length() / 1024);

            gribFile = null;

            try {
                // Parsed from the full name. The File above serves only to measure the size.
                gribFile = new GribFile(gribFileName);
            } catch (IOException e) {
                Log.e("com.sailgrib.Grib", "IOException: " + e.getMessage(), e);
            } catch (NotSupportedException e) {
                Log.e("com.sailgrib.Grib", "NotSupportedException: " + e.getMessage(), e);
            } catch (NoValidGribException e) {
                Log.e("com.sailgrib.Grib", "NoValidGribException: " + e.getMessage(), e);
            }

            // copy to default shared prefs
            SharedPreferences defaultprefs = PreferenceManager.getDefaultSharedPreferences(SailGribApp.context);

            editor = defaultprefs.edit();
            // Written whenever a name was given, even if parsing failed just above.
            editor.putString("wind_gribfile_name", gribFileName);
            editor.putBoolean("wind_gribfile_loaded", true);
            editor.commit();
        }

        // gribFile is still null here when opening failed or gribFileName was null: nothing to load.
        if (gribFile == null) {
            return;
        }
        int totalrecords = gribFile.getRecordCount();

        // The handler first gets "act" = "init" with "max" records and the file name. After that
        // it gets messages carrying only "total", the 1-based number of the record being stored.
        Message msg = handler.obtainMessage();
        final Bundle bd = new Bundle();
        bd.putString("act", "init");
        bd.putInt("max", totalrecords);
        bd.putString("fileName", gribFileName);
        msg.setData(bd);
        handler.sendMessage(msg);

        GribRecord record;
        long timeMin = 0;

        try {
            // Record 1's forecast time starts the 48-hour window; it stays 0 if that record can't
            // be read.
            record = gribFile.getRecord(1);
            timeMin = record.getPDS().getForecastTime().getTimeInMillis();
        } catch (java.util.NoSuchElementException e) {
            Log.e("com.sailgrib.Grib", "NoSuchElementException: " + e.getMessage(), e);
        } catch (IOException e) {
            Log.e("com.sailgrib.Grib", "IOException: " + e.getMessage(), e);
        } catch (NoValidGribException e) {
            Log.e("com.sailgrib.Grib", "NoValidGribException: " + e.getMessage(), e);
        } catch (NotSupportedException e) {
            Log.e("com.sailgrib.Grib", "NotSupportedException: " + e.getMessage(), e);
        } catch (java.lang.OutOfMemoryError e) {
            Log.e("com.sailgrib.Grib", "OutOfMemoryError: " + e.getMessage(), e);
        }

        // The transaction below opens on the store's static database, which the raw query further
        // down also uses.
        try {
            String timeStamp = "";

            // SQL transaction
            GribRecordStore.database.beginTransaction();

            // Records are read by 1-based index, so the loop runs from 1 to totalrecords
            // inclusive.
            for (int i = 1; i < totalrecords + 1; i++) {
                // get the record
                record = gribFile.getRecord(i);
                long timeinms = record.getPDS().getForecastTime().getTimeInMillis();
                msg = handler.obtainMessage();
                final Bundle progress = new Bundle();
                progress.putInt("total", i);
                msg.setData(progress);
                handler.sendMessage(msg);

                if (record.getType().equalsIgnoreCase("ugrd")) {
                    // Each u record updates timeStamp, which is stored with it and with every
                    // following record until the next u record. Records before the first u record
                    // get an empty string.
                    long value = record.getPDS().getForecastTime().getTimeInMillis();
                    DateTime dt = new DateTime(value);

                    timeStamp = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZZ").withZoneUTC().print(dt);
                }

                // records more than 48 hours after the first one are stored only for paid or premium users
                if ((timeinms <= timeMin + 172800000L) || nPaid == 1 || (System.currentTimeMillis() <= lBETA_OUT || bIsPremium)) {
                    // 172,800,000 ms is 48 h. With the first record at hour 0, a record at hour 54
                    // is stored only for a paid user (value 1), a premium user, or while the
                    // current time is before lBETA_OUT. Each stored record is passed with i, its
                    // position in the file.
                    database.insertRecord(i, record, gribFileName, timeStamp);
                }
            }
        } catch (java.util.NoSuchElementException e) {
            Log.e("com.sailgrib.Grib", "NoSuchElementException: " + e.getMessage(), e);
        } catch (IOException e) {
            Log.e("com.sailgrib.Grib", "IOException: " + e.getMessage(), e);
        } catch (NoValidGribException e) {
            Log.e("com.sailgrib.Grib", "NoValidGribException: " + e.getMessage(), e);
        } catch (NotSupportedException e) {
            Log.e("com.sailgrib.Grib", "NotSupportedException: " + e.getMessage(), e);
        } finally {
            // the records read before a failed one are kept
            database.commitTransaction();
        }

        // Set after the commit, even if reading stopped partway through.
        editor = preferences.edit();
        editor.putBoolean("grib_loaded", true);
        editor.commit();

        int valueCount = 0;
        String szLongStamp = "";

        // valueCount ends as the number of type names in the file, for example 4 for four types.
        for (int i = 0; i < gribFile.getTypeNames().length; i++) {
            szLongStamp += gribFile.getTypeNames()[i] + " ";
            valueCount++;
        }

        long nnumrecords = gribFile.getRecordCount();

        try {
            // Earliest stored time, which can differ from record 1's time read above.
            String myMaxQuery = "SELECT min(datetimenr) as firstfdatetimenr FROM records";
            Cursor msq = GribRecordStore.database.rawQuery(myMaxQuery, null);

            if (msq.moveToFirst()) {
                timeMin = msq.getLong(msq.getColumnIndex("firstfdatetimenr"));
            }
            msq.close();
            long timeNextRecord = 0;

            Cursor cursor = database.queryNextTime(Long.toString(timeMin));

            if (cursor.moveToFirst()) {
                long curnextfdatetimenr = cursor.getLong(cursor.getColumnIndex("nextfdatetimer"));
                timeNextRecord = curnextfdatetimenr;
            }
            cursor.close();

            // Whole hours between the first two stored times, for example 3. With 80 records and 4
            // types, nCalc is 3 × 80 / 4 = 60.
            long hours = (timeNextRecord - timeMin) / (60 * 60 * 1000);
            long ntimestep = Long.valueOf(hours);
            long ntottime = ntimestep * nnumrecords;
            long nCalc = ntottime / valueCount;
        } catch (java.util.NoSuchElementException e) {
            Log.e("com.sailgrib.Grib", "NoSuchElementException: " + e.getMessage(), e);
        }
    }

    /**
     * Returns the coordinates, a longitude and then a latitude per point, of one of the records
     * idwdir and idwgrd. When both grids have the same dimensions the first record is used.
     * Otherwise the second is used only if time is later than its forecast time. Longitudes are
     * moved into 0–360 when the first is non-negative and the last negative. Returns null when a
     * record can't be read or memory runs out.
     */
    public final double[] getCoordinates(long time, int idwdir, int idwgrd) {
        double dataPoints[] = null;
        GribRecord wdirprec = null;
        GribRecord wdirnrec = null;

        try {
            wdirprec = gribFile.getRecord(idwdir);
            wdirnrec = gribFile.getRecord(idwgrd);
        } catch (java.util.NoSuchElementException e) {
            Log.e("com.sailgrib.Grib", "NoSuchElementException: " + e.getMessage(), e);
        } catch (IOException e) {
            Log.e("com.sailgrib.Grib", "IOException: " + e.getMessage(), e);
        } catch (NoValidGribException e) {
            Log.e("com.sailgrib.Grib", "NoValidGribException: " + e.getMessage(), e);
        } catch (NotSupportedException e) {
            Log.e("com.sailgrib.Grib", "NotSupportedException: " + e.getMessage(), e);
        } catch (java.lang.OutOfMemoryError e) {
            Log.e("com.sailgrib.Grib", "OutOfMemoryError: " + e.getMessage(), e);
        }

        if (wdirprec != null && wdirnrec != null) {
            int jcounts = 0, icounts = 0;

            try {
                jcounts = wdirprec.getGDS().getGridNY();
                icounts = wdirprec.getGDS().getGridNX();

                int jcountn = wdirnrec.getGDS().getGridNY();
                int icountn = wdirnrec.getGDS().getGridNX();
                if (jcounts != jcountn || icounts != icountn) {
                    long timewdirp = wdirprec.getPDS().getForecastTime().getTimeInMillis();
                    if (time - timewdirp > wdirnrec.getPDS().getForecastTime().getTimeInMillis() - timewdirp) {
                        dataPoints = wdirnrec.getGridCoords();
                        jcounts = jcountn;
                        icounts = icountn;
                    } else {
                        dataPoints = wdirprec.getGridCoords();
                    }
                } else {
                    dataPoints = wdirprec.getGridCoords();
                }
            } catch (java.util.NoSuchElementException e) {
                Log.e("Grib", "NoSuchElementException: " + e.getMessage());
                jcounts = 0;
                icounts = 0;
            } catch (java.lang.OutOfMemoryError err) {
                Log.e("Grib", "OutOfMemoryError getting coords ");
                return null;
            }

            double maxlon = dataPoints[0];
            // With icounts × jcounts points the last longitude sits at index 2·n·m − 2, so a 3 × 2
            // grid gives index 10.
            double minlon = dataPoints[2 * icounts * jcounts - 2];
            // grid crosses the antimeridian: shift negative longitudes to 0-360
            if (maxlon >= 0 && minlon < 0) {
                for (int i = 0; i <= 2 * icounts * jcounts - 2; i += 2) {
                    // Zero is shifted too, so 0 becomes 360, just as −175 becomes 185.
                    if (dataPoints[i] <= 0.0) {
                        dataPoints[i] = 360 + dataPoints[i];
                    }
                }
            }
        }
        return dataPoints;
    }

    /**
     * Returns the number of values in the second record only when time is later than that record's
     * forecast time, and in the first otherwise. With records at 0 h and 6 h, a time of 7 h picks
     * the second. This is the rule getCoordinates applies to grids of different size. Returns 0 on
     * any read failure.
     */
    public final int getPointCount(long time, int idwdir, int idwgrd) {
        try {
            GribRecord wdirprec = gribFile.getRecord(idwdir);
            GribRecord wdirnrec = gribFile.getRecord(idwgrd);

            long timewdirp = wdirprec.getPDS().getForecastTime().getTimeInMillis();
            long timewdirn = wdirnrec.getPDS().getForecastTime().getTimeInMillis();

            if (time - timewdirp > timewdirn - timewdirp) {
                return wdirnrec.getValues().length;
            } else {
                return wdirprec.getValues().length;
            }
        } catch (java.util.NoSuchElementException e) {
            Log.e("com.sailgrib.Grib", "NoSuchElementException: " + e.getMessage(), e);
        } catch (IOException e) {
            Log.e("com.sailgrib.Grib", "IOException: " + e.getMessage(), e);
        } catch (NoValidGribException e) {
            Log.e("com.sailgrib.Grib", "NoValidGribException: " + e.getMessage(), e);
        } catch (NotSupportedException e) {
            Log.e("com.sailgrib.Grib", "NotSupportedException: " + e.getMessage(), e);
        } catch (java.lang.OutOfMemoryError e) {
            Log.e("com.sailgrib.Grib", "OutOfMemoryError: " + e.getMessage(), e);
        }
        return 0;
    }

    /**
     * Returns the grid's NY count, chosen by the same time rule as getPointCount, or 0 when a
     * record can't be read; updateOverlays passes it to the overlays as loncount.
     */
    public final int getLonCount(long time, int idwdir, int idwgrd) {
        try {
            GribRecord wdirprec = gribFile.getRecord(idwdir);
            GribRecord wdirnrec = gribFile.getRecord(idwgrd);

            long timewdirp = wdirprec.getPDS().getForecastTime().getTimeInMillis();
            long timewdirn = wdirnrec.getPDS().getForecastTime().getTimeInMillis();

            if (time - timewdirp > timewdirn - timewdirp) {
                return wdirnrec.getGDS().getGridNY();
            } else {
                return wdirprec.getGDS().getGridNY();
            }
        } catch (java.util.NoSuchElementException e) {
            Log.e("com.sailgrib.Grib", "NoSuchElementException: " + e.getMessage(), e);
        } catch (IOException e) {
            Log.e("com.sailgrib.Grib", "IOException: " + e.getMessage(), e);
        } catch (NoValidGribException e) {
            Log.e("com.sailgrib.Grib", "NoValidGribException: " + e.getMessage(), e);
        } catch (NotSupportedException e) {
            Log.e("com.sailgrib.Grib", "NotSupportedException: " + e.getMessage(), e);
        } catch (java.lang.OutOfMemoryError e) {
            Log.e("com.sailgrib.Grib", "OutOfMemoryError: " + e.getMessage(), e);
        }
        return 0;
    }

    /**
     * Returns the grid's NX count by the same rule, or 0 on failure; updateOverlays passes it to
     * the overlays as latcount.
     */
    public final int getLatCount(long time, int idwdir, int idwgrd) {
        try {
            GribRecord wdirprec = gribFile.getRecord(idwdir);
            GribRecord wdirnrec = gribFile.getRecord(idwgrd);

            long timewdirp = wdirprec.getPDS().getForecastTime().getTimeInMillis();
            long timewdirn = wdirnrec.getPDS().getForecastTime().getTimeInMillis();

            if (time - timewdirp > timewdirn - timewdirp) {
                return wdirnrec.getGDS().getGridNX();
            } else {
                return wdirprec.getGDS().getGridNX();
            }
        } catch (java.util.NoSuchElementException e) {
            Log.e("com.sailgrib.Grib", "NoSuchElementException: " + e.getMessage(), e);
        } catch (IOException e) {
            Log.e("com.sailgrib.Grib", "IOException: " + e.getMessage(), e);
        } catch (NoValidGribException e) {
            Log.e("com.sailgrib.Grib", "NoValidGribException: " + e.getMessage(), e);
        } catch (NotSupportedException e) {
            Log.e("com.sailgrib.Grib", "NotSupportedException: " + e.getMessage(), e);
        } catch (java.lang.OutOfMemoryError e) {
            Log.e("com.sailgrib.Grib", "OutOfMemoryError: " + e.getMessage(), e);
        }
        return 0;
    }

    /**
     * Estimates where the session's boat is one minute after l. Returns null before the start or
     * after the end. Otherwise it takes the first path node reached later than that moment and
     * moves from the node's parent, along the bearing toward the node, by elapsed leg hours times
     * the node's sog. The estimate is written into that node's startLat, startLon and
     * distanceToEnd, so the path nodes carry the latest result. When no node is later, the first
     * node is returned unchanged.
     */
    public IsochroneNode getIsochronePoint(IsochroneSession session, long l) {
        final ArrayList<IsochroneNode> path1 = session.getPath();

        // one minute ahead
        long checkTime = l + 1000 * 60;
        long startTime = session.startTime;

        if (checkTime < startTime) {
            return null;
        }

        if (checkTime > session.getEndTime()) {
            return null;
        }

        IsochroneNode node1 = path1.get(0);

        for (IsochroneNode n : path1) {
            // A node's time is startTime plus its hours in milliseconds, so 2.5 h gives startTime
            // + 9,000,000. Nodes at or before checkTime are skipped.
            if ((long) (n.hours * 60.0 * 60.0 * 1000.0) + startTime <= checkTime) {
                continue;
            }
            // interpolate the position between the parent node and this node
            IsochroneNode parent = n.parent;
            // (checkTime − startTime) / 3.6E06 turns milliseconds into hours; subtracting the
            // parent's hours leaves the time spent on this leg.
            double parentHours = parent.hours;
            double bearing = GeoMath.initialBearing(parent.lat, parent.lon, n.lat, n.lon);
            // Distance along the leg is the hours elapsed since the parent node times
            // the leg's speed, n.sog. Moving 1.5 h past the parent at 8 knots gives 12 NM.
            GeoPoint loc = GeoMath.destinationPoint(new GeoPoint(parent.lat, parent.lon), bearing, ((checkTime - startTime) / 3.6E06 - parentHours) * n.sog);
            n.startLat = loc.getLatitude();
            n.startLon = loc.getLongitude();
            // Recomputed from the estimated position to the session's target.
            n.distanceToEnd = GeoMath.haversineNm(n.startLat, n.startLon, session.target.getLatitude(), session.target.getLongitude());
            node1 = n;
            break;
        }
        return node1;
    }

    /**
     * Blends the values of records idPrev and idNext linearly to time, using the forecast times
     * the database holds for those ids. Grids of different length are not blended: the previous
     * record is copied unless time lies past the next record's time. Returns null when either
     * record can't be read. A time outside the pair is extrapolated, because the weights then fall
     * outside 0 to 1.
     */
    public final float[] interpolateValues(long time, int idPrev, int idNext, boolean fixNulls, final float nullValue, final float replacementValue) {
        float recordarrayf[] = null;
        GribRecord prevRec = null;
        GribRecord nextRec = null;

        try {
            prevRec = gribFile.getRecord(idPrev);
            nextRec = gribFile.getRecord(idNext);
        } catch (java.util.NoSuchElementException e) {
            Log.e("com.sailgrib.Grib", "NoSuchElementException: " + e.getMessage(), e);
        } catch (IOException e) {
            Log.e("com.sailgrib.Grib", "IOException: " + e.getMessage(), e);
        } catch (NoValidGribException e) {
            Log.e("com.sailgrib.Grib", "NoValidGribException: " + e.getMessage(), e);
        } catch (NotSupportedException e) {
            Log.e("com.sailgrib.Grib", "NotSupportedException: " + e.getMessage(), e);
        } catch (java.lang.OutOfMemoryError e) {
            Log.e("com.sailgrib.Grib", "OutOfMemoryError: " + e.getMessage(), e);
        }
        if (prevRec != null && nextRec != null) {
            long prevtime = database.getTimeById(idPrev);
            long nexttime = database.getTimeById(idNext);

            int prevRecLen = prevRec.getValues().length;
            int nextRecLen = nextRec.getValues().length;

            if (nextRecLen == prevRecLen) {
                recordarrayf = new float[prevRecLen];

                // These defaults apply when both times are equal and return the previous record's
                // values unchanged.
                float prevcoeff = 0;
                float nextcoeff = 1.0f;
                if ((nexttime - prevtime) > 0) {
                    // Each weight goes to the other record. With prev 10 at 0 h, next 16 at 6 h
                    // and time 2 h, prevcoeff = 1/3 and nextcoeff = 2/3, giving 10 × 2/3 + 16 ×
                    // 1/3 = 12.
                    prevcoeff = (time - prevtime) * 1f / (nexttime - prevtime);
                    nextcoeff = (nexttime - time) * 1f / (nexttime - prevtime);
                }

                float prevRecf[] = prevRec.getValues();
                float nextRecf[] = nextRec.getValues();
                for (int n = 0; n < prevRecLen; n++) {
                    recordarrayf[n] = prevRecf[n] * nextcoeff + nextRecf[n] * prevcoeff;
                }
            } else if (time - prevtime <= nexttime - prevtime) {
                recordarrayf = new float[prevRecLen];
                float prevRecf[] = prevRec.getValues();
                for (int n = 0; n < prevRecLen; n++) {
                    recordarrayf[n] = prevRecf[n] * 1.0f;
                }
            } else {
                recordarrayf = new float[nextRecLen];
                float prevRecf[] = nextRec.getValues();
                for (int n = 0; n < nextRecLen; n++) {
                    recordarrayf[n] = prevRecf[n] * 1;
                }
            }

            // Values strictly greater than nullValue are replaced; every call in this class passes
            // false.
            if (fixNulls) {
                for (int i = 0; i <= recordarrayf.length - 1; i++) {
                    if (recordarrayf[i] > nullValue) {
                        recordarrayf[i] = replacementValue;
                    }
                }
            }
        } else {
            Log.e("Grib", "prevRec or nextRec null ");
        }
        return recordarrayf;
    }

    /**
     * Tests a point against the grid of record 1 only. Latitude must lie strictly between the
     * first and last points' latitudes. Longitude must lie strictly between the first and last
     * longitudes, after negatives are moved into 0–360 where the grid uses that range. Points on
     * an edge give false, and so does any point when no file is open or record 1 can't be read.
     */
    public boolean isInsideGrid(double lat1, double lon1) {
        if (gribFile == null) {
            return false;
        }
        double dataPoints[] = null;
        GribRecord record = null;

        try {
            record = gribFile.getRecord(1);
        } catch (java.util.NoSuchElementException e) {
            Log.e("com.sailgrib.paid.Grib", "NoSuchElementException: " + e.getMessage(), e);
        } catch (IOException e) {
            Log.e("com.sailgrib.paid.Grib", "IOException: " + e.getMessage(), e);
        } catch (NoValidGribException e) {
            Log.e("com.sailgrib.paid.Grib", "NoValidGribException: " + e.getMessage(), e);
        } catch (NotSupportedException e) {
            Log.e("com.sailgrib.paid.Grib", "NotSupportedException: " + e.getMessage(), e);
        } catch (java.lang.OutOfMemoryError e) {
            Log.e("com.sailgrib.paid.Grib", "OutOfMemoryError: " + e.getMessage(), e);
        }

        if (record == null) {
            return false;
        }

        dataPoints = record.getGridCoords();
        int jpoints = record.getGDS().getGridNY(); // along lon
        int ipoints = record.getGDS().getGridNX();
        double lat2, lon2, lat3, lon3;

        // get values
        lat2 = dataPoints[1];
        int count = 2 * ipoints * jpoints;
        lat3 = dataPoints[count - 1];
        lon2 = dataPoints[0];
        lon3 = dataPoints[count - 2];

        double topleftlat = Math.min(lat2, lat3);
        double bottomreglat = Math.max(lat2, lat3);

        // check longitude
        if (lon2 >= 0 && lon3 >= 180) {
            // range 0-360
            if (lon1 < 0) {
                lon1 = 360 + lon1;
            }
        }
        // For example, a grid from 170 to −170 becomes 170 to 190, and a point at −175 becomes
        // 185, which is inside.
        if (lon2 >= 0 && lon3 <= 0) { // range changes between - and +, from 0
            lon3 = 360 + lon3;
            if (lon1 < 0) {
                lon1 = 360 + lon1;
            }
        }

        if (lat1 > topleftlat && lat1 < bottomreglat) {
            // The first point's longitude is the lower bound and the last point's the upper;
            // unlike the latitudes, they are not put in order.
            if (lon1 > lon2 && lon1 < lon3) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Sets everything the one-argument constructor sets, plus the handler and activity that
     * loadGrib and the session drawing in updateOverlays use.
     */
    public GribLoader(String szGribFileName, Handler handler, Activity activity) {
        context = SailGribApp.context;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        useGmt = preferences.getBoolean("use_gmt", false);
        gribFileName = szGribFileName;
        this.handler = handler;
        this.activity = activity;
    }

    /**
     * Parses the file and records its size as loadGrib does, but creates no store and writes no
     * preferences; returns whether parsing succeeded. gribFile is reset to null first, so a failed
     * reopen leaves no earlier file in place.
     */
    public boolean openGribFile() {
        final File extstore = Environment.getExternalStorageDirectory();

        File f = new File(extstore, gribFileName.replaceFirst(extstore.getAbsolutePath(), ""));
        fileSize = (int) (f.length() / 1024);
        gribFile = null;

        try {
            gribFile = new GribFile(gribFileName);
        } catch (IOException e) {
            Log.e(TAG, " " + e.getMessage());
        } catch (NotSupportedException e) {
            Log.e(TAG, " " + e.getMessage());
        } catch (NoValidGribException e) {
            Log.e(TAG, " " + e.getMessage());
        }

        return (gribFile != null);
    }
}
