package app.grib;

import com.renrerix.R;

/**
 * Tap-target callback that chains the next prompt, pointing at the my-location button, once the
 * current prompt finishes.
 */
public class FabTapListener implements k.a.a.a.c_2.e_2 {
    public final FabPromptHelper owner;


    public FabTapListener(FabPromptHelper owner) {
        this.owner = owner;

    }

    @Override
    public void a(k.a.a.a.c_2 target, int next) {
        // The check against 3 is already implied by the test for 4 or 6, so only states 4 and 6
        // open the next prompt.
        if (next != 3 && (next == 4 || next == 6)) {
            k.a.a.a.m.c_2 options = new k.a.a.a.c_2.d_2(owner.activity);
            options.a(owner.activity.findViewById(R.id.fab_mylocation));
            options.d = owner.activity.getString(R.string.prompt_fab_my_location_primary);
            options.e = owner.activity.getString(R.string.prompt_fab_my_location_secondary);
            // Chains the menu prompt to follow this one.
            options.s = new MenuTapListener(owner);
            options.b();
        }
    }
}
