/* Stand-in (see ShapeFileReader): the reader's error for a file that is not a valid shapefile. */
package org.nocrala.tools.gis.data.esri.shapefile.exception;

public class InvalidShapeFileException extends Exception {
    public InvalidShapeFileException(String message) {
        super(message);
    }
}
