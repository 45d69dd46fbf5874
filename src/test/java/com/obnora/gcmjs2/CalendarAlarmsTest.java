/*
 * Tests calendar reminder alarms in the push module, acting as both the scheduling caller and the
 * system. Scheduling updates arms one alarm per event at its time in seconds, and firing an alarm
 * posts a notification on the calendar channel. A later call with removals cancels both the alarm
 * and the notification. After all alarms are cleared, the boot broadcast re-arms the stored ones.
 * Without exact-alarm permission, alarms are armed inexactly and re-armed exactly once the
 * permission-change broadcast arrives.
 */
package com.obnora.gcmjs2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;

import java.util.HashMap;
import java.util.Set;
import java.util.TreeSet;

import org.appcelerator.kroll.KrollDict;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/** Job 8: the test plays the JavaScript side (scheduleCalendarNotifications) and the system (alarm, boot). */
@RunWith(RobolectricTestRunner.class)
public class CalendarAlarmsTest extends PushFixture {

	/**
	 * One reminder as the scheduler takes it: the time, in epoch seconds, and the account uid sit
	 * inside userInfo, and the notification id is "n" plus the event id.
	 */
	static HashMap<String, Object> alarm(String id, long time) {
		HashMap<String, Object> userInfo = new HashMap<>();
		userInfo.put("time", time);
		userInfo.put("uid", "1");
		HashMap<String, Object> alarm = new HashMap<>();
		alarm.put("id", id);
		alarm.put("notificationId", "n" + id);
		alarm.put("alertTitle", "Meeting " + id);
		alarm.put("alertBody", "Room 2");
		alarm.put("headerTitle", "Calendar");
		alarm.put("sound", "default");
		alarm.put("userInfo", userInfo);
		return alarm;
	}

	void schedule(Object[] remove, Object... update) {
		KrollDict data = new KrollDict();
		data.put("remove", remove);
		data.put("update", update);
		// remove and update are both arrays; an empty remove array removes nothing.
		module.scheduleCalendarNotifications(data);
	}

	Set<Long> armed() {
		Set<Long> times = new TreeSet<>();
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
			// Trigger times are cut to seconds to compare with the scheduled times. The set drops
			// duplicates, so two alarms at one time count once.
			times.add(a.getTriggerAtMs() / 1000);
		}
		return times;
	}

	@Test
	public void alarmsArmFireOnTheirChannelAreRemovedAndComeBackAfterBoot() {
		// An hour ahead, so both alarms lie in the future when armed.
		long t = System.currentTimeMillis() / 1000 + 3600;
		schedule(new Object[0], alarm("e1", t), alarm("e2", t + 60));
		assertEquals(Set.of(t, t + 60), armed());

		// The alarm goes off: AlarmManager sends its intent to the receiver
		AlarmManager am = app.getSystemService(AlarmManager.class);
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
			if (a.getTriggerAtMs() == t * 1000) {
				// Only e1's alarm fires; e2 stays armed for the later steps.
				shadowOf(am).fireAlarm(a);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		// The notification is found by the hash of its notificationId, "ne1".
		Notification n = shadowOf(nm).getNotification("ne1".hashCode());
		assertEquals("com.obnora.app.ch.cal.1", n.getChannelId());
		assertTrue(n.extras.getString(Notification.EXTRA_TITLE).endsWith("Meeting e1"));

		// JavaScript removes e1 and keeps e2
		schedule(new Object[] { alarm("e1", t) }, alarm("e2", t + 60));
		// Removing e1 cancels its posted notification as well as its alarm.
		assertNull(shadowOf(nm).getNotification("ne1".hashCode()));
		assertEquals(Set.of(t + 60), armed());

		// A reboot clears the alarms; the boot broadcast arms the stored ones again
		am.cancelAll();
		assertEquals(Set.of(), armed());
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		// Only e2 returns, so the removal of e1 was stored and not just its alarm cancelled.
		assertEquals(Set.of(t + 60), armed());
	}

	@Test
	public void withoutTheExactAlarmPermissionAlarmsAreInexactUntilItIsGiven() {
		// The shadow flag is static, and the test sets it back to true before it ends.
		ShadowAlarmManager.setCanScheduleExactAlarms(false);
		assertFalse(module.hasScheduleAlarmPermission());
		schedule(new Object[0], alarm("e3", System.currentTimeMillis() / 1000 + 600));
		ShadowAlarmManager am = shadowOf(app.getSystemService(AlarmManager.class));
		// WINDOW_HEURISTIC marks an inexact alarm in the shadow.
		assertEquals(ShadowAlarmManager.WINDOW_HEURISTIC, am.getScheduledAlarms().get(0).getWindowLengthMs());

		ShadowAlarmManager.setCanScheduleExactAlarms(true);
		app.sendBroadcast(new Intent(AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED));
		shadowOf(Looper.getMainLooper()).idle();
		// Still one alarm: the exact alarm replaces the inexact one instead of adding to it.
		assertEquals(1, am.getScheduledAlarms().size());
		assertEquals(ShadowAlarmManager.WINDOW_EXACT, am.getScheduledAlarms().get(0).getWindowLengthMs());
	}
}
