/*
 * Feeds a ViewPager with one ImageView per drawable resource id in the list, creating each page
 * when the pager asks for it and taking it out of the container when the pager discards it.
 */
package app.settings;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;

/**
 * The purchase screen's picture carousel: one page a picture.
 */
public class PurchasePagerAdapter extends PagerAdapter {

    public final Activity activity;
    public final ArrayList<Integer> pictures;

    public PurchasePagerAdapter(Activity activity, ArrayList<Integer> pictures) {
        this.activity = activity;
        this.pictures = pictures;
    }

    @Override
    public int getCount() {
        return pictures.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as its key, so an identity comparison is
        // enough.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView page = new ImageView(activity);
        page.setImageResource(pictures.get(position));
        page.setScaleType(ImageView.ScaleType.FIT_CENTER);
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Undoes the addView of instantiateItem; the object here is the ImageView made there.
        container.removeView((View) object);
    }
}
