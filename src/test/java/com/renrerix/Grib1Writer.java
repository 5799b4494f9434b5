/*
 * Builds GRIB edition 1 files in memory for the tests: each add call appends one complete message
 * to a shared byte buffer, and write copies every message added so far to a file. The public grid,
 * table and centre fields are read at each add call. Changing them between calls gives later
 * messages a different grid or header, while earlier messages keep theirs. Each message holds the
 * indicator, product and grid sections, an optional bitmap, the data section and the end marker.
 * Integers are stored in sign-magnitude and the reference value as an IBM float.
 */
package com.renrerix;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

/**
 * Writes GRIB edition 1 messages: a regular lat/lon grid with increments, simple packing of
 * 16-bit values, an optional bitmap. Values are given in scan order.
 */
public final class Grib1Writer {

    /**
     * Holds all messages in the order they were added; it is never cleared, so write always emits
     * the whole history.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    /**
     * Latitudes and longitudes are in millidegrees, so the default 8 x 6 grid runs from 50°N to
     * 45°N and from 10°W to 3°W in 1° steps: 7 steps across and 5 down.
     */
    public int nx = 8, ny = 6, la1 = 50000, lo1 = -10000, la2 = 45000, lo2 = -3000, scan = 0, table = 2, centre = 7;
    public Calendar reference;

    public Grib1Writer(Calendar reference) {
        this.reference = reference;
    }

    /**
     * Encodes value big-endian in the given number of bytes, storing a negative value as its
     * magnitude under the top bit: sm(-10000, 3) is 0x800000 | 0x002710, bytes 80 27 10.
     */
    private static byte[] sm(int value, int bytes) {
        int v = value < 0 ? (1 << (8 * bytes - 1)) | -value : value;
        byte[] b = new byte[bytes];
        for (int i = 0; i < bytes; i++) {
            b[i] = (byte) (v >> (8 * (bytes - 1 - i)));
        }
        return b;
    }

    /**
     * Converts to IBM single precision: a sign bit, a base-16 exponent biased by 64 and a 24-bit
     * fraction in [1/16, 1). For 1.0 the first loop divides once to 1/16 with e = 65, the second
     * loop leaves it, and the fraction is 2^20, giving bytes 41 10 00 00.
     */
    private static byte[] ibm(double x) {
        if (x == 0) {
            return new byte[4];
        }
        int sign = x < 0 ? 0x80 : 0;
        x = Math.abs(x);
        int e = 64;
        while (x >= 1) { x /= 16; e++; }
        while (x < 1.0 / 16) { x *= 16; e--; }
        // The fraction is truncated, not rounded.
        long m = (long) (x * (1 << 24));
        return new byte[] {(byte) (sign | e), (byte) (m >> 16), (byte) (m >> 8), (byte) m};
    }

    /** Adds a message; a NaN value is left out through the bitmap. */
    public Grib1Writer add(int param, int hours, int decimal, int binary, double[] values) {
        // A single NaN turns on the bitmap section for the whole message.
        boolean bitmap = false;
        for (double v : values) {
            bitmap |= Double.isNaN(v);
        }
        byte[] pds = new byte[28];
        System.arraycopy(sm(28, 3), 0, pds, 0, 3);
        pds[3] = (byte) table; pds[4] = (byte) centre; pds[5] = 96; pds[6] = (byte) 255;
        // Bit 64 of this flag byte is set only when a bitmap section follows.
        pds[7] = (byte) (128 | (bitmap ? 64 : 0));
        pds[8] = (byte) param; pds[9] = 105; pds[11] = 10;
        int year = reference.get(Calendar.YEAR);
        // Calendar months start at 0, hence the + 1; the year is split into the year of the
        // century here and into year / 100 + 1 at index 24.
        pds[12] = (byte) (year % 100); pds[13] = (byte) (reference.get(Calendar.MONTH) + 1);
        pds[14] = (byte) reference.get(Calendar.DAY_OF_MONTH); pds[15] = (byte) reference.get(Calendar.HOUR_OF_DAY);
        // The step in hours takes a single byte.
        pds[17] = 1; pds[18] = (byte) hours; pds[24] = (byte) (year / 100 + 1);
        // The decimal scale factor D: values are multiplied by 10^D before packing.
        System.arraycopy(sm(decimal, 2), 0, pds, 26, 2);
        byte[] gds = new byte[32];
        System.arraycopy(sm(32, 3), 0, gds, 0, 3);
        System.arraycopy(sm(nx, 2), 0, gds, 6, 2);
        System.arraycopy(sm(ny, 2), 0, gds, 8, 2);
        System.arraycopy(sm(la1, 3), 0, gds, 10, 3);
        System.arraycopy(sm(lo1, 3), 0, gds, 13, 3);
        gds[16] = (byte) 128;
        System.arraycopy(sm(la2, 3), 0, gds, 17, 3);
        System.arraycopy(sm(lo2, 3), 0, gds, 20, 3);
        // Both increments are 1000 millidegrees, which is 1°.
        System.arraycopy(sm(1000, 2), 0, gds, 23, 2);
        System.arraycopy(sm(1000, 2), 0, gds, 25, 2);
        // The tests pair scan 64 with la1 below la2 for rows that run south to north.
        gds[27] = (byte) scan;
        ByteArrayOutputStream bms = new ByteArrayOutputStream();
        if (bitmap) {
            byte[] bits = new byte[(values.length + 7) / 8];
            for (int i = 0; i < values.length; i++) {
                if (!Double.isNaN(values[i])) {
                    // One bit per grid point, most significant bit first, set where a value is
                    // present.
                    bits[i / 8] |= (byte) (0x80 >> (i % 8));
                }
            }
            // The length is padded to an even count: 48 points take 6 bytes and a length of 12,
            // while 49 points would take 7 bytes and a length of 14.
            int length = 6 + bits.length + (6 + bits.length) % 2;
            bms.write(sm(length, 3), 0, 3);
            bms.write(new byte[3], 0, 3);
            bms.write(bits, 0, bits.length);
            bms.write(new byte[length - 6 - bits.length], 0, length - 6 - bits.length);
        }
        // This local shadows the Calendar field. From here on, reference is the smallest scaled
        // value R over the present points, for example 500 for the forecast's u at step 0 (5 m/s
        // with D = 2).
        double reference = Double.MAX_VALUE;
        for (double v : values) {
            if (!Double.isNaN(v)) {
                reference = Math.min(reference, Math.round(v * Math.pow(10, decimal)));
            }
        }
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        for (double v : values) {
            if (!Double.isNaN(v)) {
                // Stores round((round(v·10^D) − R) / 2^E) as 16 bits, big-endian, and only the low
                // 16 bits are written. For example, u = 12 at step 0 gives 1200 − 500 = 700, which
                // is bytes 02 BC. Missing points are skipped, because the bitmap holds their
                // places.
                long x = Math.round((Math.round(v * Math.pow(10, decimal)) - reference) / Math.pow(2, binary));
                packed.write((int) (x >> 8));
                packed.write((int) x);
            }
        }
        byte[] bds = new byte[11];
        // Two bytes per present value, so the section length needs no padding.
        int bdsLength = 11 + packed.size();
        System.arraycopy(sm(bdsLength, 3), 0, bds, 0, 3);
        System.arraycopy(sm(binary, 2), 0, bds, 4, 2);
        System.arraycopy(ibm(reference), 0, bds, 6, 4);
        bds[10] = 16;
        // An 8-byte indicator, a 28-byte product section, a 32-byte grid section, the bitmap if
        // any, the data section and the 4-byte end marker.
        int total = 8 + 28 + 32 + bms.size() + bdsLength + 4;
        out.write('G'); out.write('R'); out.write('I'); out.write('B');
        out.write(sm(total, 3), 0, 3);
        out.write(1);
        out.write(pds, 0, 28);
        out.write(gds, 0, 32);
        out.write(bms.toByteArray(), 0, bms.size());
        out.write(bds, 0, 11);
        out.write(packed.toByteArray(), 0, packed.size());
        out.write('7'); out.write('7'); out.write('7'); out.write('7');
        return this;
    }

    /**
     * Writes every message added so far after making the parent folders; calling it again writes
     * the same bytes plus any messages added since.
     */
    public File write(File file) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(file)) {
            stream.write(out.toByteArray());
        }
        return file;
    }

    /** u, v, pressure and gust at 0, 12 and 24 h: u = 5 + column + step/2, v = row - 3 (m/s). */
    public static File forecast(File file, Calendar reference) throws IOException {
        Grib1Writer grib = new Grib1Writer(reference);
        for (int step : new int[] {0, 12, 24}) {
            // 3 steps × 4 fields give 12 messages on the default 8 × 6 grid, so each array holds
            // 48 values, with row j and column i at index j * 8 + i.
            double[] u = new double[48], v = new double[48], p = new double[48], g = new double[48];
            for (int j = 0; j < 6; j++) {
                for (int i = 0; i < 8; i++) {
                    u[j * 8 + i] = 5 + i + step * 0.5;
                    v[j * 8 + i] = -3 + j;
                    // Pressure, written with D = 0, runs from 100000 + 50·step at row 5, column 0
                    // up to 101700 + 50·step at row 0, column 7.
                    p[j * 8 + i] = 101000 + 100 * i - 200 * j + step * 50;
                    g[j * 8 + i] = 10 + i + j;
                }
            }
            grib.add(33, step, 2, 0, u).add(34, step, 2, 0, v).add(2, step, 0, 0, p).add(180, step, 2, 0, g);
        }
        return grib.write(file);
    }
}
