/*
 * Checks ImageCropperProxy, both when loading an image from a file URL and when given a blob. The
 * cropper helper creates a square cropper and builds its view without attaching it. The first test
 * polls for the asynchronously loaded crop, then turns square mode off and rotates. The second
 * lays the view out at a known size and drags the crop frame with touch events, checking its size
 * and which image corner it covers.
 */
package com.obnora.touchimageview2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.titanium.TiBlob;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageCropperTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The image may be a file URL string or a TiBlob. The view is created but never added to an
     * activity.
     */
    private static ImageCropperProxy cropper(Object image) {
        ImageCropperProxy proxy = new ImageCropperProxy();
        proxy.setActivity(Robolectric.buildActivity(Activity.class).setup().get());
        KrollDict options = new KrollDict();
        options.put("image", image);
        options.put("square", true);
        proxy.handleCreationDict(options);
        proxy.getOrCreateView();
        return proxy;
    }

    /**
     * A single move jumps straight to the end point, with no intermediate positions.
     */
    private static void drag(View view, float x0, float y0, float x1, float y1) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x0, y0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x1, y1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    @Test
    public void squareCropperReturnsSquareBlobAndFreeOneTheRotatedImage() throws Exception {
        ImageCropperProxy proxy = cropper(TouchImageViewTest.imageUrl(tmp.getRoot(), "png", 200, 100));

        TiBlob blob = null;
        // The URL is decoded off the main thread, so this polls up to 500 times, idling the looper
        // and sleeping 20 ms each time, for about ten seconds at most.
        for (int i = 0; i < 500 && (blob = proxy.getImage()) == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // A square crop of a 200 by 100 image is 100 by 100, the length of the shorter side.
        assertEquals(100, blob.getWidth());
        assertEquals(100, blob.getHeight());

        proxy.setSquare(false);
        proxy.setRotate(90);
        assertEquals(90, proxy.getRotate());
        KrollDict size = proxy.getImageSize();
        // A 90 degree turn swaps the 200 by 100 size to 100 by 200.
        assertEquals(100, size.get("width"));
        assertEquals(200, size.get("height"));
    }

    @Test
    public void userDragsTheFrameWithinTheImageAndKeepsItSquare() {
        ImageCropperProxy proxy = cropper(TiBlob.blobFromImage(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        View view = ((ViewGroup) proxy.peekView().getNativeView()).getChildAt(0);
        // Lays the view out at 400 by 200, twice the 200 by 100 image in each direction.
        view.layout(0, 0, 400, 200);
        Bitmap image = ((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView) view).getDrawable()).getBitmap();
        // A red pixel at the image's top-left corner shows whether a crop starts there.
        image.setPixel(0, 0, Color.RED);

        // Dragging from (300, 200) inward to (240, 120) leaves a 70 by 70 square whose first pixel
        // is transparent, so the frame does not start at the image's corner.
        drag(view, 300, 200, 240, 120);
        TiBlob blob = proxy.getImage();
        assertEquals(70, blob.getWidth());
        assertEquals(70, blob.getHeight());
        assertEquals(Color.TRANSPARENT, blob.getImage().getPixel(0, 0));

        // Dragging from inside the frame far beyond the view's top-left moves the frame only as
        // far as the image edge. Its first pixel becomes the red one, and its size stays 70.
        drag(view, 160, 60, -100, -100);
        assertEquals(Color.RED, proxy.getImage().getImage().getPixel(0, 0));
        assertEquals(70, proxy.getImage().getWidth());
    }
}
