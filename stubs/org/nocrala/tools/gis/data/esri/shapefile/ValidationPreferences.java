/* Stand-in (see ShapeFileReader): the reader's validation preferences. */
package org.nocrala.tools.gis.data.esri.shapefile;

/** Reader options: the largest number of points that one shape may have. */
public class ValidationPreferences {
    private int maxNumberOfPointsPerShape = 10000;

    public int getMaxNumberOfPointsPerShape() {
        return maxNumberOfPointsPerShape;
    }

    public void setMaxNumberOfPointsPerShape(int maxNumberOfPointsPerShape) {
        this.maxNumberOfPointsPerShape = maxNumberOfPointsPerShape;
    }
}
