package app.grib;

import android.content.DialogInterface;
import android.util.Log;

import app.race.ActivityCallback;
import app.race.AddBoatListener;
import app.race.Leg;
import app.race.RaceRequests;

import com.renrerix.MainActivity;

import java.util.ArrayList;

/**
 * Sends a Game_AddBoatAction request for the current leg with the given actions. The reply goes to
 * AddBoatListener.
 */
public class AddBoatDialogClickListener implements DialogInterface.OnClickListener {
	public final MainActivity mainActivity;
	public final ArrayList actions;
	
	public AddBoatDialogClickListener(MainActivity mainActivity, ArrayList actions) {
		this.mainActivity = mainActivity;
		this.actions = actions;
	}
	  
	@Override
	public void onClick(DialogInterface dialog, int which) {		
		// mainActivity.currentLeg must already be set, or this throws.
		Leg leg = mainActivity.currentLeg;
		int raceId = leg.raceId;
		int legNum = leg.legNum;
		long clientMillis = System.currentTimeMillis();
		ActivityCallback activityCallback = mainActivity.activityCallback;
	  
		Log.d(RaceRequests.TAG, "EvtaBex - Game_AddBoatAction");
		c.c.a.g.e.b_2.e_2 request = c.c.a.f.a_2.c.l.a();
		request.a.put("eventKey", "Game_AddBoatAction");
		request.a.put("race_id", raceId);
		request.a.put("leg_num", legNum);
		// The timestamp comes from the client clock, in milliseconds.
		request.a.put("ts", clientMillis);
		request.a.put("actions", actions);
		request.d(new AddBoatListener(activityCallback));
	}
}
