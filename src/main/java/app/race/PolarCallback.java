/*
 * Builds a VrPolar from the polar object in a server reply, caches it as JSON in the default
 * shared preferences under mBoatPolar, and then passes it to the listener. Scalar tuning values
 * fall back to fixed defaults when absent. The tws and twa arrays set the dimensions of each
 * sail's speed table. The save and the callback run only inside the branch that reads the sail
 * array, so a reply without sail updates neither. A JSONException stops parsing and is only
 * logged.
 */
package app.race;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.evtabex.sdk.GSEventConsumer;
import com.evtabex.sdk.api.autogen.GSResponseBuilder;
import com.renrerix.SailGribApp;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses the boat polar received from the server, saves it and passes it to the callback.
 */
public final class PolarCallback implements GSEventConsumer {
    public final ActivityCallback listener;

    public PolarCallback(ActivityCallback listener) {
        this.listener = listener;
    }

    @Override
    public void onEvent(Object response) {
        final Map data = ((GSResponseBuilder.LogEventResponse) response).data;

        JSONObject jData = new JSONObject(data);
        try {
            JSONObject jScriptData = (JSONObject) jData.get("scriptData");
            JSONObject jSBoatPolar = (JSONObject) jScriptData.get("polar");
            VrPolar boatPolar = new VrPolar();
            // -1 marks a polar without an id. The ratios and tolerances default to 0.3, 1.01, 1.01
            // and 1.00, and maxSpeed defaults to 1.
            boatPolar.setVrPolarId(jSBoatPolar.has("_id") ? jSBoatPolar.getInt("_id") : -1);
            boatPolar.setIceSpeedRatio(jSBoatPolar.has("iceSpeedRatio") ? jSBoatPolar.getDouble("iceSpeedRatio") : 0.3);
            boatPolar.setBadSailTolerance(jSBoatPolar.has("badSailTolerance") ? jSBoatPolar.getDouble("badSailTolerance") : 1.01);
            boatPolar.setAutoSailChangeTolerance(jSBoatPolar.has("autoSailChangeTolerance") ? jSBoatPolar.getDouble("autoSailChangeTolerance") : 1.01);
            boatPolar.setGlobalSpeedRatio(jSBoatPolar.has("globalSpeedRatio") ? jSBoatPolar.getDouble("globalSpeedRatio") : 1.00);
            boatPolar.setLabel(jSBoatPolar.has("label") ? jSBoatPolar.getString("label") : "");
            boatPolar.setMaxSpeed(jSBoatPolar.has("maxSpeed") ? jSBoatPolar.getDouble("maxSpeed") : 1);

            // These lengths stay 0 when tws or twa is absent, and they are read later to size each
            // sail's speed table. So the tws and twa branches must run before the sail branch.
            int twsLen = 0, twaLen = 0;
            if (jSBoatPolar.has("tws")) {
                JSONArray twsJson = (JSONArray) jSBoatPolar.get("tws");
                twsLen = twsJson.length();
                int[] tws = new int[twsLen];
                for (int i = 0; i < twsLen; i++) {
                    tws[i] = twsJson.getInt(i);
                }
                boatPolar.setTws(tws);
            }

            if (jSBoatPolar.has("twa")) {
                JSONArray twaJson = (JSONArray) jSBoatPolar.get("twa");
                twaLen = twaJson.length();
                int[] twa = new int[twaLen];
                for (int i = 0; i < twaLen; i++) {
                    twa[i] = twaJson.getInt(i);
                }
                boatPolar.setTwa(twa);
            }

            if (jSBoatPolar.has("sail")) {
                JSONArray sailsJson = (JSONArray) jSBoatPolar.get("sail");
                ArrayList<PolarSail> sails = new ArrayList<PolarSail>();
                for (int i = 0; i < sailsJson.length(); i++) {
                    PolarSail sail = new PolarSail();
                    JSONObject jSail = (JSONObject) sailsJson.get(i);
                    sail.setSailId(jSail.has("id") ? jSail.getInt("id") : -1);
                    String name = "";
                    if (jSail.has("name")) name = jSail.getString("name");
                    JSONArray jSailSpeed = (JSONArray) jSail.get("speed");
                    // Rows are indexed by wind angle and columns by wind speed. With 3 twa and 4
                    // tws entries the table is 3 by 4, and speed[1][2] lands at the second angle
                    // and the third speed.
                    double[][] sailSpeedTable = new double[twaLen][twsLen];
                    for (int twai = 0; twai < jSailSpeed.length(); twai++) {
                        JSONArray twaSpeeds = (JSONArray) jSailSpeed.get(twai);
                        for (int twsi = 0; twsi < twaSpeeds.length(); twsi++) {
                            // This fetches the row from jSailSpeed again rather than using
                            // twaSpeeds; both refer to the same element.
                            double speedAtTwsi = jSailSpeed.getJSONArray(twai).getDouble(twsi);
                            sailSpeedTable[twai][twsi] = speedAtTwsi;
                        }
                    }
                    sail.setSpeedTable(sailSpeedTable);
                    sails.add(sail);
                }
                boatPolar.setSails(sails);
                // save the polar to shared prefs
                com.google.gson.Gson gson = new com.google.gson.Gson();
                Context context = SailGribApp.context;
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor editor = prefs.edit();
                // Gson serialises the whole polar, including the sail list and speed tables. apply
                // updates the in-memory preferences at once and writes to disk in the background,
                // so a reader in the same process already sees the new value when the listener
                // runs.
                editor.putString("mBoatPolar", gson.toJson(boatPolar));
                editor.apply();
                listener.didFinishGettingPolar(boatPolar);
            }
        } catch (JSONException e) {
            Log.e(RaceRequests.TAG, " " + e.getMessage());
        }
    }
}
