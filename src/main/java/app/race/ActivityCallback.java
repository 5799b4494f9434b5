/*
 * Declares the callbacks through which this package's listeners deliver results.
 * AccountDetailsListener calls didFinishGettingAccountDetails and AddBoatListener calls
 * onBoatAdded. The other methods carry boat state, legs, players, track, polar and session-end
 * events.
 */
package app.race;

import java.util.ArrayList;

/**
 * What the game's replies and pushes are handed to (MainActivity.activityCallback).
 */
public interface ActivityCallback {

    void onBoatAdded();

    void didFinishGettingAccountDetails(VipStatus vipStatus);

    void didFinishGettingBoatState(BoatState boatState, boolean isAutoRefresh);

    void didFinishGettingLegsList(ArrayList<Leg> legs, boolean forceUpdate);

    void didFinishGettingPlayerList(ArrayList<Player> players);

    void didFinishGettingTrack(BoatTrack track);

    void didFinishGettingPolar(VrPolar polar);

    void didReceiveNewBoatStatePush(BoatState boatState);

    void didReceiveSessionTerminatedMessage();
}
