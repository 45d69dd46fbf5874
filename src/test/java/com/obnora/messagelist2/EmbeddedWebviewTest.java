/*
 * Robolectric tests for the embedded web view, driven through its proxy as the app's JavaScript
 * would drive it, with the page's side played by calling the WebView clients and the JavaScript
 * bridge directly. The open helper attaches listeners, loads HTML and shows the view in an
 * activity, then runs queued main-thread work. The tests check that the HTML is loaded and that
 * title and load events are fired. They also check that scripts are handed to the page by a
 * one-time key, and that a size reported by the page resizes the view.
 */
package com.obnora.messagelist2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.HashMap;

import org.appcelerator.kroll.JsFunction;
import org.appcelerator.kroll.KrollDict;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** Job 13: the embedded web view as the app's JavaScript drives it; the page's side is played here. */
@RunWith(RobolectricTestRunner.class)
public class EmbeddedWebviewTest {
	/**
	 * Holds one JsFunction for each event name; open replaces them, so each test reads only its
	 * own events.
	 */
	private final HashMap<String, JsFunction> events = new HashMap<>();

	/**
	 * Listeners are added before handleCreationDict and load, so no early event is missed.
	 */
	private EmbeddedWebviewProxy open(String html) {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		EmbeddedWebviewProxy proxy = new EmbeddedWebviewProxy();
		proxy.setActivity(activity);
		for (String name : new String[] {"title", "load", "frame"}) {
			events.put(name, new JsFunction());
			proxy.addEventListener(name, events.get(name));
		}
		proxy.handleCreationDict(new KrollDict());
		HashMap<String, Object> args = new HashMap<>();
		args.put("html", html);
		// load takes an argument array whose first entry is a map with the "html" key.
		proxy.load(new Object[] {args});
		// Putting the view in the activity lays it out and gives it a width, which the resize test
		// needs.
		activity.setContentView(proxy.getOrCreateView().getNativeView());
		shadowOf(Looper.getMainLooper()).idle();
		return proxy;
	}

	private static WebView webview(EmbeddedWebviewProxy proxy) {
		// The proxy's native view is a ViewGroup with the WebView as its first child.
		return (WebView) ((ViewGroup) proxy.getOrCreateView().getNativeView()).getChildAt(0);
	}

	@Test
	public void loadsHtmlAndFiresTitleAndLoad() {
		String html = "<html><head><title>Hi</title></head><body>page</body></html>";
		WebView wv = webview(open(html));
		ShadowWebView shadow = shadowOf(wv);
		// The HTML is passed unchanged to loadDataWithBaseURL.
		assertEquals(html, shadow.getLastLoadDataWithBaseURL().data);

		// Calls the chrome and view clients that the proxy installed, as the page would when its
		// title arrives and it finishes loading.
		shadow.getWebChromeClient().onReceivedTitle(wv, "Hi");
		shadow.getWebViewClient().onPageFinished(wv, "about:blank");
		assertEquals("Hi", events.get("title").last().get("title"));
		// The title event also reports position 0.
		assertEquals(0, events.get("title").last().get("position"));
		assertEquals("about:blank", events.get("load").last().get("url"));
	}

	@Test
	public void bridgeHandsEachScriptOnceAndResizesToThePage() throws Exception {
		EmbeddedWebviewProxy proxy = open("<p>x</p>");
		WebView wv = webview(proxy);
		ShadowWebView shadow = shadowOf(wv);
		// The proxy registers a bridge object under "__hopJsNative", and its methods are called
		// here by reflection, as the page would call them.
		Object bridge = shadow.getJavascriptInterface("__hopJsNative");
		Method evalJS = bridge.getClass().getMethod("evalJS", String.class);

		// The script is not put into the URL: the proxy loads a javascript: URL that passes
		// __hopEvalJS a key, and the page fetches the script with that key.
		proxy.evalJS("document.title='x'");
		String url = shadow.getLastLoadedUrl();
		assertTrue(url.startsWith("javascript:__hopEvalJS('"));
		// The key is the text between the first and the last single quote.
		String key = url.substring(url.indexOf('\'') + 1, url.lastIndexOf('\''));
		assertEquals("document.title='x'", evalJS.invoke(bridge, key));
		// A second fetch with the same key returns null, so each script is handed out once.
		assertNull(evalJS.invoke(bridge, key));

		// the page reports its size: half the width of the frame, so it is shown at twice its height
		shadow.getWebViewClient().onPageFinished(wv, "about:blank");
		// Page width is half this width, so the view must scale by 2: a height of 100 becomes 200.
		int width = proxy.getOrCreateView().getOuterView().getWidth();
		bridge.getClass().getMethod("getHopSizeAndRefresh", String.class, boolean.class)
			.invoke(bridge, "{\"width\":" + (width / 2) + ",\"height\":100}", false);
		// Advances the main looper by 600 ms so a delayed resize has run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertEquals(200, wv.getLayoutParams().height);
		assertEquals(200, proxy.getProperty("height"));
		// The resize is reported by a frame event with action "scroll".
		assertEquals("scroll", events.get("frame").last().get("action"));
	}
}
