/*
 * Fetches an app settings file from a server in the background and applies its values to the
 * default SharedPreferences. downloadSettings fills the shared name and path fields and, when the
 * settings folder exists and a network is up, starts a SettingsDownloadTask. That task writes the
 * response body to a temp file and, after a 200 reply, renames it over the settings file and calls
 * readSettingsFile. readSettingsFile parses the JSON and stores only recognized values. Both later
 * steps depend on the fields that downloadSettings sets, so it must run first.
 */
package app.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.renrerix.SailGribApp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsManager {
    public String tag = SettingsManager.class.getSimpleName();

    /**
     * The task and readSettingsFile read these fields, so they stay null until downloadSettings
     * has run.
     */
    public String tempFileName;
    public String tempFilePath;
    public String fileName;
    public String settingsFolder;

    public boolean downloadSettings() {

        tempFileName = "renrerix_settings_temp.json";
        fileName = "renrerix_settings.json";
        settingsFolder = "/sailgrib";

        boolean bResult = true;
        File settingsDirectory = new File(Environment.getExternalStorageDirectory() + settingsFolder);
        if (!settingsDirectory.exists()) {
            // bResult becomes false only when the folder is missing and mkdir fails; then no
            // download is started.
            bResult = settingsDirectory.mkdir();
        }

        tempFilePath = Environment.getExternalStorageDirectory() + settingsFolder + "/" + tempFileName;

        ConnectivityManager cm =
                (ConnectivityManager)SailGribApp.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connection still being set up counts as connected.
        boolean isConnected = cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnectedOrConnecting();

        if (isConnected && bResult) {
            SettingsDownloadTask settingsDownload = new SettingsDownloadTask();
            // The thread-pool executor lets this task run alongside other AsyncTasks instead of
            // waiting in the default serial queue.
            settingsDownload.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            Log.d(tag, "Downloading renrerix settings file");
        }
        // The result is always true, whether or not a download was started.
        return true;
    }

    /**
     * Returns false only on an IOException, for example when the file is missing; a JSON parse
     * failure still returns true.
     */
    public boolean readSettingsFile() {

        Log.d(tag, " readAppSettingsFile");

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SailGribApp.context).edit();

        FileInputStream fis;
        boolean hasConfiguration = false;
        try {
            String filename;
            filename = Environment.getExternalStorageDirectory().getAbsolutePath() +"/sailgrib/" + fileName;
            fis = new FileInputStream(filename);

            ByteArrayOutputStream result = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // Copies the file in 1024-byte chunks until read returns -1, then decodes all of it as
            // UTF-8.
            for (int length; (length = fis.read(buffer)) != -1; ) {
                result.write(buffer, 0, length);
            }
            fis.close();
            String settings = result.toString("UTF-8");

            JSONObject settingsJSONObject = null;
            try {


                settingsJSONObject = new JSONObject(settings);
                String grib_server = "";
                String grib_from_s3 = "";
                int most_recent_version_code = 0;
                // A missing key and a JSON null both leave an empty string, which none of the
                // accepted values below matches.
                if (settingsJSONObject.has("grib_server") && !settingsJSONObject.isNull("grib_server")) {
                    grib_server = (String) settingsJSONObject.get("grib_server");
                } else {
                    grib_server = "";
                }

                if (settingsJSONObject.has("grib_from_s3") && !settingsJSONObject.isNull("grib_from_s3")) {
                    grib_from_s3 = (String) settingsJSONObject.get("grib_from_s3");
                } else {
                    grib_from_s3 = "";
                }


                // Only the two accepted server names, in any case, are stored; any other value
                // keeps the existing preference.
                if (grib_server.equalsIgnoreCase("sailgrib") || grib_server.equalsIgnoreCase("weather4d")) {
                    editor.putString("grib_server_provider", grib_server);
                    editor.commit();

                    Log.d(tag, "grib_server_provider set to " + grib_server);
                }

                // The flag is stored as the text "true" or "false", not as a boolean.
                if (grib_from_s3.equalsIgnoreCase("true") || grib_from_s3.equalsIgnoreCase("false")) {
                    editor.putString("grib_from_s3", grib_from_s3);
                    editor.commit();

                    Log.d(tag, "grib_from_s3 set to " + grib_from_s3);
                }

                // Resetting to 0 first means a missing or unparsable value leaves 0 rather than an
                // earlier value.
                editor.putInt("most_recent_version_code", 0);
                editor.commit();
                if (settingsJSONObject.has("most_recent_version_code") && !settingsJSONObject.isNull("most_recent_version_code")) {
                    try {
                        // The JSON value must be a string: "57" stores 57, while a bare number 57
                        // fails the cast, lands in the catch below and leaves 0.
                        most_recent_version_code = Integer.parseInt((String) settingsJSONObject.get("most_recent_version_code"));

                        editor.putInt("most_recent_version_code", most_recent_version_code);
                        editor.commit();

                        Log.d(tag, "most_recent_version_code set to " + most_recent_version_code);
                    } catch (Exception e) {
                        Log.e(tag, " " + e.getMessage());
                    }
                }
            } catch (JSONException e) {
                Log.e(tag, " " + e.getMessage());
            }
            // Reached even after a JSONException, because that is caught inside.
            hasConfiguration = true;
        } catch (IOException e) {
            hasConfiguration = false;
            e.printStackTrace();
        }

        return hasConfiguration;
    }

    /**
     * Get IP address from first non-localhost interface
     * @param useIPv4  true=return ipv4, false=return ipv6
     * @return  address or empty string
     */
    public static String getLocalIpAddress(boolean useIPv4) {
      try {
        List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
        for (NetworkInterface intf : interfaces) {
          List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
          for (InetAddress addr : addrs) {
            if (!addr.isLoopbackAddress()) {
              // Addresses are upper-cased, so IPv6 hex digits come back in capitals.
              String sAddr = addr.getHostAddress().toUpperCase();
              boolean isIPv4 = addr instanceof Inet4Address;
              if (useIPv4) {
                if (isIPv4)
                  return sAddr;
              } else {
                if (!isIPv4) {
                  int delim = sAddr.indexOf('%'); // drop ip6 zone suffix
                  // Example: "FE80::1%WLAN0" becomes "FE80::1"; an address with no '%' is returned
                  // whole.
                  return delim<0 ? sAddr : sAddr.substring(0, delim);
                }
              }
            }
          }
        }
      } catch (Exception ex) { } // exceptions are ignored
      // Reached when no address of the requested family is found or when any exception was thrown.
      return "";
    }

    // Downloads the settings file to the temp path, then swaps it in and reads it
    public class SettingsDownloadTask extends AsyncTask<String,String,String> {
        /**
         * Content length of the last 200 response, shown in the log after the transfer.
         */
        public int totalBytes;

        /**
         * Ignores its url arguments and returns fileName, which becomes the status-code text after
         * the error replies handled below.
         */
        @Override
        public String doInBackground(String... url) {
            OutputStreamWriter osw = null;
            HttpURLConnection myUrlConnection = null;
            int mCode = 0;
            try {
                URL requestURL = new URL(app.grib2.ServerAddress.of("http://settings.example/cgi-bin/get_app_settings.pl?"));
                myUrlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(requestURL.openConnection());
                myUrlConnection.setRequestMethod("GET");
                // Timeouts are 10 s to connect and 120 s for each read.
                myUrlConnection.setDoOutput(true);
                myUrlConnection.setConnectTimeout(10000);
                myUrlConnection.setReadTimeout(120000);
                myUrlConnection.setRequestProperty("connection", "close");

                // The request_auth field is sent as the request body.
                osw = new OutputStreamWriter(myUrlConnection.getOutputStream());
                osw.write("request_auth=REQUEST_AUTH_PLACEHOLDER");
                osw.flush();


                // HTTP Response check code
                int responseCode = myUrlConnection.getResponseCode();


                switch (responseCode) {
                    case HttpURLConnection.HTTP_OK:
                        // Progress goes out as "0", then the total length, then a percentage per
                        // chunk; onProgressUpdate does nothing with it.
                        publishProgress("0");

                        FileOutputStream fileOutput = new FileOutputStream(new File(tempFilePath));
                        final InputStream inputStream = myUrlConnection.getInputStream();
                        long downloadedSize = 0;
                        byte[] buffer = new byte[1024];
                        int read;
                        long utotalBytes = myUrlConnection.getContentLength();
                        totalBytes = (int) (utotalBytes / 1);
                        publishProgress("" + totalBytes);

                        while ((read = inputStream.read(buffer)) > 0) {
                            downloadedSize += read;

                            // Example: with a content length of 4096, the first 1024-byte chunk
                            // gives 100*1024/4096 = 25.
                            int val = (int) ((100 * downloadedSize) / utotalBytes);
                            publishProgress(String.valueOf(val));
                            fileOutput.write(buffer, 0, read);
                        }
                        fileOutput.close();
                        mCode = HttpURLConnection.HTTP_OK;

                        break;
                    // Each listed error status is logged with the device's IPv4 address, and
                    // fileName is replaced by the code's text, for instance "403".
                    case HttpURLConnection.HTTP_FORBIDDEN:
                        mCode = HttpURLConnection.HTTP_FORBIDDEN;
                        fileName = "403";
                        Log.d(tag, "connected to SailGrib Server - ip: " + getLocalIpAddress(true) + " - mCode; " + mCode);
                        break;
                    case HttpURLConnection.HTTP_BAD_REQUEST:
                        mCode = HttpURLConnection.HTTP_BAD_REQUEST;
                        fileName = "400";
                        Log.d(tag, "connected to SailGrib Server - ip: " + getLocalIpAddress(true) + " - mCode; " + mCode);
                        break;
                    case HttpURLConnection.HTTP_UNSUPPORTED_TYPE:
                        mCode = HttpURLConnection.HTTP_UNSUPPORTED_TYPE;
                        fileName = "415";
                        Log.d(tag, "connected to SailGrib Server - ip: " + getLocalIpAddress(true) + " - mCode; " + mCode);
                        break;
                    case HttpURLConnection.HTTP_INTERNAL_ERROR:
                        mCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
                        fileName = "500";
                        Log.d(tag, "connected to SailGrib Server - ip: " + getLocalIpAddress(true) + " - mCode; " + mCode);
                        break;
                    case HttpURLConnection.HTTP_UNAUTHORIZED:
                        mCode = HttpURLConnection.HTTP_UNAUTHORIZED;
                        fileName = "401";
                        Log.d(tag, "connected to SailGrib Server - ip: " + getLocalIpAddress(true) + " - mCode; " + mCode);
                        break;
                    // 444 is handled in the same way as the named statuses above.
                    case 444:
                        mCode = 444;
                        fileName = "444";
                        Log.d(tag, "connected to SailGrib Server - ip: " + getLocalIpAddress(true) + " - mCode; " + mCode);
                        break;
                    // Other codes are only logged, and fileName keeps its value.
                    default:
                        mCode = responseCode;
                        Log.d(tag, "connected to SailGrib Server - unknown mCode; " + mCode);
                        break;
                }

            } catch (MalformedURLException e) {
                Log.e(tag, "MalformedURLException: " + e.getMessage(),e);
                // cancel(true) marks the task as cancelled, so onCancelled gets the result instead
                // of onPostExecute.
                cancel(true);
            } catch (IOException e) {
                Log.e(tag, "IOException: " + e.getMessage(),e);
                cancel(true);
            } finally {
                try {
                    // Any failure to close the writer, including an exception thrown because it
                    // was never opened, is logged and also cancels the task.
                    osw.close();
                } catch (Exception e) {
                    Log.e(tag, "Exception", e);
                    cancel(true);
                }
            }

            myUrlConnection.disconnect();
            Log.d(tag, "Downloaded app settings file of size: " + totalBytes + "b");
            // The two paths are built the same way as in downloadSettings, from the fields that
            // the current fileName may have changed.
            File oldfile = new File(Environment.getExternalStorageDirectory() + settingsFolder + "/" + tempFileName);
            File newfile = new File(Environment.getExternalStorageDirectory() + settingsFolder + "/" + fileName);

            // only a whole download replaces the settings file
            if (mCode == HttpURLConnection.HTTP_OK && oldfile.exists()) {
                // The rename only happens after a 200 reply and only if the temp file exists, so a
                // failed request leaves the existing settings file in place.
                if (oldfile.renameTo(newfile)) {
                    Log.d(tag, "Replaced renrerix_settings file with new downloaded one");
                    // The new values are applied on this background thread, right after the
                    // rename.
                    readSettingsFile();
                }
            }
            return fileName;
        }



        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Progress updates are ignored.
         */
        @Override
        public void onProgressUpdate(String... progress) {
        }

        /**
         * The returned file name is not used.
         */
        @Override
        public void onPostExecute(String result) {
        }

        @Override
        public void onCancelled(String result) {
        }
    }
}
