/* Stand-in for the game server's SDK (see com.evtabex.sdk.GS): the request builder. */
package com.evtabex.sdk.api.autogen;

import com.evtabex.sdk.GS;
import com.evtabex.sdk.api.GSData;
import com.evtabex.sdk.api.GSRequest;

import java.util.Map;

public class GSRequestBuilder {
    public final GS gs;

    public GSRequestBuilder(GS gs) {
        this.gs = gs;
    }

    /** Its eventKey and attributes go in its data. */
    public LogEventRequest createLogEventRequest() {
        return new LogEventRequest();
    }

    public AccountDetailsRequest createAccountDetailsRequest() {
        return new AccountDetailsRequest();
    }

    /** Its userName and password go in its data. */
    public AuthenticationRequest createAuthenticationRequest() {
        return new AuthenticationRequest();
    }

    public EndSessionRequest createEndSessionRequest() {
        return new EndSessionRequest();
    }

    public class LogEventRequest extends GSRequest {
        LogEventRequest() {
            super(GSRequestBuilder.this.gs, "LogEventRequest");
        }

        @Override
        public GSData response(Map<String, Object> reply) {
            return new GSResponseBuilder.LogEventResponse(reply);
        }
    }

    public class AccountDetailsRequest extends GSRequest {
        AccountDetailsRequest() {
            super(GSRequestBuilder.this.gs, "AccountDetailsRequest");
        }

        @Override
        public GSData response(Map<String, Object> reply) {
            return new GSResponseBuilder.AccountDetailsResponse(reply);
        }
    }

    public class AuthenticationRequest extends GSRequest {
        AuthenticationRequest() {
            super(GSRequestBuilder.this.gs, "AuthenticationRequest");
        }

        @Override
        public GSData response(Map<String, Object> reply) {
            return new GSResponseBuilder.AuthenticationResponse(reply);
        }
    }

    public class EndSessionRequest extends GSRequest {
        EndSessionRequest() {
            super(GSRequestBuilder.this.gs, "EndSessionRequest");
        }

        @Override
        public GSData response(Map<String, Object> reply) {
            return new GSResponseBuilder.EndSessionResponse(reply);
        }
    }
}
