/* Stand-in for the game server's SDK (see c.c.a.a_2): the replies. */
package c.c.a.g.e;

import java.util.Map;

public class c_2 {

    /** AccountDetailsResponse. */
    public static class a_2 extends c.c.a.g.d_2 {
        public a_2(Map<String, Object> data) {
            super(data);
        }
    }

    /** AuthenticationResponse. */
    public static class b_2 extends c.c.a.g.d_2 {
        public b_2(Map<String, Object> data) {
            super(data);
        }
    }

    /** EndSessionResponse; c() is the session's duration in ms, or null. */
    public static class c_3 extends c.c.a.g.d_2 {
        public c_3(Map<String, Object> data) {
            super(data);
        }

        public Long c() {
            Object duration = a.get("sessionDuration");
            return duration instanceof Number ? ((Number) duration).longValue() : null;
        }
    }

    /** LogEventResponse. */
    public static class d_2 extends c.c.a.g.d_2 {
        public d_2(Map<String, Object> data) {
            super(data);
        }
    }
}
