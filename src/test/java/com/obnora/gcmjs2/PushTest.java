/*
 * Runs the push module end to end under Robolectric, covering token registration, posted
 * notifications, clicks, action buttons, channels, the badge and sharing shortcuts. Each test sets
 * up state through the inherited module or the fixture's push helper, idles the main looper so
 * posted work runs, then checks what reached the JavaScript callback, the posted notifications,
 * the mock server or the started activities. Several tests pause the launcher first, because the
 * background state is the case they examine. The reply and archive test queues exactly two server
 * answers, and these are used in the order the buttons are pressed.
 */
package com.obnora.gcmjs2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;

import com.obnora.app.SpikeActivity;
import com.obnora.tiles.LaunchTileService;
import com.obnora.widget2.HopWidgetProvider;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.appcelerator.kroll.JsFunction;
import org.appcelerator.kroll.KrollDict;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Jobs 2 to 7: the test plays the JavaScript side and Firebase's part (token, pushes). */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends PushFixture {

	// Job 2: registration reports the stored token, asks for the notification permission; Firebase's
	// token request fails here, then Firebase hands a new token to GcmListener.onNewToken.
	@Test
	public void registrationReportsStoredTokenThenNewToken() throws Exception {
		// The stored value is seeded before registering so the first success report can be told
		// apart from the later new token; commit writes it synchronously, before registration
		// reads it.
		Gcmjs2Module.getGcmPreferences(app).edit().putString("registration_id", "old").commit();
		JsFunction success = new JsFunction();
		KrollDict args = new KrollDict();
		args.put("success", success);
		module.registerForPushNotifications(args);
		// Idling the main looper lets any work that registration posted to the main thread run
		// before the assertions read the callback's calls.
		shadowOf(Looper.getMainLooper()).idle();
		// The reported device token is the stored value behind a "2@" prefix, so "old" is reported
		// as "2@old".
		assertEquals("2@old", success.calls.get(0).get("deviceToken"));
		// The permission request is made through the launcher activity, so that activity's shadow
		// holds the last requested permission.
		assertEquals(Manifest.permission.POST_NOTIFICATIONS,
			shadowOf(launcher.get()).getLastRequestedPermission().requestedPermissions[0]);

		// A freshly created listener service plays the part of Firebase handing over a token; it
		// must store the token and report it to the same success callback registered above.
		Robolectric.buildService(GcmListener.class).create().get().onNewToken("new");
		shadowOf(Looper.getMainLooper()).idle();
		// The newest report is the last entry in the list; earlier entries still hold the report
		// of the stored token.
		HashMap last = success.calls.get(success.calls.size() - 1);
		assertEquals("2@new", last.get("deviceToken"));
		assertEquals("onNewToken - token changed", last.get("message"));
		// getCurrentToken returns the plain stored token without the "2@" prefix, here "new".
		assertEquals("new", Gcmjs2Module.getCurrentToken(null));
	}

	// Job 3: with the app in the background a push becomes a local notification on the account's
	// priority channel, messaging style, large icon, the action set of its actionsid; the widget refreshes.
	@Test
	public void backgroundPushShowsNotification() throws Exception {
		// Pausing the launcher puts the app in the background, which is the state this test
		// expects to produce a local notification.
		launcher.pause();
		push(chat(":2:42", "m1", ",\"actionsid\":\"NC_ARCHIVE_READ\""));
		// The notification is looked up by account 1 and message id m1, the id given to chat.
		Notification n = posted("1@m1");
		assertNotNull(n);
		// The priority channel id ends with the account number, 1, so each account has its own
		// channel.
		assertEquals("com.obnora.app.ch.p.1", n.getChannelId());
		assertEquals("com.obnora.app.grp.p.", n.getGroup());
		assertNotNull(NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(n));
		assertNotNull(n.getLargeIcon());
		assertEquals("me@example.com", n.extras.getString(Notification.EXTRA_SUB_TEXT));
		// The action titles come in this order, so index 0 is reply and index 2 is archive;
		// notificationActionsCallServer relies on these indexes.
		assertEquals(List.of("Reply", "Mark as read", "Archive"), titles(n));
		// the group summary of the chats
		assertEquals(Notification.FLAG_GROUP_SUMMARY, shadowOf(nm).getNotification("c".hashCode()).flags & Notification.FLAG_GROUP_SUMMARY);
		// The widget refresh is checked as a broadcast carrying the provider's refresh action.
		assertTrue(hasBroadcast(HopWidgetProvider.ACTION_REFRESH));
		// a second chat: the summary lists both
		push(chat(":2:43", "m9", "").replace("Hi there", "See you"));
		// The summary is found under the hash code of "c" as its id; after a second chat with a
		// different text it holds one text line per chat, 2.
		CharSequence[] lines = shadowOf(nm).getNotification("c".hashCode()).extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
		assertEquals(2, lines.length);
	}

	// Job 4: a click on the notification goes through the trampoline: data stored, JavaScript told,
	// launcher opened with the json, trampoline finished.
	@Test
	public void notificationClickOpensAppWithData() throws Exception {
		JsFunction callback = new JsFunction();
		KrollDict args = new KrollDict();
		args.put("callback", callback);
		// Registering with a callback gives the trampoline a JavaScript function to tell about the
		// click.
		module.registerForPushNotifications(args);
		launcher.pause();
		String json = chat(":2:42", "m2", "");
		push(json);
		// Sending the content intent only records the started activity in the application's
		// shadow, so the test builds the trampoline from that recorded intent.
		posted("1@m2").contentIntent.send();
		Intent click = shadowOf(app).getNextStartedActivity();
		// create() alone must be enough: the trampoline's onCreate tells the callback, starts the
		// launcher and finishes.
		NotificationTrampoline trampoline = Robolectric.buildActivity(NotificationTrampoline.class, click).create().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Boolean.TRUE, callback.calls.get(0).get("clicked"));
		assertEquals(json, callback.calls.get(0).get("jsondata"));
		// The next started activity after the trampoline is the launcher, which carries the same
		// json as an extra.
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(SpikeActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(json, open.getStringExtra("jsondata"));
		assertTrue(trampoline.isFinishing());
		// The module also keeps the data, so JavaScript can read it later through
		// getNotificationData.
		assertEquals(json, module.getNotificationData());
	}

	// Job 5: the reply and archive buttons cancel the notification and call the server API; the
	// typed text reaches the server as typed.
	@Test
	public void notificationActionsCallServer() throws Exception {
		// Two empty JSON answers are queued, one for the reply request and one for the archive
		// request, used in that order.
		server.enqueue(new MockResponse().setBody("{}"));
		server.enqueue(new MockResponse().setBody("{}"));
		launcher.pause();
		push(chat(":2:42", "m3", ",\"actionsid\":\"NC_ARCHIVE_READ\""));
		Notification n = posted("1@m3");

		NotificationCompat.Action reply = NotificationCompat.getAction(n, 0);
		Intent typed = new Intent();
		Bundle text = new Bundle();
		// The expected message is this text without its trailing space, so plus, equals, ampersand
		// and the literal "%25" must pass through form encoding unchanged.
		text.putCharSequence("actReplyTxtFromRemoteInput", "1+1 = 2 & 100%25 ");
		// The results bundle is keyed by the remote input's result key, which must match the key
		// the reply action declares.
		RemoteInput.addResultsToIntent(reply.getRemoteInputs(), typed, text);
		// Sending with a fill-in intent merges the typed results into the action's own intent, as
		// the system does when the user replies.
		reply.getActionIntent().send(app, 0, typed);
		shadowOf(Looper.getMainLooper()).idle();
		// posted returning null shows that the reply cancelled the notification.
		assertNull(posted("1@m3"));
		// takeRequest waits up to five seconds, so a request sent from another thread still has
		// time to arrive.
		RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
		assertEquals("/api/2/send/reply/", request.getPath());
		Map<String, String> fields = form(request);
		assertEquals("1+1 = 2 & 100%25", fields.get("message"));
		assertEquals("m3", fields.get("reply_id"));
		assertEquals("tok1", fields.get("token"));
		// Only the "c-1-" prefix of the id is fixed by the test.
		assertTrue(fields.get("id").startsWith("c-1-"));

		// Index 2 is the archive action, following the title order checked earlier; it must post
		// action "hide" for thread ":2:42".
		NotificationCompat.getAction(n, 2).getActionIntent().send();
		shadowOf(Looper.getMainLooper()).idle();
		request = server.takeRequest(5, TimeUnit.SECONDS);
		assertEquals("/api/2/threads/action/", request.getPath());
		fields = form(request);
		assertEquals("hide", fields.get("action"));
		assertEquals(":2:42", fields.get("id"));
	}

	// Job 6: account channels, their settings, a custom thread channel, the settings screens.
	@Test
	public void accountChannelsAndSettings() throws Exception {
		// Adding account 1 creates channels whose ids end with ".1", grouped under a channel group
		// for that account.
		module.addAccount("1");
		NotificationChannel priority = nm.getNotificationChannel("com.obnora.app.ch.p.1");
		assertEquals("com.obnora.app.chgrp.1", priority.getGroup());
		assertNotNull(nm.getNotificationChannel("com.obnora.app.ch.cal.1"));
		assertNotNull(nm.getNotificationChannel("com.obnora.app.ch.p.vc"));
		// The settings map is keyed by channel kind, such as priority and other, and each entry
		// holds enabled and importance.
		HashMap settings = module.getNotificationSettings("1");
		assertEquals(true, ((HashMap) settings.get("priority")).get("enabled"));
		assertEquals(NotificationManager.IMPORTANCE_HIGH, ((HashMap) settings.get("priority")).get("importance"));
		// the "other" channel is MIN with the bundled silent sound: off
		assertEquals(false, ((HashMap) settings.get("other")).get("enabled"));

		// Editing creates a thread channel whose id places the thread id between the prefix and
		// the account, then opens that channel's system settings through the launcher activity.
		module.editNotificationChannel("1", ":2:42", "Bob", false);
		assertEquals("Bob", nm.getNotificationChannel("com.obnora.app.ch.:2:42.1").getName().toString());
		Intent open = shadowOf(launcher.get()).getNextStartedActivity();
		assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, open.getAction());
		assertEquals("com.obnora.app.ch.:2:42.1", open.getStringExtra(Settings.EXTRA_CHANNEL_ID));
		// With null arguments, openNotificationSettings opens the app-wide notification settings
		// and returns true.
		assertTrue(module.openNotificationSettings(null, null));
		assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(launcher.get()).getNextStartedActivity().getAction());

		// Removing the account deletes its channels, and the settings then report the priority
		// channel as disabled.
		module.removeAccount("1");
		assertNull(nm.getNotificationChannel("com.obnora.app.ch.p.1"));
		assertEquals(false, ((HashMap) module.getNotificationSettings("1").get("priority")).get("enabled"));
	}

	// Job 7: the badge reaches the launch tile; a sharing shortcut without a picture is published.
	@Test
	public void badgeAndSharingShortcut() throws Exception {
		// The badge count of 3 must show up as the tile's subtitle once the tile starts listening.
		module.setBadge(3);
		LaunchTileService tile = Robolectric.setupService(LaunchTileService.class);
		tile.onStartListening();
		assertEquals("3 unread messages", tile.getQsTile().getSubtitle().toString());

		KrollDict data = new KrollDict();
		data.put("account", "1");
		data.put("thread_id", ":2:42");
		// The trailing colon in the name is dropped from the short label, as the assertion on
		// "Bob" shows.
		data.put("name", "Bob:");
		data.put("cid", "bob@example.com");
		// The null second argument is what makes this a shortcut without a picture.
		module.createSharingShortcut(data, null);
		List<ShortcutInfoCompat> shortcuts = ShortcutManagerCompat.getDynamicShortcuts(app);
		assertEquals(1, shortcuts.size());
		ShortcutInfoCompat shortcut = shortcuts.get(0);
		// The shortcut id is the contact's cid, and the intent's data carries the account and the
		// thread id as query parameters.
		assertEquals("bob@example.com", shortcut.getId());
		assertEquals("Bob", shortcut.getShortLabel().toString());
		assertEquals("spike://conversation/open?account=1&tid=:2:42", shortcut.getIntent().getDataString());
		assertTrue(shortcut.getCategories().contains("com.obnora.sharingshortcuts.category.GENERAL_SHARE_TARGET"));
	}
}
