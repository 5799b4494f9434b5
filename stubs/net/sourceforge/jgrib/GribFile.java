/*
 * Stand-in for JGRIB, the GRIB reader the app was built with (not served by any registry reachable
 * here), with the members the app calls. It decodes GRIB edition 1 for real: regular lat/lon
 * grids scanned west to east, north to south or south to north, simple packing of grid-point
 * data, with or without a bitmap.
 */
package net.sourceforge.jgrib;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

public class GribFile {

    private final byte[] data;
    /** Where each record's message starts. */
    private final int[] starts;
    /** The distinct parameter names, in the order they first appear. */
    private final String[] typeNames;

    public GribFile(String path) throws IOException, NotSupportedException, NoValidGribException {
        data = Files.readAllBytes(Paths.get(path));
        List<Integer> starts = new ArrayList<>();
        Set<String> names = new LinkedHashSet<>();
        int at = 0;
        while ((at = find(at)) >= 0) {
            GribRecord record = new GribRecord(data, at);
            if (record.getGDS() != null) {
                starts.add(at);
                names.add(record.getType());
            }
            at += Bytes.uint(data, at + 4, 3);
        }
        if (starts.isEmpty()) {
            throw new NoValidGribException("No GRIB record in " + path);
        }
        this.starts = starts.stream().mapToInt(Integer::intValue).toArray();
        typeNames = names.toArray(new String[0]);
    }

    private int find(int from) {
        for (int i = from; i + 8 <= data.length; i++) {
            if (data[i] == 'G' && data[i + 1] == 'R' && data[i + 2] == 'I' && data[i + 3] == 'B') {
                return i;
            }
        }
        return -1;
    }

    public int getRecordCount() {
        return starts.length;
    }

    public String[] getTypeNames() {
        return typeNames;
    }

    /** Record n, counted from 1; a new record on every call. */
    public GribRecord getRecord(int n) throws IOException, NoValidGribException, NotSupportedException {
        if (n < 1 || n > starts.length) {
            throw new NoSuchElementException("No record " + n + " of " + starts.length);
        }
        return new GribRecord(data, starts[n - 1]);
    }
}
