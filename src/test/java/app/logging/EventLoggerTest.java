/*
 * Checks that EventLogger writes track points as CSV lines of ISO time and six-decimal coordinates
 * through its shared EXECUTOR. It covers appending versus replacing the file, a byte limit on the
 * file, and dropping points with a warning when the executor's queue is full. Writing is
 * asynchronous, so each test calls drain before reading the file.
 */
package app.logging;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import app.race.BoatTrackPoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class EventLoggerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static BoatTrackPoint point(double lat, double lon, long ts) {
        BoatTrackPoint p = new BoatTrackPoint();
        p.setLat(lat);
        p.setLon(lon);
        p.setTs(ts);
        return p;
    }

    /**
     * Polls until the executor has completed every task it was given, and fails the test after ten
     * seconds rather than hanging.
     */
    private static void drain() throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (EventLogger.EXECUTOR.getCompletedTaskCount() < EventLogger.EXECUTOR.getTaskCount()) {
            assertTrue(System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
    }

    @Test
    public void pointsAreWrittenWithTheirIsoTimeAppendingOrReplacing() throws Exception {
        File file = tmp.newFile("track.csv");
        EventLogger appending = new EventLogger(file, true, 10_000);
        appending.log(point(47.5, -3.25, 1705276800000L));
        // This timestamp is 3 600 000 ms after the first, so its time field reads one hour later.
        appending.log(point(47.6, -3.5, 1705280400000L));
        drain();
        assertEquals(List.of("2024-01-15T00:00:00Z,47.500000,-3.250000", "2024-01-15T01:00:00Z,47.600000,-3.500000"),
                Files.readAllLines(file.toPath()));

        // Passing false replaces the file, so the two earlier lines are gone.
        new EventLogger(file, false, 10_000).log(point(1, 2, 1705276800000L));
        drain();
        assertEquals(List.of("2024-01-15T00:00:00Z,1.000000,2.000000"), Files.readAllLines(file.toPath()));
    }

    @Test
    public void aFileAtItsLimitTakesNoMorePoints() throws Exception {
        File file = tmp.newFile("track.csv");
        // Each line here is 38 characters plus its line end. The second point is still written
        // because the file is under 40 bytes when it arrives; the third is refused because the
        // file is over the limit by then.
        EventLogger logger = new EventLogger(file, true, 40);
        for (int i = 0; i < 3; i++) {
            logger.log(point(i, i, 1705276800000L));
        }
        drain();
        assertEquals(2, Files.readAllLines(file.toPath()).size());
    }

    @Test
    public void aFullQueueDropsThePointWithAWarning() throws Exception {
        File file = tmp.newFile("track.csv");
        CountDownLatch release = new CountDownLatch(1);
        // Blocks the executor's worker on the latch, so the logged points pile up in its queue.
        EventLogger.EXECUTOR.execute(() -> {
            try {
                release.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        EventLogger logger = new EventLogger(file, true, 1_000_000);
        // 129 points go in but only 128 can wait in the queue, so one is rejected and
        // LogRejectionHandler logs the warning.
        for (int i = 0; i < 129; i++) {
            logger.log(point(i, i, 1705276800000L));
        }
        assertTrue(ShadowLog.getLogsForTag(LogRejectionHandler.TAG).stream()
                .anyMatch(l -> l.msg.startsWith("Could not queue task")));
        // Releasing the latch frees the worker, and the 128 queued writes then run.
        release.countDown();
        drain();
        assertEquals(128, Files.readAllLines(file.toPath()).size());
    }
}
