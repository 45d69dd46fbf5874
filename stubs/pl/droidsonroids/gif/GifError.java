// Stand-in for pl.droidsonroids.gif.GifError (android-gif-drawable): the reasons the GifDrawable
// stand-in gives, with the decoder's error codes (103 is the one TouchImageViewView tells apart).
package pl.droidsonroids.gif;

public enum GifError {
    NOT_GIF_FILE(103),
    IMAGE_DEFECT(112);

    private final int errorCode;

    GifError(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
