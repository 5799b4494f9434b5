/* Stand-in (see j.d.a.a.a.a.a.a_2): the reader's error for a file that is not a valid shapefile. */
package j.d.a.a.a.a.a.c;

public class b_2 extends Exception {
    public b_2(String message) {
        super(message);
    }
}
