package unnamed;

/** A task queued on a sink's executor; task 0 is the last one, which finishes the sink. */
public final class SinkTask implements Runnable {
    private final LocalAudioSink sink;
    private final int task;

    public SinkTask(LocalAudioSink sink, int task) {
        this.sink = sink;
        this.task = task;
    }

    @Override
    public void run() {
        if (task == 0) sink.finished = true;
    }
}
