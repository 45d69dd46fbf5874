/*
 * Receives a broadcast, writes a debug log line and forwards it as a change event by calling
 * GethopCalendarModule.fireChangeEvent.
 */
package com.obnora.calendar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CalendarChangeReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Logger.dbg("calendar change event");
        GethopCalendarModule.fireChangeEvent();
    }
}
