package app.settings;

import androidx.viewpager.widget.ViewPager;

/**
 * Page-change listener for a ViewPager; it adds no members of its own.
 */
public class PagerListener implements ViewPager.i_2 {

}
