/*
 * Runs weather routings end to end under Robolectric. setUp writes a GRIB1 forecast of steady west
 * wind into the download folder and seeds the default shared preferences with a polar, a boat
 * state, the picked leg and a target. Most tests then build MainActivity, wait for the GRIB to
 * load, start a routing and check the resulting IsochroneSession and its overlays, road book,
 * sending or stop message. Background work is awaited by polling flags such as routingBusy while
 * the paused main looper is advanced. Dialog messages are read back from the latest AlertDialog.
 * Helpers rewrite the boat state and target, so a test can change them before its own activity is
 * built.
 */
package com.renrerix;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TableLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import app.grib.GeoMath;
import app.renlefen.IsochroneNode;
import app.renlefen.IsochroneSession;
import app.renlefen.overlay.IsochroneOverlay;
import app.renlefen.overlay.RouteInfoOverlay;

import com.evtabex.sdk.android.GSAndroidPlatform;
import com.renrerix.weather_routing.roadbook.RoadBookActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Weather routing from the map screen, on a GRIB1 file, a boat state and a polar of the test's own. */
@RunWith(RobolectricTestRunner.class)
public class RoutingTest {

    /** Jib (1) best upwind, spinnaker (2) best downwind; rows by TWA 0..180, columns by TWS 0..40 kn. */
    static final String POLAR = "{\"vrPolarId\":6,\"label\":\"Class 40\",\"tws\":[0,10,20,40],\"twa\":[0,40,90,140,180],\"sails\":["
            + "{\"sailId\":1,\"speedTable\":[[0,0,0,0],[0,6,8,8],[0,9,11,11],[0,8,10,10],[0,6,8,8]]},"
            + "{\"sailId\":2,\"speedTable\":[[0,0,0,0],[0,2,3,3],[0,8,10,10],[0,11,14,14],[0,10,13,13]]}]}";

    /**
     * Default preferences of the Robolectric application, shared by setUp, the helpers and the
     * tests; MainActivity and the settings screen read and write the same store.
     */
    private SharedPreferences prefs;
    private File grib;

    /**
     * Runs before every test, so each test starts from the same GRIB file, polar, boat at 47N 8W
     * and target at 47N 5W.
     */
    @Before
    public void setUp() throws Exception {
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        Calendar hour = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        // Integer division drops the part past the hour, so for example 10:47:13 UTC becomes
        // 10:00:00 and the forecast steps fall on whole hours.
        hour.setTimeInMillis(System.currentTimeMillis() / 3600000L * 3600000L);
        // a west wind of 8 m/s (15.6 kn) on a 1° grid from 60N 40W to 10N 35E, every 3 h for 48 h
        Grib1Writer writer = new Grib1Writer(hour);
        // Corners are in thousandths of a degree; 40W to 35E in 1° steps gives 76 columns and 60N
        // down to 10N gives 51 rows, hence the 76 × 51 value arrays.
        writer.nx = 76; writer.ny = 51; writer.la1 = 60000; writer.lo1 = -40000; writer.la2 = 10000; writer.lo2 = 35000;
        double[] u = new double[76 * 51], v = new double[76 * 51], p = new double[76 * 51];
        // A u of 8 everywhere with v left at 0 is the west wind; the pressure array is filled
        // separately so that record carries a plain value.
        java.util.Arrays.fill(u, 8);
        java.util.Arrays.fill(p, 101300);
        for (int step = 0; step <= 48; step += 3) {
            // Steps 0, 3, … 48 give 17 forecast times; each adds the u array under codes 33 and
            // 180, the zero v array under 34 and pressure under 2.
            writer.add(33, step, 2, 0, u).add(34, step, 2, 0, v).add(2, step, 0, 0, p).add(180, step, 2, 0, u);
        }
        grib = writer.write(new File(Environment.getExternalStorageDirectory(), "Download/gfs_vr_100_r.grb"));
        // commit writes synchronously, so the activity built later by the test already sees these
        // values; bCompass must be true or the routing menu reports that no target is set, as
        // theRoutingButtonNeedsATargetAndAWholeGribFile shows.
        prefs.edit().putBoolean("fab_prompts_shown", true)
                .putString("pickedLegJson", "{\"raceId\":440,\"legNum\":1}")
                .putString("boatName", "Skipper")
                .putString("mBoatPolar", POLAR)
                .putBoolean("bCompass", true)
                .commit();
        boatAt(47, -8, "");
        target(47, -5);
    }

    @After
    public void tearDown() {
        ShadowAlertDialog.reset();
    }

    /**
     * Stores the boat state JSON; iceLimits is spliced in as the body of the firstPoints array, so
     * an empty string gives an empty ice line and two objects give one segment.
     */
    private void boatAt(double lat, double lon, String iceLimits) {
        prefs.edit().putString("boatStateWithLegInfos", "{\"pos\":{\"lat\":" + lat + ",\"lon\":" + lon + "},\"sailId\":1,\"options\":[],"
                + "\"boat\":{\"name\":\"Class 40\"},\"iceLimits\":{\"firstPoints\":[" + iceLimits + "],\"secondPoints\":[]}}").commit();
    }

    /**
     * Stores a single target for race 440, leg 1, the same race and leg as pickedLegJson.
     */
    private void target(double lat, double lon) {
        prefs.edit().putString("targetCoordinatesJson",
                "{\"targets\":[{\"raceId\":440,\"legNum\":1,\"lat\":" + lat + ",\"lon\":" + lon + "}]}").commit();
    }

    /**
     * Advances the paused main looper's clock by millis and runs whatever was posted up to that
     * time.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Alternates 20 ms of real sleep, which lets background threads progress, with 10 ms of looper
     * time, which delivers what they post. It gives up after 120 s of real time without failing,
     * so a condition still false then shows up as a failing assertion afterwards. The last
     * idle(100) delivers callbacks posted as the work finished.
     */
    private static void until(java.util.function.BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 120_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            idle(10);
        }
        idle(100);
    }

    /**
     * The GRIB is loaded in the background; gribOverlayManager turning non-null is what the tests
     * take as the file being ready.
     */
    private MainActivity mapWithGrib() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        until(() -> main.gribOverlayManager != null);
        return main;
    }

    /** RoutingButtonListener takes a file under 500 KB for a broken download. */
    private void fullSizeGrib() throws Exception {
        // setLength only ever grows the file here: a larger file keeps its length, a smaller one
        // is padded past 500 KB to 520 KB.
        try (RandomAccessFile file = new RandomAccessFile(grib, "rw")) {
            file.setLength(Math.max(file.length(), 520 * 1024));
        }
    }

    /** The store reports a purchase the test made. */
    private static void buyPremium(MainActivity main) throws Exception {
        main.getBillingManager().onPurchasesUpdated(BillingTest.result(0), java.util.Collections.singletonList(BillingTest.purchase(0, true)));
    }

    /** The user asks for a weather routing from the menu and waits for it. */
    private MainActivity route() throws Exception {
        // Padding comes first, before the activity and the routing button look at the file.
        fullSizeGrib();
        MainActivity main = mapWithGrib();
        shadowOf(main).clickMenuItem(R.id.action_weather_routing);
        // Lets the work posted by the click run before routingBusy is polled, so the wait below
        // does not end on a flag that has not yet been set.
        idle(100);
        until(() -> !main.routingBusy);
        return main;
    }

    /**
     * Returns null when no dialog has been shown since the last reset, so a missing alert fails
     * the comparison rather than throwing.
     */
    private static String alert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void aRoutingFromTheMenuReachesTheTargetIsDrawnAndItsRoadBookListsTheRoute() throws Exception {
        // Turned off so the isochrone overlay is checked for single-colour barbs below.
        prefs.edit().putBoolean("best_route_sail_color", false).commit();
        MainActivity main = route();

        assertEquals(1, main.routingSessions.size());
        IsochroneSession routing = main.routingSessions.get(0);
        List<IsochroneNode> path = routing.getPath();
        IsochroneNode end = path.get(path.size() - 1);
        assertEquals(47.0, end.getLat(), 1e-6);
        assertEquals(-5.0, end.getLon(), 1e-6);
        // 122 NM downwind in 15.6 kn of wind under the spinnaker, about 10 h
        double hours = (routing.getEndTime() - routing.startTime) / 3600000.0;
        // 3° of longitude at 47°N is 180 × cos 47° ≈ 122.8 NM; at roughly 11.7 to 12.7 kn, the
        // spinnaker speeds interpolated for 15.6 kn at TWA 180 and 140, that is near 10 h, inside
        // the 8 to 13 h window.
        assertTrue("hours " + hours, hours > 8 && hours < 13);
        // Index 1 is the first node after the start, so the boat's first leg is sailed under the
        // spinnaker, not the jib set in the boat state.
        assertEquals(2, path.get(1).getSail());
        assertEquals(View.VISIBLE, main.findViewById(R.id.radioR0).getVisibility());
        // the arrived route's info box stands inside the view, below its top edge
        RouteInfoOverlay info = (RouteInfoOverlay) main.mapView.getOverlays().stream().filter(o -> o instanceof RouteInfoOverlay).findFirst().get();
        // The view and the bitmap share the 360 × 584 size, so the map centre sits at y = 292 and
        // centre.y − 292 is the view's top edge, 0.
        main.mapView.layout(0, 0, 360, 584);
        info.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(360, 584, android.graphics.Bitmap.Config.ARGB_8888)), main.mapView, false);
        android.graphics.RectF box = new android.graphics.RectF();
        info.path.computeBounds(box, true);
        android.graphics.Point centre = main.mapView.getProjection().toPixels(main.mapView.getMapCenter(), null);
        assertTrue(box.top + " " + centre.y, box.top >= centre.y - 292);
        // a leg from every isochrone node to its parent; barbs in one colour, as set
        IsochroneOverlay overlay = (IsochroneOverlay) main.mapView.getOverlays().stream().filter(o -> o instanceof IsochroneOverlay).findFirst().get();
        // One drawn leg per node that has a parent, counted over the frontiers of all layers;
        // start nodes have no parent and add no leg.
        assertEquals(routing.getLayers().stream().flatMap(l -> l.getFrontier().stream()).filter(n -> n.getParent() != null).count(),
                overlay.legIsochrones.size());
        assertFalse(overlay.windColors);
        // six minutes after the start the boat is on the first leg, at that leg's speed
        IsochroneNode boat = main.gribOverlayManager.getIsochronePoint(routing, routing.startTime + 5 * 60000);
        // 0.1 h at the leg's speed is the distance run from the parent, within 0.05 NM.
        assertEquals(0.1 * boat.getSpeed(), GeoMath.haversineNm(boat.getParent().getLat(), boat.getParent().getLon(), boat.startLat, boat.startLon), 0.05);

        // The button opens RoadBookActivity; the activity is then built from the recorded intent,
        // so it receives the same extras.
        main.findViewById(R.id.fab_meteogram).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(RoadBookActivity.class.getName(), intent.getComponent().getClassName());
        RoadBookActivity roadBook = Robolectric.buildActivity(RoadBookActivity.class, intent).setup().get();
        TableLayout waypoints = roadBook.findViewById(R.id.tableLayoutWaypoints);
        // a header row per day and a row per waypoint but the last
        assertTrue(waypoints.getChildCount() >= path.size() - 1);
    }

    @Test
    public void theRoutingSettingsScreensButtonRunsTheRouting() throws Exception {
        MainActivity main = mapWithGrib();
        org.robolectric.android.controller.ActivityController<SetWeatherRoutingActivity> screen =
                Robolectric.buildActivity(SetWeatherRoutingActivity.class).setup();
        SetWeatherRoutingActivity settings = screen.get();
        // a number of days that the preference's listener refuses is not kept
        settings.daysPreference.setOnPreferenceChangeListener((preference, value) -> false);
        // 8 is the fallback when the preference has never been stored.
        int days = prefs.getInt("routing_days_max", 8);
        // The dialog is opened and its seek bar moved to two more than the stored days before the
        // positive button confirms it.
        settings.daysPreference.showDialog(null);
        settings.daysPreference.seekBar.setProgress(days + 2);
        ((AlertDialog) settings.daysPreference.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The forced false from the listener keeps the stored value unchanged.
        assertEquals(days, prefs.getInt("routing_days_max", 8));

        // The routing runs on the still-created MainActivity while the settings screen finishes
        // itself.
        settings.findViewById(R.id.but_run_wr).performClick();
        assertTrue(settings.isFinishing());
        until(() -> !main.routingBusy);
        assertEquals(1, main.routingSessions.size());
        // The run flag is read back as false once the routing is done.
        assertFalse(prefs.getBoolean("run_weather_routing", true));

        // once closed, the screen no longer answers the settings' changes
        screen.destroy();
        // After destroy, nothing writes the value back, so the 0 just stored reads back as 0.
        prefs.edit().putInt("routing_days_max", 0).commit();
        assertEquals(0, prefs.getInt("routing_days_max", -1));
    }

    @Test
    public void aLongPressRemovesARoutingAndAnUnpaidSendOffersTheSubscription() throws Exception {
        MainActivity main = route();
        // Set by hand so the send button is offered; the user has not bought premium, so sending
        // shows the subscription message instead.
        main.isLoggedInToVr = true;
        ((android.widget.RadioButton) main.findViewById(R.id.radioR0)).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.sendRoutingButton).getVisibility());

        main.findViewById(R.id.sendRoutingButton).performClick();
        assertEquals(main.getString(R.string.subscribe_premium_send_routing_message), alert());

        // The long press asks to confirm the removal; the positive button removes the routing, and
        // with none left the whole selector is hidden.
        main.findViewById(R.id.radioR0).performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertTrue(main.routingSessions.isEmpty());
        assertEquals(View.GONE, main.findViewById(R.id.radioGroupRoutings).getVisibility());
    }

    @Test
    public void aPaidUserSendsTheRoutingsWaypointsToTheGame() throws Exception {
        // Canned reply for the Game_AddBoatAction event, put in the app's files directory; the
        // system property that points to it is cleared in finally so later tests do not see it.
        File replies = new File(RuntimeEnvironment.getApplication().getFilesDir(), "replies");
        replies.mkdirs();
        java.nio.file.Files.write(new File(replies, "Game_AddBoatAction.json").toPath(), "{\"scriptData\":{}}".getBytes());
        System.setProperty("gameserver.replies.dir", replies.getAbsolutePath());
        try {
            MainActivity main = route();
            main.isLoggedInToVr = true;
            // Reports a purchase through the billing manager's own callback, which sets isPremium.
            buyPremium(main);
            assertTrue(main.isPremium);
            main.findViewById(R.id.sendRoutingButton).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle(100);
            // Picks the first request sent to the game server with that event key out of those
            // GSAndroidPlatform recorded.
            Map<String, Object> sent = GSAndroidPlatform.gs().sent.stream().filter(m -> "Game_AddBoatAction".equals(m.get("eventKey"))).findFirst().get();
            // One action per leg: every waypoint of the path except the start.
            assertEquals(main.isochroneSession.getPath().size() - 1, ((List<?>) sent.get("actions")).size());
            // The send button is hidden once the waypoints have been sent.
            assertEquals(View.GONE, main.findViewById(R.id.sendRoutingButton).getVisibility());
        } finally {
            System.clearProperty("gameserver.replies.dir");
        }
    }

    @Test
    public void aPivotOnAnIsochroneRoutesAgainFromIt() throws Exception {
        MainActivity main = route();
        buyPremium(main);
        // Redraws after the purchase before the isochrone overlays are looked up.
        main.refreshDisplay();
        // skip(2) takes the third IsochroneMapOverlay in the map's overlay order.
        app.renlefen.overlay.IsochroneMapOverlay isochrone = (app.renlefen.overlay.IsochroneMapOverlay) main.mapView.getOverlays().stream()
                .filter(o -> o instanceof app.renlefen.overlay.IsochroneMapOverlay).skip(2).findFirst().get();
        // The middle marker of that isochrone becomes the pivot; its point is kept to compare with
        // the new routing's origin.
        isochrone.pivotItem2 = isochrone.markers.get(isochrone.markers.size() / 2);
        org.osmdroid.api.IGeoPoint pivot = isochrone.pivotItem2.getPoint();
        // Calls the listener as if the positive button of the pivot dialog had been pressed; the
        // dialog itself is not needed.
        new app.renlefen.overlay.PivotClickListener(isochrone).onClick(null, DialogInterface.BUTTON_POSITIVE);
        idle(100);
        until(() -> !main.routingBusy);

        // The pivot routing is added as a second session; the first stays in place.
        assertEquals(2, main.routingSessions.size());
        IsochroneSession fromPivot = main.routingSessions.get(1);
        assertEquals(pivot.getLatitude(), fromPivot.origin.getLatitude(), 1e-4);
        assertEquals(pivot.getLongitude(), fromPivot.origin.getLongitude(), 1e-4);
        // The new routing still reaches the target's latitude of 47.
        assertEquals(47.0, fromPivot.getBestNode().getLat(), 1e-6);
    }

    @Test
    public void aFollowedBoatsBubbleRoutesThatBoatWhichCannotBeSent() throws Exception {
        fullSizeGrib();
        MainActivity main = mapWithGrib();
        buyPremium(main);
        main.isLoggedInToVr = true;
        // Adds a followed boat named Mate at 47.5N 9W directly to the overlay's items.
        main.followedBoatOverlay.items.add(new org.osmdroid.views.overlay.OverlayItem("Mate", "", new org.osmdroid.util.GeoPoint(47.5, -9.0)));
        // Lays out and draws the map at the same 360 × 584 size as the first test before the
        // bubble is tapped.
        main.mapView.layout(0, 0, 360, 584);
        main.mapView.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(360, 584, android.graphics.Bitmap.Config.ARGB_8888)));
        main.followedBoatOverlay.onTap(0);
        // The run button in the tapped boat's bubble starts a routing from that boat.
        main.followedBoatOverlay.followedMarker.getInfoWindow().getView().findViewById(R.id.but_run_wr).performClick();
        idle(100);
        until(() -> !main.routingBusy);

        IsochroneSession routing = main.routingSessions.get(0);
        // The session takes the followed boat's title as its id and that boat's position as its
        // origin.
        assertEquals("Mate", routing.sessionId);
        assertEquals(47.5, routing.origin.getLatitude(), 1e-4);
        // A routing from another boat is not offered for sending, though the user is premium and
        // logged in.
        assertEquals(View.GONE, main.findViewById(R.id.sendRoutingButton).getVisibility());
    }

    @Test
    public void theFirstIsochroneTakesTheWindOfTheForecastsAroundEachOfItsTimes() throws Exception {
        // hourly forecasts of a west wind that grows by 4 m/s an hour; the boat's state is from 50 min past the hour
        Calendar hour = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        hour.setTimeInMillis(System.currentTimeMillis() / 3600000L * 3600000L);
        Grib1Writer writer = new Grib1Writer(hour);
        // 15W to 4E is 20 columns and 50N to 41N is 10 rows, giving the 200-value arrays.
        writer.nx = 20; writer.ny = 10; writer.la1 = 50000; writer.lo1 = -15000; writer.la2 = 41000; writer.lo2 = 4000;
        double[] u = new double[200], v = new double[200], p = new double[200];
        java.util.Arrays.fill(p, 101300);
        for (int step = 0; step <= 6; step++) {
            // At step n the u wind is 4n m/s, so 0 m/s on the hour up to 24 m/s six hours later.
            java.util.Arrays.fill(u, 4 * step);
            writer.add(33, step, 2, 0, u).add(34, step, 2, 0, v).add(2, step, 0, 0, p);
        }
        // Overwrites the setUp file at the same path with this smaller grid.
        writer.write(grib);
        // lastCalcDate is 50 minutes past the forecast's first hour, the time the routing starts
        // from.
        prefs.edit().putString("boatStateWithLegInfos", "{\"pos\":{\"lat\":47,\"lon\":-8},\"sailId\":1,\"options\":[],"
                + "\"lastCalcDate\":" + (hour.getTimeInMillis() + 50 * 60000) + ",\"boat\":{\"name\":\"Class 40\"},"
                + "\"iceLimits\":{\"firstPoints\":[],\"secondPoints\":[]}}").commit();
        MainActivity main = mapWithGrib();
        // Called directly, without the menu button whose listener checks the file size, so this
        // small file is not padded.
        main.startRouting();
        until(() -> !main.routingBusy);

        // samples at 60, 70, ... 100 min: 4 to 6.7 m/s, averaged with the wind the heading before
        // ended with (3.3 m/s at 50 min for the first heading): 5 to 5.3 m/s, 9.7 to 10.4 kn
        IsochroneNode first = main.routingSessions.get(0).getPath().get(1);
        // 5 to 5.3 m/s × 1.944 is 9.7 to 10.3 kn; 10.05 ± 0.35 covers 9.7 to 10.4 kn.
        assertEquals(10.05, first.getTws(), 0.35);
    }

    @Test
    public void theRoutingButtonNeedsATargetAndAWholeGribFile() throws Exception {
        MainActivity main = mapWithGrib();
        // Without the compass flag the menu reports that no target is set.
        prefs.edit().putBoolean("bCompass", false).commit();
        shadowOf(main).clickMenuItem(R.id.action_weather_routing);
        assertEquals(main.getString(R.string.routing_target_not_set_message), alert());

        prefs.edit().putBoolean("bCompass", true).commit();
        // a download cut short
        try (RandomAccessFile file = new RandomAccessFile(grib, "rw")) {
            // 499 KB is under the 500 KB taken for a complete file.
            file.setLength(499 * 1024);
        }
        shadowOf(main).clickMenuItem(R.id.action_weather_routing);
        assertEquals(main.getString(R.string.grib_corrupt_message), alert());
        // The neutral button of the corrupt-file dialog deletes the file and leaves no routing
        // running.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle(100);
        assertFalse(grib.exists());
        assertFalse(main.routingBusy);
        // the file is gone: still no routing
        ShadowAlertDialog.reset();
        shadowOf(main).clickMenuItem(R.id.action_weather_routing);
        assertEquals(main.getString(R.string.grib_corrupt_message), alert());
        assertFalse(main.routingBusy);
    }

    @Test
    public void aStartOrTargetOutsideTheGridOnLandOrOverTheIceLimitStopsWithItsMessage() throws Exception {
        // 50E lies east of the grid's 35E edge.
        target(47, 50);
        route();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.weatherrouting_messages_destination_outside_grib), alert());

        target(47, -5);
        // 45W lies west of the grid's 40W edge.
        boatAt(47, -45, "");
        route();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.weatherrouting_messages_start_outside_grib), alert());

        // An ice line along 48N from 10W to 0 spans the target's longitude of 5W.
        boatAt(47, -8, "{\"lat\":48,\"lon\":-10},{\"lat\":48,\"lon\":0}");
        route();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.weatherrouting_messages_destination_over_ice_limit), alert());

        boatAt(47, -8, "");
        // A land shapefile at the path under sailgrib/shapefile that is read for coastlines here.
        File land = new File(Environment.getExternalStorageDirectory(), "sailgrib/shapefile/GSHHS_l_L1_clipped.shp");
        land.getParentFile().mkdirs();
        // A closed 1° square around the target at 47N 5W; the first point is repeated at the end
        // to close the ring.
        ShapefileWriter.polygon(land, new double[][] {{-5.5, 46.5}, {-5.5, 47.5}, {-4.5, 47.5}, {-4.5, 46.5}, {-5.5, 46.5}});
        // Each route() builds a new MainActivity, so the alert read is the one this routing
        // raised.
        route();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.weatherrouting_messages_destination_in_land), alert());
    }

    @Test
    public void aTargetBeyondTheGribsLastForecastStopsAtItsEnd() throws Exception {
        // 30E is 38° of longitude from the boat, about 1555 NM at 47N, more than can be sailed in
        // the GRIB's 48 hours.
        target(47, 30);
        MainActivity main = route();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.weatherrouting_messages_reached_grib_file_end), alert());
        // The best node is still over 100 NM from the target.
        assertTrue(main.routingSessions.get(0).getBestNode().distanceToEnd > 100);

        // a day at most: the routing keeps its last layer, the one that starts at 24 h
        prefs.edit().putInt("routing_days_max", 1).commit();
        // Runs a second routing with the one-day limit on the same activity; it is added after the
        // first.
        main.startRouting();
        until(() -> !main.routingBusy);
        IsochroneSession day = main.routingSessions.get(main.routingSessions.size() - 1);
        assertTrue("hours " + day.getBestNode().hours, day.getBestNode().hours > 24);
    }

    @Test
    public void theTackSideTheBestSailAndTheWindAtAPointFollowTheRules() throws Exception {
        // wind from 270: a boat heading 0 has it to port (1), heading 180 to starboard (0)
        assertEquals(1, app.grib.MathUtil.computeTack(0, 270));
        // A heading of 180 with the wind from 270 has it on the other side, so the tack is 0.
        assertEquals(0, app.grib.MathUtil.computeTack(180, 270));
        // The signed difference of 350 and 10 wraps into range as −20, not 340.
        assertEquals(-20.0, GeoMath.angleDiff(350, 10), 1e-9);
        MainActivity main = route();
        IsochroneSession routing = main.routingSessions.get(0);
        // Skips the start and the target, whose nodes do not carry a leg's sail and wind.
        for (IsochroneNode node : routing.getPath().subList(1, routing.getPath().size() - 1)) {
            // downwind under the spinnaker, gybing a few degrees either side of dead downwind
            assertEquals(2, node.getSail());
            assertTrue("twa " + node.getTwa(), node.getTwa() > 150 && node.getTwa() < 180);
            // With the wind from 270, headings below 90 are expected on tack 1 and the others on
            // tack 0.
            assertEquals(node.getHeading() < 90 ? 1 : 0, app.grib.MathUtil.computeTack(node.getHeading(), node.getTwd()));
            // 8 m/s × 1.9438 ≈ 15.55 kn, the GRIB's wind speed.
            assertEquals(15.55, node.getTws(), 0.1);
            assertEquals(270.0, node.getTwd(), 0.5);
        }
    }
}
