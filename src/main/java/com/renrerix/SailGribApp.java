/*
 * Holds the application context and the default preferences in static fields, set in onCreate, so
 * code without its own Context can reach them, as the activities do through getContext. Both are
 * null until onCreate runs.
 */
package com.renrerix;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.StrictMode;
import android.preference.PreferenceManager;

import java.lang.reflect.Method;

public class SailGribApp extends Application {

    public static Context context;
    public static SharedPreferences prefs;
    public static String [] premiumSkus =
        { "premium_3m" };

    public static Context getContext()
        {
        return context;
        }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this.getApplicationContext();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);


        try {
            // The method is looked up by name at run time; if the lookup or the call throws, the
            // stack trace is printed and startup goes on.
            Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
            m.invoke(null);
        } catch (Exception e) {
            e.printStackTrace();
            }

        }
}
