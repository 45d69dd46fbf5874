/*
 * Sets up each push test. It first waits for the app's start hook to finish and clears the
 * broadcasts recorded so far. It then starts a local HTTP server, points the us zone API property
 * at it and stores one account. It resets the module's static domain and opens the launcher
 * activity. The helpers deliver a data message through a new listener service, find posted
 * notifications by the hash of uid@mid, list action titles, decode form bodies the server received
 * and look for broadcasts.
 */
package com.obnora.gcmjs2;

import static org.appcelerator.kroll.JsFunction.waitFor;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.RemoteMessage;
import com.obnora.app.SpikeActivity;
import com.obnora.widget2.HopWidgetProvider;

import java.net.InetAddress;
import java.net.URLDecoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.appcelerator.titanium.TiApplication;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** What the push tests share: the app started from the manifest, the launcher open, a local API server and one account. */
@RunWith(RobolectricTestRunner.class)
public abstract class PushFixture {

	/**
	 * The account's zone "us" matches the core.zoneapi.us property that setUp points at the local
	 * server.
	 */
	static final String ACCOUNTS = "{\"users\":{\"1\":{\"picture\":\"\",\"id\":\"1\",\"cid\":\"me@example.com\","
		+ "\"email\":\"me@example.com\",\"name\":\"Me\",\"token\":\"tok1\",\"zone\":\"us\",\"aliasesHash\":{\"me@example.com\":1}}}}";

	TiApplication app;
	MockWebServer server;
	Gcmjs2Module module;
	ActivityController<SpikeActivity> launcher;
	NotificationManager nm;

	@Before
	public void setUp() throws Exception {
		app = (TiApplication) RuntimeEnvironment.getApplication();
		// Gcmjs2Module's start hook runs in the background and ends by refreshing the widgets
		assertTrue(waitFor(() -> hasBroadcast(HopWidgetProvider.ACTION_REFRESH)));
		// Drops the start hook's broadcasts so each test sees only its own.
		shadowOf(app).clearBroadcastIntents();
		server = new MockWebServer();
		// Port 0 lets the system choose a free port; server.url carries the chosen one.
		server.start(InetAddress.getByName("127.0.0.1"), 0);
		app.getAppProperties().setString("core.zoneapi.us", server.url("/").toString());
		app.getAppProperties().setString("accounts", ACCOUNTS);
		// A static field, so it is cleared before every test.
		Gcmjs2Module.HOP_DOMAIN = null;
		nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		module = new Gcmjs2Module();
		// setup() leaves the launcher resumed; tests pause it to put the app in the background.
		launcher = Robolectric.buildActivity(SpikeActivity.class).setup();
	}

	@After
	public void tearDown() throws Exception {
		server.shutdown();
	}

	static String chat(String tid, String mid, String actions) {
		return "{\"type\":\"msg\",\"uid\":\"1\",\"cid\":\"bob@example.com\",\"tid\":\"" + tid + "\",\"mid\":\"" + mid
			+ "\",\"alert\":\"Hi there\",\"tt\":\"c\",\"sound\":\"note\",\"extra\":{\"name\":\"Bob\"" + actions + "}}";
	}

	void push(String jsondata) {
		// A fresh listener per push. Each message carries its payload under jsondata and the
		// message id fcm-1.
		GcmListener listener = Robolectric.buildService(GcmListener.class).create().get();
		listener.onMessageReceived(new RemoteMessage.Builder("1@fcm.example").setMessageId("fcm-1").addData("jsondata", jsondata).build());
		// Half a second of main-looper time lets delayed work from the push run before the
		// assertions.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	/** The notification posted for "uid@mid", or null. */
	Notification posted(String uniqueId) {
		// A push with uid 1 and mid a is found as "1@a".
		return shadowOf(nm).getNotification(uniqueId.hashCode());
	}

	static List<String> titles(Notification n) {
		List<String> result = new ArrayList<>();
		for (int i = 0; i < NotificationCompat.getActionCount(n); i++) {
			result.add(NotificationCompat.getAction(n, i).getTitle().toString());
		}
		return result;
	}

	Map<String, String> form(RecordedRequest request) throws Exception {
		Map<String, String> result = new HashMap<>();
		for (String pair : request.getBody().readUtf8().split("&")) {
			// Limit 2 keeps any "=" inside the value. A pair without "=" throws on kv[1].
			String[] kv = pair.split("=", 2);
			result.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
		}
		return result;
	}

	boolean hasBroadcast(String action) {
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if (action.equals(intent.getAction())) {
				return true;
			}
		}
		return false;
	}
}
