/*
 * Bridges a script-side web view object to a native EmbeddedWebviewView and moves every setter
 * onto the UI thread. Each public setter checks TiApplication.isUIThread(). Off the UI thread it
 * posts a message to _handler and blocks until the matching handle* method has run; on the UI
 * thread it calls that method directly. While no view exists, the handle* methods keep values in
 * the _init fields, and createView later applies them and clears most of them. Release goes
 * through handleRelease, which frees the native view before the base class drops its views.
 */
package com.obnora.messagelist2;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import java.util.HashMap;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.kroll.common.AsyncResult;
import org.appcelerator.kroll.common.TiMessenger;
import org.appcelerator.titanium.TiApplication;
import org.appcelerator.titanium.proxy.TiViewProxy;
import org.appcelerator.titanium.util.TiConvert;
import org.appcelerator.titanium.view.TiUIView;

public class EmbeddedWebviewProxy extends TiViewProxy {
	/**
	 * Message codes for _handler. Each maps to one handle* method in handleMessage, and any other
	 * code returns false, so it is not handled there.
	 */
	private static final int MSG_LOAD 	     = 9711;
	private static final int MSG_ZOOM_ENABLE = 9712;
	private static final int MSG_SET_ZOOM    = 9713;
	private static final int MSG_SCROLL_TO   = 9714;
	private static final int MSG_RELEASE   	 = 9715;
	private static final int MSG_EVAL_JS   	 = 9716;
	private static final int MSG_SET_BACKGROUND = 9717;
	
	/**
	 * Values given before the view exists. The boxed fields use null to mean not set, while
	 * _initColor stays 0 unless a color was given.
	 */
	private Boolean _initZoomEnable = null;
	private Integer _initZoom = null;
	private String _initUrl = null;
	private String _initPath = null;
	private String _initHtml = null;
	/**
	 * Set from the parentTable creation option and read back only through getScrollView.
	 */
	private TiViewProxy _initScrollView = null;
	private int _initColor;
	
	@Override
	public TiUIView createView(Activity activity) {
		Logger.dbg("EmbeddedWebviewProxy: createView");
				
		EmbeddedWebviewView view;
		// Creating the WebView may fail (e.g. when memory is low); report it to the app
		// as a nativeError event.
		try {
			view = new EmbeddedWebviewView(this, activity);
		} catch (Throwable t) {
			Logger.dbg("EmbeddedWebviewProxy: createView failed - " + t.getMessage());
			KrollDict props = new KrollDict();
			props.put("exception", t.getMessage());
			props.put("error", "failed to create webview");				
			TiApplication.getInstance().fireAppEvent("nativeError", props);
			// Returns null, so no view is attached, and the pending _init values are left in
			// place.
			return null;
		}
		
		// Default layout is autofill both directions
		view.getLayoutParams().autoFillsHeight = true;
		view.getLayoutParams().autoFillsWidth = true;
		
		// Pending loads are applied in the order path, url, html. Each field is cleared afterwards
		// so a later view creation does not repeat it.
		if (_initPath != null)
			view.load(_initPath, EmbeddedWebview.PATH);
		_initPath = null;
		
		if (_initUrl != null)
			view.load(_initUrl, EmbeddedWebview.URL);
		_initUrl = null;
		
		if (_initHtml != null)
			view.load(_initHtml, EmbeddedWebview.HTML);
		_initHtml = null;
		
		// Zoom enabling is applied before the zoom scale.
		if (_initZoomEnable != null)
			view.setZoomEnable(_initZoomEnable);
		
		if (_initZoom != null)
			view.setZoom(_initZoom);
		_initZoomEnable = null;
		
		// The background is always set, using 0 when no color was stored.
		view.setBackground(_initColor);
		
		return view;
	}

	@Override
	public void releaseViews() {
		// Routes the framework's release through handleRelease so the native webview is freed
		// before super.releaseViews runs. Calling super directly here would skip that step.
		handleRelease();
	}	
	
	public void release() {
		// Off the UI thread the caller blocks until _handler has run handleRelease on the main
		// looper.
		if (TiApplication.isUIThread()) {
			handleRelease();
		} else {
			TiMessenger.sendBlockingMainMessage(_handler.obtainMessage(MSG_RELEASE));
		}
	}
	
	private void handleRelease() {
		// peekView returns the existing view without creating one, so a proxy that never showed a
		// view releases nothing native.
		EmbeddedWebviewView view = (EmbeddedWebviewView)peekView();
		if (view != null) view.release();
		
		// clear property model
		super.releaseViews();
	}
	
	/**
	 * Releases in the same way as releaseViews when the activity is destroyed.
	 */
	public void onDestroy(Activity activity) {
		handleRelease();
	}
	
	/**
	 * Reads the creation options and feeds them to the same setters used at runtime, so values
	 * given before the view exists end up in the _init fields. A missing or non-view parentTable
	 * is logged as an error and leaves _initScrollView unchanged.
	 */
	public void handleCreationDict(KrollDict options) {
		super.handleCreationDict(options);
		
		Logger.dbg("EmbeddedWebviewProxy: handleCreationDict");
		
		// parentTable property
		if (options.containsKey("parentTable")) {
			Object obj = options.get("parentTable");
			if (obj instanceof TiViewProxy) {
				Logger.dbg("EmbeddedWebviewProxy: handleCreationDict - set initial parentTable");
				_initScrollView = (TiViewProxy)obj;
			} else {
				Logger.err("EmbeddedWebviewProxy: handleCreationDict - parentTable must be a view - " +  (obj == null ? "null" : obj.getClass().getName()));
			}
		} else {
			Logger.err("EmbeddedWebviewProxy: handleCreationDict - parentTable not set");
		}
			
		// url property
		if (options.containsKey("url")) {
			String url = TiConvert.toString(options, "url");
			Logger.dbg("EmbeddedWebviewProxy: handleCreationDict - set initial url: " + url);
			setUrl(url);
		}
		
		// path property
		if (options.containsKey("path")) {
			String path = TiConvert.toString(options, "path");
			Logger.dbg("EmbeddedWebviewProxy: handleCreationDict - set initial path: " + path);
			setFilePath(path);
		}
		
		// zoomEnable property
		if (options.containsKey("zoomEnable")) {
			boolean zoomEnable = TiConvert.toBoolean(options, "zoomEnable");
			Logger.dbg("EmbeddedWebviewProxy: handleCreationDict - set zoomEnable: " + zoomEnable);
			setZoomEnable(zoomEnable);
		}		
		
		// backgroundColor
		if (options.containsKey("backgroundColor")) {
			Logger.dbg("EmbeddedWebviewProxy: handleCreationDict - set backgroundColor");
			// The raw value is passed so handleSetBackgroundColor can accept either a color string
			// or a number.
			setBackgroundColor(options.get("backgroundColor"));
		}
	}
	
	public TiViewProxy getScrollView() {
		return _initScrollView;
	}

	/**
	 * Off the UI thread, the url and its type travel as a two-element array that handleMessage
	 * unpacks for MSG_LOAD.
	 */
	public void setUrl(String url) {
		if (!TiApplication.isUIThread()) {
			Object[] args = new Object[2];
			args[0] = url;
			args[1] = EmbeddedWebview.URL;
			TiMessenger.sendBlockingMainMessage(_handler.obtainMessage(MSG_LOAD), args);
		} else {
			handleLoad(url, EmbeddedWebview.URL);
		}
	}
	
	public void setFilePath(String path) {
		if (!TiApplication.isUIThread()) {
			Object[] args = new Object[2];
			args[0] = path;
			args[1] = EmbeddedWebview.PATH;
			TiMessenger.sendBlockingMainMessage(_handler.obtainMessage(MSG_LOAD), args);
		} else {
			handleLoad(path, EmbeddedWebview.PATH);
		}
	}
	
	public void setHtml(String html) {
		if (!TiApplication.isUIThread()) {
			Object[] args = new Object[2];
			args[0] = html;
			args[1] = EmbeddedWebview.HTML;
			TiMessenger.sendBlockingMainMessage(_handler.obtainMessage(MSG_LOAD), args);
		} else {
			handleLoad(html, EmbeddedWebview.HTML);
		}
	}

	/**
	 * Stores the data in the matching _init field when no view exists yet, and otherwise loads it
	 * at once; an unknown type is logged and ignored. Example: setUrl called before createView
	 * stores _initUrl, which createView then loads and clears.
	 */
	private void handleLoad(String data, int type) {
		String action;
		switch (type) {
		case EmbeddedWebview.PATH:
			action = "setFilePath";
			if (view == null) _initPath = data;
			break;
		case EmbeddedWebview.URL:
			action = "setUrl";
			if (view == null) _initUrl = data;
			break;
		case EmbeddedWebview.HTML:
			action = "setHTML";
			if (view == null) _initHtml = data;
			break;
		default:
			Logger.err("EmbeddedWebviewProxy: handleLoad - illegal type: " + type);
			return;
		}
		if (view == null) {
			Logger.dbg("EmbeddedWebviewProxy: handleLoad - " + action + ", defer until proxy creation");			
			return;
		}
		
		Logger.dbg("EmbeddedWebviewProxy: handleLoad - " + action);
		EmbeddedWebviewView webview = (EmbeddedWebviewView)view;				
		webview.load(data, type);
	}
	
	/**
	 * Takes a boxed Boolean so it can be sent as a message argument; handleMessage casts it back.
	 */
	public void setZoomEnable(Boolean zoomEnable) {
		if (!TiApplication.isUIThread()) {
			TiMessenger.sendBlockingMainMessage(_handler.obtainMessage(MSG_ZOOM_ENABLE), zoomEnable);
		} else {
			handleSetZoomEnable(zoomEnable);
		}
	}
	
	private void handleSetZoomEnable(Boolean zoomEnable) {
		// Deferred until createView, which applies the stored flag.
		if (view == null) {
			_initZoomEnable = zoomEnable;
			return;
		}

		Logger.dbg("EmbeddedWebviewProxy: setZoomEnable " + zoomEnable);
		
		EmbeddedWebviewView webview = (EmbeddedWebviewView)view;
		webview.setZoomEnable(zoomEnable);
	}
	
	public void setZoom(int percent) {
		if (!TiApplication.isUIThread()) {
			TiMessenger.sendBlockingMainMessage(_handler.obtainMessage(MSG_SET_ZOOM), Integer.valueOf(percent));
		} else {
			handleSetZoom(percent);
		}
	}
	
	private void handleSetZoom(int percent) {
		// Stored boxed so createView can tell an unset zoom (null) from a zoom of 0.
		if (view == null) {
			_initZoom = Integer.valueOf(percent);
			return;
		}
	
		Logger.dbg("EmbeddedWebviewProxy: setZoom " + percent);

		EmbeddedWebviewView webview = (EmbeddedWebviewView)view;
		webview.setZoom(percent);
	}
	
	// Background color of the Webview
	public void setBackgroundColor(Object color) {
		if (!TiApplication.isUIThread()) {
			TiMessenger.sendBlockingMainMessage(_handler.obtainMessage(MSG_SET_BACKGROUND), color);
		} else {
			handleSetBackgroundColor(color);
		}
	}
	
	private void handleSetBackgroundColor(Object color) {
		// Strings go through TiConvert.toColor and numbers through TiConvert.toInt, and any other
		// type leaves iColor at 0. A conversion exception is logged and the call ends without
		// storing or applying anything.
		int iColor = 0;
		try {
			// Convert color if needed
			if (color instanceof String) {
				iColor = TiConvert.toColor((String)color);
			} else if (color instanceof Number) {
				iColor = TiConvert.toInt(color);
			}
		} catch (Throwable t) {
			Logger.err("EmbeddedWebviewProxy: setBackgroundColor failed: " + t.getMessage(), t);
			return;
		}
		
		// Stored for createView, which passes it to the view's setBackground.
		if (view == null) {
			_initColor = iColor;
			return;
		}
	
		Logger.dbg("EmbeddedWebviewProxy: setBackgroundColor " + iColor);

		EmbeddedWebviewView webview = (EmbeddedWebviewView)view;
		webview.setBackground(iColor);
	}
	
	// support setting url, path or html with a single HashMap argument
	public void load(Object args[]) {
		// Expects a HashMap as the first argument, holding url, path or html. When several keys
		// are present, url wins over path and path over html, so {url, html} loads only the url.
		if (args == null || args.length == 0 || args[0] == null) {
			Logger.err("EmbeddedWebviewProxy: load - no arguments");
			return;
		}
		 
		if (!(args[0] instanceof HashMap)) {
			Logger.err("EmbeddedWebviewProxy: load - needs a single HashMap argument - " + args[0].getClass().getName());
			return;
		}
		
		HashMap data = (HashMap)args[0]; 
		if (data.containsKey("url")) {
			String url = TiConvert.toString(data, "url");
			Logger.dbg("EmbeddedWebviewProxy: load - url: " + url);
			setUrl(url);
		} else if (data.containsKey("path")) {
			String path = TiConvert.toString(data, "path");
			Logger.dbg("EmbeddedWebviewProxy: load - path: " + path);
			setFilePath(path);
		} else if (data.containsKey("html")) {
			Logger.dbg("EmbeddedWebviewProxy: load - html");
			setHtml(TiConvert.toString(data, "html"));
		} else {
			Logger.err("EmbeddedWebviewProxy: load - HashMap argument must contain either url or html");
		}
	}
	
	/**
	 * Carries both coordinates as a single message argument for MSG_SCROLL_TO.
	 */
	private class ScrollArgs {
		public int x;
		public int y;
	}
	
	// public proxy methods
	
	public void scrollTo(int x, int y) {
		if (!TiApplication.isUIThread()) {
			ScrollArgs args = new ScrollArgs();
			args.x = x;
			args.y = y;
			TiMessenger.sendBlockingMainMessage(_handler.obtainMessage(MSG_SCROLL_TO), args);
		} else {
			handleScrollTo(x, y);
		}
	}
	
	private void handleScrollTo(int x, int y) {
		// Scroll requests made before the view exists are dropped, not deferred.
		if (view == null) return;
		
		Logger.dbg("EmbeddedWebviewProxy: scrollTo " + x + "x" + y);
		EmbeddedWebviewView webview = (EmbeddedWebviewView)view;
		webview.scrollTo(x, y);
	}
	
	public void evalJS(String script) {
		if (!TiApplication.isUIThread()) {
			TiMessenger.sendBlockingMainMessage(_handler.obtainMessage(MSG_EVAL_JS), script);
		} else {
			handleEvalJs(script);
		}
	}
	
	private void handleEvalJs(String script) {
		// As with scrolling, scripts sent before the view exists are dropped.
		if (view == null) return;

		// Sending JS scripts we know we want to execute to
		// JavaScript
		EmbeddedWebviewView webview = (EmbeddedWebviewView)view;
		webview.evalJS(script);
	}
	
	/**
	 * Runs on the main messenger's looper. msg.obj is the AsyncResult created by
	 * sendBlockingMainMessage, and setting its result, either null or the caught
	 * IllegalStateException, releases the blocked caller.
	 */
	private final Handler _handler = new Handler(TiMessenger.getMainMessenger().getLooper(), new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			AsyncResult result = (AsyncResult)msg.obj;
			// A missing AsyncResult is logged, and the message is still reported as handled.
			if (result == null) {
				Logger.err("EmbeddedWebviewProxy: handleMessage - null argument, action=" + msg.what);
				return true;
			}
			
			Object arg = result.getArg();
			switch (msg.what) {
			case MSG_RELEASE:
				try {
					handleRelease();
					result.setResult(null);
				} catch (IllegalStateException e) {
					result.setResult(e);
				}
				return true;
			case MSG_ZOOM_ENABLE:
				try {
					handleSetZoomEnable((Boolean)arg);
					result.setResult(null);
				} catch (IllegalStateException e) {
					result.setResult(e);
				}
				return true;
			case MSG_SET_ZOOM:
				try {
					handleSetZoom(((Integer)arg).intValue());
					result.setResult(null);
				} catch (IllegalStateException e) {
					result.setResult(e);
				}
				return true;				
			case MSG_LOAD:
				try {
					// Unpacks the two-element array built by setUrl, setFilePath or setHtml: the
					// data string first, then the type.
					Object[] args = (Object[])arg;
					handleLoad((String)args[0], ((Integer)args[1]).intValue());
					result.setResult(null);
				} catch (IllegalStateException e) {
					result.setResult(e);
				}
				return true;
			case MSG_SCROLL_TO:
				try {
					ScrollArgs args = (ScrollArgs)arg;
					handleScrollTo(args.x, args.y);
					result.setResult(null);
				} catch (IllegalStateException e) {
					result.setResult(e);
				}
				return true;
			case MSG_EVAL_JS:
				try {
					handleEvalJs((String)arg);
					result.setResult(null);
				} catch (IllegalStateException e) {
					result.setResult(e);
				}
				return true;
			case MSG_SET_BACKGROUND:
				try {
					handleSetBackgroundColor(arg);
					result.setResult(null);
				} catch (IllegalStateException e) {
					result.setResult(e);
				}
				return true;
			default:
				// Unknown codes return false, so the message is not treated as handled here.
				return false;
			}
		}
	});			

}
