/*
 * Tests how chat pushes become notifications. The message type picks the channel, group and
 * category, a custom per-thread channel overrides the type channel, and the video-call sound picks
 * its own channel. Action buttons depend on actionsid, the thread kind and the app lock. An
 * account without aliases gets its cid as alias. With a registered callback and the launcher
 * resumed, pushes go to the callback; once paused, they become notifications that a delete_mid
 * push removes.
 */
package com.obnora.gcmjs2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.os.Looper;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.appcelerator.kroll.JsFunction;
import org.appcelerator.kroll.KrollDict;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules jobs 3 and 5 rest on: channel naming, action sets by actionsid, foreground vs notification. */
@RunWith(RobolectricTestRunner.class)
public class PushRulesTest extends PushFixture {

	/**
	 * Like chat, but with the type tt and the sound as parameters. actions is spliced into extra,
	 * so it must start with a comma.
	 */
	static String msg(String tid, String mid, String tt, String sound, String actions) {
		return "{\"type\":\"msg\",\"uid\":\"1\",\"cid\":\"bob@example.com\",\"tid\":\"" + tid + "\",\"mid\":\"" + mid
			+ "\",\"alert\":\"Hi\",\"tt\":\"" + tt + "\",\"sound\":\"" + sound + "\",\"extra\":{\"name\":\"Bob\"" + actions + "}}";
	}

	@Test
	public void channelByTypeCustomChannelAndVideochat() {
		// With the launcher paused the app is in the background, where pushes become
		// notifications.
		launcher.pause();
		push(msg(":2:1", "a", "c", "note", ""));
		push(msg(":2:2", "b", "i", "note", ""));
		module.editNotificationChannel("1", ":2:3", "Bob", false);
		push(msg(":2:3", "c", "i", "note", ""));
		push(msg(":2:4", "d", "c", "videocall.m4a", ""));
		// tt "c" gives the .p. channel and tt "i" the .o. channel with the email category.
		assertEquals("com.obnora.app.ch.p.1", posted("1@a").getChannelId());
		assertEquals("com.obnora.app.ch.o.1", posted("1@b").getChannelId());
		assertEquals(Notification.CATEGORY_EMAIL, posted("1@b").category);
		// The custom channel set for thread :2:3 wins over the type channel, while the group stays
		// the .p. one.
		assertEquals("com.obnora.app.ch.:2:3.1", posted("1@c").getChannelId());
		assertEquals("com.obnora.app.grp.p.", posted("1@c").getGroup());
		// The videocall sound alone selects the vc channel and the call category.
		assertEquals("com.obnora.app.ch.p.vc", posted("1@d").getChannelId());
		assertEquals(Notification.CATEGORY_CALL, posted("1@d").category);
	}

	@Test
	public void actionSetsByActionsId() {
		launcher.pause();
		push(msg(":2:1", "a", "c", "note", ",\"actionsid\":\"NC_ARCHIVE_TRASH\""));
		push(msg(":2:1", "b", "c", "note", ",\"actionsid\":\"NC_TRASH_READ\""));
		push(msg("c:9", "c", "c", "note", ",\"actionsid\":\"NC_ARCHIVE_TRASH\""));
		push(msg(":2:1", "d", "c", "note", ""));
		// Reply comes first, then the two named actions in reverse of their order in the id.
		assertEquals(List.of("Reply", "Delete", "Archive"), titles(posted("1@a")));
		assertEquals(List.of("Reply", "Mark as read", "Delete"), titles(posted("1@b")));
		// a channel thread never offers delete
		assertEquals(List.of("Reply", "Mark as read", "Archive"), titles(posted("1@c")));
		// Without actionsid there are no buttons at all, not even Reply.
		assertEquals(List.of(), titles(posted("1@d")));
		// a push without a thread id still gets its notification
		push(msg(":2:1", "f", "c", "note", ",\"actionsid\":\"NC_ARCHIVE_READ\"").replace("\"tid\":\":2:1\",", ""));
		assertEquals(List.of("Reply", "Mark as read", "Archive"), titles(posted("1@f")));
		// with the app lock on, no action buttons
		app.getAppProperties().setString("touchid.lock", "1");
		push(msg(":2:1", "e", "c", "note", ",\"actionsid\":\"NC_ARCHIVE_READ\""));
		assertEquals(List.of(), titles(posted("1@e")));
	}

	@Test
	public void anAccountWithoutAliasesHasItsCidAsAlias() {
		// Removing only aliasesHash leaves the rest of the account unchanged.
		app.getAppProperties().setString("accounts", ACCOUNTS.replace(",\"aliasesHash\":{\"me@example.com\":1}", ""));
		Gcmjs2Module.AccountUser user = Gcmjs2Module.getUserSettings("1");
		assertEquals("tok1", user.token);
		assertEquals(Set.of("me@example.com"), user.aliases);
	}

	@Test
	public void foregroundPushGoesToJavaScriptOthersByType() {
		JsFunction callback = new JsFunction();
		KrollDict args = new KrollDict();
		args.put("callback", callback);
		// With a callback registered and the launcher still resumed, pushes count as foreground.
		module.registerForPushNotifications(args);
		push(msg(":2:1", "a", "c", "note", ""));
		// A foreground chat push posts nothing and reaches the callback with clicked false.
		assertNull(posted("1@a"));
		HashMap fg = callback.calls.get(0);
		assertEquals(Boolean.FALSE, fg.get("clicked"));
		assertEquals(Boolean.TRUE, fg.get("foreground"));
		assertEquals("fcm-1", fg.get("message_id"));

		// sync pushes never show a notification: JavaScript gets the throttled account list
		push("{\"type\":\"sync\",\"uid\":\"1\"}");
		// Extra looper time lets the throttled account-list call reach the callback.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		assertEquals("1", callback.calls.get(1).get("uids"));

		// in the background the same push is a notification, and a delete_mid push removes it
		launcher.pause();
		push(msg(":2:1", "a", "c", "note", ""));
		assertNotNull(posted("1@a"));
		push("{\"type\":\"delete_mid\",\"uid\":\"1\",\"mid\":\"a\"}");
		assertNull(posted("1@a"));
		// The background pushes add no callback calls; only the foreground message and the sync
		// reached it.
		assertEquals(2, callback.calls.size());
	}
}
