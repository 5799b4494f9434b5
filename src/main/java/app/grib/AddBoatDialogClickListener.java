/*
 * When a dialog button is clicked, sends a Game_AddBoatAction log event request with the current
 * leg's race id and leg number, the client time in milliseconds and the action list given at
 * construction. The reply goes to an AddBoatListener built on the activity's callback. The dialog
 * and the button pressed are ignored.
 */
package app.grib;

import android.content.DialogInterface;
import android.util.Log;

import app.race.ActivityCallback;
import app.race.AddBoatListener;
import app.race.Leg;
import app.race.RaceRequests;

import com.evtabex.sdk.android.GSAndroidPlatform;
import com.evtabex.sdk.api.autogen.GSRequestBuilder;
import com.renrerix.MainActivity;

import java.util.ArrayList;

public class AddBoatDialogClickListener implements DialogInterface.OnClickListener {
	public final MainActivity mainActivity;
	public final ArrayList actions;
	
	public AddBoatDialogClickListener(MainActivity mainActivity, ArrayList actions) {
		this.mainActivity = mainActivity;
		this.actions = actions;
	}
	  
	@Override
	public void onClick(DialogInterface dialog, int which) {		
		// currentLeg is read without a null check, so it must be set before the dialog can be
		// clicked.
		Leg leg = mainActivity.currentLeg;
		int raceId = leg.raceId;
		int legNum = leg.legNum;
		long clientMillis = System.currentTimeMillis();
		ActivityCallback activityCallback = mainActivity.activityCallback;
	  
		Log.d(RaceRequests.TAG, "EvtaBex - Game_AddBoatAction");
		GSRequestBuilder.LogEventRequest request = GSAndroidPlatform.gs().requestBuilder.createLogEventRequest();
		request.data.put("eventKey", "Game_AddBoatAction");
		request.data.put("race_id", raceId);
		request.data.put("leg_num", legNum);
		request.data.put("ts", clientMillis);
		request.data.put("actions", actions);
		request.send(new AddBoatListener(activityCallback));
	}
}
