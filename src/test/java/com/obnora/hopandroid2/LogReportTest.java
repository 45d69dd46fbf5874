/*
 * Tests the crash and log report screen and the module's log collection against a mock server on
 * the loopback address. setUp points the us zone API at that server, stores one account and resets
 * ServerApi's cached host so the new address is used. Each test opens the screen through
 * sendApplicationLog, presses the view with id 3, and reads the report through awaitRequest, which
 * idles the main looper while polling the server. form decodes the URL-encoded body into a map.
 */
package com.obnora.hopandroid2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import androidx.core.content.FileProvider;

import com.obnora.serverapi.ServerApi;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.appcelerator.kroll.JsFunction;
import org.appcelerator.titanium.TiApplication;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 19: the crash and log report. */
@RunWith(RobolectricTestRunner.class)
public class LogReportTest {

	private final MockWebServer server = new MockWebServer();
	private TiApplication app;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, which is then written into the zone API
		// property.
		server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
		// Only one answer is queued, matching the single report each test expects the server to
		// receive.
		server.enqueue(new MockResponse().setBody("{}"));
		app = TiApplication.getInstance();
		// The account's zone "us" selects this property as the report's server.
		app.getAppProperties().setString("core.zoneapi.us", "http://127.0.0.1:" + server.getPort() + "/");
		app.getAppProperties().setString("accounts", "{\"users\":{\"u1\":{\"id\":\"u1\",\"cid\":\"c1\",\"picture\":\"\",\"email\":\"ann@example.test\","
			+ "\"aliasesHash\":{},\"name\":\"Ann\",\"token\":\"t1\",\"zone\":\"us\"}}}");
		ServerApi.HOP_DOMAIN = null; // the hosts are read once per process
	}

	@After
	public void tearDown() throws Exception {
		server.shutdown();
	}

	@Test
	public void crashScreenSendsTheReportToTheServer() throws Exception {
		// a crash opens the log sender with the crash text
		SendLogActivity.sendApplicationLog(app, "boom at line 7", null);
		// sendApplicationLog starts the screen through the application, so the test builds the
		// activity from the recorded intent.
		Intent crash = shadowOf(app).getNextStartedActivity();
		Activity activity = Robolectric.buildActivity(SendLogActivity.class, crash).setup().get();
		((EditText) activity.getWindow().getDecorView().findViewWithTag("_com.gethop.logact.edittext_")).setText("it froze");
		// The view with id 3 is the send button.
		activity.findViewById(3).performClick();

		Map<String, String> form = form(awaitRequest());
		assertTrue(form.get("body").contains("boom at line 7"));
		assertTrue(form.get("body").contains("it froze"));
		assertEquals("Spike crash report", form.get("subject"));
		assertEquals("u1", form.get("account"));
		assertEquals("u1", new JSONObject(form.get("info")).getString("uid"));
		// the server's reply closes the screen
		for (int i = 0; i < 500 && !activity.isFinishing(); i++) {
			// Polls for up to five seconds while the reply arrives and the screen finishes.
			Thread.sleep(10);
		}
		assertTrue(activity.isFinishing());
	}

	@Test
	public void logcatFailureSendsWithoutLogAndNoAccountFallsBackToChooser() throws Exception {
		// a titled report asks for the log; logcat cannot run here, so the report goes without it
		SendLogActivity.sendApplicationLog(app, null, "Spike crash report - BadTokenException");
		Activity activity = Robolectric.buildActivity(SendLogActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		activity.findViewById(3).performClick();
		Map<String, String> form = form(awaitRequest());
		// When no log can be collected, the body is the placeholder "<no log>" and the subject
		// stays as given.
		assertEquals("<no log>", form.get("body"));
		assertEquals("Spike crash report - BadTokenException", form.get("subject"));
		// JavaScript: hopandroid2.collectLog(cb) gets the same empty log
		JsFunction callback = new JsFunction();
		new Hopandroid2Module().collectLog(callback);
		// collectLog reports an empty string, not the placeholder, for the same missing log.
		assertEquals("", callback.next().getString("log"));

		// no account to send as: the report is offered to the apps that can send it
		app.getAppProperties().setString("accounts", "{\"users\":{}}");
		// The screen opened without a crash text; with no accounts, its send must offer a chooser
		// instead of posting.
		activity = Robolectric.buildActivity(SendLogActivity.class, new Intent(app, SendLogActivity.class)).setup().get();
		activity.findViewById(3).performClick();
		Intent chooser = null;
		for (int i = 0; i < 500 && chooser == null; i++) {
			// Each round idles the main looper and checks for a started activity, waiting up to
			// about five seconds.
			shadowOf(Looper.getMainLooper()).idle();
			chooser = shadowOf(activity).getNextStartedActivity();
			Thread.sleep(10);
		}
		assertNotNull(chooser);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The count stays at the one earlier report, showing that the chooser path sent nothing to
		// the server.
		assertEquals(1, server.getRequestCount());

		// a log file in cache/downloads can be shared through the app's FileProvider
		Uri uri = FileProvider.getUriForFile(app, "com.obnora.app.fileprovider", new File(app.getCacheDir(), "downloads/hop1.log"));
		// Files in the downloads folder of the cache map to the provider's downloads path.
		assertEquals("content://com.obnora.app.fileprovider/downloads/hop1.log", uri.toString());
	}

	@Test
	public void anAccountWithoutAliasesHasItsCidAsAlias() {
		app.getAppProperties().setString("accounts", "{\"users\":{\"u1\":{\"id\":\"u1\",\"cid\":\"c1\",\"picture\":\"\",\"email\":\"ann@example.test\","
			+ "\"name\":\"Ann\",\"token\":\"t1\",\"zone\":\"us\"}}}");
		ServerApi.AccountUser user = ServerApi.getUserSettings("u1");
		assertEquals("t1", user.token);
		// Without aliasesHash, the aliases set holds just the account's cid.
		assertEquals(Set.of("c1"), user.aliases);
	}

	private RecordedRequest awaitRequest() throws InterruptedException {
		// Up to 500 rounds of idling plus a 20 ms wait allow about ten seconds for the report.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			RecordedRequest request = server.takeRequest(20, TimeUnit.MILLISECONDS);
			if (request != null) {
				assertEquals("/api/2/tracking/report/", request.getPath());
				return request;
			}
		}
		throw new AssertionError("no report was sent");
	}

	private static Map<String, String> form(RecordedRequest request) throws Exception {
		Map<String, String> form = new HashMap<>();
		for (String pair : request.getBody().readUtf8().split("&")) {
			// Splitting on the first "=" only keeps any "=" inside a value, and both sides are
			// URL-decoded as UTF-8.
			String[] kv = pair.split("=", 2);
			form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
		}
		return form;
	}
}
