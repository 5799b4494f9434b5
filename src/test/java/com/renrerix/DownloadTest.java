/*
 * Drives the app's forecast and settings downloads against a local FileServer that serves files
 * from a temporary folder, then checks the preferences, files and map state that result. setUp
 * points the app at that server through the "server_base_url" preference and prepares the device's
 * download folder. Each test writes the files the app will request with serve, starts MainActivity
 * or a downloader directly, and uses waitFor to let background work finish while the main looper
 * runs its callbacks. The server is stopped after every test.
 */
package com.renrerix;

import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPOutputStream;

import app.grib.GribModelLoader;
import app.grib2.GribDownloader;
import app.settings.SettingsManager;
import fileserver.FileServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DownloadTest {

    /**
     * Fresh per test, so served files and the generated forecast never carry over between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private SharedPreferences prefs;
    private FileServer server;
    private File served;
    private File grib;

    @Before
    public void setUp() throws Exception {
        served = tmp.newFolder("served");
        server = new FileServer(served);
        // Robolectric gives each test a new application, so this is an empty preference store that
        // the app under test reads too.
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Marking the prompts as shown keeps them from popping up over MainActivity, and the base
        // URL sends every request the app makes to the local server.
        prefs.edit().putBoolean("fab_prompts_shown", true).putString("server_base_url", server.baseUrl()).commit();
        // the device's download folder; its storage ignores case, so download is the same folder
        File downloads = new File(Environment.getExternalStorageDirectory(), "Download");
        downloads.mkdirs();
        // Some code paths write under "download" rather than "Download"; the link makes both names
        // reach the same folder, which the gzip-provider test relies on when it asserts a
        // lowercase path.
        Files.createSymbolicLink(new File(downloads.getParentFile(), "download").toPath(), downloads.toPath());
        Calendar today = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        // Integer division truncates to whole UTC days, so the calendar sits at today's midnight:
        // 1.5 days of milliseconds becomes 86400000.
        today.setTimeInMillis(System.currentTimeMillis() / 86400000L * 86400000L);
        grib = Grib1Writer.forecast(tmp.newFile("forecast.grb"), today);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Places content at path under the served folder, creating any missing directories, so a URL
     * of the same relative path returns these bytes.
     */
    private File serve(String path, byte[] content) throws Exception {
        File file = new File(served, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
        return file;
    }

    /**
     * Background downloads post their results to the main looper, which Robolectric only runs when
     * told to; each 20 ms pause is followed by 10 ms of looper time. The loop gives up after 20 s
     * without failing, leaving the following asserts to report a timeout, and a final 100 ms idle
     * flushes callbacks posted just as the condition became true.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private File[] downloads() {
        File[] files = new File(Environment.getExternalStorageDirectory(), "Download").listFiles();
        // listFiles returns null when the folder doesn't exist, so an empty array stands for
        // "nothing downloaded".
        return files != null ? files : new File[0];
    }

    @Test
    public void theLatestRunIsDownloadedByTheCgiRequestAndShown() throws Exception {
        serve("grib/mostrecentrun/gfs_vr_100.html", "20261212 00Z 1.0\n".getBytes());
        serve("cgi-bin/gfs_vr_100.cgi", Files.readAllBytes(grib.toPath()));
        // setup() runs the activity through its start-up, which on its own asks the server for the
        // latest run and downloads it; gribOverlayManager is set once the file has been opened.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> main.gribOverlayManager != null);
        assertEquals("20261212 00Z 1.0", prefs.getString("most_recent_gfs_vr_100", ""));
        assertEquals("20261212 00Z 1.0", prefs.getString("last_loaded_gfs_vr_100", ""));
        String path = prefs.getString("last_loaded_grib_path", "");
        // The stored path names the model followed by an eight-digit and a six-digit group, inside
        // the Download folder.
        assertTrue(path.matches(".*/Download/gfs_vr_100_sg_\\d{8}_\\d{6}\\.grb"));
        assertEquals(path, MainActivity.gribFilePath);
        assertTrue(new File(Environment.getExternalStorageDirectory(), "sailgrib/sailgrib_grib_server_models.json").isFile());
    }

    @Test
    public void s3AndTheGzipProviderAreChosenByThePreferences() throws Exception {
        // With "grib_from_s3" on, the run file and the forecast are read from the server root
        // rather than the grib/ and cgi-bin/ paths of the default route.
        serve("gfs_vr_100.html", "20261212 06Z 1.0".getBytes());
        serve("gfs_vr_100.grb", Files.readAllBytes(grib.toPath()));
        prefs.edit().putString("grib_from_s3", "true").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> main.gribOverlayManager != null);
        assertTrue(MainActivity.gribFilePath.contains("/Download/gfs_vr_100_sg_"));

        // an empty file from the store is not opened
        String loaded = MainActivity.gribFilePath;
        // File names carry a six-digit time part, so waiting a second keeps any later download's
        // name different from the one already loaded.
        Thread.sleep(1000);
        serve("gfs_vr_100.html", "20261212 09Z 1.0".getBytes());
        serve("gfs_vr_100.grb", new byte[0]);
        // Turning this preference on is what triggers a new check; waiting first for the download
        // to start and then for it to end covers the whole attempt.
        prefs.edit().putBoolean("check_new_grib_file_available", true).commit();
        waitFor(() -> main.gribDownloading);
        waitFor(() -> !main.gribDownloading);
        assertEquals(loaded, MainActivity.gribFilePath);
        assertEquals(loaded, prefs.getString("last_loaded_grib_path", ""));

        serve("vr/last.html", "20261212 12Z 1.0".getBytes());
        try (GZIPOutputStream gz = new GZIPOutputStream(new FileOutputStream(new File(served, "vr/last.grb.gz")))) {
            gz.write(Files.readAllBytes(grib.toPath()));
        }
        prefs.edit().putString("grib_from_s3", "false").putString("grib_server_provider", "weather4d").commit();
        String before = MainActivity.gribFilePath;
        prefs.edit().putBoolean("check_new_grib_file_available", true).commit();
        waitFor(() -> !before.equals(MainActivity.gribFilePath));
        assertTrue(MainActivity.gribFilePath.contains("/download/gfs_vr_100_sg_"));
        // The saved file has the same length as the uncompressed forecast, so it was unpacked
        // before being stored.
        assertEquals(grib.length(), new File(MainActivity.gribFilePath).length());
    }

    @Test
    public void theAppSettingsFileIsFetchedAndApplied() throws Exception {
        serve("cgi-bin/get_app_settings.pl",
                "{\"grib_server\":\"weather4d\",\"grib_from_s3\":\"true\",\"most_recent_version_code\":\"42\"}".getBytes());
        new SettingsManager().downloadSettings();
        // The JSON carries the version code as the string "42", yet the preference is read as an
        // int, so the wait passes only once the settings have been converted and applied.
        waitFor(() -> prefs.getInt("most_recent_version_code", 0) == 42);
        assertEquals("weather4d", prefs.getString("grib_server_provider", ""));
        assertEquals("true", prefs.getString("grib_from_s3", ""));

        // a refused download leaves the settings as they are, whatever temporary file lies there
        File folder = new File(Environment.getExternalStorageDirectory(), "sailgrib");
        // A leftover temporary settings file with a different server value; if the app applied it
        // despite the failed download the provider would change.
        Files.write(new File(folder, "renrerix_settings_temp.json").toPath(), "{\"grib_server\":\"sailgrib\"}".getBytes());
        new File(served, "cgi-bin/get_app_settings.pl").delete();
        new SettingsManager().downloadSettings();
        // A failed download sets no flag to wait on, so the test sleeps and then runs the main
        // looper once.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("weather4d", prefs.getString("grib_server_provider", ""));
        assertTrue(new String(Files.readAllBytes(new File(folder, "renrerix_settings.json").toPath())).contains("weather4d"));
    }

    @Test
    public void aRunNotNewerThanTheLoadedOneIsNotDownloadedAndA404StoresNothing() throws Exception {
        serve("grib/mostrecentrun/gfs_vr_100.html", "20261212 00Z 1.0".getBytes());
        serve("cgi-bin/gfs_vr_100.cgi", Files.readAllBytes(grib.toPath()));
        // The loaded run equals the one the server reports, so the app must see it is not newer
        // and skip the download.
        prefs.edit().putString("last_loaded_gfs_vr_100", "20261212 00Z 1.0").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The app records the most recent run it saw before deciding; the extra sleep and idle
        // give a download, had one started, the time to create a file.
        waitFor(() -> prefs.contains("most_recent_gfs_vr_100"));
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, downloads().length);

        // no run file on the server: nothing changes
        new File(served, "grib/mostrecentrun/gfs_vr_100.html").delete();
        // Removing the stored run makes the next assert show whether a missing run file writes
        // anything back.
        prefs.edit().remove("most_recent_gfs_vr_100").commit();
        new GribDownloader(main, main.downloadCallbacks).downloadLatest(true, false);
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs.contains("most_recent_gfs_vr_100"));

        // a newer run whose file the server doesn't have: nothing is stored, and the wait ends
        serve("grib/mostrecentrun/gfs_vr_100.html", "20261212 06Z 1.0".getBytes());
        new File(served, "cgi-bin/gfs_vr_100.cgi").delete();
        new GribDownloader(main, main.downloadCallbacks).downloadLatest(true, false);
        waitFor(() -> main.gribDownloading);
        // Waiting for the flag to rise and fall proves the failed request still ends the download
        // state instead of leaving it set.
        waitFor(() -> !main.gribDownloading);
        assertEquals("20261212 00Z 1.0", prefs.getString("last_loaded_gfs_vr_100", ""));
        assertFalse(prefs.contains("last_loaded_grib_path"));
        assertFalse(main.gribDownloading);
    }

    @Test
    public void aBrokenGzipGivesNoFile() throws Exception {
        serve("vr/last.html", "20261212 12Z 1.0".getBytes());
        // The run file is valid but the archive isn't, so the failure can only come from
        // unpacking.
        serve("vr/last.grb.gz", "not gzip at all".getBytes());
        prefs.edit().putString("grib_server_provider", "weather4d").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> prefs.contains("most_recent_gfs_vr_100"));
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        // Neither an overlay nor the two "last loaded" preferences appear, so no partial file was
        // taken as loaded.
        assertEquals(null, main.gribOverlayManager);
        assertFalse(prefs.contains("last_loaded_grib_path"));
        assertFalse(prefs.contains("last_loaded_gfs_vr_100"));
    }

    @Test
    public void theModelListIsCopiedFromTheAssetsWhenMissing() {
        // No model file exists on the fresh storage, so the loader copies the one bundled in the
        // assets and reads it.
        GribModelLoader loader = new GribModelLoader();
        assertEquals("gfs_vr_100", loader.models.get(0).modelName);
        assertEquals(3, loader.models.get(0).stepDt);
        assertEquals("gfs_vr_100.cgi", loader.models.get(0).script);
        assertTrue(new File(Environment.getExternalStorageDirectory(), "sailgrib/sailgrib_grib_server_models.json").isFile());
        // an asset that isn't there is only logged
        app.grib.AssetCopier.copyAsset("grib_models", "missing.json", true, true);
        assertFalse(new File(Environment.getExternalStorageDirectory(), "sailgrib/grib_models/missing.json").exists());
    }

    @Test
    public void aModelFileWithValuesOfAnotherKindIsStillRead() throws Exception {
        File models = new File(Environment.getExternalStorageDirectory(), "sailgrib/sailgrib_grib_server_models.json");
        models.getParentFile().mkdirs();
        // "alternate_script" is an object and "update_schedule" holds a null, yet the names and
        // script of the model are still read.
        Files.write(models.toPath(), ("{\"mine\":[{\"model_name\":\"m1\",\"alternate_script\":{\"a\":1},"
                + "\"update_schedule\":[0,null,6],\"script\":\"m1.cgi\"}]}").getBytes());
        GribModelLoader loader = new GribModelLoader();
        assertEquals("m1", loader.models.get(0).modelName);
        assertEquals("m1.cgi", loader.models.get(0).script);
    }
}
