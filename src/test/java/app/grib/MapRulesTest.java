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
        assertEquals(0.0, GeoMath.rhumbBearing(47, -4, 48, -4), 1e-6);
        assertEquals(90.0, GeoMath.rhumbBearing(0, 0, 0, 1), 1e-6);
        assertEquals(270.0, GeoMath.rhumbBearing(0, 1, 0, 0), 1e-6);
        // the great-circle samples start and end on the ruler's pins
        assertEquals(45.0, GeoMath.greatCircleIntermediate(45, 10, 50, 20, 0, "lat"), 1e-9);
        assertEquals(20.0, GeoMath.greatCircleIntermediate(45, 10, 50, 20, 1, "lng"), 1e-9);
        GeoPoint end = GeoMath.destinationPoint(new GeoPoint(47.0, -4.0), 90, 60);
        assertEquals(47.0, end.getLatitude(), 0.02);
        assertEquals(60.0, GeoMath.distanceNm(new GeoPoint(47.0, -4.0), end), 0.1);
    }

    @Test
    public void shorelineFileFollowsTheModeAndTheRoute() {
        new ShorelineSelector(0, 0, 0, 0, 0);
        assertEquals("sailgrib/shapefile/GSHHS_l_L1_clipped.shp", ShorelineSelector.shapefileName);
        new ShorelineSelector(0, 43.0, 5.0, 43.3, 6.0);
        assertEquals("sailgrib/shapefile/GSHHS_h_L1_FranceMedHR_clipped.shp", ShorelineSelector.shapefileName);
        new ShorelineSelector(0, 42.0, -88.0, 44.0, -80.0);
        assertEquals("sailgrib/shapefile/GSHHS_h_L2_USGreatLakes_clipped.shp", ShorelineSelector.shapefileName);
        // 350 NM or more keeps the world file
        new ShorelineSelector(0, 43.0, 5.0, 43.0, 15.0);
        assertEquals("sailgrib/shapefile/GSHHS_l_L1_clipped.shp", ShorelineSelector.shapefileName);
        new ShorelineSelector(14, 0, 0, 0, 0);
        assertEquals("sailgrib/shapefile/GSHHS_h_L1_FranceAtlHR_clipped.shp", ShorelineSelector.shapefileName);
        assertEquals(ShorelineSelector.shapefileName, PreferenceManager
                .getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("shoreline_filename", ""));
    }

    @Test
    public void aFileThatIsNoShapefileDrawsNoShoreline() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "sailgrib/shapefile");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "bad.shp"))) {
            out.write(new byte[100]);
        }
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("draw_shoreline", true).putString("shoreline_filename", "sailgrib/shapefile/bad_clipped.shp").commit();
        ShorelineOverlay shoreline = new ShorelineOverlay(RuntimeEnvironment.getApplication());
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shoreline.lines.isEmpty());
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.startsWith("InvalidShapeFileException")));
    }
}
