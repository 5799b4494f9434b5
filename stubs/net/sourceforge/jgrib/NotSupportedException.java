/* Stand-in for JGRIB (see GribFile): a GRIB feature this decoder does not read. */
package net.sourceforge.jgrib;

public class NotSupportedException extends Exception {
    public NotSupportedException(String message) {
        super(message);
    }
}
