package com.obnora.touchimageview2;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import org.appcelerator.titanium.TiApplication;
import org.appcelerator.titanium.TiBlob;
import org.appcelerator.titanium.proxy.TiViewProxy;
import org.appcelerator.titanium.view.TiUIView;

public class ImageCropperView extends TiUIView {
	private ImageViewWrapper _wrapper;
	private ImageCropperViewImpl _imageView;
	private DisplayImageOptions _options;
	
	/**
	 * This class is a wrapper around the native Android view. It allows the
	 * inner view to take focus after the layout has been modified to avoid
	 * the following scenario to happen:<br>
	 * - TextField initially has focus and then doesn't have it anymore.<br>
	 * - TextField is removed from Options view.<br>
	 * - Layout is modified and some other item of the Options view become
	 * clickable and it gets focus on layout.<br>
	 * - As the inner view is in the hierarchy it tries to get focus as it once
	 * had and the previously hidden TextField shows the soft keyboards and
	 * takes focus.<br>
	 * It only lets the inner view to take focus if it had focus and when
	 * the layout has been modified to be visible again.<br>
	 * Checking if the focus had being previously returned to some other item
	 * in the layout pass simplifies the implementation and it would only leave
	 * some detail case unsolved that shouldn't happen (all views that now has
	 * the focus are the view that is losing it and then it got again visible
	 * and tries to take the focus).
	 */
	class ImageViewWrapper extends FrameLayout
	{
		private boolean viewFocused = false;

		public ImageViewWrapper(Context context) {
			super(context);
		}

		@Override
		protected void onLayout(boolean changed, int left, int top, int right,
				int bottom) {
			
			// The inner test is always false once the first holds, so this branch runs when the
			// image view exists and either the layout changed or the last pass did not restore
			// focus. An unchanged pass that restores focus sets viewFocused, so the next unchanged
			// pass takes the else branch.
			if (_imageView != null && (_imageView == null || changed || !viewFocused))
			{
				int editSelectionStart = -1;
				OnFocusChangeListener focusListener = null;
				// Focus is read before layout so it can be restored after the pass.
				View focused = _imageView.findFocus();
				if (focused != null) {
					focusListener = focused.getOnFocusChangeListener();
					// Only a listener that is a TiUIView is detached and restored. Any other
					// listener is left attached, and nulling it below skips all restoring.
					if (focusListener != null && (focusListener instanceof TiUIView)) {
						if (focused instanceof EditText) {
							// The caret position is saved so it can be put back after focus is
							// requested again.
							editSelectionStart = ((EditText)focused).getSelectionStart();
						}
						// Detached so focus moves made during the layout pass do not reach the
						// TiUIView.
						focused.setOnFocusChangeListener(null);
					}
					else {
						focusListener = null;
					}
				}
				super.onLayout(changed, left, top, right, bottom);
				if (proxy != null && proxy.hasListeners("postlayout")) {
					proxy.fireEvent("postlayout", null);
				}
				if (focusListener != null) {
					// On an unchanged layout the view takes focus back. On a changed layout the
					// listener is only reattached and told focus was lost.
					if (!changed) {
						viewFocused = true;
						focused.requestFocus();
						focused.setOnFocusChangeListener(focusListener);
						if (editSelectionStart != -1) {
							((EditText)focused).setSelection(editSelectionStart);
						}
					}
					else {
						focused.setOnFocusChangeListener(focusListener);
						// Reports a blur directly, because the listener was detached while focus
						// moved.
						focusListener.onFocusChange(focused, false);
					}
				}
			}
			else {
				// Cleared so a later changed or unfocused pass can restore focus again.
				viewFocused = false;
				super.onLayout(changed, left, top, right, bottom);
			}
		}
	}
	
	public class ImageCropperViewImpl extends CropImageView {

		public ImageCropperViewImpl(Context context) {
			super(context);
			init(context);
		}

		public ImageCropperViewImpl(Context context, AttributeSet attrs) {
			super(context, attrs);
			init(context);
		}

		public ImageCropperViewImpl(Context context, AttributeSet attrs,
				int defStyle) {
			super(context, attrs);
			init(context);
		}
		
		private void init(Context context)
		{
			// Colors are ARGB ints. 0x77 alpha is 119/255, about 47% opaque black, and 0xBB is
			// 187/255, about 73% opaque white.
			setHandleSizeInDp(12);
			setOverlayColor(0x77000000);
			setGuideColor(0xBBFFFFFF);
			setFrameColor(0xBBFFFFFF);
			setHandleColor(0xBBFFFFFF);
		}
	}

	public ImageCropperView(TiViewProxy proxy, Activity activity)
	{
		super(proxy);
		
		Logger.dbg("ImageCropperView: created");
		
		// The wrapper is the native view, and the cropper is its only child, filling it in both
		// directions.
		this._wrapper = new ImageViewWrapper(activity);
		this._imageView = new ImageCropperViewImpl(activity);
		
		this._imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
		
		this._wrapper.addView(_imageView);
		
	    getLayoutParams().autoFillsHeight = true;
	    getLayoutParams().autoFillsWidth = true;
	    // EXIF is considered so the stored orientation is applied to loaded photos. ARGB_8888
	    // keeps full color and alpha.
	    this._options = new DisplayImageOptions.Builder()
	    .cacheInMemory(true)
	    .cacheOnDisk(true)
	    .considerExifParams(true)
	    .bitmapConfig(Bitmap.Config.ARGB_8888)
	    .build();
		
		setNativeView(this._wrapper);
	}
	
	@Override
	public void release() {
		// After release, getCroppedBitmap and setImageBitmap log and return without touching the
		// view.
		if (_wrapper != null) {
			_wrapper = null;
		}
		_imageView = null;
		
		super.release();
	}
	
	/**
	 * Returns null once the view has been released.
	 */
	public Bitmap getCroppedBitmap() {
		if (_imageView == null) {
			Logger.warn("ImageCropperView: setImageBitmap - image view already destroyed");
			return null;
		}
		Logger.dbg("ImageCropperView: getCroppedBitmap");
		return _imageView.getCroppedBitmap();
	}
	
	private void setImageBitmap(Bitmap bitmap) {
		// A null bitmap, such as from a blob with no image, is logged and ignored.
		if (bitmap == null) {
			Logger.err("ImageCropperView: setImageBitmap - null bitmap");
			return;
		}
		if (_imageView == null) {
			Logger.warn("ImageCropperView: setImageBitmap - image view already destroyed");
			return;
		}
		Logger.dbg("ImageCropperView: setImageBitmap");
		
		_imageView.setImageBitmap(bitmap);
	}
	
	public void setImage(Object object) {
		// find object type
		if (object instanceof String) {
			String url = (String) object;
			
			Logger.dbg("ImageCropperView: set image: " + url);
			
			try {
				// The second argument falls back to 0 when the image view has been released.
				TiApplication.getImageLoader().loadImage(url, (_imageView == null ? 0 : _imageView.hashCode())
						, null, _options, new SimpleImageLoadingListener() {
					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
						// On out of memory the memory cache is cleared so later loads have room.
						// This image is not retried.
						if (failReason.getType() == FailReason.FailType.OUT_OF_MEMORY) {
							Logger.warn("ImageCropperView: load image failed - out of memory: " + imageUri);
							TiApplication.getImageLoader().clearMemoryCache();
						}
						else {
							Logger.warn("ImageCropperView: load image failed - reason: " + failReason.getType()
									+ " - " + imageUri);
						}
					}

					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						// setImageBitmap drops the result if the view was released while loading.
						setImageBitmap(loadedImage);
					}
				});
			}
			catch (IllegalArgumentException ex) {
				Logger.err("ImageCropperView: set image failed: " + ex.getMessage(), ex);
				return;
			}
		}
		else if (object instanceof TiBlob) {
			TiBlob blob = (TiBlob)object;
			
			Logger.dbg("ImageCropperView: set image from blob: " + blob.getWidth()
					+ "x" + blob.getHeight());
			
			setImageBitmap(blob.getImage());
		}
		else {
			// Any other argument type is logged and ignored.
			Logger.err("ImageCropperView: set image - unsupported argument type: "
					+ (object == null ? "null" : object.getClass().getSimpleName()));
		}
	}
	
	public void rotateImage(int angle) {
		Logger.dbg("ImageCropperView: rotateImage: " + angle);
		_imageView.setAngle(angle);
		_imageView.invalidate();
	}
	
	public int getRotation() {
		// The angle is rounded to the nearest whole degree, e.g. 89.6 gives 90.
		int rotation = Math.round(_imageView.getAngle());
		return rotation;
	}
	
	public void setFixedAspectRatio(boolean fixedAspectRatio) {
		Logger.dbg("ImageCropperView: setFixedAspectRatio: " + fixedAspectRatio);
		// A fixed ratio always means square 1:1. Otherwise the crop is free.
		_imageView.setCropMode(fixedAspectRatio ? CropImageView.CropMode.RATIO_1_1 : CropImageView.CropMode.RATIO_FREE);
	}
}
