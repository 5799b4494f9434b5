package app.logging;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Locale;

import app.race.BoatTrackPoint;

/**
 * Writes one track point as a line "isoTime,lat,lon" to the log file, run on EventLogger's
 * executor. With append the line goes after the others, else it replaces the file. A file that
 * already holds limit bytes or more takes no more points.
 */
public class LogPointTask implements Runnable {

    public static final String TAG = LogPointTask.class.getSimpleName();

    public final String isoTime;
    public final File file;
    public final BoatTrackPoint trackPoint;
    public final boolean append;
    public final int limit;

    public LogPointTask(String isoTime, File file, BoatTrackPoint trackPoint, boolean append, int limit) {
        this.isoTime = isoTime;
        this.file = file;
        this.trackPoint = trackPoint;
        this.append = append;
        this.limit = limit;
    }

    @Override
    public void run() {
        // Only appends are capped, since a replacing write truncates the file; the check comes
        // before writing, so the file can end one line past limit.
        if (append && file.length() >= limit) {
            Log.w(TAG, "Log file " + file + " has reached its limit of " + limit + " bytes, point not logged.");
            return;
        }
        // Locale.US keeps a dot as the decimal separator, so a line always holds exactly three
        // comma-separated fields; %n adds the platform line end.
        String line = String.format(Locale.US, "%s,%.6f,%.6f%n", isoTime, trackPoint.lat, trackPoint.lon);
        try (FileWriter writer = new FileWriter(file, append)) {
            writer.write(line);
        } catch (IOException e) {
            Log.e(TAG, "Could not log point to " + file, e);
        }
    }
}
