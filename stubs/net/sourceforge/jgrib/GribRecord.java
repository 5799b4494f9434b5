/* Stand-in for JGRIB (see GribFile): one GRIB1 message, its values decoded on demand. */
package net.sourceforge.jgrib;

public class GribRecord {

    /** What JGRIB gives a point that the bitmap marks missing. */
    static final float UNDEFINED = 99999e20f;

    /** Product definition and grid description. */
    public final GribRecordPDS b;
    public final GribRecordGDS c_4;

    private final byte[] data;
    private final int bms;
    private final int bds;

    GribRecord(byte[] data, int start) throws NoValidGribException, NotSupportedException {
        this.data = data;
        int edition = data[start + 7] & 0xff;
        if (edition != 1) {
            throw new NotSupportedException("GRIB edition " + edition);
        }
        int length = Bytes.uint(data, start + 4, 3);
        int end = start + length;
        if (end > data.length || Bytes.uint(data, end - 4, 4) != 0x37373737) {
            throw new NoValidGribException("Message at " + start + " does not end with 7777");
        }
        int at = start + 8;
        b = new GribRecordPDS(data, at);
        at += b.length;
        c_4 = b.hasGds ? new GribRecordGDS(data, at) : null;
        at += b.hasGds ? c_4.length : 0;
        bms = b.hasBms ? at : -1;
        at += b.hasBms ? Bytes.uint(data, at, 3) : 0;
        bds = at;
        int flags = data[bds + 3] & 0xff;
        if ((flags & 0xf0) != 0) {
            throw new NotSupportedException("Packing flags " + flags);
        }
        if (b.hasBms && Bytes.uint(data, bms + 4, 2) != 0) {
            throw new NotSupportedException("Predefined bitmap");
        }
    }

    /** The grid coordinates, a new array on every call: [lon0, lat0, lon1, lat1, ...]. */
    public double[] b() {
        return c_4.coords();
    }

    /** The parameter's short name. */
    public String c() {
        return b.f.b;
    }

    private float[] decoded;

    /**
     * The values in scan order: (R + X * 2^E) * 10^-D, missing points UNDEFINED; decoded once and
     * shared, as JGRIB keeps them (the app's callers copy what they change).
     */
    public float[] e() {
        if (decoded == null) {
            decoded = decode();
        }
        return decoded;
    }

    private float[] decode() {
        int count = c_4.h() * c_4.i();
        int binaryScale = Bytes.signed(data, bds + 4, 2);
        double reference = Bytes.ibm(data, bds + 6);
        int bits = data[bds + 10] & 0xff;
        double scale = Math.pow(2, binaryScale);
        double decimal = Math.pow(10, -b.decimalScale);
        float[] values = new float[count];
        long bit = (long) (bds + 11) * 8;
        for (int p = 0; p < count; p++) {
            if (bms >= 0 && (data[bms + 6 + p / 8] & (0x80 >> (p % 8))) == 0) {
                values[p] = UNDEFINED;
                continue;
            }
            long packed = 0;
            for (int k = 0; k < bits; k++, bit++) {
                packed = (packed << 1) | ((data[(int) (bit >> 3)] >> (7 - (bit & 7))) & 1);
            }
            values[p] = (float) ((reference + packed * scale) * decimal);
        }
        return values;
    }
}
