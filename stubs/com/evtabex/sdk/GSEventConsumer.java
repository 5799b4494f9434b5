/* Stand-in for the game server's SDK (see GS): a consumer of replies and messages. */
package com.evtabex.sdk;

public interface GSEventConsumer {
    void onEvent(Object event);
}
