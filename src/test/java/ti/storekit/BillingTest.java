package ti.storekit;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.kroll.KrollFunction;
import org.appcelerator.kroll.KrollObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 31: without a Play Store the billing client ends unavailable, and no purchase looks made. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
	static class Callback implements KrollFunction {
		final LinkedBlockingQueue<HashMap> calls = new LinkedBlockingQueue<>();

		public Object call(KrollObject o, HashMap args) {
			calls.add(args);
			return null;
		}

		public void callAsync(KrollObject o, HashMap args) {
			calls.add(args);
		}

		HashMap next() throws InterruptedException {
			for (int i = 0; i < 100; i++) {
				shadowOf(getMainLooper()).idle();
				HashMap args = calls.poll(50, TimeUnit.MILLISECONDS);
				if (args != null) {
					return args;
				}
			}
			throw new AssertionError("no callback");
		}
	}

	@Test
	public void connectionAndProductQueryAnswerUnavailable() throws Exception {
		BillingModule billing = new BillingModule();
		Callback transactions = new Callback();
		billing.addEventListener("transactionState", transactions);

		Callback connection = new Callback();
		billing.startConnection(connection);
		HashMap connected = connection.next();
		assertEquals(false, connected.get("success"));
		assertTrue((String) connected.get("error"), ((String) connected.get("error")).startsWith("billing unavailable"));
		KrollDict state = billing.connectionState();
		assertEquals(false, state.get("success"));
		assertEquals(false, state.get("connected"));
		assertEquals(connected.get("error"), state.get("error"));

		Callback products = new Callback();
		assertFalse(billing.requestProductsList(new String[] { "premium.monthly" }, products));
		HashMap answer = products.next();
		assertEquals(false, answer.get("success"));
		assertEquals("the device does not support subscriptions & product details", answer.get("error"));

		Callback country = new Callback();
		billing.countryCode(country);
		assertEquals("", country.next().get("country"));

		KrollDict opts = new KrollDict();
		opts.put("product", "premium.monthly");
		assertFalse(billing.purchase(opts));
		billing.onResume(null);
		shadowOf(getMainLooper()).idle();
		Thread.sleep(200);
		shadowOf(getMainLooper()).idle();
		assertTrue(transactions.calls.toString(), transactions.calls.isEmpty());
	}
}
