/* Stand-in for the game server's SDK (see c.c.a.a_2): the message handler and its messages. */
package c.c.a.g.e;

import java.util.Map;

public class a_2 {
    /** The listeners of script messages and of session-terminated messages. */
    public c.c.a.d_2 scriptHandler;
    public c.c.a.d_2 sessionHandler;

    /** ScriptMessage; c() is its "data" object, or null. */
    public class a_3 extends c.c.a.g.d_2 {
        public a_3(Map<String, Object> data) {
            super(data);
        }

        @SuppressWarnings("unchecked")
        public c.c.a.g.d_2 c() {
            Object data = a.get("data");
            return data instanceof Map ? new c.c.a.g.d_2((Map<String, Object>) data) : null;
        }
    }

    /** SessionTerminatedMessage. */
    public class b_2 extends c.c.a.g.d_2 {
        public b_2(Map<String, Object> data) {
            super(data);
        }
    }
}
