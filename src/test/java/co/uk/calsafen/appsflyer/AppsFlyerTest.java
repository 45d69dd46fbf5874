/*
 * Checks that AppsFlyerModule.startTracking returns null for a config without appsFlyerDevKey,
 * even with isDebug set, and an empty string once a dev key and cuid are given; Robolectric
 * supplies the Android classes.
 */
package co.uk.calsafen.appsflyer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.appcelerator.kroll.KrollDict;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 33: attribution starts only with a dev key. */
@RunWith(RobolectricTestRunner.class)
public class AppsFlyerTest {
	@Test
	public void startTrackingAnswersEmptyWithKeyAndNullWithout() {
		AppsFlyerModule appsFlyer = new AppsFlyerModule();
		KrollDict noKey = new KrollDict();
		noKey.put("isDebug", true);
		assertNull(appsFlyer.startTracking(noKey));

		KrollDict config = new KrollDict();
		config.put("appsFlyerDevKey", "devkey-123");
		config.put("cuid", "user-1");
		assertEquals("", appsFlyer.startTracking(config));
	}
}
