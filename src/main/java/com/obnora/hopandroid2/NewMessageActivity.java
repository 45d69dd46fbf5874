package com.obnora.hopandroid2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * Activity with no UI that hands a compose request to the app's launch activity, then closes
 * itself.
 */
public class NewMessageActivity extends Activity
{
	private static void logd(String msg)
	{
		Log.d("[HOP][ACT-COMPOSE]", "[HOP][ACT-COMPOSE] "+msg);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		logd("onCreate");

		String jsonData = "{\"composeAction\":true}";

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
