/* Stand-in (see j.d.a.a.a.a.a.a_2): a point of a shape, a = x (longitude), b = y (latitude). */
package j.d.a.a.a.a.a.e;

public class d_2 {
    public double a;
    public double b;
}
