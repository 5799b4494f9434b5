package app.grib;

import java.io.File;
import java.io.FilenameFilter;

/**
 * File filter to filter files
 */
public final class GribFileFilter2 implements FilenameFilter {
    /**
     * Method check the file if it satisfies the criteria
     */
    @Override
    public boolean accept(File dir, String name) {
        // Accepts only gfs_vr_100 files that end in .grb or .bz2.
        return (name.startsWith("gfs_vr_100") && (name.endsWith(".grb") || name.endsWith(".bz2")));

    }
}
