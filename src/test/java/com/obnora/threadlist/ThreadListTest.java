/*
 * Drives ThreadListProxy as the app's JavaScript would and checks the rows, events and swipe
 * actions it produces under Robolectric. The setup registers one recorder for each of the click,
 * action and slideOpened events. create then builds the view from a theme, strings and rows, and
 * keeps the list for the helpers. The helpers turn adapter positions into child views and
 * synthesise taps and left swipes as real MotionEvent sequences. The tests cover updates, deferred
 * removal, templates that choose the back-view buttons, bundles and sections, and per-row badge
 * colours.
 */
package com.obnora.threadlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obnora.app.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.appcelerator.kroll.JsFunction;
import org.appcelerator.kroll.KrollDict;
import org.appcelerator.titanium.TiApplication;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 11: the thread list view, driven as the app's JavaScript drives it. */
@RunWith(RobolectricTestRunner.class)
public class ThreadListTest {
	/**
	 * One recorder per event name. The assertions show that last returns null when nothing has
	 * been recorded.
	 */
	private final HashMap<String, JsFunction> events = new HashMap<>();
	private Activity activity;
	private ThreadListProxy proxy;
	/**
	 * Set by create; null until a test calls it.
	 */
	private ThreadList.ThreadListImpl list;

	private static KrollDict dict(Object... kv) {
		KrollDict d = new KrollDict();
		for (int i = 0; i < kv.length; i += 2) {
			d.put((String) kv[i], kv[i + 1]);
		}
		return d;
	}

	/**
	 * Copies the KrollDict into a plain HashMap.
	 */
	private static HashMap<String, Object> row(Object... kv) {
		return new HashMap<>(dict(kv));
	}

	private static HashMap<String, Object> thread(String name) {
		// The lower-cased name is the row's data, so events report "bob" for Bob's row.
		return row("name", name, "subject", "About " + name, "desc", "Hi", "ts", "9:00", "enableSwipe", true, "data", name.toLowerCase());
	}

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		proxy = new ThreadListProxy();
		proxy.setActivity(activity);
		for (final String name : new String[] { "click", "action", "slideOpened" }) {
			events.put(name, new JsFunction());
			proxy.addEventListener(name, events.get(name));
		}
	}

	/**
	 * Has to follow setUp, which sets the activity. Any rows given with setData beforehand remain
	 * when the data passed here is empty, as the removal test shows.
	 */
	private void create(Object... rows) {
		KrollDict theme = dict("name", "light", "Font", dict("normal", "hopsymbols", "strong", "hopsymbols"),
			"Size", dict("margin", 8),
			"Color", dict("background", "#ffffff", "backgroundDim", "#eeeeee", "text", "#000000", "subtext", "#444444",
				"lowtext", "#888888", "tint", "#0077ff"),
			"Thread", dict("Color", dict("archive", "#00aa00", "unarchive", "#00aaaa", "later", "#aaaa00", "trash", "#aa0000",
				"selected", "#ddddff", "highlight", "#ffffdd")),
			"Section", dict("Size", dict("text", 13), "Color", dict("text", "#333333", "background", "#f0f0f0", "separator", "#cccccc")));
		KrollDict strings = dict("archive", "Archive", "unarchive", "Unarchive", "more", "More", "trash", "Trash",
			"moveInbox", "To inbox", "deleteAction", "Delete");
		proxy.handleCreationDict(dict("data", rows, "theme", theme, "strings", strings, "textSizeSetting", dict("setting", 1)));
		View view = proxy.getOrCreateView().getNativeView();
		// A fixed 2000 pixel height gives the list room to lay out every test row, so rowAt and
		// names see them all.
		activity.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2000));
		list = proxy.getListView();
		idle();
	}

	private static void idle() {
		// Idling for a second of looper time also runs tasks posted with a delay, not just those
		// due now.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private View rowAt(int position) {
		// Converts an adapter position to a child index; the result is null for rows that are not
		// laid out.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	private List<String> names() {
		List<String> names = new ArrayList<>();
		// Only attached children are read, so rows scrolled out of view are missed.
		for (int i = 0; i < list.getChildCount(); i++) {
			names.add(((TextView) list.getChildAt(i).findViewById(R.id.row_name)).getText().toString());
		}
		return names;
	}

	/**
	 * Sends a down, four moves in quarter steps and an up. From 100 to 20, the moves land at 80,
	 * 60, 40 and 20, ten milliseconds apart.
	 */
	private void touch(float fromX, float toX, float y) {
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
		for (int i = 1; i <= 4; i++) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 4, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, toX, y, 0));
		idle();
	}

	private void tap(int position, float x) {
		View row = rowAt(position);
		// Down and up at the same x with no travel, at the row's vertical centre, count as a tap.
		touch(x, x, (row.getTop() + row.getBottom()) / 2f);
	}

	private void tap(int position) {
		tap(position, rowAt(position).getWidth() / 2f);
	}

	private void swipeLeft(int position) {
		View row = rowAt(position);
		// Starts 10 pixels in from the right edge and ends at x = 10, nearly the full row width.
		touch(row.getWidth() - 10, 10, (row.getTop() + row.getBottom()) / 2f);
	}

	private HashMap last(String name) {
		return events.get(name).last();
	}

	@Test
	public void threadListShowsRowsAndReportsTapsUpdatesAndSwipeActions() {
		create(thread("Ann"), thread("Bob"), thread("Cid"));
		assertEquals(List.of("Ann", "Bob", "Cid"), names());

		// A tap on a thread row reports its position, its data and the bind id "thread".
		tap(1);
		HashMap click = last("click");
		assertEquals(1, click.get("position"));
		assertEquals("bob", click.get("data"));
		assertEquals("thread", click.get("bindId"));

		// The first element lists removals and the second lists insertions as index and rows.
		// Removing Ann leaves Bob and Cid, and inserting at index 2 then appends Dan, so removals
		// apply before insertions.
		proxy.updateCommands(new Object[] { new Object[] { new Object[] { 0 } },
			new Object[] { new Object[] { 2, new Object[] { thread("Dan") } } }, null });
		idle();
		assertEquals(List.of("Bob", "Cid", "Dan"), names());
		assertEquals("Dan", ((HashMap) proxy.getData()[2]).get("name"));
		assertTrue(list.isEnabled());

		// Bob is now at position 0. The swipe opens his back view and fires slideOpened.
		swipeLeft(0);
		assertEquals(0, last("slideOpened").get("position"));
		assertTrue(proxy.hasOpenedItems(false));
		View action = rowAt(0).findViewById(R.id.row_action_1);
		assertEquals(View.VISIBLE, rowAt(0).findViewById(R.id.swipelist_backview).getVisibility());
		// With the default template the first back-view button archives.
		action.performClick();
		HashMap act = last("action");
		assertEquals("swipeArchive", act.get("bindId"));
		assertEquals("archive", act.get("action"));
		assertEquals("bob", act.get("data"));

		// JavaScript's setData([]) clears the list
		proxy.setData(new Object[0]);
		idle();
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void removingDeferredRowsSkipsIndicesPastTheShortenedList() {
		JsFunction done = new JsFunction();
		// Rows are set before any view exists.
		proxy.setData(new Object[] { thread("Ann"), thread("Bob"), thread("Cid"), thread("Dan") });
		// Indices 2 and 3 are removed in turn. Once Cid at index 2 is gone, three rows remain,
		// index 3 is past the end and is skipped, and so Dan stays. The done callback has already
		// run by the next line.
		proxy.removeWithAnimation(new Object[] { new Object[] { 2, 3 }, done });
		assertEquals(1, done.calls.size());
		create();
		assertEquals(List.of("Ann", "Bob", "Dan"), names());
	}

	/**
	 * Gives "text/bindId" for each of the three action slots, or "-" when the slot is hidden.
	 */
	private String[] actionTexts(int position) {
		View row = rowAt(position);
		String[] out = new String[3];
		int[] ids = { R.id.row_action_1, R.id.row_action_2, R.id.row_action_3 };
		int[] txt = { R.id.txt_action_1, R.id.txt_action_2, R.id.txt_action_3 };
		for (int i = 0; i < 3; i++) {
			View action = row.findViewById(ids[i]);
			out[i] = action.getVisibility() == View.VISIBLE ? ((TextView) row.findViewById(txt[i])).getText().toString()
				+ "/" + ((ThreadAdapter.ButtonTag) action.getTag()).bindId : "-";
		}
		return out;
	}

	@Test
	public void templatesPickTheBackViewActions() {
		// With no template a row gets archive, trash and more. unarchive-trash swaps in unarchive,
		// toinbox-delete shows to-inbox and delete, and delete leaves a single button.
		HashMap<String, Object> plain = thread("Ann"), unarchive = thread("Bob"), toInbox = thread("Cid"), delete = thread("Dan");
		unarchive.put("template", "unarchive-trash");
		toInbox.put("template", "toinbox-delete");
		delete.put("template", "delete");
		create(plain, unarchive, toInbox, delete);
		assertEquals(List.of("Archive/swipeArchive", "Trash/swipeTrash", "More/swipeMore"), List.of(actionTexts(0)));
		assertEquals(List.of("Unarchive/swipeUnArchive", "Trash/swipeTrash", "More/swipeMore"), List.of(actionTexts(1)));
		assertEquals(List.of("To inbox/swipeToInbox", "Delete/swipeDelete", "More/swipeMore"), List.of(actionTexts(2)));
		assertEquals(List.of("Delete/swipeDelete", "-", "-"), List.of(actionTexts(3)));

		// the app property deleteAchive puts the trash action first
		TiApplication.getInstance().getAppProperties().setString("threads.swipe.action", "deleteAchive");
		// New rows are bound again, so they pick up the property.
		proxy.setData(new Object[] { thread("Eve") });
		idle();
		assertEquals(List.of("Trash/swipeTrash", "Archive/swipeArchive", "More/swipeMore"), List.of(actionTexts(0)));
	}

	@Test
	public void bundlesSectionsAndRowsWithoutEnableSwipeAreTappedNotSwiped() {
		HashMap<String, Object> bundle = thread("News"), fixed = thread("Ann");
		bundle.put("type", "bundle");
		fixed.put("enableSwipe", false);
		// The first section row has a subject. The last has none and gets the header-without-text
		// view type.
		create(row("section", true, "subject", "Today", "data", "today"), bundle, fixed, row("section", true, "data", "none"));
		assertEquals("Today", ((TextView) rowAt(0).findViewById(R.id.row_subject)).getText().toString());
		// A bundle row has no back view at all.
		assertEquals(null, rowAt(1).findViewById(R.id.swipelist_backview));
		assertEquals(ThreadAdapter.ROW_TYPE_HEADER_NONE, list.getAdapter().getItemViewType(3));

		tap(0);
		assertEquals("section", last("click").get("bindId"));
		assertEquals("today", last("click").get("data"));
		tap(1);
		assertEquals("bundle", last("click").get("bindId"));
		assertEquals(1, last("click").get("position"));

		// Swiping the row whose enableSwipe is false, then the bundle, then the section opens
		// nothing.
		swipeLeft(2);
		swipeLeft(1);
		swipeLeft(0);
		assertEquals(null, last("slideOpened"));
		assertFalse(proxy.hasOpenedItems(false));

		// without selection a section header takes no taps
		proxy.setEnableSelection(false);
		// invalidateViews rebinds the attached rows, so the header picks up the new selection
		// setting.
		list.invalidateViews();
		idle();
		// Clearing the recorders makes last("click") reflect only the tap that follows.
		events.values().forEach(f -> f.calls.clear());
		tap(0);
		assertEquals(null, last("click"));
	}

	@Test
	public void eachUnseenBadgeKeepsItsColour() {
		HashMap<String, Object> red = thread("Ann"), blue = thread("Bob");
		red.put("unseen", "3");
		red.put("unseenColor", "#ff0000");
		blue.put("unseen", "5");
		blue.put("unseenColor", "#0000ff");
		create(red, blue);
		int[] colours = new int[2];
		for (int i = 0; i < 2; i++) {
			// Each row's badge is read back separately, and the colours include full alpha.
			GradientDrawable badge = (GradientDrawable) rowAt(i).findViewById(R.id.row_unseenbadge).getBackground();
			colours[i] = badge.getColor().getDefaultColor();
		}
		assertEquals(0xffff0000, colours[0]);
		assertEquals(0xff0000ff, colours[1]);
		// Distinct colours show that colouring one row's badge does not recolour the other.
		assertNotEquals(colours[0], colours[1]);
	}
}
