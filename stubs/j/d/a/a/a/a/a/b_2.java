/* Stand-in (see a_2): the reader's validation preferences. */
package j.d.a.a.a.a.a;

/** Reader options: b is the largest number of points that one shape may have. */
public class b_2 {
    public int b = 10000;
}
