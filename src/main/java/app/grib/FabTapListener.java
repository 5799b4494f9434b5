/*
 * Continues a chain of tap-target prompts. When the current prompt finishes or is dismissed, it
 * shows a new prompt on the my-location floating button and passes the same owner to a
 * MenuTapListener. That listener then opens the next prompt in the chain. The owner's activity is
 * used both to find the target view and to resolve the prompt text.
 */
package app.grib;

import com.renrerix.R;

import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt;
import uk.co.samuelwall.materialtaptargetprompt.extras.PromptOptions;

public class FabTapListener implements MaterialTapTargetPrompt.PromptStateChangeListener {
    /**
     * Shared with each listener further along the chain, so that every prompt is built on the same
     * activity.
     */
    public final FabPromptHelper owner;


    public FabTapListener(FabPromptHelper owner) {
        this.owner = owner;

    }

    @Override
    public void onPromptStateChanged(MaterialTapTargetPrompt target, int next) {
        // The focal-pressed check is already implied by the test for finished or dismissed, so
        // only those two states open the next prompt.
        if (next != MaterialTapTargetPrompt.STATE_FOCAL_PRESSED && (next == MaterialTapTargetPrompt.STATE_FINISHED || next == MaterialTapTargetPrompt.STATE_DISMISSED)) {
            PromptOptions options = new MaterialTapTargetPrompt.Builder(owner.activity);
            options.setTarget(owner.activity.findViewById(R.id.fab_mylocation));
            options.setPrimaryText(owner.activity.getString(R.string.prompt_fab_my_location_primary));
            options.setSecondaryText(owner.activity.getString(R.string.prompt_fab_my_location_secondary));
            // Passing the same owner here links this prompt to the menu prompt that follows once
            // it closes.
            options.setPromptStateChangeListener(new MenuTapListener(owner));
            options.show();
        }
    }
}
