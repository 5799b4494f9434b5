/*
 * Looks up the latest forecast run name and downloads grib files into the external storage
 * download folder, reporting the saved path or null to the listener. downloadLatest picks a base
 * URL from preferences and starts MostRecentRunTask, which stores the fetched run name under
 * "most_recent_gfs_vr_100" and hands the two flags back through onRunUpdated, leaving the caller
 * to start a download task. Each download task sets the shared gribPath to a UTC-timestamped name,
 * writes the file there, and on success copies the run name into "last_loaded_gfs_vr_100" and the
 * path into "last_loaded_grib_path". md5 is a standalone helper that returns a 32-digit hex
 * digest.
 */
package app.grib2;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import app.grib.GribModel;
import app.grib.GribModelLoader;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.renrerix.MainActivity.MainActivityCallbacks;
import com.renrerix.SailGribApp;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;

/**
 * One instance holds the listener and the single gribPath field that all of its inner tasks write
 * and read, so every task must be created from an instance of this class.
 */
public class GribDownloader {

    public static final String TAG = "b";
    /**
     * Every task casts this to MainActivityCallbacks before calling it, so the object passed in
     * must implement that interface as well, or the cast throws ClassCastException.
     */
    public DownloadListener listener;
    /**
     * Set in doInBackground by each download task and read back in onPostExecute by
     * GzipDownloadTask and CgiDownloadTask; the value read is whatever the latest doInBackground
     * of any task of this instance wrote.
     */
    public String gribPath;

    public GribDownloader(Activity act, DownloadListener listener)
    {
        this.listener = listener;
    }

    /**
     * Starts only the run lookup; downloadNow and showResult travel as "true"/"false" strings and
     * come back through onRunUpdated, where the caller decides whether to download.
     */
    public void downloadLatest(boolean downloadNow, boolean showResult) {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(SailGribApp.context);
        SharedPreferences.Editor prefEdit = preferences.edit();

        String baseUrl = "";

        // The S3 flag is checked first and wins over the provider setting; preferences hold
        // strings, so only "true" in any case enables it, and any provider value other than
        // "weather4d", including the default, falls to the last branch.
        if (preferences.getString("grib_from_s3", "false").equalsIgnoreCase("true")) {
            Log.d(TAG, "Getting most_recent_gfs_vr_100 file from AWS S3");
            baseUrl = "https://grib-files.example/gfs_vr_100.html";
        } else if (preferences.getString("grib_server_provider", "sailgrib").equalsIgnoreCase("weather4d")) {
            Log.d(TAG, "Getting most_recent_gfs_vr_100 file from Weather4F");
            baseUrl = "http://grib4.weather4d.com/vr/last.html";
        } else {
            Log.d(TAG, "Getting most_recent_gfs_vr_100 file from Boreal");
            baseUrl = "http://gribserver.example/grib/mostrecentrun/gfs_vr_100.html";
        }

        //get the most recent running from server
        new MostRecentRunTask().execute(ServerAddress.of(baseUrl), String.valueOf(downloadNow), String.valueOf(showResult));

    }


    /**
     * Downloads the URL in strArr[0] unchanged into a timestamped file and calls the listener from
     * the worker thread itself, since it defines no onPostExecute; its return value is always "0".
     */
    public class S3DownloadTask extends AsyncTask<String, Integer, String> {
        public S3DownloadTask() {
        }

        @Override
        public String doInBackground(String... strArr) {
            String urlToDownload = strArr[0];
            int mCode = 0;

            // The yyyyMMdd_HHmmss pattern gives a 15-character UTC stamp, so names sort in time
            // order; two downloads started in the same second get the same name.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            Calendar calendar = Calendar.getInstance();
            gribPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Download/gfs_vr_100_sg_" + sdf.format(calendar.getTime()) + ".grb";

            HttpURLConnection connection = null;
            try {
                URL url = new URL(urlToDownload);
                connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                // getResponseCode sends the request; only 200 writes a file, and every other code
                // is only logged without calling the listener.
                mCode = connection.getResponseCode();
                if (mCode == HttpURLConnection.HTTP_OK) {
                    FileOutputStream fileOutput = new FileOutputStream(new File(gribPath));
                    InputStream inputStream = connection.getInputStream();
                    byte[] buffer = new byte[1024];
                    int bufferLength = 0;

                    // read returns -1 at end of stream; the loop also stops on a 0-byte read.
                    while ((bufferLength = inputStream.read(buffer)) > 0) {
                        fileOutput.write(buffer, 0, bufferLength);
                    }
                    fileOutput.close();

                    // A file written with 0 bytes is deleted below, so the exists() check passed
                    // to the listener then turns into null rather than an empty path.
                    File gribFile = new File(gribPath);
                    if (gribFile.exists()) {
                        if (gribFile.length() > 0) {
                            Log.d(TAG, "DownloaderAwsS3 - Successfully downloaded grib file from AWS S3 of size " + String.format("%.1f", (double) gribFile.length() / 1000000) + "MB, with name "+gribPath);
                            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(SailGribApp.context);
                            SharedPreferences.Editor prefEdit = preferences.edit();
                            // Copies the run name fetched earlier by MostRecentRunTask into
                            // last_loaded, recording which run is now on disk.
                            prefEdit.putString("last_loaded_gfs_vr_100", preferences.getString("most_recent_gfs_vr_100", ""));
                            prefEdit.putString("last_loaded_grib_path", gribPath);
                            prefEdit.apply();
                        } else {
                            Log.d(TAG, "DownloaderAwsS3 - Downloaded a grib file from AWS S3 with name "+gribPath+" but its size is 0, deleting it");
                            gribFile.delete();
                        }
                    } else {
                        Log.d(TAG, "DownloaderAwsS3 - Downloaded a grib file from AWS S3 with name "+gribPath+" but it is null");
                    }

                    ((MainActivityCallbacks) listener).onGribDownloaded(gribFile.exists() ? gribPath : null);
                } else if (mCode == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                    Log.d(TAG, "DownloaderAwsS3 - Failed to download grib file - mCode; " + mCode);
                } else if (mCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    Log.d(TAG, "DownloaderAwsS3 - Failed to download grib file - mCode; " + mCode);
                } else if (mCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                    Log.d(TAG, "DownloaderAwsS3 - Failed to download grib file - mCode; " + mCode);
                } else if (mCode == HttpURLConnection.HTTP_FORBIDDEN) {
                    Log.d(TAG, "DownloaderAwsS3 - DownloaderAwsS3 - Failed to download grib file - mCode; " + mCode);
                } else if (mCode == HttpURLConnection.HTTP_UNSUPPORTED_TYPE) {
                    Log.d(TAG, "DownloaderAwsS3 - Failed to download grib file - mCode; " + mCode);
                } else if (mCode == 444) {
                    Log.d(TAG, "DownloaderAwsS3 - Failed to download grib file - mCode; " + mCode);
                } else {
                    Log.d(TAG, "DownloaderAwsS3 - Failed to download grib file - mCode; " + mCode);
                }
            } catch (MalformedURLException e) {
                Log.e(TAG, "DownloaderAwsS3 - MalformedURLException: " + e.getMessage(), e);
                // cancel(true) marks the task cancelled, so AsyncTask calls onCancelled rather
                // than onPostExecute and the returned string is never delivered.
                cancel(true);
            } catch (Exception e) {
                // Any other failure, including an I/O error after the file was opened, is only
                // logged and the listener is not told.
                Log.e(TAG, "DownloaderAwsS3 - Exception " + e.getMessage());
            } finally {
                if (connection != null)
                    connection.disconnect();
            }
            return Integer.toString(0);
        }
    }

    /**
     * Downloads a gzip-compressed body, inflates it into a temporary tmp.grb, then renames it to a
     * timestamped name; doInBackground returns the HTTP code as text, which onPostExecute compares
     * with "200".
     */
    public class GzipDownloadTask extends AsyncTask<String, Integer, String> {

        @Override
        public String doInBackground(String... strArr) {
            String urlToDownload = strArr[0];

            //start a GET request
            HttpURLConnection urlConnection = null;
            CountingInputStream countingInputStream = null;
            GZIPInputStream gzipInputStream = null;
            FileOutputStream outputStream = null;
            try {
                URL url = new URL(urlToDownload);
                urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                // Asking for identity encoding keeps the connection from unzipping transparently,
                // so the body reaches GZIPInputStream still compressed.
                urlConnection.setRequestProperty("Accept-Encoding", "identity");

                // read the response
                int mCode = urlConnection.getResponseCode();
                // getContentLength gives -1 when the header is absent; here the length is only
                // logged.
                int fileLength = urlConnection.getContentLength();
                String headerContentLength = urlConnection.getHeaderField("Content-Length");
                Log.d(TAG, "GribDownloader - fileLength=" + fileLength + " Response code=" + mCode + " Header=" + headerContentLength);
                if (mCode != HttpURLConnection.HTTP_OK) {
                    Log.d(TAG, "GribDownloader - Failed to download grib file - response code is " + mCode);
                    // A non-200 code is returned as text, for example "404", which onPostExecute
                    // treats as failure.
                    return Integer.toString(mCode);
                }

                // The counter sits under the gzip stream, so its count is compressed bytes taken
                // from the network, not the inflated bytes written to disk.
                countingInputStream = new CountingInputStream(new BufferedInputStream(urlConnection.getInputStream()));
                gzipInputStream = new GZIPInputStream(countingInputStream);
                // Inflated data goes to a fixed temp name first, so a file under the final
                // timestamped name only appears after the whole stream has been read.
                String folderPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/download/tmp.grb";
                outputStream = new FileOutputStream(folderPath);

                byte data[] = new byte[8192];
                int count;
                while ((count = gzipInputStream.read(data)) != -1) {
                    // Cancellation is checked once per chunk; returning null from a cancelled task
                    // means onCancelled runs instead of onPostExecute, so no listener call is
                    // made.
                    if (isCancelled()) {
                        gzipInputStream.close();
                        outputStream.close();
                        return null;
                    }
                    // Progress is in KiB of compressed data: a count of 2,500,000 bytes gives
                    // 2,500,000 / 1024 = 2441.
                    publishProgress(countingInputStream.count / 1024);

                    outputStream.write(data, 0, count);
                }

                //flushing the OutputStream will ensure that all the data is written to the file on disk
                outputStream.flush();
                outputStream.close();
                gzipInputStream.close();
                countingInputStream.close();
                urlConnection.disconnect();
                File tmpFile = new File(folderPath);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                Calendar calendar = Calendar.getInstance();
                // Unlike the other tasks, the timestamp is taken after the download finishes, so
                // the name reflects completion time.
                gribPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/download/gfs_vr_100_sg_" + sdf.format(calendar.getTime()) + ".grb";
                File finalFile = new File(gribPath);
                tmpFile.renameTo(finalFile);
                Log.d(TAG, "GribDownloader - Successfully downloaded grib file: " + finalFile.getCanonicalPath() + " of size " + finalFile.length() / 1024 + "kb");
                return Integer.toString(mCode);
            } catch (Exception e) {
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e1) {
                        Log.e(TAG, " " + e1.getMessage());
                        return " " + e1.getMessage();
                    }
                }
                if (gzipInputStream != null) {
                    try {
                        gzipInputStream.close();
                    } catch (IOException e1) {
                        Log.e(TAG, " " + e1.getMessage());
                        return " " + e1.getMessage();
                    }
                }
                if (countingInputStream != null) {
                    try {
                        countingInputStream.close();
                    } catch (IOException e1) {
                        Log.e(TAG, " " + e1.getMessage());
                        return " " + e1.getMessage();
                    }
                }
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                return " " + e.getMessage();
            }
        }

        /**
         * Values only go to the base class; nothing here displays them.
         */
        @Override
        public void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        /**
         * Left empty, so a cancelled download never calls the listener.
         */
        @Override
        public void onCancelled() {

        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public void onPostExecute(String result) {
            // a failed download reports no file and stores none
            if (!Integer.toString(HttpURLConnection.HTTP_OK).equals(result)) {
                ((MainActivityCallbacks) listener).onGribDownloaded(null);
                return;
            }
            ((MainActivityCallbacks) listener).onGribDownloaded(gribPath);
            //Store the path of the downloaded file into a shared preference
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(SailGribApp.context);
            // commit writes synchronously on the main thread here, while CgiDownloadTask and
            // S3DownloadTask use apply, which writes in the background.
            SharedPreferences.Editor prefEdit = preferences.edit();
            prefEdit.putString("last_loaded_gfs_vr_100", preferences.getString("most_recent_gfs_vr_100", ""));
            prefEdit.putString("last_loaded_grib_path", gribPath);
            prefEdit.commit();
            super.onPostExecute(result);
        }
    }



    /**
     * Sends strArr[0] as the request body to the script of the gfs_vr_100 model and saves the
     * response to a timestamped file; returns the HTTP code as text, or "0" after any exception.
     */
    public class CgiDownloadTask extends AsyncTask<String, Integer, String> {
        @Override

        public String doInBackground(String... strArr) {
            String postData = strArr[0];

            int mCode = 0;

            //set the correct path
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            Calendar calendar = Calendar.getInstance();
            // The path is fixed before the request so that onPostExecute can delete whatever was
            // written there if the download fails.
            gribPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Download/gfs_vr_100_sg_" + sdf.format(calendar.getTime()) + ".grb";

            //get the gfs_vr100 grib model
            GribModelLoader gribModelLoader = new GribModelLoader();
            GribModel gribModel = null;
            // Takes the first model named exactly gfs_vr_100; if none matches, gribModel stays
            // null and reading its script inside the try throws, which the catch turns into "0".
            for (int i = 0; i < gribModelLoader.models.size(); i++) {
                if (gribModelLoader.models.get(i).modelName.equals("gfs_vr_100")) {
                    gribModel = gribModelLoader.models.get(i);
                    break;
                }
            }

            HttpURLConnection connection = null;
            OutputStreamWriter wr = null;
            try {
                String sURL = ServerAddress.of("http://gribserver.example/cgi-bin/" + gribModel.script + "?");
                connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(new URL(sURL).openConnection());
                connection.setRequestMethod("GET");
                connection.setDoOutput(true);
                // The connection attempt gives up after 10 s and each read after 120 s; either
                // timeout lands in the catch and yields "0".
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(120000);
                connection.setRequestProperty("connection", "close");

                // The body must be written before getResponseCode, because reading the response
                // ends the request.
                wr = new OutputStreamWriter(connection.getOutputStream());
                wr.write(postData);
                wr.flush();

                // Get the response
                mCode = connection.getResponseCode();
                long fileLength = connection.getContentLength();
                String headerContentLength = connection.getHeaderField("Content-Length");
                Log.d(TAG, "GribDownloader - fileLength=" + fileLength + " Response code=" + mCode + " Header=" + headerContentLength);
                if (mCode != HttpURLConnection.HTTP_OK) {
                    Log.d(TAG, "GribDownloader - Failed to download grib file - response code is " + mCode);
                    return Integer.toString(mCode);
                }

                FileOutputStream fileOutput = new FileOutputStream(new File(gribPath));

                InputStream inputStream = connection.getInputStream();

                byte[] buffer = new byte[1024];
                int bufferLength = 0;
                long total = 0;

                while ((bufferLength = inputStream.read(buffer)) > 0) {
                    // total is a long so total * 100 cannot overflow int on files over about 21
                    // MB; for example 500,000 of 2,000,000 bytes gives 500,000 * 100 / 2,000,000 =
                    // 25.
                    total += bufferLength;
                    publishProgress((int) (total * 100 / fileLength)); //update value for progress bar with progress, the progress
                    fileOutput.write(buffer, 0, bufferLength);
                }
                fileOutput.close();
            } catch (Exception e) {
            Log.e(TAG, "Exception " + e.getMessage());
                // a download cut short counts as failed
                mCode = 0;
            } finally {
                // Only the writer is closed here; the connection is disconnected after this block
                // whether or not an exception occurred.
                try {
                    if (wr != null) {
                        wr.close();
                    }
                } catch (Exception e) {
                   Log.e(TAG, "Exception " + e.getMessage());
                }
            }

            if (connection != null) connection.disconnect();
            // The result is "200" on success, another HTTP code on rejection, or "0" after an
            // exception.
            return Integer.toString(mCode);
        }

        @Override
        public void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        public void onCancelled() {

        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public void onPostExecute(String result) {
            // gribPath was set at the start of doInBackground, so on failure any partial file at
            // that path is removed; deleting a file that does not exist just returns false.
            File gribFile = new File(gribPath);
            // a failed download reports no file and stores none
            if (!Integer.toString(HttpURLConnection.HTTP_OK).equals(result)) {
                gribFile.delete();
                ((MainActivityCallbacks) listener).onGribDownloaded(null);
                return;
            }
            try {
                Log.d(TAG, "GribDownloader - Successfully downloaded grib file: " + gribFile.getCanonicalPath() + " of size " + gribFile.length() / 1024 + "kb");
            } catch (IOException e) {
                e.printStackTrace();
            }

            ((MainActivityCallbacks) listener).onGribDownloaded(gribPath);

            // Runs on the main thread after the listener call; apply updates the in-memory values
            // at once and writes them to disk in the background.
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(SailGribApp.context);
            SharedPreferences.Editor prefEdit = preferences.edit();
            prefEdit.putString("last_loaded_gfs_vr_100", preferences.getString("most_recent_gfs_vr_100", ""));
            prefEdit.putString("last_loaded_grib_path", gribPath);
            prefEdit.apply();
            super.onPostExecute(result);
        }
    }

    /**
     * Reads the whole text response at strArr[0], stores it as the most recent run name, then
     * calls onRunUpdated from the worker thread with the two flags; it always returns "0".
     */
    public class MostRecentRunTask extends AsyncTask<String, Integer, String> {

        @Override
        public String doInBackground(String... strArr) {
            String urlToDownload = strArr[0];

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(SailGribApp.context);
            SharedPreferences.Editor prefEdit = preferences.edit();

            HttpURLConnection connection = null;
            String sURL = "";
            try {
                sURL = urlToDownload;

                URL url = new URL(sURL);
                connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                int mCode = connection.getResponseCode();
                if (mCode == HttpURLConnection.HTTP_OK) {
                    InputStream reader = connection.getInputStream();

                    // parse response to get name of file to download
                    BufferedReader in = new BufferedReader(new InputStreamReader(reader));
                    String mostRecentGribFileNameStr = "";
                    String newLine;
                    // Line breaks are dropped while joining, so "a\nb" becomes "ab", and an empty
                    // body stores an empty string.
                    while ((newLine = in.readLine()) != null) {
                        mostRecentGribFileNameStr += newLine;
                    }
                    in.close();

                    //update most_recent_gribfileName with the result
                    prefEdit.putString("most_recent_gfs_vr_100", mostRecentGribFileNameStr);
                    // commit finishes before the listener is called, so code reacting to
                    // onRunUpdated reads the new run name.
                    prefEdit.commit();
                    Log.d(TAG, "Updated most_recent_gfs_vr_100 to : " + mostRecentGribFileNameStr);

                    // strArr[1] and strArr[2] are the downloadNow and showResult flags passed by
                    // downloadLatest; anything other than "true" in any case counts as false.
                    boolean bdownload = strArr[1].equalsIgnoreCase("true");
                    boolean bshow = strArr[2].equalsIgnoreCase("true");
                    ((MainActivityCallbacks) listener).onRunUpdated(bdownload, bshow);

                } else if (mCode == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                    // Non-200 codes leave the stored run name unchanged and never call
                    // onRunUpdated.
                    Log.d(TAG, "MostRecentGribFileNameTask - Failed to download most recent grib file run - mCode; " + mCode);
                } else if (mCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    Log.d(TAG, "MostRecentGribFileNameTask - Failed to download most recent grib file run - mCode; " + mCode);
                } else if (mCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                    Log.d(TAG, "MostRecentGribFileNameTask - Failed to download most recent grib file run - mCode; " + mCode);
                } else if (mCode == HttpURLConnection.HTTP_FORBIDDEN) {
                    Log.d(TAG, "MostRecentGribFileNameTask - Failed to download most recent grib file run - mCode; " + mCode);
                } else if (mCode == HttpURLConnection.HTTP_UNSUPPORTED_TYPE) {
                    Log.d(TAG, "MostRecentGribFileNameTask - Failed to download most recent grib file run - mCode; " + mCode);
                } else if (mCode == 444) {
                    Log.d(TAG, "MostRecentGribFileNameTask - Failed to download most recent grib file run - mCode; " + mCode);
                } else {
                    Log.d(TAG, "MostRecentGribFileNameTask - Failed to download most recent grib file run - mCode; " + mCode);
                }
            } catch (MalformedURLException e) {
                Log.e(TAG, "MostRecentGribFileNameTask - MalformedURLException: " + e.getMessage(), e);
                // cancel(true) makes AsyncTask skip onPostExecute, though this task defines none
                // anyway.
                cancel(true);
            } catch (Exception e) {
                Log.e(TAG, "MostRecentGribFileNameTask - Exception " + e.getMessage());
            } finally {
                if (connection != null)
                    connection.disconnect();
            }
            return Integer.toString(0);
        }
    }


    /**
     * Returns the MD5 of in as lowercase hex. BigInteger with signum 1 reads the 16-byte digest as
     * positive, and toString(16) drops leading zeros, so the loop pads them back: a digest whose
     * first byte is 0x0a gives 31 digits and gets one "0" added.
     */
    public static String md5(String in) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "NoSuchAlgorithmException: " + e.getMessage(), e);
            digest = null;
        }

        digest.update(in.getBytes(), 0, in.length());
        String hValue = new BigInteger(1, digest.digest()).toString(16);

        while (hValue.length() < 32) {
            hValue = "0" + hValue;
        }
        return hValue;
    }
}
