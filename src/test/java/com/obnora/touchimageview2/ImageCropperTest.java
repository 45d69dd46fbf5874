package com.obnora.touchimageview2;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.titanium.TiBlob;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageCropperTest {
    @Test
    public void squareCropperReturnsSquareBlobAndFreeOneTheRotatedImage() {
        ImageCropperProxy proxy = new ImageCropperProxy();
        proxy.setActivity(Robolectric.buildActivity(Activity.class).setup().get());
        KrollDict options = new KrollDict();
        options.put("image", TiBlob.blobFromImage(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        options.put("square", true);
        proxy.handleCreationDict(options);
        proxy.getOrCreateView();

        TiBlob blob = proxy.getImage();
        assertEquals(100, blob.getWidth());
        assertEquals(100, blob.getHeight());

        proxy.setSquare(false);
        proxy.setRotate(90);
        assertEquals(90, proxy.getRotate());
        KrollDict size = proxy.getImageSize();
        assertEquals(100, size.get("width"));
        assertEquals(200, size.get("height"));
    }
}
