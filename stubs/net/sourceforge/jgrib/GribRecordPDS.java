/* Stand-in for JGRIB (see GribFile): the product definition section of a GRIB1 message. */
package net.sourceforge.jgrib;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class GribRecordPDS {

    final int length;
    final int decimalScale;
    final boolean hasGds;
    final boolean hasBms;

    /** The parameter; d is its unit. */
    public final GribPDSParameter f;
    /** Valid time and end of period, UTC. */
    public final Calendar i;
    public final Calendar j;
    /** The time range as text, or null. */
    public final String k;
    /** Table version, centre and sub-centre. */
    public final int m;
    public final int n;
    public final int o;

    GribRecordPDS(byte[] data, int at) throws NotSupportedException {
        length = Bytes.uint(data, at, 3);
        m = data[at + 3] & 0xff;
        n = data[at + 4] & 0xff;
        int flags = data[at + 7] & 0xff;
        hasGds = (flags & 128) != 0;
        hasBms = (flags & 64) != 0;
        f = new GribPDSParameter(data[at + 8] & 0xff);
        int century = data[at + 24] & 0xff;
        int year = (century - 1) * 100 + (data[at + 12] & 0xff);
        Calendar reference = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        reference.clear();
        reference.set(year, (data[at + 13] & 0xff) - 1, data[at + 14] & 0xff, data[at + 15] & 0xff, data[at + 16] & 0xff);
        int unit = data[at + 17] & 0xff;
        int p1 = data[at + 18] & 0xff;
        int p2 = data[at + 19] & 0xff;
        int range = data[at + 20] & 0xff;
        o = data[at + 25] & 0xff;
        decimalScale = Bytes.signed(data, at + 26, 2);
        switch (range) {
            case 1:
                i = after(reference, unit, 0);
                k = "analysis";
                break;
            case 5:
                i = after(reference, unit, p2);
                k = "difference";
                break;
            case 10:
                i = after(reference, unit, p1 << 8 | p2);
                k = "forecast";
                break;
            default:
                i = after(reference, unit, p1);
                k = range == 0 ? "forecast" : range == 2 ? "range" : range == 3 ? "average"
                        : range == 4 ? "accumulation" : null;
        }
        j = range == 0 || range == 10 ? (Calendar) i.clone() : after(reference, unit, p2);
    }

    private static Calendar after(Calendar reference, int unit, int count) throws NotSupportedException {
        Calendar time = (Calendar) reference.clone();
        switch (unit) {
            case 0: time.add(Calendar.MINUTE, count); break;
            case 1: time.add(Calendar.HOUR_OF_DAY, count); break;
            case 2: time.add(Calendar.DAY_OF_MONTH, count); break;
            case 3: time.add(Calendar.MONTH, count); break;
            case 4: time.add(Calendar.YEAR, count); break;
            case 10: time.add(Calendar.HOUR_OF_DAY, 3 * count); break;
            case 11: time.add(Calendar.HOUR_OF_DAY, 6 * count); break;
            case 12: time.add(Calendar.HOUR_OF_DAY, 12 * count); break;
            case 254: time.add(Calendar.SECOND, count); break;
            default: throw new NotSupportedException("Time unit " + unit);
        }
        return time;
    }
}
