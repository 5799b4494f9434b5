/* Stand-in for the game server's SDK (see com.evtabex.sdk.GS): the message handler and its messages. */
package com.evtabex.sdk.api.autogen;

import com.evtabex.sdk.GSEventConsumer;
import com.evtabex.sdk.api.GSData;

import java.util.Map;

public class GSMessageHandler {
    /** The listeners of script messages and of session-terminated messages. */
    public GSEventConsumer scriptHandler;
    public GSEventConsumer sessionHandler;

    /** getData() is its "data" object, or null. */
    public class ScriptMessage extends GSData {
        public ScriptMessage(Map<String, Object> data) {
            super(data);
        }

        @SuppressWarnings("unchecked")
        public GSData getData() {
            Object value = data.get("data");
            return value instanceof Map ? new GSData((Map<String, Object>) value) : null;
        }
    }

    public class SessionTerminatedMessage extends GSData {
        public SessionTerminatedMessage(Map<String, Object> data) {
            super(data);
        }
    }
}
