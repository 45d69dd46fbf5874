/*
 * Tests the module's contacts update against a content provider registered under the contacts
 * authority and backed by an in-memory SQLite database with only the columns the module reads.
 * Each test grants or withholds the read permission, fills the provider through its static add
 * helper, and calls getUpdatedContacts with a picture folder and a callback. The first test feeds
 * the returned ids back in and expects no people on the second call. Two tests make overlapping
 * calls and expect the last one still to deliver the single contact. The last test denies the
 * permission and expects no callback.
 */
package com.obnora.hopandroid2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.util.Base64;

import com.obnora.app.SpikeActivity;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import org.appcelerator.kroll.JsFunction;
import org.appcelerator.kroll.KrollDict;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 20: contacts through Hopandroid2Module. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

	/** A 1x1 PNG: a contact's photo. */
	private static final byte[] PNG = Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==", 0);

	/**
	 * The host's part: the device's contacts provider, its tables reduced to the columns that are read
	 * (groups, raw contacts with their versions, and data rows joined with their account).
	 */
	public static class Contacts extends ContentProvider {
		/**
		 * The database is static so the tests can insert through the class after Robolectric
		 * creates the provider; each setupContentProvider call runs onCreate again and replaces it
		 * with an empty database.
		 */
		static SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			// A null path creates an in-memory database, so no state carries over between tests.
			db = SQLiteDatabase.create(null);
			db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY, title, group_visible INTEGER, account_name, account_type)");
			db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, contact_id INTEGER, version INTEGER)");
			db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, mimetype, data1, display_name, display_name_source,"
				+ " display_name_alt, data4, photo_id INTEGER, data15 BLOB, account_name, account_type)");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			List<String> path = uri.getPathSegments();
			// kind is the last path segment when there are at least two; a path of contacts, id
			// and "photo" gives "photo", and data/phones gives "phones".
			String kind = path.size() > 1 ? path.get(path.size() - 1) : null;
			if ("photo".equals(kind)) {
				// Photo rows are matched by the contact id in the second segment and the photo
				// mime type.
				return db.query("data", projection, "contact_id = ? AND mimetype = ?", new String[] { path.get(1), ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE }, null, null, null);
			}
			if ("phones".equals(kind) || "emails".equals(kind)) {
				String type = "phones".equals(kind) ? ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE : ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE;
				// Phone and email queries are data rows filtered by mime type, with the caller's
				// selection joined by AND when one is given.
				selection = "mimetype = '" + type + "'" + (selection != null ? " AND " + selection : "");
			}
			// Only the three tables are served by their first segment; any other path returns a
			// null cursor.
			return path.get(0).matches("groups|raw_contacts|data") ? db.query(path.get(0), projection, selection, args, null, null, order) : null;
		}

		static void add(long id, int version, String account, String name, String email) {
			db.execSQL("INSERT INTO raw_contacts (contact_id, version) VALUES (?, ?)", new Object[] { id, version });
			// Each contact gets one email row and one phone row, numbered "+1555" followed by the
			// id; account type "local" is set only when an account is given.
			String[][] rows = { { ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, email }, { ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "+1555" + id } };
			for (String[] row : rows) {
				db.execSQL("INSERT INTO data (contact_id, mimetype, data1, display_name, account_name, account_type) VALUES (?, ?, ?, ?, ?, ?)",
					new Object[] { id, row[0], row[1], name, account, account != null ? "local" : null });
			}
			ContentValues photo = new ContentValues();
			photo.put("contact_id", id);
			photo.put("mimetype", ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
			photo.put("data15", PNG);
			db.insert("data", null, photo);
		}

		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	private final Hopandroid2Module module = new Hopandroid2Module();

	@Test
	public void updatedContactsComeWithIdsAndPicturesThenNoChange() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		// Group 7 is visible and belongs to the same account as contact 1.
		Contacts.db.execSQL("INSERT INTO groups (_id, title, group_visible, account_name, account_type) VALUES (7, 'Friends', 1, 'me@example.test', 'local')");
		Contacts.add(1, 3, "me@example.test", "Ann", "Ann@Example.test");
		// Contact 1 gains a second raw contact with version 5, so its versions come from two rows.
		Contacts.db.execSQL("INSERT INTO raw_contacts (contact_id, version) VALUES (1, 5)"); // Ann joins two raw contacts
		Contacts.add(2, 1, null, "Bob", "bob@example.test");
		// Pictures are written to a contacts folder in the cache directory passed as path.
		File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "contacts");
		HashMap<String, Object> args = new HashMap<>();
		args.put("path", dir.getPath());

		// JavaScript: hopandroid2.getUpdatedContacts({path}, cb)
		JsFunction callback = new JsFunction();
		module.getUpdatedContacts(args, callback);
		KrollDict result = callback.next();
		Object[] people = (Object[]) result.get("people");
		assertEquals(2, people.length);
		HashMap<Long, KrollDict> byId = new HashMap<>();
		for (Object person : people) {
			byId.put(((Number) ((KrollDict) person).get("id")).longValue(), (KrollDict) person);
		}
		assertEquals("Ann", byId.get(1L).getString("name"));
		// The second contact's emails hold just its one address.
		assertArrayEquals(new Object[] { "bob@example.test" }, (Object[]) byId.get(2L).get("emails"));
		assertEquals("file://" + dir.getPath() + "/1.png", byId.get(1L).getString("picture"));
		// Three picture files are expected: "1.png", "1.c.png", and the first contact's email in
		// lowercase followed by ".c.png".
		for (String name : new String[] { "1.png", "1.c.png", "ann@example.test.c.png" }) {
			assertTrue(name, new File(dir, name).exists());
		}
		long[] ids = (long[]) result.get("ids");
		// Four ids come back even with two people, and nothing is reported deleted.
		assertEquals(4, ids.length);
		assertEquals(0, ((long[]) result.get("deleted")).length);

		// the next call with those ids and versions: nothing changed
		Object[] known = new Object[ids.length];
		// The long[] is copied into an Object[] of boxed values, the form an array takes when
		// passed in as an argument.
		for (int i = 0; i < ids.length; i++) {
			known[i] = ids[i];
		}
		args.put("ids", known);
		module.getUpdatedContacts(args, callback);
		result = callback.next();
		// With the known ids passed in, no people come back while the ids stay at four and nothing
		// is deleted.
		assertEquals(0, ((Object[]) result.get("people")).length);
		assertEquals(4, ((long[]) result.get("ids")).length);
		assertEquals(0, ((long[]) result.get("deleted")).length);
	}

	/** Contacts that hold Ann alone, read with permission; returns the update's arguments. */
	private static HashMap<String, Object> annOnly() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		// A single contact without an account, so every update returns exactly one person.
		Contacts.add(1, 1, null, "Ann", "ann@example.test");
		HashMap<String, Object> args = new HashMap<>();
		args.put("path", RuntimeEnvironment.getApplication().getCacheDir().getPath());
		return args;
	}

	@Test
	public void cancelledUpdatesLeaveRoomForTheLatest() throws Exception {
		HashMap<String, Object> args = annOnly();
		JsFunction callback = new JsFunction();
		// each update has done its work when the next one cancels it, before the main thread hears of it
		for (int i = 1; i <= 4; i++) {
			module.getUpdatedContacts(args, callback);
			// Waits up to five seconds for the i-th callback before making the next call.
			for (int wait = 0; wait < 500 && callback.calls.size() < i; wait++) {
				Thread.sleep(10);
			}
		}
		// The fifth call must still deliver a result holding the one contact after four earlier
		// calls.
		module.getUpdatedContacts(args, callback);
		assertTrue(JsFunction.waitFor(() -> callback.calls.size() == 5));
		assertEquals(1, ((Object[]) callback.last().get("people")).length);
	}

	@Test
	public void updatesCancelledBeforeTheirWorkLeaveRoomForTheLatest() throws Exception {
		HashMap<String, Object> args = annOnly();
		JsFunction callback = new JsFunction();
		// from the runtime thread: each call cancels the one before while it still waits for the main thread
		Thread runtime = new Thread(() -> {
			for (int i = 0; i < 6; i++) {
				module.getUpdatedContacts(args, callback);
			}
		});
		runtime.start();
		runtime.join();
		// Waits until the last callback result carries a people array, then checks that it holds
		// the one contact.
		assertTrue(JsFunction.waitFor(() -> callback.last() != null && callback.last().get("people") != null));
		assertEquals(1, ((Object[]) callback.last().get("people")).length);
	}

	@Test
	public void deniedPermissionEndsWithoutCallback() throws Exception {
		// The launcher activity is built and resumed, and the permission request is read from its
		// shadow.
		SpikeActivity activity = Robolectric.buildActivity(SpikeActivity.class).setup().get();
		JsFunction callback = new JsFunction();
		module.getUpdatedContacts(new HashMap<>(), callback);
		// the module asked the user, who says no
		String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
		assertArrayEquals(new String[] { Manifest.permission.READ_CONTACTS }, asked);
		// The denial is delivered with the same request code the module used.
		activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, asked,
			new int[] { PackageManager.PERMISSION_DENIED });
		shadowOf(Looper.getMainLooper()).idle();
		// The sleep gives any background work time to call back before the empty check.
		Thread.sleep(200);
		assertTrue(callback.calls.isEmpty());
	}
}
