/* Stand-in (see ShapeFileReader): a polygon record. */
package org.nocrala.tools.gis.data.esri.shapefile.shape.shapes;

import org.nocrala.tools.gis.data.esri.shapefile.shape.AbstractShape;
import org.nocrala.tools.gis.data.esri.shapefile.shape.PointData;
import org.nocrala.tools.gis.data.esri.shapefile.shape.ShapeType;

/** Its bounding box and its parts (rings), each a list of points. */
public class PolygonShape extends AbstractShape {
    private final double boxMinX;
    private final double boxMinY;
    private final double boxMaxX;
    private final double boxMaxY;
    private final PointData[][] parts;

    /**
     * Takes a ready box and parts without checks, whereas the library's constructor reads them
     * from the shapefile stream and enforces the point limit.
     */
    public PolygonShape(double boxMinX, double boxMinY, double boxMaxX, double boxMaxY, PointData[][] parts) {
        super(ShapeType.POLYGON);
        this.boxMinX = boxMinX;
        this.boxMinY = boxMinY;
        this.boxMaxX = boxMaxX;
        this.boxMaxY = boxMaxY;
        this.parts = parts;
    }

    public double getBoxMinX() {
        return boxMinX;
    }

    public double getBoxMinY() {
        return boxMinY;
    }

    public double getBoxMaxX() {
        return boxMaxX;
    }

    public double getBoxMaxY() {
        return boxMaxY;
    }

    public int getNumberOfParts() {
        return parts.length;
    }

    public PointData[] getPointsOfPart(int part) {
        return parts[part];
    }
}
