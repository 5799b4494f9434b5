package app.race;

import android.util.Log;

public final class SessionTerminatedHandler implements c.c.a.d_2 {
  public final ActivityCallback host;

  public SessionTerminatedHandler(ActivityCallback host) {
    this.host = host;
  }

  @Override
  public void a(Object obj) {
    // The cast throws ClassCastException if the event is not this message type; the message body
    // itself is not read.
    c.c.a.g.e.a_2.b_2 message = (c.c.a.g.e.a_2.b_2) obj;
    Log.d(RaceRequests.TAG, "gs_GetSessionterminatedMessage onEvent");

    // Every terminated-session event reaches the host; nothing here filters or deduplicates them.
    host.didReceiveSessionTerminatedMessage();


  }
}
