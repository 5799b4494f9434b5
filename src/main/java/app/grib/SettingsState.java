package app.grib;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.renrerix.MainActivity;

import j.a.a.a0.DateTimeFormat;
import j.a.a.a0.DateTimeFormatter;

import app.billing.BillingManager;

/**
   * Holds user interaction state for the application.
   */
public class SettingsState {
    /**
     * Logging tag, used as it stands.
     */
    public static final String TAG = "w0";

    public MainActivity activity;
    public SharedPreferences prefs;
    public SharedPreferences.Editor prefsEditor;
    /**
     * Any of these being true makes isBusy report a gesture in progress.
     */
    public boolean panning, zooming, rotating;
    public long lastTimestamp;

    // Formatter for timestamps
    public DateTimeFormatter dateFormat = DateTimeFormat.a("dd-MM-yyyy HH:mm:ss");

    public final BillingListener listener = new BillingListener();

    public boolean isBusy() {
        return panning || zooming || rotating;
    }

    public SettingsState(MainActivity activity) {
        this.activity = activity;
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // One shared editor; callers put values and must apply or commit themselves.
        prefsEditor = prefs.edit();
    }

    public class BillingListener implements BillingManager.BillingCallback {
        BillingListener() {
        }
    }
}
