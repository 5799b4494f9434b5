/*
 * Runs a two-step tap-target tutorial with the MaterialTapTargetPrompt library. The first prompt
 * highlights the action button. When that prompt finishes or is dismissed, a second prompt
 * highlights the compass button and passes its state changes to a FabTapListener built with this
 * helper. Both targets are looked up in the activity, so setupFabPrompts needs the layout already
 * set.
 */
package app.grib;

import android.annotation.SuppressLint;

import com.renrerix.MainActivity;
import com.renrerix.R;

import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt;
import uk.co.samuelwall.materialtaptargetprompt.extras.PromptOptions;

public class FabPromptHelper {
    public MainActivity activity;

    @SuppressLint("RestrictedApi")
    public void setupFabPrompts() {
        PromptOptions<MaterialTapTargetPrompt.Builder> prompt = new MaterialTapTargetPrompt.Builder(activity);
        prompt.setTarget(activity.findViewById(R.id.fab_action));
        prompt.setPrimaryText(activity.getString(R.string.prompt_fab_action_primary));
        prompt.setSecondaryText(activity.getString(R.string.prompt_fab_action_secondary));
        prompt.setPromptStateChangeListener(new MaterialTapTargetPrompt.PromptStateChangeListener() {
            @Override
            public void onPromptStateChanged(MaterialTapTargetPrompt shownPrompt, int state) {
                // Once the first prompt is done, introduce the compass button
                if (state != MaterialTapTargetPrompt.STATE_FOCAL_PRESSED && (state == MaterialTapTargetPrompt.STATE_FINISHED || state == MaterialTapTargetPrompt.STATE_DISMISSED)) {
                    PromptOptions prompt2 = new MaterialTapTargetPrompt.Builder(activity);
                    prompt2.setTarget(activity.findViewById(R.id.fab_compass));
                    prompt2.setPrimaryText(activity.getString(R.string.prompt_fab_compass_primary));
                    prompt2.setSecondaryText(activity.getString(R.string.prompt_fab_compass_secondary));
                    prompt2.setPromptStateChangeListener(new FabTapListener(FabPromptHelper.this));
                    prompt2.show();
                }
            }
        });
        // Shows the first prompt; the second one waits for the listener above.
        prompt.show();
    }

    public FabPromptHelper(MainActivity a) {
        activity = a;
    }
}
