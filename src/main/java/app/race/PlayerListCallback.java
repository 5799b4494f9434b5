/*
 * Turns a server log-event reply into a list of Player objects and hands it to the listener. The
 * reply's data map is wrapped in a JSONObject. Each entry of scriptData.res becomes one Player,
 * and the listener is called once after the whole array is read. A JSONException is only logged,
 * and the listener then gets no call at all.
 */
package app.race;

import android.util.Log;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.evtabex.sdk.GSEventConsumer;
import com.evtabex.sdk.api.autogen.GSResponseBuilder;

/**
 * Parses the player list received from the server and passes it to the callback.
 */
public final class PlayerListCallback implements GSEventConsumer {
    public final ActivityCallback listener;

    public PlayerListCallback(ActivityCallback listener) {
        this.listener = listener;
    }

    @Override
    public void onEvent(Object response) {
        final Map data = ((GSResponseBuilder.LogEventResponse) response).data;

        JSONObject jData = new JSONObject(data);
        try {
            JSONObject jScriptData = (JSONObject) jData.get("scriptData");
            JSONArray jSPlayerList = (JSONArray) jScriptData.get("res");
            ArrayList<Player> playerList = new ArrayList<Player>();
            // An empty res array still produces an empty list, which is delivered to the listener.
            for (int i = 0; i < jSPlayerList.length(); i++) {
                Player player = new Player();
                JSONObject jPlayerList = (JSONObject) jSPlayerList.get(i);
                // Each missing field gets a fixed default: empty strings for text, false for
                // isFollowed and 0 for level and vsr2. So an entry that is just {} still yields a
                // Player.
                player.setCountry(jPlayerList.has("country") ? jPlayerList.getString("country") : "");
                player.setId(jPlayerList.has("id") ? jPlayerList.getString("id") : "");
                player.setDisplayName(jPlayerList.has("displayName") ? jPlayerList.getString("displayName") : "");
                player.setGenderType(jPlayerList.has("genderType") ? jPlayerList.getString("genderType") : "");
                player.setFollowed(jPlayerList.has("isFollowed") ? jPlayerList.getBoolean("isFollowed") : false);
                player.setLevel(jPlayerList.has("level") ? jPlayerList.getInt("level") : 0);
                player.setVsrRating(jPlayerList.has("vsr2") ? jPlayerList.getInt("vsr2") : 0);
                playerList.add(player);
            }
            listener.didFinishGettingPlayerList(playerList);
        } catch (JSONException e) {
            Log.e(RaceRequests.getTag(), " " + e.getMessage());
        }
    }
}
