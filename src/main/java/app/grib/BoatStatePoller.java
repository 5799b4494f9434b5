/*
 * Polls boat state on a timer through the activity reached via the login callback: each run
 * requests state for the current leg when one is set and the last poll is old enough, then reposts
 * itself.
 */
package app.grib;

import android.util.Log;

import com.renrerix.MainActivity;

import app.race.RaceRequests;

public class BoatStatePoller implements Runnable { 
    public final EvtaBexLoginCallback wrapper;

    @Override
    public void run() {
        try {
            if (wrapper.owner.activity.currentLeg != null) {
                long now = System.currentTimeMillis();

                // only run if the last call was long enough ago.                        
                if (now - wrapper.owner.activity.lastBoatStatePollMillis >= 240000L) {
                    RaceRequests.getBoatState(wrapper.owner.activity.currentLeg.raceId, wrapper.owner.activity.currentLeg.legNum, false, wrapper.owner.activity.activityCallback);
                    Log.d(MainActivity.TAG, "EvtaBex - running gsGame_GetBoatState from boatStateHandler");
                }
            }
        } finally {
            // always reschedule, even if the update throws an exception
            wrapper.owner.activity.boatStateHandler.postDelayed(wrapper.owner.activity.boatStateRunnable, 300000L);
        }
    }
    
    public BoatStatePoller(EvtaBexLoginCallback wrapper) {
        this.wrapper = wrapper;
    }
}
