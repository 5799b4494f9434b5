/*
 * Stand-in for the ESRI shapefile reader that the app was built with (not served by any registry
 * reachable here), under the obfuscated names the app calls. It reads real .shp files: the
 * 100-byte header, then one record after another; polygon records become e.g.p, other records a
 * plain e.a_2 that carries their shape type.
 */
package j.d.a.a.a.a.a;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import j.d.a.a.a.a.a.c.b_2;
import j.d.a.a.a.a.a.e.a_2.ShapeType;
import j.d.a.a.a.a.a.e.d_2;
import j.d.a.a.a.a.a.e.g.p;

/** The shapefile reader: next record by b(), null at the end of the file. */
public class a_2 {

    private final DataInputStream in;
    private final int maxPoints;

    public a_2(InputStream in) throws IOException, b_2 {
        this(in, new j.d.a.a.a.a.a.b_2());
    }

    public a_2(InputStream in, j.d.a.a.a.a.a.b_2 preferences) throws IOException, b_2 {
        this.in = new DataInputStream(in);
        this.maxPoints = preferences.b;
        byte[] header = new byte[100];
        this.in.readFully(header);
        ByteBuffer big = ByteBuffer.wrap(header);
        if (big.getInt(0) != 9994) {
            throw new b_2("Invalid file code: " + big.getInt(0));
        }
        int version = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN).getInt(28);
        if (version != 1000) {
            throw new b_2("Invalid version: " + version);
        }
    }

    /** The next record, or null at the end of the file. */
    public j.d.a.a.a.a.a.e.a_2 b() throws IOException, b_2 {
        int number;
        try {
            number = in.readInt();
        } catch (EOFException end) {
            return null;
        }
        int length = in.readInt() * 2;
        if (length < 4) {
            throw new b_2("Record " + number + " is too short: " + length + " bytes");
        }
        byte[] content = new byte[length];
        in.readFully(content);
        ByteBuffer data = ByteBuffer.wrap(content).order(ByteOrder.LITTLE_ENDIAN);
        int typeId = data.getInt();
        ShapeType type = ShapeType.of(typeId);
        if (type == null) {
            throw new b_2("Record " + number + " has an unknown shape type " + typeId);
        }
        if (type != ShapeType.POLYGON) {
            j.d.a.a.a.a.a.e.a_2 shape = new j.d.a.a.a.a.a.e.a_2();
            shape.b = type;
            return shape;
        }
        p polygon = new p();
        polygon.b = type;
        polygon.c_4 = data.getDouble();
        polygon.d = data.getDouble();
        polygon.e = data.getDouble();
        polygon.f = data.getDouble();
        polygon.g = data.getInt();
        int points = data.getInt();
        if (points > maxPoints) {
            throw new b_2("Record " + number + " has " + points + " points, more than the maximum of "
                    + maxPoints);
        }
        int[] starts = new int[polygon.g + 1];
        for (int i = 0; i < polygon.g; i++) {
            starts[i] = data.getInt();
        }
        starts[polygon.g] = points;
        polygon.parts = new d_2[polygon.g][];
        for (int part = 0; part < polygon.g; part++) {
            int count = starts[part + 1] - starts[part];
            if (count < 0) {
                throw new b_2("Record " + number + " has parts out of order");
            }
            polygon.parts[part] = new d_2[count];
            for (int i = 0; i < count; i++) {
                d_2 point = new d_2();
                point.a = data.getDouble();
                point.b = data.getDouble();
                polygon.parts[part][i] = point;
            }
        }
        return polygon;
    }
}
