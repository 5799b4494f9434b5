/*
 * Reacts to the end of a session on the EvtaBex platform by logging the session length and then
 * putting the main activity into its logged-out state. The finally block makes sure the state
 * reset still runs even when logging the duration throws. That reset covers showing a boat panel,
 * removing the pending boat state runnable and stopping the platform. A null response does nothing
 * at all.
 */
package app.grib;

import android.util.Log;
import android.view.View;

import com.evtabex.sdk.GSEventConsumer;
import com.evtabex.sdk.android.GSAndroidPlatform;
import com.evtabex.sdk.api.autogen.GSResponseBuilder;
import com.renrerix.MainActivity;

public class EvtaBexLogoutHandler implements GSEventConsumer {
    public final MainActivity activity;

    public EvtaBexLogoutHandler (MainActivity a){
        activity = a;
    }

    @Override
    public void onEvent(Object state) {
        // The cast assumes the event carries an EndSessionResponse; any other type throws
        // ClassCastException before any state changes.
        GSResponseBuilder.EndSessionResponse sess = (GSResponseBuilder.EndSessionResponse) state;
        if (sess != null) {
            try {
                // The duration is divided by 1000, rounded and printed as a float, so a duration
                // of 90,000 is logged as 90.0 seconds.
                Log.d(MainActivity.TAG,"EvtaBex - logoutFromVr - session duration: " + Float.toString(Math.round(sess.getSessionDuration() / 1000L))  + " seconds");
            }

            catch (NullPointerException nullExc) {
                Log.e(MainActivity.TAG," " + nullExc.getMessage());
            }
            finally {
                activity.isLoggedInToVr = false;

                MainActivity.onVrLoggedOut(activity);

                // The display_boat_state preference, on by default, chooses between the detailed
                // boat state view and the summary view.
                View boatPanel = (activity.prefs.getBoolean("display_boat_state", true))? activity.boatStateView : activity.boatSummaryView;
                boatPanel.setVisibility(View.VISIBLE);
                // Removing the runnable from its handler cancels any pending run, and the flag is
                // cleared to match; both the handler and the runnable must exist.
                if (activity.boatStateHandler != null)
                    if(activity.boatStateRunnable !=null) {
                        activity.boatStateHandler.removeCallbacks(activity.boatStateRunnable);
                        activity.boatStateTaskRunning = false;

                    }

                // stop the EvtaBex platform
                GSAndroidPlatform.gs().stop();
                Log.d(MainActivity.TAG,"EvtaBex -called  GSAndroidPlatform.gs().stop()");

            }
        }
    }
}
