package app.logging;

import android.util.Log;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * This handler is given to the log queue so that when it is full, the extra tasks are rejected.
 * The point is then simply not logged and a warning is written.
 */
public class LogRejectionHandler implements RejectedExecutionHandler {

    public static final String TAG = LogRejectionHandler.class.getSimpleName();

    @Override
    public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
        // This runs on the thread that called execute, and the rejected task is not retried.
        Log.w(TAG, "Could not queue task, some points may not be logged.");
    }
}
