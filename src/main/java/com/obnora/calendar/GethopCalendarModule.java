/*
 * Exposes the Android calendar provider to a Titanium app through a Kroll module: it lists visible
 * calendars, reads event instances with their attendees, opens the system event editor, and
 * requests calendar syncs. getEvents and the asynchronous getAll both go through queryEvents,
 * which reads the Instances table in two passes and merges in attendee rows from getAttendees.
 * queryEvent does the same for one event ID, choosing a single occurrence relative to now.
 * fixAllDay adjusts the all-day flag and timestamps for both query paths. Every live module is
 * kept in a static list so that fireChangeEvent can send a "change" event to each of them.
 */
package com.obnora.calendar;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Instances;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.TimeZone;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.kroll.KrollFunction;
import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.common.LoggingAsyncTask;
import org.appcelerator.kroll.common.TiMessenger;
import org.appcelerator.titanium.TiApplication;
import org.appcelerator.titanium.util.TiActivityResultHandler;
import org.appcelerator.titanium.util.TiActivitySupport;
import org.appcelerator.titanium.util.TiConvert;

public class GethopCalendarModule extends KrollModule {

    /**
     * Shared by all instances. The constructor adds each new module and release removes it, so
     * fireChangeEvent reaches only modules that have not been released.
     */
    private static ArrayList<GethopCalendarModule> _s_modules = new ArrayList<GethopCalendarModule>();

    /**
     * Registers the new instance in the static list. Without this it would never receive "change"
     * events.
     */
    public GethopCalendarModule() {
        super();
        _s_modules.add(this);
    }

    /**
     * Walks the list from the end so that removing index i - 1 does not shift entries that are
     * still to be visited. Null entries are pruned on the same pass. super.release() runs only
     * after the module has left the list.
     */
    @Override
    public void release() {
        // remove ourselves from the tracking list
        for (int i = _s_modules.size(); i > 0; i--) {
            GethopCalendarModule module = _s_modules.get(i - 1);
            if (module == this || module == null) {
                _s_modules.remove(i - 1);
            }
        }
        super.release();
    }

    // fire the change event on every tracked module
    public static void fireChangeEvent() {
        // Iterates backwards for the same reason as release: a null entry can be removed in place
        // without skipping the next one. Each non-null module fires "change" with no payload.
        for (int i = _s_modules.size(); i > 0; i--) {
            GethopCalendarModule module = _s_modules.get(i - 1);
            if (module != null) {
                module.fireEvent("change", null);
            } else {
                _s_modules.remove(i - 1);
            }
        }
    }

    /**
     * Prefers the current activity and falls back to the root-or-current one. Callers treat a null
     * result as "no activity" and bail out.
     */
    private static Activity getCurrentActivity() {
        Activity activity = TiApplication.getAppCurrentActivity();
        return activity != null ? activity : TiApplication.getAppRootOrCurrentActivity();
    }

    /**
     * Returns one dictionary per visible, non-deleted calendar. Each has id, title, type,
     * sourceId, sourceTitle and editable, plus default only when the calendar is primary. With no
     * activity it returns null. If the query fails or finds nothing, it returns an empty array.
     */
    public Object[] getCalendars() {
        Activity activity = getCurrentActivity();
        if (activity == null) {
            Logger.err("getCalendars - no activity");
            return null;
        }
        ContentResolver contentResolver = activity.getContentResolver();
        ArrayList<KrollDict> calendars = new ArrayList<KrollDict>();
        Cursor cursor = null;
        try {
            String columns[] = {
                    Calendars._ID,
                    Calendars.CALENDAR_DISPLAY_NAME,
                    Calendars.IS_PRIMARY,
                    Calendars.CALENDAR_ACCESS_LEVEL,
                    Calendars.ACCOUNT_TYPE,
                    Calendars.OWNER_ACCOUNT,
                    Calendars.ACCOUNT_NAME,
                    Calendars.NAME
            };
            // Filters in the provider query, so hidden or deleted calendars never reach the loop.
            String where = "visible=1 AND deleted==0";
            cursor = contentResolver.query(Calendars.CONTENT_URI, columns, where, null, null);
            // moveToFirst both checks for at least one row and positions on it. That is why a
            // do-while is used: the first row is read before moveToNext is called.
            if (cursor != null && cursor.moveToFirst()) {
                int c_id = cursor.getColumnIndex(Calendars._ID);
                int c_title = cursor.getColumnIndex(Calendars.CALENDAR_DISPLAY_NAME);
                int c_name = cursor.getColumnIndex(Calendars.NAME);
                int c_primary = cursor.getColumnIndex(Calendars.IS_PRIMARY);
                int c_access = cursor.getColumnIndex(Calendars.CALENDAR_ACCESS_LEVEL);
                int c_account_type = cursor.getColumnIndex(Calendars.ACCOUNT_TYPE);
                int c_owner = cursor.getColumnIndex(Calendars.OWNER_ACCOUNT);
                int c_account_name = cursor.getColumnIndex(Calendars.ACCOUNT_NAME);
                do {
                    // The capacity of 10 only sizes the map; at most seven keys are put per
                    // calendar.
                    KrollDict calendar = new KrollDict(10);
                    // primary
                    if (c_primary >= 0 && cursor.getInt(c_primary) != 0) {
                        // only set primary when it is true
                        calendar.put("default", true);
                    }
                    // id
                    calendar.put("id", cursor.getString(c_id));
                    // title
                    // when no display name can be found, use 'name'
                    String title = cursor.getString(c_title);
                    // NAME is read even when the display name is present, because it serves as the
                    // fallback title. If both are null or empty, the title becomes "", so the
                    // read-only check below never sees null.
                    String name = cursor.getString(c_name);
                    if (title == null || title.length() == 0) {
                        if (name != null && name.length() > 0)
                            title = name;
                        else
                            title = "";
                    }
                    calendar.put("title", title);
                    // type
                    String account_type = cursor.getString(c_account_type);
                    if (account_type == null)
                        account_type = "";      // do not return null values for strings
                    // Example: account type "LOCAL" gives 0; any type containing ".exchange",
                    // ".mail.eas" or ".windowslive" gives 2; anything else, including "com.google"
                    // or an empty string, gives 1.
                    int type;
                    if ("LOCAL".equals(account_type))
                        type = 0;
                    else if (account_type.contains(".exchange")
                            || account_type.contains(".mail.eas")
                            || account_type.contains(".windowslive"))
                        type = 2;
                    else
                        type = 1;
                    calendar.put("type", type);
                    // source id, title
                    String owner_account = cursor.getString(c_account_name);
                    if (owner_account == null)
                        owner_account = "";
                    // sourceId is taken from ACCOUNT_NAME, and the variable is then reused for
                    // OWNER_ACCOUNT, which becomes sourceTitle. Both are coerced from null to "".
                    calendar.put("sourceId", owner_account);
                    owner_account = cursor.getString(c_owner);
                    if (owner_account == null)
                        owner_account = "";
                    calendar.put("sourceTitle", owner_account);
                    // contributor access level (500) or higher can edit
                    boolean canEdit = cursor.getInt(c_access) >= 500;
                    // unless it is a Google account, a name containing 'read only' marks it read-only
                    if ( ! account_type.equals("com.google")) {
                        // The comparison is case-insensitive. For example, "Team (Read Only)"
                        // lowercases to a match, and editable becomes false even if the access
                        // level is 500 or more.
                        if (title.toLowerCase().contains("read only"))
                            canEdit = false;
                    }
                    calendar.put("editable", canEdit);
                    calendars.add(calendar);
                } while (cursor.moveToNext());
            }
        } catch (Throwable t) {
            Logger.err("getCalendars - failed to query calendars: " + t.getMessage(), t);
        }
        finally {
            if (cursor != null)
                cursor.close();
        }
        // On an exception the rows added so far are still returned, because the list is created
        // before the try block.
        return calendars.toArray();
    }

    /**
     * Expects args[0] and args[1] as start and end in seconds since 1970. It returns null when
     * either is missing or not a Number; otherwise it returns the array built by queryEvents.
     */
    public Object[] getEvents(Object[] args) {
        if (args == null || args.length < 2) {
            Logger.err("getEvents - arguments missing");
            return null;
        }
        // Multiplies by 1000 because the provider works in milliseconds. For example, 1700000000
        // becomes 1700000000000.
        long start = 1000L * TiConvert.toLong(args[0]);
        long end = 1000L * TiConvert.toLong(args[1]);
        if (args[0] instanceof Number && args[1] instanceof Number)
            return queryEvents(start, end);
        Logger.err("getEvents - arguments should be time in seconds since 1970");
        return null;
    }

    /**
     * Converts the argument to a long and delegates to queryEvent. Null is returned for an
     * unusable ID or when no occurrence is found.
     */
    public Object getByID(Object eventID) {
        // first get an integer from the param
        long id = TiConvert.toLong(eventID, 0L);
        // A failed conversion yields the default 0, so 0 doubles as the invalid-argument marker.
        // An event whose ID really is 0 cannot be fetched this way.
        if (id == 0L) {
            Logger.err("getByID - illegal argument " + (eventID == null ? "null" : eventID.getClass().getName()));
        } else {
            return queryEvent(id);
        }
        return null;
    }

    /**
     * Validates a parameter map plus a callback, then fetches events off the calling path. The
     * callback later receives {cevents, more:false}.
     */
    public void getAll(Object[] args) {
        if (args == null || args.length < 2) {
            Logger.err("getAll - arguments missing");
            return;
        }
        if ( ! (args[0] instanceof HashMap)) {
            Logger.err("getAll - first argument must be a HashMap");
            return;
        }
        if ( ! (args[1] instanceof KrollFunction)) {
            Logger.err("getAll - second argument must be a callback");
            return;
        }

        HashMap params = (HashMap) args[0];
        // Without "start" the range begins at the epoch. Without "end" it stops at the current
        // time, already in milliseconds. Given values are seconds and are scaled by 1000.
        long start = 0, end = System.currentTimeMillis();
        if (params.containsKey("start"))
            start = TiConvert.toLong(params.get("start")) * 1000L;
        if (params.containsKey("end"))
            end = TiConvert.toLong(params.get("end")) * 1000L;
        final long fstart = start;
        final long fend = end;
        // The final copies let the anonymous Runnable below capture the range and callback.
        final KrollFunction callback = (KrollFunction) args[1];
        Logger.dbg("getAll");

        // since we could be doing db work, run asynchronously
        TiMessenger.postOnMain(new Runnable() {
            @Override
            public void run() {
                (new GetEventsTask(fstart, fend, GethopCalendarModule.this, callback)).start(null);
            }
        });
    }

    /**
     * Builds one dictionary per event occurrence between start and end, both in milliseconds. It
     * returns an empty array, never null, when there is no activity, no cursor or an error.
     * getEvents and GetEventsTask both rely on this.
     */
    private Object[] queryEvents(long start, long end) {
        Activity activity = getCurrentActivity();
        if (activity == null) {
            Logger.err("queryEvents - no activity");
            return new Object[0];
        }
        ContentResolver contentResolver = activity.getContentResolver();
        ArrayList<KrollDict> results = null;
        Cursor cursor = null;
        try {
            String columns[] = new String[]{
                    Instances.EVENT_ID,
                    Instances.CALENDAR_ID,
                    Instances.ALL_DAY,
                    Instances.BEGIN,
                    Instances.END,
                    Instances.STATUS,
                    Instances.TITLE,
                    Instances.EVENT_LOCATION,
                    Instances.DESCRIPTION,
                    Instances.AVAILABILITY,
                    Instances.CUSTOM_APP_URI,
                    Instances.UID_2445,
                    Instances.ORGANIZER
            };
            // Instances.query expands recurring events, so a repeating event yields one row per
            // occurrence that overlaps the range, all with the same EVENT_ID.
            cursor = Instances.query(contentResolver, columns, start, end);
            if (cursor != null) {
                int count = cursor.getCount();
                int c_event_foreignID = cursor.getColumnIndex(Instances.EVENT_ID);
                int c_calendar_id = cursor.getColumnIndex(Instances.CALENDAR_ID);
                int c_all_day = cursor.getColumnIndex(Instances.ALL_DAY);
                int c_begin = cursor.getColumnIndex(Instances.BEGIN);
                int c_end = cursor.getColumnIndex(Instances.END);
                int c_status = cursor.getColumnIndex(Instances.STATUS);
                int c_title = cursor.getColumnIndex(Instances.TITLE);
                int c_location = cursor.getColumnIndex(Instances.EVENT_LOCATION);
                int c_description = cursor.getColumnIndex(Instances.DESCRIPTION);
                int c_availability = cursor.getColumnIndex(Instances.AVAILABILITY);
                int c_uri = cursor.getColumnIndex(Instances.CUSTOM_APP_URI);
                int c_uid = cursor.getColumnIndex(Instances.UID_2445);
                int c_organizer = cursor.getColumnIndex(Instances.ORGANIZER);
                // One GMT calendar is created here and reused by fixAllDay for every row, instead
                // of allocating one per event.
                GregorianCalendar gregorianCalendar = new GregorianCalendar(TimeZone.getTimeZone("GMT"));

                // get the attendees
                HashSet<Long> eventIDs = new HashSet<Long>(count);
                // First pass: collects distinct event IDs so the attendees of all rows can be
                // loaded in a single query. Because this is a set, repeated occurrences add one
                // ID.
                while (cursor.moveToNext())
                    eventIDs.add(cursor.getLong(c_event_foreignID));
                // The result may be null when the attendee query fails; the lookup further down
                // checks for that.
                HashMap<Long, ArrayList<KrollDict>> attendees = getAttendees(contentResolver, eventIDs);
                // continue with event data
                results = new ArrayList<KrollDict>(count);
                // Rewinds to before the first row. Without it the second loop would start past the
                // last row and return no events.
                cursor.moveToPosition(-1);
                while (cursor.moveToNext()) {
                    KrollDict result = new KrollDict(22);
                    // id
                    long event_fid = cursor.getLong(c_event_foreignID); // Instances.Events._id.
                    // id and sid hold the same value, the event's ID as a string. All occurrences
                    // of a recurring event therefore share both.
                    result.put("id", String.valueOf(event_fid));
                    result.put("sid", String.valueOf(event_fid));
                    result.put("calendarId", cursor.getString(c_calendar_id));
                    // title
                    String event_title = cursor.getString(c_title);
                    if (event_title == null)
                        event_title = "";
                    result.put("title", event_title);
                    // start & end
                    long timestamp_start = cursor.getLong(c_begin) / 1000L;        // android gives milliseconds since 1970
                    // Integer division turns provider milliseconds into seconds. For example,
                    // 1700000000999 ms becomes 1700000000. fixAllDay may later overwrite start and
                    // end.
                    result.put("start", timestamp_start);
                    long timestamp_end = cursor.getLong(c_end) / 1000L;
                    result.put("end", timestamp_end);
                    // all_day
                    fixAllDay(result, timestamp_start, timestamp_end, cursor.getInt(c_all_day), gregorianCalendar);
                    // status
                    int status = cursor.getInt(c_status);
                    // Provider status 0, 1 and 2 become 4, 2 and 3 respectively; any other value
                    // becomes 1.
                    if (status == 0)            // tentative
                        status = 4;
                    else if (status == 1)       // confirmed
                        status = 2;
                    else if (status == 2)       // canceled
                        status = 3;
                    else
                        status = 1;             // default
                    result.put("status", status);
                    // location
                    String event_location = cursor.getString(c_location);
                    if (event_location == null)
                        event_location = "";
                    result.put("location", event_location);
                    // event_description
                    String event_description = cursor.getString(c_description);
                    if (event_description == null)
                        event_description = "";
                    result.put("description", event_description);
                    // availability: busy (0), free (1) and tentative (2) are passed on
                    int availability = cursor.getInt(c_availability);
                    // Values 0, 1 and 2 pass through unchanged, and every other value is collapsed
                    // to -1, so callers see only four possible values.
                    if (availability == 0)
                        availability = 0;
                    else if (availability == 1)
                        availability = 1;
                    else if (availability == 2)
                        availability = 2;
                    else
                        availability = -1;      // not supported
                    result.put("availability", availability);
                    // organizer
                    String organizer = cursor.getString(c_organizer);
                    if (organizer == null)
                        organizer = "";
                    result.put("organizer", organizer);
                    // url
                    String url = cursor.getString(c_uri);
                    if (url == null)
                        url = "";
                    result.put("URL", url);
                    // UID: iCalendar unique id
                    String uid = cursor.getString(c_uid);
                    if (uid == null)
                        uid = "";
                    result.put("uid", uid);
                    // set attendees (always an array)
                    ArrayList<KrollDict> event_attendees = attendees != null ? attendees.get(event_fid) : null;
                    // Events without attendees, or every event when attendees is null, get an
                    // empty array rather than null.
                    Object[] attendee_dicts = event_attendees != null ? event_attendees.toArray() : new Object[0];
                    result.put("people", attendee_dicts);
                    // add to results
                    results.add(result);
                }
            }
        } catch (Throwable t) {
            Logger.err("queryEvents - failed to query calendars: " + t.getMessage(), t);
        }
        finally {
            if (cursor != null)
                cursor.close();
        }
        // results stays null when the cursor is null, and it is created before the loop, so a
        // mid-loop failure still returns the rows already built.
        return results != null ? results.toArray() : new Object[0];
    }

    /**
     * Picks one occurrence of the given event. It takes the earliest occurrence beginning at or
     * after now; if there is none, it takes the latest one beginning at or before now. It returns
     * a dictionary shaped like the queryEvents entries, or null when nothing matches or an error
     * occurs.
     */
    private Object queryEvent(long event_id) {
        Activity activity = getCurrentActivity();
        if (activity == null) {
            Logger.err("queryEvent - no activity");
            return null;
        }
        ContentResolver contentResolver = activity.getContentResolver();
        KrollDict result = null;
        Cursor cursor = null;
        try {
            long timestamp_now = System.currentTimeMillis();
            String columns[] = {
                    Instances.EVENT_ID,         // Instances.Event._id
                    Instances.CALENDAR_ID,
                    Instances.ALL_DAY,
                    Instances.BEGIN,
                    Instances.END,
                    Instances.STATUS,
                    Instances.TITLE,
                    Instances.EVENT_LOCATION,
                    Instances.DESCRIPTION,
                    Instances.AVAILABILITY,
                    Instances.CUSTOM_APP_URI,
                    Instances.UID_2445,
                    Instances.ORGANIZER
            };
            Uri.Builder builder = Instances.CONTENT_URI.buildUpon();
            // The Instances URI needs a begin and end time. Using the full long range lets the
            // selection, not the window, decide which occurrences qualify.
            ContentUris.appendId(builder, Long.MIN_VALUE);
            ContentUris.appendId(builder, Long.MAX_VALUE);
            // Example with now = T: an occurrence beginning exactly at T matches here. That is why
            // >= is used.
            String selection = Instances.EVENT_ID + "=? AND " + Instances.BEGIN + ">=?";   // >= instead of >
            String id = String.valueOf(event_id);
            // Ascending order puts the soonest upcoming occurrence first, and only the first row
            // is read below.
            cursor = contentResolver.query(builder.build(), columns, selection, new String[]{id, String.valueOf(timestamp_now)}, Instances.BEGIN + " ASC");
            // An empty cursor is closed before being replaced, so only the final cursor is left
            // for the finally block.
            if (cursor == null || cursor.getCount() == 0) {
                // no matches -> get first previous item
                if (cursor != null)
                    cursor.close();
                // The fallback picks the latest occurrence that began at or before now, so an
                // occurrence in progress is found too.
                selection = Instances.EVENT_ID + "=? AND " + Instances.BEGIN + "<=?";    // <= instead of <
                cursor = contentResolver.query(builder.build(), columns, selection, new String[]{id, String.valueOf(timestamp_now)}, Instances.BEGIN + " DESC");
            }
            // handle result
            if (cursor != null && cursor.moveToNext()) {
                // A freshly returned cursor sits before its first row, so the moveToNext in the
                // condition above lands on the first, chosen, row.
                int c_event_foreignID = cursor.getColumnIndex(Instances.EVENT_ID);
                int c_calendar_id = cursor.getColumnIndex(Instances.CALENDAR_ID);
                int c_all_day = cursor.getColumnIndex(Instances.ALL_DAY);
                int c_begin = cursor.getColumnIndex(Instances.BEGIN);
                int c_end = cursor.getColumnIndex(Instances.END);
                int c_status = cursor.getColumnIndex(Instances.STATUS);
                int c_title = cursor.getColumnIndex(Instances.TITLE);
                int c_location = cursor.getColumnIndex(Instances.EVENT_LOCATION);
                int c_description = cursor.getColumnIndex(Instances.DESCRIPTION);
                int c_availability = cursor.getColumnIndex(Instances.AVAILABILITY);
                int c_uri = cursor.getColumnIndex(Instances.CUSTOM_APP_URI);
                int c_uid = cursor.getColumnIndex(Instances.UID_2445);
                int c_organizer = cursor.getColumnIndex(Instances.ORGANIZER);

                // get the attendees
                HashSet<Long> eventIDs = new HashSet<Long>(1);
                eventIDs.add(event_id);
                // Uses the requested ID rather than the row's value; the selection makes both
                // equal.
                HashMap<Long, ArrayList<KrollDict>> attendees = getAttendees(contentResolver, eventIDs);

                // fill result
                result = new KrollDict(44);
                // id
                long foreign_id = cursor.getLong(c_event_foreignID);
                result.put("id", String.valueOf(foreign_id));
                result.put("sid", String.valueOf(foreign_id));
                result.put("calendarId", cursor.getString(c_calendar_id));
                // title
                String event_title = cursor.getString(c_title);
                if (event_title == null)
                    event_title = "";
                result.put("title", event_title);
                // start & end
                long timestamp_start = cursor.getLong(c_begin) / 1000L;
                // fixAllDay is passed null for the calendar, so it builds its own GMT instance
                // only if the all-day check needs one.
                result.put("start", timestamp_start);
                long timestamp_end = cursor.getLong(c_end) / 1000L;
                result.put("end", timestamp_end);
                // all_day
                fixAllDay(result, timestamp_start, timestamp_end, cursor.getInt(c_all_day), null);
                // status
                int status = cursor.getInt(c_status);
                if (status == 0)            // tentative
                    status = 4;
                else if (status == 1)       // confirmed
                    status = 2;
                else if (status == 2)       // canceled
                    status = 3;
                else
                    status = 1;             // default
                result.put("status", status);
                // location
                String event_location = cursor.getString(c_location);
                if (event_location == null)
                    event_location = "";
                result.put("location", event_location);
                // event_description
                String event_description = cursor.getString(c_description);
                if (event_description == null)
                    event_description = "";
                result.put("description", event_description);
                // availability: busy (0), free (1) and tentative (2) are passed on
                int availability = cursor.getInt(c_availability);
                if (availability == 0)
                    availability = 0;
                else if (availability == 1)
                    availability = 1;
                else if (availability == 2)
                    availability = 2;
                else
                    availability = -1;      // not supported
                result.put("availability", availability);
                // organizer
                String organizer = cursor.getString(c_organizer);
                if (organizer == null)
                    organizer = "";
                result.put("organizer", organizer);
                // url
                String url = cursor.getString(c_uri);
                if (url == null)
                    url = "";
                result.put("URL", url);
                // UID: iCalendar unique id
                String uid = cursor.getString(c_uid);
                if (uid == null)
                    uid = "";
                result.put("uid", uid);
                // set attendees (always an array)
                ArrayList<KrollDict> event_attendees = attendees != null ? attendees.get(foreign_id) : null;
                Object[] attendee_dicts = event_attendees != null ? event_attendees.toArray() : new Object[0];
                result.put("people", attendee_dicts);
            }
        } catch (Throwable t) {
            Logger.err("queryEvent - failed to query calendars: " + t.getMessage(), t);
        }
        finally {
            if (cursor != null)
                cursor.close();
        }
        // Stays null when both queries return no rows, letting getByID hand null to the caller.
        return result;
    }

    /**
     * Sets allDay and, for all-day events, rewrites start and end (in seconds) in local terms. An
     * event not flagged all-day but running from GMT midnight for whole days is promoted to
     * all-day. The provider's all-day times are treated as GMT midnights, which this method shifts
     * by the local zone offset.
     */
    private void fixAllDay(KrollDict result, long start, long end, int all_day, Calendar cal) {
        // duration
        int duration = (int) (end - start);
        // Only unflagged events with a positive duration that divides evenly by 86400 seconds (24
        // hours) are candidates for promotion.
        if (all_day == 0 && duration > 0 && duration % 86400 == 0) {
            // start at midnight and last a multiple of 24 hours
            if (cal == null)
                cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
            // The calendar is in GMT, so the hour, minute and second checks below test for GMT
            // midnight, not local midnight.
            cal.setTimeInMillis(start * 1000L);
            int hour = cal.get(Calendar.HOUR_OF_DAY);
            int minutes = cal.get(Calendar.MINUTE);
            int seconds = cal.get(Calendar.SECOND);
            if ((hour == 0 || hour == 24) && minutes == 0 && seconds == 0) {
                // Example: start 864000 and end 1036800 give a duration of 172800, and 864000 is
                // GMT midnight, so all_day becomes 2. Any non-zero value later sets allDay true.
                all_day = duration / 86400;
                Logger.warn("fixAllDay - all day flag set on event from start to end of day");
            }
        }
        result.put("allDay", all_day != 0);
        // Example with a local offset of +3600 s: start 864000 and end 1036800 become end 1036799
        // (so the event does not spill into the next day), then start 860400 and end 1033199,
        // which are local midnight and just before local midnight two days later.
        if (all_day > 0) {
            // shift timestamps by the local timezone offset
            end -= 1L;                          // all day events from 5 to 6 are 1 day
            GregorianCalendar gc = new GregorianCalendar();
            TimeZone timezone = gc.getTimeZone();
            // getOffset takes milliseconds and includes daylight saving at that instant. Dividing
            // by 1000 gives seconds to match the timestamps.
            int offset = timezone.getOffset(1000L * start) / 1000;
            // With an offset of 0 only the reduced end is written; start keeps its value.
            result.put("end", end);
            if (offset != 0) {
                // update start, end
                result.put("start", start - offset);
                result.put("end", end - offset);
            }
        }
    }

    /**
     * Returns a map from event ID to its attendee dictionaries, holding only IDs in eventIDs.
     * Events with no attendees have no key. It returns null if the cursor is null or the query
     * throws before the map exists; a failure mid-loop returns the partially filled map.
     */
    private HashMap<Long, ArrayList<KrollDict>> getAttendees(ContentResolver contentResolver, HashSet<Long> eventIDs) {
        Cursor attendees_cursor = null;
        HashMap<Long, ArrayList<KrollDict>> attendees = null;
        try {
            String columns[] = {
                    Attendees.EVENT_ID,
                    Attendees.ATTENDEE_NAME,
                    Attendees.ATTENDEE_EMAIL,
                    Attendees.ATTENDEE_TYPE,
                    Attendees.ATTENDEE_RELATIONSHIP,
                    Attendees.ATTENDEE_STATUS
            };
            // No selection is passed: every attendee row is read, and rows for other events are
            // skipped in the loop.
            attendees_cursor = contentResolver.query(Attendees.CONTENT_URI, columns, null, null, null);
            if (attendees_cursor != null) {
                // Sized from the total row count, which is an upper bound on the number of keys.
                attendees = new HashMap<Long, ArrayList<KrollDict>>(attendees_cursor.getCount());
                int a_fid = attendees_cursor.getColumnIndex(Attendees.EVENT_ID);
                int a_name = attendees_cursor.getColumnIndex(Attendees.ATTENDEE_NAME);
                int a_email = attendees_cursor.getColumnIndex(Attendees.ATTENDEE_EMAIL);
                int a_type = attendees_cursor.getColumnIndex(Attendees.ATTENDEE_TYPE);
                int a_rel = attendees_cursor.getColumnIndex(Attendees.ATTENDEE_RELATIONSHIP);
                int a_status = attendees_cursor.getColumnIndex(Attendees.ATTENDEE_STATUS);
                while (attendees_cursor.moveToNext()) {
                    // Rows are grouped by event ID, so attendees of one event end up in one list
                    // in cursor order.
                    long foreignID = attendees_cursor.getLong(a_fid);
                    // only add to the known events
                    if ( ! eventIDs.contains(foreignID))
                        continue;
                    // get or add list of attendees
                    ArrayList<KrollDict> a_results = attendees.get(foreignID);
                    if (a_results == null) {
                        a_results = new ArrayList<KrollDict>();
                        attendees.put(foreignID, a_results);
                    }
                    // add attendee
                    KrollDict a_result = new KrollDict(8);
                    String attendeeName = attendees_cursor.getString(a_name);
                    if (attendeeName == null) attendeeName = "";
                    a_result.put("name", attendeeName);
                    String attendeeEmail = attendees_cursor.getString(a_email);
                    if (attendeeEmail == null) attendeeEmail = "";
                    a_result.put("email", attendeeEmail);
                    // Only provider type 0 changes, becoming 4. Types 1, 2 and 3 keep their value,
                    // and any other value passes through unchanged.
                    int a_type_value = attendees_cursor.getInt(a_type);
                    // 0: none, 1: required, 2: optional, 3: resource
                    if (a_type_value == 1)
                        a_type_value = 1;
                    else if (a_type_value == 2)
                        a_type_value = 2;
                    else if (a_type_value == 0)
                        a_type_value = 4;
                    else if (a_type_value == 3)
                        a_type_value = 3;
                    a_result.put("type", a_type_value);
                    // The relationship value is passed on raw under "role".
                    a_result.put("role", attendees_cursor.getInt(a_rel));
                    // Provider 3 becomes 1, 1 becomes 2 and 2 becomes 3, while 0 and 4 keep their
                    // value. Any other value passes through unchanged.
                    int a_status_value = attendees_cursor.getInt(a_status);
                    // 0: none, 1: accepted, 2: declined, 3: invited, 4: tentative
                    if (a_status_value == 3)
                        a_status_value = 1;
                    else if (a_status_value == 1)
                        a_status_value = 2;
                    else if (a_status_value == 2)
                        a_status_value = 3;
                    else if (a_status_value == 4)
                        a_status_value = 4;
                    else if (a_status_value == 0)
                        a_status_value = 0;
                    a_result.put("status", a_status_value);
                    a_results.add(a_result);
                }
            }
        } catch (Throwable t) {
            Logger.err("getAttendees - failed to query attendees: " + t.getMessage(), t);
        }
        finally {
            if (attendees_cursor != null)
                attendees_cursor.close();
        }
        // Callers check for null before looking up an event ID.
        return attendees;
    }

    /**
     * Opens the system calendar UI: it views an existing event when "id" is given, or creates a
     * new one otherwise. It optionally passes begin and end times. When the launched activity
     * returns, the optional "cb" function is called with an empty dictionary. It needs a HashMap
     * argument and a current activity that implements TiActivitySupport; otherwise it logs and
     * returns.
     */
    public void openEditEventDialog(Object properties) {
        if (properties == null || ! (properties instanceof HashMap)) {
            Logger.err("openEditEventDialog - arguments missing");
            return;
        }
        Activity activity = getCurrentActivity();
        if (activity == null || ! (activity instanceof TiActivitySupport)) {
            Logger.err("openEditEventDialog - no activity");
            return;
        }
        KrollDict hash = new KrollDict((HashMap) properties);
        Long start = null;
        Long end = null;
        if (hash.containsKeyAndNotNull("start")) {
            start = TiConvert.toLong(hash.get("start")) * 1000L;
            // "start" is in seconds. Example: 1700000000 becomes 1700000000000 ms, with end
            // 1700003600000, exactly one hour later. No end extra is sent when start is absent.
            end = start + 3600000L;   // dflt: 1 hour
        }
        String id = hash.containsKeyAndNotNull("id") ? TiConvert.toString(hash.get("id")) : null;
        KrollFunction callback = hash.containsKeyAndNotNull("cb") ? (KrollFunction) hash.get("cb") : null;
        // create intent
        Intent intent;
        // The id string is appended to the Events content URI to address that single event.
        if (id != null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.withAppendedPath(CalendarContract.Events.CONTENT_URI, id));
        }
        else {
            intent = new Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI);
        }
        if (start != null) intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, start);
        if (end != null) intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, end);
        final KrollFunction finalCallback = callback;
        // A unique request code lets onResult reject results that belong to another launch.
        final int requestId = ((TiActivitySupport) activity).getUniqueResultCode();
        TiActivitySupport support = (TiActivitySupport) activity;
        support.launchActivityForResult(intent, requestId, new TiActivityResultHandler() {
            @Override
            public void onResult(Activity activity, int requestCode, int resultCode, Intent data) {
                // receive user response and fire callback
                if (requestCode != requestId) {
                    // Results with any other request code are ignored, and the callback does not
                    // fire.
                    Logger.err("openEditEventDialog - illegal request code: " + requestCode);
                    return;
                }
                // The callback fires whatever the result code, so it signals only that the dialog
                // was closed, not whether anything was saved.
                if (finalCallback != null) {
                    // call callback w/o result to signal user action
                    KrollDict result = new KrollDict();
                    finalCallback.callAsync(getKrollObject(), result);
                }
            }

            @Override
            public void onError(Activity activity, int requestCode, Exception e) {
                Logger.err("openEditEventDialog - failed - " + e.getMessage(), e);
            }
        });
    }

    /**
     * Asks the sync framework to resync calendar data for every account registered on the device.
     * It returns at once and does not wait for the sync to finish.
     */
    public void refreshRemoteSources() {
        // refresh the calendars from remote servers
        // send a force update command to the accounts added to Android
        Bundle bundle = new Bundle();
        // Expedited puts the sync ahead of queued work, and force ignores the automatic-sync
        // settings.
        bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        bundle.putBoolean(ContentResolver.SYNC_EXTRAS_FORCE, true);
        AccountManager accountManager = AccountManager.get(TiApplication.getInstance());
        Account[] accounts = accountManager.getAccounts();
        for (int i = 0 ; i < accounts.length; i += 1) {
            Account account = accounts[i];
            Logger.dbg("refreshRemoteSources - sync calendar: " + account.name + ", type: " + account.type);
            // The authority is taken from the Calendars URI, so only the calendar part of each
            // account is asked to sync.
            ContentResolver.requestSync(account, CalendarContract.Calendars.CONTENT_URI.getAuthority(), bundle);
        }
    }

    /*************************
     * GetEventsTask HELPER  *
     *************************/

    public class GetEventsTask extends LoggingAsyncTask<Void, Void, Void> {

        /**
         * The range is in milliseconds, as prepared by getAll. The module supplies the Kroll
         * object the callback runs against.
         */
        private long _start;
        private long _end;
        private KrollModule _module;
        private KrollFunction _callback;

        /**
         * Package-private, so only code in this package, here getAll, creates tasks.
         */
        GetEventsTask(long start, long end, KrollModule module, KrollFunction callback) {
            _start = start;
            _end = end;
            _module = module;
            _callback = callback;
        }

        /**
         * Being an inner class, the task calls the enclosing module's queryEvents, which may
         * return an empty array but not null. The callback runs only when both module and callback
         * are set.
         */
        @Override
        protected Void execBackground(Void... voids) {
            // get the events
            Logger.dbg("GetEventsTask - get events");
            Object[] events = queryEvents(_start, _end);
            Logger.dbg("GetEventsTask - finished, invoke callback");
            // call the callback
            if (_module != null && _callback != null) {
                KrollDict result = new KrollDict();
                // All events go in one batch, so "more" is always false.
                result.put("cevents", events);
                result.put("more", false);
                _callback.callAsync(_module.getKrollObject(), result);
            }
            return null;
        }
    }
}
