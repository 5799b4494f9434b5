/* Stand-in (see j.d.a.a.a.a.a.a_2): a polygon record. */
package j.d.a.a.a.a.a.e.g;

import j.d.a.a.a.a.a.e.a_2;
import j.d.a.a.a.a.a.e.d_2;

/** Box c_4 = min x, d = min y, e = max x, f = max y; g parts, each read by a(part). */
public class p extends a_2 {
    public double c_4;
    public double d;
    public double e;
    public double f;
    public int g;
    public d_2[][] parts;

    public d_2[] a(int part) {
        return parts[part];
    }
}
