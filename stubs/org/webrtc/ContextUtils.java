// Stand-in for WebRTC's ContextUtils (org.webrtc, not served here; its media engine is native).
package org.webrtc;

import android.content.Context;

public class ContextUtils {
    /** Nothing here reads the context back. */
    public static void initialize(Context context) {
    }
}
