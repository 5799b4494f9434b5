package app.race;

import android.util.Log;

import com.renrerix.MainActivity;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the reply to the add-boat request and tells the activity when it succeeds.
 */
public final class AddBoatListener implements c.c.a.d_2 {

    public final ActivityCallback callback;

    public AddBoatListener(ActivityCallback callback1) {
        this.callback = callback1;
    }

    @Override
    public final void a(Object object) {
        // Any other object type throws ClassCastException here.
        c.c.a.g.d_2 response = (c.c.a.g.e.c_2.d_2) object;
        Log.d(RaceRequests.TAG, "EvtaBex - Game_AddBoatAction onEvent");
        JSONObject scriptData = null;
        Map<String, Object> data = response.a;
        JSONObject jo = new JSONObject(data);
        try {
            // If scriptData is missing, the get throws JSONException and onBoatAdded is never
            // called.
            scriptData = (JSONObject) jo.get("scriptData");
            ((MainActivity.EvtaBexCallback) this.callback).onBoatAdded();
        } catch (JSONException e) {
            // A failure is only logged; the callback is not notified.
            Log.e(RaceRequests.TAG, " " + e.getMessage());
        }
    }
}
