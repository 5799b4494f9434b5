package app.grib;

import androidx.appcompat.widget.Toolbar;

import com.renrerix.R;

/**
 * Third prompt in the chain: it highlights the toolbar's navigation menu and hands off to
 * EmptyTapListener.
 */
public class MenuTapListener implements k.a.a.a.c_2.e_2 {

    public final FabPromptHelper owner;


    public MenuTapListener(FabPromptHelper owner) {
        this.owner = owner;

    }

    @Override
    public void a(k.a.a.a.c_2 target, int next) {
        // Only states 4 and 6 continue the chain; any other state ends it here.
        if (next != 3 && (next == 4 || next == 6)) {

            k.a.a.a.m.c_2 options = new k.a.a.a.c_2.d_2(owner.activity);
            options.d = ((k.a.a.a.a_2) options.a).a.getString(R.string.prompt_menu_primary);
            options.e = ((k.a.a.a.a_2) options.a).a.getString(R.string.prompt_menu_secondary);
            // Size and width limits come from dimension resources read through the prompt's
            // resource wrapper.
            options.o = ((k.a.a.a.a_2) options.a).c().getDimension(R.dimen.dp40);
            options.p = new b.m.a.a.b_2();
            options.m = ((k.a.a.a.a_2) options.a).c().getDimension(R.dimen.tap_target_menu_max_width);
            options.q = ((k.a.a.a.a_2) options.a).a.getDrawable(R.drawable.ic_menu);
            // Targets the toolbar's second child view; this depends on the toolbar's child order
            // and fails if it has fewer than two children.
            options.a(((Toolbar) owner.activity.findViewById(R.id.toolbar_main)).getChildAt(1));
            options.s = new EmptyTapListener(owner);
            options.b();
        }
    }
}
