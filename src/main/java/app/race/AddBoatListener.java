/*
 * Handles the reply to an add-boat request. onEvent wraps the response data in a JSONObject and
 * tells the ActivityCallback that the boat was added. The callback fires only when the reply
 * carries a scriptData entry; otherwise the JSONException is logged and nothing is reported.
 */
package app.race;

import android.util.Log;

import com.evtabex.sdk.GSEventConsumer;
import com.evtabex.sdk.api.GSData;
import com.evtabex.sdk.api.autogen.GSResponseBuilder;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class AddBoatListener implements GSEventConsumer {

    public final ActivityCallback callback;

    public AddBoatListener(ActivityCallback callback1) {
        this.callback = callback1;
    }

    @Override
    public final void onEvent(Object object) {
        // The cast throws ClassCastException for any other event object, and that is not caught
        // here.
        GSData response = (GSResponseBuilder.LogEventResponse) object;
        Log.d(RaceRequests.TAG, "EvtaBex - Game_AddBoatAction onEvent");
        JSONObject scriptData = null;
        Map<String, Object> data = response.data;
        JSONObject jo = new JSONObject(data);
        try {
            scriptData = (JSONObject) jo.get("scriptData");
            this.callback.onBoatAdded();
        } catch (JSONException e) {
            Log.e(RaceRequests.TAG, " " + e.getMessage());
        }
    }
}
