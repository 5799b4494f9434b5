/*
 * Makes every scroll run for the duration field's milliseconds (600 unless changed), whatever
 * duration the caller asks for.
 */
package app.settings;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

public class FixedDurationScroller extends Scroller {
    // scroll duration in milliseconds, used for every scroll
    public int duration = 600;

    public FixedDurationScroller(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy) {
        super.startScroll(startX, startY, dx, dy, duration);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        // The caller's duration argument is dropped in favour of this.duration.
        super.startScroll(startX, startY, dx, dy, this.duration);
    }
}
