/*
 * Builds a BoatTrack for one boat, race and leg from a server reply and passes it to the listener.
 * The identifying fields come from the constructor, not from the reply, so the caller must supply
 * values that match the request. Only the track points are read from scriptData.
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
 * Parses the track of a boat received from the server and passes it to the callback.
 */
public final class TrackCallback implements GSEventConsumer {
    public final String boatId;
    public final int legNum;
    public final int raceId;
    public final ActivityCallback listener;

    public TrackCallback(String boatId, int legNum, int raceId, ActivityCallback listener) {
        this.boatId = boatId;
        this.legNum = legNum;
        this.raceId = raceId;
        this.listener = listener;
    }

    @Override
    public void onEvent(Object response) {
        final Map data = ((GSResponseBuilder.LogEventResponse) response).data;

        JSONObject jData = new JSONObject(data);
        try {
            JSONObject jScriptData = (JSONObject) jData.get("scriptData");
            BoatTrack boatTrack = new BoatTrack();
            boatTrack.setUserId(boatId);
            boatTrack.setRaceId(raceId);
            boatTrack.setLegNum(legNum);
            // A missing or JSON-null track leaves the point list unset. The listener is still
            // called, with the identifying fields filled in.
            if (jScriptData.has("track") && !jScriptData.isNull("track")) {
                JSONArray jSBoatTrackPoint = (JSONArray) jScriptData.get("track");
                ArrayList<BoatTrackPoint> boatTrackPoints = new ArrayList<BoatTrackPoint>();
                for (int i = 0; i < jSBoatTrackPoint.length(); i++) {
                    BoatTrackPoint trackPoint = new BoatTrackPoint();
                    JSONObject jBoatTrackPoint = (JSONObject) jSBoatTrackPoint.get(i);
                    // Each point falls back to 0 for an absent lat, lon or ts. So a bare {}
                    // becomes a point at 0,0 with timestamp 0.
                    trackPoint.setLat(jBoatTrackPoint.has("lat") ? jBoatTrackPoint.getDouble("lat") : 0.0);
                    trackPoint.setLon(jBoatTrackPoint.has("lon") ? jBoatTrackPoint.getDouble("lon") : 0.0);
                    long timeStamp = 0;
                    trackPoint.setTs(jBoatTrackPoint.has("ts") ? jBoatTrackPoint.getLong("ts") : timeStamp);
                    boatTrackPoints.add(trackPoint);
                }
                boatTrack.setBoatTrackPoints(boatTrackPoints);
            }
            listener.didFinishGettingTrack(boatTrack);
        } catch (JSONException e) {
            // A JSONException, for example when scriptData is missing, is only logged, and the
            // listener is not called.
            Log.e(RaceRequests.getTag(), " " + e.getMessage());
        }
    }
}
