/*
 * A settings screen for weather routing: it loads preferences from XML, keeps the summaries of
 * five preferences showing their current value or list label, and reacts to two keys through its
 * own shared-preference listener. The days-maximum seekbar is held at 1 or more with a singular or
 * plural summary, and the manual-mode category is shown only for calculation mode 4. On creation
 * it clears run_weather_routing and wires the run button to WeatherRoutingButtonListener; the
 * listener is unregistered in onDestroy.
 */
package com.renrerix;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.SeekBar;

import app.grib.WeatherRoutingButtonListener;
import app.settings.SettingsActivity;

import com.renrerix.util.SeekBarPreference;

public class SetWeatherRoutingActivity extends SettingsActivity  implements SharedPreferences.OnSharedPreferenceChangeListener {

    public android.content.SharedPreferences prefs;
    public android.content.SharedPreferences.Editor prefsEditor;
    public SeekBarPreference daysPreference;
    public PreferenceCategory manualModeCategory;

    /**
     * Attaches a listener so the summary is always updated with the preference value.
     * Also fires the listener once, to initialize the summary (so it shows up before the value
     * is changed.)
     */
    public static void initPreference(Preference preference) {
        preference.setOnPreferenceChangeListener(preferenceChangeListener);
        preferenceChangeListener.onPreferenceChange(preference,
                PreferenceManager.getDefaultSharedPreferences(preference.getContext())
                        .getString(preference.getKey(), ""));
    }

    // Updates the preference summary when its value changes:
    public static Preference.OnPreferenceChangeListener preferenceChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // Everything's a String to us!
            String stringValue = newValue.toString();
            CharSequence prefSummary = stringValue; // Want to see the actual value, not a label

            if (preference instanceof ListPreference) {
                // Use the label, rather than the value
                ListPreference listPreference = (ListPreference) preference;
                // A value that matches no entry gives index -1 and clears the summary to null
                // rather than showing the raw value.
                int index = listPreference.findIndexOfValue(stringValue);
                prefSummary = index >= 0 ? listPreference.getEntries()[index] : null;
            }

            preference.setSummary(prefSummary);
            return true;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.weatherrouting_preferences);
        setContentView(R.layout.activity_set_weather_routing);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.registerOnSharedPreferenceChangeListener(this);
        prefsEditor = prefs.edit();

        // Each of these keys is read with getString by initPreference, so each must hold a string.
        // routing_days_max is read with getInt and is handled separately.
        initPreference(findPreference("routing_calc_mode"));
        initPreference(findPreference("renlefen_time_step"));
        initPreference(findPreference("overall_sweep_angle"));
        initPreference(findPreference("bearing_sector_angle"));
        initPreference(findPreference("programmation_heading_tolerance"));

        daysPreference = (SeekBarPreference) this.getPreferenceScreen().findPreference("routing_days_max");
        manualModeCategory = (PreferenceCategory) findPreference("weather_routing_manual_mode_category");
        // Runs after the listener is registered, so a correction written here also reaches
        // onSharedPreferenceChanged.
        updateDaysSummary();

        prefsEditor.putBoolean("run_weather_routing", false);
        prefsEditor.commit();

        WeatherRoutingButtonListener myButtonListener = new WeatherRoutingButtonListener(this);
        Button runWrButton = this.findViewById(R.id.but_run_wr);
        runWrButton.setOnClickListener(myButtonListener);
        registerForContextMenu(runWrButton);

        // Remove the manual mode category for all modes but "Manual"
        updateManualModeVisibility();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals("routing_days_max")) {
            updateDaysSummary();
        } else if (key.equals("routing_calc_mode")) {
            updateManualModeVisibility();
        }
    }

    public final void updateManualModeVisibility() {
        // A missing value defaults to "2", which is not 4, so the category starts hidden.
        int calcMode = Integer.parseInt(prefs.getString("routing_calc_mode", "2"));
        final int MANUAL_MODE = 4;
        if (calcMode != MANUAL_MODE) {
            // Hide the manual settings
            if (manualModeCategory != null) {
                // The field keeps the category after it is removed, so it can be added back when
                // mode 4 is chosen later.
                getPreferenceScreen().removePreference(manualModeCategory);
            }
        } else {
            // Show the manual settings
            if (manualModeCategory != null) {
                getPreferenceScreen().addPreference(manualModeCategory);
            }
        }
    }

    public final void updateDaysSummary() {
        // Make sure routing_days_max >= 1
        if (prefs.getInt("routing_days_max", 8) == 0) {
            daysPreference.progress = 1;
            SeekBar seekBar = daysPreference.seekBar;
            if (seekBar != null) {
                seekBar.setProgress(1);
            }
            prefsEditor.putInt("routing_days_max", 1);
            prefsEditor.commit();
        }

        // The default of 8 gives "8" plus the plural suffix; a value of 1 gives "1" plus the
        // singular suffix.
        if (prefs.getInt("routing_days_max", 8) > 1) {
            daysPreference.setSummary(prefs.getInt("routing_days_max", 8)
                    + getString(R.string.weatherrouting_messages_days));
        } else {
            daysPreference.setSummary(prefs.getInt("routing_days_max", 8)
                    + getString(R.string.weatherrouting_messages_day));
        }
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate, so the preferences stop calling back into a
        // destroyed activity.
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    }
