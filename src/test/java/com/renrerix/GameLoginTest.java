/*
 * Exercises the game login, the leg and boat-state requests, the pushed messages and the map
 * overlays built from them, with every server answer taken from JSON files in a temporary folder.
 * setUp points the "gameserver.replies.dir" property at that folder, and reply writes the answer
 * for a request key there; a key with no file is answered with an error object. logIn drives
 * MainActivity and LoginActivity the way a user would, and idle then runs a second of main-looper
 * time so the answers reach the activity. GSAndroidPlatform.gs() keeps the requests sent and the
 * pushes, and its "sent" list is cleared before each test.
 */
package com.renrerix;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

import com.evtabex.sdk.android.GSAndroidPlatform;

import app.race.Legs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GameLoginTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private SharedPreferences prefs;
    private File replies;

    @Before
    public void setUp() throws Exception {
        replies = tmp.newFolder("replies");
        // The game-server client looks up its answers by request key in this folder, so the tests
        // must set it before any activity starts.
        System.setProperty("gameserver.replies.dir", replies.getAbsolutePath());
        // gs() returns the same instance in every test, so without clearing, "sent" would still
        // hold the requests of earlier tests and index 0 would not be this test's login.
        GSAndroidPlatform.gs().sent.clear();
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putBoolean("fab_prompts_shown", true).commit();
    }

    @After
    public void tearDown() {
        // Cleared so that a later test class doesn't read answers from a folder TemporaryFolder
        // has already deleted.
        System.clearProperty("gameserver.replies.dir");
    }

    /**
     * The file name is the request key plus ".json"; writing it again replaces the answer for
     * later requests with the same key.
     */
    private void reply(String key, String json) throws Exception {
        Files.write(new File(replies, key + ".json").toPath(), json.getBytes());
    }

    private static void idle() {
        // One second of looper time lets the chained answers of a login (account, legs, players,
        // boat state) all arrive before the asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The user types the name and password into LoginActivity, which stores them and returns. */
    private MainActivity logIn(String password) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.loginButton.performClick();
        // The login button starts LoginActivity for a result; building it from that intent
        // reproduces what the system would launch.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        ((EditText) login.findViewById(R.id.username)).setText("skipper@example.org");
        ((EditText) login.findViewById(R.id.password_edit)).setText(password);
        login.findViewById(R.id.login).performClick();
        // Finishing proves the form was accepted; main then continues on its own, which is why the
        // looper is idled before returning.
        assertTrue(login.isFinishing());
        idle();
        return main;
    }

    @Test
    public void aLoginShowsTheBoatAsksForLegsAndAccountAndALogoutEndsTheSession() throws Exception {
        reply("AuthenticationRequest", "{\"userId\":\"u1\",\"displayName\":\"Skipper\"}");
        reply("Leg_GetList", "{\"scriptData\":{\"res\":[{\"raceId\":440,\"legNum\":1,\"raceName\":\"Atlantic\","
                + "\"state\":\"open\",\"legName\":\"Brest - Lisbon\",\"status\":\"started\",\"startDate\":1,"
                + "\"boat\":{\"polar_id\":6,\"name\":\"Class 40\",\"type\":\"class40\"}}]}}");
        reply("AccountDetailsRequest", "{\"scriptData\":{\"userSettings\":{\"subscription\":{\"isExpired\":false}}}}");
        reply("EndSessionRequest", "{\"sessionDuration\":65000}");
        MainActivity main = logIn("secret12");

        // The first request sent is the authentication, carrying the typed name and password as
        // fields.
        Map<String, Object> auth = GSAndroidPlatform.gs().sent.get(0);
        assertEquals(".AuthenticationRequest", auth.get("@class"));
        assertEquals("skipper@example.org", auth.get("userName"));
        assertEquals("secret12", auth.get("password"));
        assertTrue(main.isLoggedInToVr);
        assertEquals("Skipper", main.getSupportActionBar().getTitle().toString());
        assertEquals("u1", prefs.getString("userId", ""));
        assertEquals(View.GONE, main.loginButton.getVisibility());
        // The legs are stored as JSON in the preferences, so reading them back with the activity's
        // own Gson checks the stored form.
        Legs legs = main.gson.fromJson(prefs.getString("legsJsonString", ""), Legs.class);
        assertEquals("Brest - Lisbon", legs.legs.get(0).legName);
        // The account answer's "isExpired": false turns into VIP status.
        assertTrue(main.vipStatus.vip);
        assertTrue(main.boatStateTaskRunning);

        // Logging out must stop the client and the boat-state task, and bring the login button
        // back.
        shadowOf(main).clickMenuItem(R.id.action_logout);
        idle();
        assertFalse(main.isLoggedInToVr);
        assertTrue(GSAndroidPlatform.gs().stopped);
        assertFalse(main.boatStateTaskRunning);
        assertEquals(View.VISIBLE, main.loginButton.getVisibility());
    }

    @Test
    public void aPickedLegBringsTheBoatStateToTheMapAndThePanel() throws Exception {
        reply("AuthenticationRequest", "{\"userId\":\"u1\",\"displayName\":\"Skipper\"}");
        // The first leg has state "none", which the picker hides, leaving one row for the open
        // leg.
        reply("Leg_GetList", "{\"scriptData\":{\"res\":[{\"raceId\":441,\"legNum\":2,\"state\":\"none\",\"legName\":\"Hidden\","
                + "\"status\":\"started\",\"startDate\":1,\"boat\":{\"name\":\"IMOCA\"}},{\"raceId\":440,\"legNum\":1,\"state\":\"open\","
                + "\"legName\":\"Brest - Lisbon\",\"status\":\"started\",\"startDate\":1,\"boat\":{\"name\":\"Class 40\"}}]}}");
        reply("Game_GetBoatState", "{\"scriptData\":{\"boatState\":{\"_id\":{\"race_id\":440,\"leg_num\":1},"
                + "\"pos\":{\"lat\":47.2,\"lon\":-6.1},\"speed\":12.5,\"twd\":270,\"tws\":18,\"twa\":-110,\"heading\":20,"
                + "\"sail\":2,\"rank\":12,\"legStartDate\":1,\"options\":[\"foil\"]},"
                + "\"leg\":{\"boat\":{\"polar_id\":6,\"name\":\"Class 40\"},\"course\":[{\"lat\":48.3,\"lon\":-4.6},{\"lat\":43,\"lon\":-9.8}],"
                + "\"checkpoints\":[{\"side\":\"port\",\"display\":\"buoy\",\"name\":\"Finisterre\",\"start\":{\"lat\":43.25,\"lon\":-9.75}},"
                + "{\"display\":\"none\",\"name\":\"hidden\",\"start\":{\"lat\":40,\"lon\":-10}}]}}}");
        MainActivity main = logIn("secret12");
        shadowOf(main).clickMenuItem(R.id.action_pick_leg);
        Intent pick = shadowOf(main).getNextStartedActivity();
        LegPickerActivity picker = Robolectric.buildActivity(LegPickerActivity.class, pick).setup().get();
        androidx.recyclerview.widget.RecyclerView list = picker.findViewById(R.id.leg_picker_recycler_view);
        // A RecyclerView creates its rows only while laid out, so without measuring and laying it
        // out findViewByPosition would find nothing to click.
        list.measure(0, 0);
        list.layout(0, 0, 360, 600);
        assertEquals(1, list.getAdapter().getItemCount());
        list.getLayoutManager().findViewByPosition(0).performClick();
        assertTrue(picker.isFinishing());
        // the row rebound to a leg neither started nor opened shows no status
        app.grib.LegAdapter adapter = (app.grib.LegAdapter) list.getAdapter();
        // The existing row is rebound after its leg's status is changed, checking that the bind
        // clears a status text set earlier.
        androidx.recyclerview.widget.RecyclerView.ViewHolder row = list.getChildViewHolder(list.getLayoutManager().findViewByPosition(0));
        adapter.legs.legs.get(0).status = "ended";
        adapter.onBindViewHolder(row, 0);
        assertEquals("", ((app.grib.LegAdapter.LegViewHolder) row).statusView.getText().toString());
        idle();

        assertEquals(440, main.currentLeg.raceId);
        // The boat-state request must carry the race and leg numbers of the picked leg.
        assertTrue(GSAndroidPlatform.gs().sent.stream().anyMatch(r -> "Game_GetBoatState".equals(r.get("eventKey"))
                && Integer.valueOf(440).equals(r.get("raceId")) && Integer.valueOf(1).equals(r.get("legNum"))));
        assertEquals(47.2, main.boatState.pos.lat, 1e-9);
        assertEquals(2, main.boatState.course.size());
        // Index 7 relies on the order in which MainActivity adds its overlays; only one of the two
        // checkpoints remains because the other has display "none".
        app.grib.WaypointOverlay checkpoints = (app.grib.WaypointOverlay) main.mapView.getOverlays().get(7);
        assertEquals(1, checkpoints.size());
        // the port checkpoint: a red buoy at its place, titled by its name
        org.osmdroid.views.overlay.OverlayItem port = checkpoints.waypoints.get(0);
        assertEquals(43.25, port.getPoint().getLatitude(), 1e-9);
        assertEquals(-9.75, port.getPoint().getLongitude(), 1e-9);
        assertTrue(((android.graphics.drawable.BitmapDrawable) port.getMarker(0)).getBitmap()
                .sameAs(((android.graphics.drawable.BitmapDrawable) checkpoints.buoyRed).getBitmap()));
        assertEquals("Finisterre", port.getTitle());
        // The panel joins boat name, speed, heading, TWA and rank with two spaces between the
        // parts, from the fields in the boat-state answer.
        assertEquals("Class 40  12.5 kn  20°  TWA -110°  #12", ((android.widget.TextView) main.boatStateView).getText().toString());
        main.findViewById(R.id.fab_mylocation).performClick();
        // The location button centres the map on the boat, within 0.05 degrees of its latitude.
        assertEquals(47.2, main.mapView.getMapCenter().getLatitude(), 0.05);
    }

    @Test
    public void repliesMissingFieldsGetTheirDefaultsAndBrokenOnesAreDropped() throws Exception {
        reply("AuthenticationRequest", "{\"userId\":\"u1\",\"displayName\":\"Skipper\"}");
        // a leg with no boat ends the list: the legs after it are lost
        reply("Leg_GetList", "{\"scriptData\":{\"res\":[{\"raceId\":440,\"legNum\":1,\"status\":\"started\",\"boat\":{}},"
                + "{\"raceId\":442,\"status\":\"ended\",\"boat\":{}},{\"raceId\":441},{\"raceId\":443,\"boat\":{}}]}}");
        reply("Game_GetBoatState", "{\"scriptData\":{\"boatState\":{\"pos\":{\"lat\":47,\"lon\":-6},\"twaAuto\":null,"
                + "\"rank\":null,\"legStartDate\":5},\"leg\":{}}}");
        MainActivity main = logIn("secret12");
        Legs legs = main.gson.fromJson(prefs.getString("legsJsonString", ""), Legs.class);
        // Of the four legs sent, only the first is kept, and its missing fields take their
        // defaults: "No" for the sync status and 99999999 for the boat id.
        assertEquals(1, legs.legs.size());
        assertEquals("No", legs.legs.get(0).awsSyncStatus);
        assertEquals(99999999, legs.legs.get(0).boat.id);

        // Storing a picked leg in the preferences is enough to make the activity request that
        // leg's boat state.
        prefs.edit().putString("pickedLegJson", "{\"raceId\":440,\"legNum\":1}").commit();
        idle();
        // Without a sail, a rank or an auto TWA the boat state falls back to sail 1, rank 999999
        // and 0.0.
        assertEquals(1, main.boatState.sailId);
        assertEquals(999999, main.boatState.rank);
        assertEquals(0.0, main.boatState.twaAuto, 0);

        // a null legStartDate counts as none; ice limits with their south line alone draw it
        reply("Game_GetBoatState", "{\"scriptData\":{\"boatState\":{\"pos\":{\"lat\":47,\"lon\":-6},\"legStartDate\":null},"
                + "\"leg\":{\"ice_limits\":{\"south\":[{\"lat\":-60,\"lon\":0},{\"lat\":-60,\"lon\":10}]}}}}");
        // A non-zero value set beforehand shows that the null in the answer actually resets the
        // date to 0.
        main.boatState.legStartDate = 9;
        main.requestBoatState();
        idle();
        assertEquals(0, main.boatState.legStartDate);
        // Only the south line is given, and it is drawn as the first path of the ice-limit overlay
        // with its two points.
        assertEquals(2, main.iceLimitsOverlay.paths.get(0).points.size());

        // an error answer or no leg object: the reply is dropped
        for (String broken : new String[] {
                "{\"error\":{\"DETAILS\":\"NOT_ALLOWED\"}}",
                "{\"scriptData\":{\"boatState\":{\"pos\":{\"lat\":1,\"lon\":1},\"legStartDate\":5}}}"}) {
            reply("Game_GetBoatState", broken);
            main.requestBoatState();
            idle();
            // Each broken answer leaves the boat where the previous answer put it, at latitude 47.
            assertEquals(47.0, main.boatState.pos.lat, 0);
        }
        // an option that isn't a string isn't caught
        reply("Game_GetBoatState", "{\"scriptData\":{\"boatState\":{\"pos\":{\"lat\":1,\"lon\":1},\"options\":[7]},\"leg\":{}}}");
        main.requestBoatState();
        // The exception is thrown from the task run on the looper, so it comes out of idle and not
        // out of requestBoatState; the boat state stays as it was.
        try {
            idle();
            org.junit.Assert.fail();
        } catch (ClassCastException expected) {
            assertEquals(47.0, main.boatState.pos.lat, 0);
        }
    }

    @Test
    public void theBoatsPolarAndThePlayersAreAskedForAndStored() throws Exception {
        reply("AuthenticationRequest", "{\"userId\":\"u1\",\"displayName\":\"Skipper\"}");
        // Only the player whose "isFollowed" is true comes back as followed.
        reply(MainActivity.EVENT_GET_PLAYERS, "{\"scriptData\":{\"res\":[{\"country\":\"FR\",\"id\":\"p2\","
                + "\"displayName\":\"Mate\",\"genderType\":\"m\",\"isFollowed\":true,\"level\":3,\"vsr2\":7}]}}");
        reply(MainActivity.EVENT_GET_POLAR, "{\"scriptData\":{\"polar\":{\"_id\":6,\"label\":\"Class 40\",\"maxSpeed\":20,"
                + "\"tws\":[0,10,20],\"twa\":[0,90,180],\"sail\":[{\"id\":1,\"name\":\"Jib\","
                + "\"speed\":[[0,0,0],[0,8,12],[0,5,9]]}]}}}");
        reply("Game_GetBoatState", "{\"scriptData\":{\"boatState\":{\"pos\":{\"lat\":47,\"lon\":-6},\"legStartDate\":1},"
                + "\"leg\":{\"boat\":{\"polar_id\":6,\"name\":\"Class 40\"}}}}");
        MainActivity main = logIn("secret12");
        assertEquals("Mate", main.players.get(0).displayName);
        assertTrue(main.players.get(0).followed);

        prefs.edit().putString("pickedLegJson", "{\"raceId\":440,\"legNum\":1}").commit();
        idle();
        assertEquals(6, main.polar.vrPolarId);
        // Rows of the speed table follow the twa list and columns the tws list, so [1][1] is the
        // speed at 90° and 10 kn: 8.0.
        assertEquals(8.0, main.polar.sails.get(0).speedTable[1][1], 1e-9);
        assertTrue(prefs.getString("mBoatPolar", "").contains("Class 40"));
    }

    @Test
    public void theBoatsTrackAndAFollowedPlayersBoatAndTrackAreDrawnItsBubbleTogglesTheTrack() throws Exception {
        reply("AuthenticationRequest", "{\"userId\":\"u1\",\"displayName\":\"Skipper\"}");
        reply(MainActivity.EVENT_GET_PLAYERS, "{\"scriptData\":{\"res\":[{\"id\":\"p2\",\"displayName\":\"Mate\","
                + "\"isFollowed\":true},{\"id\":\"p3\",\"displayName\":\"Other\",\"isFollowed\":false}]}}");
        reply("Game_GetBoatState", "{\"scriptData\":{\"boatState\":{\"pos\":{\"lat\":46,\"lon\":-6},\"legStartDate\":1,"
                + "\"lastCalcDate\":259200000},\"leg\":{}}}");
        // The user's own track, sharing its tail with the answer below: points at 0, 12, 24 and 48
        // hours, the last one on the current position.
        String day = "\"ts\":0},{\"lat\":47,\"lon\":-5,\"ts\":43200000},{\"lat\":46.5,\"lon\":-5.5,\"ts\":86400000},"
                + "{\"lat\":46,\"lon\":-6,\"ts\":172800000}]}}";
        reply(MainActivity.EVENT_GET_TRACK + ".u1", "{\"scriptData\":{\"track\":[{\"lat\":48,\"lon\":-4," + day);
        // The mate's track ends at 36 h; its last 12 hours go from latitude 44 to 43 on the same
        // longitude, which gives the heading of 180° and the speed of 5 kn (one degree of latitude
        // is 60 nm, covered in 12 h).
        reply(MainActivity.EVENT_GET_TRACK + ".p2", "{\"scriptData\":{\"track\":[{\"lat\":48,\"lon\":-4,\"ts\":0},"
                + "{\"lat\":45,\"lon\":-4,\"ts\":43200000},{\"lat\":44,\"lon\":-4,\"ts\":86400000},{\"lat\":43,\"lon\":-4,\"ts\":129600000}]}}");
        MainActivity main = logIn("secret12");
        prefs.edit().putString("pickedLegJson", "{\"raceId\":440,\"legNum\":1}").commit();
        idle();

        // The route holds all four points of the user's track, and only the mate, as the one
        // followed player, gets a boat marker.
        assertEquals(4, main.routeOverlay.points.size());
        assertEquals(1, main.followedBoatOverlay.boats.size());
        app.race.BoatMarker mate = main.followedBoatOverlay.boats.get(0);
        assertEquals("Mate", mate.label);
        assertEquals(43.0, mate.position.lat, 1e-9);
        assertEquals(180.0, mate.heading, 1e-6);
        assertEquals(5.0, mate.speed, 1e-6);
        // the user's own track gets a marker per elapsed day, up to its current position at 72 h
        assertEquals(3, main.dailyTrackOverlay.points.size());

        // The map needs a size, zoom and centre, and one draw pass, before the overlay knows where
        // its marker is to be tapped.
        main.mapView.layout(0, 0, 360, 584);
        main.mapView.getController().setZoom(5);
        main.mapView.getController().setCenter(new org.osmdroid.util.GeoPoint(43.0, -4.0));
        main.mapView.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(360, 584, android.graphics.Bitmap.Config.ARGB_8888)));
        assertTrue(main.followedBoatOverlay.onTap(0));
        assertTrue(mate.visible);
        // the followed boat's days join the user's once its track shows
        assertEquals(4, main.dailyTrackOverlay.points.size());

        // a refresh, with a followed boat of two points before the mate: the stored track keeps
        // its points, and every day marker stays
        app.race.BoatMarker two = new app.race.BoatMarker();
        two.visible = true;
        // The points are copied into a new list so that the fake boat's track doesn't share the
        // stored list; the next assert checks that the stored track still has four points.
        two.groups = new java.util.ArrayList<>(main.boatTrack.boatTrackPoints.subList(0, 2));
        main.followedBoatOverlay.boats.add(0, two);
        main.dailyTrackOverlay.updateTracks(main.followedBoatOverlay.boats);
        assertEquals(4, main.boatTrack.boatTrackPoints.size());
        // Two points at 0 and 12 h hold no full day, so the count stays at four.
        assertEquals(4, main.dailyTrackOverlay.points.size());

        // a gap from 12 h to 60 h holds the markers of days 1 and 2, where the boat was then
        main.followedBoatOverlay.boats.clear();
        app.race.BoatTrack gap = new app.race.BoatTrack();
        gap.boatTrackPoints = new java.util.ArrayList<>();
        // Points at 0 h, 12 h and 60 h: no point falls at 24 h or 48 h, so those markers are
        // interpolated along the 12 h to 60 h leg.
        for (double[] at : new double[][] {{48, 0}, {47, 43_200_000}, {44, 216_000_000}}) {
            app.race.BoatTrackPoint point = new app.race.BoatTrackPoint();
            point.lat = at[0];
            point.lon = -4;
            point.ts = (long) at[1];
            gap.boatTrackPoints.add(point);
        }
        main.dailyTrackOverlay.trackData = gap;
        main.dailyTrackOverlay.updateTracks(main.followedBoatOverlay.boats);
        assertEquals(3, main.dailyTrackOverlay.points.size());
        // From 47 at 12 h to 44 at 60 h is three degrees over 48 hours; at 24 h that gives 47 - 3
        // × 12/48 = 46.25, and at 48 h 47 - 3 × 36/48 = 44.75.
        assertEquals(46.25, main.dailyTrackOverlay.points.get(0).getPoint().getLatitude(), 0.01);
        assertEquals(44.75, main.dailyTrackOverlay.points.get(1).getPoint().getLatitude(), 0.01);

        // no track: no markers left on the map
        main.dailyTrackOverlay.trackData = null;
        main.dailyTrackOverlay.updateTracks(main.followedBoatOverlay.boats);
        // Without track data, updateTracks clears the items already on the overlay instead of
        // keeping the old markers.
        assertTrue(main.dailyTrackOverlay.items.isEmpty());
    }

    @Test
    public void pushedBoatStatesAndTheSessionsEndReachTheScreenOthersAreDropped() throws Exception {
        reply("AuthenticationRequest", "{\"userId\":\"u1\",\"displayName\":\"Skipper\"}");
        MainActivity main = logIn("secret12");
        reply("boat", "{\"@class\":\".ScriptMessage\",\"extCode\":\"boatStatePush\",\"messageId\":\"m1\","
                + "\"data\":{\"pos\":{\"lat\":46.5,\"lon\":-8.0},\"speed\":9.5,\"heading\":200,\"twa\":150,\"rank\":3}}");
        reply("other", "{\"@class\":\".ScriptMessage\",\"extCode\":\"somethingElse\",\"data\":{\"speed\":1}}");
        reply("friend", "{\"@class\":\".FriendMessage\"}");
        reply("end", "{\"@class\":\".SessionTerminatedMessage\"}");

        // push delivers the file with this key as a message from the server; a ScriptMessage with
        // the "boatStatePush" code replaces the position and speed.
        GSAndroidPlatform.gs().push("boat");
        idle();
        assertEquals(46.5, main.boatState.pos.lat, 1e-9);
        assertEquals(9.5, main.boatState.speed, 1e-9);
        GSAndroidPlatform.gs().push("other");
        GSAndroidPlatform.gs().push("friend");
        idle();
        // Neither the other script message nor the friend message changes the speed or ends the
        // session.
        assertEquals(9.5, main.boatState.speed, 1e-9);
        assertTrue(main.isLoggedInToVr);

        // The session-terminated message logs out and brings the login button back.
        GSAndroidPlatform.gs().push("end");
        idle();
        assertFalse(main.isLoggedInToVr);
        assertEquals(View.VISIBLE, main.loginButton.getVisibility());
    }

    @Test
    public void anUnknownAccountGetsItsDialogAndGoesBackToTheLoginScreen() throws Exception {
        // The "UNRECOGNISED" detail picks the no-username dialog instead of the locked-account
        // one.
        reply("AuthenticationRequest", "{\"error\":{\"DETAILS\":\"UNRECOGNISED\"}}");
        MainActivity main = logIn("wrong");
        assertFalse(main.isLoggedInToVr);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.login_no_username_message), shadowOf(dialog).getMessage().toString());
        // The neutral button sends the user back to LoginActivity, again started for a result.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void anyOtherRefusalSaysTheAccountIsLockedAndAStoredPasswordRefillsTheField() throws Exception {
        MainActivity main = logIn("pa55word!");
        // no reply file: the server answers an error object
        assertEquals(main.getString(R.string.login_account_locked_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The stored preference doesn't hold the password as typed, yet a new LoginActivity fills
        // the field with it again.
        assertFalse("pa55word!".equals(prefs.getString("password", "")));
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("pa55word!", ((EditText) again.findViewById(R.id.password_edit)).getText().toString());
    }
}
