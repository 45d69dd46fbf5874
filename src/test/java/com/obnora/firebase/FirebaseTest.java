/*
 * Checks the Firebase module's logging of analytics events after starting it in debug mode. A
 * valid event logs one line naming it. Each invalid event name gives exactly one line saying which
 * rule it broke, and each bad parameter gets its own line while the event is still logged. The log
 * buffer is cleared after start, and only lines under the module logger's tag are read.
 */
package com.obnora.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.appcelerator.kroll.KrollDict;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Job 34: analytics events and the name and parameter rules in front of them. */
@RunWith(RobolectricTestRunner.class)
public class FirebaseTest {
	private final FirebaseModule firebase = new FirebaseModule();

	@Before
	public void start() {
		KrollDict args = new KrollDict();
		args.put("isDebug", true);
		firebase.start(args);
		// start logs lines of its own; clearing here keeps them out of the assertions.
		ShadowLog.clear();
	}

	private static KrollDict event(String name, KrollDict data) {
		KrollDict event = new KrollDict();
		event.put("name", name);
		event.put("data", data);
		return event;
	}

	private static List<String> logs() {
		List<String> messages = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Logger.TAG)) {
			messages.add(item.msg);
		}
		return messages;
	}

	@Test
	public void logEventWithAGoodNameLogs() {
		KrollDict data = new KrollDict();
		data.put("thread_count", 3);
		// The name has spaces around it but is logged without them, so names are trimmed before
		// the rules apply.
		firebase.logEvent(event(" share_done ", data));
		assertEquals(List.of(Logger.TAG + " logEvent - event: share_done"), logs());
	}

	@Test
	public void nameAndParameterRulesRefuseTheBadCases() {
		String[][] bad = {
			{ "", "name is empty" },
			{ "a234567890123456789012345678901234567890x", "is too long: 41" },
			{ "1st_event", "start with a letter" },
			{ "share-done", "start with a letter" },
			{ "first_open", "reserved name" },
			{ "firebase_share", "cannot start with: firebase_" },
			{ "google_share", "cannot start with: google_" },
			{ "ga_share", "cannot start with: ga_" },
		};
		for (String[] c : bad) {
			ShadowLog.clear();
			firebase.logEvent(event(c[0], null));
			List<String> logs = logs();
			// Each bad name must give exactly one log line; the name doubles as the assertion
			// message.
			assertEquals(c[0], 1, logs.size());
			assertTrue(logs.get(0), logs.get(0).contains("is invalid: ") && logs.get(0).endsWith(c[1]));
		}

		ShadowLog.clear();
		KrollDict data = new KrollDict();
		data.put("ga_source", "push");
		// 101 characters, reported as too long with that count.
		data.put("note", "x".repeat(101));
		data.put("empty", null);
		data.put("tags", new Object[] { "a" });
		data.put("pinned", true);
		firebase.logEvent(event("thread_opened", data));
		String all = String.join("\n", logs());
		// The expected text, including its two spaces, must match the module's message character
		// for character.
		assertTrue(all, all.contains("'ga_source',  is invalid: cannot start with: ga_"));
		assertTrue(all, all.contains("'note' is too long: 101"));
		assertTrue(all, all.contains("'empty' is null"));
		assertTrue(all, all.contains("'tags' has invalid type"));
		// The boolean is kept as an integer, and the event is still logged after all the parameter
		// problems.
		assertTrue(all, all.contains("'pinned' boolean converted to integer"));
		assertTrue(all, all.contains("logEvent - event: thread_opened"));
	}
}
