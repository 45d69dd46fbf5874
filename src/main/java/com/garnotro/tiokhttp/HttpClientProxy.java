/*
 * Gives JavaScript an XMLHttpRequest-style object. open() records method and URL, and
 * setRequestHeader() collects headers. send() builds a fresh ProxyRequest from those values plus
 * the onload, onerror, timeout, onreadystatechange and certificatePinning properties, then
 * dispatches it through HttpClient. The latest request is kept so that getResponseText() and
 * abort() act on it.
 */
package com.garnotro.tiokhttp;

import java.util.HashMap;

import org.appcelerator.kroll.KrollFunction;
import org.appcelerator.kroll.KrollProxy;
import org.appcelerator.kroll.annotations.Kroll;
import org.appcelerator.titanium.TiApplication;
import org.appcelerator.titanium.util.TiConvert;

public class HttpClientProxy extends KrollProxy {
	public static final int UNSENT = HttpClient.READY_STATE_UNSENT;
	public static final int OPENED = HttpClient.READY_STATE_OPENED;
	public static final int HEADERS_RECEIVED = HttpClient.READY_STATE_HEADERS_RECEIVED;
	public static final int LOADING = HttpClient.READY_STATE_LOADING;
	public static final int DONE = HttpClient.READY_STATE_DONE;
	/**
	 * Never cleared, so headers set before an earlier send() are sent again; setting the same name
	 * replaces its value.
	 */
	private final HashMap<String, String> requestHeaders = new HashMap<>();
	private ProxyRequest request;
	private String requestUrl;
	private String requestMethod;

	public HttpClientProxy() {
	}

	public String getResponseText() {
		if (request != null) {
			return request.getResponseText();
		}
		return null;
	}

	/**
	 * Only stores the values; nothing is sent until send().
	 */
	public void open(String method, String url) {
		requestMethod = method;
		requestUrl = url;
	}

	public void setRequestHeader(String header, String value) {
		requestHeaders.put(header, value);
	}

	public void send(@Kroll.argument(optional = true) Object data) {
		// Each send replaces the previous request, so getResponseText() and abort() then refer
		// only to the newest one.
		request = new ProxyRequest(this);
		request.setHeaders(requestHeaders);
		request.setUrl(requestUrl, requestMethod);
		request.setPostData(data);

		final Object onLoadCallback = getProperty("onload");
		final Object onErrorCallback = getProperty("onerror");

		if (onLoadCallback instanceof KrollFunction) {
			request.setSuccessCallback((KrollFunction) onLoadCallback);
		}
		if (onErrorCallback instanceof KrollFunction) {
			request.setErrorCallback((KrollFunction) onErrorCallback);
		}

		final Object timeout = getProperty("timeout");
		// Only a numeric timeout is passed on; values of any other type are ignored.
		if (timeout instanceof Number) {
			request.setTimeout(TiConvert.toInt(timeout, -1));
		}
		final Object onReadyStateChangeCallback = getProperty("onreadystatechange");
		if (onReadyStateChangeCallback instanceof KrollFunction) {
			request.setOnReadyStateChangeCallback((KrollFunction)onReadyStateChangeCallback);
		}

		final Object pinningData =  getProperty("certificatePinning");
		if (pinningData != null) {
			// Accepts an array of host/hash maps or one such map. The hash gets a "sha256/"
			// prefix, so hash "abc=" becomes pin "sha256/abc=". Array entries that are not maps
			// are logged and skipped, and the rest are still added.
			if(pinningData.getClass().isArray()) {
				Object[] pds = (Object[])pinningData;
				for (int i = 0, _len = pds.length; i < _len; i += 1) {
					Object o = pds[i];
					if(o instanceof HashMap) {
						final HashMap pd = (HashMap) pds[i];
						request.addPinningData((String) pd.get("host"), "sha256/" + (String) pd.get("hash"));
					} else {
						TitaniumOkhttpModule.loge("HttpClientProxy.send: invalid pinning data at: " + i + " - " + pds[i].getClass().getName());
					}
				}
			} else if (pinningData instanceof HashMap) {
				final HashMap pd = (HashMap) pinningData;
				request.addPinningData((String)pd.get("host"), "sha256/" + (String)pd.get("hash"));
			} else {
				TitaniumOkhttpModule.loge("HttpClientProxy.send: invalid pinning data: " + pinningData.getClass().getName());
			}
		}

		// An out-of-memory error while dispatching is retried once after freeing memory. Any other
		// failure is reported through the error callback with the exception text.
		try {
			HttpClient.method(requestMethod, requestUrl, request);
		} catch(OutOfMemoryError e) {
			TitaniumOkhttpModule.logw("HttpClientProxy.send: Out of memory. GC and retry");
			TiApplication.freeMemory(true);
			try {
				HttpClient.method(requestMethod, requestUrl, request);
			} catch (Throwable ex) {
				TitaniumOkhttpModule.loge("HttpClientProxy.send: Failed again after out of memory", ex);
				request.fireErrorCallback(ex.toString());
			}
		} catch(Throwable e) {
			request.fireErrorCallback(e.toString());
		}
	}

	public void abort() {
		// Does nothing before the first send().
		if (request != null) {
			request.cancel();
		}
	}
}
