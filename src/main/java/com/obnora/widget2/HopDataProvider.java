/*
 * Keeps each widget's thread rows in a process-wide map keyed by widget id and serves them to the
 * widget's list as a cursor. refreshAllThreads sends one threads request per account. addRows
 * parses each answer into a list shared by those requests. When the last request finishes,
 * keepRows sorts and trims that list if accounts were merged, stores it under the widget id and
 * notifies that widget's URI. query only reads what is stored, so it returns null until a refresh
 * has stored rows; insert, update and delete change nothing.
 */
package com.obnora.widget2;

import android.appwidget.AppWidgetManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.net.Uri;

import com.obnora.gcmjs2.Gcmjs2Module;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The widgets' rows: content://com.obnora.widget2.provider/<appWidgetId> gives that widget's threads
 * as fetched by the last refresh, or null before the first one.
 */
public class HopDataProvider extends ContentProvider {

	/**
	 * The order here must match the order of the values query puts in each row.
	 */
	static final String[] COLUMNS = { "atid", "image", "date", "name", "text", "color", "unread" };

	/**
	 * Each refresh builds a new list and puts it whole, so a query sees either the old rows or the
	 * new ones.
	 */
	private static final Map<Integer, ArrayList<HopThreadData>> _s_rows = new ConcurrentHashMap<>();

	/** A row of the list; ts orders the rows of several accounts. */
	static class HopThreadData extends com.obnora.widget2.HopThreadData {
		final long ts;

		HopThreadData(String atid, String image, String date, String name, String text, int color, int unread, long ts) {
			super(atid, image, date, name, text, color);
			this.unread = unread;
			this.ts = ts;
		}
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		ArrayList<HopThreadData> rows;
		try {
			// A last path segment that is missing or not an integer throws NumberFormatException
			// and gives a null cursor.
			rows = _s_rows.get(Integer.valueOf(uri.getLastPathSegment()));
		} catch (NumberFormatException e) {
			return null;
		}
		if (rows == null) {
			return null;
		}
		MatrixCursor cursor = new MatrixCursor(COLUMNS, rows.size());
		for (HopThreadData row : rows) {
			cursor.addRow(new Object[] { row.atid, row.image, row.date, row.name, row.text, row.color, row.unread });
		}
		return cursor;
	}

	/**
	 * Fetches the threads of the widget's account ("@": of every account, newest first) with its
	 * thread type and limit; once the server answered, the rows replace the widget's old ones and
	 * the change is notified.
	 */
	public static void refreshAllThreads(Context context, AppWidgetManager manager, final int appWidgetId) {
		// The callbacks may run after this returns, so they hold the application context, not the
		// caller's.
		final Context ctx = context.getApplicationContext();
		final String account = HopWidgetSettings.getAccount(ctx, appWidgetId);
		final ArrayList<String> uids = "@".equals(account) ? Gcmjs2Module.getUserIds(ctx)
				: new ArrayList<>(Collections.singletonList(account));
		// With no account no request is sent, and the widget keeps its old rows.
		if (uids == null || uids.isEmpty()) {
			return;
		}
		final int limit = HopWidgetSettings.getLimitNumber(ctx, appWidgetId);
		final boolean colors = HopWidgetSettings.getShowAccountColors(ctx, appWidgetId);
		final ArrayList<HopThreadData> rows = new ArrayList<>();
		// Every callback decrements pending exactly once, failed or not, so only the last one to
		// finish reaches zero and stores the rows.
		final AtomicInteger pending = new AtomicInteger(uids.size());
		final AtomicInteger answered = new AtomicInteger(0);
		for (final String uid : uids) {
			Gcmjs2Module.CallApiResult done = new Gcmjs2Module.CallApiResult() {
				@Override
				public void onComplete(String result) {
					if (result != null && addRows(rows, uid, result, colors)) {
						answered.incrementAndGet();
					}
					// Rows are stored only if some account answered, so when every request fails
					// the old rows stay. Example: two accounts, one failing, gives pending 2, 1, 0
					// with answered 1, and the other account's rows replace the old ones.
					if (pending.decrementAndGet() == 0 && answered.get() > 0) {
						keepRows(ctx, appWidgetId, rows, limit, uids.size() > 1);
					}
				}
			};
			String data;
			try {
				JSONObject json = new JSONObject().put("uid", uid).put("threading", Gcmjs2Module.getThreadingMode(ctx))
						.put("q", HopWidgetSettings.getThreadType(ctx, appWidgetId));
				if (limit > 0) {
					json.put("limit", String.valueOf(limit));
				}
				data = json.toString();
			} catch (JSONException e) {
				data = null;
			}
			// A request that could not be built or sent still counts as finished, so pending still
			// reaches zero.
			if (data == null || !Gcmjs2Module.callServerApi(Gcmjs2Module.ApiCommand.widgetThreads, data, done)) {
				done.onComplete(null);
			}
		}
	}

	/**
	 * Adds the threads of an answer {"status": "ok", "threads": [{id, chain_id, ts, unseen, name,
	 * text, date, image, color ("#rrggbb")}]}; false when it is not one.
	 */
	static boolean addRows(ArrayList<HopThreadData> rows, String uid, String result, boolean colors) {
		try {
			JSONObject json = new JSONObject(result);
			if (!"ok".equals(json.optString("status"))) {
				return false;
			}
			JSONArray threads = json.getJSONArray("threads");
			ArrayList<HopThreadData> added = new ArrayList<>(threads.length());
			for (int i = 0; i < threads.length(); i++) {
				JSONObject th = threads.getJSONObject(i);
				int color = 0;
				// Color stays 0 when account colors are off, the value is empty or it fails to
				// parse.
				if (colors && th.optString("color").length() > 0) {
					try {
						color = Color.parseColor(th.optString("color"));
					} catch (IllegalArgumentException e) {
						Logger.warn("HopDataProvider: bad color " + th.optString("color"));
					}
				}
				// Example: uid u1, id 42 and chain_id 7 give atid u1@42/7; with no chain_id it is
				// u1@42/.
				added.add(new HopThreadData(uid + "@" + th.getString("id") + "/" + th.optString("chain_id", ""),
						th.optString("image", null), th.optString("date", null), th.optString("name", null),
						th.optString("text", null), color, th.optInt("unseen", 0), th.optLong("ts", 0)));
			}
			// Several accounts' callbacks may add at once, hence the lock. The whole answer is
			// parsed first, so a thread that throws adds none of that answer.
			synchronized (rows) {
				rows.addAll(added);
			}
			return true;
		} catch (JSONException e) {
			Logger.err("HopDataProvider: failed to parse threads - " + e.getMessage());
			return false;
		}
	}

	private static void keepRows(Context ctx, int appWidgetId, ArrayList<HopThreadData> rows, int limit, boolean merged) {
		// A single account's rows keep the server's order, already limited by the request. Merged
		// rows are sorted newest first and cut to the limit. Example: ts 300, 100, 200 with limit
		// 2 leave 300, 200.
		if (merged) {
			Collections.sort(rows, new Comparator<HopThreadData>() {
				@Override
				public int compare(HopThreadData a, HopThreadData b) {
					return Long.compare(b.ts, a.ts);
				}
			});
			if (limit > 0 && rows.size() > limit) {
				rows.subList(limit, rows.size()).clear();
			}
		}
		_s_rows.put(appWidgetId, rows);
		// registerObserver watches DATA_URI with its descendants, so this change makes every
		// widget list reload.
		ctx.getContentResolver().notifyChange(Uri.withAppendedPath(HopWidgetProvider.DATA_URI, String.valueOf(appWidgetId)), null);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
