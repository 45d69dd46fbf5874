/*
 * Builds the native view behind the proxy: a transparent FrameLayout holding an EmbeddedWebview
 * that fills it and a small centred progress spinner that starts hidden. The proxy calls the
 * public methods on the UI thread, and each one forwards to the webview. release empties the
 * layout and frees the webview, after which both fields are null.
 */
package com.obnora.messagelist2;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import org.appcelerator.titanium.TiApplication;
import org.appcelerator.titanium.proxy.TiViewProxy;
import org.appcelerator.titanium.view.TiUIView;

public class EmbeddedWebviewView extends TiUIView {
	private EmbeddedWebview _webview;
	private EmbeddedWebviewWrapper _wrapper;
	
    public EmbeddedWebviewView(TiViewProxy proxy, Activity activity) {
    	super(proxy);
    	
    	// Wrapper holding the webview and its progress indicator
    	_wrapper = new EmbeddedWebviewWrapper(activity);
    	
    	// Not focusable
        _wrapper.setFocusable(false);
        _wrapper.setFocusableInTouchMode(false);
  	    
        // Create view
        try {
        	_webview = new EmbeddedWebview(activity);
        } catch (OutOfMemoryError e) {
        	TiApplication.freeMemory(true);
        	try {
        		Logger.warn("EmbeddedWebviewView: out of memory creating the web view - try again");
        		_webview = new EmbeddedWebview(activity);
        	} catch (OutOfMemoryError e2) {
        		Logger.err("EmbeddedWebviewView: out of memory creating the web view", e2);
        		return;
        	}
        }
        
        // Initialize
        _webview.init(proxy, null, null);
    	_webview.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        
        int id = TiUIView.getUniqueId();
        // Combines the framework's unique id with a fixed mask before assigning it to the webview.
        id |= 0x1700000;
        Logger.dbg("EmbeddedWebviewView: created, unique id set to: " + id);
        _webview.setId(id);
		
		_wrapper.addView(_webview);		
		
        ProgressBar progress = new ProgressBar(activity, null, android.R.attr.progressBarStyleSmall);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        _wrapper.addView(progress, params);
        // The spinner starts hidden and is handed to the webview in the Tag set below.
        progress.setVisibility(View.GONE);				

        _webview.setTag(new EmbeddedWebview.Tag(0, progress, null));
		
		setNativeView(_wrapper);
    }
	
	// Called from the proxy when its views are released
	public void release() {
		// Children are removed before the webview is released, and both fields are set to null so
		// a second call does nothing.
		if (_wrapper != null) {
			_wrapper.removeAllViews();
			_wrapper = null;
		}
		
		if (_webview != null) {		
			_webview.release();
			_webview = null;
		}
	}

	// Load a page (type: EmbeddedWebview.URL, PATH or HTML)
	public void load(String value, int type) {
		// URL, PATH and HTML all reach the same webview load call with 0 as its second argument;
		// any other type is only logged.
		if (type == EmbeddedWebview.URL || type == EmbeddedWebview.PATH) {
			_webview.load(value, 0, type);
		} else if (type == EmbeddedWebview.HTML) {
			_webview.load(value, 0, type);
		} else {
			Logger.err("EmbeddedWebviewView: load - illegal type: " + type);
		}
	}
	
	// Turn on/off zooming
	public void setZoomEnable(boolean zoomEnable) {
		_webview.enableZoom(zoomEnable, null);
	}
	
	// Set the zoom scale (100% = 1.00 = full size)
	public void setZoom(int percent) {
		// The integer percent becomes a float scale, so 150 gives 1.5f and 50 gives 0.5f.
		float zoomScale = percent / 100.0f;
		_webview.setZoomScale(zoomScale);
	}
	
	// Scroll the webview
	public void scrollTo(int x, int y) {
		_webview.scrollTo(x, y);
	}
	
	// Send JavaScript to the webview
	public void evalJS(String js) {
		_webview.evalJS(js);
	}
	
	// Set background color
	public void setBackground(int iColor) {
		_webview.setBackground(iColor);
	}
	
	// Wrapper layout around the webview
	static class EmbeddedWebviewWrapper extends FrameLayout {
		
		public EmbeddedWebviewWrapper(Context context) {
			super(context);
			
			// Transparent by default
			setBackgroundColor(Color.TRANSPARENT);
		}
	}
	
}
