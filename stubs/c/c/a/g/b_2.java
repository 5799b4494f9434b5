/* Stand-in for the game server's SDK (see c.c.a.a_2): a request, sent by d(consumer). */
package c.c.a.g;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class b_2 extends d_2 {
    public final c.c.a.a_2 client;

    protected b_2(c.c.a.a_2 client, String type) {
        super(new LinkedHashMap<>());
        this.client = client;
        a.put("@class", "." + type);
    }

    public void d(c.c.a.d_2 consumer) {
        client.send(this, consumer);
    }

    /** The reply to this request. */
    public abstract d_2 response(Map<String, Object> reply);
}
