/*
 * Runs a sync push against a database built from the bundled schema and a mock server whose
 * answers are chosen by request path and paging cursor, then checks the stored rows and the
 * recorded requests. The before-method creates the database, seeds a threads cursor and the pinned
 * entry, and clears the module's static instance. serve installs the dispatcher, and syncPush
 * sends the push and polls until the expected requests have arrived and the database use count is
 * back to zero. rows flattens query results into text for comparison. The dispatcher runs on the
 * server's threads, so it records paths and forms under one lock.
 */
package com.obnora.gcmjs2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Job 9: a sync push with the app not running; the test plays the JavaScript side that created the database, and the server. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest extends PushFixture {

	/**
	 * These lists hold the paths and decoded forms of all requests in arrival order; the
	 * dispatcher writes them and the tests read them after syncPush.
	 */
	final List<String> paths = new ArrayList<>();
	final List<Map<String, String>> forms = new ArrayList<>();
	SQLiteDatabase db;

	@Before
	public void createDatabase() throws Exception {
		// The version property is set to the same suffix as the database file opened next.
		app.getAppProperties().setString("db.ver", "1");
		db = app.openOrCreateDatabase("hdb.core.1", 0, null);
		try (InputStream in = app.getAssets().open("Resources/hdb.core.sql")) {
			// The schema is split on semicolons and each non-blank piece is executed; the blank
			// check skips the empty tail after the last statement.
			for (String sql : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";")) {
				if (!sql.isBlank()) {
					db.execSQL(sql);
				}
			}
		}
		// This seeds the threads sync state with an empty cursor, so the first threads request is
		// sent with utstrn "".
		db.execSQL("insert into sync(account,id,more,ts,utstrn) values(?,?,?,?,?)", new Object[] { "1", "1@threads=/utstrn", 0, 0, "" });
		// The pinned entry starts with cursor "0", which the first test expects to be replaced by
		// "p1".
		db.execSQL("insert into kv(account,k,v) values(?,?,?)", new Object[] { "1", "pinned", "{\"utstrn\":\"0\"}" });
		// Clearing the static instance leaves no module from an earlier test in place when the
		// push arrives.
		ReflectionHelpers.setStaticField(Gcmjs2Module.class, "_s_instance", null);
	}

	void serve(Map<String, String> answers) {
		server.setDispatcher(new Dispatcher() {
			@Override public MockResponse dispatch(RecordedRequest request) {
				try {
					Map<String, String> form = form(request);
					// The answer key is the path plus the form's utstrn, else its id, else
					// nothing: the first threads page sends utstrn "" and gets "/api/2/threads/",
					// and a messages request for t1 without a cursor gets "/api/2/messages/t1".
					String key = request.getPath() + form.getOrDefault("utstrn", form.getOrDefault("id", ""));
					synchronized (forms) {
						paths.add(request.getPath());
						forms.add(form);
					}
					// Any key without an answer gets HTTP 500, which is how the tests make a fetch
					// fail; Map.of() fails every request.
					return answers.containsKey(key) ? new MockResponse().setBody(answers.get(key)) : new MockResponse().setResponseCode(500);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
	}

	/** The sync push; returns when the server has had its requests and the database is closed again. */
	void syncPush(int requests) throws Exception {
		push("{\"type\":\"sync\",\"uid\":\"1\"}");
		// Polls for at most 300 rounds, each advancing the main looper by 100 ms and sleeping 20
		// ms, until enough requests have arrived and the use count is zero; the exact count is
		// then asserted, so an extra request also fails.
		for (int i = 0; i < 300 && !(paths.size() >= requests && (int) ReflectionHelpers.getStaticField(HopaDatabase.class, "_s_dbUseCount") == 0); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
		assertEquals(requests, paths.size());
	}

	String rows(String sql) {
		StringBuilder sb = new StringBuilder();
		try (Cursor c = db.rawQuery(sql, null)) {
			while (c.moveToNext()) {
				for (int i = 0; i < c.getColumnCount(); i++) {
					// Columns are joined with "|" and each row ends with a newline; a single-value
					// query therefore returns that value followed by "\n".
					sb.append(i == 0 ? "" : "|").append(c.getString(i));
				}
				sb.append('\n');
			}
		}
		return sb.toString();
	}

	static String thread(String id) {
		// Each thread carries ts 10 and alert "hi " plus its id; the alert is read back from the
		// threads table.
		return "{\"id\":\"" + id + "\",\"meta\":{},\"tags\":{},\"ts\":10,\"alert\":\"hi " + id + "\"}";
	}

	@Test
	public void syncPushStoresThreadPagesPinnedThreadsAndMessages() throws Exception {
		// Six answers: two thread pages, the pinned list and one messages page per thread;
		// syncPush(6) then requires exactly six requests.
		serve(Map.of(
			"/api/2/threads/", "{\"status\":\"ok\",\"params\":{\"utstrn\":\"\"},\"paging\":{\"utstrn\":\"u1\",\"more\":true},\"threads\":["
				+ thread("t1") + "," + thread("t2") + "]}",
			"/api/2/threads/u1", "{\"status\":\"ok\",\"params\":{\"utstrn\":\"u1\"},\"paging\":{\"utstrn\":\"u2\",\"more\":false},"
				+ "\"stats\":{\"pinned\":{\"utstrn\":\"p1\"}},\"threads\":[" + thread("t3") + "]}",
			"/api/2/threads/pinned/", "{\"status\":\"ok\",\"utstrn\":\"p1\",\"threads\":{\"0\":{\"id\":\"t1\"}}}",
			"/api/2/messages/t1", messages("t1"), "/api/2/messages/t2", messages("t2"), "/api/2/messages/t3", messages("t3")));
		syncPush(6);

		// The stored atid is account, "@", thread id and "/", so t1 of account 1 becomes "1@t1/".
		assertEquals("1@t1/|hi t1\n1@t2/|hi t2\n1@t3/|hi t3\n", rows("select atid,alert from threads order by atid"));
		assertEquals("1|m-t1|t1|S t1\n1|m-t2|t2|S t2\n1|m-t3|t3|S t3\n", rows("select account,id,thread_id,subject from messages order by id"));
		// One state row per sync id: the threads' paging cursor and each thread's messages
		assertEquals("1@t1@@|0|77|\n1@t2@@|0|77|\n1@t3@@|0|77|\n1@threads=/utstrn|0|0|u2\n", rows("select id,more,ts,utstrn from sync order by id"));
		// JSONObject accepts the trailing newline that rows appends.
		JSONObject pinned = new JSONObject(rows("select v from kv where account='1' and k='pinned'"));
		assertEquals("p1", pinned.getString("utstrn"));
		assertTrue(pinned.getJSONObject("atids").has("1@t1/"));

		// Paging: the first page without a cursor, the second with the first's; no third after "more":false
		assertEquals(List.of("/api/2/threads/", "/api/2/threads/"), paths.subList(0, 2));
		// The first page goes without a cursor, taken from the seeded row; the second sends "u1",
		// the cursor from the first page's paging.
		assertEquals("", forms.get(0).get("utstrn"));
		assertEquals("u1", forms.get(1).get("utstrn"));
		assertEquals("50", forms.get(1).get("limit"));
		assertEquals("tok1", forms.get(1).get("token"));
		TreeSet<String> fetched = new TreeSet<>();
		// Requests 2 to 5 are the pinned request and the three messages requests; only the
		// messages requests are collected, and the sorted set keeps the comparison independent of
		// their arrival order.
		for (int i = 2; i < 6; i++) {
			if (paths.get(i).equals("/api/2/messages/")) {
				fetched.add(forms.get(i).get("id") + "/" + forms.get(i).get("chain_id") + "/" + forms.get(i).get("mode"));
			}
		}
		assertEquals("[t1//display, t2//display, t3//display]", fetched.toString());
	}

	static String messages(String tid) {
		// The messages page has ts 77 and more false; 77 becomes the ts in each thread's sync row.
		return "{\"status\":\"ok\",\"params\":{},\"paging\":{\"ts\":77,\"more\":false},\"messages\":[{\"id\":\"m-" + tid
			+ "\",\"subject\":\"S " + tid + "\",\"unseen\":1,\"mode\":1}]}";
	}

	@Test
	public void aFailedMessagesFetchStopsThePrefetchAndTheThreadStaysDirty() throws Exception {
		// Only the threads page is answered, so the messages fetch for t1 gets HTTP 500.
		serve(Map.of("/api/2/threads/", "{\"status\":\"ok\",\"params\":{\"utstrn\":\"\"},\"paging\":{\"utstrn\":\"u1\",\"more\":false},\"threads\":["
			+ thread("t1") + "]}"));
		syncPush(2);
		// Two more seconds of main-looper time show that no further request follows the failure.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(List.of("/api/2/threads/", "/api/2/messages/"), paths);
		assertTrue(((Set<?>) ReflectionHelpers.getStaticField(Sync.class, "_s_dirtyThreads")).contains("1@t1/"));
	}

	@Test
	public void aMessagesPageWithMoreFetchesTheNextAndClosesTheDatabase() throws Exception {
		// A stored messages cursor "c0" for t1 makes the first messages request send utstrn "c0",
		// which the dispatcher uses as its key.
		db.execSQL("insert into sync(account,id,more,ts,utstrn) values(?,?,?,?,?)", new Object[] { "1", "1@t1@@", 0, 0, "c0" });
		serve(Map.of("/api/2/threads/", "{\"status\":\"ok\",\"params\":{\"utstrn\":\"\"},\"paging\":{\"utstrn\":\"u1\",\"more\":false},\"threads\":["
				+ thread("t1") + "]}",
			"/api/2/messages/c0", messages("t1").replace("\"params\":{}", "\"params\":{\"utstrn\":\"c0\"}").replace("\"ts\":77,\"more\":false", "\"utstrn\":\"c1\",\"more\":true"),
			"/api/2/messages/c1", messages("t1").replace("\"params\":{}", "\"params\":{\"utstrn\":\"c1\"}")));
		syncPush(3);
		assertEquals("1@t1@@|c1\n", rows("select id,utstrn from sync where id='1@t1@@'"));
		assertEquals(0, (int) ReflectionHelpers.getStaticField(HopaDatabase.class, "_s_dbUseCount"));
	}

	@Test
	public void aChangedAccountIsServedAtOnce() throws Exception {
		// Account 1's settings are read while the old token is stored, before JavaScript changes
		// the accounts.
		Gcmjs2Module.getUserSettings("1");
		// JavaScript signs in again; the widget lists the accounts before the next sync
		app.getAppProperties().setString("accounts", ACCOUNTS.replace("tok1", "tok2"));
		Gcmjs2Module.getUserIds(app);
		// An empty map fails the first request, so only one request is made, and it shows which
		// token was sent.
		serve(Map.of());
		syncPush(1);
		assertEquals("tok2", forms.get(0).get("token"));
	}

	@Test
	public void aFailedAnswerLeavesTheDatabaseAsItWas() throws Exception {
		// kv is padded with two nulls so both tables yield the same column count for the union.
		String all = "select * from sync union all select account,k,v,null,null from kv";
		String before = rows(all);
		serve(Map.of());
		syncPush(1);
		assertEquals(before, rows(all));
		assertEquals("", rows("select atid from threads union all select id from messages"));
	}
}
