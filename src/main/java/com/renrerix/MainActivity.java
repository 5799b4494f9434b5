package com.renrerix;

import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import org.osmdroid.config.Configuration;
import org.osmdroid.views.MapView;

import java.io.File;

/**
 * The map screen: the toolbar, the osmdroid map and the controls that the listeners in app.*
 * hang on.
 */
public class MainActivity extends AppCompatActivity {

    public static final String TAG = "MainActivity";

    public MapView mapView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // osmdroid reads its settings before the first MapView is made; the map stays offline
        // with its tile cache in the app's own cache folder.
        Configuration.getInstance().load(this, PreferenceManager.getDefaultSharedPreferences(this));
        File osmdroidBase = new File(getCacheDir(), "osmdroid");
        Configuration.getInstance().setOsmdroidBasePath(osmdroidBase);
        Configuration.getInstance().setOsmdroidTileCache(new File(osmdroidBase, "tiles"));
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar_main);
        setSupportActionBar(toolbar);
        mapView = findViewById(R.id.mapView);
        mapView.setUseDataConnection(false);
        mapView.setMultiTouchControls(true);
        mapView.getController().setZoom(5);
    }
}
