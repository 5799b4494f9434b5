package app.settings;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * The purchase carousel's page transformer; the pages keep the pager's own slide.
 */
public class PurchasePageTransformer implements ViewPager.PageTransformer {

    /**
     * Does nothing to any page, so only the pager's default slide shows.
     */
    @Override
    public void transformPage(View page, float position) {
    }
}
