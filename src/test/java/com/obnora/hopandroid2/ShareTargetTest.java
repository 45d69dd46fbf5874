/*
 * Robolectric tests for the activities that receive shares from other apps and pass the payload on
 * as JSON. The share helper starts a receiver with an intent and polls the main looper until the
 * receiver starts the app's launch activity. It then returns the JSON found in that intent's
 * "jsondata" extra. The module must hand out the same JSON once and then return null. The static
 * getSharedData is also called directly to check how mailto, view and shortcut intents map to
 * keys, and that an empty share gives no payload and opens nothing.
 */
package com.obnora.hopandroid2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 17: the share target. */
@RunWith(RobolectricTestRunner.class)
public class ShareTargetTest {

	/**
	 * The Robolectric application gives access to the manifest's activities, the shadow content
	 * resolver and the record of started activities.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void sharedTextAndImageReachTheLauncherAsJson() throws Exception {
		// both receivers take a shared image, as the manifest says
		List<String> targets = new ArrayList<>();
		// Queries the activities that the loaded manifest declares for ACTION_SEND with image/png.
		for (ResolveInfo info : app.getPackageManager().queryIntentActivities(new Intent(Intent.ACTION_SEND).setType("image/png"), 0)) {
			targets.add(info.activityInfo.name);
		}
		assertTrue(targets.containsAll(Arrays.asList(SendIntentReceiver.class.getName(), SendIntentReceiverToMyself.class.getName())));

		Intent text = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hello hop");
		// EXTRA_TEXT comes back as the first entry of a "text" array.
		JSONObject json = share(SendIntentReceiver.class, text);
		assertEquals("hello hop", json.getJSONArray("text").getString(0));
		// JavaScript reads the same payload from the module, once
		Hopandroid2Module module = new Hopandroid2Module();
		// The module must return exactly the JSON string that the launch intent carried.
		assertEquals(json.toString(), module.getShareData());
		// A second read returns null, so the payload is handed out only once.
		assertNull(module.getShareData());

		// the host's part: another app's image behind a content Uri
		Uri uri = Uri.parse("content://com.example.gallery/images/photo.png");
		byte[] picture = { (byte) 0x89, 'P', 'N', 'G', 1, 2, 3 };
		// The shadow content resolver serves these bytes for the Uri, standing in for another
		// app's content provider.
		shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(picture));
		Intent image = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, uri);
		json = share(SendIntentReceiverToMyself.class, image);
		// This receiver marks its payload with "toMyself": true.
		assertTrue(json.getBoolean("toMyself"));
		// The image is reported as a local file Uri rather than the content Uri, so the receiver
		// must copy the stream.
		File local = new File(Uri.parse(json.getJSONArray("images").getString(0)).getPath());
		// The copy must sit directly in the app's cache directory and hold the same bytes.
		assertEquals(app.getCacheDir(), local.getParentFile());
		assertArrayEquals(picture, Files.readAllBytes(local.toPath()));
	}

	@Test
	public void addressesLinksAndEmptySharesFollowTheirAction() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).get();
		// With ACTION_SENDTO the whole mailto Uri is stored under "mailto"; the third argument is
		// false in each direct call here.
		JSONObject json = new JSONObject(SendIntentReceiver.getSharedData(activity, new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:ann@example.test")), false));
		assertEquals("mailto:ann@example.test", json.getString("mailto"));
		// A VIEW intent's Uri is stored whole under "hopscheme".
		json = new JSONObject(SendIntentReceiver.getSharedData(activity, new Intent(Intent.ACTION_VIEW, Uri.parse("spike://conversation/open?tid=1")), false));
		assertEquals("spike://conversation/open?tid=1", json.getString("hopscheme"));
		// a sharing shortcut names the address without its scheme
		Intent shortcut = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_SHORTCUT_ID, "bob@example.test");
		json = new JSONObject(SendIntentReceiver.getSharedData(activity, shortcut, false));
		// The shortcut id has no scheme, so "mailto:" is put in front of it.
		assertEquals("mailto:bob@example.test", json.getString("mailto"));
		// nothing usable: no payload, and the receiver closes without opening the app
		assertNull(SendIntentReceiver.getSharedData(activity, new Intent(Intent.ACTION_SEND).setType("text/plain"), false));
		Activity receiver = Robolectric.buildActivity(SendIntentReceiver.class, new Intent(Intent.ACTION_SEND).setType("text/plain")).create().get();
		// Polls up to 500 times, 20 ms apart (about 10 seconds), running main-looper tasks each
		// time, because the receiver may finish from work posted back to the main thread.
		for (int i = 0; i < 500 && !receiver.isFinishing(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(receiver.isFinishing());
		// Nothing was started, so the app was not opened for an empty share.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	/** Starts the receiver with the share and waits for the launcher intent it opens. */
	private JSONObject share(Class<? extends Activity> receiver, Intent intent) throws Exception {
		// Only create is run, so the receiver must do its work from onCreate.
		Robolectric.buildActivity(receiver, intent).create();
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			// getNextStartedActivity removes and returns the oldest recorded start, or null while
			// nothing has started yet.
			Intent launch = shadowOf(app).getNextStartedActivity();
			if (launch != null) {
				// Idles once more so any work posted right after the start runs before the test
				// returns.
				shadowOf(Looper.getMainLooper()).idle();
				// The started intent must target the same component as the package's launch
				// intent.
				assertEquals(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent(), launch.getComponent());
				return new JSONObject(launch.getStringExtra("jsondata"));
			}
			Thread.sleep(20);
		}
		// Reached after about 10 seconds (500 tries of 20 ms) with no start recorded.
		throw new AssertionError("the launcher was not opened");
	}
}
