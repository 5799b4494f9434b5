/*
 * Runs the main map screen under Robolectric with GRIB files written by Grib1Writer into the
 * emulated Download folder. It checks loading, drawing, the time controls, the meteogram and how
 * the loader handles unusual files. Before each test, setUp writes a 12-message forecast dated
 * from today's UTC midnight, and startWithGrib starts MainActivity and waits until the activity's
 * overlay manager exists. Each wait alternates real sleeps, which let other threads run, with
 * advancing the paused main looper so that posted work is delivered. Tests that build their own
 * files pass them straight to a GribLoader through load, then read GribRecordStore.database.
 */
package com.renrerix;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.Duration;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import app.grib.GribLoader;
import app.grib.GribRecordStore;
import app.grib.GribTimeHelper;
import app.grib.MapCenterOverlay;
import app.grib.PressureOverlay;
import app.grib.TimelineSeekListener;
import app.grib.WindBarbOverlay;
import app.grib.WindFieldOverlay;
import app.grib3.GribInterpolator;
import com.renrerix.meteogram.MeteogramActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GribScreenTest {

    private SharedPreferences prefs;
    private Calendar today;
    private File grib;

    @Before
    public void setUp() throws Exception {
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Marks the feature prompts as already shown, so they don't sit over the views under test;
        // MapScreenTest turns them back on to test them.
        prefs.edit().putBoolean("fab_prompts_shown", true).commit();
        today = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        // Integer division drops the time of day, so today is UTC midnight and the file's 0, 12
        // and 24 h steps fall at midnight, noon and the next midnight.
        today.setTimeInMillis(System.currentTimeMillis() / 86400000L * 86400000L);
        // Written again before each test, so every test starts from the same file.
        grib = Grib1Writer.forecast(new File(Environment.getExternalStorageDirectory(), "Download/gfs_vr_100_t.grb"), today);
    }

    private static void idle(long millis) {
        // Advances the paused main looper's clock by millis, running every task that falls due in
        // that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private org.robolectric.android.controller.ActivityController<MainActivity> mainController;

    private MainActivity startWithGrib() throws Exception {
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mainController.get();
        // Polls for up to 20 s of real time; if the deadline passes, it returns anyway and the
        // test's own assertions fail.
        long deadline = System.currentTimeMillis() + 20_000;
        while (main.gribOverlayManager == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            idle(10);
        }
        // A further 100 ms lets the work posted after the manager appears run.
        idle(100);
        return main;
    }

    private static int rows(String sql) {
        try (Cursor c = GribRecordStore.database.rawQuery(sql, null)) {
            // Reads the first column of the first row, so the query must return at least one row,
            // as count(*) always does.
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    private static MapCenterOverlay centre(MainActivity main) {
        // Returns the first MapCenterOverlay in overlay order.
        for (Overlay o : main.mapView.getOverlays()) {
            if (o instanceof MapCenterOverlay) {
                return (MapCenterOverlay) o;
            }
        }
        throw new AssertionError("no MapCenterOverlay");
    }

    @Test
    public void theNewestGribOfTheDownloadFolderIsLoadedAtStart() throws Exception {
        MainActivity main = startWithGrib();
        assertEquals(grib.getAbsolutePath(), MainActivity.gribFilePath);
        assertEquals(grib.getAbsolutePath(), prefs.getString("wind_gribfile_name", ""));
        // Three steps times four fields, from Grib1Writer.forecast.
        assertEquals(12, rows("SELECT count(*) FROM records"));
        // the file's three times and now
        assertEquals(4, main.timeSpinner.getCount());
        // Progress at its maximum with the dialog closed shows that the load ran to its end.
        assertEquals(main.progressDialog.getMax(), main.progressDialog.getProgress());
        assertFalse(main.progressDialog.isShowing());
    }

    @Test
    public void theForecastIsDrawnOverTheFixedOverlaysAndTheMapMovesToIt() throws Exception {
        // Set before start, so the activity sees it when it builds the screen.
        prefs.edit().putBoolean("monochrome_windbarbs", true).commit();
        MainActivity main = startWithGrib();
        List<Overlay> overlays = main.mapView.getOverlays();
        assertTrue(overlays.stream().anyMatch(o -> o instanceof WindFieldOverlay));
        assertTrue(overlays.stream().anyMatch(o -> o instanceof WindBarbOverlay));
        assertTrue(overlays.stream().anyMatch(o -> o instanceof PressureOverlay));
        // With a file loaded, the weather overlay sits at index 16 of the overlay list.
        assertTrue(overlays.get(16) instanceof app.grib.WeatherOverlay);
        View root = main.getWindow().getDecorView();
        // Drawing the whole window runs every overlay's draw code, so the errors they log can be
        // checked below.
        root.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(root.getWidth(), root.getHeight(),
                android.graphics.Bitmap.Config.ARGB_8888)));
        assertEquals(View.VISIBLE, main.findViewById(R.id.fab_meteogram).getVisibility());
        // the wind colours of a grid that isn't global are drawn to its last column
        assertFalse(org.robolectric.shadows.ShadowLog.getLogsForTag(WindFieldOverlay.TAG).stream()
                .anyMatch(l -> l.msg.startsWith("ArrayIndexOutOfBoundsException")));
        // the file's name under the map, over a see-through box of values
        assertEquals(View.VISIBLE, main.findViewById(R.id.textViewBottomInfoGrib).getVisibility());
        assertEquals(200, centre(main).backgroundFillPaint.getAlpha());
        // The file's grid spans 45–50°N and 10–3°W, so a centre inside those bounds shows that the
        // map moved onto it.
        GeoPoint centre = (GeoPoint) main.mapView.getMapCenter();
        assertTrue(centre.getLatitude() > 45 && centre.getLatitude() < 50);
        assertTrue(centre.getLongitude() > -10 && centre.getLongitude() < -3);
    }

    @Test
    public void theTimelineStepsThroughTheTimesAndRedraws() throws Exception {
        MainActivity main = startWithGrib();
        // Starts at the first time, so stepping forward has a next entry.
        main.timeSpinner.setSelection(0);
        idle(100);
        String first = main.selectedGribTime;
        MapCenterOverlay before = centre(main);
        main.findViewById(R.id.fab_next).performClick();
        idle(100);
        assertEquals(1, main.timeSpinner.getSelectedItemPosition());
        assertNotEquals(first, main.selectedGribTime);
        // assertNotEquals uses equals, so after the redraw the centre overlay must not equal the
        // earlier one.
        assertNotEquals(before, centre(main));
        main.findViewById(R.id.fab_previous).performClick();
        idle(100);
        assertEquals(first, main.selectedGribTime);

        SeekBar seekBar = main.findViewById(R.id.timeline);
        // The listener is driven directly with the activity, not through touches on the seek bar.
        TimelineSeekListener listener = new TimelineSeekListener(main);
        listener.onStartTrackingTouch(seekBar);
        assertEquals(View.VISIBLE, main.timeLabel.getVisibility());
        // Progress 100, sent as a user change, must land on the last spinner entry once tracking
        // stops.
        listener.onProgressChanged(seekBar, 100, true);
        listener.onStopTrackingTouch(seekBar);
        idle(100);
        assertEquals(main.timeSpinner.getCount() - 1, main.timeSpinner.getSelectedItemPosition());
        assertEquals(View.GONE, main.timeLabel.getVisibility());
    }

    @Test
    public void zoomingShowsTheScaleUntilTheZoomSettles() throws Exception {
        MainActivity main = startWithGrib();
        main.findViewById(R.id.imageButtonZoomIn).performClick();
        idle(300);
        // The defaults differ between the two reads: true must be stored to pass here and false to
        // pass below, so a missing key fails both checks.
        assertTrue(prefs.getBoolean("ZoomingInOut", false));
        idle(2000);
        assertFalse(prefs.getBoolean("ZoomingInOut", true));
    }

    @Test
    public void theMeteogramShowsTheForecastAtTheMapCentre() throws Exception {
        MainActivity main = startWithGrib();
        main.findViewById(R.id.fab_meteogram).performClick();
        // The message shows as soon as the button is pressed, before the meteogram starts.
        assertTrue(main.alertDialog.isShowing());
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(MeteogramActivity.class.getName(), intent.getComponent().getClassName());
        // Robolectric records started activities without running them, so the meteogram is built
        // from the captured intent.
        MeteogramActivity meteogram = Robolectric.buildActivity(MeteogramActivity.class, intent).setup().get();
        idle(500);
        // the meteogram is ready: its message no longer covers the map
        assertFalse(main.alertDialog.isShowing());
        TableLayout table = meteogram.findViewById(R.id.tableLayoutWeather);
        StringBuilder text = new StringBuilder();
        // Joins the text of every TextView in every TableRow with '|' separators; the joined text
        // also serves as the failure message.
        for (int r = 0; r < table.getChildCount(); r++) {
            if (table.getChildAt(r) instanceof TableRow) {
                TableRow row = (TableRow) table.getChildAt(r);
                for (int c = 0; c < row.getChildCount(); c++) {
                    if (row.getChildAt(c) instanceof TextView) {
                        text.append(((TextView) row.getChildAt(c)).getText()).append('|');
                    }
                }
            }
        }
        assertTrue(text.toString(), text.toString().contains("kn"));
        assertTrue(text.toString(), text.toString().contains("hPa"));
    }

    /**
     * Builds a loader that posts to the main looper, with an activity that is built but taken
     * through no lifecycle step. It then runs loadGrib and openGribFile in turn and returns the
     * loader for GribInterpolator.
     */
    private GribLoader load(File file) {
        GribLoader loader = new GribLoader(file.getAbsolutePath(), new Handler(Looper.getMainLooper()),
                Robolectric.buildActivity(MainActivity.class).get());
        loader.loadGrib();
        loader.openGribFile();
        return loader;
    }

    @Test
    public void decodingFollowsScanDirectionBitmapAndScalesAndTimeInterpolates() throws Exception {
        Grib1Writer writer = new Grib1Writer(today);
        // south to north, binary scale 1 with 2 decimals: 0.02 resolution
        writer.scan = 64;
        // With scan 64 the first row is the southern one, so la1 is the lower latitude and row j
        // lies at 45 + j degrees.
        writer.la1 = 45000;
        writer.la2 = 50000;
        for (int step : new int[] {0, 12}) {
            double[] u = new double[48], v = new double[48];
            for (int j = 0; j < 6; j++) {
                for (int i = 0; i < 8; i++) {
                    u[j * 8 + i] = 45 + j + step;  // u = latitude, + step
                    v[j * 8 + i] = 0;
                }
            }
            // With D = 2 and E = 1, step 0 packs from R = 4500, so 47 becomes (4700 − 4500) / 2 =
            // 100.
            writer.add(33, step, 2, 1, u).add(34, step, 2, 1, v);
        }
        GribLoader loader = load(writer.write(new File(Environment.getExternalStorageDirectory(), "Download/s2n.grb")));
        DateTime six = new DateTime(today.getTimeInMillis(), DateTimeZone.UTC).plusHours(6);
        // 47°N, 8°W lies on row 2, column 2 of the grid points.
        GribInterpolator at47 = new GribInterpolator(loader, six, 47.0, -8.0, false);
        // 47 + 6 m/s at 06:00, between 47 at 00:00 and 59 at 12:00, in knots
        assertEquals(53 * 3600 / 1852.0, at47.windSpeed, 0.2);
        // v is zero and u is positive at every point, and the direction expected is 270°.
        assertEquals(270, at47.windDirection, 1);
    }

    @Test
    public void theFreeVersionKeepsTwoDaysOfTheFile() throws Exception {
        Grib1Writer writer = new Grib1Writer(today);
        // All-zero values at 0, 24, 48 and 72 h on the default grid.
        double[] values = new double[48];
        for (int step : new int[] {0, 24, 48, 72}) {
            writer.add(33, step, 0, 0, values);
        }
        load(writer.write(new File(Environment.getExternalStorageDirectory(), "Download/long.grb")));
        // Without the premium flag, only three of the four steps are stored.
        assertEquals(3, rows("SELECT count(*) FROM records"));

        prefs.edit().putBoolean("isPremium", true).commit();
        // The writer still holds the same four messages, so the file is rewritten unchanged and
        // loaded again.
        load(writer.write(new File(Environment.getExternalStorageDirectory(), "Download/long.grb")));
        assertEquals(4, rows("SELECT count(*) FROM records"));
    }

    @Test
    public void theSpinnerListsTheFileTimesAroundTheChosenOne() throws Exception {
        MainActivity main = startWithGrib();
        // Noon is the file's middle step, between 0 h and 24 h.
        long noon = today.getTimeInMillis() + 12 * 3600_000L;
        int index = GribTimeHelper.populateTimeSpinner(main.timeSpinner, main.gribOverlayManager.database, noon, null);
        assertEquals(3, main.timeSpinner.getCount());
        // The list holds the three file times, with noon at position 1.
        assertEquals(1, index);
        assertEquals(noon, GribTimeHelper.parseTime(main.timeSpinner.getItemAtPosition(index).toString()));
        // no chosen time, with the first day's hours merged in: no position
        prefs.edit().putBoolean("show_every_hour_first_day", true).commit();
        assertEquals(-1, GribTimeHelper.populateTimeSpinner(main.timeSpinner, main.gribOverlayManager.database, 0L, null));
    }

    @Test
    public void currentsOfTheBshTablesInAFileWithAShortNameAreRead() throws Exception {
        Grib1Writer writer = new Grib1Writer(today);
        // Table 3 and centre 255 go into every message this writer adds.
        writer.table = 3;
        writer.centre = 255;
        for (int step : new int[] {0, 12}) {
            writer.add(49, step, 0, 0, new double[48]).add(50, step, 0, 0, new double[48]);
        }
        GribLoader loader = load(writer.write(new File(Environment.getExternalStorageDirectory(), "Download/c.grb")));
        DateTime six = new DateTime(today.getTimeInMillis(), DateTimeZone.UTC).plusHours(6);
        // The file holds only parameters 49 and 50, and the pressure read at 06:00 is exactly 0.
        assertEquals(0, new GribInterpolator(loader, six, 47.0, -8.0, false).pressure, 0);
    }

    @Test
    public void aFileWithNoGribRecordEndsItsLoading() throws Exception {
        MainActivity main = startWithGrib();
        File bad = new File(Environment.getExternalStorageDirectory(), "Download/bad.grb");
        // 100 zero bytes never contain the GRIB indicator, so no record can be found.
        java.nio.file.Files.write(bad.toPath(), new byte[100]);
        main.openGribFile(bad.getAbsolutePath());
        long deadline = System.currentTimeMillis() + 10_000;
        // Waits up to 10 s of real time for the dialog to close, idling the looper each round.
        while (main.progressDialog.isShowing() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            idle(10);
        }
        assertFalse(main.progressDialog.isShowing());
    }

    @Test
    public void wavesWithoutWindOnTwoGridsAndAnAccumulationOverNoTimeAreRead() throws Exception {
        Grib1Writer writer = new Grib1Writer(today);
        double[] values = new double[48];
        java.util.Arrays.fill(values, 2);
        for (int step : new int[] {0, 12}) {
            writer.add(2, step, 0, 0, values).add(61, step, 0, 0, values);
        }
        // the waves at 12 h on the 8 x 6 grid, at 0 h on a 4 x 3 one
        writer.add(100, 12, 0, 0, values);
        writer.nx = 4;
        writer.ny = 3;
        // 4 columns and 3 rows at 1° steps end at 48°N and 7°W: 50 − 2 and −10 + 3.
        writer.la2 = 48000;
        writer.lo2 = -7000;
        // 12 zeros fill the 4 × 3 grid.
        writer.add(100, 0, 0, 0, new double[12]);
        GribLoader loader = load(writer.write(new File(Environment.getExternalStorageDirectory(), "Download/gfs_vr_100_sg_w.grb")));
        // an accumulation whose period has no length is divided by one
        assertEquals(2, rows("SELECT count(*) FROM records WHERE type = 'apcp' AND divisor = 1"));
        DateTime six = new DateTime(today.getTimeInMillis(), DateTimeZone.UTC).plusHours(6);
        assertEquals(0, new GribInterpolator(loader, six, 47.0, -8.0, false).pressure, 0);
    }

    @Test
    public void aPointOutsideTheGridGetsTheMeteogramsMessage() throws Exception {
        MainActivity main = startWithGrib();
        // 10°N, 10°E lies outside the file's grid of 45–50°N and 10–3°W.
        main.mapView.getController().setCenter(new GeoPoint(10.0, 10.0));
        main.findViewById(R.id.fab_meteogram).performClick();
        // The map activity is paused here and resumed below, as happens when the meteogram's
        // screen opens and is left.
        mainController.pause();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Built from the captured intent, the meteogram finishes at once and leaves a toast with
        // the outside-grid message.
        assertTrue(Robolectric.buildActivity(MeteogramActivity.class, intent).setup().get().isFinishing());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.meteogram_message_point_outside_grib),
                org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // back on the map, the meteogram's message is gone
        mainController.resume();
        assertFalse(main.alertDialog.isShowing());
    }
}
