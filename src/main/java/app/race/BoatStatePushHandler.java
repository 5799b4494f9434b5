package app.race;

import org.json.JSONObject;

/**
 * Boat state push message handler
 */
public final class BoatStatePushHandler implements c.c.a.d_2 {
  public final ActivityCallback host;

  public BoatStatePushHandler(ActivityCallback host) {
    this.host = host;
  }

  @Override
  public void a(Object obj) {
    c.c.a.g.e.a_2.a_3 boatStatePushed = (c.c.a.g.e.a_2.a_3) obj;

    // Read the message fields; the values are not used
    boatStatePushed.c();
    boatStatePushed.b("extCode");
    boatStatePushed.b("messageId");

    if (boatStatePushed.a.containsKey("notification") && ( (boatStatePushed.a.get("notification") instanceof Boolean)) ) {
      Boolean notification_push = (Boolean) boatStatePushed.a.get("notification");
    }
    boatStatePushed.b("subTitle");
    boatStatePushed.b("summary");
    boatStatePushed.b("title");



    // The payload is parsed only when extCode is exactly "boatStatePush"; any other code is
    // ignored and the host is not called.
    if (boatStatePushed.b("extCode").equals("boatStatePush")) {
      boatStatePushed.c();
      // The payload is rebuilt as a JSONObject and serialized again before being mapped onto
      // BoatState.
      JSONObject obj1 = new JSONObject(boatStatePushed.c().a);

      BoatState state = new com.google.gson.Gson().fromJson(obj1.toString(), BoatState.class);

      host.didReceiveNewBoatStatePush(state);
    }



  }


}
