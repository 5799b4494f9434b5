/* Stand-in for JGRIB (see GribFile): reading GRIB1 octets. */
package net.sourceforge.jgrib;

final class Bytes {
    private Bytes() {
    }

    static int uint(byte[] data, int offset, int length) {
        int value = 0;
        for (int i = 0; i < length; i++) {
            value = (value << 8) | (data[offset + i] & 0xff);
        }
        return value;
    }

    /** Sign and magnitude: the highest bit is the sign. */
    static int signed(byte[] data, int offset, int length) {
        int value = uint(data, offset, length);
        int sign = 1 << (8 * length - 1);
        return (value & sign) != 0 ? -(value & (sign - 1)) : value;
    }

    /** An IBM single-precision float: sign, 7-bit base-16 exponent biased by 64, 24-bit fraction. */
    static double ibm(byte[] data, int offset) {
        int sign = (data[offset] & 0x80) != 0 ? -1 : 1;
        int exponent = (data[offset] & 0x7f) - 64;
        double mantissa = uint(data, offset + 1, 3) / (double) (1 << 24);
        return sign * mantissa * Math.pow(16, exponent);
    }
}
