// Stands in for the Titanium SDK class org.appcelerator.titanium.TiBlob: binary data handed to JavaScript;
// here an image blob made from a bitmap.
package org.appcelerator.titanium;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class TiBlob {
	private final Bitmap image;

	private TiBlob(Bitmap image) {
		this.image = image;
	}

	public static TiBlob blobFromImage(Bitmap image) {
		return new TiBlob(image);
	}

	public Bitmap getImage() {
		return image;
	}

	public int getWidth() {
		return image.getWidth();
	}

	public int getHeight() {
		return image.getHeight();
	}

	/** The image as PNG data. */
	public byte[] getBytes() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}
}
