/*
 * Stand-in for the ESRI shapefile reader that the app was built with (not served by any registry
 * reachable here), with the members the app calls. It reads real .shp files: the 100-byte header,
 * then one record after another; polygon records become a PolygonShape, other records a plain
 * AbstractShape that carries their shape type.
 */
package org.nocrala.tools.gis.data.esri.shapefile;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.nocrala.tools.gis.data.esri.shapefile.exception.InvalidShapeFileException;
import org.nocrala.tools.gis.data.esri.shapefile.shape.AbstractShape;
import org.nocrala.tools.gis.data.esri.shapefile.shape.PointData;
import org.nocrala.tools.gis.data.esri.shapefile.shape.ShapeType;
import org.nocrala.tools.gis.data.esri.shapefile.shape.shapes.PolygonShape;

/** The shapefile reader: next record by next(), null at the end of the file. */
public class ShapeFileReader {

    private final DataInputStream in;
    private final int maxPoints;

    public ShapeFileReader(InputStream in) throws IOException, InvalidShapeFileException {
        this(in, new ValidationPreferences());
    }

    public ShapeFileReader(InputStream in, ValidationPreferences preferences) throws IOException, InvalidShapeFileException {
        this.in = new DataInputStream(in);
        this.maxPoints = preferences.getMaxNumberOfPointsPerShape();
        byte[] header = new byte[100];
        this.in.readFully(header);
        ByteBuffer big = ByteBuffer.wrap(header);
        if (big.getInt(0) != 9994) {
            throw new InvalidShapeFileException("Invalid file code: " + big.getInt(0));
        }
        int version = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN).getInt(28);
        if (version != 1000) {
            throw new InvalidShapeFileException("Invalid version: " + version);
        }
    }

    /** The next record, or null at the end of the file. */
    public AbstractShape next() throws IOException, InvalidShapeFileException {
        int number;
        try {
            number = in.readInt();
        } catch (EOFException end) {
            return null;
        }
        int length = in.readInt() * 2;
        if (length < 4) {
            throw new InvalidShapeFileException("Record " + number + " is too short: " + length + " bytes");
        }
        byte[] content = new byte[length];
        in.readFully(content);
        ByteBuffer data = ByteBuffer.wrap(content).order(ByteOrder.LITTLE_ENDIAN);
        int typeId = data.getInt();
        ShapeType type = ShapeType.of(typeId);
        if (type == null) {
            throw new InvalidShapeFileException("Record " + number + " has an unknown shape type " + typeId);
        }
        if (type != ShapeType.POLYGON) {
            // Every other shape type comes back as a bare AbstractShape that holds only its type,
            // unlike the library, which returns a subclass carrying that shape's data.
            return new AbstractShape(type);
        }
        double minX = data.getDouble();
        double minY = data.getDouble();
        double maxX = data.getDouble();
        double maxY = data.getDouble();
        int numberOfParts = data.getInt();
        int points = data.getInt();
        if (points > maxPoints) {
            throw new InvalidShapeFileException("Record " + number + " has " + points + " points, more than the maximum of "
                    + maxPoints);
        }
        int[] starts = new int[numberOfParts + 1];
        for (int i = 0; i < numberOfParts; i++) {
            starts[i] = data.getInt();
        }
        starts[numberOfParts] = points;
        PointData[][] parts = new PointData[numberOfParts][];
        for (int part = 0; part < numberOfParts; part++) {
            int count = starts[part + 1] - starts[part];
            if (count < 0) {
                throw new InvalidShapeFileException("Record " + number + " has parts out of order");
            }
            parts[part] = new PointData[count];
            for (int i = 0; i < count; i++) {
                parts[part][i] = new PointData(data.getDouble(), data.getDouble());
            }
        }
        return new PolygonShape(minX, minY, maxX, maxY, parts);
    }
}
