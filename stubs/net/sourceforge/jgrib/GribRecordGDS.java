/* Stand-in for JGRIB (see GribFile): the grid description section, regular lat/lon grids only. */
package net.sourceforge.jgrib;

public class GribRecordGDS {

    final int length;
    final int scan;
    private final int nx;
    private final int ny;
    private final double lat1;
    private final double lon1;
    private final double lat2;
    private final double lon2;
    private final double dx;
    private final double dy;

    GribRecordGDS(byte[] data, int at) throws NotSupportedException {
        length = Bytes.uint(data, at, 3);
        int type = data[at + 5] & 0xff;
        // Only grid type 0, the regular lat/lon grid, is read here, and any other type throws,
        // whereas JGRIB also reads other GRIB1 grid types.
        if (type != 0) {
            throw new NotSupportedException("Grid type " + type);
        }
        nx = Bytes.uint(data, at + 6, 2);
        ny = Bytes.uint(data, at + 8, 2);
        lat1 = Bytes.signed(data, at + 10, 3) / 1000.0;
        lon1 = Bytes.signed(data, at + 13, 3) / 1000.0;
        int resolution = data[at + 16] & 0xff;
        lat2 = Bytes.signed(data, at + 17, 3) / 1000.0;
        lon2 = Bytes.signed(data, at + 20, 3) / 1000.0;
        scan = data[at + 27] & 0xff;
        if ((scan & 63) != 0) {
            throw new NotSupportedException("Scanning mode " + scan);
        }
        double di = (resolution & 128) != 0 ? Bytes.uint(data, at + 23, 2) / 1000.0 : Math.abs(lon2 - lon1) / (nx - 1);
        double dj = (resolution & 128) != 0 ? Bytes.uint(data, at + 25, 2) / 1000.0 : Math.abs(lat2 - lat1) / (ny - 1);
        dx = (scan & 128) != 0 ? -di : di;
        dy = (scan & 64) != 0 ? dj : -dj;
    }

    public double getGridDX() {
        return dx;
    }

    public double getGridDY() {
        return dy;
    }

    public double getGridLat1() {
        return lat1;
    }

    public double getGridLat2() {
        return lat2;
    }

    public double getGridLon1() {
        return lon1;
    }

    public double getGridLon2() {
        return lon2;
    }

    public int getGridNX() {
        return nx;
    }

    public int getGridNY() {
        return ny;
    }

    /** [lon, lat] of every point in scan order, longitudes in [-180, 180). */
    public double[] getGridCoords() {
        double[] coords = new double[2 * nx * ny];
        for (int row = 0; row < ny; row++) {
            for (int col = 0; col < nx; col++) {
                double lon = (lon1 + col * dx) % 360;
                lon = lon >= 180 ? lon - 360 : lon < -180 ? lon + 360 : lon;
                coords[2 * (row * nx + col)] = lon;
                coords[2 * (row * nx + col) + 1] = lat1 + row * dy;
            }
        }
        return coords;
    }
}
