/*
 * Checks that each entry action resolves, through the manifest, to an activity that finishes at
 * once and starts the launcher activity with a JSON string. handOff resolves and builds the
 * activity, reads the JSON extra, and checks that the send receiver holds the same string, which
 * it returns once and then null. The tests cover compose, settings and search, including a quoted
 * query and an absent or empty one.
 */
package com.obnora.hopandroid2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EntryActivitiesTest {

	/** Starts the activity as the system would for the intent's action and returns what it handed to the launcher. */
	private static String handOff(Intent intent) {
		// Limiting the intent to this package makes resolution pick this app's activity.
		intent.setPackage("com.obnora.app");
		// The resolved activity is loaded by class name, so the test starts the same class the
		// manifest declares.
		String name = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
		Class<? extends Activity> type;
		try {
			type = Class.forName(name).asSubclass(Activity.class);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
		Activity activity = Robolectric.buildActivity(type, intent).create().get();
		assertTrue(activity.isFinishing());
		Intent launcher = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("com.obnora.app.SpikeActivity", launcher.getComponent().getClassName());
		String data = launcher.getStringExtra("jsondata");
		// The first getData returns the stored JSON, and the second returns null, so the data is
		// handed out only once.
		assertEquals(data, SendIntentReceiver.getData());
		assertNull(SendIntentReceiver.getData());
		return data;
	}

	@Test
	public void entryActivitiesHandTheirActionToTheLauncher() {
		assertEquals("{\"composeAction\":true}", handOff(new Intent("com.obnora.hopandroid2.action.NEW_MESSAGE_ACTION")));
		assertEquals("{\"settingsAction\":true}", handOff(new Intent(Intent.ACTION_APPLICATION_PREFERENCES)));
		Intent search = new Intent("com.google.android.gms.actions.SEARCH_ACTION").putExtra("query", "lunch \"today\"");
		// Quotes in the query are escaped inside the JSON string.
		assertEquals("{\"searchAction\":true,\"query\":\"lunch \\\"today\\\"\"}", handOff(search));
	}

	@Test
	public void searchWithoutAQueryHandsThePlainSearchAction() {
		assertEquals("{\"searchAction\":true}", handOff(new Intent("com.google.android.gms.actions.SEARCH_ACTION")));
		// An empty query produces the same JSON as no query at all.
		assertEquals("{\"searchAction\":true}",
			handOff(new Intent("com.google.android.gms.actions.SEARCH_ACTION").putExtra("query", "")));
	}
}
