/* Stand-in for JGRIB (see GribFile): one GRIB1 message, its values decoded on demand. */
package net.sourceforge.jgrib;

public class GribRecord {

    /** What JGRIB gives a point that the bitmap marks missing. */
    static final float UNDEFINED = 99999e20f;

    /** Product definition and grid description. */
    private final GribRecordPDS pds;
    private final GribRecordGDS gds;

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
        pds = new GribRecordPDS(data, at);
        at += pds.length;
        gds = pds.hasGds ? new GribRecordGDS(data, at) : null;
        at += pds.hasGds ? gds.length : 0;
        bms = pds.hasBms ? at : -1;
        at += pds.hasBms ? Bytes.uint(data, at, 3) : 0;
        bds = at;
        int flags = data[bds + 3] & 0xff;
        if ((flags & 0xf0) != 0) {
            throw new NotSupportedException("Packing flags " + flags);
        }
        if (pds.hasBms && Bytes.uint(data, bms + 4, 2) != 0) {
            throw new NotSupportedException("Predefined bitmap");
        }
    }

    public GribRecordPDS getPDS() {
        return pds;
    }

    public GribRecordGDS getGDS() {
        return gds;
    }

    /** The grid coordinates, a new array on every call: [lon0, lat0, lon1, lat1, ...]. */
    public double[] getGridCoords() {
        return gds.getGridCoords();
    }

    /** The parameter's short name. */
    public String getType() {
        return pds.getParameter().getName();
    }

    private float[] decoded;

    /**
     * The values in scan order: (R + X * 2^E) * 10^-D, missing points UNDEFINED; decoded once and
     * shared, as JGRIB keeps them (the app's callers copy what they change).
     */
    public float[] getValues() {
        if (decoded == null) {
            decoded = decode();
        }
        return decoded;
    }

    private float[] decode() {
        int count = gds.getGridNX() * gds.getGridNY();
        int binaryScale = Bytes.signed(data, bds + 4, 2);
        double reference = Bytes.ibm(data, bds + 6);
        int bits = data[bds + 10] & 0xff;
        double scale = Math.pow(2, binaryScale);
        double decimal = Math.pow(10, -pds.decimalScale);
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
