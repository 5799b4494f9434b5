/*
 * Loads polygon records from a shapefile on external storage into the static bounds, keeping only
 * those whose bounding box overlaps a widened test area, and answers point and segment queries
 * against them. Each constructor call replaces bounds, so every instance and the static
 * segmentCrossesArea see the most recently loaded file. Before any load, containsCoord returns
 * true and segmentCrossesArea false. containsCoord finds containing rings by ray casting and uses
 * each ring's winding to tell outer rings from holes, while segmentCrossesArea looks for any
 * intersection between the segment and a ring edge. Vertex x holds shapefile X and is compared
 * with longitude, and y holds shapefile Y and is compared with latitude.
 */
package app.grib;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;

import org.nocrala.tools.gis.data.esri.shapefile.ShapeFileReader;
import org.nocrala.tools.gis.data.esri.shapefile.exception.InvalidShapeFileException;
import org.nocrala.tools.gis.data.esri.shapefile.shape.AbstractShape;
import org.nocrala.tools.gis.data.esri.shapefile.shape.PointData;
import org.nocrala.tools.gis.data.esri.shapefile.shape.ShapeType;
import org.nocrala.tools.gis.data.esri.shapefile.shape.shapes.PolygonShape;

public class GribArea {

    public class Vertex {
        public double x;
        public double y;

        public Vertex(double x, double y) {
            this.x = x;
            this.y = y;
        }
    }

    /**
     * One part of a polygon record, whose pointCount equals the number of points read.
     */
    public class Ring {
        public int pointCount;
        public boolean insideComputed = false;
        /**
         * Cached by containsCoord: true for a ring whose vertices wind clockwise with y pointing
         * up, which the shapefile format uses for outer rings, and false for a hole.
         */
        public boolean inside;
        public ArrayList<Vertex> points;

        public Ring(int pointCount) {
            this.pointCount = pointCount;
            this.points = new ArrayList<Vertex>();
        }
    }

    /**
     * Box and ring count copied from the record; containsCoord walks ringCount rings.
     */
    public class Polygon {
        public double minX, minY, maxX, maxY;
        public int ringCount;
        public ArrayList<Ring> rings;

        public Polygon(double minX, double minY, double maxX, double maxY, int ringCount) {
            this.minX = minX;
            this.minY = minY;
            this.maxX = maxX;
            this.maxY = maxY;
            this.ringCount = ringCount;
            rings = new ArrayList<Ring>();
        }
    }

    // mode 0 inverts the result of containsCoord
    public static Bounds bounds;

    /**
     * Starts as an inverted box (min 10000, max -10000), so the first kept polygon sets all four
     * edges; polygons holds only the kept records.
     */
    public class Bounds {
        public int mode = 0;
        public double minX = 10000;
        public double minY = 10000;
        public double maxX = -10000;
        public double maxY = -10000;
        /**
         * Set only once reading finishes; the query loops run up to this count rather than up to
         * polygons.size().
         */
        public int polygonCount = 0;
        public ArrayList<Polygon> polygons = new ArrayList<Polygon>();
    }

    /**
     * Neither pattern requires an integer digit, so values below 1 print without a leading zero:
     * 0.5 becomes .5000 here and .50 with coarseFormat, while 12.34567 becomes 12.3457 here.
     */
    public static DecimalFormat preciseFormat = new DecimalFormat("########.0000");
    public static DecimalFormat coarseFormat = new DecimalFormat("########.00");

    /**
     * Loads the polygons of a shapefile whose bounding box overlaps the test area widened by a margin.
     *
     * @param testCoordNorth   test area
     * @param testCoordEast    test area
     * @param testCoordSouth   test area
     * @param testCoordWest    test area
     * @param testCoordSquared margin added around the test area
     * @param polFilename      shapefile path relative to the external storage
     * @param mode             stored in the bounds
     */
    public GribArea(double testCoordNorth,
                    double testCoordEast,
                    double testCoordSouth,
                    double testCoordWest,
                    int testCoordSquared,
                    String polFilename,
                    int mode) {
        // bounds is replaced before the file is opened, so a failed read leaves an empty Bounds
        // rather than null; containsCoord then returns true in mode 0 and false in any other mode.
        bounds = new Bounds();
        bounds.mode = mode;
        // The path is resolved against the external storage directory; a missing file raises an
        // IOException, which is printed and leaves bounds empty.
        File extStore = Environment.getExternalStorageDirectory();
        File sc = new File(extStore, polFilename);
        try (FileInputStream shpIS = new FileInputStream(sc)) {
            ShapeFileReader shpReader = new ShapeFileReader(shpIS);
            AbstractShape shpRecord = null;
            int i = 0;


            // min and max make the area independent of which argument holds the larger value, so
            // north 5 and south 10 still give testNorth = 10 + margin.
            double testNorth = Math.max(testCoordNorth, testCoordSouth) + testCoordSquared;
            // The edges are rounded outward: with a margin of 2, a south of -10.5 widens to -12.5
            // and becomes -13.0, so no side shrinks.
            double testNorth2 = Math.ceil(testNorth);
            double testSouth = Math.min(testCoordSouth, testCoordNorth) - testCoordSquared;
            double testSouth2 = Math.floor(testSouth);
            // testEast is the lower x limit and testWest the upper one, as the min and max calls
            // make them.
            double testEast = Math.min(testCoordWest, testCoordEast) - testCoordSquared;
            double testEast2 = Math.floor(testEast);
            double testWest = Math.max(testCoordEast, testCoordWest) + testCoordSquared;
            double testWest2 = Math.ceil(testWest);
            while (true) {
                // When a read throws, shpRecord stays null and the reading ends.
                shpRecord = null;
                try {
                    shpRecord = shpReader.next();
                } catch (InvalidShapeFileException ex) {
                    ex.printStackTrace();
                }
                if (shpRecord == null) {
                    break;
                }
                // polygon records
                if (shpRecord.getShapeType() == ShapeType.POLYGON) {
                    PolygonShape polygonRecord = (PolygonShape) shpRecord;
                    Polygon p = new Polygon(polygonRecord.getBoxMinX(), polygonRecord.getBoxMinY(), polygonRecord.getBoxMaxX(), polygonRecord.getBoxMaxY(), polygonRecord.getNumberOfParts());
                    // A record is kept when its box overlaps the rounded test area on both axes,
                    // and touching edges count: a box with maxX 3.0 is kept when testEast2 is 3.0.
                    if (polygonRecord.getBoxMaxX() >= testEast2 && polygonRecord.getBoxMinX() <= testWest2 && polygonRecord.getBoxMinY() <= testNorth2 && polygonRecord.getBoxMaxY() >= testSouth2) {
                        if (polygonRecord.getBoxMaxX() > bounds.maxX) {
                            bounds.maxX = polygonRecord.getBoxMaxX();
                        }
                        if (polygonRecord.getBoxMaxY() > bounds.maxY) {
                            bounds.maxY = polygonRecord.getBoxMaxY();
                        }
                        if (polygonRecord.getBoxMinX() < bounds.minX) {
                            bounds.minX = polygonRecord.getBoxMinX();
                        }
                        if (polygonRecord.getBoxMinY() < bounds.minY) {
                            bounds.minY = polygonRecord.getBoxMinY();
                        }
                        // Every part becomes a Ring in record order and every point of the part
                        // becomes a Vertex, with the points kept in file order.
                        for (int j = 0; j < polygonRecord.getNumberOfParts(); j++) {
                            PointData[] shpPoints = polygonRecord.getPointsOfPart(j);
                            Ring r = new Ring(shpPoints.length);
                            for (int k = 0; k < shpPoints.length; k++) {
                                double localX = shpPoints[k].getX();
                                double localY = shpPoints[k].getY();
                                Vertex v = new Vertex(localX, localY);
                                r.points.add(v);
                            }
                            p.rings.add(r);
                        }
                        bounds.polygons.add(p);
                        // i counts kept polygons only, so it equals polygons.size() when the loop
                        // ends normally.
                        i++;
                    }
                }
            }
            bounds.polygonCount = i;

        } catch (InvalidShapeFileException ex) {
            ex.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * true if the point is inside one of the polygons, inverted in mode 0.
     * Rings are processed as ray casting polygons.
     *
     * @param testY
     * @param testX
     * @return
     */
    public boolean containsCoord(double testY, double testX) {
        // With nothing loaded, every point counts as contained, whatever the mode.
        if (bounds == null) return true;
        boolean crossings = false;
        boolean inPolygon = false;
        int ringIdx = 0;
        int ringCount = 0;
        int pointCount = 0;
        Polygon p = null;
        int polyCount = bounds.polygonCount;
        for (int i = 0; i < polyCount; i++) {
            p = bounds.polygons.get(i);
            // The box test skips polygons that cannot hold the point; testX is compared with x
            // values and testY with y values.
            if (testX >= p.minX && testX <= p.maxX) {
                if (testY >= p.minY && testY <= p.maxY) {
                    // only really check if within the bounds
                    ringCount = p.ringCount;
                    for (ringIdx = 0; ringIdx < ringCount; ringIdx++) {
                        crossings = false;

                        // get number of vertices in the ring
                        Ring ring = p.rings.get(ringIdx);
                        pointCount = ring.pointCount;
                        // The winding sum depends only on the vertices, so it is computed once per
                        // ring and cached. Worked case: the closed square
                        // (0,0),(0,1),(1,1),(1,0),(0,0) gives terms 0, 2, 0, 0, so a = 2 and the
                        // ring counts as an outer ring.
                        if (!ring.insideComputed) {
                            double a = 0;
                            for (int j = 0; j < pointCount - 1; j++) {
                                double x = ring.points.get(j + 1).x - ring.points.get(j).x;
                                double y = ring.points.get(j + 1).y + ring.points.get(j).y;
                                a += x * y;
                            }
                            ring.inside = (a > 0);
                            ring.insideComputed = true;
                        }
                        // Each edge joins point j to point k, with j starting at the last point,
                        // so the ring is treated as closed even if its first point is not
                        // repeated.
                        int j = pointCount - 1;
                        for (int k = 0; k < pointCount; k++) {
                            boolean iY = ring.points.get(k).y > testY;
                            boolean jY = ring.points.get(j).y > testY;
                            // Only edges that straddle testY can meet the horizontal ray, and for
                            // those y1 differs from y2, so the division below never divides by
                            // zero.
                            if (iY != jY) {
                                double y1 = ring.points.get(k).y;
                                double y2 = ring.points.get(j).y;
                                double x1 = ring.points.get(k).x;
                                double x2 = ring.points.get(j).x;
                                // A crossing counts when the edge meets the ray to the right of
                                // testX; an odd count leaves crossings true, meaning the point
                                // lies inside this ring.
                                if (testX < (x2 - x1) * (testY - y1) / (y2 - y1) + x1) {
                                    crossings = !crossings;
                                }
                            }
                            j = k;
                        }

                        // Rings are applied in order across all checked polygons: an outer ring
                        // containing the point sets the result true and a hole containing it sets
                        // it false, so the last such ring decides.
                        if (ring.inside && crossings) {
                            inPolygon = true;
                        }

                        if (!ring.inside && crossings) {
                            inPolygon = false;
                        }

                    }
                }
            }
        }
        // mode 0 turns the answer around, so for mode 0 true means no ring decided the point as
        // inside.
        return bounds.mode == 0 ? !inPolygon : inPolygon;

    }

    public boolean containsPoint(org.osmdroid.util.GeoPoint gp) {
        // gp.getLatitude() is passed as testY and gp.getLongitude() as testX, matching the axis order used by
        // segmentCrossesArea.
        return this.containsCoord(gp.getLatitude(), gp.getLongitude());
    }

    public static boolean segmentCrossesArea(org.osmdroid.util.GeoPoint start, org.osmdroid.util.GeoPoint end) {
        // xA and xB hold latitudes and yA and yB hold longitudes, the reverse of the Vertex
        // naming.
        double xA = start.getLatitude();
        double yA = start.getLongitude();
        double xB = end.getLatitude();
        double yB = end.getLongitude();

        // check if we have a Bounds to check against
        if (bounds != null) {
            // Worked case: going from longitude 175 to -178 makes yB 182, so the segment spans 7
            // degrees instead of 353; the polygon vertices are not shifted.
            if (yA > 170.0 && yB < -170.0) { // across +180 / -180
                yB += 360.0;
            }
            if (yA < -170.0 && yB > 170.0) { // across -180 / +180
                yA += 360.0;
            }

            boolean crossings = false;

            // The mode stored in bounds plays no part here; an edge intersection in any kept
            // polygon gives true.
            for (int i = 0; i < bounds.polygonCount; i++) {
                Polygon p = bounds.polygons.get(i);
                int ringCount = p.ringCount;

                //in area around polygon
                double deltaHeight = Math.abs(xB - xA);
                double deltaWidth = Math.abs(yB - yA);

                // A polygon is examined when either end point lies inside its box widened by the
                // segment's own extent on each axis; a segment 2 degrees tall widens the box by 2
                // degrees north and south.
                if (!((yA < p.minX - deltaWidth) ||
                        (yA > p.maxX + deltaWidth) ||
                        (xA < p.minY - deltaHeight) ||
                        (xA > p.maxY + deltaHeight)) ||
                        !((yB < p.minX - deltaWidth) ||
                                (yB > p.maxX + deltaWidth) ||
                                (xB < p.minY - deltaHeight) ||
                                (xB > p.maxY + deltaHeight))) {
                    for (int ringId = 0; ringId < ringCount; ringId++) {
                        Ring ring = p.rings.get(ringId);
                        int pointCount = ring.pointCount;

                        // get all points of the polygon
                        double[] polygonX = new double[pointCount];
                        double[] polygonY = new double[pointCount];

                        for (int j = 0; j < pointCount; j++) {
                            // The axes are swapped here to match the start and end values read
                            // from the latitude and longitude above.
                            polygonX[j] = ring.points.get(j).y;
                            polygonY[j] = ring.points.get(j).x;
                        }


                        // Edges join consecutive stored points only, from index 0 to pointCount -
                        // 1, and the loop stops at the first edge found crossing.
                        int segmentId = 0;
                        crossings = false;
                        double x1 = polygonX[0], x2, y1 = polygonY[0], y2;
                        while (crossings == false && segmentId < pointCount - 1) {
                            segmentId++;
                            x2 = polygonX[segmentId];
                            y2 = polygonY[segmentId];
                            //Quick test for route segment out of the polygon edge bounding box
                            if (Math.max(xA, xB) < Math.min(x1, x2) ||
                                    Math.min(xA, xB) > Math.max(x1, x2) ||
                                    Math.max(yA, yB) < Math.min(y1, y2) ||
                                    Math.min(yA, yB) > Math.max(y1, y2)) {
                                crossings = false;
                            } else {
                                // Line-line intersection by determinants. Worked case: segment
                                // (0,0)-(2,2) against edge (0,2)-(2,0) gives denom -8 and
                                // intersection (1,1), which lies inside both ranges, so crossings
                                // becomes true.
                                double det1 = (xA - xB) * (y1 - y2);
                                double det2 = (x1 - x2) * (yA - yB);
                                double denom = det1 - det2;
                                // A zero denominator means the lines are parallel or identical,
                                // and the edge then counts as not crossed.
                                if (denom != 0) {
                                    double intersectX = ((xA * yB - yA * xB) * (x1 - x2) - (x1 * y2 - y1 * x2) * (xA - xB)) / denom;
                                    double intersectY = ((xA * yB - yA * xB) * (y1 - y2) - (x1 * y2 - y1 * x2) * (yA - yB)) / denom;
                                    // Each segment's range is tested on its longer axis, so a
                                    // segment with equal x (or y) at both ends is still tested.
                                    if ((Math.abs(xA - xB) >= Math.abs(yA - yB)
                                            ? intersectX < Math.min(xA, xB) || intersectX > Math.max(xA, xB)
                                            : intersectY < Math.min(yA, yB) || intersectY > Math.max(yA, yB)) ||
                                            (Math.abs(x1 - x2) >= Math.abs(y1 - y2)
                                            ? intersectX < Math.min(x1, x2) || intersectX > Math.max(x1, x2)
                                            : intersectY < Math.min(y1, y2) || intersectY > Math.max(y1, y2))) {
                                        crossings = false;
                                    } else {
                                        crossings = true;
                                    }
                                } else {
                                    crossings = false;
                                }
                            }
                            //move to next segment
                            x1 = x2;
                            y1 = y2;
                        }
                        // The first crossing ends the ring loop and then the polygon loop, so true
                        // is returned without checking further edges.
                        if (crossings) {
                            break;
                        }
                    }
                }
                if (crossings) {
                    break;
                }
            }

            return crossings;
        } else {
            return false;
        }
    }


}
