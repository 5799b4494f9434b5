/*
 * Reads a VIP flag out of an account-details reply and hands it to the ActivityCallback. onEvent
 * turns the reply data into a JSONObject and walks scriptData, then userSettings, then
 * subscription.isExpired. The account counts as VIP only when isExpired is present, non-null and
 * false: {"isExpired": false} gives vip true, while true, null or a missing key gives false. A
 * JSONException from a missing key is caught, so the callback still receives a VipStatus that
 * stays false.
 */
package app.race;

import android.util.Log;

import com.evtabex.sdk.GSEventConsumer;
import com.evtabex.sdk.api.autogen.GSResponseBuilder;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class AccountDetailsListener implements GSEventConsumer {

    public final ActivityCallback callback;

    public AccountDetailsListener(ActivityCallback callback1) {
        this.callback = callback1;
    }

    @Override
    public final void onEvent(Object object) {
        Map<String, Object> map = ((GSResponseBuilder.AccountDetailsResponse) object).data;
        JSONObject jo = new JSONObject(map);
        VipStatus vipStatus = new VipStatus();
        try {

            JSONObject scriptData=( (JSONObject) jo.get("scriptData"));
            JSONObject userSettings = (JSONObject) scriptData.get("userSettings");
            boolean isVip = false;
            if (userSettings.has("subscription")) {
                JSONObject subscription = (JSONObject) userSettings.get("subscription");
                if (subscription.has("isExpired")) {
                    if (!subscription.isNull("isExpired"))
                        isVip = !subscription.getBoolean("isExpired");
                }
            }
            vipStatus.vip = isVip;
            Log.d(RaceRequests.TAG, "EvtaBex - isVIP: " + isVip);

        } catch (JSONException e) {
            Log.e(RaceRequests.TAG, " " + e.getMessage());
        }
        // This call sits outside the try, so a reply without scriptData or userSettings still
        // reports vip false instead of reporting nothing.
        this.callback.didFinishGettingAccountDetails(vipStatus);
    }
}
