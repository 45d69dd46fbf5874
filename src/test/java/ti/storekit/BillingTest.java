/*
 * Runs BillingModule on a JVM with no Play Store and checks each entry point. Connecting, querying
 * products, reading the country and purchasing all end in a failure or empty answer. Each callback
 * is a JsFunction whose next() runs the main looper until the answer comes, and a transactionState
 * listener confirms that a resume reports no purchase.
 */
package ti.storekit;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.HashMap;

import org.appcelerator.kroll.JsFunction;
import org.appcelerator.kroll.KrollDict;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 31: without a Play Store the billing client ends unavailable, and no purchase looks made. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
	@Test
	public void connectionAndProductQueryAnswerUnavailable() throws Exception {
		BillingModule billing = new BillingModule();
		JsFunction transactions = new JsFunction();
		// Catches any purchase event, so the end of the test can assert there were none.
		billing.addEventListener("transactionState", transactions);

		JsFunction connection = new JsFunction();
		billing.startConnection(connection);
		HashMap connected = connection.next();
		assertEquals(false, connected.get("success"));
		// The connection callback fails, and its error starts with "billing unavailable".
		assertTrue((String) connected.get("error"), ((String) connected.get("error")).startsWith("billing unavailable"));
		KrollDict state = billing.connectionState();
		assertEquals(false, state.get("success"));
		assertEquals(false, state.get("connected"));
		// connectionState reports the same failure and the same error text.
		assertEquals(connected.get("error"), state.get("error"));

		JsFunction products = new JsFunction();
		// The call returns false and still answers through the callback.
		assertFalse(billing.requestProductsList(new String[] { "premium.monthly" }, products));
		HashMap answer = products.next();
		assertEquals(false, answer.get("success"));
		assertEquals("the device does not support subscriptions & product details", answer.get("error"));

		JsFunction country = new JsFunction();
		billing.countryCode(country);
		// Without billing, the country code is an empty string.
		assertEquals("", country.next().get("country"));

		KrollDict opts = new KrollDict();
		opts.put("product", "premium.monthly");
		assertFalse(billing.purchase(opts));
		billing.onResume(null);
		shadowOf(getMainLooper()).idle();
		// Runs the looper, waits briefly for work on other threads, then runs it again, so late
		// transaction events would arrive before the check.
		Thread.sleep(200);
		shadowOf(getMainLooper()).idle();
		assertTrue(transactions.calls.toString(), transactions.calls.isEmpty());
	}
}
