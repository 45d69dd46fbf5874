// Stand-in for pl.droidsonroids.gif.GifDrawable (android-gif-drawable): the served package decodes
// through an Android native library that cannot load on the JVM. This one decodes the image's frame
// with the platform decoder (BitmapFactory), counts the GIF's frames from its blocks and keeps the
// running state and loop count; it shows the decoded frame and does not step through the others.
package pl.droidsonroids.gif;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;

import java.io.IOException;

public class GifDrawable extends Drawable implements Animatable {
    private final Bitmap mBitmap;
    private final int mFrames;
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    private boolean mRunning;
    private int mLoopCount;

    public GifDrawable(byte[] bytes) throws IOException {
        if (bytes == null) {
            throw new NullPointerException("Source is null");
        }
        if (bytes.length < 13 || bytes[0] != 'G' || bytes[1] != 'I' || bytes[2] != 'F' || bytes[3] != '8') {
            throw new GifIOException(GifError.NOT_GIF_FILE);
        }
        mFrames = countFrames(bytes);
        mBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (mBitmap == null || mFrames == 0) {
            throw new GifIOException(GifError.IMAGE_DEFECT);
        }
    }

    /** Counts image descriptors, walking the header, colour tables, extensions and data sub-blocks. */
    private static int countFrames(byte[] b) {
        int frames = 0;
        int p = 13 + (((b[10] & 0x80) != 0) ? 3 << ((b[10] & 7) + 1) : 0);
        while (p < b.length) {
            int type = b[p++] & 0xff;
            if (type == 0x21) {
                p++;
            } else if (type == 0x2C) {
                if (p + 9 > b.length) {
                    break;
                }
                int flags = b[p + 8] & 0xff;
                p += 9 + (((flags & 0x80) != 0) ? 3 << ((flags & 7) + 1) : 0) + 1;
                frames++;
            } else {
                break;
            }
            while (p < b.length && (b[p] & 0xff) != 0) {
                p += (b[p] & 0xff) + 1;
            }
            p++;
        }
        return frames;
    }

    public int getNumberOfFrames() {
        return mFrames;
    }

    public void setLoopCount(int loopCount) {
        mLoopCount = loopCount;
    }

    @Override
    public void start() {
        mRunning = true;
        invalidateSelf();
    }

    @Override
    public void stop() {
        mRunning = false;
    }

    @Override
    public boolean isRunning() {
        return mRunning;
    }

    @Override
    public int getIntrinsicWidth() {
        return mBitmap.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return mBitmap.getHeight();
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawBitmap(mBitmap, null, getBounds(), mPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
