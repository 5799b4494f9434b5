/* Stand-in for the game server's SDK (see com.evtabex.sdk.GS): a request, sent by send(consumer). */
package com.evtabex.sdk.api;

import com.evtabex.sdk.GS;
import com.evtabex.sdk.GSEventConsumer;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class GSRequest extends GSData {
    public final GS gs;

    protected GSRequest(GS gs, String type) {
        super(new LinkedHashMap<>());
        this.gs = gs;
        data.put("@class", "." + type);
    }

    public void send(GSEventConsumer consumer) {
        gs.send(this, consumer);
    }

    /** The reply to this request. */
    public abstract GSData response(Map<String, Object> reply);
}
