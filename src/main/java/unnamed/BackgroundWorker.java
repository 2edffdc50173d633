package unnamed;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/** Work the activity runs off the main thread, on the worker's own executor. */
public final class BackgroundWorker {
    public final Executor executor = Executors.newSingleThreadExecutor();
    /** Set by the worker's last task, once it has finished. */
    public volatile boolean finished;
}
