/*
 * Handles a session-terminated event: it logs the event under the RaceRequests tag, then calls the
 * host's didReceiveSessionTerminatedMessage with no message data.
 */
package app.race;

import android.util.Log;

import com.evtabex.sdk.GSEventConsumer;
import com.evtabex.sdk.api.autogen.GSMessageHandler;

public final class SessionTerminatedHandler implements GSEventConsumer {
  public final ActivityCallback host;

  public SessionTerminatedHandler(ActivityCallback host) {
    this.host = host;
  }

  @Override
  public void onEvent(Object obj) {
    // The cast throws a ClassCastException if an event of another type reaches this consumer.
    GSMessageHandler.SessionTerminatedMessage message = (GSMessageHandler.SessionTerminatedMessage) obj;
    Log.d(RaceRequests.TAG, "gs_GetSessionterminatedMessage onEvent");

    host.didReceiveSessionTerminatedMessage();


  }
}
