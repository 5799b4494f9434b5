/*
 * Tracks whether write access to external storage is held: onCreate sets permissionGranted from
 * the current grant, checkPermissions recomputes it and asks only for what is missing, and
 * onRequestPermissionsResult recomputes it from the user's answer. The tap listener is handed this
 * activity, so it can read the public fields and call checkPermissions.
 */
package com.renrerix;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import app.grib.SplashClickListener;

/**
 * Launcher screen: a tap asks for storage access until it is granted, then opens the map screen
 * (SplashClickListener).
 */
public class SplashActivity extends AppCompatActivity {

    /**
     * Ties a permission request to its answer, and answers carrying any other code are ignored.
     */
    private static final int PERMISSIONS_REQUEST = 1;

    public Activity activity;
    public boolean permissionGranted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        setContentView(R.layout.activity_splash);
        permissionGranted = ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        findViewById(R.id.splash_root).setOnClickListener(new SplashClickListener(this));
    }

    /**
     * The flag is true only when every listed permission is already held, so an empty array gives
     * true and makes no request. The request is answered later, so the flag stays false until
     * onRequestPermissionsResult runs.
     */
    public void checkPermissions(String[] permissions) {
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        permissionGranted = missing.isEmpty();
        if (!permissionGranted) {
            ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), PERMISSIONS_REQUEST);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != PERMISSIONS_REQUEST) {
            return;
        }
        // An empty result array counts as not granted. Otherwise every result must be granted:
        // {GRANTED, DENIED} gives true & true & false = false.
        permissionGranted = grantResults.length > 0;
        for (int result : grantResults) {
            permissionGranted &= result == PackageManager.PERMISSION_GRANTED;
        }
    }
}
