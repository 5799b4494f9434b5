/* Stand-in for JGRIB (see GribFile): the file holds no valid GRIB message. */
package net.sourceforge.jgrib;

public class NoValidGribException extends Exception {
    public NoValidGribException(String message) {
        super(message);
    }
}
