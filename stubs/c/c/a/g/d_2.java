/* Stand-in for the game server's SDK (see c.c.a.a_2): a request, reply or message's data. */
package c.c.a.g;

import java.util.LinkedHashMap;
import java.util.Map;

public class d_2 {
    public final Map<String, Object> a;

    public d_2(Map<String, Object> data) {
        this.a = data;
    }

    public Map<String, Object> a() {
        return a;
    }

    /** The value of key when it is a string, else null. */
    public String b(String key) {
        Object value = a.get(key);
        return value instanceof String ? (String) value : null;
    }

    @Override
    public String toString() {
        return new LinkedHashMap<>(a).toString();
    }
}
