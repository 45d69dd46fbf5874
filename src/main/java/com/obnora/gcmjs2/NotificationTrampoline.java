package com.obnora.gcmjs2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.appcelerator.kroll.KrollDict;
import org.json.JSONObject;

// when user clicks on a notification, we get the json data and it is delivered to the notification trampoline activity as an intent extra
public class NotificationTrampoline extends Activity
{

	/**
	 * Short-lived hop for notification clicks and search actions. It caches the json, tells the
	 * running module, launches the app with the same json, and always finishes.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		if (intent == null) {
			Gcmjs2Module.loge("notification click trampoline: no intent!?");
			finish();
			return;
		}

		String uid = intent.getStringExtra("uid"); // uid related to the notification
		boolean videochat = intent.getBooleanExtra("videochat", false); // is a video chat notification
		boolean calendar = intent.getBooleanExtra("calendar", false); // is a calendar notification

		String jsondata = intent.getStringExtra("jsondata"); // get the json data from the intent
		if ("com.google.android.gms.actions.SEARCH_ACTION".equals(intent.getAction())) {
			// create artificial jsondata for the search query
			String query = intent.getStringExtra("query");
			Gcmjs2Module.logd("notification click trampoline: search: " + query);
			if (query != null) {
				// JSONObject.quote escapes the query, so a"b gives {"search":"a\"b"} and the
				// result stays valid json.
				jsondata = "{\"search\":" + JSONObject.quote(query) + "}";
			}
		}

		if (jsondata == null) {
			Gcmjs2Module.loge("notification click trampoline: intent without specific jsondata");
			finish();
			return;
		}

		// cache this notification jsondata for the app
		Gcmjs2Module.setNotificationDataImp(jsondata);

		// dispatch the json data as a openMessage data (so that it will be handled by a listener inside the js)
		Gcmjs2Module gcmjs2 = Gcmjs2Module.getInstance();
		// When the module instance is null, the cached data and the launch intent are the only
		// carriers of the json.
		if (gcmjs2 != null)
		{
			KrollDict d = new KrollDict();
			d.put("jsondata", jsondata);
			// we really clicked on it
			d.put("clicked", true);

			// dispatch the data to our listener within the js code - if any
			Gcmjs2Module.logd("notification click trampoline: fire internal openMessage event");
			gcmjs2.fireMessage(d);
		}

		// also launch the app with the data
		Gcmjs2Module.logd("notification click trampoline: launch the app");
		// Used only if getPackageName throws.
		String app_package = "com.obnora.app";
		try {
			app_package = getPackageName();
		} catch (Throwable _ex) {}
		Intent app_intent = getPackageManager().getLaunchIntentForPackage(app_package);
		if (app_intent != null) {
			app_intent.putExtra("jsondata", jsondata);
			startActivity(app_intent);
		}

		// Video chat and calendar notifications skip the summary refresh.
		if (!videochat && !calendar) {
			// update the summary notification for this account
			Gcmjs2Module.updateSummaryNotification(this, null/*NotificationManager*/, uid, null/*type*/, false);
		}

		finish();
	}

}
