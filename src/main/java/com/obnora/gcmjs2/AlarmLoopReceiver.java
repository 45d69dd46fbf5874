/*
 * Schedules, cancels and receives one-shot calendar alarms. setAlarm builds a broadcast
 * PendingIntent aimed back at this receiver, carrying the alarm JSON in the "jsondata" extra. It
 * registers that intent with AlarmManager and falls back to less exact modes when exact alarms are
 * refused or fail. When an alarm fires, onReceive passes the JSON to
 * Gcmjs2Module.showCalendarNotification; after boot or a change of the exact-alarm permission, it
 * calls Gcmjs2Module.reschedulePendingCalendarAlarms instead. cancelAlarm rebuilds the same intent
 * so that it matches the one setAlarm registered.
 */
package com.obnora.gcmjs2;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.appcelerator.titanium.TiApplication;
import org.json.JSONObject;

public class AlarmLoopReceiver extends BroadcastReceiver
{
    /**
     * The same action is used to schedule an alarm and to recognise a fired one in onReceive.
     */
    private static final String ACTION_SET_ALARM = "obnora.app.alarms.loop.SET_ALARM";


    // ---------------
    // BroadcastReceiver

    /**
     * Process broadcast "intent": re-set all pending calendar alarms, or show a fired calendar alarm.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        final String action = intent.getAction();
        //
        // re-install calendar alarms after boot or SCHEDULE_EXACT_ALARM permission changed
        //
        final boolean isBoot = "android.intent.action.BOOT_COMPLETED".equals(action);
        // Alarms registered with AlarmManager are cleared by a reboot, so in both cases
        // rescheduling is handed to Gcmjs2Module.
        if(isBoot || "android.app.action.SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED".equals(action))
        {
            Gcmjs2Module.logd("AlarmLoopReceiver.onReceive - " + (isBoot ? "boot" : "schedule alarm permission given"));
            Gcmjs2Module.reschedulePendingCalendarAlarms(context);
            return;
        }
        //
        // set alarm
        //
        if(ACTION_SET_ALARM.equals(action))
        {
            final String jsonDataStr = intent.getStringExtra("jsondata");
            // Without the extra there is nothing to show, so the alarm is dropped after an error
            // log.
            if(jsonDataStr == null)
            {
                Gcmjs2Module.loge("AlarmLoopReceiver.onReceive - set alarm: no jsondata");
                return;
            }
            Gcmjs2Module.logd("AlarmLoopReceiver.onReceive - set alarm: " + action);
            Gcmjs2Module.showCalendarNotification(context, jsonDataStr);
            return;
        }
        //
        // unknown action
        //
        Gcmjs2Module.loge("AlarmLoopReceiver.onReceive - unknown action: " + action);
    }


    // ---------------
    // helpers

    private static AlarmManager alarmManager(final Context context)
    {
        // A null context falls back to the application context.
        final Context ctx = (context == null) ? TiApplication.getInstance().getApplicationContext() : context;
        return (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
    }

    // ---------------
    // set alarm

    public static void cancelAlarm(Context context, final String notificationId)
    {
        Gcmjs2Module.logd("AlarmLoopReceiver.cancelAlarm - cancel exact alarm, id: " + notificationId);
        final AlarmManager am = alarmManager(context);
        final Intent intent = new Intent(context, AlarmLoopReceiver.class);
        //
        intent.setAction(ACTION_SET_ALARM);
        // On API 29+ an identifier, and on every level a per-id type, make each intent distinct.
        // Intents that differ only in extras would match the same PendingIntent, since request
        // code 0 is shared by all alarms.
        if(Build.VERSION.SDK_INT >= 29)
        {
            intent.setIdentifier(notificationId);
        }
        intent.setType("CalendarAlarm" + notificationId);
        //
        final PendingIntent pintent = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        // With FLAG_NO_CREATE, getBroadcast returns null instead of creating an intent when no
        // matching PendingIntent exists.
        if(pintent != null)
        {
            am.cancel(pintent);
        }
        else
        {
            Gcmjs2Module.loge("AlarmLoopReceiver.cancelAlarm - pending intent not found");
        }
    }

    /**
     * The "time" field is in seconds and is multiplied into milliseconds; for example, time 90
     * gives 90000 ms. A missing time gives 0, a moment already passed.
     */
    public static void setAlarm(Context context, final String notificationId, final JSONObject jsondata)
    {
        final Intent intent = new Intent(context, AlarmLoopReceiver.class);
        intent.setAction(ACTION_SET_ALARM);
        if(Build.VERSION.SDK_INT >= 29)
        {
            intent.setIdentifier(notificationId);
        }
        intent.setType("CalendarAlarm" + notificationId);
        intent.putExtra("jsondata", jsondata.toString());

        final String description = jsondata.optString("body");
        final long ms = jsondata.optLong("time") * 1000L;

        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching intent, so setting the
        // same id again updates its JSON.
        final PendingIntent pintent = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        //
        final String when = new SimpleDateFormat("dd/MM HH:mm:ss").format(new Date(ms));
        final AlarmManager am = alarmManager(context);

        try
        {
            // Exact alarms that can fire while idle are used on API 23+ when the level is below
            // 31, where there is no permission check, or when canScheduleExactAlarms allows them.
            if((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) &&
                    ((Build.VERSION.SDK_INT < 31) || am.canScheduleExactAlarms())
            )
            {
                Gcmjs2Module.logd("AlarmLoopReceiver.setAlarm - set exact alarm and allow idle: " + description + ", at: " + when + ", id: " + notificationId);
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, ms, pintent);
            }
            else   // platform pre 6, or exact alarms not permitted
            {
                // Before API 23 setAndAllowWhileIdle does not exist; the resulting error is caught
                // and setExact is used instead.
                try
                {
                    Gcmjs2Module.logd("AlarmLoopReceiver.setAlarm - set inexact alarm with wakeup: " + description + ", at: " + when + ", id: " + notificationId);
                    am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, ms, pintent);
                }
                catch(Throwable e)
                {
                    Gcmjs2Module.loge("AlarmLoopReceiver.setAlarm - failed, try exact alarm without wakeup: " + e.getMessage());
                    am.setExact(AlarmManager.RTC_WAKEUP, ms, pintent);
                }
            }
        }
        catch(Throwable e)
        {
            // Last resort: a plain inexact RTC alarm, which does not wake the device.
            Gcmjs2Module.loge("AlarmLoopReceiver.setAlarm - failed, try inexact alarm without wakeup: " + e.getMessage());
            am.set(AlarmManager.RTC, ms, pintent);
        }
    }
}
