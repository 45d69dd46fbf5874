// Stand-in for pl.droidsonroids.gif.GifError (android-gif-drawable): the reasons the GifDrawable
// stand-in gives, with the decoder's error codes.
package pl.droidsonroids.gif;

public enum GifError {
    NOT_GIF_FILE(103, "Data is not in GIF format"),
    IMAGE_DEFECT(112, "Image is defective, decoding aborted");

    private final int errorCode;
    public final String description;

    GifError(int errorCode, String description) {
        this.errorCode = errorCode;
        this.description = description;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
