package org.webrtc;

/**
 * Defines the version information of current webrtc build.
 */
public interface WebRtcVersion {
    /**
     * Compile-time constant, inlined into callers; changing it requires recompiling them.
     */
    public static final String VERSION = "123.6312.0.0";
    public static final String COMMIT = "0355f455a48b141a8277442825ec776a74d66fb7";
}
