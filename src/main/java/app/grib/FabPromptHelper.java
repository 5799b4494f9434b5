package app.grib;

import android.annotation.SuppressLint;

import com.google.android.material.navigation.NavigationView;
import com.renrerix.MainActivity;
import com.renrerix.R;

/**
 * Shows a feature prompt for the action button, then one for the compass button.
 */
public class FabPromptHelper {
    public MainActivity activity;

    @SuppressLint("RestrictedApi")
    public void setupFabPrompts() {
        k.a.a.a.m.c_2<k.a.a.a.c_2.d_2> prompt = new k.a.a.a.c_2.d_2(activity);
        prompt.a(activity.findViewById(R.id.fab_action));
        prompt.d = activity.getString(R.string.prompt_fab_action_primary);
        prompt.e = activity.getString(R.string.prompt_fab_action_secondary);
        prompt.s = new k.a.a.a.c_2.e_2() {
            @Override
            public void a(k.a.a.a.c_2 shownPrompt, int state) {
                // Once the first prompt is done, introduce the compass button
                if (state != 3 && (state == 4 || state == 6)) {
                    k.a.a.a.m.c_2 prompt2 = new k.a.a.a.c_2.d_2(activity);
                    prompt2.a(activity.findViewById(R.id.fab_compass));
                    prompt2.d = activity.getString(R.string.prompt_fab_compass_primary);
                    prompt2.e = activity.getString(R.string.prompt_fab_compass_secondary);
                    prompt2.s = new FabTapListener(FabPromptHelper.this);
                    prompt2.b();
                }
            }
        };
        prompt.b();
    }

    public FabPromptHelper(MainActivity a) {
        activity = a;
        // Looks up the navigation view without keeping it.
        final NavigationView navigationView = activity.findViewById(R.id.nav_view);
    }
}
