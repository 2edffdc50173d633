/*
 * Stand-in for the flutter_webrtc plugin's local audio track: it only keeps the sinks that receive
 * its audio, so that one can be detached. No WebRTC audio flows through it.
 */
package com.cloudwebrtc.webrtc.audio;

import java.util.ArrayList;
import java.util.List;

public final class LocalAudioTrack {
    public final List<Object> sinks = new ArrayList<>();

    public void removeSink(Object sink) {
        sinks.remove(sink);
    }
}
