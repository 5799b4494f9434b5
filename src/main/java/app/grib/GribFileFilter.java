/*
 * Accepts file names that start with gfs_vr_100 and end in .grb or .bz2, whatever the directory.
 */
package app.grib;

import java.io.File;
import java.io.FilenameFilter;

public final class GribFileFilter implements FilenameFilter {
    @Override
    public boolean accept(File dir, String name) {
        return name.startsWith("gfs_vr_100")
                && (name.endsWith(".grb") || name.endsWith(".bz2"));
    }
}
