/*
 * Titanium view proxy for an image cropper that holds an image, a rotation and a square-crop flag.
 * Values given at creation or set before the view exists are kept in the _init fields and
 * _isFixed, and createView applies them when it builds the ImageCropperView. Once the view exists,
 * the setters, getImage and getImageSize run their handle method directly on the UI thread or,
 * from another thread, post a coded message to a main-looper Handler and block until it finishes.
 * The cropped image is returned as a blob, with one retry after freeing memory.
 */
package com.obnora.touchimageview2;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.kroll.common.AsyncResult;
import org.appcelerator.kroll.common.TiMessenger;
import org.appcelerator.titanium.TiApplication;
import org.appcelerator.titanium.TiBlob;
import org.appcelerator.titanium.proxy.TiViewProxy;
import org.appcelerator.titanium.view.TiUIView;

public class ImageCropperProxy extends TiViewProxy
{
	/**
	 * Message codes dispatched by the handler below; each maps to one handle method.
	 */
	private static final int SET_IMAGE = 7030;
	private static final int GET_IMAGE = 7031;
	private static final int SET_ROTATE = 7032;
	private static final int SET_SQUARE = 7033;
	private static final int GET_IMAGE_SIZE = 7034;

	private ImageCropperView _view;
	
	private int _initRotate = 0;
	private boolean _isFixed = false;
	/**
	 * Pending state applied by createViewImpl; handleCreationDict and the setters write these
	 * while _view is null.
	 */
	private Object _initImage = null;

	//------------------------------------------------
	// {{ Proxy methods

	@Override
	public TiUIView createView(Activity activity)
	{
		TiUIView view;
		// if creation fails, free memory and retry once
		try {
			view = createViewImpl(activity);

		} catch (final Throwable e) {
			// Frees memory and tries once more; a second failure propagates to the caller.
			TiApplication.freeMemory(false);
			view = createViewImpl(activity);
		}

		return view;
	}

	private TiUIView createViewImpl(Activity activity)
	{
		_view = new ImageCropperView(this, activity);
		_view.getLayoutParams().autoFillsHeight = true;
		_view.getLayoutParams().autoFillsWidth = true;

		if (_initImage != null) _view.setImage(_initImage);
		if (_initRotate != 0) Logger.dbg("ImageCropperProxy: initialize rotation: " + _initRotate);
		if (_isFixed) _view.setFixedAspectRatio(_isFixed);
		// rotateImage runs even for 0, so the view is always given the starting rotation.
		_view.rotateImage(_initRotate);

		return _view;
	}

	@Override
	public void handleCreationDict(KrollDict options)
	{
		super.handleCreationDict(options);

        // Only keys present in the dict overwrite the defaults of no image, 0 degrees and not
        // square.
        if (options.containsKey("image")) _initImage = options.get("image");
        if (options.containsKey("rotate")) _initRotate = options.getInt("rotate");
        if (options.containsKey("square")) _isFixed = options.getBoolean("square");
	}

	// }}}
	//------------------------------------------------
	// {{ API Methods
	
    public void setImage(Object image)
    {
        if (_view != null) {
            if (!TiApplication.isUIThread()) {
                Message message = getMainHandler().obtainMessage(SET_IMAGE);
                // Blocks the calling thread until the handler has run handleSetImage on the main
                // thread.
                TiMessenger.sendBlockingMainMessage(message, image);
    
            } else {
                handleSetImage(image);
            }
        } else {
            _initImage = image;
        }
    }
    
    private void handleSetImage(Object image)
    {
        if (_view != null) {
            _view.setImage(image);
        }
    }

    public TiBlob getImage()
    {
        // Returns null when no view exists, since there is nothing to crop yet.
        if (_view == null) return null;
        
        if (!TiApplication.isUIThread()) {
            return (TiBlob) TiMessenger.sendBlockingMainMessage( getMainHandler().obtainMessage(GET_IMAGE));

        } else {
            return handleGetImage();
        }
    }

    private TiBlob handleGetImage()
    {
        if (_view == null) return null;
        
        // try to create full image:
        // 1st attempt - with current memory state
        // 2nd attempt: free memory and then retry
        Bitmap bmRet = null;
        try {
            
            // If getCroppedBitmap throws, bmRet is still null and the catch crops again after
            // freeing memory; if blobFromImage throws instead, bmRet is already set and the catch
            // reuses that bitmap for a second blob attempt. A null crop without an exception falls
            // through to return null.
            bmRet = _view.getCroppedBitmap();
            if (bmRet != null) return TiBlob.blobFromImage(bmRet);

        } catch (final Throwable e) {
            TiApplication.freeMemory(false);

            // crop again only if 1st attempt produced no bitmap
            if (bmRet == null) bmRet = _view.getCroppedBitmap();
            
            if (bmRet != null) return TiBlob.blobFromImage(bmRet);
        }
        
        return null;
    }
    
    /**
     * Measures by running a full crop on the main thread; with no view or a null crop it reports
     * width and height 0.
     */
    public KrollDict getImageSize()
    {
        if (!TiApplication.isUIThread()) {
            
            return (KrollDict) TiMessenger.sendBlockingMainMessage( getMainHandler().obtainMessage(GET_IMAGE_SIZE));

        } else {
            return handleGetImageSize();
        }
    }

    private KrollDict handleGetImageSize()
    {
        Bitmap bmRet = null;
        if (_view != null) {
            bmRet = _view.getCroppedBitmap();
        }
        
        KrollDict dict = new KrollDict();
        if (bmRet != null) {
            dict.put("width", bmRet.getWidth());
            dict.put("height", bmRet.getHeight());
        } else {
            dict.put("width", 0);
            dict.put("height", 0);
        }
        
        return dict;
    }
    
    public int getRotate()
    {
        // Before the view exists this reports the pending rotation.
        if (_view == null) return _initRotate;
        
        return _view.getRotation();
    }
    
    public void setRotate(int degrees)
    {
        if (_view != null) {
            if (!TiApplication.isUIThread()) {
                Message message = getMainHandler().obtainMessage(SET_ROTATE);
                TiMessenger.sendBlockingMainMessage(message, degrees);
    
            } else {
                handleRotate(degrees);
            }
        } else {
            // Before the view exists the rotation is only stored, and getRotate returns it.
            _initRotate = degrees;
        }
    }
    
    private void handleRotate(int degrees)
    {
        if (_view != null) {
            _view.rotateImage(degrees);
        }
    }
    
    public void setSquare(boolean square)
    {
        if (_view != null) {
            if (!TiApplication.isUIThread()) {
                Message message = getMainHandler().obtainMessage(SET_SQUARE);
                TiMessenger.sendBlockingMainMessage(message, square);
    
            } else {
                handleSetSquare(square);
            }
        } else {
            _isFixed = square;
        }
    }

    private void handleSetSquare(boolean square)
    {
        if (_view != null) {
            _view.setFixedAspectRatio(square);
        }
    }

    // }}}
	//------------------------------------------------
	// {{ Process methods calls on main thread

	private final Handler handler = new Handler(TiMessenger.getMainMessenger().getLooper(), new Handler.Callback() 
	{
		@Override
		public boolean handleMessage(Message msg) 
		{
		    // Each message carries an AsyncResult whose setResult completes the blocked
		    // sendBlockingMainMessage call; the setters pass null.
		    final AsyncResult result = (AsyncResult) msg.obj;
		    
        	switch (msg.what) {
                case GET_IMAGE: {
                    result.setResult(handleGetImage());
                    return true;
                }
                case GET_IMAGE_SIZE: {
                    result.setResult(handleGetImageSize());
                    return true;
                }
                case SET_IMAGE: {
                    handleSetImage(result.getArg());
                    result.setResult(null);
                    return true;
                }
                case SET_ROTATE: {
                    // The boxed Integer and Boolean args unbox into the handle methods' primitive
                    // parameters.
                    handleRotate((Integer)result.getArg());
                    result.setResult(null);
                    return true;
                }
                case SET_SQUARE: {
                    handleSetSquare((Boolean)result.getArg());
                    result.setResult(null);
                    return true;
                }
			}
			
			// Unknown codes return false so the message is left unhandled.
			return false;
		}
    });
	
    private Handler getMainHandler()
    {
        return handler;
    }

    // }}}
	//------------------------------------------------
}
