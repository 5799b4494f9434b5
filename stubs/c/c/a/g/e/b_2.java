/* Stand-in for the game server's SDK (see c.c.a.a_2): the request builder. */
package c.c.a.g.e;

import java.util.Map;

public class b_2 {
    public final c.c.a.a_2 a;

    public b_2(c.c.a.a_2 client) {
        this.a = client;
    }

    /** A LogEventRequest; its eventKey and attributes go in its data. */
    public e_2 a() {
        return new e_2(a);
    }

    public class e_2 extends c.c.a.g.b_2 {
        e_2(c.c.a.a_2 client) {
            super(client, "LogEventRequest");
        }

        @Override
        public c.c.a.g.d_2 response(Map<String, Object> reply) {
            return new c.c.a.g.e.c_2.d_2(reply);
        }
    }

    public class b_3 extends c.c.a.g.b_2 {
        public b_3(c.c.a.a_2 client, Object unused) {
            super(client, "AccountDetailsRequest");
        }

        @Override
        public c.c.a.g.d_2 response(Map<String, Object> reply) {
            return new c.c.a.g.e.c_2.a_2(reply);
        }
    }

    /** An AuthenticationRequest; userName and password go in its data. */
    public class c_2 extends c.c.a.g.b_2 {
        public c_2(c.c.a.a_2 client, Object unused) {
            super(client, "AuthenticationRequest");
        }

        @Override
        public c.c.a.g.d_2 response(Map<String, Object> reply) {
            return new c.c.a.g.e.c_2.b_2(reply);
        }
    }

    public class d_2 extends c.c.a.g.b_2 {
        public d_2(c.c.a.a_2 client, Object unused) {
            super(client, "EndSessionRequest");
        }

        @Override
        public c.c.a.g.d_2 response(Map<String, Object> reply) {
            return new c.c.a.g.e.c_2.c_3(reply);
        }
    }
}
