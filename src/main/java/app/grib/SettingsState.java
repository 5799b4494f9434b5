/*
 * Keeps the main activity's gesture flags and one preferences editor. It also supplies a billing
 * callback that copies the stored premium flag into the activity. isBusy is true while any one of
 * panning, zooming or rotating is set.
 */
package app.grib;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.renrerix.MainActivity;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import android.util.Log;

import com.android.billingclient.api.Purchase;

import java.util.List;

import app.billing.BillingManager;

/**
   * Holds user interaction state for the application.
   */
public class SettingsState {
    public static final String TAG = "w0";

    public MainActivity activity;
    public SharedPreferences prefs;
    /**
     * Created once in the constructor and shared; changes only take effect after commit or apply.
     */
    public SharedPreferences.Editor prefsEditor;
    public boolean panning, zooming, rotating;
    public long lastTimestamp;

    // Formatter for timestamps
    public DateTimeFormatter dateFormat = DateTimeFormat.forPattern("dd-MM-yyyy HH:mm:ss");

    /**
     * One callback instance for the billing manager to call back into.
     */
    public final BillingListener listener = new BillingListener();

    public boolean isBusy() {
        return panning || zooming || rotating;
    }

    public SettingsState(MainActivity activity) {
        this.activity = activity;
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        prefsEditor = prefs.edit();
    }

    public class BillingListener implements BillingManager.BillingCallback {
        BillingListener() {
        }

        @Override
        public void onBillingManagerSetupFinished() {
            Log.d(TAG, "Billing - setup finished");
        }

        /** BillingManager has stored the premium state; the screen's flags follow it. */
        @Override
        public void onPurchasesUpdated(List<Purchase> purchases) {
            // The purchases list is not read. The flag comes from the isPremium preference, false
            // by default, and fullVersion copies it.
            activity.isPremium = prefs.getBoolean("isPremium", false);
            activity.fullVersion = activity.isPremium;
        }
    }
}
