/*
 * Hosts a pinch-zoom image view inside a FrameLayout and shows either a still bitmap or an
 * animated GIF in it. The constructor builds the wrapper and image view and makes the wrapper the
 * native view. setImage loads a blob or a URL through the shared ImageLoader, and setGif decodes
 * GIF bytes taken from GifCache, from a blob or from GifLoadManager. Every path ends by calling
 * the optional callback with a dict holding source plus either width and height or error.
 * setRotate works from the unrotated bitmap kept in _orgBitmap, and the zoom methods pass straight
 * through to the image view.
 */
package com.obnora.touchimageview2;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.graphics.Matrix;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import org.appcelerator.titanium.util.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.kroll.KrollFunction;
import org.appcelerator.titanium.TiApplication;
import org.appcelerator.titanium.TiBlob;
import org.appcelerator.titanium.proxy.TiViewProxy;
import org.appcelerator.titanium.util.GifCache;
import org.appcelerator.titanium.util.GifLoadListener;
import org.appcelerator.titanium.util.GifLoadManager;
import org.appcelerator.titanium.util.TiUIHelper;
import org.appcelerator.titanium.view.TiDrawableReference;
import org.appcelerator.titanium.view.TiUIView;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifIOException;

public class TouchImageViewView extends TiUIView
{
    /**
     * Fallback source that getBitmap reloads from when the shown BitmapDrawable holds no bitmap.
     */
    private TiDrawableReference _imageSource;
    private Bitmap _orgBitmap                       = null; // non-null if a rotated image is displayed
    /**
     * Current rotation in degrees: 0, 90, 180 or -90. setRotate stores a request for 270 as -90.
     */
    private int    _rotation                        = 0;

    // Proxy/view
    private TouchImageViewImpl _imageView;
    /**
     * Native view of this TiUIView. Its onLayout keeps focus and text selection of focused
     * children across layouts.
     */
    private ImageViewWrapper   _wrapper;
    
    // GIFs and ImageLoader
    private final DisplayImageOptions _options;
	
	/**
	 * Builds the view tree wrapper -> image view, with the image view filling the wrapper, and
	 * sets up the loader options used by setImage.
	 */
	public TouchImageViewView(final TiViewProxy proxy, Activity activity)
	{
		super(proxy);
        Logger.dbg("TouchImageViewView: created");
        
        _wrapper = new ImageViewWrapper(activity);

        _imageView = new TouchImageViewImpl(activity);
        _imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        _wrapper.addView(_imageView);

        // Auto-fill in both directions makes the Titanium layout size this view to its parent
        // unless the proxy gives explicit dimensions.
        getLayoutParams().autoFillsHeight = true;
        getLayoutParams().autoFillsWidth  = true;

        // Options for setImage URL loads: cache in memory and on disk, apply EXIF orientation, and
        // decode at full 32-bit ARGB.
        _options = new DisplayImageOptions.Builder().cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .build();
        // Must run after the wrapper exists, because the wrapper is what Titanium lays out and
        // attaches.
        setNativeView(_wrapper);
	}
	
	/**
	 * Frees the image view's resources but keeps the reference, unlike release(), which also drops
	 * it.
	 */
	public void kill()
	{
        if (_imageView != null) {
            _imageView.release();
        }
	}
	
	/**
	 * After this, _imageView is null, so the setters that check it (setImage callbacks, setGif,
	 * setImageBitmap, getBitmap) return early.
	 */
	@Override
	public void release()
	{
        if (_wrapper != null) {
            _wrapper = null;
        }
        if (_imageView != null) {
            _imageView.release();
            _imageView = null;
        }
        super.release();
	}
	
	public int getRotate()
	{
	    return _rotation;
	}
	
    /**
     * Each rotation is applied to the original bitmap, so the angles never add up. For example,
     * setRotate(90) then setRotate(180) shows the original turned 180, not 270. setRotate(0) puts
     * the original back. Any value other than 0, 90, 180, 270 or -90 is logged and ignored.
     */
    public void setRotate(int rotate)
    {
        if (rotate != 0 && rotate != 90 && rotate != 180 && rotate != 270 && rotate != -90) {
            Logger.err("TouchImageViewView: rotate - invalid rotation " + rotate);
            return;
        }
                
        // Normalising 270 to -90 lets the equality check below treat both as the same rotation.
        if (rotate == 270) {
            rotate = -90;
        }

        if (_rotation == rotate) {
            return;
        }

        // The unrotated bitmap is captured only on the first non-zero rotation. Later rotations
        // reuse it instead of the bitmap that is already rotated on screen.
        if (_orgBitmap == null) {
            _orgBitmap = getBitmap();
            if (_orgBitmap == null) {
                Logger.err("TouchImageViewView: rotate - null bitmap");
                return;
            }
        }
        Logger.dbg("TouchImageViewView: rotate - " + rotate);

        // Returning to 0 shows the stored original and clears it, so the next rotation captures
        // whatever is displayed then.
        if (rotate == 0) {
            setImageBitmap(_orgBitmap);
            _rotation = 0;
            _orgBitmap = null;
            
        } else {
            Matrix mtx = new Matrix();
            mtx.postRotate(rotate);
        
            // Rotates the whole bitmap around its origin with filtering on. For 90 or -90, the
            // result has width and height swapped.
            Bitmap rotatedBitmap = TiUIHelper.createBitmap(_orgBitmap, 0, 0, _orgBitmap.getWidth(), _orgBitmap.getHeight(), mtx, true);
            setImageBitmap(rotatedBitmap);
            _rotation = rotate;
        }
    }
	
	/**
	 * Returns null for any drawable that is not a BitmapDrawable, such as a GIF drawable, so
	 * setRotate cannot rotate animated images.
	 */
	public Bitmap getBitmap()
	{
        if (_imageView == null) {
            return null;
        }

	    Drawable drawable = _imageView.getDrawable();
	    if (drawable instanceof BitmapDrawable) {
	        BitmapDrawable bd = (BitmapDrawable) drawable;
	        Bitmap bm = bd.getBitmap();
	        
	        // If the drawable has no bitmap, load it again from the image source
	        if (bm == null && _imageSource != null) {
	            bm = _imageSource.getBitmap(true);
	        }
	        return bm;
	    }
	    return null;
	}
	
    private void setImageBitmap(Bitmap bitmap)
    {
        if (bitmap == null) {
            Logger.err("TouchImageViewView: setImageBitmap - null bitmap");
            return;
        }
        if (_imageView == null) {
            Logger.warn("TouchImageViewView: setImageBitmap - image view already destroyed");
            return;
        }
        _imageView.setImageBitmap(bitmap);
    }
        
	/**
	 * Accepts a TiBlob, which is shown at once, or a URL string, which is loaded asynchronously.
	 * Any other type is logged and ignored, and the callback is not called.
	 */
	public void setImage(Object object, final KrollFunction callback)
	{
        if (object instanceof TiBlob) {
            TiBlob blob = ((TiBlob)object);
            Bitmap bitmap = blob.getImage();
            if (bitmap == null) {
                Logger.err("TouchImageViewView: set image - empty image");
                return;
            }
            Logger.dbg("TouchImageViewView: set image");
            // A new image cancels any rotation state, so the next setRotate captures this image as
            // the original.
            _orgBitmap = null;
            _rotation = 0;
            setImageBitmap(bitmap);
            if (callback != null && proxy != null) {
                KrollDict evtResult = new KrollDict();
                evtResult.put("source", proxy);
                evtResult.put("width", blob.getWidth());
                evtResult.put("height", blob.getHeight());
                callback.callAsync(proxy.getKrollObject(), evtResult);
            }
            return;
        } else if (!(object instanceof String)) {
            Logger.err("TouchImageViewView: set image - argument is not a string: " + (object == null ? "null" : object.getClass().getSimpleName()));
            return;
        }
        String url = (String)object;
        Logger.dbg("TouchImageViewView: set image" + (callback != null ? " in background: " : ": ") + url);
        
        try {
            ImageLoader imageLoader = TiApplication.getImageLoader();
            // The request is keyed by the image view's hashCode, or 0 once it is released, and the
            // decoded size is capped at 2048x2048.
            imageLoader.loadImage(url, _imageView == null ? 0 : _imageView.hashCode(), new ImageSize(2048, 2048), _options, new SimpleImageLoadingListener() {
                
                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason)
                {
                    // On out-of-memory, the loader's whole memory cache is cleared so later loads
                    // have room. The callback still gets the error.
                    if (failReason.getType() == FailReason.FailType.OUT_OF_MEMORY) {
                        Logger.warn("TouchImageViewView: load image failed - out of memory: " + imageUri);
                        TiApplication.getImageLoader().clearMemoryCache();
                    } else {
                        Logger.warn("TouchImageViewView: load image failed: " + failReason.getType() + " - " + imageUri);
                    }
                    if (callback != null && proxy != null) {
                        KrollDict evtResult = new KrollDict();
                        evtResult.put("source", proxy);
                        evtResult.put("error", String.valueOf(failReason.getType()));
                        callback.callAsync(proxy.getKrollObject(), evtResult);
                    }
                }
                
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
                {
                    // Width and height are of the decoded, size-capped bitmap, not of the source
                    // file.
                    int width = loadedImage.getWidth();
                    int height = loadedImage.getHeight();
                    Logger.dbg("TouchImageViewView: set image: loaded file - " + width + "x" + height);
                    // Same reset as the blob path, so rotation starts from the newly loaded image.
                    _orgBitmap = null;
                    _rotation = 0;
                    setImageBitmap(loadedImage);
                    if (callback != null && proxy != null) {
                        KrollDict evtResult = new KrollDict();
                        evtResult.put("source", proxy);
                        evtResult.put("width", width);
                        evtResult.put("height", height);
                        callback.callAsync(proxy.getKrollObject(), evtResult);
                    }
                }
            });
        } catch (IllegalArgumentException e) {
            Logger.err("TouchImageViewView: set image failed: " + e.getMessage(), e);
        }
	}

    /**
     * Shows animated image data from a URL or a TiBlob. URL data is first looked up in GifCache.
     * On a miss it is fetched through GifLoadManager, and the result arrives in the listener
     * below.
     */
    @SuppressWarnings("deprecation")
    public void setGif(Object object, final KrollFunction callback)
    {
        final byte[] gifData;
        // For blobs this label only appears in log lines.
        String url = "image";
        final TiDrawableReference imageref;
        final int gifKey;
        if (object instanceof String) {
            url = (String)object;
            imageref = TiDrawableReference.fromUrl(proxy, url);
            // The cache key is the hashCode of the drawable reference. Blobs use key 0, which the
            // code below treats as "do not cache".
            gifKey = imageref.hashCode();
            gifData = GifCache.getInstance().get(gifKey);
        } else if (object instanceof TiBlob) {
            gifData = ((TiBlob)object).getBytes();
            imageref = null;
            gifKey = 0;
            if (gifData == null || gifData.length == 0) {
                Logger.err("TouchImageViewView: set gif - empty image");
                return;
            }
        } else {
            Logger.err("TouchImageViewView: set gif - argument is not a string or blob: " + object.getClass().getSimpleName());
            return;
        }
        if (_imageView == null) {
            Logger.err("TouchImageViewView: set gif - image view is released");
            return;
        }
        final String gifSrc = url;
        Logger.dbg("TouchImageViewView: set gif" + (callback != null ? " in background: " : ": ") + url);

        // Decoding happens synchronously for cached URLs and for blobs. Only uncached URLs go
        // through the asynchronous loader.
        if (gifData != null) {
            Logger.dbg("TouchImageViewView: gif already in memory cache: " + gifSrc);
            try {
                Drawable gifImage;
                int width;
                int height;
                // Touchimageview2Module.nativeGifSupport returns false, so the GifDrawable branch
                // is the one that runs.
                if (Touchimageview2Module.nativeGifSupport()) {
                    gifImage = ImageDecoder.decodeDrawable(ImageDecoder.createSource(ByteBuffer.wrap(gifData)));

                    _imageView.setImageDrawable(gifImage);
                    width = gifImage.getIntrinsicWidth();
                    height = gifImage.getIntrinsicHeight();
                    if (gifImage instanceof AnimatedImageDrawable) {
                        ((AnimatedImageDrawable)gifImage).start();
                        if (gifKey != 0) {
                            // Re-putting cached bytes for URL keys keeps the entry in the cache.
                            // Blob data, with key 0, is never stored.
                            GifCache.getInstance().put(gifKey, gifData);
                        }
                    } else {
                        Logger.warn("TouchImageViewView: image is not a gif");
                    }
                } else {
                    // GifDrawable throws an IOException subclass on bad data, which the catch
                    // below turns into a "decoding failed" callback.
                    GifDrawable drawable = new GifDrawable(gifData);
                    gifImage = drawable;
                    _imageView.setImageDrawable(gifImage);
                    width = drawable.getIntrinsicWidth();
                    height = drawable.getIntrinsicHeight();
                    drawable.start();
                    if (gifKey != 0) {
                        GifCache.getInstance().put(gifKey, gifData);
                    }
                }
                if (callback != null && proxy != null) {
                    KrollDict evtResult = new KrollDict();
                    evtResult.put("source", proxy);
                    evtResult.put("width", width);
                    evtResult.put("height", height);
                    callback.callAsync(proxy.getKrollObject(), evtResult);
                }
            } catch (IOException e) {
                Logger.err("TouchImageViewView: load gif - failed to create gif: " + e.getMessage(), e);
                if (callback != null && proxy != null) {
                    KrollDict evtResult = new KrollDict();
                    evtResult.put("source", proxy);
                    evtResult.put("error", "decoding failed");
                    callback.callAsync(proxy.getKrollObject(), evtResult);
                }
            }
        } else {
            Logger.dbg("TouchImageViewView: load gif: " + gifSrc);

            // The listener receives the downloaded bytes. It decodes them the same way as the
            // cached path, but can also fall back to a plain bitmap.
            GifLoadManager.getInstance().load(imageref, new GifLoadListener() {
                // Copy of the cache key under which the downloaded bytes are stored after a
                // successful GifDrawable decode.
                int key = gifKey;

                @Override
                public void loadBufferFinished(int hash, byte[] data)
                {
                    // The view may have been released while the download was in flight. In that
                    // case the result is dropped without calling the callback.
                    if (_imageView == null) {
                        Logger.warn("TouchImageViewView: set gif - image view is released");
                        return;
                    }
                    byte[] buffer = data;
                    try {
                        Drawable gifImage;
                        int width;
                        int height;

                        try {
                            if (Touchimageview2Module.nativeGifSupport()) {
                                gifImage = ImageDecoder.decodeDrawable(ImageDecoder.createSource(ByteBuffer.wrap(buffer)));
                                _imageView.setImageDrawable(gifImage);
            
                                if (gifImage instanceof AnimatedImageDrawable) {
                                    ((AnimatedImageDrawable)gifImage).start();
                                } else {
                                    Logger.warn("TouchImageViewView: load gif - image is not a gif");
                                }
                                width = gifImage.getIntrinsicWidth();
                                height = gifImage.getIntrinsicHeight();
                            } else {
                                GifDrawable gifDrawable = new GifDrawable(buffer);
                                gifImage = gifDrawable;
                                _imageView.setImageDrawable(gifImage);
                                gifDrawable.start();
                                // Only the GifDrawable branch caches downloaded bytes, so a later
                                // setGif with the same URL skips the download.
                                GifCache.getInstance().put(key, buffer);
                                width = gifImage.getIntrinsicWidth();
                                height = gifImage.getIntrinsicHeight();
                            }
                            Logger.dbg("TouchImageViewView: set gif: loaded file - " + width + "x" + height);
                        } catch (GifIOException e) {
                            // Error code 103: the data is not a gif file
                            if (e.reason != null && e.reason.getErrorCode() == 103) {
                                // Maybe it's not a gif file, try to load it as a bitmap
                                Bitmap bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
                                // This IOException and any rethrown GifIOException reach the outer
                                // Throwable catch, which reports "decoding failed".
                                if (bitmap == null) {
                                    throw new IOException("Can't decode image");
                                }
                                _imageView.setImageBitmap(bitmap);
                                width = bitmap.getWidth();
                                height = bitmap.getHeight();
                                Logger.dbg("TouchImageViewView: set bitmap: loaded file - " + width + "x" + height);
                            } else {
                                // GifIOException errors other than code 103 are real decoding
                                // failures and are not retried as a bitmap.
                                throw e;
                            }
                        }
                        if (callback != null && proxy != null) {
                            KrollDict evtResult = new KrollDict();
                            evtResult.put("source", proxy);
                            evtResult.put("width", width);
                            evtResult.put("height", height);
                            callback.callAsync(proxy.getKrollObject(), evtResult);
                        }
                    } catch (Throwable e) {
                        // Catches Throwable, so runtime errors from decoding also reach the
                        // callback instead of escaping into the loader.
                        Logger.err("TouchImageViewView: load gif - failed to create gif: " + e.getMessage(), e);
                        if (callback != null && proxy != null) {
                            KrollDict evtResult = new KrollDict();
                            evtResult.put("source", proxy);
                            evtResult.put("error", "decoding failed");
                            callback.callAsync(proxy.getKrollObject(), evtResult);
                        }
                    }
                }

                // Network or read failure. The callback gets "load failed", which is distinct from
                // the "decoding failed" reported for bad data.
                @Override
                public void loadBufferFailed()
                {
                    Logger.err("TouchImageViewView: failed to load gif: " + gifSrc);
                    if (callback != null && proxy != null) {
                        KrollDict evtResult = new KrollDict();
                        evtResult.put("source", proxy);
                        evtResult.put("error", "load failed");
                        callback.callAsync(proxy.getKrollObject(), evtResult);
                    }
                }
            });
        }
    }

    /**
     * The zoom accessors below forward to the image view without checking whether it has been
     * released.
     */
    public void setMinZoomScale(float zoom)
    {
        Logger.dbg("TouchImageViewView: set min zoom: " + zoom);
        _imageView.setMinZoom(zoom);
    }
        
    public float getMinZoomScale()
    {
        return _imageView.getMinZoom();
    }
    
    public void setMaxZoomScale(float zoom)
    {
        Logger.dbg("TouchImageViewView: set max zoom: " + zoom);
        _imageView.setMaxZoom(zoom);
    }
        
    public float getMaxZoomScale()
    {
        return _imageView.getMaxZoom();
    }
    
    public void setZoomScale(float zoom)
    {
        _imageView.setZoom(zoom);
    }
    
    public float getZoomScale()
    {
        return _imageView.getCurrentZoom();
    }
    
    /**
     * Rotation is applied first because it replaces the bitmap. The min and max bounds are then
     * set before the zoom value that should fall between them.
     */
    public void setZoomParameters(float zoom, float minZoom, float maxZoom, int rot)
    {
        Logger.dbg("setZoomParameters: set zoom: " + zoom + ", min: " + minZoom + ", max: " + maxZoom + ", rotate: " + rot);
        setRotate(rot);
        _imageView.setMinZoom(minZoom);
        _imageView.setMaxZoom(maxZoom);
        _imageView.setZoom(zoom);
    }
    
    /**
     * Maps the numeric scaleType: 1 is CENTER, 2 CENTER_CROP, 3 CENTER_INSIDE, 4 FIT_XY, and any
     * other value falls back to FIT_CENTER. For example, 0 or 7 both give FIT_CENTER. The x and y
     * values are passed through unchanged as the focus point.
     */
    public void setZoomAndCenter(float zoom, float x, float y, int scaleType)
    {
        Logger.dbg("TouchImageViewView: set zoom: " + zoom + ", center at: " + x + "x" + y + ", type: " + scaleType);

        ImageView.ScaleType type = ImageView.ScaleType.FIT_CENTER;
        switch (scaleType) {
        case 1:
            type = ImageView.ScaleType.CENTER;
            break;
        case 2:
            type = ImageView.ScaleType.CENTER_CROP;
            break;
        case 3:
            type = ImageView.ScaleType.CENTER_INSIDE;
            break;
        case 4:
            type = ImageView.ScaleType.FIT_XY;
            break;
        }
        _imageView.setZoom(zoom, x, y, type);
    }
    
    /**
     * Starts or stops animation of the current drawable. Only the drawable type that matches the
     * active decoder (AnimatedImageDrawable or GifDrawable) is touched. Still bitmaps and an empty
     * view are left alone.
     */
    @SuppressWarnings("deprecation")
    public void handleStartStop(boolean start)
    {
        android.graphics.drawable.Drawable drawable = _imageView.getDrawable();
        if (drawable == null) {
            return;
        }

        if (Touchimageview2Module.nativeGifSupport()) {
            if (drawable instanceof AnimatedImageDrawable) {
                if (start) {
                    Logger.dbg("TouchImageViewView: start");
                    ((AnimatedImageDrawable)drawable).start();
                } else {
                    Logger.dbg("TouchImageViewView: stop");
                    ((AnimatedImageDrawable)drawable).stop();
                }
            }
        } else {
            if (drawable instanceof GifDrawable) {
                if (start) {
                    Logger.dbg("TouchImageViewView: start");
                    ((GifDrawable)drawable).start();
                } else {
                    Logger.dbg("TouchImageViewView: stop");
                    ((GifDrawable)drawable).stop();
                }
            }
        }
    }

    //======================================================================
    
    public class TouchImageViewImpl extends TouchImageView
    {
        /**
         * All three constructors call init so subclass setup runs the same way whichever one the
         * framework uses.
         */
        public TouchImageViewImpl(Context context) {
            super(context);
            init(context);
        }

        public TouchImageViewImpl(Context context, AttributeSet attrs) {
            super(context, attrs);
            init(context);
        }

        public TouchImageViewImpl(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            init(context);
        }

        /**
         * Hook for extra setup; currently it does nothing.
         */
        private void init(Context context) {
        }
    }
    
    //======================================================================
    
    class ImageViewWrapper extends FrameLayout
    {
        /**
         * Set when focus was re-requested after an unchanged layout, so that the next unchanged
         * layout, which the focus request may trigger, takes the plain path.
         */
        private boolean viewFocused = false;

        public ImageViewWrapper(Context context) {
            super(context);
        }
        
        /**
         * Keeps focus stable during layout. If a focused child of the image view has a TiUIView as
         * its focus listener, the listener is detached so layout does not fire Titanium focus
         * events. It is reattached afterwards. If the bounds changed, the listener is told focus
         * was lost; otherwise focus and EditText cursor position are restored.
         */
        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b)
        {
            // The plain path runs when there is no image view, or when this unchanged layout
            // follows a focus restore. It clears the flag so only one layout is skipped.
            if (_imageView == null || (_imageView != null && !changed && viewFocused)) {
                viewFocused = false;
                super.onLayout(changed, l, t, r, b);

            } else {
                View v = _imageView.findFocus();
                OnFocusChangeListener focusListener = null;
                int start = -1;
                if (v != null) {
                    // Only Titanium listeners are detached; any other listener is left on the view
                    // and not restored.
                    if ((focusListener = v.getOnFocusChangeListener()) instanceof TiUIView) {
                        if (v instanceof EditText) {
                            start = ((EditText) v).getSelectionStart();
                        }
                        v.setOnFocusChangeListener(null);
                    } else {
                        focusListener = null;
                    }
                }

                super.onLayout(changed, l, t, r, b);
                final TiViewProxy viewProxy = proxy;
                // Fires postlayout only when script code listens for it, after the children have
                // been positioned.
                if (viewProxy != null && viewProxy.hasListeners("postlayout")) {
                    viewProxy.fireEvent("postlayout", null);
                }
                
                if (focusListener != null) {
                    if (changed) {
                        v.setOnFocusChangeListener(focusListener);
                        focusListener.onFocusChange(v, false);
                    } else {
                        viewFocused = true;
                        v.requestFocus();
                        v.setOnFocusChangeListener(focusListener);
                        if (start != -1) {
                            ((EditText)v).setSelection(start);
                        }
                    }
                }
            }
        }
    }
}
