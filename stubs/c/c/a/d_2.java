/* Stand-in for the game server's SDK (see a_2): a consumer of replies and messages. */
package c.c.a;

public interface d_2 {
    void a(Object event);
}
