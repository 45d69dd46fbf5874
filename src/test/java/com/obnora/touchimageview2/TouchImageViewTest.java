/*
 * Checks TouchImageViewProxy and TouchImageView: image loading from file URLs and blobs, the
 * imageCallback results, rotation, zoom limits, GIF animation, and horizontal scrolling when
 * zoomed. imageUrl writes real image files with ImageIO, so decoding goes through the same path as
 * a file on a device. zoomView builds a proxy with the image under a chosen key and reads results
 * through the callback. The last test drives TouchImageView directly to show when a zoomed image
 * still scrolls and when a swipe is left for an enclosing pager.
 */
package com.obnora.touchimageview2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ImageView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import javax.imageio.ImageIO;

import org.appcelerator.kroll.JsFunction;
import org.appcelerator.kroll.KrollDict;
import org.appcelerator.titanium.TiBlob;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TouchImageViewTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** An image file of that size in the given format, as a file URL. */
    static String imageUrl(File dir, String format, int w, int h) throws Exception {
        // The file name encodes size and format, so two calls with the same arguments in one
        // folder write the same file. The pixels are all black RGB.
        File f = new File(dir, w + "x" + h + "." + format);
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), format, f);
        return Uri.fromFile(f).toString();
    }

    /**
     * The key is "image" or "gif". The callback receives the loaded size, or an error.
     */
    private TouchImageViewProxy zoomView(String key, Object image, JsFunction callback) {
        TouchImageViewProxy proxy = new TouchImageViewProxy();
        proxy.setActivity(Robolectric.buildActivity(Activity.class).setup().get());
        KrollDict options = new KrollDict();
        options.put(key, image);
        options.put("imageCallback", callback);
        proxy.handleCreationDict(options);
        proxy.getOrCreateView();
        return proxy;
    }

    @Test
    public void zoomViewLoadsImageUrlAndKeepsZoomWithinLimits() throws Exception {
        JsFunction callback = new JsFunction();
        TouchImageViewProxy proxy = zoomView("image", imageUrl(tmp.getRoot(), "png", 30, 20), callback);

        // next() takes the callback's next recorded call, here the loaded size.
        HashMap result = callback.next();
        assertEquals(30, result.get("width"));
        assertEquals(20, result.get("height"));
        assertEquals(30, proxy.getImageSize().get("width"));

        // The maximum zoom becomes 3, as the next assertions show.
        proxy.setZoomAndRotate(2, 1, 3, 0);
        assertEquals(2.0, proxy.getZoomScale(), 1e-6);
        assertEquals(3.0, proxy.getMaxZoomScale(), 1e-6);
        proxy.setZoomAndRotate(4, 1, 3, 0);
        proxy.setZoomAndRotate(0.5, 1, 3, 0);
        // Requests of 4 and 0.5 fall outside 1..3 and are ignored rather than clamped; clamping
        // would have left 1, not 2.
        assertEquals(2.0, proxy.getZoomScale(), 1e-6);
    }

    @Test
    public void imageBlobGivenAtCreationIsShownAndRotated() throws Exception {
        JsFunction callback = new JsFunction();
        TiBlob blob = TiBlob.blobFromImage(Bitmap.createBitmap(40, 10, Bitmap.Config.ARGB_8888));
        TouchImageViewProxy proxy = zoomView("image", blob, callback);

        assertEquals(40, callback.next().get("width"));
        proxy.setRotate(90);
        // A 40 by 10 image turned 90 degrees reports a width of 10 and yields a blob 40 high.
        assertEquals(10, proxy.getImageSize().get("width"));
        assertEquals(40, proxy.toBlob().getHeight());
        // a new image replaces the rotated one, so turning back leaves the new image
        proxy.setImage(TiBlob.blobFromImage(Bitmap.createBitmap(20, 30, Bitmap.Config.ARGB_8888)));
        proxy.setRotate(0);
        assertEquals(20, proxy.getImageSize().get("width"));
    }

    @Test
    public void gifUrlRunsUntilStoppedAndOtherImagesFallBackToBitmaps() throws Exception {
        JsFunction gifLoaded = new JsFunction();
        // A real GIF under the "gif" key gets an animated drawable that runs until stop.
        TouchImageViewProxy gif = zoomView("gif", imageUrl(tmp.getRoot(), "gif", 12, 8), gifLoaded);
        assertEquals(12, gifLoaded.next().get("width"));
        ImageView view = (ImageView) ((android.view.ViewGroup) gif.peekView().getNativeView()).getChildAt(0);
        assertTrue(((android.graphics.drawable.Animatable) view.getDrawable()).isRunning());
        gif.stop();
        assertFalse(((android.graphics.drawable.Animatable) view.getDrawable()).isRunning());

        JsFunction pngLoaded = new JsFunction();
        // A PNG given under the "gif" key still loads as an ordinary bitmap and reports its height
        // of 7.
        zoomView("gif", imageUrl(tmp.getRoot(), "png", 9, 7), pngLoaded);
        assertEquals(7, pngLoaded.next().get("height"));

        JsFunction broken = new JsFunction();
        File junk = tmp.newFile("junk.gif");
        // A GIF header followed by text cannot be decoded, so the callback gets an error instead
        // of a size.
        Files.write(junk.toPath(), "GIF89a no image".getBytes());
        zoomView("gif", Uri.fromFile(junk).toString(), broken);
        assertEquals("decoding failed", broken.next().get("error"));
    }

    @Test
    public void zoomedImagePansUntilItsEdgesThenLeavesTheSwipeToThePager() {
        TouchImageView view = new TouchImageView(Robolectric.buildActivity(Activity.class).setup().get());
        view.setImageBitmap(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        view.layout(0, 0, 100, 100);
        // At zoom 1 the 100 by 100 image fills the 100 by 100 view exactly, so there is nothing to
        // pan.
        assertFalse(view.canScrollHorizontally(1));

        view.setZoom(2f);
        assertTrue(view.canScrollHorizontally(1));
        assertTrue(view.canScrollHorizontally(-1));

        // Focus x 0 puts the zoomed image against its left edge, so it can scroll only to the
        // right.
        view.setZoom(2f, 0f, 0.5f, ImageView.ScaleType.FIT_CENTER);
        assertFalse(view.canScrollHorizontally(-1));
        assertTrue(view.canScrollHorizontally(1));
        // Unlike the proxy's setZoomAndRotate, setZoom clamps a request of 9 down to 3.
        view.setZoom(9f);
        assertEquals(3f, view.getCurrentZoom(), 1e-6);
    }
}
