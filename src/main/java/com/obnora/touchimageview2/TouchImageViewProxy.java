/*
 * Exposes a zoomable, rotatable image view to Titanium JavaScript: createView builds a
 * TouchImageViewView, and the proxy forwards image, zoom, rotation, blob, size and start/stop
 * calls to it. Settings that arrive before the view exists are kept in the _init fields and
 * applied once in createView. A call made off the UI thread is packed into a Message and sent
 * blocking to a Handler on the main looper, whose callback runs the matching private handle
 * method; a call already on the UI thread runs that method directly. The zoom and rotation getters
 * read the view on the calling thread without this hop.
 */
package com.obnora.touchimageview2;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.kroll.KrollFunction;
import org.appcelerator.kroll.common.AsyncResult;
import org.appcelerator.kroll.common.TiMessenger;
import org.appcelerator.titanium.TiApplication;
import org.appcelerator.titanium.TiBlob;
import org.appcelerator.titanium.proxy.TiViewProxy;
import org.appcelerator.titanium.view.TiUIView;

public class TouchImageViewProxy extends TiViewProxy {

    /**
     * Message codes for the main-thread handler; each selects one case of its switch, so the
     * values only need to be distinct from one another.
     */
    private static final int SET_IMAGE = 7010;
    private static final int SET_MIN_ZOOM = 7011;
    private static final int SET_MAX_ZOOM = 7012;
    private static final int SET_ZOOM = 7013;
    private static final int SET_ZOOM_AND_CENTER = 7014;
    private static final int SET_ZOOM_PARAMETERS = 7015;
    private static final int SET_ROTATE = 7016;

    private static final int MSG_KILL = 7017;
    private static final int MSG_TO_BLOB = 7018;
    private static final int MSG_GET_IMAGE_SIZE = 7019;
    private static final int MSG_START = 7020;
    private static final int MSG_STOP = 7021;

    /**
     * Settings received before createView. The zoom defaults of 1 and rotation 0 are exactly what
     * createView applies when nothing was set.
     */
    private double _initMaxZoom   = 1D;
    private double _initMinZoom   = 1D;
    private double _initZoom      = 1D;
    private int    _initRotate    = 0;
    /**
     * Pending image or gif request; createView consumes it and resets it to null so it is applied
     * to the view only once.
     */
    private SetImageParameters _initImage = null;
    private TouchImageViewView _view;

    /**
     * Bound to the main messenger's looper, so every handle method dispatched here runs on the UI
     * thread. The sending thread waits in sendBlockingMainMessage until setResult is called on the
     * AsyncResult, which is why every case calls it, passing null when there is nothing to return.
     */
    private final Handler _handler = new Handler(TiMessenger.getMainMessenger().getLooper(), new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            AsyncResult result = (AsyncResult)msg.obj;
            // Without an AsyncResult there is no argument to cast and no waiter to release, so the
            // message is logged and consumed.
            if (result == null) {
                Logger.err("TouchImageViewProxy: handleMessage - null argument, action=" + msg.what);
                return true;
            }

            switch(msg.what) {
                case SET_IMAGE: {
                    SetImageParameters arg = (SetImageParameters)result.getArg();
                    handleSetImage(arg.arg, arg.callback, arg.isGif);
                    result.setResult(null);
                    return true;
                }

                case SET_MIN_ZOOM: {
                    // The argument arrives boxed (setMinZoomScale wraps it in a Double), so the
                    // cast unboxes it back to a primitive.
                    handleSetMinZoomScale((double)result.getArg());
                    result.setResult(null);
                    return true;
                }

                case SET_MAX_ZOOM: {
                    handleSetMaxZoomScale((double)result.getArg());
                    result.setResult(null);
                    return true;
                }

                case SET_ZOOM: {
                    handleSetZoomScale((double)result.getArg());
                    result.setResult(null);
                    return true;
                }

                case SET_ZOOM_AND_CENTER: {
                    // The array order is fixed by setZoomAndCenter: zoom, two center values,
                    // scale type. Index 3 is an Integer, so an int must be boxed there.
                    Object[] arg = (Object[])result.getArg();
                    handleSetZoomAndCenter((double)arg[0], (double)arg[1], (double)arg[2], (int)arg[3]);
                    result.setResult(null);
                    return true;
                }

                case SET_ZOOM_PARAMETERS: {
                    Object[] arg = (Object[])result.getArg();
                    // Same layout that setZoomAndRotate builds: zoom, min, max, then the Integer
                    // rotation.
                    handleSetZoomParameters((double)arg[0], (double)arg[1], (double)arg[2], (int)arg[3]);
                    result.setResult(null);
                    return true;
                }

                case SET_ROTATE: {
                    handleRotate((int)result.getArg());
                    result.setResult(null);
                    return true;
                }

                case MSG_KILL: {
                    if (_view != null)
                        _view.kill();
                    result.setResult(null);
                    return true;
                }

                case MSG_TO_BLOB: {
                    result.setResult(handleToBlob());
                    return true;
                }

                case MSG_GET_IMAGE_SIZE: {
                    result.setResult(handleGetImageSize());
                    return true;
                }

                case MSG_START: {
                    handleStartStop(true);
                    result.setResult(null);
                    return true;
                }

                case MSG_STOP: {
                    handleStartStop(false);
                    result.setResult(null);
                    return true;
                }
            }

            // Codes not listed above are reported as not handled.
            return false;
        }
    });

    public TiUIView createView(Activity activity) {
        _view = new TouchImageViewView(this, activity);
        _view.getLayoutParams().autoFillsHeight = true;
        _view.getLayoutParams().autoFillsWidth = true;
        // A pending request is routed by its isGif flag, the same way handleSetImage routes live
        // requests.
        if (_initImage != null) {
            Logger.dbg("TouchImageViewProxy: createView - initialize " + ((_initImage.isGif) ? "gif: " : "image: ") + _initImage.arg);
            if (_initImage.isGif)
                _view.setGif(_initImage.arg, _initImage.callback);
            else
                _view.setImage(_initImage.arg, _initImage.callback);
            // Only the image is cleared; the zoom and rotation fields keep their values, so a
            // second createView applies them again.
            _initImage = null;
        } 
        if (_initMinZoom != 1D || _initMaxZoom != 1D || _initZoom != 1D)
            Logger.dbg("TouchImageViewProxy: initialize zoom level: " + _initZoom + ", min: " + _initMinZoom + ", max: " + _initMaxZoom);
        // Min, max and zoom are always pushed, even at their default of 1, whereas rotation is
        // pushed only when nonzero.
        _view.setMinZoomScale((float)_initMinZoom);
        _view.setMaxZoomScale((float)_initMaxZoom);
        _view.setZoomScale((float)_initZoom);
        if (_initRotate != 0)
            _view.setRotate(_initRotate);

        return _view;
    }

    /**
     * When both keys are present, image wins over gif. imageCallback is attached only if one of
     * them was given, since _initImage is otherwise still null.
     */
    public void handleCreationDict(KrollDict options) {
        super.handleCreationDict(options);
        if (options.containsKey("image")) {
            _initImage = new SetImageParameters(options.get("image"), null, false);
            Logger.dbg("TouchImageViewProxy: handleCreationDict - initialize image " + _initImage.arg);
        } else if (options.containsKey("gif")) {
            _initImage = new SetImageParameters(options.get("gif"), null, true);
            Logger.dbg("TouchImageViewProxy: handleCreationDict - initialize gif " + _initImage.arg);
        }
        if (_initImage != null && options.containsKey("imageCallback"))
            _initImage.callback = (KrollFunction)options.get("imageCallback");
        if (options.containsKey("minZoomScale"))
            _initMinZoom = options.getDouble("minZoomScale");
        if (options.containsKey("maxZoomScale"))
            _initMaxZoom = options.getDouble("maxZoomScale");
        if (options.containsKey("zoomScale"))
            _initZoom = options.getDouble("zoomScale");
        if (options.containsKey("rotate"))
            _initRotate = options.getInt("rotate");
    }

    /**
     * The message is sent even when no view exists; the handler case repeats the null check before
     * killing.
     */
    public void kill() {
        if (!TiApplication.isUIThread()) {
            TiMessenger.sendBlockingMainMessage(_handler.obtainMessage(MSG_KILL));
        } else {
            if (_view != null)
                _view.kill();
        }
    }
    
    public void setImage(Object arg) {
        setImageBackground(arg, null, false);
    }

    public void setGif(Object arg) {
        setImageBackground(arg, null, true);
    }

    /**
     * Despite the name, this goes through setImageBackground with no callback.
     */
    public void setImageForeground(Object arg, Boolean isGif) {
        setImageBackground(arg, null, isGif);
    }

    public void setGifBackground(Object arg, KrollFunction callback) {
        setImageBackground(arg, callback, true);
    }

    /**
     * A null isGif counts as false. Before the view exists the request is only stored, replacing
     * any earlier pending image, and createView applies it later.
     */
    public void setImageBackground(Object arg, KrollFunction callback, Boolean isGif) {
        boolean gif = false;
        if (isGif != null && isGif.booleanValue())
            gif = true;
        if (_view != null) {
            if (!TiApplication.isUIThread()) {
                SetImageParameters action = new SetImageParameters(arg, callback, gif);
                TiMessenger.sendBlockingMainMessage(_handler.obtainMessage(SET_IMAGE), action);
            } else {
                handleSetImage(arg, callback, gif);
            }
        } else {
            _initImage = new SetImageParameters(arg, callback, gif);
        }
    }

    private void handleSetImage(Object arg, KrollFunction callback, boolean isGif) {
        if (_view != null) {
            if (isGif)
                _view.setGif(arg, callback);
            else
                _view.setImage(arg, callback);
        }
    }

    public TiBlob toBlob() {
        if (!TiApplication.isUIThread())
            return (TiBlob)TiMessenger.sendBlockingMainMessage(_handler.obtainMessage(MSG_TO_BLOB));
        else
            return handleToBlob();
    }

    /**
     * Returns null both when there is no view and when the view has no bitmap.
     */
    private TiBlob handleToBlob() {
        if (_view == null)
            return null;

        Bitmap bitmap = _view.getBitmap();
        return (bitmap != null) ? TiBlob.blobFromImage(bitmap) : null;
    }

    public KrollDict getImageSize() {
        if (!TiApplication.isUIThread())
            return (KrollDict)TiMessenger.sendBlockingMainMessage(_handler.obtainMessage(MSG_GET_IMAGE_SIZE));
        else
            return handleGetImageSize();
    }

    /**
     * Both keys are always present; with no view or no bitmap they are 0, so callers never see a
     * missing key.
     */
    private KrollDict handleGetImageSize() {
        Bitmap bitmap = (_view != null) ? _view.getBitmap() : null;
        KrollDict res = new KrollDict();
        if (bitmap != null) {
            res.put("width", bitmap.getWidth());
            res.put("height", bitmap.getHeight());
        } else {
            res.put("width", 0);
            res.put("height", 0);
        }
        return res;
    }

    /**
     * Reads the view directly on the calling thread. Before createView this returns 0, not
     * _initMinZoom: a creation dict with minZoomScale 0.5 still yields 0 here until the view
     * exists.
     */
    public double getMinZoomScale() {
        double min = 0D;
        if (_view != null)
            min = (double)_view.getMinZoomScale();
        Logger.dbg("TouchImageViewProxy: getMinZoomScale: " + min);
        return min;
    }

    /**
     * With no view the value is only stored, without any check against the max or current zoom.
     */
    public void setMinZoomScale(double arg) {
        if (_view != null) {
            if (!TiApplication.isUIThread()) {
                TiMessenger.sendBlockingMainMessage(_handler.obtainMessage(SET_MIN_ZOOM), new Double(arg));
            } else {
                handleSetMinZoomScale(arg);
            }
        } else {
            _initMinZoom = arg;
        }
    }

    /**
     * The double is narrowed to float for the view.
     */
    private void handleSetMinZoomScale(double arg) {
        if (_view != null)
            _view.setMinZoomScale((float)arg);
    }

    /**
     * Same behaviour as getMinZoomScale: read on the calling thread, 0 when no view exists.
     */
    public double getMaxZoomScale() {
        double max = 0D;
        if (_view != null)
            max = (double)_view.getMaxZoomScale();
        Logger.dbg("TouchImageViewProxy: getMaxZoomScale: " + max);
        return max;
    }

    public void setMaxZoomScale(double arg) {
        if (_view != null) {
            if (!TiApplication.isUIThread()) {
                TiMessenger.sendBlockingMainMessage(_handler.obtainMessage(SET_MAX_ZOOM), new Double(arg));
            } else {
                handleSetMaxZoomScale(arg);
            }
        } else {
            _initMaxZoom = arg;
        }
    }

    private void handleSetMaxZoomScale(double arg) {
        if (_view != null)
            _view.setMaxZoomScale((float)arg);
    }

    /**
     * Returns 0 before createView, even if a zoomScale was supplied at creation.
     */
    public double getZoomScale() {
        double zoom = 0D;
        if (_view != null)
            zoom = (double)_view.getZoomScale();
        Logger.dbg("TouchImageViewProxy: getZoomScale: " + zoom);
        return zoom;
    }

    public void setZoomScale(double arg) {
        if (_view != null) {
            if (!TiApplication.isUIThread()) {
                TiMessenger.sendBlockingMainMessage(_handler.obtainMessage(SET_ZOOM), new Double(arg));
            } else {
                handleSetZoomScale(arg);
            }
        } else {
            _initZoom = arg;
        }
    }

    private void handleSetZoomScale(double arg) {
        if (_view != null)
            _view.setZoomScale((float)arg);
    }

    /**
     * Before the view exists all four values are stored unchecked; createView later applies them
     * one by one, not through handleSetZoomParameters, so its range checks do not run for them.
     */
    public void setZoomAndRotate(double arg, double min, double max, int rotate) {
        if (_view != null) {
            if (!TiApplication.isUIThread()) {
                Object[] action = new Object[] {arg, min, max, rotate};
                TiMessenger.sendBlockingMainMessage(_handler.obtainMessage(SET_ZOOM_PARAMETERS), action);
            } else {
                handleSetZoomParameters(arg, min, max, rotate);
            }
        } else {
            _initZoom = arg;
            _initMinZoom = min;
            _initMaxZoom = max;
            _initRotate = rotate;
        }
    }

    /**
     * Requires min <= max and min <= arg <= max, otherwise logs and leaves the view untouched.
     * Example: arg 3, min 1, max 2 passes the first test, fails the third, and returns. The checks
     * come before the view test, so bad input is logged even with no view.
     */
    private void handleSetZoomParameters(double arg, double min, double max, int rotate) {
        if (min > max) {
            Logger.err("TouchImageViewProxy: handleSetZoomParameters: min greater than max - scale=" + arg + ", min=" + min + ", max=" + max);
            return; // Error
        }
        if (arg < min) {
            Logger.err("TouchImageViewProxy: handleSetZoomParameters: scale smaller than minimum - scale=" + arg + ", min=" + min + ", max=" + max);
            return; // Error
        }
        if (arg > max) {
            Logger.err("TouchImageViewProxy: handleSetZoomParameters: scale greater than max - scale=" + arg + ", min=" + min + ", max=" + max);
            return; // Error
        }
        if (_view != null) {
            Logger.dbg("TouchImageViewProxy: handleSetZoomParameters: scale=" + arg + ", min=" + min + ", max=" + max + ", rotate=" + rotate);
            _view.setZoomParameters((float)arg, (float)min, (float)max, rotate);
        }
    }

    /**
     * Before the view exists only the zoom is kept; the center and scale type are not stored, so
     * createView applies a plain zoom.
     */
    public void setZoomAndCenter(double arg, double centerX, double centerY, int scaleType) {
        if (_view != null) {
            if (!TiApplication.isUIThread()) {
                Object[] action = new Object[] {arg, centerX, centerY, scaleType};
                TiMessenger.sendBlockingMainMessage(_handler.obtainMessage(SET_ZOOM_AND_CENTER), action);
            } else {
                handleSetZoomAndCenter(arg, centerX, centerY, scaleType);
            }
        } else {
            _initZoom = arg;
        }
    }

    private void handleSetZoomAndCenter(double arg, double centerX, double centerY, int scaleType) {
        if (_view != null)
            _view.setZoomAndCenter((float)arg, (float)centerX, (float)centerY, scaleType);
    }

    /**
     * Unlike the zoom getters, this falls back to the stored rotation when no view exists.
     */
    public int getRotate() {
        if (_view != null)
            return _view.getRotate();
        return _initRotate;
    }

    /**
     * With no view the rotation is only stored; createView applies it if it is nonzero.
     */
    public void setRotate(int rotate) {
        if (_view != null) {
            if (!TiApplication.isUIThread()) {
                TiMessenger.sendBlockingMainMessage(_handler.obtainMessage(SET_ROTATE), new Integer(rotate));
            } else {
                handleRotate(rotate);
            }
        } else {
            _initRotate = rotate;
        }
    }

    private void handleRotate(int rotate) {
        if (_view != null)
            _view.setRotate(rotate);
    }

    /**
     * Start and stop have no stored fallback: a call made before the view exists reaches
     * handleStartStop and does nothing.
     */
    public void start() {
        if (!TiApplication.isUIThread()) {
            TiMessenger.sendBlockingMainMessage(_handler.obtainMessage(MSG_START));
        } else {
            handleStartStop(true);
        }
    }

    public void stop() {
        if (!TiApplication.isUIThread()) {
            TiMessenger.sendBlockingMainMessage(_handler.obtainMessage(MSG_STOP));
        } else {
            handleStartStop(false);
        }
    }

    private void handleStartStop(boolean start) {
        if (_view != null)
            _view.handleStartStop(start);
    }

    /**
     * Non-static inner class carrying one image request, either pending or crossing to the UI
     * thread. The callback is a public mutable field because handleCreationDict assigns it after
     * construction.
     */
    class SetImageParameters {
        public Object arg;
        public KrollFunction callback;
        public boolean isGif;

        public SetImageParameters(Object arg, KrollFunction callback, boolean isGif) {
            this.arg = arg;
            this.callback = callback;
            this.isGif = isGif;
        }
    }
}
