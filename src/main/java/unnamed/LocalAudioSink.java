package unnamed;

import com.cloudwebrtc.webrtc.audio.LocalAudioTrack;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** A sink fed by a local WebRTC audio track, whose work runs on its own executor. */
public final class LocalAudioSink {
    public LocalAudioTrack track;
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /** Set by the sink's last task, once it has finished. */
    public volatile boolean finished;
}
