package com.garnotro.tiokhttp;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.kroll.KrollFunction;
import org.appcelerator.titanium.util.TiConvert;

/**
 * One send of an HttpClientProxy: what HttpClient needs to build the request, and the script's
 * callbacks, which get one object each and run asynchronously on the proxy's JavaScript object.
 */
class ProxyRequest {
	private final HttpClientProxy proxy;
	private HashMap<String, String> headers;
	private String url;
	private String postData = "";
	private String mediaType = "text/plain; charset=utf-8";
	private File file;
	private ArrayList<NameValuePair> postDataPairs;
	private KrollFunction successCallback;
	private KrollFunction errorCallback;
	private KrollFunction readyStateChangeCallback;
	private int timeout = -1;
	private final ArrayList<NameValuePair> pinningData = new ArrayList<>();
	private volatile OkHttpClient client;
	private volatile String responseText;

	public ProxyRequest(HttpClientProxy proxy) {
		this.proxy = proxy;
	}

	public void setHeaders(HashMap<String, String> headers) {
		this.headers = headers;
	}

	public boolean hasHeaders() {
		return headers != null && !headers.isEmpty();
	}

	public HashMap<String, String> getHeaders() {
		return headers;
	}

	public void setUrl(String url, String method) {
		// the method is handed to HttpClient.method by the proxy itself
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

	/**
	 * A dictionary becomes form pairs (sent url-encoded, or as multipart fields beside a File
	 * value); anything else is sent as its string.
	 */
	public void setPostData(Object data) {
		if (data instanceof HashMap) {
			postDataPairs = new ArrayList<>();
			final StringBuilder form = new StringBuilder();
			for (Map.Entry<?, ?> entry : ((HashMap<?, ?>) data).entrySet()) {
				if (entry.getValue() instanceof File) {
					file = (File) entry.getValue();
					continue;
				}
				final NameValuePair pair = new NameValuePair(String.valueOf(entry.getKey()), TiConvert.toString(entry.getValue(), ""));
				postDataPairs.add(pair);
				form.append(form.length() > 0 ? "&" : "").append(encode(pair.getName())).append('=').append(encode(pair.getValue()));
			}
			postData = form.toString();
			mediaType = "application/x-www-form-urlencoded";
			if (file != null) {
				final String fileType = URLConnection.guessContentTypeFromName(file.getName());
				mediaType = fileType != null ? fileType : "application/octet-stream";
			}
		} else if (data != null) {
			postData = TiConvert.toString(data);
		}
	}

	private static String encode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public String getPostData() {
		return postData;
	}

	/**
	 * The file's type for a file, else a Content-Type request header when given, else the type
	 * of the post data.
	 */
	public MediaType getMediaType() {
		if (file == null && hasHeaders()) {
			for (Map.Entry<String, String> header : headers.entrySet()) {
				if ("content-type".equalsIgnoreCase(header.getKey()) && MediaType.parse(header.getValue()) != null) {
					return MediaType.parse(header.getValue());
				}
			}
		}
		return MediaType.parse(mediaType);
	}

	public File getFile() {
		return file;
	}

	public ArrayList<NameValuePair> getPostDataPairs() {
		return postDataPairs;
	}

	public void setSuccessCallback(KrollFunction callback) {
		successCallback = callback;
	}

	public boolean hasSuccessCallback() {
		return successCallback != null;
	}

	public void fireSuccessCallback(String data, int code, HashMap<String, String> headers) {
		responseText = data;
		if (successCallback != null) {
			successCallback.callAsync(proxy.getKrollObject(), response(data, code, headers));
		}
	}

	private static KrollDict response(String data, int code, HashMap<String, String> headers) {
		final KrollDict args = new KrollDict();
		args.put("data", data);
		args.put("code", code);
		args.put("headers", new KrollDict(headers));
		return args;
	}

	public void setErrorCallback(KrollFunction callback) {
		errorCallback = callback;
	}

	public boolean hasErrorCallback() {
		return errorCallback != null;
	}

	/**
	 * With a status code the script gets {data, code, headers}; without one, a transport or
	 * start failure, only {error}.
	 */
	public void fireErrorCallback(String data, Integer code, HashMap<String, String> headers) {
		if (code == null) {
			fireErrorCallback(data);
			return;
		}
		responseText = data;
		if (errorCallback != null) {
			errorCallback.callAsync(proxy.getKrollObject(), response(data, code, headers));
		}
	}

	public void fireErrorCallback(String message) {
		if (errorCallback != null) {
			final KrollDict args = new KrollDict();
			args.put("error", message);
			errorCallback.callAsync(proxy.getKrollObject(), args);
		}
	}

	public void setOnReadyStateChangeCallback(KrollFunction callback) {
		readyStateChangeCallback = callback;
	}

	public boolean hasReadyStateChangeCallback() {
		return readyStateChangeCallback != null;
	}

	/**
	 * The script gets {readyState, line, data, error}: the line just read and the text so far
	 * while LOADING, the whole text or the error at DONE.
	 */
	public void fireReadyStateChangeCallback(int readyState, String line, String data, String error) {
		if (data != null) {
			responseText = data;
		}
		if (readyStateChangeCallback != null) {
			final KrollDict args = new KrollDict();
			args.put("readyState", readyState);
			args.put("line", line);
			args.put("data", data);
			args.put("error", error);
			readyStateChangeCallback.callAsync(proxy.getKrollObject(), args);
		}
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public int getTimeout() {
		return timeout;
	}

	public void addPinningData(String host, String pin) {
		pinningData.add(new NameValuePair(host, pin));
	}

	public NameValuePair[] getPinningData() {
		return pinningData.isEmpty() ? null : pinningData.toArray(new NameValuePair[0]);
	}

	public void setClient(OkHttpClient client) {
		this.client = client;
	}

	/**
	 * Each send builds its own client, so cancelling its dispatcher's calls stops only this
	 * request; the script then gets onerror with OkHttp's message.
	 */
	public void cancel() {
		final OkHttpClient current = client;
		if (current != null) {
			current.dispatcher().cancelAll();
		}
	}

	public String getResponseText() {
		return responseText;
	}
}
