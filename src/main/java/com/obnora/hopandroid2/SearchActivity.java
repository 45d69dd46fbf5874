package com.obnora.hopandroid2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONObject;

/**
 * Activity with no UI that forwards a search request, including any voice query, to the app's
 * launch activity.
 */
public class SearchActivity extends Activity
{
	/**
	 * Action of the voice search intent from Google Play services. Only this action adds a query.
	 */
	private static final String ACTION_VOICE_SEARCH = "com.google.android.gms.actions.SEARCH_ACTION";

	private static void logd(String msg)
	{
		Log.d("[HOP][ACT-SEARCH]", "[HOP][ACT-SEARCH] "+msg);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		logd("onCreate");

		String jsonData = "{\"searchAction\":true}";

		Intent mainIntent = getIntent();
		if (mainIntent != null) {
			String action = mainIntent.getAction();
			if (ACTION_VOICE_SEARCH.equals(action)) {
				String q = mainIntent.getStringExtra("query");
				// With a missing or empty query, the plain searchAction payload is sent.
				if (q != null && q.length() > 0) {
					// quote() escapes the query so it stays a single JSON string value
					jsonData = "{\"searchAction\":true,\"query\":" + JSONObject.quote(q) + "}";
				}
			}
		}

		// The payload is stored in SendIntentReceiver and also sent as the "jsondata" extra.
		SendIntentReceiver.setData(jsonData);

		// Used only if getPackageName throws.
		String packageName = "com.obnora.app";
		try {
			packageName = getPackageName();
		} catch (Throwable x) {}

		// Hand the request over to the app's launch activity
		Intent launchIntent = getPackageManager().getLaunchIntentForPackage(packageName);
		launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		launchIntent.setFlags(
			Intent.FLAG_ACTIVITY_SINGLE_TOP							// if activity is currently in the foreground, then instead of starting a new one, trigger onNewIntent() on the current activity
			| Intent.FLAG_ACTIVITY_NEW_TASK							// start the activity as a task of its own
		);
		launchIntent.putExtra("jsondata", jsonData);

		// finish() only schedules teardown, so startActivity still runs with this context.
		finish();
		startActivity(launchIntent);
	}

	@Override
	public void onDestroy()
	{
		logd("onDestroy");
		super.onDestroy();
	}
}
