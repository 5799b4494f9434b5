/*
 * Copies one bundled asset file to external storage under the given subdirectory, optionally
 * nested in a "sailgrib" directory that it creates first. Directories are created one level at a
 * time with mkdir, so the parent must exist. An existing target is left alone unless overwrite is
 * requested. A general I/O error during the copy deletes the partly written target.
 */
package app.grib;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.renrerix.SailGribApp;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AssetCopier {

    /**
     * Set from SailGribApp.context on each call, and GribModelLoader also assigns it before
     * reading assets itself.
     */
    public static Context appContext;

    public static final String logTag = "i";

    /**
     * Example: ("grib_models", "a.json", true, false) reads asset "grib_models/a.json" into
     * <external>/sailgrib/grib_models/a.json, and only if that file does not exist yet.
     */
    public static void copyAsset(String grib_models_dir, String grib_models_file, boolean bMkdir, boolean bOverwrite) {

        appContext = SailGribApp.context;

        String tmp_string="";

        if(bMkdir){
        tmp_string = Environment.getExternalStorageDirectory() + "/" + "sailgrib";

        File directory = new File(tmp_string);

        if (!directory.exists()) {
            boolean mkdir = directory.mkdir();
            if (mkdir)
                Log.v(logTag, "directory " + "sailgrib" + " created");
        }
        }

        tmp_string = Environment.getExternalStorageDirectory() +
                ((bMkdir) ? "/sailgrib/" : "/");

        File directory = new File(tmp_string + grib_models_dir);

        // Stays true when the directory already exists, and turns false only if mkdir fails, in
        // which case nothing is copied.
        boolean create_dir = true;

        if (!directory.exists()) {
            create_dir = directory.mkdir();
            if (create_dir)
                Log.v(logTag, "directory " + directory.getName() + " created");
        }

        if (create_dir) {
            tmp_string = ((bMkdir) ? Environment.getExternalStorageDirectory().toString() + "/sailgrib/" :
                    Environment.getExternalStorageDirectory().toString() + "/") + grib_models_dir + "/" + grib_models_file;

            try {

                File f = new File(tmp_string);

                if(bOverwrite || !f.exists()) {

                    try (InputStream in = appContext.getAssets().open(grib_models_dir + "/" + grib_models_file);

                         OutputStream out = new FileOutputStream(f)) {

                        byte buf[] = new byte[1024];

                        int len;

                        // read returns -1 at end of stream; the loop also stops on a zero-length
                        // read.
                        while ((len = in.read(buf)) > 0) {

                            out.write(buf, 0, len);

                        }
                    }

                    Log.v(logTag, "File " + grib_models_file + " copied.");
                }

            } catch (FileNotFoundException ex) {

                // FileNotFoundException is caught before the general IOException, so this path
                // does not delete the target.
                Log.e(logTag, "FileNotFoundException: "
                        + ex.getMessage(), ex);

            } catch (IOException e) {

                Log.e(logTag, "IOException: "
                        + e.getMessage(), e);
                // a copy cut short is not kept
                new File(tmp_string).delete();

            }
        }

    }

}
