package app.grib;

import com.renrerix.R;

import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt;
import uk.co.samuelwall.materialtaptargetprompt.extras.PromptOptions;

/**
 * Tap-target callback that chains the next prompt, pointing at the my-location button, once the
 * current prompt finishes.
 */
public class FabTapListener implements MaterialTapTargetPrompt.PromptStateChangeListener {
    public final FabPromptHelper owner;


    public FabTapListener(FabPromptHelper owner) {
        this.owner = owner;

    }

    @Override
    public void onPromptStateChanged(MaterialTapTargetPrompt target, int next) {
        // The check against 3 is already implied by the test for 4 or 6, so only states 4 and 6
        // open the next prompt.
        if (next != 3 && (next == 4 || next == 6)) {
            PromptOptions options = new MaterialTapTargetPrompt.Builder(owner.activity);
            options.setTarget(owner.activity.findViewById(R.id.fab_mylocation));
            options.setPrimaryText(owner.activity.getString(R.string.prompt_fab_my_location_primary));
            options.setSecondaryText(owner.activity.getString(R.string.prompt_fab_my_location_secondary));
            // Chains the menu prompt to follow this one.
            options.setPromptStateChangeListener(new MenuTapListener(owner));
            options.show();
        }
    }
}
