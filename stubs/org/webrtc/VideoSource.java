// Stand-in for WebRTC's VideoSource (org.webrtc, not served here; its media engine is native).
// Frames a capturer hands to its observer go through the video processor, if one is set, to the source's tracks;
// frames above the adapted frame rate are marked dropped.
package org.webrtc;

import java.util.concurrent.CopyOnWriteArrayList;

public class VideoSource {
    final CopyOnWriteArrayList<VideoTrack> tracks = new CopyOnWriteArrayList<>();
    private final VideoSink toTracks = frame -> {
        for (VideoTrack track : tracks) track.deliver(frame);
    };
    private VideoProcessor processor;
    private int maxFps;
    private long lastTimestampNs = -1;

    private final CapturerObserver observer = new CapturerObserver() {
        @Override
        public void onCapturerStarted(boolean success) {
            if (processor != null) processor.onCapturerStarted(success);
        }

        @Override
        public void onCapturerStopped() {
            if (processor != null) processor.onCapturerStopped();
        }

        @Override
        public void onFrameCaptured(VideoFrame frame) {
            long ts = frame.getTimestampNs();
            boolean drop = maxFps > 0 && lastTimestampNs >= 0 && ts - lastTimestampNs < 1_000_000_000L / maxFps;
            if (!drop) lastTimestampNs = ts;
            if (processor != null) processor.onFrameCaptured(frame, new VideoProcessor.FrameAdaptationParameters(drop));
            else if (!drop) toTracks.onFrame(frame);
        }
    };

    VideoSource() {
    }

    public CapturerObserver getCapturerObserver() {
        return observer;
    }

    public void setVideoProcessor(VideoProcessor newProcessor) {
        if (processor != null) processor.setSink(null);
        processor = newProcessor;
        if (processor != null) processor.setSink(toTracks);
    }

    /** Frames coming faster than fps are dropped; the size is left to the processor, which crops and scales. */
    public void adaptOutputFormat(int width, int height, int fps) {
        maxFps = fps;
    }

    /** A disposed source feeds no track. */
    public void dispose() {
        tracks.clear();
    }
}
