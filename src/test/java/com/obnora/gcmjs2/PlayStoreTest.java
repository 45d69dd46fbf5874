package com.obnora.gcmjs2;

import static org.appcelerator.kroll.JsFunction.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.appcelerator.kroll.JsFunction;
import org.appcelerator.kroll.KrollDict;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Job 10: with no Play Store the update check, the review and the install referrer end in their unavailable branches. */
@RunWith(RobolectricTestRunner.class)
public class PlayStoreTest extends PushFixture {

	@Test
	public void playCallsEndInTheirUnavailableBranches() throws Exception {
		JsFunction update = new JsFunction();
		JsFunction referrer = new JsFunction();
		KrollDict args = new KrollDict();
		args.put("update", true);
		module.checkUpdateAvailable(args, update);
		module.startInAppReview();
		module.getInstallReferrer(referrer);
		assertTrue(waitFor(() -> referrer.calls.size() == 1 && ShadowLog.getLogsForTag("[HOP][PUSH]").stream()
			.anyMatch(l -> l.msg.endsWith("startInAppReview - failed to continue the in-app review"))));
		assertEquals("not supported", referrer.calls.get(0).get("error"));
		// The failed update query answers nothing and starts no update flow
		assertTrue(update.calls.isEmpty());
		assertNull(shadowOf(launcher.get()).getNextStartedActivity());

		// With no activity (the app in the background) the check answers that no update is available
		launcher.pause().stop().destroy();
		module.checkUpdateAvailable(args, update);
		assertEquals(false, update.calls.get(0).get("updateAvailable"));
	}
}
