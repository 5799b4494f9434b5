/*
 * Handles pushed script messages from the event SDK. When the message's extension code is
 * "boatStatePush", it parses the message data into a BoatState with Gson and passes it to the host
 * callback; it ignores any other code.
 */
package app.race;

import org.json.JSONObject;

import com.evtabex.sdk.GSEventConsumer;
import com.evtabex.sdk.api.autogen.GSMessageHandler;

/**
 * Boat state push message handler
 */
public final class BoatStatePushHandler implements GSEventConsumer {
  public final ActivityCallback host;

  public BoatStatePushHandler(ActivityCallback host) {
    this.host = host;
  }

  @Override
  public void onEvent(Object obj) {
    // The cast throws a ClassCastException if this consumer is registered for an event type other
    // than ScriptMessage.
    GSMessageHandler.ScriptMessage boatStatePushed = (GSMessageHandler.ScriptMessage) obj;

    if (boatStatePushed.getString("extCode").equals("boatStatePush")) {
      // The data goes through JSONObject and back to a string so that Gson receives JSON text.
      JSONObject obj1 = new JSONObject(boatStatePushed.getData().data);

      BoatState state = new com.google.gson.Gson().fromJson(obj1.toString(), BoatState.class);

      host.didReceiveNewBoatStatePush(state);
    }


  }


}
