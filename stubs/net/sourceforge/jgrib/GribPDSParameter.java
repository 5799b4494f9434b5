/* Stand-in for JGRIB (see GribFile): a parameter of the NCEP/WMO table 2. */
package net.sourceforge.jgrib;

import java.util.HashMap;
import java.util.Map;

public class GribPDSParameter {

    private static final Map<Integer, String[]> TABLE = new HashMap<>();

    static {
        String[][] rows = {
                {"1", "pres", "Pa"}, {"2", "prmsl", "Pa"}, {"7", "hgt", "gpm"}, {"11", "tmp", "K"},
                {"31", "wdir", "deg"}, {"32", "wind", "m/s"}, {"33", "ugrd", "m/s"}, {"34", "vgrd", "m/s"},
                {"49", "uogrd", "m/s"}, {"50", "vogrd", "m/s"}, {"52", "rh", "%"}, {"61", "apcp", "kg/m^2"},
                {"71", "tcdc", "%"}, {"100", "htsgw", "m"}, {"101", "wvdir", "deg"}, {"103", "wvper", "s"},
                {"104", "swdir", "deg"}, {"157", "cape", "J/kg"}, {"204", "dswrf", "W/m^2"}};
        for (String[] row : rows) {
            TABLE.put(Integer.parseInt(row[0]), new String[] {row[1], row[2]});
        }
    }

    private final String name;
    private final String unit;

    /**
     * One fixed table serves every record, whereas JGRIB picks a parameter table by center,
     * subcenter and table version.
     */
    GribPDSParameter(int number) {
        String[] row = TABLE.get(number);
        name = row != null ? row[0] : "var" + number;
        unit = row != null ? row[1] : "unknown";
    }

    public String getName() {
        return name;
    }

    public String getUnit() {
        return unit;
    }
}
