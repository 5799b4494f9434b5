/*
 * Turns each track point's timestamp into UTC ISO-8601 text at second precision and queues a
 * LogPointTask that carries it along with this logger's file, append flag and limit. Every logger
 * shares one worker thread, so tasks run one at a time in the order they were submitted.
 */
package app.logging;

import app.race.BoatTrackPoint;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class EventLogger {

    /**
     * At most 128 tasks wait behind the running one; any further task goes to LogRejectionHandler
     * instead of blocking the caller.
     */
    public static final ThreadPoolExecutor EXECUTOR = new ThreadPoolExecutor(
            1, 1,
            60, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(128),
            new LogRejectionHandler());

    public final boolean append;
    public final int limit;
    public File file = null;

    public EventLogger(final File file, final boolean append, final int limit) {
        this.file = file;
        this.append = append;
        this.limit = limit;

    }

    public void log(final BoatTrackPoint trackPoint) {

        // Fall back to the current time when the point has no timestamp
        long ts = trackPoint.ts;
        // Zero and negative values both count as missing.
        if (ts <= 0) {
            ts = System.currentTimeMillis();
        }
        Date timestamp = new Date(ts);
        // SimpleDateFormat keeps mutable state, so each call builds its own formatter rather than
        // sharing one.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);//Locale.US to enforce digits
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        String isoTime = sdf.format(timestamp);

        EXECUTOR.execute(new LogPointTask(isoTime,
                this.file,
                trackPoint,
                this.append,
                this.limit));
    }
}
