/* Stand-in for the game server's SDK (see c.c.a.a_2): the one client. */
package c.c.a.f;

public class a_2 {
    public static final c.c.a.a_2 c = new c.c.a.a_2();
}
