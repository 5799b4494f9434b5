package com.renrerix;

import android.app.FragmentManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;

import org.osmdroid.config.Configuration;
import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

import java.io.File;
import java.util.List;

import app.grib.BearingOverlay;
import app.grib.CompassToggleListener;
import app.grib.CoordinateOverlay;
import app.grib.FabPromptHelper;
import app.grib.GraticuleOverlay;
import app.grib.GribActionFragment;
import app.grib.MapZoomControls;
import app.grib.RulerOverlay;
import app.grib.ScreenshotTask;
import app.grib.ShorelineOverlay;
import app.grib.TapOverlay;
import app.grib.WeatherOverlay;
import app.race.BoatState;
import app.race.Leg;

/**
 * The map screen: the toolbar, the osmdroid map with its 17 fixed overlays and the controls that
 * the listeners in app.* hang on.
 */
public class MainActivity extends AppCompatActivity
        implements MapEventsReceiver, SharedPreferences.OnSharedPreferenceChangeListener {

    public static final String TAG = "MainActivity";

    public MapView mapView;
    public Context context;
    public SharedPreferences prefs;
    public SharedPreferences.Editor prefsEditor;
    public Gson gson = new Gson();

    public CoordinateOverlay coordinateOverlay;
    public BearingOverlay bearingOverlay;
    public RulerOverlay rulerOverlay;
    public FloatingActionButton compassButton;

    public BoatState boatState;
    public Leg currentLeg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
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
        readPickedLeg();
        addFixedOverlays();

        new MapZoomControls(this, mapView);
        compassButton = findViewById(R.id.fab_compass);
        compassButton.setOnClickListener(new CompassToggleListener(this));
        findViewById(R.id.fab_action).setOnClickListener(v -> showActionPanel());
        prefs.registerOnSharedPreferenceChangeListener(this);

        if (!prefs.getBoolean("fab_prompts_shown", false)) {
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
        List<Overlay> overlays = mapView.getOverlays();
        overlays.add(new TapOverlay(this, this));
        overlays.add(new GraticuleOverlay());
        overlays.add(new ShorelineOverlay(this));
        overlays.add(new WeatherOverlay(this));
        coordinateOverlay = new CoordinateOverlay(this, this);
        overlays.add(coordinateOverlay);
        // slots 5 to 13: the game's overlays (ice limits, course, checkpoints, track, daily
        // track, followed boats and the boat) with their markers
        for (int slot = 5; slot <= 13; slot++) {
            overlays.add(new WeatherOverlay(this));
        }
        bearingOverlay = new BearingOverlay(this, "bearing");
        overlays.add(bearingOverlay);
        rulerOverlay = new RulerOverlay(this, getResources().getDrawable(R.drawable.ic_location_pin_red_48),
                mapView, bearingOverlay, false);
        overlays.add(rulerOverlay);
        overlays.add(new WeatherOverlay(this));
    }

    /** The leg picked in LegPickerActivity, whose routing target the ruler sets. */
    public void readPickedLeg() {
        String json = prefs.getString("pickedLegJson", "");
        currentLeg = json.startsWith("{") ? gson.fromJson(json, Leg.class) : null;
    }

    public void showActionPanel() {
        GeoPoint center = (GeoPoint) mapView.getMapCenter();
        GribActionFragment panel = new GribActionFragment();
        Bundle args = new Bundle();
        args.putDouble("currentLatitude", center.getLatitude());
        args.putDouble("currentLongitude", center.getLongitude());
        panel.setArguments(args);
        FragmentManager fragmentManager = getFragmentManager();
        fragmentManager.beginTransaction().replace(R.id.grib_fragment_container, panel).commit();
        findViewById(R.id.fab_action).setVisibility(View.GONE);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if ("fab_action_reset".equals(key) && sharedPreferences.getBoolean(key, false)) {
            prefsEditor.putBoolean("fab_action_reset", false).commit();
            findViewById(R.id.fab_action).setVisibility(View.VISIBLE);
        } else if ("pickedLegJson".equals(key)) {
            readPickedLeg();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_contact) {
            new ScreenshotTask(this).run();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean singleTapConfirmedHelper(GeoPoint p) {
        return false;
    }

    @Override
    public boolean longPressHelper(GeoPoint p) {
        return false;
    }

    @Override
    protected void onDestroy() {
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }
}
