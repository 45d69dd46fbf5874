package com.garnotro.tiokhttp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.appcelerator.kroll.JsFunction;
import org.appcelerator.kroll.KrollDict;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 32: the script's HTTP client against a local server. */
@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {
	private MockWebServer server;
	private final JsFunction onload = new JsFunction();
	private final JsFunction onerror = new JsFunction();

	@Before
	public void startServer() throws Exception {
		server = new MockWebServer();
		// Port 0 lets the system choose a free port, so tests never depend on a fixed one.
		server.start(InetAddress.getByName("127.0.0.1"), 0);
	}

	@After
	public void stopServer() throws Exception {
		server.shutdown();
	}

	private HttpClientProxy client(String method, String url) {
		HttpClientProxy client = new HttpClientProxy();
		client.setProperty("onload", onload);
		client.setProperty("onerror", onerror);
		client.open(method, url);
		return client;
	}

	@Test
	public void getFiresOnloadWithBodyCodeAndHeaders() throws Exception {
		server.enqueue(new MockResponse().setBody("first\nsecond\n").setHeader("X-Kind", "list"));
		HttpClientProxy client = client("GET", server.url("/items").toString());
		JsFunction states = new JsFunction();
		client.setProperty("onreadystatechange", states);
		client.setRequestHeader("X-Token", "t1");
		client.send(null);

		HashMap loaded = onload.next();
		assertEquals("first\nsecond\n", loaded.get("data"));
		assertEquals(200, loaded.get("code"));
		assertEquals("list", ((Map) loaded.get("headers")).get("X-Kind"));
		assertEquals("first\nsecond\n", client.getResponseText());
		List<Object> seen = new ArrayList<>();
		for (HashMap state : states.calls) {
			seen.add(state.get("readyState"));
		}
		// The sequence is compared whole, so an extra or missing LOADING call fails the test.
		assertEquals(List.of(HttpClientProxy.OPENED, HttpClientProxy.HEADERS_RECEIVED, HttpClientProxy.LOADING,
			HttpClientProxy.LOADING, HttpClientProxy.DONE), seen);
		RecordedRequest request = server.takeRequest();
		assertEquals("/items", request.getPath());
		assertEquals("t1", request.getHeader("X-Token"));
		// The client adds its own User-Agent beginning with Appcelerator Titanium/, next to the
		// header set by the script.
		assertTrue(request.getHeader("User-Agent").startsWith("Appcelerator Titanium/"));
	}

	@Test
	public void failuresFireOnerror() throws Exception {
		server.enqueue(new MockResponse().setResponseCode(404).setBody("no such thread"));
		client("GET", server.url("/missing").toString()).send(null);
		HashMap notFound = onerror.next();
		assertEquals(404, notFound.get("code"));
		assertEquals("no such thread", notFound.get("data"));

		int closedPort;
		// The socket is closed before the request, leaving the port with no listener, so the
		// client gets a connection failure rather than an HTTP status.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			closedPort = socket.getLocalPort();
		}
		client("GET", "http://127.0.0.1:" + closedPort + "/").send(null);
		HashMap unreachable = onerror.next();
		assertNotNull(unreachable.get("error"));
		// A connection failure carries an error but no code, unlike the 404 above, which reports
		// both code and body.
		assertFalse(unreachable.containsKey("code"));
		// Neither the 404 nor the refused connection reached onload.
		assertTrue(onload.calls.isEmpty());
	}

	@Test
	public void postOfPairsArrivesAsForm() throws Exception {
		server.enqueue(new MockResponse().setBody("ok"));
		KrollDict pairs = new KrollDict();
		pairs.put("text", "a+b & c");
		pairs.put("count", 2);
		client("POST", server.url("/api/2/reply").toString()).send(pairs);

		assertEquals("ok", onload.next().get("data"));
		RecordedRequest request = server.takeRequest();
		assertEquals("POST", request.getMethod());
		assertTrue(request.getHeader("Content-Type").startsWith("application/x-www-form-urlencoded"));
		String body = request.getBody().readUtf8();
		// Form encoding turns + into %2B, & into %26 and spaces into +; contains is used because
		// the test does not fix the order of the pairs.
		assertTrue(body, body.contains("text=a%2Bb+%26+c"));
		assertTrue(body, body.contains("count=2"));
	}
}
