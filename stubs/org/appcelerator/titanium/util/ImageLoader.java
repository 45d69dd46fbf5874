// Stands in for the image loader that the Titanium SDK build of this app carried: universal-image-loader's
// ImageLoader with one more form of loadImage, which loads for a target id and hands back the target.
package org.appcelerator.titanium.util;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public class ImageLoader extends com.nostra13.universalimageloader.core.ImageLoader {

	/**
	 * Loads uri at targetSize for the target with the given id: a later load for the same id replaces this
	 * one. The returned target is the one the listener's callbacks are for. A null targetSize means the
	 * screen's size, as in the other forms of loadImage.
	 */
	public NonViewAware loadImage(String uri, final int id, ImageSize targetSize, DisplayImageOptions options,
		ImageLoadingListener listener) {
		if (targetSize == null) {
			android.util.DisplayMetrics metrics = android.content.res.Resources.getSystem().getDisplayMetrics();
			targetSize = new ImageSize(metrics.widthPixels, metrics.heightPixels);
		}
		NonViewAware target = new NonViewAware(uri, targetSize, ViewScaleType.CROP) {
			@Override
			public int getId() {
				return id;
			}
		};
		displayImage(uri, target, options, targetSize, listener, null);
		return target;
	}
}
