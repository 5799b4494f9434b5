/*
 * Runs the map screen: onCreate sets osmdroid up offline, adds the fixed overlays in a set order,
 * wires the buttons to listener classes, opens the last or newest GRIB file on a worker thread and
 * starts the settings and GRIB downloads. Later work is driven by preference changes, several of
 * them flags that are reset to false once handled. Game-server answers and pushes arrive through
 * activityCallback, which stores the boat state, tracks and polar and updates the overlays.
 * Finished routings are kept in routingSessions, oldest first, while the routing buttons count
 * from the newest.
 */
package com.renrerix;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.evtabex.sdk.GSEventConsumer;
import com.evtabex.sdk.android.GSAndroidPlatform;
import com.evtabex.sdk.api.autogen.GSRequestBuilder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.Gson;

import org.joda.time.DateTime;
import org.osmdroid.config.Configuration;
import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.grib.BearingOverlay;
import app.grib.CompassToggleListener;
import app.grib.BoatOverlay;
import app.grib.CoordinateOverlay;
import app.grib.CourseOverlay;
import app.grib.DailyTrackOverlay;
import app.grib.FollowedBoatOverlay;
import app.grib.GeoMath;
import app.grib.IceLimitsOverlay;
import app.grib.RouteOverlay;
import app.grib.FabPromptHelper;
import app.grib.ForecastClickListener;
import app.grib.GraticuleOverlay;
import app.grib.GribActionFragment;
import app.grib.GribFileFilter;
import app.grib.GribLoader;
import app.grib.GribModel;
import app.grib.GribModelLoader;
import app.grib.GribTimeHelper;
import app.grib.MapZoomControls;
import app.grib.NextItemClickListener;
import app.grib.ProgressDialogTask;
import app.acquire.AcquireFragment;
import app.billing.BillingManager;
import app.billing.BillingProvider;
import app.grib.RulerOverlay;
import app.grib.ScreenshotTask;
import app.grib.SettingsState;
import app.grib.ShorelineOverlay;
import app.grib.SpinnerPreviousListener;
import app.grib.TapOverlay;
import app.grib.TimelineSeekListener;
import app.grib.WaypointOverlay;
import app.grib.WeatherOverlay;
import app.grib.ZoomResetTask;
import app.grib2.DownloadListener;
import app.grib2.GribDownloader;
import app.grib2.ServerAddress;
import app.grib.EvtaBexLoginCallback;
import app.grib.EvtaBexLogoutHandler;
import app.race.ActivityCallback;
import app.race.Boat;
import app.race.BoatMarker;
import app.race.BoatState;
import app.race.BoatStyle;
import app.race.BoatTrackPoint;
import app.race.TrackCallback;
import app.race.Waypoint;
import app.race.BoatStatePushHandler;
import app.race.BoatTrack;
import app.race.Leg;
import app.race.Legs;
import app.race.Player;
import app.race.PlayerListCallback;
import app.race.PolarCallback;
import app.race.RaceRequests;
import app.race.SessionTerminatedHandler;
import app.race.VipStatus;
import app.race.VrPolar;
import app.renlefen.IsochroneSession;
import app.grib.AddBoatDialogClickListener;
import app.grib.EmptyDialogListener;
import app.grib.NoOpDialogListener;
import app.grib.Rb0LongClickListener;
import app.grib.Rb1LongClickListener;
import app.grib.Rb2LongClickListener;
import app.grib.Rb3LongClickListener;
import app.grib.Rb4LongClickListener;
import app.grib.RouteClickListener;
import app.grib.RoutingButtonListener;
import app.grib.RoutingDeleteListener;
import app.grib.SendRoutingClickListener;
import app.renlefen.IsochroneCallback;
import app.renlefen.IsochroneLayer;
import app.renlefen.IsochroneNode;
import app.renlefen.WeatherRouter;
import app.renlefen.overlay.RouteInfoOverlay;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import java.util.LinkedHashMap;
import java.util.Map;
import app.settings.SettingsManager;

/**
 * The map screen: the toolbar, the osmdroid map with its 17 fixed overlays and the controls that
 * the listeners in app.* hang on.
 */
public class MainActivity extends AppCompatActivity
        implements MapEventsReceiver, SharedPreferences.OnSharedPreferenceChangeListener, BillingProvider, IsochroneCallback {

    /**
     * Sends the login to the game server with the user's name and stored password once the
     * server's client is there; EvtaBexLoginCallback takes the answer.
     */
    public class LoginToVrConsumer implements GSEventConsumer {
        /**
         * The enclosing activity, exposed so that whoever holds this consumer, such as the login
         * callback made below, can reach it.
         */
        public final MainActivity activity = MainActivity.this;
        public final String username;

        public LoginToVrConsumer(String username) {
            this.username = username;
        }

        @Override
        public void onEvent(Object available) {
            // The argument is not read; the password is fetched from the preferences at the moment
            // of the event, not when the consumer was made.
            String password = LoginActivity.storedPassword(prefs);
            GSRequestBuilder requests = GSAndroidPlatform.gs().requestBuilder;
            GSRequestBuilder.AuthenticationRequest login = requests.createAuthenticationRequest();
            // The name is the one given at construction, which loginToVr reads from the username
            // preference.
            login.data.put("userName", username);
            login.data.put("password", password);
            login.send(new EvtaBexLoginCallback(this));
        }
    }

    /** What GribDownloader calls back, possibly from its worker thread. */
    public interface MainActivityCallbacks extends DownloadListener {
        /**
         * Gets the path of the saved file; the implementation below clears the downloading flag
         * and reopens the file on the UI thread.
         */
        void onGribDownloaded(String gribPath);

        /**
         * downloadNow allows a download when the latest run is newer or forced; showResult shows
         * the run's text in a toast.
         */
        void onRunUpdated(boolean downloadNow, boolean showResult);
    }

    public static final String TAG = "MainActivity";
    /** The game server's event keys of the requests that MainActivity sends. */
    public static final String EVENT_GET_POLAR = "Game_GetPolar";
    public static final String EVENT_GET_PLAYERS = "Player_GetList";
    public static final String EVENT_GET_TRACK = "Game_GetTrack";
    /** The colour of a followed boat's track and day markers. */
    public static final String FOLLOWED_BOAT_COLOR = "#1E5ADC";

    public MapView mapView;
    public SharedPreferences prefs;
    /**
     * One shared editor; each write below ends with apply or commit on it.
     */
    public SharedPreferences.Editor prefsEditor;
    /**
     * Turns the legs list into JSON for LegPickerActivity and parses the picked leg back.
     */
    public Gson gson = new Gson();

    /**
     * The fixed overlays that later code updates in place; each is made and added once in
     * addFixedOverlays.
     */
    public CoordinateOverlay coordinateOverlay;
    public IceLimitsOverlay iceLimitsOverlay;
    public CourseOverlay courseOverlay;
    public RouteOverlay routeOverlay;
    public DailyTrackOverlay dailyTrackOverlay;
    public FollowedBoatOverlay followedBoatOverlay;
    public BoatOverlay boatOverlay;
    public BearingOverlay bearingOverlay;
    public RulerOverlay rulerOverlay;
    public FloatingActionButton compassButton;

    /**
     * Latest boat state from the game server, null until the first answer arrives; requested
     * answers and pushes both replace it.
     */
    public BoatState boatState;
    /**
     * The picked leg, null when none was picked; every track, boat-state and routing request
     * checks it first.
     */
    public Leg currentLeg;

    /** The GRIB file on show, and the progress dialog's message while one opens. */
    public static String gribFilePath;
    /**
     * Set to the opened file's name just before ProgressDialogTask runs.
     */
    public static String openFileMessage = "";
    public Resources resources;
    /**
     * The loader of the GRIB on show; null until the first file has loaded, which makes
     * refreshDisplay return at once.
     */
    public GribLoader gribOverlayManager;
    public ProgressDialog progressDialog;
    public AlertDialog alertDialog;
    public Spinner timeSpinner;
    public TextView timeLabel;
    /**
     * The spinner's text for the chosen forecast time, parsed back into a time by GribTimeHelper
     * at each redraw.
     */
    public String selectedGribTime;
    /** Moves the map to the GRIB's area at the next redraw (GribLoader.updateOverlays' bGoto). */
    public boolean overlayFlag;
    /**
     * Finished routings in the order they finished, newest last; routing button i stands for
     * routingSessions.get(size - 1 - i).
     */
    public ArrayList<IsochroneSession> routingSessions = new ArrayList<>();

    /** The online game: login state and views, the boat-state poller, what the server answered. */
    public boolean isLoggedInToVr;
    public String boatName;
    public View progressBar;
    public View loginButton;
    public View loginHint;
    public View boatStateView;
    public View boatSummaryView;
    /**
     * Request code for the login screen started from the login button.
     */
    public int loginRequestCode = 1;
    public Handler boatStateHandler;
    public Runnable boatStateRunnable;
    public boolean boatStateTaskRunning;
    /**
     * When the last boat state arrived, in epoch milliseconds.
     */
    public long lastBoatStatePollMillis;
    public IsochroneSession isochroneSession;
    /** A routing is being computed; a GRIB file is being downloaded. */
    public boolean routingBusy;
    public boolean gribDownloading;
    public VipStatus vipStatus;
    public ArrayList<Player> players;
    public BoatTrack boatTrack;
    public VrPolar polar;
    /**
     * Receives every game-server answer and push; one instance is shared by all requests and
     * message handlers made in this class.
     */
    public final ActivityCallback activityCallback = new ActivityCallback() {
        @Override
        public void onBoatAdded() {
            // A newly added boat hides the send button; onRouteClick shows it again only for a
            // routing of the user's own boat.
            findViewById(R.id.sendRoutingButton).setVisibility(View.GONE);
            requestBoatState();
        }

        @Override
        public void didFinishGettingAccountDetails(VipStatus status) {
            vipStatus = status;
        }

        @Override
        public void didFinishGettingBoatState(BoatState state, boolean isAutoRefresh) {
            boatState = state;
            lastBoatStatePollMillis = System.currentTimeMillis();
            showBoatState();
            // Only a state that was asked for fetches tracks again; pushed states pass true and
            // skip that request.
            if (!isAutoRefresh) {
                requestTracks();
            }
            // the boat's polar, which the routing needs, once per boat
            if (state.boat != null && (polar == null || polar.vrPolarId != state.boat.id)) {
                GSRequestBuilder.LogEventRequest getPolar = GSAndroidPlatform.gs().requestBuilder.createLogEventRequest();
                getPolar.data.put("eventKey", EVENT_GET_POLAR);
                getPolar.data.put("polar_id", state.boat.id);
                getPolar.send(new PolarCallback(activityCallback));
            }
        }

        @Override
        public void didFinishGettingLegsList(ArrayList<Leg> legs, boolean forceUpdate) {
            // LegPickerActivity reads them from here
            prefsEditor.putString("legsJsonString", gson.toJson(new Legs(legs))).apply();
        }

        @Override
        public void didFinishGettingPlayerList(ArrayList<Player> list) {
            players = list;
            requestTracks();
        }

        @Override
        public void didFinishGettingTrack(BoatTrack track) {
            // A track whose user id matches the stored userId replaces the own route and daily
            // track; any other id is a followed boat.
            if (track.userId.equals(prefs.getString("userId", ""))) {
                boatTrack = track;
                routeOverlay.setRoute(track);
                dailyTrackOverlay.track = boatState;
                dailyTrackOverlay.trackData = track;
            } else {
                showFollowedBoat(track);
            }
            // The daily track is updated after every track answer with all the followed boats
            // received so far.
            dailyTrackOverlay.updateTracks(followedBoatOverlay.boats);
        }

        @Override
        public void didFinishGettingPolar(VrPolar boatPolar) {
            polar = boatPolar;
        }

        @Override
        public void didReceiveNewBoatStatePush(BoatState state) {
            // A push is handled as an automatic refresh, so no track request follows it.
            didFinishGettingBoatState(state, true);
        }

        @Override
        public void didReceiveSessionTerminatedMessage() {
            onVrLoggedOut(MainActivity.this);
        }
    };

    public GribDownloader gribDownloader;
    public SettingsManager settingsManager;
    /** Download the latest run even when it is the one loaded (after a purchase). */
    public boolean forceDownload;
    /** The premium state that BillingManager stores after a purchase. */
    public boolean isPremium;
    /**
     * Starts equal to the stored premium state.
     */
    public boolean fullVersion;
    public SettingsState settingsState;
    public BillingManager billingManager;

    /**
     * Forwards the downloader's two callbacks to the activity's methods, which move their work to
     * the UI thread themselves.
     */
    public final MainActivityCallbacks downloadCallbacks = new MainActivityCallbacks() {
        @Override
        public void onGribDownloaded(String gribPath) {
        gribDownloading = false;
            MainActivity.this.onGribDownloaded(gribPath);
        }

        @Override
        public void onRunUpdated(boolean downloadNow, boolean showResult) {
            MainActivity.this.onRunUpdated(downloadNow, showResult);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resources = getResources();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = prefs.edit();
        // osmdroid reads its settings before the first MapView is made; the map stays offline
        // with its tile cache in the app's own cache folder.
        Configuration.getInstance().load(this, prefs);
        File osmdroidBase = new File(getCacheDir(), "osmdroid");
        Configuration.getInstance().setOsmdroidBasePath(osmdroidBase);
        Configuration.getInstance().setOsmdroidTileCache(new File(osmdroidBase, "tiles"));
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar_main);
        setSupportActionBar(toolbar);
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        mapView = findViewById(R.id.mapView);
        mapView.setUseDataConnection(false);
        mapView.setMultiTouchControls(true);
        mapView.getController().setZoom(5);
        // Reads the picked leg before the overlays and listeners are set up, so currentLeg is in
        // place when the first requests go out.
        readPickedLeg();
        addFixedOverlays();

        // The premium state as last stored; the billing manager is made afterwards with the
        // settings state's listener.
        isPremium = prefs.getBoolean("isPremium", false);
        fullVersion = isPremium;
        settingsState = new SettingsState(this);
        billingManager = new BillingManager(this, settingsState.listener);
        ((NavigationView) findViewById(R.id.nav_view)).setNavigationItemSelectedListener(item -> {
            // Only the subscribe item is handled; any other item returns false and is left to the
            // default handling.
            if (item.getItemId() == R.id.nav_premium_subscribe) {
                drawer.closeDrawers();
                showSubscription();
                return true;
            }
            return false;
        });

        new MapZoomControls(this, mapView);
        compassButton = findViewById(R.id.fab_compass);
        compassButton.setOnClickListener(new CompassToggleListener(this));
        findViewById(R.id.fab_action).setOnClickListener(v -> showActionPanel());
        // my location: the map on the boat of the picked leg
        findViewById(R.id.fab_mylocation).setOnClickListener(v -> {
            // Without a boat state, or with one lacking a position, the map stays where it is.
            if (boatState != null && boatState.pos != null) {
                mapView.getController().setCenter(new GeoPoint(boatState.pos.lat, boatState.pos.lon));
            }
        });
        // Paired with the unregister call in onDestroy.
        prefs.registerOnSharedPreferenceChangeListener(this);

        timeSpinner = findViewById(R.id.spinner);
        timeLabel = findViewById(R.id.timeLabel);
        timeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Stores the label of the chosen item and redraws the forecast for that time.
                selectedGribTime = parent.getItemAtPosition(position).toString();
                refreshDisplay();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        findViewById(R.id.fab_next).setOnClickListener(new NextItemClickListener(this));
        findViewById(R.id.fab_previous).setOnClickListener(new SpinnerPreviousListener(this));
        ((SeekBar) findViewById(R.id.timeline)).setOnSeekBarChangeListener(new TimelineSeekListener(this));
        findViewById(R.id.fab_meteogram).setOnClickListener(new ForecastClickListener(this));
        // the routings' buttons, newest first: a tap chooses one, a long press removes it
        View.OnLongClickListener[] removers = {new Rb0LongClickListener(this), new Rb1LongClickListener(this),
                new Rb2LongClickListener(this), new Rb3LongClickListener(this), new Rb4LongClickListener(this)};
        // Buttons radioR0 to radioR4 are looked up by name, and the loop count follows the five
        // removers, so a sixth button needs both a view and a remover.
        for (int i = 0; i < removers.length; i++) {
            View radio = findViewById(getResources().getIdentifier("radioR" + i, "id", getPackageName()));
            radio.setOnClickListener(new RouteClickListener(this));
            radio.setOnLongClickListener(removers[i]);
        }
        findViewById(R.id.sendRoutingButton).setOnClickListener(new SendRoutingClickListener(this));
        // Zoom events go through ZoomListener, which delays the redraw until zooming has paused
        // for a second.
        mapView.setMapListener(new ZoomListener(this));
        openGribFile(findGribFile());

        progressBar = findViewById(R.id.progressBar);
        loginButton = findViewById(R.id.loginButton);
        loginHint = findViewById(R.id.loginHint);
        boatStateView = findViewById(R.id.boatStateView);
        boatSummaryView = findViewById(R.id.boatSummaryView);
        loginButton.setOnClickListener(v -> startActivityForResult(new Intent(this, LoginActivity.class), loginRequestCode));
        // Pushed boat states and session ends from the game server go to the same callback as
        // requested answers.
        GSAndroidPlatform.gs().messageHandler.scriptHandler = new BoatStatePushHandler(activityCallback);
        GSAndroidPlatform.gs().messageHandler.sessionHandler = new SessionTerminatedHandler(activityCallback);
        // An automatic login at start needs both the name and the password preference to be
        // non-empty.
        if (!prefs.getString("username", "").isEmpty() && !prefs.getString("password", "").isEmpty()) {
            loginToVr();
        }

        // the settings file is read once it has been downloaded
        settingsManager = new SettingsManager();
        settingsManager.downloadSettings();
        gribDownloader = new GribDownloader(this, downloadCallbacks);
        // Started last in onCreate, once the callbacks it reports to exist.
        gribDownloader.downloadLatest(true, false);

        if (!prefs.getBoolean("fab_prompts_shown", false)) {
            // commit writes at once, so the flag is stored before the prompts are scheduled and
            // they appear on the first launch only.
            prefsEditor.putBoolean("fab_prompts_shown", true).commit();
            // after the first layout, so that the prompts find their buttons in place
            mapView.post(() -> new FabPromptHelper(this).setupFabPrompts());
        }
    }

    /**
     * The 17 fixed overlays, in the order GribLoader, WeatherRouter and RulerOverlay rely on:
     * everything above index 16 is theirs to drop, and index 4 is the CoordinateOverlay.
     */
    public void addFixedOverlays() {
        // Indices follow the add order; a second WeatherOverlay holds slot 7 so that showBoatState
        // can later put the checkpoints there with set, which needs the slot to exist.
        List<Overlay> overlays = mapView.getOverlays();
        // Added first, the tap overlay is drawn beneath all others and offered touch events after
        // them.
        overlays.add(new TapOverlay(this, this));
        overlays.add(new GraticuleOverlay());
        overlays.add(new ShorelineOverlay(this));
        overlays.add(new WeatherOverlay(this));
        coordinateOverlay = new CoordinateOverlay(this, this);
        overlays.add(coordinateOverlay);
        iceLimitsOverlay = new IceLimitsOverlay(this);
        overlays.add(iceLimitsOverlay);
        courseOverlay = new CourseOverlay(this);
        overlays.add(courseOverlay);
        // slot 7: the checkpoints, once a boat state gives them
        overlays.add(new WeatherOverlay(this));
        routeOverlay = new RouteOverlay(Color.rgb(255, 87, 34), mapView);
        overlays.add(routeOverlay);
        // the daily track adds its marker (slot 9) as it is made
        dailyTrackOverlay = new DailyTrackOverlay(mapView, getResources().getDrawable(R.drawable.track_daily_point));
        overlays.add(dailyTrackOverlay);
        // the followed boats add their bubble's marker (slot 11) as they are made
        followedBoatOverlay = new FollowedBoatOverlay(this, mapView, getResources().getDrawable(R.drawable.ic_boat_followed_40));
        // The followed boats list starts empty, because every track answer reads it.
        followedBoatOverlay.boats = new ArrayList<>();
        followedBoatOverlay.dailyOverlay = dailyTrackOverlay;
        overlays.add(followedBoatOverlay);
        boatOverlay = new BoatOverlay(this, mapView);
        overlays.add(boatOverlay);
        bearingOverlay = new BearingOverlay(this, "bearing");
        overlays.add(bearingOverlay);
        rulerOverlay = new RulerOverlay(this, getResources().getDrawable(R.drawable.ic_location_pin_red_48),
                mapView, bearingOverlay, false);
        overlays.add(rulerOverlay);
        overlays.add(new WeatherOverlay(this));
    }

    /** The last GRIB file loaded, else the newest one in the download folder, else null. */
    public String findGribFile() {
        // The stored path is used only while it still names a file.
        String last = prefs.getString("last_loaded_grib_path", "");
        if (!last.isEmpty() && new File(last).isFile()) {
            return last;
        }
        // listFiles returns null when the folder is missing or unreadable, which the loop below
        // treats as an empty folder.
        File[] files = new File(Environment.getExternalStorageDirectory(), "Download").listFiles(new GribFileFilter());
        File newest = null;
        for (File file : files != null ? files : new File[0]) {
            // Newest by modification time; on a tie the file listed first is kept.
            if (newest == null || file.lastModified() > newest.lastModified()) {
                newest = file;
            }
        }
        return newest != null ? newest.getAbsolutePath() : null;
    }

    /**
     * Loads the GRIB file into the records table on a worker thread, with the progress dialog fed
     * by the loader's messages, then shows its times and its forecast.
     */
    public void openGribFile(final String path) {
        if (path == null) {
            return;
        }
        openFileMessage = new File(path).getName();
        // Called on the UI thread, runOnUiThread runs the task immediately, which the following
        // show call relies on.
        runOnUiThread(new ProgressDialogTask(this));
        progressDialog.show();
        // Messages from the loader thread are handled on the main looper, so the dialog changes
        // only on the UI thread; an act of init sets the maximum and every other message sets the
        // progress to its total.
        Handler progress = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Bundle data = msg.getData();
                if ("init".equals(data.getString("act"))) {
                    progressDialog.setMax(data.getInt("max"));
                } else {
                    progressDialog.setProgress(data.getInt("total"));
                }
            }
        };
        final GribLoader loader = new GribLoader(path, progress, this);
        // loadGrib blocks this worker thread; showGrib is posted back to the UI thread because it
        // touches views.
        new Thread(() -> {
            loader.loadGrib();
            runOnUiThread(() -> showGrib(loader, path));
        }).start();
    }

    public void showGrib(GribLoader loader, String path) {
        progressDialog.dismiss();
        // The new loader replaces the old one only once loading has finished, so the previous
        // forecast stays on show until then.
        gribOverlayManager = loader;
        gribFilePath = path;
        // Makes the next refresh move the map to the new file's area; refreshDisplay clears it
        // after that one use.
        overlayFlag = true;
        // A negative index from the helper falls back to the first item.
        int index = GribTimeHelper.populateTimeSpinner(timeSpinner, loader.database, System.currentTimeMillis(), routingSessions);
        timeSpinner.setSelection(Math.max(0, index));
        // Read back at once rather than waiting for the selection listener; an empty spinner
        // leaves null, and refreshDisplay then draws nothing.
        selectedGribTime = timeSpinner.getSelectedItem() != null ? timeSpinner.getSelectedItem().toString() : null;
        refreshDisplay();
    }

    /** Draws the forecast of the time chosen in the spinner over the fixed overlays. */
    public void refreshDisplay() {
        // Nothing to draw until a file has loaded and a time is chosen.
        if (gribOverlayManager == null || selectedGribTime == null) {
            return;
        }
        DateTime time = new DateTime(GribTimeHelper.parseTime(selectedGribTime));
        gribOverlayManager.updateOverlays(time, mapView, this, overlayFlag, getTimeIndex(), null, routingSessions);
        overlayFlag = false;
        mapView.invalidate();
    }

    public int getTimeIndex() {
        return timeSpinner.getSelectedItemPosition();
    }

    /**
     * Marks the map as zooming, so the coordinate overlay shows the scale, and redraws the GRIB
     * overlays once the zoom has settled.
     */
    public static class ZoomListener implements MapListener {
        public final MainActivity activity;
        /**
         * Bound to the main looper, so the delayed ZoomResetTask runs on the UI thread.
         */
        private final Handler handler = new Handler(Looper.getMainLooper());
        private ZoomResetTask pending;

        public ZoomListener(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public boolean onZoom(ZoomEvent event) {
            // Each zoom step cancels the pending task and posts a new one a second later, so only
            // the last step of a pinch leads to a run; e.g. steps at 0, 300 and 600 ms give one
            // run at 1600 ms.
            activity.prefsEditor.putBoolean("ZoomingInOut", true).apply();
            if (pending != null) {
                handler.removeCallbacks(pending);
            }
            pending = new ZoomResetTask(this);
            handler.postDelayed(pending, 1000);
            // Returning false leaves the event unconsumed.
            return false;
        }

        @Override
        public boolean onScroll(ScrollEvent event) {
            return false;
        }
    }

    /**
     * The latest run's text is stored; a run newer than the one loaded (or any, when forced) is
     * downloaded from the source the preferences choose.
     */
    public void onRunUpdated(boolean downloadNow, boolean showResult) {
        // Moved to the UI thread because the downloader may call from its worker thread.
        runOnUiThread(() -> {
            String mostRecent = prefs.getString("most_recent_gfs_vr_100", "");
            // Run texts are compared as strings, so a newer run must also sort later; e.g. an
            // empty stored run makes any non-empty latest run newer.
            boolean newer = mostRecent.compareTo(prefs.getString("last_loaded_gfs_vr_100", "")) > 0;
            if (showResult) {
                Toast.makeText(this, mostRecent, Toast.LENGTH_LONG).show();
            }
            // forceDownload is cleared only when a download actually starts, so a forced request
            // waits for a call with downloadNow set.
            if (downloadNow && (newer || forceDownload)) {
                forceDownload = false;
                downloadGrib();
            }
        });
    }

    /** The S3 file, the third-party provider's gzip file, or by default the CGI request of the model. */
    public void downloadGrib() {
        // Set before any task starts; onGribDownloaded clears it again.
        gribDownloading = true;
        if (prefs.getString("grib_from_s3", "false").equalsIgnoreCase("true")) {
            gribDownloader.new S3DownloadTask().execute(ServerAddress.of("https://grib-files.example/gfs_vr_100.grb"));
        } else if (prefs.getString("grib_server_provider", "sailgrib").equalsIgnoreCase("weather4d")) {
            gribDownloader.new GzipDownloadTask().execute(ServerAddress.of("http://grib4.weather4d.com/vr/last.grb.gz"));
        } else {
            // Only the model named gfs_vr_100 is requested, with its steps, parameters and
            // bounding box as form fields; e.g. parameters a and b become parameters=a,b.
            for (GribModel model : new GribModelLoader().models) {
                if (model.modelName.equals("gfs_vr_100")) {
                    String postData = "model=" + model.modelName + "&step_from=" + model.stepFrom + "&step_to=" + model.stepTo
                            + "&step_dt=" + model.stepDt + "&parameters=" + String.join(",", model.requestParameters)
                            + "&left_lon=" + model.leftLon + "&right_lon=" + model.rightLon
                            + "&top_lat=" + model.topLat + "&bottom_lat=" + model.bottomLat;
                    gribDownloader.new CgiDownloadTask().execute(postData);
                }
            }
        }
    }

    public void onGribDownloaded(String gribPath) {
        gribDownloading = false;
        // The downloader may call from another thread, so the file is opened on the UI thread.
        runOnUiThread(() -> openGribFile(gribPath));
    }

    /** The leg picked in LegPickerActivity, whose routing target the ruler sets. */
    public void readPickedLeg() {
        String json = prefs.getString("pickedLegJson", "");
        // Any stored text not starting with a brace, the empty default included, leaves no picked
        // leg.
        currentLeg = json.startsWith("{") ? gson.fromJson(json, Leg.class) : null;
    }

    public void showActionPanel() {
        // The map centre is handed to the panel as its starting position.
        GeoPoint center = (GeoPoint) mapView.getMapCenter();
        GribActionFragment panel = new GribActionFragment();
        Bundle args = new Bundle();
        args.putDouble("currentLatitude", center.getLatitude());
        args.putDouble("currentLongitude", center.getLongitude());
        panel.setArguments(args);
        FragmentManager fragmentManager = getFragmentManager();
        // The panel replaces whatever the container held, and the action button stays hidden until
        // the fab_action_reset preference turns true.
        fragmentManager.beginTransaction().replace(R.id.grib_fragment_container, panel).commit();
        findViewById(R.id.fab_action).setVisibility(View.GONE);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Each flag acts only when it turns true; writing false back fires this listener again
        // with the same key, which the getBoolean check then ignores.
        if ("fab_action_reset".equals(key) && sharedPreferences.getBoolean(key, false)) {
            prefsEditor.putBoolean("fab_action_reset", false).commit();
            findViewById(R.id.fab_action).setVisibility(View.VISIBLE);
        } else if ("check_new_grib_file_available".equals(key) && sharedPreferences.getBoolean(key, false)) {
            prefsEditor.putBoolean(key, false).apply();
            gribDownloader.downloadLatest(true, true);
        } else if ("force_grib_download_after_purchase".equals(key) && sharedPreferences.getBoolean(key, false)) {
            prefsEditor.putBoolean(key, false).apply();
            forceDownload = true;
            gribDownloader.downloadLatest(true, false);
        } else if ("loginToVr".equals(key) && sharedPreferences.getBoolean(key, false)) {
            loginToVr();
        } else if (("run_weather_routing".equals(key) || "runPivotWr".equals(key)) && sharedPreferences.getBoolean(key, false)) {
            // commit rather than apply, so the flag is written back before the routing starts.
            prefsEditor.putBoolean(key, false).commit();
            startRouting();
        } else if ("pickedLegJson".equals(key)) {
            // A newly picked leg is read again and its boat state requested, and that answer in
            // turn fetches the tracks and the polar.
            readPickedLeg();
            requestBoatState();
        } else if ("preparing_meteogram".equals(key) && !sharedPreferences.getBoolean(key, true) && alertDialog != null) {
            alertDialog.dismiss();
        }
    }

    /** The boat, its course and the ice limits on the map, and the boat panel. */
    public void showBoatState() {
        boatOverlay.updateFix(boatState.pos.lat, boatState.pos.lon, boatState.speed, boatState.heading);
        courseOverlay.loadCourse(boatState);
        // the checkpoints of the leg, in slot 7, when the state carries them
        if (boatState.checkpoints != null) {
            WaypointOverlay checkpoints = new WaypointOverlay(mapView, this, boatState, getResources().getDrawable(R.drawable.pin_waypoint));
            checkpoints.addWaypoints();
            // Replacing slot 7 keeps a single checkpoint overlay on the map, the newest one.
            mapView.getOverlays().set(7, checkpoints);
        }
        iceLimitsOverlay.setLimits(boatState);
        // display_boat_state picks the full panel, the default, or the summary view when it is
        // false.
        TextView panel = (TextView) (prefs.getBoolean("display_boat_state", true) ? boatStateView : boatSummaryView);
        // Locale.US keeps a dot as the decimal separator; e.g. a speed of 12.34 shows as 12.3 kn.
        panel.setText(String.format(java.util.Locale.US, "%s  %.1f kn  %.0f°  TWA %.0f°  #%d",
                boatState.boat != null ? boatState.boat.name : "", boatState.speed, boatState.heading, boatState.twa, boatState.rank));
        panel.setVisibility(View.VISIBLE);
        mapView.invalidate();
    }

    /** The tracks on the picked leg of the user's boat and of each followed player. */
    public void requestTracks() {
        // Tracks need a login and a picked leg, since each request names the leg's race and
        // number.
        if (!isLoggedInToVr || currentLeg == null) {
            return;
        }
        ArrayList<String> ids = new ArrayList<>();
        // The user's own id comes first, then each followed player's id.
        ids.add(prefs.getString("userId", ""));
        if (players != null) {
            for (Player player : players) {
                if (player.followed) {
                    ids.add(player.id);
                }
            }
        }
        for (String id : ids) {
            GSRequestBuilder.LogEventRequest getTrack = GSAndroidPlatform.gs().requestBuilder.createLogEventRequest();
            getTrack.data.put("eventKey", EVENT_GET_TRACK);
            getTrack.data.put("raceId", currentLeg.raceId);
            getTrack.data.put("legNum", currentLeg.legNum);
            getTrack.data.put("userId", id);
            // One request per id; each answer reaches didFinishGettingTrack on its own.
            getTrack.send(new TrackCallback(id, currentLeg.legNum, currentLeg.raceId, activityCallback));
        }
    }

    /** A followed player's boat at the end of its track, heading and speed from the last leg of it. */
    public void showFollowedBoat(BoatTrack track) {
        ArrayList<BoatTrackPoint> points = track.boatTrackPoints;
        // Without points or a player list there is no position or label to show, so nothing is
        // drawn.
        if (points == null || points.isEmpty() || players == null) {
            return;
        }
        BoatMarker boat = new BoatMarker();
        // The label is the display name of the player whose id matches the track's; with several
        // matches the last one wins.
        for (Player player : players) {
            if (player.id.equals(track.userId)) {
                boat.label = player.displayName;
            }
        }
        BoatTrackPoint last = points.get(points.size() - 1);
        boat.position = new Waypoint(last.lat, last.lon);
        boat.timestamp = last.ts;
        if (points.size() > 1) {
            BoatTrackPoint before = points.get(points.size() - 2);
            // Heading and speed come from the last two points; speed is the distance over the
            // hours between them, e.g. points 1800000 ms apart give 0.5 h, so a distance of 5
            // gives 10.
            boat.heading = GeoMath.rhumbBearing(before.lat, before.lon, last.lat, last.lon);
            double hours = (last.ts - before.ts) / 3600000.0;
            // Equal or reversed timestamps give a speed of 0 rather than a division by zero or a
            // negative speed.
            boat.speed = hours > 0 ? GeoMath.approxDistance(before.lat, before.lon, last.lat, last.lon) / hours : 0;
        }
        boat.icon = followedBoatOverlay.boatIcon;
        boat.groups = points;
        boat.setBoat(new Boat());
        boat.boat.style = new BoatStyle();
        boat.boat.style.color = FOLLOWED_BOAT_COLOR;
        ArrayList<BoatMarker> boats = followedBoatOverlay.boats;
        ArrayList<OverlayItem> items = followedBoatOverlay.items;
        // An earlier marker with the same label is removed from both lists at the same index,
        // walking backwards so removals don't shift entries still to be checked; boats and items
        // must stay parallel.
        for (int i = boats.size() - 1; i >= 0; i--) {
            if (boats.get(i).label.equals(boat.label)) {
                boats.remove(i);
                items.remove(i);
            }
        }
        boats.add(boat);
        items.add(new OverlayItem(boat.label, String.format(java.util.Locale.US, "%.1f kn  %.0f°", boat.speed, boat.heading),
                new GeoPoint(last.lat, last.lon)));
        mapView.invalidate();
    }

    /** Routes the boat (or the followed boat asked for) to the ruler's target of the picked leg. */
    public void startRouting() {
        // Routing needs a picked leg and a stored boat state with leg details; otherwise a dialog
        // says the start or destination is not set.
        if (currentLeg == null || prefs.getString("boatStateWithLegInfos", "").isEmpty()) {
            WeatherRouter.showAlertDialog(this, getString(R.string.weatherrouting_messages_start_destnation_not_set));
            return;
        }
        // Stays true until onRoutingFinished, which the router calls back through this activity.
        routingBusy = true;
        new WeatherRouter(this, mapView, routingSessions, currentLeg, this);
    }

    /** The finished routing becomes the newest and chosen one, drawn with its info box. */
    @Override
    public void onRoutingFinished(IsochroneSession session) {
        routingBusy = false;
        // a routing stopped before its first isochrone has no route to show
        ArrayList<IsochroneLayer> layers = session.getLayers();
        if (layers == null || layers.size() < 2 || layers.get(layers.size() - 1).getFrontier().isEmpty()) {
            return;
        }
        // Appended last, so it becomes button 0, which radioR0 then checks.
        routingSessions.add(session);
        ((RadioButton) findViewById(R.id.radioR0)).setChecked(true);
        onRouteClick();
        // Each finished routing adds its own info overlay on top of the fixed ones.
        mapView.getOverlays().add(new RouteInfoOverlay(this, session));
    }

    /** The index of the checked routing button, 0 for the newest routing, -1 when none is. */
    public int getCheckedRoutingId() {
        RadioGroup group = findViewById(R.id.radioGroupRoutings);
        // With no button checked the lookup finds no view, and indexOfChild then gives -1.
        return group.indexOfChild(group.findViewById(group.getCheckedRadioButtonId()));
    }

    /** The checked routing button chooses the routing that is drawn, followed and can be sent. */
    public void onRouteClick() {
        int index = getCheckedRoutingId();
        // A button without a routing behind it, e.g. radioR3 with two routings, changes nothing.
        if (index < 0 || index >= routingSessions.size()) {
            return;
        }
        for (IsochroneSession session : routingSessions) {
            session.running = false;
        }
        // Button i picks the routing i places from the end; e.g. with three routings, radioR1
        // picks routingSessions.get(1).
        isochroneSession = routingSessions.get(routingSessions.size() - 1 - index);
        isochroneSession.running = true;
        // A routing counts as the user's own when its session id equals the boatName preference,
        // ignoring case; it can be sent only then, while logged in and with a path of two or more
        // nodes.
        boolean mine = isochroneSession.sessionId.equalsIgnoreCase(prefs.getString("boatName", ""));
        findViewById(R.id.sendRoutingButton).setVisibility(isLoggedInToVr && mine && isochroneSession.getPath().size() > 1 ? View.VISIBLE : View.GONE);
        refreshDisplay();
    }

    /** A long press on a routing button asks whether to remove that routing. */
    public static void handleRadioButtonLongClick(MainActivity activity, int index) {
        // The index passed on is the button's index, counted from the newest routing, not the list
        // position.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.routing_radiogroup_remove_title)
                .setMessage(R.string.routing_radiogroup_remove_message)
                .setPositiveButton(R.string.routing_radiogroup_remove_button_positive, new RoutingDeleteListener(activity, index))
                .setNegativeButton(R.string.routing_radiogroup_remove_button_negative, new NoOpDialogListener(activity))
                .show();
    }

    /** Asks to send the routing's waypoints to the game as the boat's next actions. */
    public static void sendRouting(MainActivity activity, IsochroneSession session) {
        ArrayList<Map<String, Object>> actions = new ArrayList<>();
        ArrayList<IsochroneNode> path = session.getPath();
        // Starts at 1, skipping the first node of the path; LinkedHashMap keeps lat ahead of lon
        // in each waypoint.
        for (int i = 1; i < path.size(); i++) {
            Map<String, Object> waypoint = new LinkedHashMap<>();
            waypoint.put("lat", path.get(i).getLat());
            waypoint.put("lon", path.get(i).getLon());
            actions.add(waypoint);
        }
        // Nothing goes to the game until the positive button is pressed, whose listener receives
        // the actions list.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.send_routing_dialog_title)
                .setMessage(R.string.send_routing_dialog_message)
                .setPositiveButton(R.string.send_routing_too_old_dialog_ok, new AddBoatDialogClickListener(activity, actions))
                .setNegativeButton(R.string.send_routing_too_old_dialog_no, new EmptyDialogListener(activity))
                .show();
    }

    /** The boat state of the picked leg, asked of the game server. */
    public void requestBoatState() {
        if (isLoggedInToVr && currentLeg != null) {
            RaceRequests.getBoatState(currentLeg.raceId, currentLeg.legNum, false, activityCallback);
        }
    }

    /** Logs in to the game with the user's stored name and password. */
    public void loginToVr() {
        progressBar.setVisibility(View.VISIBLE);
        // The consumer is called at once with a placeholder argument, which it does not read, so
        // the login request goes out immediately.
        new LoginToVrConsumer(prefs.getString("username", "")).onEvent(Boolean.TRUE);
    }

    /** Ends the game session; EvtaBexLogoutHandler takes the answer. */
    public void logoutFromVr() {
        GSRequestBuilder requests = GSAndroidPlatform.gs().requestBuilder;
        requests.createEndSessionRequest().send(new EvtaBexLogoutHandler(this));
    }

    public void onLoggedIn() {
        // Rebuilds the menu, whose game items follow isLoggedInToVr; the player list answer then
        // leads to track requests.
        invalidateOptionsMenu();
        GSRequestBuilder.LogEventRequest getPlayers = GSAndroidPlatform.gs().requestBuilder.createLogEventRequest();
        getPlayers.data.put("eventKey", EVENT_GET_PLAYERS);
        getPlayers.send(new PlayerListCallback(activityCallback));
    }

    public static void updateAfterLogin(MainActivity activity) {
        activity.refreshDisplay();
    }

    public static void onVrLoggedOut(MainActivity activity) {
        // Clears the login state, shows the login views again and rebuilds the menu so the game's
        // items hide.
        activity.isLoggedInToVr = false;
        activity.loginButton.setVisibility(View.VISIBLE);
        activity.loginHint.setVisibility(View.VISIBLE);
        activity.getSupportActionBar().setTitle(R.string.app_name);
        activity.invalidateOptionsMenu();
    }

    @Override
    public BillingManager getBillingManager() {
        return billingManager;
    }

    /** The purchase screen. */
    public void showSubscription() {
        new AcquireFragment().show(getSupportFragmentManager(), "nav_premium_subscribe");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        // Logout and leg picking are offered only while logged in.
        menu.findItem(R.id.action_logout).setVisible(isLoggedInToVr);
        menu.findItem(R.id.action_pick_leg).setVisible(isLoggedInToVr);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_pick_leg) {
            startActivity(new Intent(this, LegPickerActivity.class));
            return true;
        }
        if (item.getItemId() == R.id.action_logout) {
            logoutFromVr();
            return true;
        }
        if (item.getItemId() == R.id.action_weather_routing) {
            // The menu item acts like the routing button, with no view passed.
            new RoutingButtonListener(this).onClick(null);
            return true;
        }
        if (item.getItemId() == R.id.action_contact) {
            new ScreenshotTask(this).run();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean singleTapConfirmedHelper(GeoPoint p) {
        // Taps and long presses on the map are not consumed here.
        return false;
    }

    @Override
    public boolean longPressHelper(GeoPoint p) {
        return false;
    }

    /** Back on the map, the meteogram's message is closed, whether the meteogram showed or gave up. */
    @Override
    protected void onResume() {
        super.onResume();
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        // Undoes the registration made in onCreate.
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }
}
