/* Stand-in (see ShapeFileReader): a shapefile record. */
package org.nocrala.tools.gis.data.esri.shapefile.shape;

/** A record of the shapefile and its shape type. */
public class AbstractShape {

    private final ShapeType shapeType;

    public AbstractShape(ShapeType shapeType) {
        this.shapeType = shapeType;
    }

    public ShapeType getShapeType() {
        return shapeType;
    }
}
