// Stand-in for WebRTC's PeerConnectionFactory (org.webrtc, not served here; its media engine is native).
package org.webrtc;

import android.content.Context;

public class PeerConnectionFactory {
    private static boolean initialized;

    public static class InitializationOptions {
        final Context applicationContext;

        private InitializationOptions(Context applicationContext) {
            this.applicationContext = applicationContext;
        }

        public static Builder builder(Context applicationContext) {
            return new Builder(applicationContext);
        }

        public static class Builder {
            private final Context applicationContext;

            Builder(Context applicationContext) {
                this.applicationContext = applicationContext;
            }

            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions(applicationContext);
            }
        }
    }

    public static class Options {
    }

    /**
     * These setters drop their arguments here; WebRTC's builder keeps the options and codec
     * factories for the factory it creates.
     */
    public static class Builder {
        public Builder setOptions(Options options) {
            return this;
        }

        public Builder setVideoDecoderFactory(DefaultVideoDecoderFactory factory) {
            return this;
        }

        public Builder setVideoEncoderFactory(DefaultVideoEncoderFactory factory) {
            return this;
        }

        public PeerConnectionFactory createPeerConnectionFactory() {
            if (!initialized) throw new IllegalStateException("PeerConnectionFactory.initialize was not called");
            return new PeerConnectionFactory();
        }
    }

    private boolean disposed;

    /**
     * Here this only records whether a context was given; WebRTC's initialize also loads and sets
     * up its native library.
     */
    public static void initialize(InitializationOptions options) {
        initialized = options.applicationContext != null;
    }

    public static Builder builder() {
        return new Builder();
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        check();
        return new AudioSource();
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        check();
        return new AudioTrack(id);
    }

    public VideoSource createVideoSource(boolean isScreencast) {
        check();
        return new VideoSource();
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        check();
        return new VideoTrack(id, source);
    }

    public MediaStream createLocalMediaStream(String label) {
        check();
        return new MediaStream();
    }

    public void dispose() {
        disposed = true;
    }

    private void check() {
        if (disposed) throw new IllegalStateException("PeerConnectionFactory has been disposed");
    }
}
