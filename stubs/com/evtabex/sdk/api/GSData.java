/* Stand-in for the game server's SDK (see com.evtabex.sdk.GS): a request, reply or message's data. */
package com.evtabex.sdk.api;

import java.util.LinkedHashMap;
import java.util.Map;

public class GSData {
    public final Map<String, Object> data;

    public GSData(Map<String, Object> data) {
        this.data = data;
    }

    /** The value of key when it is a string, else null. */
    public String getString(String key) {
        Object value = data.get(key);
        return value instanceof String ? (String) value : null;
    }

    @Override
    public String toString() {
        return new LinkedHashMap<>(data).toString();
    }
}
