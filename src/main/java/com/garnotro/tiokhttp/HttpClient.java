/*
 * Turns a ProxyRequest into an OkHttp call and reports its progress through the request's
 * callbacks. method() normalises the verb and dispatches to one builder per verb. Each builder
 * creates the body and hands off to send(), which configures a client on a shared connection pool,
 * applies timeouts, pins and headers, and enqueues the call. The asynchronous callback then walks
 * through OPENED, HEADERS_RECEIVED, optional LOADING and DONE, and ends in the success or error
 * callback.
 */
package com.garnotro.tiokhttp;

import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.CertificatePinner;
import okhttp3.ConnectionPool;
import okhttp3.Headers;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.BufferedSource;

import org.appcelerator.titanium.TiApplication;
import org.appcelerator.titanium.util.TiPlatformHelper;

class HttpClient {
	/**
	 * Ready-state values follow the XMLHttpRequest numbering, from 0 UNSENT to 4 DONE, and are
	 * passed to fireReadyStateChangeCallback.
	 */
	public static final int READY_STATE_UNSENT = 0;
	public static final int READY_STATE_OPENED = 1;
	public static final int READY_STATE_HEADERS_RECEIVED = 2;
	public static final int READY_STATE_LOADING = 3;
	public static final int READY_STATE_DONE = 4;
	/**
	 * Created by the first send() to keep at most 4 idle connections for 5 minutes each. Every
	 * client built afterwards reuses it, so keep-alive connections are shared across requests.
	 */
	private static ConnectionPool sConnectionPool;
	/**
	 * Built once when the class loads, so TiApplication must already exist at that point. It is
	 * sent only when the caller sets no User-Agent header.
	 */
	private static final String TITANIUM_USER_AGENT = "Appcelerator Titanium/"
		+ TiApplication.getInstance().getTiBuildVersion()
		+ " (" + Build.MODEL + "; Android API Level: " + Build.VERSION.SDK_INT + "; "
		+ TiPlatformHelper.getInstance().getLocale()
		+ ";)";

	public static void GET(final String url, final ProxyRequest proxyRequest) {
		final Request.Builder requestBuilder = new Request.Builder().url(proxyRequest.getUrl());
		send(requestBuilder, proxyRequest);
	}

	public static void POST(final String url, final ProxyRequest proxyRequest) {
		final File file = proxyRequest.getFile();

		if(file != null) {
			// With a file, the body becomes multipart form data. The file goes in a part named
			// "file" with the request's media type, followed by one text part per data pair.
			final MultipartBody.Builder builder = new MultipartBody.Builder()
				.setType(MultipartBody.FORM)
				.addFormDataPart("file", file.getName(), RequestBody.create(proxyRequest.getMediaType(), file));

			// add all data pairs as well
			final ArrayList<NameValuePair> dataPairs = proxyRequest.getPostDataPairs();
			if(dataPairs != null) {
				for(NameValuePair pair : dataPairs) {
					builder.addFormDataPart(pair.getName(), pair.getValue());
				}
			}

			final Request.Builder requestBuilder = new Request.Builder().url(url).post(builder.build());

			send(requestBuilder, proxyRequest);
			return;
		}

		final RequestBody requestBody = RequestBody.create(proxyRequest.getMediaType(), proxyRequest.getPostData());
		final Request.Builder requestBuilder = new Request.Builder().url(url).post(requestBody);

		send(requestBuilder, proxyRequest);
	}

	public static void PUT(final String url, final ProxyRequest proxyRequest) {
		final RequestBody requestBody = RequestBody.create(proxyRequest.getMediaType(), proxyRequest.getPostData());
		final Request.Builder requestBuilder = new Request.Builder().url(url).put(requestBody);

		send(requestBuilder, proxyRequest);
	}

	public static void PATCH(final String url, final ProxyRequest proxyRequest) {
		final RequestBody requestBody = RequestBody.create(proxyRequest.getMediaType(), proxyRequest.getPostData());
		final Request.Builder requestBuilder = new Request.Builder().url(url).patch(requestBody);

		send(requestBuilder, proxyRequest);
	}

	public static void DELETE(final String url, final ProxyRequest proxyRequest) {
		final Request.Builder requestBuilder = new Request.Builder().url(url);
		requestBuilder.delete();

		send(requestBuilder, proxyRequest);
	}

	public static void HEAD(final String url, final ProxyRequest proxyRequest) {
		final Request.Builder requestBuilder = new Request.Builder().url(url).head();
		send(requestBuilder, proxyRequest);
	}

	public static void method(String method, String url, ProxyRequest proxyRequest) throws InvalidMethodException {
		// Matching ignores case and surrounding spaces, so " post " dispatches to POST.
		method = method.toUpperCase().trim();
		if ("POST".equals(method)) {
			POST(url, proxyRequest);
		} else if ("GET".equals(method)) {
			GET(url, proxyRequest);
		} else if ("PUT".equals(method)) {
			PUT(url, proxyRequest);
		} else if ("PATCH".equals(method)) {
			PATCH(url, proxyRequest);
		} else if ("DELETE".equals(method)) {
			DELETE(url, proxyRequest);
		} else if ("HEAD".equals(method)) {
			HEAD(url, proxyRequest);
		} else {
			// An unsupported verb is only logged: no request is sent and no callback fires.
			TitaniumOkhttpModule.loge("HttpClient.method: not supported - " + method);
		}
	}

	private static void send(Request.Builder nativeRequestBuilder, final ProxyRequest proxyRequest) {
		if(sConnectionPool == null) {
			sConnectionPool = new ConnectionPool(4, 5L, TimeUnit.MINUTES);
		}

		// OPENED fires on the caller's thread before the call is queued; every later state arrives
		// from OkHttp's callback thread.
		proxyRequest.fireReadyStateChangeCallback(READY_STATE_OPENED, null, null, null);

		// Each send builds a fresh client. Redirects are followed, including between http and
		// https, and a failed connection is not retried.
		final OkHttpClient.Builder okHttpBuilder = new OkHttpClient.Builder()
			.followRedirects(true)
			.followSslRedirects(true)
			.connectionPool(sConnectionPool)
			.retryOnConnectionFailure(false);

		final int timeout = proxyRequest.getTimeout();
		// Only a positive timeout is applied, in milliseconds, to connect, read and write alike;
		// zero or negative keeps OkHttp's defaults.
		if(timeout > 0) {
			okHttpBuilder.connectTimeout(timeout, TimeUnit.MILLISECONDS);
			okHttpBuilder.readTimeout(timeout, TimeUnit.MILLISECONDS);
			okHttpBuilder.writeTimeout(timeout, TimeUnit.MILLISECONDS);
		}

		final NameValuePair[] pinningData = proxyRequest.getPinningData();

		if(pinningData != null) {
			final CertificatePinner.Builder certificatePinnerBuilder = new CertificatePinner.Builder();

			for (NameValuePair pinningDatum : pinningData) {
				// Each pair maps a host to a pin string, as built in HttpClientProxy with its
				// "sha256/" prefix.
				certificatePinnerBuilder.add(pinningDatum.getName(), pinningDatum.getValue());
			}

			okHttpBuilder.certificatePinner(certificatePinnerBuilder.build());
		}

		final OkHttpClient client = okHttpBuilder.build();
		boolean hasUserAgentHeader = false;

		if(proxyRequest.hasHeaders()) {
			for(Map.Entry<String, String> header : proxyRequest.getHeaders().entrySet()) {
				// The check ignores case, so a caller's "user-agent" suppresses the default.
				// header() replaces any earlier value of the same name.
				if ("user-agent".equalsIgnoreCase(header.getKey())) {
					hasUserAgentHeader = true;
				}
				nativeRequestBuilder.header(header.getKey(), header.getValue());
			}
		}

		if(!hasUserAgentHeader) {
			nativeRequestBuilder.header("User-Agent", TITANIUM_USER_AGENT);
		}

		// The client is held on the request while the call is in flight and is cleared to null on
		// both the failure and the response path.
		proxyRequest.setClient(client);

		final Call call = client.newCall(nativeRequestBuilder.build());

		call.enqueue(new Callback() {

			@Override
			public void onFailure(final Call call, final IOException e) {
				// Network failures report DONE with the exception message and no data, then call
				// the error callback with no status code or headers.
				proxyRequest.setClient(null);
				proxyRequest.fireReadyStateChangeCallback(READY_STATE_DONE, null, null, e.getMessage());

				if (proxyRequest.hasErrorCallback()) {
					proxyRequest.fireErrorCallback(e.getMessage(), null, null);
				}
			}

			@Override
			public void onResponse(final Call call, Response response) {
				final Headers nativeHeaders = response.headers();
				final HashMap<String, String> headers = new HashMap<>();
				String data = "";
				String errorMessage = null;

				// Headers go into a plain map, so a repeated name keeps only its last value: two
				// Set-Cookie headers leave just the second.
				for (int i = 0; i < nativeHeaders.size(); i++) {
					headers.put(nativeHeaders.name(i), nativeHeaders.value(i));
				}

				proxyRequest.fireReadyStateChangeCallback(READY_STATE_HEADERS_RECEIVED, null, null, null);

				// With a ready-state listener, the body is read line by line so LOADING can report
				// each line. Each line keeps its line break, so "a\nb" arrives as "a\nb".
				if (proxyRequest.hasReadyStateChangeCallback()) {
					try {
						BufferedSource bufferedSource = response.body().source();
						StringBuilder dataBuilder = new StringBuilder();
						String line;
						while (!bufferedSource.exhausted()) {
							final long lineEnd = bufferedSource.indexOf((byte) '\n');
							// indexOf finds the next newline, and reading lineEnd + 1 bytes keeps
							// it; with no newline left, the rest is read. For "a\nb", LOADING
							// fires twice: first with ("a\n", "a\n"), then with ("b", "a\nb").
							line = lineEnd < 0 ? bufferedSource.readUtf8() : bufferedSource.readUtf8(lineEnd + 1);
							dataBuilder.append(line);
							proxyRequest.fireReadyStateChangeCallback(HttpClient.READY_STATE_LOADING, line, dataBuilder.toString(), null);
						}
						data = dataBuilder.toString();
					} catch (Throwable e) {
						errorMessage = e.getMessage() != null ? e.getMessage() : e.toString();
						TitaniumOkhttpModule.logw("HttpClient.send.onResponse - failed to get body: " + errorMessage, e);
					} finally {
						response.body().close();
					}
				} else {
					try {
						data = response.body().string();
					} catch(OutOfMemoryError e) {
						// On out-of-memory, the whole body read is retried once after freeing
						// memory. An exception on the retry becomes the error message.
						TiApplication.freeMemory(true);
						TitaniumOkhttpModule.logw("HttpClient.send.onResponse: Out of memory. GC and retry");
						try {
							data = response.body().string();
						} catch(Exception ex) {
							errorMessage = ex.getMessage() != null ? ex.getMessage() : ex.toString();
							TitaniumOkhttpModule.logw("HttpClient.send.onResponse - failed to get body again: " + errorMessage, ex);
						}
					} catch (Throwable e) {
						errorMessage = e.getMessage() != null ? e.getMessage() : e.toString();
						TitaniumOkhttpModule.logw("HttpClient.send.onResponse - failed to get body: " + errorMessage, e);
					}
				}

				proxyRequest.setClient(null);
				// A body read failure ends in DONE with the error text and then the error
				// callback; the HTTP status is not reported.
				if(errorMessage != null) {
					proxyRequest.fireReadyStateChangeCallback(READY_STATE_DONE, null, null, errorMessage);
					if (proxyRequest.hasErrorCallback()) {
						proxyRequest.fireErrorCallback(errorMessage, null, null);
					}
				} else {
					proxyRequest.fireReadyStateChangeCallback(READY_STATE_DONE, "", data, null);
					// The HTTP status decides the callback: 2xx goes to success, anything else
					// goes to error with the body, code and headers. For example, a 404 with body
					// "missing" calls fireErrorCallback("missing", 404, headers).
					if (response.isSuccessful() && proxyRequest.hasSuccessCallback()) {
						proxyRequest.fireSuccessCallback(data, response.code(), headers);
					} else if (!response.isSuccessful() && proxyRequest.hasErrorCallback()) {
						proxyRequest.fireErrorCallback(data, response.code(), headers);
					}
				}
			}
		});
	}
}
