// Stands in for the Titanium SDK class org.appcelerator.titanium.view.TiDrawableReference: an image named by
// a URL, loaded through TiFileHelper. Equal URLs give equal hash codes (a cache key).
package org.appcelerator.titanium.view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

import org.appcelerator.kroll.KrollProxy;
import org.appcelerator.kroll.common.Log;
import org.appcelerator.titanium.TiApplication;
import org.appcelerator.titanium.util.TiFileHelper;

public class TiDrawableReference {
	private final String url;

	private TiDrawableReference(String url) {
		this.url = url;
	}

	public static TiDrawableReference fromUrl(KrollProxy proxy, String url) {
		return new TiDrawableReference(url);
	}

	public String getUrl() {
		return url;
	}

	/** Decodes the image; on running out of memory frees memory and, with retry, tries once more. */
	public Bitmap getBitmap(boolean retry) {
		try (InputStream in = TiFileHelper.getInstance().openInputStream(url, false)) {
			return BitmapFactory.decodeStream(in);
		} catch (OutOfMemoryError e) {
			TiApplication.freeMemory(true);
			return retry ? getBitmap(false) : null;
		} catch (IOException e) {
			Log.e("TiDrawableReference", "cannot load " + url, e);
			return null;
		}
	}

	@Override
	public int hashCode() {
		return url == null ? 0 : url.hashCode();
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof TiDrawableReference && java.util.Objects.equals(url, ((TiDrawableReference) o).url);
	}
}
