/* Stand-in for the game server's SDK (see com.evtabex.sdk.GS): the one client. */
package com.evtabex.sdk.android;

import com.evtabex.sdk.GS;

public class GSAndroidPlatform {
    private static final GS gs = new GS();

    public static GS gs() {
        return gs;
    }
}
