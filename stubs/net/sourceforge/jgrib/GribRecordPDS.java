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

    private final GribPDSParameter parameter;
    /** Valid time and end of period, UTC. */
    private final Calendar forecastTime;
    private final Calendar periodEndTime;
    /** The time range as text, or null. */
    private final String timeRange;
    private final int tableVersion;
    private final int centerId;
    private final int subcenterId;

    GribRecordPDS(byte[] data, int at) throws NotSupportedException {
        length = Bytes.uint(data, at, 3);
        tableVersion = data[at + 3] & 0xff;
        centerId = data[at + 4] & 0xff;
        int flags = data[at + 7] & 0xff;
        hasGds = (flags & 128) != 0;
        hasBms = (flags & 64) != 0;
        // The parameter comes from one fixed table, and the table version, center and subcenter
        // read here only feed their getters, whereas JGRIB uses them to choose the parameter
        // table.
        parameter = new GribPDSParameter(data[at + 8] & 0xff);
        int century = data[at + 24] & 0xff;
        int year = (century - 1) * 100 + (data[at + 12] & 0xff);
        Calendar reference = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        reference.clear();
        reference.set(year, (data[at + 13] & 0xff) - 1, data[at + 14] & 0xff, data[at + 15] & 0xff, data[at + 16] & 0xff);
        int unit = data[at + 17] & 0xff;
        int p1 = data[at + 18] & 0xff;
        int p2 = data[at + 19] & 0xff;
        int range = data[at + 20] & 0xff;
        subcenterId = data[at + 25] & 0xff;
        decimalScale = Bytes.signed(data, at + 26, 2);
        switch (range) {
            case 1:
                forecastTime = after(reference, unit, 0);
                timeRange = "analysis";
                break;
            case 5:
                forecastTime = after(reference, unit, p2);
                timeRange = "difference";
                break;
            case 10:
                forecastTime = after(reference, unit, p1 << 8 | p2);
                timeRange = "forecast";
                break;
            default:
                forecastTime = after(reference, unit, p1);
                timeRange = range == 0 ? "forecast" : range == 2 ? "range" : range == 3 ? "average"
                        : range == 4 ? "accumulation" : null;
        }
        periodEndTime = range == 0 || range == 10 ? (Calendar) forecastTime.clone() : after(reference, unit, p2);
    }

    public GribPDSParameter getParameter() {
        return parameter;
    }

    public Calendar getForecastTime() {
        return forecastTime;
    }

    public Calendar getPeriodEndTime() {
        return periodEndTime;
    }

    public String getTimeRange() {
        return timeRange;
    }

    public int getTableVersion() {
        return tableVersion;
    }

    public int getCenterId() {
        return centerId;
    }

    public int getSubcenterId() {
        return subcenterId;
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
