package app.acquire;

import android.os.Handler;
import android.util.Log;

import java.util.TimerTask;

public class AutoScrollTask extends TimerTask {
        public final AcquireFragment fragment;

        public AutoScrollTask(AcquireFragment frag) {
            this.fragment = frag;
        }
        @Override
         public void run() {
            // Checked on every tick; while false, ticks still fire but do nothing. The handler and
            // runnable are read once, as onDestroyView may clear them meanwhile.
            Handler handler = fragment.handler;
            Runnable pageUpdater = fragment.pageUpdater;
            if (fragment.autoScroll && handler != null && pageUpdater != null) {
                Log.d(fragment.TAG, "handler.post(Update) has been called.");
                // Hands pageUpdater to the main-thread handler, since a TimerTask runs on the
                // Timer thread.
                handler.post(pageUpdater);
            }
        }
    }
