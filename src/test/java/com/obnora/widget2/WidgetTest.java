/*
 * Runs the home-screen widget's data path against a local MockWebServer that plays the zone API.
 * setUp waits for the startup broadcast, starts the server, points the "us" zone at it and stores
 * two accounts. The dispatcher answers threads/widget/ with THREADS[0] or THREADS[1], chosen by
 * the form's account field, and answers 404 for any other path. The tests launch a fetch through a
 * RemoteViewsService factory, HopDataProvider.refreshAllThreads or a push broadcast, then read the
 * content provider's rows or the factory's rendered views. They also check that deleting a widget
 * removes only that widget's settings.
 */
package com.obnora.widget2;

import static org.appcelerator.kroll.JsFunction.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.obnora.gcmjs2.Gcmjs2Module;

import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.appcelerator.titanium.TiApplication;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** Job 14: the home-screen widget's list, filled from threads/widget/ through the data provider. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

	/**
	 * Two accounts with ids 1 and 2, both in zone "us".
	 */
	static final String ACCOUNTS = "{\"users\":{\"1\":" + user("1", "me@example.com") + ",\"2\":" + user("2", "work@example.com") + "}}";

	static String user(String id, String email) {
		// Each user has the zone "us", which matches the core.zoneapi.us property set in setUp,
		// and a token of "tok" plus its id.
		return "{\"picture\":\"\",\"id\":\"" + id + "\",\"cid\":\"" + email + "\",\"email\":\"" + email + "\",\"name\":\"Me\","
			+ "\"token\":\"tok" + id + "\",\"zone\":\"us\",\"aliasesHash\":{}}";
	}

	/** The server's answer for each account. */
	static final String[] THREADS = {
		"{\"status\":\"ok\",\"threads\":[{\"id\":\"t1\",\"chain_id\":\"c1\",\"ts\":300,\"unseen\":3,\"name\":\"Bob\","
			+ "\"text\":\"Hi\",\"date\":\"10:02\",\"color\":\"#ff0000\"},{\"id\":\"t2\",\"ts\":100,\"unseen\":0,\"name\":\"Ann\",\"text\":\"Yo\"}]}",
		"{\"status\":\"ok\",\"threads\":[{\"id\":\"w1\",\"ts\":200,\"unseen\":1,\"name\":\"Boss\",\"color\":\"#00ff00\"}]}" };

	TiApplication app;
	/**
	 * Volatile because the dispatcher reads it on the server's thread while a test sets it on the
	 * test thread.
	 */
	volatile int status = 200;
	MockWebServer server;
	AppWidgetManager manager;

	@Before
	public void setUp() throws Exception {
		app = (TiApplication) RuntimeEnvironment.getApplication();
		// The app's start ends with a refresh broadcast: let it pass before any widget exists
		assertTrue(waitFor(() -> !shadowOf(app).getBroadcastIntents().isEmpty()));
		server = new MockWebServer();
		server.setDispatcher(new Dispatcher() {
			@Override public MockResponse dispatch(RecordedRequest request) {
				// Reads from a clone so the recorded body stays unread for the tests that call
				// takeRequest.
				String body = request.getBody().clone().readUtf8();
				if (!"/api/2/threads/widget/".equals(request.getPath())) {
					return new MockResponse().setResponseCode(404);
				}
				// A form holding "account=2" gets the second account's answer; every other form
				// gets the first.
				return new MockResponse().setResponseCode(status).setBody(THREADS[body.contains("account=2") ? 1 : 0]);
			}
		});
		// Port 0 lets the system choose a free port on the loopback address.
		server.start(InetAddress.getByName("127.0.0.1"), 0);
		// The zone's API base becomes the mock server's URL.
		app.getAppProperties().setString("core.zoneapi.us", server.url("/").toString());
		app.getAppProperties().setString("accounts", ACCOUNTS);
		Gcmjs2Module.HOP_DOMAIN = null;
		manager = AppWidgetManager.getInstance(app);
	}

	@After
	public void tearDown() throws Exception {
		server.shutdown();
	}

	/** The host's factory for a widget, as the widget's list gets it from the service. */
	RemoteViewsService.RemoteViewsFactory factory(int appWidgetId) {
		Intent intent = new Intent(app, HopWidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		// Builds and creates the service, then asks it for the factory bound to this widget id,
		// the same way a host does.
		return Robolectric.buildService(HopWidgetService.class).create().get().onGetViewFactory(intent);
	}

	Cursor rows(int appWidgetId) {
		// The provider's URI ends with the widget id; a null cursor means that widget has no rows.
		return app.getContentResolver().query(Uri.parse("content://com.obnora.widget2.provider/" + appWidgetId), null, null, null, null);
	}

	boolean hasRows(int appWidgetId) {
		Cursor c = rows(appWidgetId);
		if (c != null) {
			c.close();
		}
		// The cursor is closed before returning, so a true result only means the rows exist.
		return c != null;
	}

	static String text(View row, String id) {
		// getRes turns "id.<name>" into a resource id inside the provider's package.
		return ((TextView) row.findViewById(HopWidgetProvider.getRes("id." + id))).getText().toString();
	}

	@Test
	public void widgetListShowsTheServersThreadsAndRefreshesOnBroadcast() throws Exception {
		ShadowAppWidgetManager shadow = shadowOf(manager);
		// Creates a real widget in the shadow manager and takes the new id.
		int id = shadow.createWidget(HopWidgetProvider.class, HopWidgetProvider.getRes("layout.hop_widget"));
		HopWidgetSettings.setPref(app, id, HopWidgetSettings.KEY_PREF_ACCOUNT, "1");

		RemoteViewsService.RemoteViewsFactory factory = factory(id);
		// onCreate starts the fetch; waitFor keeps the main looper running until the provider
		// holds rows.
		factory.onCreate();
		assertTrue(waitFor(() -> hasRows(id)));
		RecordedRequest request = server.takeRequest();
		String form = request.getBody().readUtf8();
		// The form carries the widget's account, the default thread type "c", the default limit 20
		// and people threading.
		assertTrue(form, form.contains("account=1") && form.contains("q=c") && form.contains("limit=20") && form.contains("threading=people"));

		// onDataSetChanged loads the stored rows into the factory.
		factory.onDataSetChanged();
		assertEquals(2, factory.getCount());
		// Applying the RemoteViews to a parent inflates a real row view.
		View bob = factory.getViewAt(0).apply(app, new FrameLayout(app));
		assertEquals("Bob", text(bob, "row_name"));
		assertEquals("3", text(bob, "row_unseenbadge"));
		// Bob has 3 unseen messages and the colour #ff0000, so the badge shows "3" and, with
		// account colours on by default, the colour bar is visible.
		assertEquals(View.VISIBLE, bob.findViewById(HopWidgetProvider.getRes("id.row_accountcolor")).getVisibility());
		View ann = factory.getViewAt(1).apply(app, new FrameLayout(app));
		assertEquals("Ann", text(ann, "row_name"));
		// Ann has 0 unseen messages, so her badge is hidden.
		assertEquals(View.GONE, ann.findViewById(HopWidgetProvider.getRes("id.row_unseenbadge")).getVisibility());

		// Each push's refresh broadcast makes the provider fetch every widget's threads again
		Gcmjs2Module.updateWidget();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// Waits up to 5 s for the new threads/widget/ request that the broadcast set off.
		assertEquals("/api/2/threads/widget/", server.takeRequest(5, TimeUnit.SECONDS).getPath());
	}

	@Test
	public void unifiedWidgetMergesAccountsNewestFirstWithinItsLimit() throws Exception {
		// Id 41 is never registered with the manager; refreshAllThreads is given the id directly.
		int id = 41;
		// "@" makes the widget fetch from every account at once.
		HopWidgetSettings.setPref(app, id, HopWidgetSettings.KEY_PREF_ACCOUNT, "@");
		HopWidgetSettings.setPref(app, id, HopWidgetSettings.KEY_PREF_LIMIT_THREADS, "true");
		HopWidgetSettings.setPref(app, id, HopWidgetSettings.KEY_PREF_LIMIT_NUMBER, "2");
		HopWidgetSettings.setPref(app, id, HopWidgetSettings.KEY_PREF_ACCOUNT_COLORS, "false");
		HopDataProvider.refreshAllThreads(app, manager, id);
		assertTrue(waitFor(() -> hasRows(id)));
		List<String> seen = new ArrayList<>();
		try (Cursor c = rows(id)) {
			while (c.moveToNext()) {
				seen.add(c.getString(c.getColumnIndex("atid")) + " " + c.getInt(c.getColumnIndex("color")));
			}
		}
		// The rows merge by ts: t1 (300) comes before w1 (200), and t2 (100) falls outside the
		// limit of 2. Each atid is the account, "@", the thread id, "/", then the chain id, which
		// is empty for w1. Colour is 0 because account colours are off.
		assertEquals(Arrays.asList("1@t1/c1 0", "2@w1/ 0"), seen);
	}

	@Test
	public void failedAnswerLeavesTheListLoading() throws Exception {
		int id = 42;
		// The dispatcher now answers 500, so no rows get stored.
		status = 500;
		HopWidgetSettings.setPref(app, id, HopWidgetSettings.KEY_PREF_ACCOUNT, "1");
		RemoteViewsService.RemoteViewsFactory factory = factory(id);
		factory.onCreate();
		// Waits for the first, failing request.
		server.takeRequest(5, TimeUnit.SECONDS);
		// No rows yet: the factory asks for them again and shows the loading row
		factory.onDataSetChanged();
		assertFalse(hasRows(id));
		assertEquals(0, factory.getCount());
		// With no rows, the count is 0, yet position 0 still renders the empty-item layout as a
		// loading row.
		assertEquals(HopWidgetProvider.getRes("layout.widget_item_empty"), factory.getViewAt(0).getLayoutId());
		// The reload made a second request.
		assertNotNull(server.takeRequest(5, TimeUnit.SECONDS));
	}

	@Test
	public void deletingAWidgetRemovesOnlyItsSettings() {
		HopWidgetSettings.setPref(app, 5, HopWidgetSettings.KEY_PREF_ACCOUNT, "1");
		HopWidgetSettings.setPref(app, 51, HopWidgetSettings.KEY_PREF_ACCOUNT, "2");
		new HopWidgetProvider().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
			.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 5));
		assertEquals("", HopWidgetSettings.getAccount(app, 5));
		// Widget 51's keys start with "w_51_", which shares "w_5" with widget 5's keys, but only
		// "w_5_" keys are removed, so 51 keeps "2".
		assertEquals("2", HopWidgetSettings.getAccount(app, 51));
	}
}
