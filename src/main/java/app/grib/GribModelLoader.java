/*
 * Fills models from <external>/sailgrib/sailgrib_grib_server_models.json: the constructor calls
 * loadModels, and on failure creates the sailgrib directory, copies the JSON from the
 * "grib_models/" assets, and calls loadModels again without checking its result. parseModels
 * drives a JsonReader through one named group holding an array of model objects, mapping known
 * keys onto GribModel fields and skipping the rest. parseStringList reads the array form of
 * list-valued keys.
 */
package app.grib;

import android.os.Environment;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;

import com.renrerix.SailGribApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads the weather models from the JSON file on the external storage into a List of GribModel objects,
 * copying the JSON file from the Assets first when it cannot be read
 */

public class GribModelLoader {

    public static final String TAG = "i1";

    /**
     * Set only by a successful parse, so it stays null if both load attempts fail.
     */
    public List<GribModel> models;


    public GribModelLoader() {

        boolean loadResult = loadModels();

        if (!loadResult) {

            String model_assets_path = "grib_models/";
            String grib_models_file = "sailgrib_grib_server_models.json";

            // The shared static context must be set before it is used to open the asset.
            AssetCopier.appContext = SailGribApp.context;

            File sailgribDirectory = new File(Environment.getExternalStorageDirectory() + "/sailgrib");

            if (!sailgribDirectory.exists() && sailgribDirectory.mkdir()) {
                Log.v(AssetCopier.logTag, "directory sailgrib created");
            }

            // Same directory as the one just checked, so create_dir is false only if both mkdir
            // attempts fail.
            File directory = new File(Environment.getExternalStorageDirectory() + "/sailgrib/");

            boolean create_dir = true;

            if (!directory.exists()) {
                create_dir = directory.mkdir();
                if (create_dir)
                    Log.v(AssetCopier.logTag, "directory " + directory.getName() + " created");
            }

            if (create_dir) {
                // The file is copied straight into the sailgrib directory, replacing any existing copy
                String to_string = Environment.getExternalStorageDirectory().toString() + "/sailgrib/" + grib_models_file;

                File f = new File(to_string);

                // try-with-resources closes both streams even when the copy throws.
                try (InputStream in = AssetCopier.appContext.getAssets().open(model_assets_path + grib_models_file);

                     OutputStream out = new FileOutputStream(f)) {

                    byte buf[] = new byte[1024];

                    int len;

                    while ((len = in.read(buf)) > 0) {

                        out.write(buf, 0, len);

                    }

                    Log.v(AssetCopier.logTag, "File " + grib_models_file + " copied.");

                } catch (FileNotFoundException ex) {

                    Log.e(AssetCopier.logTag, "FileNotFoundException: "
                            + ex.getMessage(), ex);

                } catch (IOException e) {

                    Log.e(AssetCopier.logTag, "IOException: "
                            + e.getMessage(), e);

                }
            }

            // Logged whether or not the copy succeeded.
            Log.d(TAG, "Copied the " + grib_models_file + " file from Asset");

            // The result is ignored; on a second failure models keeps its previous value.
            loadModels();
        }
    }

    /**
     * Only the first name of the top-level object is read, and its value must be an array of
     * objects. Example: {"g": [{"model_name": "m1", "step_from": "0"}]} gives one GribModel with
     * source "g", modelName "m1" and stepFrom 0.
     */
    public List<GribModel> parseModels(JsonReader reader) throws IOException {

        ArrayList<GribModel> models = new ArrayList<>();

        reader.beginObject();

        String group_name = reader.nextName();

        reader.beginArray();

        while (reader.hasNext()) {

            GribModel model = new GribModel();

            // Every model in the array gets the group name as its source.
            model.source = group_name;

            reader.beginObject();

            while (reader.hasNext()) {

                String name = reader.nextName();

                if (name.equals("model_name")) {

                    model.modelName = reader.nextString();

                } else if (name.equals("name")) {

                    model.name = reader.nextString();

                } else if (name.equals("premium")) {

                    model.premium = reader.nextBoolean();

                } else if (name.equals("provider")) {

                    model.provider = reader.nextString();

                } else if (name.equals("resolution_lat")) {

                    // nextString also accepts a JSON number and returns its text, so both "0.5"
                    // and 0.5 parse here; a non-numeric string throws NumberFormatException.
                    model.resolutionLat = Double.parseDouble(reader.nextString());

                } else if (name.equals("resolution_long")) {

                    model.resolutionLon = Double.parseDouble(reader.nextString());

                } else if (name.equals("step_from")) {

                    model.stepFrom = Integer.parseInt(reader.nextString());

                } else if (name.equals("step_to")) {

                    model.stepTo = Integer.parseInt(reader.nextString());

                } else if (name.equals("step_dt")) {

                    model.stepDt = Integer.parseInt(reader.nextString());

                } else if (name.equals("step_from_ext")) {

                    // Only an unquoted number is taken; a quoted "3" is a STRING token and, like
                    // null, is skipped, leaving the field at its default.
                    if(reader.peek() == JsonToken.NUMBER)
                        model.stepFromExt = Integer.parseInt(reader.nextString());
                    else
                        reader.skipValue();

                } else if (name.equals("step_to_ext")) {

                    if(reader.peek() == JsonToken.NUMBER)
                        model.stepToExt = Integer.parseInt(reader.nextString());
                    else
                        reader.skipValue();

                } else if (name.equals("step_dt_ext")) {

                    if(reader.peek() == JsonToken.NUMBER)
                        model.stepDtExt = Integer.parseInt(reader.nextString());
                    else
                        reader.skipValue();

                } else if (name.equals("request_parameters")) {

                    // A single string instead of an array becomes a one-element list.
                    if(reader.peek() == JsonToken.BEGIN_ARRAY){
                        ArrayList<String> params = parseStringList(reader);
                        model.requestParameters = params;
                    }
                    else
                    {
                        ArrayList<String> params = new ArrayList<>();
                        params.add(reader.nextString());
                        model.requestParameters = params;
                    }

                } else if (name.equals("variables_grib")) {

                    if(reader.peek() == JsonToken.BEGIN_ARRAY){
                        ArrayList<String> variables_grib = parseStringList(reader);
                        model.variablesGrib = variables_grib;
                    }
                    else
                    {
                        ArrayList<String> variables_grib = new ArrayList<>();
                        variables_grib.add(reader.nextString());
                        model.variablesGrib = variables_grib;
                    }

                } else if (name.equals("left_lon")) {

                    model.leftLon = Double.parseDouble(reader.nextString());

                } else if (name.equals("top_lat")) {

                    model.topLat = Double.parseDouble(reader.nextString());

                } else if (name.equals("right_lon")) {

                    model.rightLon = Double.parseDouble(reader.nextString());

                } else if (name.equals("bottom_lat")) {

                    model.bottomLat = Double.parseDouble(reader.nextString());

                } else if (name.equals("script")) {

                    model.script = reader.nextString();

                } else if (name.equals("alternate_script")) {

                    // A non-string value is logged and skipped, and the parse goes on.
                    if (reader.peek() != JsonToken.NULL) {

                        try {
                            model.alternateScript = reader.nextString();
                        } catch (Exception e) {
                            Log.e(TAG, " " + e.getMessage());
                            reader.skipValue();
                        }
                    } else {
                        reader.skipValue();
                    }
                } else if (name.equals("update_schedule")) {

                    // A null value is skipped, leaving updateSchedule unset.
                    if(reader.peek() != JsonToken.NULL){

                        try{
                            ArrayList<Integer> list = new ArrayList<>();
                            reader.beginArray();
                            while (reader.hasNext()) {
                                list.add(reader.nextInt());
                            }
                            reader.endArray();
                            model.updateSchedule = new ArrayList<>();
                            // Need to leave only one element from block of several identical one...
                            int j = -1;
                            // Only runs of equal neighbours collapse: [0, 0, 6, 6, 0] gives [0, 6,
                            // 0]. Because j starts at -1, a leading -1 is also dropped: [-1, 3]
                            // gives [3].
                            for(int i=0; i<list.size(); i++)
                            {
                                if(list.get(i) != j)
                                {
                                    model.updateSchedule.add(list.get(i));
                                    j =  list.get(i);
                                }
                            }
                        }
                        catch(Exception e)
                        {
                            Log.e(TAG, " " + e.getMessage());
                            // the rest of the array is skipped, so the parse goes on after it
                            while (reader.hasNext()) {
                                reader.skipValue();
                            }
                            reader.endArray();
                        }
                     } else {
                        reader.skipValue();
                     }
                }
                else
                {
                    // Unknown keys are skipped, so added fields in the file do not stop the parse.
                    reader.skipValue();
                }
            }

            reader.endObject();

            models.add(model);

        }
        reader.endArray();

        return models;
    }

    /**
     * Any IOException, including a missing file or malformed JSON, returns false; runtime
     * exceptions from parseModels, such as NumberFormatException, are not caught here.
     */
    public boolean loadModels() {

        String to_string = Environment.getExternalStorageDirectory().getAbsolutePath() + "/sailgrib/";

        FileInputStream is = null;
        try {
            is = new FileInputStream(to_string + "sailgrib_grib_server_models.json");
            JsonReader reader = new JsonReader(new InputStreamReader(is, "UTF-8"));

            try {
                this.models = parseModels(reader);
            } finally {
                // Closing the reader also closes the InputStreamReader and the FileInputStream
                // underneath.
                reader.close();
            }

        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Expects a JSON array of strings or numbers, each returned as text; the reader is left just
     * past the closing bracket.
     */
    public ArrayList<String> parseStringList(JsonReader reader) throws IOException{

        ArrayList<String> list = new ArrayList<>();

        reader.beginArray();

        while (reader.hasNext()) {
            list.add(reader.nextString());
        }
        reader.endArray();

        return list;
    }

}
