/*
 * Moves the static carousel pager forward one page per run, with animation.
 */
package app.acquire;

import android.util.Log;

//triggered by TimerTask to scroll pages sequentially
public class PageAdvancer implements Runnable  {
    public void run(){
        // Wraps to page 0 after the last of the six icons.
        if (AcquireFragment.pageIndex == AcquireFragment.pageIcons.length)  AcquireFragment.pageIndex = 0;
        AcquireFragment.pager.setCurrentItem(AcquireFragment.pageIndex++,true);
        Log.d(AcquireFragment.TAG, "currentPage: " + AcquireFragment.pageIndex);
    }

    public PageAdvancer(AcquireFragment fragment) {
    }
}
