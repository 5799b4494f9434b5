package com.renrerix;

import android.preference.PreferenceManager;

/**
 * Robolectric's application for the tests (it takes Test + the manifest's class name): the app,
 * with its download and settings addresses pointed at a closed port of this machine, so that no
 * test reaches the addresses the code names. DownloadTest points them at its own server.
 */
public class TestSailGribApp extends SailGribApp {

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs after super.onCreate() and overwrites any stored value on every start. commit()
        // writes before onCreate returns.
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putString("server_base_url", "http://127.0.0.1:9").commit();
    }
}
