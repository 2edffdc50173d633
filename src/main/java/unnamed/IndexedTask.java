package unnamed;

/** A task queued on a background worker's executor; task 0x11 is the last one, which finishes it. */
public final class IndexedTask implements Runnable {
    private final BackgroundWorker worker;
    private final int task;

    public IndexedTask(BackgroundWorker worker, int task) {
        this.worker = worker;
        this.task = task;
    }

    @Override
    public void run() {
        if (task == 0x11) worker.finished = true;
    }
}
