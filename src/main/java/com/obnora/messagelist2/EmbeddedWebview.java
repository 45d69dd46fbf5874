/*
 * Hosts web content inside a Titanium view: it loads a URL, a file or an HTML string, fits the
 * page width to its parent, and sets its own height and the parent's height to match the content.
 * The page reports its size through the "__hopJsNative" bridge, and resizeToContentHeight then
 * scales and resizes the view on the UI thread. A delayed check re-measures the page once the
 * quick resizes stop. Page, title, error and navigation callbacks become proxy events that are
 * tagged with the row position and id from the view's Tag. init must run before the rest, because
 * it creates the main-thread handler and installs the callbacks. release detaches all of them
 * again.
 */
package com.obnora.messagelist2;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.accessibility.AccessibilityEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.appcelerator.titanium.TiApplication;
import org.appcelerator.titanium.TiDimension;
import org.appcelerator.titanium.proxy.TiViewProxy;
import org.appcelerator.titanium.view.TiUIView;
import org.json.JSONException;
import org.json.JSONObject;

public class EmbeddedWebview extends WebView
{
	public static final int URL  = 1;
	public static final int PATH = 2;
	public static final int HTML = 3;

	/** view that wraps the EmbeddedWebview */
	private TiViewProxy _proxy = null;
	/** parent of the EmbeddedWebview instance, its height is adjusted to the content */
	private ViewGroup _parent = null;
	/** the scroll view that contains the _parent view */
	private View _scrollView = null;
	/**
	 * Content passed to the last load (a URL, a file path or the HTML itself); an empty string
	 * means nothing is loaded, and the JavaScript injections are skipped in that case.
	 */
	private String _currentUrl  = "";
	/**
	 * True from load until progress 100, onPageFinished or an error; while it is set,
	 * shouldOverrideUrlLoading lets the WebView follow redirects itself.
	 */
	private boolean _isLoading  = false;
	/**
	 * Gates the width updates sent by the layout listener, because the page script is not
	 * available before the page loads.
	 */
	private boolean _isPageLoaded  = false;
	/**
	 * Set once the first resize has been applied after loading; handleScaleChange resizes only
	 * after that, and the final delayed refresh depends on it.
	 */
	private boolean _isLoadComplete  = false;
	/**
	 * Set by onReceivedError and cleared by load and clear; while set, link navigation is not
	 * handed to the proxy.
	 */
	private boolean _hadError = false;
	private boolean _zoomEnabled = true;
	/**
	 * Last scale reported by onScaleChanged, -1 until the first report; setZoomScale divides by
	 * it, and onTouchEvent emulates a scale change while it is still not positive.
	 */
	private float _webviewScaleOnChange = -1;
	/**
	 * Scale last seen by handleScaleChange, used as the old scale when onTouchEvent emulates a
	 * change.
	 */
	private float _webviewScale = -1;
	/**
	 * Content size last applied by resizeToContentHeight, so that an unchanged report is skipped
	 * unless forced.
	 */
	private int _currentHeight = -1, _currentWidth  = -1;
	/**
	 * Content size reported by the page script, -1 until a report arrives.
	 */
	private int _jsWidth = -1, _jsHeight = -1;
	/**
	 * _layoutListener stays on _layoutListenerView for the whole lifetime; the two pending
	 * listeners are one-shot listeners on this view's observer, kept so a newer request can
	 * replace them and release can remove them.
	 */
	private ViewTreeObserver.OnGlobalLayoutListener _layoutListener, _pendingLoadListener, _pendingResizeListener;
	/** view whose observer holds _layoutListener */
	private View _layoutListenerView = null;
	/**
	 * Reused by px2dp, which overwrites its value and units on every call.
	 */
	private final TiDimension _heightConvert = new TiDimension(0, TiDimension.TYPE_HEIGHT);
	/**
	 * Scripts waiting for the page to fetch them, keyed by evalJS; access is synchronized because
	 * the bridge methods run on a WebView thread and not on the UI thread.
	 */
	private final HashMap<String, String> _jsEvalList = new HashMap<>();
	/**
	 * Number of delayed post-resize checks still outstanding; only the check that brings it to
	 * zero acts.
	 */
	private final AtomicInteger _pendingPostResize = new AtomicInteger();
 	private CountDownTimer _jsCalcTimer = null;
 	/**
 	 * True while the current gesture is judged horizontal, so the parent may not intercept it;
 	 * _lastDownX/_lastDownY hold the ACTION_DOWN position.
 	 */
 	private boolean _captureTouch     = false;
 	private float _lastDownX, _lastDownY;
	/**
	 * When set, it runs 20 ms after the page finishes instead of the "load" event being fired.
	 */
	private Runnable _loadCallback    = null;
	/**
	 * Last height requested through setParentHeight; -99999 means none, so any real height counts
	 * as a change.
	 */
	private int _pendingParentHeight  = -99999;
	/**
	 * Delayed parent-height updates posted but not yet run.
	 */
	private int _pendingParentHeightCounter = 0;
	/**
	 * Main-looper handler created in init; bridge callbacks and delayed steps post through it to
	 * reach the UI thread.
	 */
	private Handler _uiThread;

	// -------------------------------------------------------------------------------------------

	/** constructor */
	public EmbeddedWebview (Context context) {
		super (context);
	}

	/** constructor */
	public EmbeddedWebview (Context context, AttributeSet attrs) {
		super (context, attrs);
	}

	/** constructor */
	public EmbeddedWebview (Context context, AttributeSet attrs, int defStyle) {
		super (context, attrs, defStyle);
	}

	/**
	 * initialize the webview
	 * @param proxy view that wraps the EmbeddedWebview
	 * @param parent parent of the EmbeddedWebview instance
	 * @param scrollView the scroll view that contains the parent view
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint({"SetJavaScriptEnabled", "ClickableViewAccessibility"})
	public void init (TiViewProxy proxy, ViewGroup parent, View scrollView)
	{
	    _proxy = proxy;
		_parent = parent;
		_scrollView = scrollView;
		// The bridge runs on another thread, so the UI work it triggers must be posted through a
		// handler on the main looper.
		_uiThread = new Handler (Looper.getMainLooper ());
		_pendingResizeListener = _pendingLoadListener = null;

		// set default view properties
		setInitialScale (100);
		setHorizontalScrollBarEnabled (false);
		setOverScrollMode (View.OVER_SCROLL_NEVER);
		setHapticFeedbackEnabled (false);
		setFocusable (true);
		setClickable (true);
		setBackgroundColor (Color.TRANSPARENT);
		// A long press on a phone number, e-mail address or link copies it instead of opening the
		// default long-click handling.
		setLongClickHandling ();

		// set default webview properties
		final WebSettings webSettings = getSettings ();
		// With overview mode and a wide viewport the page lays out at its own width, and
		// resizeToContentHeight then zooms it to fit the parent.
		webSettings.setLoadWithOverviewMode (true);
		webSettings.setUseWideViewPort (true);
		webSettings.setLoadsImagesAutomatically (true);
		webSettings.setDefaultTextEncodingName ("utf-8");
		webSettings.setDomStorageEnabled (true);
		webSettings.setSupportMultipleWindows (false);
		// Local file and content provider access are off; bundled files are read by loadFile and
		// loaded as data instead.
		webSettings.setAllowFileAccess (false);
		webSettings.setAllowContentAccess (false);
		// Settings that depend on the Android version are kept apart in initObsoleteMethods.
		initObsoleteMethods (webSettings);

		webSettings.setJavaScriptEnabled (true);
		// Exposed to the page as window.__hopJsNative; the page calls getHopSizeAndRefresh with
		// its measured size and evalJS to fetch queued scripts.
		addJavascriptInterface (new Object () {
			@JavascriptInterface
			public void getHopSizeAndRefresh (String data, boolean force) {
				Logger.dbg ("EmbeddedWebview: JSInterface getHopSizeAndRefresh - returned " + data + (force ? ", force resize" : ""));
				try {
					// Data must be JSON holding width and height, e.g.
					// {"width":980,"height":2400}; a missing key or bad JSON is logged and
					// ignored, and the previous size stays.
					JSONObject obj = new JSONObject (data);
					if (!obj.has ("width") || !obj.has ("height")) {
						Logger.err ("EmbeddedWebview: JSInterface getHopSizeAndRefresh - width or height missing");
						return;
					}
					_jsWidth  = obj.getInt ("width"); 
					_jsHeight = obj.getInt ("height"); 

				} catch (JSONException e) {
					Logger.err ("EmbeddedWebview: JSInterface getHopSizeAndRefresh - Error parsing json data into a JSON object - " + e.getMessage ());
					return;
				}

				// This method runs on the bridge thread, so the resize is posted to the UI thread
				// where layout params may be changed.
				_uiThread.post (new Runnable () {
					@Override
					public void run ()
					{
						resizeToContentHeight (force);
					}
				});
			}

			@JavascriptInterface
			public String evalJS (String key) {
				String js = null;
				synchronized (_jsEvalList) {
					if (_jsEvalList.containsKey (key)) {
						js = _jsEvalList.remove (key);
					}
				}

				// Only the first 20 characters are logged.
				Logger.dbg ("EmbeddedWebview: JSInterface evalJS " + key + ", returned " + (js != null ? js.substring (0, Math.min (20, js.length ())) : "NULL"));
				return js;
			}

		}, "__hopJsNative");
		// Zoom starts enabled.
		enableZoom (true, webSettings);
		
		// Mixed content is allowed in compatibility mode.
		webSettings.setMixedContentMode (WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

		// pass the width of the parent view to the page on every layout
		ViewTreeObserver observer;
		// Picks the view whose layouts trigger width updates: _parent if given, else the native
		// view of the proxy's scroll view, else this view.
		TiViewProxy scrollProxy = !(_proxy instanceof EmbeddedWebviewProxy) ? null : ((EmbeddedWebviewProxy) _proxy).getScrollView ();
		TiUIView view = scrollProxy == null ? null : scrollProxy.getOrCreateView ();
		View vx = view == null ? this : view.getNativeView ();
		if (_parent != null) {
			vx = _parent;
		} else if (vx == null) {
			vx = this;
		}
		final View parentView = vx;
		// Remembered so release removes the listener from the same observer it was added to.
		_layoutListenerView = vx;

		_layoutListener = new ViewTreeObserver.OnGlobalLayoutListener () {
			// Parent width in dp, refreshed on every layout even before the page has loaded, so
			// the value posted later is current.
			private int _parentWidth = 0;

			@Override
			public void onGlobalLayout ()
			{
				_parentWidth = px2dp (parentView.getWidth ());
				if (!_isPageLoaded) {
					return;
				}

				if (_currentUrl.length () > 0) {
					// The width is sent right away and again 100 ms later; each run re-checks
					// _currentUrl because clear may have emptied it in between.
					_uiThread.post (new Runnable () {
						public void run ()
						{
							if (_currentUrl.length () > 0) {
								loadUrlProtected ("javascript:__hopSetFrameWidth(" + _parentWidth + ")");
							}
						}
					});

					_uiThread.postDelayed (new Runnable () {
						public void run ()
						{
							if (_currentUrl.length () > 0) {
								loadUrlProtected ("javascript:__hopSetFrameWidth(" + _parentWidth + ")");
							}
						}
					}, 100);
				}
			}

		};
		observer = vx.getViewTreeObserver ();
		observer.addOnGlobalLayoutListener (_layoutListener);

		// callbacks
		setWebChromeClient (new WebChromeClient () {
			@Override
			public void onProgressChanged (WebView webView, int progress)
			{
				Logger.dbg ("EmbeddedWebview: progress - " + progress);
				// Progress 0 is ignored; any positive progress shows the view, and 100 marks the
				// page loaded just like onPageFinished.
				if (progress > 0) {
				    webView.setVisibility (View.VISIBLE);
					if (progress == 100) {
						_isLoading = false;
						_isPageLoaded = true;
						showProgress (false);
					} else {
						showProgress (true);
					}
				}
			}

			@Override
			public void onReceivedTitle (WebView webView, String title)
			{
				Logger.dbg ("EmbeddedWebview: page title: " + title);
				HashMap<String,Object> event = new HashMap<> ();
				event.put ("title", title);
				// The view's Tag tells the listener which row and id the event belongs to.
				event.put ("position", Tag.getPosition (webView));
				event.put ("id", Tag.getId (webView));
				if (_proxy != null) {
					_proxy.fireEvent ("title", event);
				}
			}
		});

		setWebViewClient (new WebViewClient () {
			@Override
			public void onPageStarted (WebView webView, String url, Bitmap favicon)
			{
				Logger.dbg ("EmbeddedWebview: start loading");
			}

			@Override
			public void onPageFinished (WebView webView, String url)
			{
				Logger.dbg ("EmbeddedWebview: finished loading");
				webView.setVisibility (View.VISIBLE);
				showProgress (false);
				_isLoading = false;
				_isPageLoaded = true;

				// nudge the scroll position to force a redraw
				int x = webView.getScrollX (), y = webView.getScrollY ();
				// Scrolling one pixel down and back forces a redraw without moving the content.
				webView.scrollTo (x, y + 1);
				webView.scrollTo (x, y);

				// A set load callback replaces the "load" event; it runs 20 ms later on the UI
				// thread.
				if (_loadCallback != null) {
					_uiThread.postDelayed (_loadCallback, 20);

				} else {
					HashMap<String,Object> event = new HashMap<> ();
					event.put ("url", url);
					event.put ("position", Tag.getPosition (webView));
					event.put ("id", Tag.getId (webView));
					if (_proxy != null) {
						_proxy.fireEvent ("load", event);
					}
				}
			}

			@Override
			public void onReceivedError (WebView webView, int errorCode, String description, String failingUrl)
			{
				Logger.err ("EmbeddedWebview: failed loading: " + description + " (" + errorCode + "), url: " + failingUrl);
				// With _hadError set, link taps are no longer turned into externalBrowse events.
				_hadError = true;
				_isLoading = false;

				// A running size timer is stopped when loading fails.
				if (_jsCalcTimer != null) {
					Logger.warn ("EmbeddedWebview: failed loading - reset timer, timer=" + _jsCalcTimer);
					_jsCalcTimer.cancel ();
					_jsCalcTimer = null;
				}

				webView.setVisibility (View.VISIBLE);
				showProgress (false);

				HashMap<String,Object> event = new HashMap<> ();
				event.put ("url", failingUrl);
				event.put ("errorCode", errorCode);
				event.put ("message", description);
				event.put ("position", Tag.getPosition (webView));
				event.put ("id", Tag.getId (webView));
				if (_proxy != null) {
					_proxy.fireEvent ("error", event);
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading (WebView webView, String url)
			{
				if (url == null) {
					return false;
				}

				// html -> java callback
				if (url.startsWith ("gethopviewscb:")) {
					Logger.dbg ("EmbeddedWebview: shouldOverrideUrlLoading - refresh content size: " + url);
					refreshContentSize (false);
					return true;
				}

				// During the initial load (redirects) or after an error, the WebView navigates by
				// itself.
				if (_isLoading || _hadError) {
					return false;
				}

				// navigation after the page was loaded is handed over to the proxy
				Logger.dbg ("EmbeddedWebview: shouldOverrideUrlLoading - fire externalBrowse event to " + url);
				// Once the page has loaded, link taps fire externalBrowse and the WebView stays on
				// its page.
				HashMap<String,Object> event = new HashMap<> ();
                event.put ("url", url);
                event.put ("position", Tag.getPosition (webView));
                event.put ("id", Tag.getId (webView));
                if (_proxy != null) {
                    _proxy.fireEvent ("externalBrowse", event);
                }

				return true;
			}

			@Override
			public void onScaleChanged (WebView webView, float oldScale, float newScale) {
				Logger.dbg ("EmbeddedWebview: onScaleChanged " + oldScale + " -> " + newScale);
				// Recorded for setZoomScale and for onTouchEvent's emulation check before the
				// height is adjusted.
				_webviewScaleOnChange = newScale;
				handleScaleChange (oldScale, newScale);
			}
		});
	}

	/**
	 * loads the url, ignoring any error
	 */
	private void loadUrlProtected (String url)
	{
		try {
			loadUrl (url);

		} catch (Throwable t) {
		}
	}

	/**
	 * long press on a phone number, e-mail address or link copies it to the clipboard
	 */
	private void setLongClickHandling ()
	{
		setOnLongClickListener (new OnLongClickListener ()
		{
			@Override
			public boolean onLongClick (View v)
			{
				// The hit test describes the last touched element; its extra holds the number,
				// address or link.
				HitTestResult hitTest = getHitTestResult ();
				String url = hitTest.getExtra ();
				Logger.dbg ("EmbeddedWebview: long click: " + hitTest.getType ());
				// Other hit types return false, so the long click is not consumed.
				switch (hitTest.getType ()) {
					case HitTestResult.PHONE_TYPE:
					case HitTestResult.EMAIL_TYPE:
					case HitTestResult.SRC_ANCHOR_TYPE:
						if (copyToClipboard (url)) {
							Logger.dbg ("EmbeddedWebview: copy to clipboard: " + url);
							return true;
						}
						break;
				}
				return false;
			}

		});
	}

	/**
	 * copy the text to the clipboard
	 */
	private boolean copyToClipboard (String text)
	{
		// Null or empty text, or any failure while copying, returns false, so the long press is
		// not consumed.
		if (text == null || text.isEmpty ()) {
			return false;
			
		} else {
			try {
				// The clipboard service is taken from the application context.
				final Context ctx = TiApplication.getInstance ();
				ClipboardManager clipboard = (ClipboardManager) ctx.getSystemService (Context.CLIPBOARD_SERVICE);
				ClipData clip = ClipData.newPlainText ("embedded_webview_text", text);
				clipboard.setPrimaryClip (clip);
				return true;

			} catch (Throwable ex) {
				Logger.err ("EmbeddedWebview: failed to copy to clipboard - " + ex.getMessage ());
				return false;
			}
		}
	}

	/**
	 * settings whose methods are deprecated or only used on older versions of android
	 */
	@SuppressWarnings("deprecation")
	public void initObsoleteMethods (WebSettings webSettings)
	{
		// The scrollbar overlay call is made only on API levels below M.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			setVerticalScrollbarOverlay (false);
		}

		// The drawing cache is disabled only on API levels below P.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
			setDrawingCacheEnabled (false);
		}

		// Database storage is enabled only when the app's files directory exists; the geolocation
		// path is set only below API level N.
		File dir = TiApplication.getInstance ().getFilesDir ();
		if (dir != null) {
			webSettings.setDatabaseEnabled (true);
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
				webSettings.setGeolocationDatabasePath (dir.getPath ());
			}
		}
	}

	/**
	 * clean up (in order to avoid leaked webviews)
	 */
	public void release ()
	{
		// Clients and the bridge are detached first, so no callback reaches this object while
		// loading stops and the blank page loads.
		setWebChromeClient (null);
		setWebViewClient (null);
		_loadCallback = null;
		removeJavascriptInterface ("__hopJsNative");

		stopLoading ();
		// _layoutListener lives on _layoutListenerView's observer, not this view's, so it is
		// removed there.
		if (_layoutListener != null && _layoutListenerView != null) {
			_layoutListenerView.getViewTreeObserver ().removeOnGlobalLayoutListener (_layoutListener);
		}
		// Both calls accept null, so pending listeners that already ran or were never set are
		// fine.
		removeOnGlobalLayoutListener (_pendingLoadListener);
		removeOnGlobalLayoutListener (_pendingResizeListener);
		_pendingResizeListener = _pendingLoadListener = _layoutListener = null;
		_layoutListenerView = null;
		_proxy = null;
		_parent = null;
		_scrollView = null;

		// about:blank loads after the clients are gone, so it fires no load event.
		emptyView ();
	}

	/**
	 * load an empty page
	 */
	private void emptyView ()
	{
		loadUrlProtected ("about:blank");
	}

	/**
	 * set the proxy, the parent and the scroll view; null values keep the current ones
	 * @param proxy view that wraps the EmbeddedWebview
	 * @param parent parent of the EmbeddedWebview instance
	 * @param scrollView the scroll view that contains the parent view
	 */
	public void setParent (TiViewProxy proxy, ViewGroup parent, View scrollView)
	{
		// Null arguments keep the current values.
		if (proxy != null) {
			_proxy = proxy;
		}
		if (parent != null) {
			_parent = parent;
		}
		if (scrollView != null) {
			_scrollView = scrollView;
		}
	}

	/**
	 * store the javascript under a random key and let the page fetch and evaluate it through __hopEvalJS
	 */
	public void evalJS (String js)
	{
		// With nothing loaded the script is dropped.
		if (_currentUrl.length () == 0) {
			return;
		}
		// Only the key goes into the javascript: URL; the script itself is handed over by the
		// bridge's evalJS, which also removes it.
		String key = "k" + (Math.round (Math.random () * Long.MAX_VALUE));

		Logger.dbg ("EmbeddedWebview: evalJS - __hopEvalJS(" + key + "), javascript: " + js.substring (0, Math.min (12, js.length ())));
		// Synchronized because the bridge reads the map on another thread.
		synchronized (_jsEvalList) {
			_jsEvalList.put (key, js);
		}
		loadUrlProtected ("javascript:__hopEvalJS('" + key + "')");
	}

	/**
	 * enable or disable zoom, the zoom controls are never displayed
	 */
	public void enableZoom (boolean enable, WebSettings webSettings)
	{
		Logger.dbg ("EmbeddedWebview: enableZoom - " + enable);

		_zoomEnabled = enable;
		// Null means this view's own settings.
		if (webSettings == null) {
			webSettings = getSettings ();
		}
		
		webSettings.setSupportZoom (enable);
		webSettings.setBuiltInZoomControls (enable);
		// Pinch zoom follows enable, but the on-screen zoom buttons stay hidden.
		webSettings.setDisplayZoomControls (false);
	}

	/**
	 * set the zoom (relative to the last reported scale)
	 */
	public void setZoomScale (float scale)
	{
		Logger.dbg ("EmbeddedWebview: setZoomScale - scale=" + scale);
		// zoomBy multiplies the current scale, so the target is divided by the last reported
		// scale: reported 2.0 and requested 3.0 give zoomBy(1.5), reaching 3.0. Before any report
		// the value is passed unchanged.
		if (_webviewScaleOnChange > 0)
			scale = scale / _webviewScaleOnChange;

		try {
			zoomBy (scale);
		} catch (Throwable t) {
			Logger.err ("EmbeddedWebview: setZoomScale to scale to: " + scale + ", wv scale: " + _webviewScaleOnChange + " - " + t.getMessage (), t);
		}
	}

	/**
	 * set the background color of the webview
	 */
	public void setBackground (int color)
	{
		setBackgroundColor (color);
	}

	/**
	 * called when the zoom scale changes; adjusts the height of the webview and its parent to the scaled content
	 */
	public void handleScaleChange (float oldScale, float newScale)
	{
		// Equal scales change nothing.
		if (oldScale == newScale) {
			return;
		}
		Logger.dbg ("EmbeddedWebview: handleScaleChange: " + oldScale + " -> " + newScale);

		// Before the load completes, resizeToContentHeight does the sizing; afterwards a pinch
		// sets the height to the content height times the new scale, e.g. 2400 * 0.4 = 960 px.
		if (_isLoadComplete) {
			int scrollX = this.getScrollX (), height = Math.round (_jsHeight * newScale);
			setParentHeight (height);
	
			ViewGroup.LayoutParams params = getLayoutParams ();
			params.height = height;
			setLayoutParams (params);
	
			// Keeps the horizontal offset and returns to the top.
			this.scrollTo (scrollX, 0);
	
			// initialize the scroll view from the proxy if it was not set
			if (_scrollView == null && _proxy instanceof EmbeddedWebviewProxy) {
				TiViewProxy scrollProxy = ((EmbeddedWebviewProxy) _proxy).getScrollView ();
				if (scrollProxy != null) {
					TiUIView view = scrollProxy.getOrCreateView ();
					if (view != null) {
						_scrollView = view.getNativeView ();
						if (_scrollView != null) {
							Logger.dbg ("EmbeddedWebview: handleScaleChange: initialize _scrollView from EmbeddedWebviewProxy to " + _scrollView.getClass ().getName ());
						} else {
							Logger.warn ("EmbeddedWebview: handleScaleChange: initialize _scrollView from EmbeddedWebviewProxy - null");
						}
					} else {
						Logger.warn ("EmbeddedWebview: handleScaleChange: initialize _scrollView from EmbeddedWebviewProxy - TiUIView is null");
					}
				} else {
					Logger.warn ("EmbeddedWebview: handleScaleChange: initialize _scrollView from EmbeddedWebviewProxy - TiViewProxy is null");
				}
			}
		}
		// Recorded even before the load completes, so an emulated change compares against the
		// latest value.
		_webviewScale = newScale;
	}

	/**
	 * called when the html calculates its content dimensions
	 * scales the content to the parent width and sets the height of the webview and its parent
	 */
	private void resizeToContentHeight (final boolean force)
	{
		// A released view does nothing.
		if (_proxy == null) {
			return;
		}

		int width = _jsWidth, height = _jsHeight;
		// No valid report yet, or an unchanged one that is not forced, means nothing to do.
		if (width <= 0 || height <= 0) {
			return;

		} else if (width == _currentWidth && height == _currentHeight && !force) {
			return; // nothing changed
		}

		_currentWidth = width;
		_currentHeight = height;

		int parentWidth;
		// Width in pixels, from _parent or else from the proxy's outer view.
		if (_parent != null) {
			parentWidth = _parent.getWidth ();
		} else {
			parentWidth = _proxy.getOrCreateView ().getOuterView ().getWidth ();
		}

		// Fits the page width to the parent, clamped to 0.1..100: a 1080 px parent and a 980 wide
		// page give 1.102, so a height of 2400 becomes 2645 px.
		final float webviewScale = Math.min (Math.max ((float) parentWidth / _jsWidth, 0.1f), 100f);
		height = Math.round (_jsHeight * webviewScale);

		Logger.dbg ("EmbeddedWebview: resizeToContentHeight - webview size=" + parentWidth + "x" + height + ", parentWidth=" + parentWidth + ", webviewScale=" + webviewScale + (force ? ", force resize" : ""));

		// Any zoom step still waiting from an earlier report is replaced by this one.
		removeOnGlobalLayoutListener (_pendingResizeListener);
		// The zoom is applied on the next layout, after the new height has taken effect; the first
		// run after loading marks the load complete, scrolls to the top and fires a frame "scroll"
		// event.
		_pendingResizeListener = setOnLayoutListener (new Runnable () {
        	public void run ()
        	{
        		_pendingResizeListener = null;

        		setZoomScale (webviewScale);

        		if (!_isLoading && !_isLoadComplete) {
    				Logger.dbg ("EmbeddedWebview: resizeToContentHeight - load complete");
    				_isLoadComplete = true;
    				scrollTo (0, 0);
    				frameChangeEvent ("scroll");
        		}
        	}
		});

		// set webview height
		setParentHeight (height);
		ViewGroup.LayoutParams params = getLayoutParams ();
		params.height = height;
		setLayoutParams (params);

		// after the last pending resize, refresh the content size once more
		if (!force) {
			_pendingPostResize.incrementAndGet ();
			_uiThread.postDelayed (new Runnable () {
	            public void run ()
	            {
	            	int count = _pendingPostResize.decrementAndGet ();
	            	if (count == 0 && _isLoadComplete) {
	        			Logger.dbg ("EmbeddedWebview: resizeToContentHeight - do final refresh");
	            		refreshContentSize (true);
	
	            	} else {
	        			Logger.dbg ("EmbeddedWebview: resizeToContentHeight - not final refresh: " + count);
						if (count == 0) {
	        				_isLoadComplete = true;
		    				frameChangeEvent ("scroll");
						}
	            	}
	            }
			}, 500);
		}
	}

	/**
	 * Fires a "frame" event on the proxy with the given action, if a proxy is still attached.
	 */
	private void frameChangeEvent(String action)
	{
		Logger.dbg ("EmbeddedWebview: frameChangeEvent " + action);
		HashMap<String,String> event = new HashMap<String,String> ();
		event.put ("action", action);
		if (_proxy != null) {
			_proxy.fireEvent ("frame", event);
		}
	}

	/**
	 * show / hide progress animation
	 */
	private void showProgress (boolean show)
	{
		// The spinner comes from the view's Tag; without one, nothing is shown.
		ProgressBar spinner = Tag.getSpinner (this);
		if (spinner != null) {
			spinner.setVisibility (show ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * returns the content previously set to the webview using `load`
	 * @return the current url
	 */
	public String getCurrentUrl ()
	{
		return _currentUrl;
	}

	/**
	 * set the callback to be executed after the page loaded, instead of firing the load event
	 * @param loadCallback the callback
	 */
	public void setLoadCallback (Runnable loadCallback)
	{
		_loadCallback = loadCallback;
	}

	/**
	 * set the content to view
	 * @param content the value to set - its interpretation depends on the type param
	 * @param pageAction unused
	 * @param type = 1 load url, = 2 load html from a file, = 3 load html from data
	 */
	public void load (String content, int pageAction, int type)
	{
		if (type != URL && (content.startsWith ("https://") || content.startsWith ("http://"))) {
			type = URL;
		}

		if (type != PATH && content.equals (_currentUrl)) {
			Logger.warn ("EmbeddedWebview: load same url");
			return;

		} else if (type == URL && content.startsWith ("/res/")) {
			content = "file:///android_asset/Resources" + content;
			Logger.dbg ("EmbeddedWebview: load from res: " + content);
		}

		// For file paths _currentUrl stores the path, not the file contents.
		final String toLoad  = _currentUrl  = content;
    	final int deferredType = type;
		if (type == PATH) {
			// A file that can't be opened stops here, before the state reset below.
			content = loadFile (toLoad);

			if (content == null) {
				return;
			}
		}

		// Every sizing flag is reset so the new page starts fresh; the -99999 sentinel makes the
		// first parent height count as a change.
		_pendingPostResize.set (0);
		_isLoading         = true;
		_isPageLoaded      = false;
		_hadError          = false;
		_currentHeight     = -1;
		_jsWidth = _jsHeight  = -1;
		_isLoadComplete    = false;
		_pendingParentHeight = -99999;
		_pendingParentHeightCounter = 0;
		
		final String data = content;
		// A view with zero width is not laid out yet, so the load waits for the next layout; an
		// earlier deferred load is replaced.
		if (getWidth () == 0) {
			// the view has no size yet, load after the next layout
			Logger.dbg ("EmbeddedWebview: load - defer until layout");
			removeOnGlobalLayoutListener (_pendingLoadListener);
			_pendingLoadListener = setOnLayoutListener (new Runnable () {
	            public void run ()
	            {
	            	_pendingLoadListener = null;
	        		// File and HTML content are both loaded as HTML data; only URLs go through
	        		// loadUrl.
	        		loadInternal (data, (deferredType == URL ? false : true));
	            }
			});

		} else {
    		loadInternal (data, (type == URL ? false : true));
		}
	}

	/**
	 * convert physical units to dp units
	 * @param px physical units
	 * @return the same length in dp units
	 */
	private int px2dp (int px)
	{
		// Without a proxy there is no view to take display metrics from, so 0 is returned.
		if (_proxy == null) {
			return 0;
		}

		_heightConvert.setValue (px);
		_heightConvert.setUnits (TypedValue.COMPLEX_UNIT_PX);
		// The conversion uses the display metrics of the proxy's outer view.
		return _heightConvert.getAsDIP (_proxy.getOrCreateView ().getOuterView ());
	}

	/**
	 * load the html code or the url, retrying once when out of memory
	 */
	private void loadInternal (String data, boolean isHtml)
	{
		try {
			loadInternal2 (data, isHtml);

		} catch (OutOfMemoryError ex) {
			Logger.warn ("EmbeddedWebview: loadInternal - out of memory, retry");
			TiApplication.freeMemory (false);

			loadInternal2 (data, isHtml);

		} catch (Throwable t) {
		}
	}

	/**
	 * Loads data as UTF-8 HTML with no base URL, or calls loadUrl for a URL.
	 */
	private void loadInternal2 (String data, boolean isHtml)
	{
		if (isHtml) {
			Logger.dbg ("EmbeddedWebview: loadInternal html, source=" + data.substring (0, Math.min (15, data.length ())));
			loadDataWithBaseURL (null, data, "text/html", "utf-8", null);

		} else {
			Logger.dbg ("EmbeddedWebview: loadInternal url, url=" + data);
			loadUrl (data);
		}
	}

	/**
	 * run the callback once, on the next global layout
	 * @return the added listener
	 */
	private ViewTreeObserver.OnGlobalLayoutListener setOnLayoutListener (final Runnable callback)
	{
		ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener () {
			@Override
			public void onGlobalLayout ()
			{
				// The listener removes itself before running the callback, so it fires on one
				// layout only.
				removeOnGlobalLayoutListener (this);
				callback.run ();
			}
		};
		ViewTreeObserver observer = getViewTreeObserver ();
		observer.addOnGlobalLayoutListener (layoutListener);
		return layoutListener;
	}

	/**
	 * remove the global layout listener
	 * @param listener the listener to be removed, may be null
	 */
	private void removeOnGlobalLayoutListener (ViewTreeObserver.OnGlobalLayoutListener listener)
	{
		// Null is ignored.
		if (listener != null) {
			ViewTreeObserver observer = getViewTreeObserver ();
			observer.removeOnGlobalLayoutListener (listener);
		}
	}

	/**
	 * ask the page to measure its content size and report it back through getHopSizeAndRefresh
	 */
	private void refreshContentSize (boolean force)
	{
		Logger.dbg ("EmbeddedWebview: refreshContentSize" + (force ? ", force resize" : ""));
		if (_currentUrl.length () > 0) {
			// The page's __hopGetSize() result goes straight into the bridge's
			// getHopSizeAndRefresh with the force flag, and the round trip ends in
			// resizeToContentHeight on the UI thread.
			loadUrlProtected ("javascript:__hopJsNative.getHopSizeAndRefresh(__hopGetSize()," + (force ? "true" : "false") + ")");
		}
	}

	/**
	 * Resets to the nothing-loaded state, shows a blank page, hides the view and collapses the
	 * parent to height 0 at once.
	 */
	public void clear ()
	{
		Logger.dbg ("EmbeddedWebview: clear webview");
		_currentUrl  = "";
		_isLoading  = false;
		_isPageLoaded  = false;
		_hadError = false;
		_currentHeight = -1;
		_jsWidth = -1; _jsHeight = -1;
		_isLoadComplete = false;
		// The sentinel stops setParentHeight(0) below from being skipped as a repeat; that 0 also
		// stops pending delayed heights, which check for nonzero.
		_pendingParentHeight = -99999;
	
		emptyView ();
		setVisibility (View.GONE);
		setParentHeight (0);
	}

	/**
	 * set the parent height after 100 ms, only the last of several quick calls is applied;
	 * a height of 0 is applied immediately
	 * @param height the height
	 */
	private void setParentHeight (int height)
	{
		// Repeating the last requested height does nothing. Heights 500 then 800 within 100 ms
		// raise the counter to 2; the first runnable lowers it to 1 and does nothing, and the
		// second reaches 0 and applies 800.
		if (_pendingParentHeight == height) {
			return;
		}
		_pendingParentHeight = height;

		if (height == 0) {
			setParentHeightImpl (height);
			
		} else {
			_pendingParentHeightCounter ++;
			_uiThread.postDelayed (new Runnable () {
	            public void run ()
	            {
	            	// The counter may already be 0 after load reset it, so a stale runnable stops
	            	// here.
	            	if (_pendingParentHeightCounter == 0) {
	            		return;
	            	}
	            	-- _pendingParentHeightCounter;
	            	if (_pendingParentHeightCounter == 0 && _pendingParentHeight != 0) {
						setParentHeightImpl (_pendingParentHeight);
            		}
	            }
			}, 100);
		}
	}

	/**
	 * _parent takes the height in pixels through its layout params; without it, the proxy height
	 * is set in dp.
	 */
	private void setParentHeightImpl (int height)
	{
		if (_parent != null) {
			ViewGroup.LayoutParams params = _parent.getLayoutParams ();
			Logger.dbg ("EmbeddedWebview: setParentHeight - set parent frame height=" + params.height + " -> " + height);
			params.height = height;
			_parent.setLayoutParams (params);

		} else if (_proxy != null) {
			Logger.dbg ("EmbeddedWebview: setParentHeight - set proxy frame height=" + height);
			height = px2dp (height);
			_proxy.setHeight (height);
		}
	}

	/**
	 * Reads /res/ paths from the app's bundled "Resources" assets and other paths from the file
	 * system. It returns null if the file can't be opened. A read error keeps the text read so
	 * far, and every line gets a trailing newline.
	 */
	public String loadFile (String filePath)
	{
		Logger.dbg ("EmbeddedWebview: loadFile - path: " + filePath);
		InputStreamReader isr = null;

		if (filePath.startsWith ("/res/")) {
			try {
				// "/res/a.html" opens the asset "Resources/res/a.html".
				InputStream is = TiApplication.getInstance ().getAssets ().open ("Resources" + filePath);
				isr = new InputStreamReader (is);

			} catch (IOException ex) {
				Logger.err ("EmbeddedWebview: loadFile failed to open res file - " + ex.getMessage (), ex);
			}

		} else {
			try {
				isr = new FileReader (filePath);

			} catch (FileNotFoundException ex) {
				Logger.err ("EmbeddedWebview: loadFile failed to open file - " + ex.getMessage (), ex);
			}
		}
		if (isr == null) {
			return null;
		}

		BufferedReader reader = new BufferedReader (isr);
		String line  = null;
		StringBuilder stringBuilder = new StringBuilder ();

		try {
			while ((line = reader.readLine ()) != null) {
				stringBuilder.append (line);
				stringBuilder.append ('\n');
			}

		} catch (Exception ex) {
			Logger.err ("EmbeddedWebview: loadFile failed - " + ex.getMessage (), ex);

		} finally {
			try {
				reader.close ();
			} catch (IOException exx) {
			}
		}

		Logger.dbg ("EmbeddedWebview: loadFile - file length: " + stringBuilder.length ());
		return stringBuilder.toString ();
	}

	/**
	 * decides whether the parent may intercept the touch events: multi-touch and mostly horizontal
	 * moves are kept by the webview
	 */
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent (MotionEvent ev)
	{
		float x = ev.getX ();
		// Assumes the direct parent is a ViewGroup.
		ViewGroup parent = (ViewGroup) getParent ();
		int action = ev.getActionMasked ();

		// Multi-touch is always kept by the webview with y pinned to the last down position. If
		// zoom is on and no scale was ever reported, handleScaleChange runs 20 ms later with
		// getScale() as the new scale.
		if (ev.getPointerCount () > 1) {
			if (_zoomEnabled && _webviewScaleOnChange <= 0 && action == MotionEvent.ACTION_MOVE) {
				Logger.dbg ("EmbeddedWebview: onTouchEvent - onScaleChanged not called, emulate scale change");
				new CountDownTimer (20, 20) {
					@Override
					public void onFinish ()
					{
						handleScaleChange (_webviewScale, getScale ());
					}

					@Override
					public void onTick (long milisUnilFinished)
					{
					}
				}.start ();
			}

			ev.setLocation (x, _lastDownY);
			parent.requestDisallowInterceptTouchEvent (true);
			super.onTouchEvent (ev);
			return true;
		}

		switch (action) {
			case MotionEvent.ACTION_DOWN:
				_captureTouch = false;
				_lastDownX = x;
				_lastDownY = ev.getY ();
				break;

			case MotionEvent.ACTION_MOVE:
				if (!_captureTouch) {
					float diffX = x - _lastDownX;
					float diffY = ev.getY () - _lastDownY;
					int vsbWidth = getVerticalScrollbarWidth ();
					int hsbLen = computeHorizontalScrollExtent ();
					int hsbRange = computeHorizontalScrollRange ();
					int hsbDelta = computeHorizontalScrollOffset ();
					// At the left edge moving right, or at the right edge moving left, the gesture
					// is released to the parent. Otherwise it is captured when horizontal motion
					// exceeds three times vertical: diffX 30 and diffY 5 give 6. Zero movement in
					// both gives NaN, which is not captured.
					if (hsbDelta == 0 && diffX > 0 || hsbDelta + hsbLen - vsbWidth >= hsbRange && diffX < 0) {
						// horizontal scroll is at the end in the move direction, do not capture
						_captureTouch = false;
					} else {
						_captureTouch = Math.abs (diffX / diffY) > 3;
					}
				}
				break;

			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				_captureTouch = false;
				break;
		}

		// while capturing, keep the vertical position fixed
		if (_captureTouch) {
			// Pinning y to the down position stops the page from scrolling vertically during a
			// horizontal gesture.
			ev.setLocation (x, _lastDownY);
		}

		// scroll only one direction at the time - vertical / horizontal
		parent.requestDisallowInterceptTouchEvent (_captureTouch);

		super.onTouchEvent (ev);
		return true;
	}

	/**
	 * accessibility events are not initialized
	 */
	@Override
	public void onInitializeAccessibilityEvent (AccessibilityEvent event) {
	}

    /**
     * Value stored as a view's tag: the row position, a progress spinner and an id. The static
     * getters return -1 or null when the tag is not a Tag.
     */
    public static class Tag 
	{
	    private final int position;
	    private final ProgressBar spinner;
	    private final String id;
	    
	    public Tag (int position, ProgressBar spinner, String id) 
		{
            this.position = position;
            this.spinner = spinner;
            this.id = id;
        }
	    
	    public static int getPosition (View v) 
		{
            Object tag = v.getTag ();
            if (tag instanceof Tag) 
			{
                return ((Tag) tag).position;
            }
            return -1;
        }
	    
	    public static ProgressBar getSpinner (View v) 
		{
            Object tag = v.getTag ();
            if (tag instanceof Tag) 
			{
                return ((Tag) tag).spinner;
            }
            return null;
        }
	    
	    public static String getId (View v) 
		{
            Object tag = v.getTag ();
            if (tag instanceof Tag) 
			{
                return ((Tag) tag).id;
            }
            return null;
        }
	}
}
