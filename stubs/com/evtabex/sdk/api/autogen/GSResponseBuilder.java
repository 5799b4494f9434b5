/* Stand-in for the game server's SDK (see com.evtabex.sdk.GS): the replies. */
package com.evtabex.sdk.api.autogen;

import com.evtabex.sdk.api.GSData;

import java.util.Map;

public class GSResponseBuilder {

    public static class AccountDetailsResponse extends GSData {
        public AccountDetailsResponse(Map<String, Object> data) {
            super(data);
        }
    }

    public static class AuthenticationResponse extends GSData {
        public AuthenticationResponse(Map<String, Object> data) {
            super(data);
        }
    }

    /** getSessionDuration() is the session's duration in ms, or null. */
    public static class EndSessionResponse extends GSData {
        public EndSessionResponse(Map<String, Object> data) {
            super(data);
        }

        public Long getSessionDuration() {
            Object duration = data.get("sessionDuration");
            return duration instanceof Number ? ((Number) duration).longValue() : null;
        }
    }

    public static class LogEventResponse extends GSData {
        public LogEventResponse(Map<String, Object> data) {
            super(data);
        }
    }
}
