/*
 * Tests the calendar module against an in-memory content provider registered under the calendar
 * authority. The provider is seeded with two calendars, four event occurrences and their
 * attendees, all timed from today's GMT midnight. Each test runs with the default zone at GMT+2
 * and restores it afterwards, so local-midnight shifts of all-day events show up in seconds. The
 * tests read calendars and events, look up single events, receive an async callback, open the
 * event view, deliver a provider-change broadcast through the manifest receiver, check argument
 * rejection and request an account sync.
 */
package com.obnora.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.appcelerator.kroll.JsFunction;
import org.appcelerator.titanium.TiActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class CalendarTest {
    /**
     * Milliseconds per day and per hour; every seeded time is built from these and base.
     */
    static final long DAY = 86400000L, HOUR = 3600000L;

    /** The device's calendar data: tables named like the provider's paths, columns like CalendarContract's. */
    public static class CalendarProvider extends ContentProvider {
        /**
         * One in-memory database per provider instance, so seeded rows live only as long as this
         * provider.
         */
        SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // create(null) opens an in-memory database with the default cursor factory.
            db = SQLiteDatabase.create(null);
            // Table names equal the first path segment of the provider URIs, which query uses
            // directly as the table name. Only a few columns have declared types; the others keep
            // whatever is inserted.
            db.execSQL("CREATE TABLE calendars (_id, calendar_displayName, name, isPrimary, calendar_access_level, account_type, ownerAccount, account_name, visible INTEGER, deleted INTEGER)");
            db.execSQL("CREATE TABLE instances (event_id INTEGER, calendar_id, title, allDay, begin INTEGER, end INTEGER, eventStatus, eventLocation, description, availability, customAppUri, uid2445, organizer, visible INTEGER)");
            db.execSQL("CREATE TABLE attendees (event_id, attendeeName, attendeeEmail, attendeeType, attendeeRelationship, attendeeStatus)");
            return true;
        }

        void add(String table, Object... values) {
            // Builds one placeholder per value, so three values give VALUES (?,?,?). At least one
            // value is needed, since repeat(-1) throws.
            db.execSQL("INSERT INTO " + table + " VALUES (?" + ",?".repeat(values.length - 1) + ")", values);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            List<String> path = uri.getPathSegments();
            if (path.get(0).equals("instances")) { // instances/when/<begin>/<end>: the occurrences that overlap it
                // Any caller selection is wrapped in parentheses so an OR inside it cannot escape
                // the added AND.
                selection = (selection == null ? "" : "(" + selection + ") AND ") + "begin < ? AND end > ?";
                List<String> all = new ArrayList<>(args == null ? List.of() : Arrays.asList(args));
                // The argument order matches the placeholders: begin < segment 3 (range end) and
                // end > segment 2 (range begin). For instances/when/100/200, an occurrence from
                // 150 to 250 matches, but one ending exactly at 100 does not.
                all.add(path.get(3));
                all.add(path.get(2));
                args = all.toArray(new String[0]);
            }
            // The first path segment is taken as the table; grouping and having are never applied.
            return db.query(path.get(0), projection, selection, args, null, null, sortOrder);
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * The zone in force before the test, restored in tearDown because setUp and one test change
     * the JVM-wide default.
     */
    TimeZone zone = TimeZone.getDefault();
    CalendarProvider p;
    GethopCalendarModule module;
    TiActivity activity;
    long base; // midnight GMT of today, ms

    @Before
    public void setUp() {
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
        // Integer division drops the time of day, so at 13:00 GMT base is 13 hours earlier than
        // now.
        base = System.currentTimeMillis() / DAY * DAY;
        // Registering under CalendarContract.AUTHORITY makes the module's resolver queries reach
        // this provider.
        p = Robolectric.buildContentProvider(CalendarProvider.class).create(CalendarContract.AUTHORITY).get();
        // Columns in table order are id, display name, name, primary flag, access level, account
        // type, owner, account name, visible and deleted. The second calendar's display name is
        // empty, and the assertions expect its name as the title.
        p.add("calendars", 1, "Work", "work", 1, 700, "com.google", "owner@example.org", "me@example.org", 1, 0);
        p.add("calendars", 2, "", "Team read only", 0, 700, "com.android.exchange", "team@example.org", "me@corp.example", 1, 0);
        // event 10 recurs: one past and one coming occurrence; 11 is all-day; 12 runs two whole days without the flag
        p.add("instances", 10, 1, "Standup", 0, base - 2 * DAY + 9 * HOUR, base - 2 * DAY + 10 * HOUR, 1, "Room 1", "daily", 0, null, "uid-10", "owner@example.org", 1);
        p.add("instances", 10, 1, "Standup", 0, base + DAY + 9 * HOUR, base + DAY + 10 * HOUR, 1, "Room 1", "daily", 0, null, "uid-10", "owner@example.org", 1);
        p.add("instances", 11, 2, "Holiday", 1, base + 3 * DAY, base + 4 * DAY, 0, null, null, 1, "app://11", "uid-11", "team@example.org", 1);
        p.add("instances", 12, 1, "Offsite", 0, base - 5 * DAY, base - 3 * DAY, 2, "Lake", "", 2, null, "uid-12", "owner@example.org", 1);
        p.add("attendees", 10, "Ann", "ann@example.org", 1, 2, 1);
        p.add("attendees", 10, "Bob", null, 0, 1, 3);
        p.add("attendees", 11, "Cy", "cy@example.org", 2, 1, 2);
        p.add("attendees", 12, "Di", "di@example.org", 3, 1, 4);
        // The activity exists before the module is created; the event view intent is later read
        // from this activity.
        activity = Robolectric.buildActivity(TiActivity.class).setup().get();
        module = new GethopCalendarModule();
    }

    @After
    public void tearDown() {
        module.release();
        TimeZone.setDefault(zone);
    }

    /** The given keys of a result dict, as "key=value ..." */
    static String pick(Object dict, String keys) {
        StringBuilder b = new StringBuilder();
        // Values are appended as objects, so a missing or null key prints as null, as in
        // default=null.
        for (String k : keys.split(" ")) b.append(b.length() > 0 ? " " : "").append(k).append('=').append(((HashMap) dict).get(k));
        return b.toString();
    }

    /**
     * Key lists for pick; the expected strings give values in exactly this order.
     */
    static final String CAL = "id title default type sourceId sourceTitle editable", EVENT = "id calendarId title start end allDay status location availability URL",
            PERSON = "name email type role status";

    Object[] events() {
        // The module works in seconds: the window is ten days on either side of base, divided by
        // 1000.
        return module.getEvents(new Object[]{(base - 10 * DAY) / 1000, (base + 10 * DAY) / 1000});
    }

    @Test
    public void calendarModuleReadsTheDeviceCalendarsAndEvents() throws InterruptedException {
        Object[] calendars = module.getCalendars();
        assertEquals(2, calendars.length);
        // sourceId comes from account_name and sourceTitle from ownerAccount. The second calendar
        // has the same access level yet is expected to be read-only.
        assertEquals("id=1 title=Work default=true type=1 sourceId=me@example.org sourceTitle=owner@example.org editable=true", pick(calendars[0], CAL));
        assertEquals("id=2 title=Team read only default=null type=2 sourceId=me@corp.example sourceTitle=team@example.org editable=false", pick(calendars[1], CAL));

        Object[] events = events();
        // Results come in start order: Offsite, the past standup, the coming standup, then the
        // holiday, so index 1 is the past standup.
        assertEquals(4, events.length);
        long begin = (base - 2 * DAY + 9 * HOUR) / 1000;
        // The row's eventStatus 1 is expected as status 2. The null customAppUri gives an empty
        // URL.
        assertEquals("id=10 calendarId=1 title=Standup start=" + begin + " end=" + (begin + 3600) + " allDay=false status=2 location=Room 1 availability=0 URL=",
                pick(events[1], EVENT));
        Object[] people = (Object[]) ((HashMap) events[1]).get("people");
        assertEquals("name=Ann email=ann@example.org type=1 role=2 status=2", pick(people[0], PERSON));
        // The null email prints as empty. Attendee type 0 becomes 4 and status 3 becomes 1, while
        // the first attendee's status 1 becomes 2.
        assertEquals("name=Bob email= type=4 role=1 status=1", pick(people[1], PERSON));

        // the coming occurrence of the recurring event
        HashMap next = (HashMap) module.getByID("10");
        // Both occurrences share event id 10, and the one at base plus a day is after now, so that
        // one is chosen.
        assertEquals((base + DAY + 9 * HOUR) / 1000, next.get("start"));
        assertEquals(2, ((Object[]) next.get("people")).length);

        JsFunction done = new JsFunction();
        HashMap<String, Object> range = new HashMap<>();
        range.put("start", (base - 10 * DAY) / 1000);
        range.put("end", (base + 10 * DAY) / 1000);
        module.getAll(new Object[]{range, done}); // it calls back from its worker thread
        HashMap all = done.next();
        assertEquals(4, ((Object[]) all.get("cevents")).length);
        assertEquals(false, all.get("more"));

        HashMap<String, Object> open = new HashMap<>();
        open.put("id", "10");
        module.openEditEventDialog(open);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The view is addressed by event id under the com.android.calendar authority, not by
        // occurrence.
        assertEquals(Uri.parse("content://com.android.calendar/events/10"), view.getData());

        JsFunction change = new JsFunction();
        module.addEventListener("change", change);
        // the system hands the provider's change to the receivers whose manifest filter matches it
        Context app = RuntimeEnvironment.getApplication();
        Intent changed = new Intent(Intent.ACTION_PROVIDER_CHANGED, CalendarContract.CONTENT_URI);
        // Exactly one manifest receiver must match provider-changed on the calendar URI. Setting
        // its class makes the broadcast explicit.
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(changed, 0);
        assertEquals(1, receivers.size());
        app.sendBroadcast(changed.setClassName(app, receivers.get(0).activityInfo.name));
        // Idling the main looper runs the receiver and anything it posts before the listener's
        // calls are counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, change.calls.size());
    }

    @Test
    public void allDayEventsEndASecondEarlierInLocalTimeAndStatusesAreMapped() {
        Object[] events = events(); // GMT+2: local midnight is 7200 s before GMT midnight
        // Offsite begins at GMT midnight five days back, which is 02:00 local. Moving it to local
        // midnight subtracts 7200 s, and the holiday is shifted the same way.
        long offsite = (base - 5 * DAY) / 1000 - 7200, holiday = (base + 3 * DAY) / 1000 - 7200;
        // two whole days from midnight GMT count as all-day without the flag
        assertEquals("id=12 calendarId=1 title=Offsite start=" + offsite + " end=" + (offsite + 2 * 86400 - 1) + " allDay=true status=3 location=Lake availability=2 URL=",
                pick(events[0], EVENT));
        // With the flag, one day gives end = start + 86399. Across the rows, eventStatus 0 maps to
        // 4, 1 to 2 and 2 to 3.
        assertEquals("id=11 calendarId=2 title=Holiday start=" + holiday + " end=" + (holiday + 86400 - 1) + " allDay=true status=4 location= availability=1 URL=app://11",
                pick(events[3], EVENT));
        // Attendee type 2 stays 2, and status 2 becomes 3.
        assertEquals("name=Cy email=cy@example.org type=2 role=1 status=3", pick(((Object[]) ((HashMap) events[3]).get("people"))[0], PERSON));
        // an event with no coming occurrence gives its last past one
        assertEquals(pick(events[0], EVENT), pick(module.getByID(12L), EVENT));
        assertEquals("name=Di email=di@example.org type=3 role=1 status=4", pick(((Object[]) ((HashMap) module.getByID(12L)).get("people"))[0], PERSON));
        // an event in progress gives the occurrence that runs now
        long now = System.currentTimeMillis();
        // This row is added after the earlier reads and is still found.
        p.add("instances", 13, 1, "Call", 0, now - HOUR, now + HOUR, 1, "", "", 0, null, "uid-13", "owner@example.org", 1);
        // The occurrence runs from an hour ago to an hour ahead, so it is the one in progress. The
        // int id is accepted here, as a Long and a String are elsewhere.
        assertEquals((now - HOUR) / 1000, ((HashMap) module.getByID(13)).get("start"));
        // in GMT nothing shifts, and the end is still a second earlier
        TimeZone.setDefault(TimeZone.getTimeZone("GMT"));
        // With no offset, the holiday starts exactly at base plus three days in seconds and ends
        // one second before the next midnight.
        assertEquals("start=" + (base + 3 * DAY) / 1000 + " end=" + ((base + 4 * DAY) / 1000 - 1), pick(module.getByID(11), "start end"));
    }

    @Test
    public void argumentsThatAreNoTimesOrIdsGiveNull() {
        // Numeric strings are not taken as times, and a single argument is too few.
        assertNull(module.getEvents(new Object[]{"1700000000", "1700086400"}));
        assertNull(module.getEvents(new Object[]{1L}));
        assertNull(module.getByID("none"));
        // An unknown numeric id gives null rather than an empty dict.
        assertNull(module.getByID(99));
    }

    @Test
    public void refreshRemoteSourcesRequestsACalendarSyncOfEachAccount() {
        Account account = new Account("me@example.org", "com.google");
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(account);
        module.refreshRemoteSources();
        // Robolectric records sync requests per account and authority; one call asks once for the
        // single added account.
        assertEquals(1, ShadowContentResolver.getStatus(account, CalendarContract.AUTHORITY).syncRequests);
    }
}
