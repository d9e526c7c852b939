/*
 * Process-wide set of executors: two separate single-thread queues and one that posts to the main
 * thread.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The file writes run one at a time on their own thread; loading work runs on another.
 */
public class TaskExecutor {
    private static TaskExecutor instance;

    /**
     * One worker thread runs tasks in the order given, so writes never overlap, and a caller can
     * wait on an empty task to know earlier ones are done.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();
    private final Executor mainExecutor = new Executor() {
        @Override
        public void execute(Runnable command) {
            // Posting to the main looper runs the command later on the UI thread, even when called
            // from that thread.
            new Handler(Looper.getMainLooper()).post(command);
        }
    };

    public static synchronized TaskExecutor getInstance() {
        if (instance == null) {
            instance = new TaskExecutor();
        }
        return instance;
    }

    public ExecutorService getExecutor() {
        return executor;
    }

    public ExecutorService getBackgroundExecutor() {
        return backgroundExecutor;
    }

    public Executor getMainExecutor() {
        return mainExecutor;
    }
}
