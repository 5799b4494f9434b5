/*
 * Exercises the map helpers under Robolectric: GeoMath distances, bearings, destinations and
 * coordinate formatting; the pressure overlay's extremes; GribArea's loading of land polygons from
 * a shapefile in external storage; ShorelineSelector's choice of shoreline file; and
 * ShorelineOverlay's handling of a file it cannot read. GribArea and ShorelineSelector leave their
 * results in static fields, so each check reads those fields right after the constructor call that
 * set them.
 */
package app.grib;

import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MapRulesTest {

    @Test
    public void rulerDistanceAndBearing() {
        // one degree of latitude is 60 NM; due east along the equator is 90°
        assertEquals(60.0, GeoMath.haversineNm(47, -4, 48, -4), 0.1);
        // Bearings are degrees clockwise from north in the range 0 to 360, so due north is 0 and
        // due west is 270 rather than -90.
        assertEquals(0.0, GeoMath.rhumbBearing(47, -4, 48, -4), 1e-6);
        assertEquals(90.0, GeoMath.rhumbBearing(0, 0, 0, 1), 1e-6);
        assertEquals(270.0, GeoMath.rhumbBearing(0, 1, 0, 0), 1e-6);
        // the great-circle samples start and end on the ruler's pins
        assertEquals(45.0, GeoMath.greatCircleIntermediate(45, 10, 50, 20, 0, "lat"), 1e-9);
        assertEquals(20.0, GeoMath.greatCircleIntermediate(45, 10, 50, 20, 1, "lng"), 1e-9);
        // Sailing 60 NM due east from 47°N stays within 0.02° of that latitude, and distanceNm
        // measures the same 60 NM back from the start.
        GeoPoint end = GeoMath.destinationPoint(new GeoPoint(47.0, -4.0), 90, 60);
        assertEquals(47.0, end.getLatitude(), 0.02);
        assertEquals(60.0, GeoMath.distanceNm(new GeoPoint(47.0, -4.0), end), 0.1);
        // one degree is 60 NM
        assertEquals(111120, GeoMath.arcSecondsToMeters(3600), 1e-6);
        // westward over the antimeridian the longitude wraps to the east
        assertEquals(179.5, GeoMath.destinationPoint(new GeoPoint(0, -179.5), 270, 60).getLongitude(), 0.01);
        // rhumbDestination returns an array whose index 1 is the longitude, and it wraps over the
        // antimeridian the same way destinationPoint does.
        assertEquals(179.5, GeoMath.rhumbDestination(0, -179.5, 270, 60)[1], 0.01);
        // whole minutes: 9.7' rounds to 10, 59.99' carries into the degree
        assertEquals("004°10'W", GeoMath.formatLongitudeDegWholeMin(-(4 + 9.7 / 60)));
        // 4.9999° is 4° 59.994', which rounds to 60' and so prints as 005°00'.
        assertEquals("005°00'E", GeoMath.formatLongitudeDegWholeMin(4.9999));
    }

    @Test
    public void thePressureExtremesIncludeTheLastGridPoint() {
        // A 2 by 2 grid holds four pressures, then one lat/lon pair per point. The lowest value
        // sits in the last cell, so a scan that stopped one cell short would report 100000.
        PressureOverlay pressure = new PressureOverlay(RuntimeEnvironment.getApplication(), 2, 2,
                new float[] {101000, 100000, 102000, 99000}, new double[] {47, -5, 47, -4, 46, -5, 46, -4}, 4);
        assertEquals(99000, pressure.min, 0);
        assertEquals(102000, pressure.max, 0);
    }

    @Test
    public void theLandAreaKeepsPolygonsNearItsEdgesAndFindsCrossingsAlongALatitude() throws Exception {
        // GribArea is given its shapefile path relative to external storage, so the island is
        // written under that directory.
        File dir = new File(Environment.getExternalStorageDirectory(), "sailgrib/shapefile");
        dir.mkdirs();
        File island = new File(dir, "island.shp");
        // Points are longitude, latitude: a triangle spanning 4.5°W to 3.5°W with its peak at
        // 47.5°N, closed by repeating its first corner.
        com.renrerix.ShapefileWriter.polygon(island, new double[][] {{-4.5, 47.0}, {-4.0, 47.5}, {-3.5, 47.0}, {-4.5, 47.0}});
        // The area spans 46 to 48°N and 5 to 3°W with a widening of 0, so it contains the whole
        // island.
        new GribArea(48.0, -3.0, 46.0, -5.0, 0, "sailgrib/shapefile/island.shp", 1);
        assertEquals(1, GribArea.bounds.polygonCount);
        // a route due east over the island
        assertTrue(GribArea.segmentCrossesArea(new GeoPoint(47.1, -5.0), new GeoPoint(47.1, -3.0)));

        // the area's south edge 48.4 widened by 1 reaches the island's top at 47.5
        new GribArea(49.0, -3.0, 48.4, -5.0, 1, "sailgrib/shapefile/island.shp", 1);
        // Widened by 1, the south edge drops from 48.4 to 47.4, which is 0.1° below the island's
        // peak, so the island is kept.
        assertEquals(1, GribArea.bounds.polygonCount);

        // a record that can't be read ends the reading: the island is kept once
        try (FileOutputStream out = new FileOutputStream(island, true)) {
            // Opening in append mode keeps the valid island record and adds the extra bytes after
            // it.
            out.write(new byte[] {0, 0, 0, 2, 0, 0, 0, 1});
        }
        // Reloading with the bad tail still gives one polygon: the valid record is kept and the
        // broken one adds nothing.
        new GribArea(48.0, -3.0, 46.0, -5.0, 0, "sailgrib/shapefile/island.shp", 1);
        assertEquals(1, GribArea.bounds.polygonCount);
    }

    @Test
    public void shorelineFileFollowsTheModeAndTheRoute() {
        // Mode 0 with a zero-length route falls back to the low-resolution world file.
        new ShorelineSelector(0, 0, 0, 0, 0);
        assertEquals("sailgrib/shapefile/GSHHS_l_L1_clipped.shp", ShorelineSelector.shapefileName);
        new ShorelineSelector(0, 43.0, 5.0, 43.3, 6.0);
        assertEquals("sailgrib/shapefile/GSHHS_h_L1_FranceMedHR_clipped.shp", ShorelineSelector.shapefileName);
        new ShorelineSelector(0, 42.0, -88.0, 44.0, -80.0);
        assertEquals("sailgrib/shapefile/GSHHS_h_L2_USGreatLakes_clipped.shp", ShorelineSelector.shapefileName);
        // 350 NM or more keeps the world file
        new ShorelineSelector(0, 43.0, 5.0, 43.0, 15.0);
        // 10° of longitude at 43°N is about 10 × 60 × cos 43° ≈ 439 NM, over the 350 NM limit.
        assertEquals("sailgrib/shapefile/GSHHS_l_L1_clipped.shp", ShorelineSelector.shapefileName);
        // short routes in the South American and French Atlantic boxes
        new ShorelineSelector(0, -30.0, -45.0, -31.0, -46.0);
        assertEquals(5, ShorelineSelector.shorelineIndex);
        new ShorelineSelector(0, 47.0, -4.0, 47.5, -3.0);
        assertEquals(14, ShorelineSelector.shorelineIndex);
        // In automatic mode the label wraps the chosen region's localized name in Auto( ).
        assertEquals("Auto(" + RuntimeEnvironment.getApplication().getString(com.renrerix.R.string.weatherrouting_parameters_shoreline_france_atl_hr) + ")",
                ShorelineSelector.shorelineLabel);
        // A nonzero mode picks the shoreline by that index regardless of the route. The chosen
        // file name is also saved in the default preferences under shoreline_filename.
        new ShorelineSelector(14, 0, 0, 0, 0);
        assertEquals("sailgrib/shapefile/GSHHS_h_L1_FranceAtlHR_clipped.shp", ShorelineSelector.shapefileName);
        assertEquals(ShorelineSelector.shapefileName, PreferenceManager
                .getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("shoreline_filename", ""));
    }

    @Test
    public void aFileThatIsNoShapefileDrawsNoShoreline() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "sailgrib/shapefile");
        dir.mkdirs();
        // The file is 100 zero bytes, which the shapefile reader rejects.
        try (FileOutputStream out = new FileOutputStream(new File(dir, "bad.shp"))) {
            out.write(new byte[100]);
        }
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("draw_shoreline", true).putString("shoreline_filename", "sailgrib/shapefile/bad_clipped.shp").commit();
        ShorelineOverlay shoreline = new ShorelineOverlay(RuntimeEnvironment.getApplication());
        // The pause gives the overlay's background load time to finish, and idling the main looper
        // then runs whatever that load posted back before lines is checked.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shoreline.lines.isEmpty());
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.startsWith("InvalidShapeFileException")));
    }
}
