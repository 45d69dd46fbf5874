// Stand-in for pl.droidsonroids.gif.GifIOException (android-gif-drawable): the IOException the
// GifDrawable stand-in throws, with its reason.
package pl.droidsonroids.gif;

import java.io.IOException;

public class GifIOException extends IOException {
    public final GifError reason;

    GifIOException(GifError reason) {
        super("GIF error " + reason.getErrorCode() + " (" + reason + ")");
        this.reason = reason;
    }
}
