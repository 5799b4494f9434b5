package app.core.routing.grib;

import net.sourceforge.jgrib.GribFile;
import net.sourceforge.jgrib.GribRecord;

import app.grib.GribLoader;
import app.grib.GribRecordStore;

/**
 * The routing's access to the loaded GRIB file: its records by time and parameter, looked up in
 * the record table that GribLoader filled when the file was opened.
 */
public class GribReader {

    public GribRecordStore store = new GribRecordStore(false);

    /** The GRIB file at this path, or null when it can't be read. */
    public GribFile loadGribFile(String fileName) {
        GribLoader loader = new GribLoader(fileName, null, null);
        // Each call builds its own loader; when the file can't be opened, null is returned.
        return loader.openGribFile() ? loader.gribFile : null;
    }

    /** The time of the last record of the parameter at or before t, 0 when there is none. */
    public long getPreviousTime(long t, String parameter) {
        return store.getTimeById(store.findIdAtOrBefore(t, parameter));
    }

    /** The time of the first record of the parameter at or after t, 0 when there is none. */
    public long getNextTime(long t, String parameter) {
        return store.getTimeById(store.findIdAtOrAfter(t, parameter));
    }

    /** The parameter's record at time t, null when the file has none. */
    public GribRecord getRecord(GribFile file, long t, String parameter) {
        int id = store.findIdAtOrAfter(t, parameter);
        // Only an exact time match counts: a later record found by findIdAtOrAfter is rejected
        // rather than used for t, and id 0 means none was found.
        if (file == null || id == 0 || store.getTimeById(id) != t) {
            return null;
        }
        try {
            return file.getRecord(id);
        } catch (Exception e) {
            return null;
        }
    }

    /** Whether the point lies inside the grid of the file's records. */
    public boolean isInside(GribFile file, double lat, double lon, long t) {
        // A throwaway loader wraps the given file only to reuse its grid test; t plays no part.
        GribLoader loader = new GribLoader(null, null, null);
        loader.gribFile = file;
        return loader.isInsideGrid(lat, lon);
    }
}
