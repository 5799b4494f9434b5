/*
 * Builds the action panel shown in the grib fragment container. It reads the app's default shared
 * preferences and uses one editor for every later write. Its listeners record a user-action
 * timestamp on the routing and settings buttons, start the routing screen, and remove the panel
 * when the close icon is tapped. The caller must supply an arguments Bundle holding the current
 * coordinates.
 */
package app.grib;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.renrerix.R;
import com.renrerix.SailGribApp;
import com.renrerix.SetWeatherRoutingActivity;

public class GribActionFragment extends Fragment {
    public Context context;
    public SharedPreferences preferences;
    public SharedPreferences.Editor editor;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The context comes from the application object rather than the host activity, so
        // preference access does not depend on the fragment being attached.
        context = SailGribApp.context;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = preferences.edit();

        // The stored string is parsed as an integer, with SailGribApp.prefs (or "0") as the
        // fallback. A stored value that is not numeric makes parseInt throw.
        int sailgrib_free_paid = Integer.parseInt(preferences.getString("sailgrib_free_paid",
                Integer.toString(Integer.parseInt(SailGribApp.prefs.getString("sailgrib_free_paid", "0")))));

        Boolean isPremium = preferences.getBoolean("isPremium", false);

        // getArguments() must return a Bundle here. If a key is missing, getDouble reads it as
        // 0.0.
        double current_latitude = getArguments().getDouble("currentLatitude");
        double current_longitude = getArguments().getDouble("currentLongitude");
        // With a null root, the container's layout parameters are not applied to the inflated
        // view.
        View view = inflater.inflate(R.layout.grib_action_fragment, null);

        Button buttonRunRouting =  view.findViewById(R.id.button_run_routing);
        // The run-routing and send-routing buttons share this listener, so both open the same
        // routing screen and record the same timestamp.
        View.OnClickListener routingListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SetWeatherRoutingActivity.class);
                startActivity(intent);
                // timestamp of the user's action
                long now = org.joda.time.DateTimeUtils.currentTimeMillis();
                editor.putLong("user_action_timestamp", now);
                // commit() writes synchronously, so the timestamp is stored before the click
                // handler returns.
                editor.commit();
            }
        };

        buttonRunRouting.setOnClickListener(routingListener);

        Button buttonSendRouting =  view.findViewById(R.id.button_send_routing_to_vr);
        buttonSendRouting.setOnClickListener(routingListener);

        ImageView imageView_close =  view.findViewById(R.id.imageView_close);
        imageView_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager mFragmentManager = getFragmentManager();
                Fragment grib_fragment_container = mFragmentManager.findFragmentById(R.id.grib_fragment_container);
                // The fragment removed is whatever currently sits in grib_fragment_container. The
                // fab_action_reset flag is then stored for other code to read.
                mFragmentManager.beginTransaction().remove(grib_fragment_container).commit();
                editor.putBoolean("fab_action_reset", true);
                editor.commit();
            }
        });

        Button button_settings =  view.findViewById(R.id.button_settings);
        boolean menu_action_settings = preferences.getBoolean("menu_action_settings", true);


        // This only ever makes the button visible. When the preference is false, the button keeps
        // the visibility set in the layout.
        if (menu_action_settings == true) {
            button_settings.setVisibility(View.VISIBLE);
        }

        // Clicking the settings button only records the timestamp and opens nothing.
        button_settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // timestamp of the user's action
                long now = org.joda.time.DateTimeUtils.currentTimeMillis();
                editor.putLong("user_action_timestamp", now);
                editor.commit();
            }
        });

        return view;
    }
}
