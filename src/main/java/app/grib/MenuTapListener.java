/*
 * Second step of the prompt chain. When the my-location prompt finishes or is dismissed, it shows
 * a prompt on the toolbar's menu button. That prompt uses the menu icon, a fixed focal padding, a
 * maximum text width, and an eased animation, and its texts come from the prompt's own resource
 * finder. It then hands the same owner to an EmptyTapListener for the next state change.
 */
package app.grib;

import androidx.appcompat.widget.Toolbar;

import com.renrerix.R;

import androidx.interpolator.view.animation.FastOutSlowInInterpolator;
import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt;
import uk.co.samuelwall.materialtaptargetprompt.extras.PromptOptions;

public class MenuTapListener implements MaterialTapTargetPrompt.PromptStateChangeListener {

    public final FabPromptHelper owner;


    public MenuTapListener(FabPromptHelper owner) {
        this.owner = owner;

    }

    @Override
    public void onPromptStateChanged(MaterialTapTargetPrompt target, int next) {
        // Only the finished and dismissed states continue the chain; any other state ends it here.
        if (next != MaterialTapTargetPrompt.STATE_FOCAL_PRESSED && (next == MaterialTapTargetPrompt.STATE_FINISHED || next == MaterialTapTargetPrompt.STATE_DISMISSED)) {

            PromptOptions options = new MaterialTapTargetPrompt.Builder(owner.activity);
            options.setPrimaryText(options.getResourceFinder().getString(R.string.prompt_menu_primary));
            options.setSecondaryText(options.getResourceFinder().getString(R.string.prompt_menu_secondary));
            options.setFocalPadding(options.getResourceFinder().getResources().getDimension(R.dimen.dp40));
            options.setAnimationInterpolator(new FastOutSlowInInterpolator());
            options.setMaxTextWidth(options.getResourceFinder().getResources().getDimension(R.dimen.tap_target_menu_max_width));
            options.setIconDrawable(options.getResourceFinder().getDrawable(R.drawable.ic_menu));
            // The target is the toolbar's child at index 1, so the prompt depends on the order of
            // the toolbar's child views.
            options.setTarget(((Toolbar) owner.activity.findViewById(R.id.toolbar_main)).getChildAt(1));
            // The chain continues with EmptyTapListener when this prompt changes state.
            options.setPromptStateChangeListener(new EmptyTapListener(owner));
            options.show();
        }
    }
}
