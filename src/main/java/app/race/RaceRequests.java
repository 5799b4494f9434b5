/*
 * Sends two kinds of log-event requests to the game server and parses each reply into app model
 * objects inside the consumer passed to send. One request asks for the boat state of a race leg;
 * the other asks for the player's list of legs. Both handlers wrap the reply's data map in a
 * JSONObject and read fields from scriptData, with a default for each field. Both report through
 * ActivityCallback. getBoatState also caches the parsed state as JSON in the default shared
 * preferences. getLegList filters out ended legs and reports its result even after a JSON parse
 * error.
 */
package app.race;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.evtabex.sdk.GSEventConsumer;
import com.evtabex.sdk.android.GSAndroidPlatform;
import com.evtabex.sdk.api.autogen.GSRequestBuilder;
import com.evtabex.sdk.api.autogen.GSResponseBuilder;
import com.renrerix.SailGribApp;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RaceRequests {

    /**
     * Log tag used by this class and by the other response consumers, which reach it directly or
     * through getTag.
     */
    public static final String TAG = "m";

    /**
     * Requests the boat state for one leg of one race and delivers it through
     * didFinishGettingBoatState. isAutoRefresh is passed through unchanged. The request sets
     * withLegInfos to 1 so the reply can carry a leg object, and the state is delivered only when
     * that leg object is present.
     */
    public static void getBoatState(final int raceId,
                                    final int legNum,
                                    final boolean isAutoRefresh,
                                    final ActivityCallback callback) {
        Log.d(TAG, "EvtaBex - gsGame_GetBoatState");
        // The request comes from the SDK's shared gs() instance. eventKey names the event, and the
        // other entries in data go along as its parameters.
        GSRequestBuilder.LogEventRequest getBoatState = GSAndroidPlatform.gs().requestBuilder.createLogEventRequest();
        getBoatState.data.put("eventKey", "Game_GetBoatState");
        // raceId and legNum are sent as given, but the race and leg numbers stored in the state
        // come from the reply's own _id object.
        getBoatState.data.put("raceId", raceId);
        getBoatState.data.put("legNum", legNum);
        getBoatState.data.put("withLegInfos", 1);
        // getBoatState returns right after sending. Results reach the caller only through
        // callback, from inside this consumer once the reply arrives.
        getBoatState.send(new GSEventConsumer() {
            @Override
            public void onEvent(Object response) {
                // Wrapping the map lets nested maps and lists be read as JSONObject and JSONArray,
                // and the casts below rely on that.
                Map data = ((GSResponseBuilder.LogEventResponse) response).data;

                JSONObject jData = new JSONObject(data);
                try {
                    JSONObject jScriptData = (JSONObject) jData.get("scriptData");
                    // boatState is read with get, which throws JSONException when the key is
                    // missing and ends parsing of the whole reply.
                    JSONObject jSBoatState = (JSONObject) jScriptData.get("boatState");
                    BoatState boatState = new BoatState();
                    // race_id and leg_num each default to 0 when missing from _id.
                    if (jSBoatState.has("_id")) {
                        JSONObject jSBoatStateId = (JSONObject) jSBoatState.get("_id");
                        RaceLegId raceLegId = new RaceLegId();
                        int base = 0;
                        raceLegId.setRaceId(jSBoatStateId.has("race_id") ? jSBoatStateId.getInt("race_id") : base);
                        String userid = "";
                        if (jSBoatStateId.has("user_id")) {
                            userid = jSBoatStateId.getString("user_id");
                        }
                        raceLegId.setLegNum(jSBoatStateId.has("leg_num") ? jSBoatStateId.getInt("leg_num") : base);
                        boatState.setId(raceLegId);
                    }
                    // Without pos the state keeps no position. With pos, a missing lat or lon
                    // becomes 0.
                    if (jSBoatState.has("pos")) {
                        JSONObject jSBoatStatePos = (JSONObject) jSBoatState.get("pos");
                        Waypoint p = new Waypoint();
                        p.setLat(jSBoatStatePos.has("lat") ? jSBoatStatePos.getDouble("lat") : 0.00);
                        p.setLon(jSBoatStatePos.has("lon") ? jSBoatStatePos.getDouble("lon") : 0.00);
                        boatState.setPos(p);
                    }
                    // Missing scalar fields become 0.0 or false. sail is the one exception: it
                    // defaults to 1.
                    boatState.setSpeed(jSBoatState.has("speed") ? jSBoatState.getDouble("speed") : 0.0);
                    boatState.setTwd(jSBoatState.has("twd") ? jSBoatState.getDouble("twd") : 0.0);
                    boatState.setTws(jSBoatState.has("tws") ? jSBoatState.getDouble("tws") : 0.0);
                    boatState.setTwa(jSBoatState.has("twa") ? jSBoatState.getDouble("twa") : 0.0);
                    // twaAuto is checked with isNull as well as has. getDouble throws
                    // JSONException on a JSON null, and that would abort the whole reply; a null
                    // or missing value becomes 0.0 instead.
                    boatState.setTwaAuto(jSBoatState.has("twaAuto") && !jSBoatState.isNull("twaAuto") ? jSBoatState.getDouble("twaAuto") : 0.0);
                    boatState.setHeading(jSBoatState.has("heading") ? jSBoatState.getDouble("heading") : 0.0);
                    boatState.setSailId(jSBoatState.has("sail") ? jSBoatState.getInt("sail") : 1);
                    boatState.setBadSail(jSBoatState.has("badSail") ? jSBoatState.getBoolean("badSail") : false);
                    boatState.setAground(jSBoatState.has("aground") ? jSBoatState.getBoolean("aground") : false);
                    boatState.setFullOptions(jSBoatState.has("fullOptions") ? jSBoatState.getBoolean("fullOptions") : false);
                    int rank = 999999;
                    // Rank gets the same null guard, and an absent or null rank becomes 999999.
                    boatState.setRank(jSBoatState.has("rank") && !jSBoatState.isNull("rank") ? jSBoatState.getInt("rank") : rank);
                    boatState.setLegStartDate(jSBoatState.has("legStartDate") && !jSBoatState.isNull("legStartDate") ? jSBoatState.getLong("legStartDate") : 0);
                    // Timestamps that are absent or null become 0.
                    boatState.setLastCalcDate(jSBoatState.has("lastCalcDate") && !jSBoatState.isNull("lastCalcDate") ? jSBoatState.getLong("lastCalcDate") : 0);
                    boatState.setTsLastEngine(jSBoatState.has("tsLastEngine") && !jSBoatState.isNull("tsLastEngine") ? jSBoatState.getLong("tsLastEngine") : 0);
                    boatState.setTsLastAction(jSBoatState.has("tsLastAction") && !jSBoatState.isNull("tsLastAction") ? jSBoatState.getLong("tsLastAction") : 0);
                    boatState.setDistanceFromStart(jSBoatState.has("distanceFromStart") && !jSBoatState.isNull("distanceFromStart") ? jSBoatState.getDouble("distanceFromStart") : 0.0);
                    boatState.setDistanceToEnd(jSBoatState.has("distanceToEnd") && !jSBoatState.isNull("distanceToEnd") ? jSBoatState.getDouble("distanceToEnd") : 0.0);
                    // Each option is cast to String, so the array is expected to hold only
                    // strings.
                    if (jSBoatState.has("options")) {
                        JSONArray options = (JSONArray) jSBoatState.get("options");
                        ArrayList<String> optionList = new ArrayList<String>();
                        for (int j = 0; j < options.length(); j++) {
                            String option = (String) options.get(j);
                            optionList.add(option);
                        }
                        boatState.setOptions(optionList);
                    }
                    // Everything from here on, including the save and the callback, runs only when
                    // scriptData has leg. A reply without leg is parsed and then dropped without
                    // any report.
                    if (jScriptData.has("leg")) {
                        JSONObject jSBoatStateLeg = (JSONObject) jScriptData.get("leg");
                        if (jSBoatStateLeg.has("boat")) {
                            Boat boatInfo = new Boat();
                            JSONObject jSBoatStateLegBoat = (JSONObject) jSBoatStateLeg.get("boat");
                            // A missing polar_id becomes 9999 here, while getLegList uses 99999999
                            // for the same field. The boat info keeps polar_id as its id, plus
                            // name and type.
                            boatInfo.setId(jSBoatStateLegBoat.has("polar_id") ? jSBoatStateLegBoat.getInt("polar_id") : 9999);
                            String assetBundle = jSBoatStateLegBoat.has("assetBundle") ? jSBoatStateLegBoat.getString("assetBundle") : "";
                            boatInfo.setName(jSBoatStateLegBoat.has("name") ? jSBoatStateLegBoat.getString("name") : "");
                            String defaultSkin = jSBoatStateLegBoat.has("defaultSkin") ? jSBoatStateLegBoat.getString("defaultSkin") : "";
                            String label = jSBoatStateLegBoat.has("label") ? jSBoatStateLegBoat.getString("label") : "";
                            boatInfo.setType(jSBoatStateLegBoat.has("type") ? jSBoatStateLegBoat.getString("type") : "");
                            boatState.setBoat(boatInfo);
                        }

                        // the start and end details are read but not stored
                        if (jSBoatStateLeg.has("start")) {
                            JSONObject jSBoatStateLegStart = (JSONObject) jSBoatStateLeg.get("start");
                            LegStart legStart = new LegStart();
                            long date = jSBoatStateLegStart.has("date") ? jSBoatStateLegStart.getLong("date") : 0;
                            int heading = jSBoatStateLegStart.has("heading") ? jSBoatStateLegStart.getInt("heading") : 0;
                            String name = jSBoatStateLegStart.has("name") ? jSBoatStateLegStart.getString("name") : "";
                            double lat = jSBoatStateLegStart.has("lat") ? jSBoatStateLegStart.getDouble("lat") : 0.00;
                            double lon = jSBoatStateLegStart.has("lon") ? jSBoatStateLegStart.getDouble("lon") : 0.00;
                            boatState.setVrStartGeopoint(legStart);
                        }
                        if (jSBoatStateLeg.has("end")) {
                            JSONObject jSBoatStateLegEnd = (JSONObject) jSBoatStateLeg.get("end");
                            LegEnd legEnd = new LegEnd();
                            long date = jSBoatStateLegEnd.has("date") ? jSBoatStateLegEnd.getLong("date") : 0;
                            String name = jSBoatStateLegEnd.has("name") ? jSBoatStateLegEnd.getString("name") : "";
                            double lat = jSBoatStateLegEnd.has("lat") ? jSBoatStateLegEnd.getDouble("lat") : 0.00;
                            double lon = jSBoatStateLegEnd.has("lon") ? jSBoatStateLegEnd.getDouble("lon") : 0.00;
                            double radius = jSBoatStateLegEnd.has("radius") ? jSBoatStateLegEnd.getDouble("radius") : 0.00;
                            boatState.setVrEndGeoPoint(legEnd);
                        }

                        // Each checkpoint keeps side, name and start point, and its display value
                        // is stored as the label. Checkpoints are kept in reply order.
                        if (jSBoatStateLeg.has("checkpoints")) {
                            JSONArray checkpoints = (JSONArray) jSBoatStateLeg.get("checkpoints");
                            ArrayList<Checkpoint> checkpointList = new ArrayList<Checkpoint>();
                            for (int j = 0; j < checkpoints.length(); j++) {
                                Checkpoint cp = new Checkpoint();
                                JSONObject checkpoint = (JSONObject) checkpoints.get(j);
                                cp.setSide(checkpoint.has("side") ? checkpoint.getString("side") : "");
                                boolean engine = checkpoint.has("engine") ? checkpoint.getBoolean("engine") : false;
                                cp.setLabel(checkpoint.has("display") ? checkpoint.getString("display") : "");
                                cp.setName(checkpoint.has("name") ? checkpoint.getString("name") : "");
                                // A checkpoint without start has no position set.
                                if (checkpoint.has("start")) {
                                    JSONObject jcpStart = (JSONObject) checkpoint.get("start");
                                    Waypoint cpStartpt = new Waypoint();
                                    cpStartpt.setLat(jcpStart.has("lat") ? jcpStart.getDouble("lat") : 0.00);
                                    cpStartpt.setLon(jcpStart.has("lon") ? jcpStart.getDouble("lon") : 0.00);
                                    cp.setPos(cpStartpt);
                                }
                                if (checkpoint.has("end")) {
                                    // only store start point of the checkpoint
                                    JSONObject jcpEnd = (JSONObject) checkpoint.get("end");
                                    double endlat = jcpEnd.has("lat") ? jcpEnd.getDouble("lat") : 0.00;
                                    double endlon = jcpEnd.has("lon") ? jcpEnd.getDouble("lon") : 0.00;
                                }
                                int id = checkpoint.has("id") ? checkpoint.getInt("id") : -1;
                                int group = checkpoint.has("group") ? checkpoint.getInt("group") : -1;
                                checkpointList.add(cp);
                            }
                            boatState.setCheckpoints(checkpointList);
                        }

                        // Course points are kept in reply order, and missing coordinates become 0.
                        if (jSBoatStateLeg.has("course")) {
                            JSONArray crs = (JSONArray) jSBoatStateLeg.get("course");
                            ArrayList<Waypoint> crsList = new ArrayList<Waypoint>();
                            for (int j = 0; j < crs.length(); j++) {
                                Waypoint crsPt = new Waypoint();
                                JSONObject pt = (JSONObject) crs.get(j);
                                crsPt.setLat(pt.has("lat") ? pt.getDouble("lat") : 0.00);
                                crsPt.setLon(pt.has("lon") ? pt.getDouble("lon") : 0.00);
                                crsList.add(crsPt);
                            }
                            boatState.setCourse(crsList);
                        }
                        // ice_limits holds a south list and a north list of points. Either may be
                        // absent, which leaves that side unset, but the IceLimits object is
                        // attached whenever ice_limits exists.
                        if (jSBoatStateLeg.has("ice_limits")) {
                            JSONObject jIceLimits = (JSONObject) jSBoatStateLeg.get("ice_limits");
                            IceLimits iceLimits = new IceLimits();
                            double minLat = jIceLimits.has("minLat") ? jIceLimits.getDouble("minLat") : 0.00;
                            double maxLat = jIceLimits.has("maxLat") ? jIceLimits.getDouble("maxLat") : 0.00;
                            if (jIceLimits.has("south")) {
                                JSONArray ilSouth = (JSONArray) jIceLimits.get("south");
                                ArrayList<Waypoint> ilList = new ArrayList<Waypoint>();
                                for (int j = 0; j < ilSouth.length(); j++) {
                                    Waypoint ilPt = new Waypoint();
                                    JSONObject pt = (JSONObject) ilSouth.get(j);
                                    ilPt.setLat(pt.has("lat") ? pt.getDouble("lat") : 0.00);
                                    ilPt.setLon(pt.has("lon") ? pt.getDouble("lon") : 0.00);
                                    ilList.add(ilPt);
                                }
                                iceLimits.setSouth(ilList);
                            }
                            if (jIceLimits.has("north")) {
                                JSONArray ilNorth = (JSONArray) jIceLimits.get("north");
                                ArrayList<Waypoint> ilList = new ArrayList<Waypoint>();
                                for (int j = 0; j < ilNorth.length(); j++) {
                                    Waypoint ilPt = new Waypoint();
                                    JSONObject pt = (JSONObject) ilNorth.get(j);
                                    ilPt.setLat(pt.has("lat") ? pt.getDouble("lat") : 0.00);
                                    ilPt.setLon(pt.has("lon") ? pt.getDouble("lon") : 0.00);
                                    ilList.add(ilPt);
                                }
                                iceLimits.setNorth(ilList);
                            }
                            boatState.setIceLimits(iceLimits);
                        }
                        // save the boatstate only if we have all the extra leg info stuff (leg info)
                        com.google.gson.Gson gson = new com.google.gson.Gson();
                        Context context = SailGribApp.getContext();
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("boatStateWithLegInfos", gson.toJson(boatState));
                        editor.apply();
                        callback.didFinishGettingBoatState(boatState, isAutoRefresh);
                    }
                } catch (JSONException e) {
                    // On a JSON error nothing is saved and the callback is not called, so the
                    // caller gets no reply for this request.
                    Log.e(TAG, " " + e.getMessage());
                }
            }
        });
    }

    /**
     * Requests all legs of the player and reports the unfinished ones through
     * didFinishGettingLegsList, passing forceUpdate through unchanged. The list is created before
     * the request is sent and filled inside the response consumer.
     */
    public static void getLegList(final ActivityCallback callback, final boolean forceUpdate)  {
        final ArrayList<Leg> legList = new ArrayList<>();
        Log.d(TAG, "EvtaBex - gsLeg_GetLegList");
        // Leg_GetList is sent with no parameters besides the event key.
        GSRequestBuilder.LogEventRequest getLegList = GSAndroidPlatform.gs().requestBuilder.createLogEventRequest();
        getLegList.data.put("eventKey", "Leg_GetList");
        getLegList.send(new GSEventConsumer() {
            @Override
            public void onEvent(Object response) {
                Map data = ((GSResponseBuilder.LogEventResponse) response).data;
                JSONObject jData = new JSONObject(data);
                try {
                    JSONObject jScriptData = (JSONObject) jData.get("scriptData");
                    JSONArray jLegs = (JSONArray) jScriptData.get("res");
                    // Legs are read in reply order. A JSONException on any leg stops the loop, but
                    // the legs already added are still reported below.
                    for (int i = 0; i < jLegs.length(); i++) {
                        Leg legInfo = new Leg();
                        JSONObject jLeg = jLegs.getJSONObject(i);
                        legInfo.setRaceId(jLeg.has("raceId") ? jLeg.getInt("raceId") : 0);
                        legInfo.setRaceType(jLeg.has("raceType") ? jLeg.getString("raceType") : "");
                        legInfo.setLegNum(jLeg.has("legNum") ? jLeg.getInt("legNum") : 0);
                        legInfo.setProblem(jLeg.has("problem") ? jLeg.getString("problem") : "");
                        legInfo.setDistanceFromStart(jLeg.has("distanceFromStart") && !jLeg.isNull("distanceFromStart") ? jLeg.getDouble("distanceFromStart") : 0.0);
                        legInfo.setDistanceToEnd(jLeg.has("distanceToEnd") && !jLeg.isNull("distanceToEnd") ? jLeg.getDouble("distanceToEnd") : 0.0);
                        legInfo.setEstimatedLength(jLeg.has("estimatedLength") && !jLeg.isNull("estimatedLength") ? jLeg.getDouble("estimatedLength") : 0.0);
                        // An absent or null rank becomes 99999999 and an absent startDate becomes
                        // 0. syncAWS defaults to "No" rather than to an empty string.
                        int rank = 99999999;
                        legInfo.setRank(jLeg.has("rank") && !jLeg.isNull("rank") ? jLeg.getInt("rank") : rank);
                        legInfo.setRaceName(jLeg.has("raceName") ? jLeg.getString("raceName") : "");
                        legInfo.setState(jLeg.has("state") ? jLeg.getString("state") : "");
                        legInfo.setLegName(jLeg.has("legName") ? jLeg.getString("legName") : "");
                        legInfo.setStatus(jLeg.has("status") ? jLeg.getString("status") : "");
                        legInfo.setSyncAWS(jLeg.has("syncAWS") ? jLeg.getString("syncAWS") : "No");
                        long startDate = 0;
                        legInfo.setStartDate(jLeg.has("startDate") ? jLeg.getLong("startDate") : startDate);

                        Boat boatInfo = new Boat();
                        // boat is read with get, which throws when the key is missing. If the
                        // third leg in a reply lacks boat, only the first two legs, and only those
                        // not ended, reach the callback.
                        JSONObject jBoat = (JSONObject) jLeg.get("boat");
                        int id = 99999999;
                        boatInfo.setId(jBoat.has("polar_id") ? jBoat.getInt("polar_id") : id);
                        String assetBundle = jBoat.has("assetBundle") ? jBoat.getString("assetBundle") : "";
                        boatInfo.setName(jBoat.has("name") ? jBoat.getString("name") : "");
                        String defaultSkin = jBoat.has("defaultSkin") ? jBoat.getString("defaultSkin") : "";
                        String label = jBoat.has("label") ? jBoat.getString("label") : "";
                        boatInfo.setType(jBoat.has("type") ? jBoat.getString("type") : "");
                        legInfo.setBoat(boatInfo);

                        // show only not ended legs
                        if (!legInfo.getStatus().equalsIgnoreCase("ended")) {
                            legList.add(legInfo);
                            // The logged index is the position in the reply and counts ended legs
                            // as well, so the logged numbers can skip values.
                            Log.i(TAG, "EvtaBex - Leg #" + i + " " + legInfo.toString());
                        }
                    }
                } catch (JSONException e) {
                    Log.e(TAG, " " + e.getMessage());
                }
                // This call sits outside the try, so it runs both after success and after a caught
                // parse error. An empty list can mean there are no unfinished legs or that parsing
                // failed before the first leg.
                callback.didFinishGettingLegsList(legList, forceUpdate);
            }
        });
    }

    /**
     * Accessor for TAG, used by PlayerListCallback and TrackCallback.
     */
    public static String getTag() {
        return TAG;
    }
}
