/*
 * Drives a MessageListProxy the way the app's JavaScript does, through a creation dictionary,
 * proxy methods and a click listener, and then inspects the ListView it produces under
 * Robolectric. The setup creates three rows: an incoming chat from Ann, a non-chat message from
 * Bob with a file attachment, and a chat the user sent. It then attaches the native view and idles
 * the main looper so the rows exist as child views. The texts and shown helpers collect every
 * visible string in the list, so tests can assert on what a reader would see. The tests cover
 * staged inserts and updates, removal around the typing row, row view types, the single browser
 * row, and attributed text turned into spans.
 */
package com.obnora.messagelist2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.appcelerator.kroll.JsFunction;
import org.appcelerator.kroll.KrollDict;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 12: the message list as the app's JavaScript builds and drives it. */
@RunWith(RobolectricTestRunner.class)
public class MessageListTest {
	/**
	 * JUnit builds a new test instance for each test method, so every test starts with no recorded
	 * clicks.
	 */
	private final JsFunction clicks = new JsFunction();
	private MessageListProxy proxy;
	private ListView list;

	/**
	 * Reads the arguments as alternating key and value, so keys must be Strings. An odd argument
	 * count fails with an index error on the final key.
	 */
	static KrollDict dict(Object... kv) {
		KrollDict d = new KrollDict();
		for (int i = 0; i < kv.length; i += 2) d.put((String) kv[i], kv[i + 1]);
		return d;
	}

	/**
	 * Nested theme groups (Font, Size, Color, Section, Messages, Floating) passed whole in the
	 * creation dictionary.
	 */
	static KrollDict theme() {
		return dict("name", "light",
			"Font", dict("normal", "hopsymbols", "strong", "hopsymbols"),
			"Size", dict("margin", 10),
			"Color", dict("text", "#000000", "subtext", "#666666", "tint", "#0077ff", "separator", "#cccccc", "icon", "#000000"),
			"Section", dict("Color", dict("text", "#444444")),
			"Messages", dict("Color", dict("from", "#111111", "to", "#222222", "ts", "#333333", "people", "#555555",
				"innerMe", "#ddeeff", "innerChat", "#eeeeee", "innerIncoming", "#fff8e1")),
			"Floating", dict("Color", dict("backgroundBox", "#f0f0f0")));
	}

	@Before
	public void open() {
		// setup() takes the activity through create, start and resume, so a content view set on it
		// gets attached and laid out.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		proxy = new MessageListProxy();
		proxy.setActivity(activity);
		// The listener is registered before creation, so clicks from the very first bound rows are
		// recorded.
		proxy.addEventListener("click", clicks);
		HashMap file = dict("type", "file", "name", "report.pdf", "icon", "/res/tint/000000/reply.png", "path", "/f/report.pdf");
		// Besides the rows, the creation dictionary carries the theme, a strings table, a bubble
		// width and text sizes.
		proxy.handleCreationDict(dict("theme", theme(), "strings", dict("accept", "Yes"), "bubbleWidth", 250,
			"textSizeSetting", dict("setting", 1, "text", 16, "subtext", 13),
			"data", new Object[] {
				dict("chat", true, "me", false, "name", "Ann", "text", "hi there", "id", "a1"),
				dict("chat", false, "name", "Bob", "subject", "Report", "text", "see file", "id", "b1",
					"attachments", new Object[] {file}),
				dict("chat", true, "me", true, "text", "hello", "id", "m1", "sendStatus", "/res/tint/000000/reply.png",
					"sendStatusVisible", true)}));
		activity.setContentView(proxy.getOrCreateView().getNativeView());
		// Idling runs the work posted to the main looper, so the list's children exist before the
		// tests read them.
		shadowOf(Looper.getMainLooper()).idle();
		// The ListView is the first child of the proxy's native view group.
		list = (ListView) ((ViewGroup) proxy.getOrCreateView().getNativeView()).getChildAt(0);
	}

	/**
	 * Walks the tree depth first. Hidden TextViews are skipped, but the visibility check is never
	 * applied to a ViewGroup, so the children of a hidden group are still visited.
	 */
	private static void texts(View v, List<String> out) {
		if (v instanceof TextView && v.getVisibility() == View.VISIBLE) out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
		}
	}

	private List<String> shown() {
		List<String> out = new ArrayList<>();
		texts(list, out);
		return out;
	}

	@Test
	public void showsRowsFiresClickAndInsertsOnRefresh() {
		// containsAll ignores order and tolerates extra strings such as timestamps.
		assertTrue(shown().containsAll(List.of("hi there", "Ann", "Report", "see file", "report.pdf", "hello")));

		// Adapter position 0 is a header, so data index n sits at position n + 1. The sent "hello"
		// row, data index 2, is therefore at position 3.
		View row = list.getChildAt(3);
		list.performItemClick(row, 3, list.getItemIdAtPosition(3));
		assertEquals(1, clicks.calls.size());
		assertEquals(3, clicks.calls.get(0).get("position"));
		assertEquals("hello", ((HashMap) clicks.calls.get(0).get("data")).get("text"));

		// The arguments are an index and an array of rows. Index 3 equals the current row count,
		// so the new row is appended, but the data still counts 3 until refreshView applies the
		// staged insert.
		proxy.insertRows(new Object[] {3, new Object[] {dict("chat", true, "me", false, "text", "one more", "id", "a2")}});
		assertEquals(3, proxy.getData().length);
		proxy.refreshView(false);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(4, proxy.getData().length);
		assertEquals("one more", ((HashMap) proxy.getDataAt(new Object[] {3})[0]).get("text"));
		assertTrue(shown().contains("one more"));

		// while Ann types, an update past the end appends before the typing row, which then goes
		proxy.setTyping(dict("picture", "/res/tint/000000/reply.png"));
		// Index 3 is the last row, a2. Its replacement with "one more!" comes first, and "bye"
		// falls past the end and becomes data index 4.
		proxy.update(new Object[] {3, new Object[] {dict("chat", true, "text", "one more!", "id", "a2"), dict("chat", true, "text", "bye", "id", "a3")}});
		proxy.refreshView(false);
		shadowOf(Looper.getMainLooper()).idle();
		proxy.setTyping(null);
		// One header plus five data rows (a1, b1, m1, a2, a3) once the typing row is gone.
		assertEquals(6, list.getAdapter().getCount());
		assertEquals("bye", ((HashMap) proxy.getDataAt(new Object[] {4})[0]).get("text"));
	}

	@Test
	public void removalPastTheEndKeepsTheTypingRowAndAQuoteNeedsNoTitle() {
		proxy.setTyping(dict("picture", "/res/tint/000000/reply.png"));
		// The range starting at index 1 reaches past the three rows, so only Bob's row and the
		// sent row are removed.
		proxy.removeAt(1, 5);
		proxy.refreshView(false);
		shadowOf(Looper.getMainLooper()).idle();
		// the header, Ann's row and the typing row
		assertEquals(3, list.getAdapter().getCount());

		// setData needs no refreshView: idling alone shows the row. The quote carries only text,
		// with no name or title.
		proxy.setData(new Object[] {dict("chat", true, "text", "answer", "id", "q1", "quote", dict("text", "asked"))});
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shown().containsAll(List.of("answer", "asked")));
	}

	@Test
	public void layoutFollowsRowKindAndOneRowBrowses() {
		MessageAdapter adapter = (MessageAdapter) list.getAdapter();
		proxy.setData(new Object[] {
			dict("chat", true, "me", true, "text", "a"), dict("chat", true, "text", "b"), dict("text", "c"),
			dict("hoptype", true, "text", "d"), dict("chat", true, "me", true, "text", "e", "url", "https://x/")});
		// Six positions: the header plus the five rows just set.
		int[] types = new int[6];
		for (int i = 0; i < 6; i++) types[i] = adapter.getItemViewType(i);
		// header, mine, theirs, incoming, hop, mine in a browser
		assertArrayEquals(new int[] {8, 0, 1, 2, 7, 3}, types);

		// Turns data row 1 ("b", adapter position 2) into browser type 4. The row that had asked
		// for a url at position 5 falls back to plain type 0, so only one row browses at a time.
		proxy.showBrowser(new Object[] {1, "https://y/"});
		assertEquals(4, adapter.getItemViewType(2));
		assertEquals(0, adapter.getItemViewType(5));
		shadowOf(Looper.getMainLooper()).idle();
		// The list is scrolled to the top, so child index 2 is adapter position 2.
		View row = list.getChildAt(2);
		assertNotNull(((MessageAdapter.ViewHolder) row.getTag()).webview);
	}

	@Test
	public void attributedTextBecomesSpansAndLinksClick() {
		// Each range is a start and a length. Colour covers 0..5 "Hello", underline covers 6..9
		// "big" and the link covers 10..15 "world". The strikethrough range 10+9 = 19 runs past
		// the 15 characters and is dropped.
		Object text = dict("text", "Hello big world", "attributes", new Object[] {
			dict("type", 1, "range", new Object[] {0, 5}, "value", "#ff0000"),
			dict("type", 4, "range", new Object[] {6, 3}),
			dict("type", 5, "range", new Object[] {10, 5}, "value", "https://w/"),
			dict("type", 3, "range", new Object[] {10, 9})});
		proxy.setData(new Object[] {dict("chat", true, "text", text, "id", "t1")});
		shadowOf(Looper.getMainLooper()).idle();

		// Child 1 is the only data row, just below the header.
		TextView tv = ((MessageAdapter.ViewHolder) list.getChildAt(1).getTag()).tvText;
		Spanned s = (Spanned) tv.getText();
		ForegroundColorSpan[] colors = s.getSpans(0, s.length(), ForegroundColorSpan.class);
		assertEquals(Color.RED, colors[0].getForegroundColor());
		assertEquals(5, s.getSpanEnd(colors[0]));
		assertEquals(9, s.getSpanEnd(s.getSpans(0, s.length(), UnderlineSpan.class)[0]));
		assertEquals(0, s.getSpans(0, s.length(), StrikethroughSpan.class).length); // range past the end
		URLSpan link = s.getSpans(0, s.length(), URLSpan.class)[0];
		assertEquals(10, s.getSpanStart(link));

		// Clicking the link fires the list's click event with the url and the row's adapter
		// position, 1.
		link.onClick(tv);
		assertEquals("https://w/", clicks.calls.get(0).get("url"));
		assertEquals(1, clicks.calls.get(0).get("position"));
	}
}
