/*
 * Shows a message list as an Android ListView inside a FrameLayout wrapper, which is handed to
 * Titanium as the native view. Proxy data arrives as arrays of HashMaps. dataToMessageList turns
 * them into MessageItem lists for MessageAdapter, and messageListToData turns adapter items back
 * into maps for events and getters. insert, remove, removeRows and update call savePosition before
 * changing the adapter, and refreshView later restores that scroll anchor. The inner ListView
 * turns taps, long presses and scrolls into "click", "longpress", "scroll" and "scrollend" proxy
 * events. Those events are filtered through the shared _lastEvent* throttle fields.
 * processProperties must run before data is shown, because that is where the adapter is attached.
 */
package com.obnora.messagelist2;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.kroll.KrollProxy;
import org.appcelerator.titanium.proxy.TiViewProxy;
import org.appcelerator.titanium.util.TiConvert;
import org.appcelerator.titanium.util.TiUIHelper;
import org.appcelerator.titanium.view.TiCompositeLayout;
import org.appcelerator.titanium.view.TiUIView;

/**
 * The event throttle fields and the adapter live on this outer class and are read and written
 * directly by the inner MessageListImpl.
 */
public class MessageList extends TiUIView {

	/**
	 * The wrapper is the view passed to setNativeView, so Titanium lays it out; after each layout
	 * pass it fires the proxy's post-layout event.
	 */
	class ListViewWrapper extends FrameLayout {
		public ListViewWrapper(Context context) {
			super(context);
			// Removing the background leaves the wrapper drawing nothing behind the list.
			setBackground(null);
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			try {
				super.onLayout(changed, l, t, r, b);
				// Runs only when super.onLayout returned normally; a throwing layout is logged and
				// no post-layout event is fired.
				TiUIHelper.firePostLayoutEvent(proxy);
			} catch (Throwable ex) {
				Logger.err("MessageList: onLayout - exception: " + ex.getMessage(), ex);
			}
		}
	}

	/**
	 * Turns item clicks, long clicks and scroll callbacks into proxy events, drops repeated clicks
	 * at one row within 500 ms, and keeps the target of a pending animated scroll.
	 */
	public class MessageListImpl extends ListView {
		/**
		 * Target row and pixel offset of a smooth scroll; onScrollStateChanged or the delayed
		 * runnable in smoothScroll applies it exactly with setSelectionFromTop, and savePosition
		 * shifts it when rows are inserted or removed.
		 */
		public class ScrollArgs {
			public int position;
			public int offset;
			public Integer duration;
			public long endTime; // to skip scrolling if it hold too long

			public ScrollArgs(int position, int offset, Integer duration) {
				this.position = position;
				this.offset = offset;
				this.duration = duration;
				long now = System.currentTimeMillis();
				// A 300 ms scroll started at time t gets endTime t+400; a null duration gives
				// t+10. Once endTime passes, the idle handler no longer snaps to the target.
				this.endTime = now + (this.duration != null ? this.duration + 100 : 10);
			}
		}

		/**
		 * Non-null only from smoothScroll until the idle handler consumes it; also read by
		 * smoothScroll's fail-safe runnable and by the outer savePosition.
		 */
		private ScrollArgs _scrollArguments = null;
		/**
		 * Adapter index (headers excluded) of the last recorded long click or click, or -1 for
		 * none; paired with _hadLongClickTime to drop events at the same row within 500 ms.
		 * ACTION_DOWN and ACTION_CANCEL reset both.
		 */
		private int _hadLongClickOnItem = -1;
		private long _hadLongClickTime = 0;
		/**
		 * Last move position relative to the list's on-screen origin, reported in "scroll" events;
		 * zeroed on ACTION_DOWN and ACTION_UP.
		 */
		private int _dragX = 0;
		private int _dragY = 0;

		public MessageListImpl(Context context) {
			super(context);
			init(context);
		}

		public MessageListImpl(Context context, AttributeSet attrs) {
			super(context, attrs);
			init(context);
		}

		public MessageListImpl(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
			init(context);
		}

		/**
		 * Converts exactly one item through messageListToData(position, 1); an empty list or an
		 * out-of-range position yields null and the event gets no "data" key.
		 */
		public void addItemDataToEvent(KrollDict event, int position) {

			Object[] itemData = messageListToData(position, 1);
			if (itemData != null && itemData.length == 1) {
				event.put("data", (HashMap<String, Object>) itemData[0]);
			}
		}

		/**
		 * Puts one attachment under "file" with a subset of the keys messageListToData writes; the
		 * action icon goes under "action", and only when addAction is true.
		 */
		public void addItemAttachmentToEvent(KrollDict event, int position, int attachmentIndex, boolean addAction) {

			List<MessageItem> items = _adapter.getData();
			// A position past the end is logged and the event is left without "file".
			if (position >= items.size()) {
				Logger.trace("MessageList: addItemAttachmentToEvent - position out of bounds: " + position + ", size: " + items.size());
				return;
			}
			MessageItem item = items.get(position);
			if (item.attachments != null && attachmentIndex < item.attachments.size()) {
				MessageItem.Attachment attachment = item.attachments.get(attachmentIndex);

				HashMap<String, Object> attachmentDict = new HashMap<String, Object>();
				attachmentDict.put("account", attachment.account);
				attachmentDict.put("token", attachment.token);
				attachmentDict.put("id", attachment.id);
				attachmentDict.put("name", attachment.name);
				attachmentDict.put("dname", attachment.dname);
				attachmentDict.put("ext", attachment.ext);
				attachmentDict.put("path", attachment.path);
				attachmentDict.put("dtype", attachment.dtype);
				attachmentDict.put("type", attachment.type);
				attachmentDict.put("subtype", attachment.subtype);
				attachmentDict.put("url", attachment.url);
				attachmentDict.put("preview", attachment.preview);

				if (addAction) {
					attachmentDict.put("action", attachment.actionIcon);
				}

				event.put("file", attachmentDict);

			} else if (item.attachments == null) {
				Logger.warn("MessageList: addItemAttachmentToEvent - no attachments at: " + position);
			} else {
				Logger.warn("MessageList: addItemAttachmentToEvent - attachment out of bounds: " + position + ", size: " + item.attachments.size());
			}
		}

		/**
		 * Shared by all three constructors: clears the background and installs the click,
		 * long-click and scroll listeners.
		 */
		private void init(Context context) {
			setBackground(null);

			setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
					if (proxy == null) return;
					// ListView positions count header rows, while the adapter and
					// messageListToData use item indices; with one header, a tap at position 3
					// becomes item 2.
					position -= getHeaderViewsCount();

					// if had long click on this item within the last 500 ms, ignore the click
					if (_hadLongClickOnItem == position) {
						long now = System.currentTimeMillis();
						if (now - _hadLongClickTime < 500) {
							Logger.trace("MessageList: onItemClick - ignore click after long click at " + position);
							return;
						}
						_hadLongClickTime = now;
					}

					// if swipe wrapper is active for this item, ignore the click
					if (_adapter.isSwiping()) return;

					Logger.trace("MessageList: onItemClick " + position);

					KrollDict event = new KrollDict();
					event.put("position", position);

					// The adapter computes the rectangle of the tapped row view; it is passed to
					// listeners as "rect".
					KrollDict eventRect = _adapter.getRectangle(view);
					event.put("rect", eventRect);

					addItemDataToEvent(event, position);

					// fireClickEvent applies the remaining swipe, repeat and 150 ms throttle
					// checks before anything is fired.
					fireClickEvent(event);
				}
			});

			// Returning false while swiping tells ListView the press was not consumed; otherwise
			// handleLongClick decides.
			setOnItemLongClickListener(new OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> adapter, View view, int position, long id) {
					// if swipe wrapper is active for this item, ignore the click
					if (_adapter.isSwiping()) return false;

					KrollDict eventRect = _adapter.getRectangle(view);
					return handleLongClick(position - getHeaderViewsCount(), eventRect);
				}
			});

			// onScroll reports the first visible index and count as ListView gives them (header
			// rows included), plus the current drag point and the list's pixel size.
			setOnScrollListener(new OnScrollListener() {
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					if (proxy == null) return;

					KrollDict event = new KrollDict();
					event.put("firstVisibleItem", firstVisibleItem);
					event.put("visibleItemCount", visibleItemCount);

					KrollDict dragPoint = new KrollDict();
					dragPoint.put("x", _dragX);
					dragPoint.put("y", _dragY);
					event.put("dragPoint", dragPoint);

					KrollDict size = new KrollDict();
					size.put("width", MessageListImpl.this.getWidth());
					size.put("height", MessageListImpl.this.getHeight());
					event.put("size", size);

					proxy.fireEvent("scroll", event);
				}

				public void onScrollStateChanged(AbsListView view, int scrollState) {
					// Only the idle state matters: it first finishes a pending smooth scroll, then
					// reports "scrollend".
					if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {

						if (_scrollArguments != null) {
							long now = System.currentTimeMillis();
							final ScrollArgs scrollArguments = _scrollArguments;
							// Clearing the field before using the copy also disarms smoothScroll's
							// fail-safe runnable, which returns when it finds null.
							_scrollArguments = null;
							// Example: smoothScroll to row 40 with duration 300 gives endTime
							// now+400. Going idle 350 ms later snaps row 40 to its exact offset;
							// going idle at 450 ms leaves the list where the animation stopped. An
							// index no longer inside the adapter is also skipped.
							if (now < scrollArguments.endTime &&
									scrollArguments.position >= 0 && scrollArguments.position < _adapter.getCount()) {
								final MessageListImpl listView = MessageListImpl.this;
								listView.setSelectionFromTop(scrollArguments.position, scrollArguments.offset);
							}
						}

						if (proxy == null) return;

						// dispatch scroll end event
						int firstVisibleItem = view.getFirstVisiblePosition();
						// Last minus first plus one: rows 5 through 9 visible gives 5.
						int visibleItemCount = view.getLastVisiblePosition() - firstVisibleItem + 1;

						KrollDict event = new KrollDict();
						event.put("firstVisibleItem", firstVisibleItem);
						event.put("visibleItemCount", visibleItemCount);
						proxy.fireEvent("scrollend", event);
					}
				}
			});
		}

		/**
		 * Animates so row to ends up with its top offsety pixels below the list top, and records
		 * ScrollArgs so the exact position can be set when the animation ends.
		 */
		public void smoothScroll(int to, int offsety, Integer duration) {

			Logger.scroll("smoothScroll smooth to " + to + ", duration: " + duration);

			// Durations below 20 ms are raised to 20. For a request of 5 ms, endTime becomes
			// now+120 and the fail-safe runs after 40 ms.
			if (duration < 20) duration = 20;
			_scrollArguments = new ScrollArgs(to, offsety, duration);

			// fail safe to be sure that the scroll animation will execute even if onScrollStateChanged
			// is not called (this.scrollTo can interrupt the animation)
			postDelayed(new Runnable() {
				public void run() {
					// Reads whatever _scrollArguments holds when it runs, which can be a newer
					// request. It does not clear the field, so a later idle callback within
					// endTime can apply the same target again.
					if (_scrollArguments == null) return;

					Logger.scroll("executeScroll finish off smooth scroll to " + _scrollArguments.position);

					setSelectionFromTop(_scrollArguments.position, _scrollArguments.offset);
				}
			}, duration + 20);

			// After the clamp above the duration is at least 20, so the animation runs for the
			// requested time.
			if (duration != null && duration > 0) {
				smoothScrollToPositionFromTop(to, offsety, duration);
			} else {
				smoothScrollToPositionFromTop(to, offsety);
			}
		}

		// track the drag position and reset the long click state before
		// passing the touch event on to the list
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// Drag and long-click tracking runs before ListView's own handling; handleTouchEvent
			// always returns false and its result is ignored here.
			handleTouchEvent(event);

			// exceptions thrown by the list's own touch handling are ignored
			try {
				return super.onTouchEvent(event);

			} catch (Throwable t) {
				return true;
			}
		}

		/**
		 * Each ACTION_DOWN starts a new gesture by forgetting the last long click, so a fresh tap
		 * on the same row is not suppressed by an earlier one.
		 */
		public boolean handleTouchEvent(MotionEvent event) {
			int[] location = new int[2];
			int action = event.getActionMasked();

			switch (action) {
				case MotionEvent.ACTION_DOWN:
					_hadLongClickOnItem = -1;
					_hadLongClickTime = 0;
					_dragX = _dragY = 0;
					break;

				case MotionEvent.ACTION_MOVE:
					getLocationOnScreen(location);
					// Raw coordinates are screen based; subtracting the list's screen origin gives
					// list-relative values, e.g. raw y 900 with the list at y 300 gives 600.
					_dragX = (int) event.getRawX() - location[0];
					_dragY = (int) event.getRawY() - location[1];
					break;

				case MotionEvent.ACTION_CANCEL:
					_hadLongClickOnItem = -1;
					_hadLongClickTime = 0;
					break;

				case MotionEvent.ACTION_UP:
					_dragX = _dragY = 0;
					break;
			}
			return false;
		}

		/**
		 * Runs a chain of filters, then ends the current touch gesture and fires "longpress".
		 * Returning true marks the press consumed. The position is remembered so onItemClick and
		 * hadPreviousClickOnPosition drop a following click, and markEventTime blocks repeats for
		 * 150 ms.
		 */
		public boolean handleLongClick(int position, KrollDict eventRect) {

			// if had long click on this item within the last 500 ms, ignore the long click
			if (_hadLongClickOnItem == position) {
				long now = System.currentTimeMillis();
				if (now - _hadLongClickTime < 500) {
					Logger.dbg("MessageList: had previous long click - ignore long click at " + position);
					return true;
				}
				_hadLongClickTime = now;
			}

			// _wrapper is null after release; the press is consumed without an event.
			if (_wrapper == null) return true;

			// if swipe wrapper is active for this item, ignore the click
			if (_adapter.isSwiping()) return true;

			// skip if an event was just fired at this position
			if (skipFireEvent(position)) return false;

			// A synthetic ACTION_CANCEL sent to the list ends ListView's current gesture, so
			// lifting the finger does not also produce an item click.
			long uptime = SystemClock.uptimeMillis();
			dispatchTouchEvent(MotionEvent.obtain(uptime, uptime + 100, MotionEvent.ACTION_CANCEL, 0, 0, 0));
			// On a ViewGroup this request also passes up to its ancestors, so a surrounding scroll
			// container does not take over the rest of the gesture.
			_wrapper.requestDisallowInterceptTouchEvent(true);

			Logger.trace("MessageList: long click at " + position);

			// remember this click, ignore it at onItemClick
			_hadLongClickOnItem = position;
			_hadLongClickTime = System.currentTimeMillis();

			// The position and time are recorded even when the proxy is gone, so suppression still
			// applies.
			if (proxy == null) return true;

			KrollDict event = new KrollDict();
			event.put("position", position);

			if (eventRect != null) {
				event.put("rect", eventRect);
			}
			addItemDataToEvent(event, position);

			// long click is consumed, will have no further events
			proxy.fireEvent("longpress", event);

			// For the next 150 ms, skipFireEvent drops any click or long press at this same
			// position.
			markEventTime(position, 150);

			return true;
		}

		/**
		 * Returns true to suppress a click at the same position within 500 ms of the last recorded
		 * long click or click; otherwise it records this click and returns false. Rows the adapter
		 * reports as browsers always pass and are not recorded.
		 */
		public boolean hadPreviousClickOnPosition(int position) {
			if (_adapter.isBrowser(position)) {
				Logger.trace("MessageList: ignore previous long click on webview at " + position);
				return false;
			}

			if (_hadLongClickOnItem == position) {
				long now = System.currentTimeMillis();
				if (now - _hadLongClickTime < 500) {
					Logger.trace("MessageList: had previous long click - ignore click at " + position);
					return true;
				}
				_hadLongClickTime = now;
			}

			Logger.trace("MessageList: click at " + position);

			// not really a long click, but because android can use long click event
			// if the touch event didnt move too much, a long click will remember the
			// position, and then we can propagate a click if we are too close to any
			// eventual long click position
			_hadLongClickOnItem = position;
			_hadLongClickTime = System.currentTimeMillis();

			return false;
		}

		/**
		 * Returns true only when a "click" event was actually fired; callers must put the adapter
		 * index under "position".
		 */
		public boolean fireClickEvent(KrollDict event) {
			if (proxy == null) return false;

			if (_adapter.isSwiping()) return false;

			// mark event to ignore closest long click, if conflict with long click
			// or use the position from the click even to ignore closest long clicks
			Integer position = event.getInt("position");
			// A missing "position" gives null: the repeat check is skipped, skipFireEvent returns
			// false, and markEventTime records -1.
			if (position != null && hadPreviousClickOnPosition(position)) {
				return false;
			}

			// skip if an event was just fired at this position
			if (skipFireEvent(position)) return false;

			proxy.fireEvent("click", event);

			markEventTime(position, 150);

			return true;
		}

		// mark event at position, to skip events at the same position until time passes
		public void markEventTime(Integer position, long delta) {
			// There is a single slot shared by clicks and long presses, so marking another
			// position replaces the previous mark.
			_lastEventTime = System.currentTimeMillis();
			_lastEventPosition = position != null ? position : -1;
			_lastEventDelta = delta;
		}

		// skip if is the event is at a recent event that didn't finish its job
		public boolean skipFireEvent(Integer position) {
			// Example: a long press on row 4 at t=1000 marks 150 ms. A click on row 4 at t=1100 is
			// skipped, one at t=1160 fires, and one on row 5 at t=1100 fires.
			return (position != null && position == _lastEventPosition &&
					System.currentTimeMillis() - _lastEventTime < _lastEventDelta);
		}
	}

	/**
	 * Static and shared by every instance: the first constructed list fills it with the platform
	 * touch slop in pixels, and 0 means it has not been computed yet.
	 */
	public static float DELTA_FOR_CLICK = 0;

	// high bits added to generated view ids
	private static final int RESOURCE_BASE = 0x1700000;

	/**
	 * Null after release; handleLongClick checks it.
	 */
	private ListViewWrapper _wrapper;
	private MessageListImpl _listView;
	/**
	 * Owns the item list; every data operation here goes through it, and it is given the inner
	 * list at construction.
	 */
	private final MessageAdapter _adapter;
	/**
	 * Anchor row for restoring the scroll after data changes, in post-change indexing, or -1 for
	 * none. savePosition sets it only while it is -1, refreshView consumes it, and
	 * scrollToPosition and setContentOffset drop it.
	 */
	private int _savedPosition = -1;
	/**
	 * Pixel top of the anchor row relative to the list, taken from the row's child view before the
	 * change.
	 */
	private int _savedTopOffset = 0;
	/**
	 * True while refreshView waits for scrollToPositionAndWait to settle the restored position.
	 */
	private boolean _animating = false;

	/**
	 * Throttle state written by markEventTime and read by skipFireEvent.
	 */
	private long _lastEventTime = 0;
	private int _lastEventPosition = -1;
	private long _lastEventDelta = 150;

	/**
	 * Builds the wrapper, then the list inside it, then the adapter bound to that list. The
	 * adapter is attached only in processProperties, after header and footer views are added.
	 */
	public MessageList(final MessageListProxy proxy, Activity activity) {
		super(proxy);

		// Computed once per process from the first activity seen.
		if (DELTA_FOR_CLICK == 0) {
			ViewConfiguration viewConfiguration = ViewConfiguration.get(activity);
			DELTA_FOR_CLICK = viewConfiguration.getScaledTouchSlop();
		}

		_wrapper = new ListViewWrapper(activity);
		_wrapper.setFocusable(false);
		_wrapper.setFocusableInTouchMode(false);

		_listView = new MessageListImpl(activity);
		_listView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// Combines the fixed high bits with Titanium's next unique id, giving the list a view id.
		int resId = RESOURCE_BASE | TiUIView.getUniqueId();
		Logger.dbg("MessageList: created, unique id set to: " + resId);
		_listView.setId(resId);
		_wrapper.addView(_listView);

		_adapter = new MessageAdapter(proxy, activity, _listView);

		_listView.setDividerHeight(0);
		_listView.setFooterDividersEnabled(false);
		_listView.setHeaderDividersEnabled(false);

		// Enables the list scrolling cache, then the older drawing-cache settings where the
		// platform still supports them.
		_listView.setScrollingCacheEnabled(true);
		initDrawingCache();

		// hide the list selector
		_listView.setSelector(android.R.color.transparent);

		_listView.setOverScrollMode(ListView.OVER_SCROLL_NEVER);

		// Tells Titanium's composite layout that this view fills its parent in both directions.
		getLayoutParams().autoFillsHeight = true;
		getLayoutParams().autoFillsWidth = true;

		// The list itself takes focus ahead of its row views, while the wrapper is kept
		// non-focusable.
		_listView.setFocusable(true);
		_listView.setFocusableInTouchMode(true);
		_listView.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);

		setNativeView(_wrapper);
	}

	/**
	 * Each cache call runs only below the API level in its check; these calls are deprecated from
	 * API 23 and API 28 respectively.
	 */
	@SuppressWarnings("deprecation")
	private void initDrawingCache() {
		if (Build.VERSION.SDK_INT < 23) {
			_listView.setAlwaysDrawnWithCacheEnabled(true);
		}

		if (Build.VERSION.SDK_INT < 28) {
			_listView.setDrawingCacheEnabled(true);
			_listView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_LOW);
		}
	}

	/**
	 * Empties the adapter's data and cache and notifies, so the rows are dropped before the list
	 * reference is released. Pending pre-draw listeners in scrollToPositionAndWait test _listView
	 * for null to notice this.
	 */
	public void release() {
		Logger.trace("MessageList: release");

		if (_wrapper != null) {
			_wrapper = null;
		}

		_adapter.clear();
		_adapter.clearCache();

		Logger.scroll("release - update list");
		_adapter.notifyDataSetChanged();

		_listView = null;

		super.release();
	}

	/**
	 * Header and footer views are added before setAdapter, the order ListView required on older
	 * platform versions. The data then comes from the "data" property, or failing that from the
	 * proxy's deferred initial data. A pending initial scroll runs last, once the rows exist, and
	 * is then reset to -1 so it runs once.
	 */
	@Override
	public void processProperties(KrollDict d) {

		if (d.containsKey("headerView")) {
			Object[] views;
			Object view = d.get("headerView");

			// Accepts either a single view proxy or an array of them.
			if (view.getClass().isArray()) {
				views = (Object[]) view;
				Logger.trace("MessageList: add header views " + views.length);
			} else {
				views = new Object[]{view};
				Logger.trace("MessageList: add a header view");
			}

			for (Object viewObj : views) {
				// Each header's native view that exists gets a generated id before being added.
				TiViewProxy viewProxy = (TiViewProxy) viewObj;
				if (viewProxy != null && viewProxy.getOrCreateView() != null &&
						viewProxy.getOrCreateView().getNativeView() != null) {
					int resId = RESOURCE_BASE | TiUIView.getUniqueId();
					Logger.trace("MessageList: add a header view - set resource number: " + resId);
					viewProxy.getOrCreateView().getNativeView().setId(resId);
				}
				// Not selectable, so taps on header rows do not reach onItemClick.
				_listView.addHeaderView(layoutHeaderOrFooter(viewProxy).getOuterView(), null, false);
			}
		}

		if (d.containsKey("footerView")) {
			Object[] views;
			Object view = d.get("footerView");
			if (view.getClass().isArray()) {
				views = (Object[]) view;
				Logger.trace("MessageList: add footer views " + views.length);
			} else {
				views = new Object[]{view};
				Logger.trace("MessageList: add a footer view");
			}

			for (Object viewObj : views) {
				TiViewProxy viewProxy = (TiViewProxy) viewObj;
				if (viewProxy != null && viewProxy.getOrCreateView() != null &&
						viewProxy.getOrCreateView().getNativeView() != null) {
					int resId = RESOURCE_BASE | TiUIView.getUniqueId();
					Logger.trace("MessageList: add a footer view - set resource number: " + resId);
					viewProxy.getOrCreateView().getNativeView().setId(resId);
				}
				_listView.addFooterView(layoutHeaderOrFooter(viewProxy).getOuterView(), null, false);
			}
		}

		// Attaching the adapter here, after all headers and footers, is what first shows data.
		_listView.setAdapter(_adapter);

		MessageListProxy proxy = (MessageListProxy) getProxy();
		Object data = d.get("data");
		Object[] initialData = proxy.getInitialData();

		// A "data" array in the properties wins over the proxy's deferred data.
		if (data != null && data.getClass().isArray()) {
			setData((Object[]) data);

		} else if (initialData != null) {
			Logger.trace("MessageList: set deferred data: " + initialData.length);
			setData(initialData);
		}

		if (proxy._initialScrollPosition >= 0) {
			scrollToPosition(proxy._initialScrollPosition, proxy._initialScrollOffset, proxy._initialScrollDuration);
			proxy._initialScrollPosition = -1;
		}

		super.processProperties(d);
	}

	/**
	 * A new "data" array replaces every row; any other key or a non-array value is only forwarded
	 * to the superclass.
	 */
	@Override
	public void propertyChanged(String key, Object oldValue, Object newValue, KrollProxy proxy) {

		if (key.equals("data") && newValue != null && newValue.getClass().isArray()) {
			setData((Object[]) newValue);
		}

		super.propertyChanged(key, oldValue, newValue, proxy);
	}

	public void setBubbleWidth(int width) {
		_adapter.setBubbleWidth(width);
	}

	/**
	 * from is an item index; see messageListToData for clipping of count.
	 */
	public Object[] getDataAt(int from, int count) {
		return messageListToData(from, count);
	}

	/**
	 * Returns items from index 1 to the end: a count of -1 makes messageListToData take everything
	 * that remains. With fewer than two items the result is null.
	 */
	public Object[] getData() {
		return messageListToData(1, -1);
	}

	/**
	 * Replaces the whole list and redraws at once without saving a scroll anchor; an empty array
	 * becomes a null list for the adapter.
	 */
	public void setData(Object[] newdata) {
		List<MessageItem> items = dataToMessageList(newdata);
		_adapter.setData(items);
		Logger.scroll("setData - update list");
		_adapter.notifyDataSetChanged();
	}

	/**
	 * The anchor is computed before the adapter changes so it sees the old visible range; a
	 * negative count tells savePosition the rows are removed.
	 */
	public void remove(int index, int count) {
		savePosition(index, -count);
		_adapter.remove(index, count);
	}

	/**
	 * Walks the indices from last to first, so removing a later row does not shift an earlier one;
	 * with [2, 5, 7] it removes 7, then 5, then 2. This works only if the array is ascending.
	 */
	public void removeRows(Object[] indices) {
		for (int n = indices.length; n > 0; n--) {
			// Each element must be an Integer; the cast unboxes it.
			int index = (int) indices[n - 1];
			savePosition(index, -1);

			_adapter.remove(index, 1);
		}
	}

	/**
	 * The count before the update becomes the insertion point. When update reports a positive
	 * delta, it is saved as if delta rows were appended: 50 rows plus 3 gives savePosition(50, 3).
	 */
	public void update(int index, Object[] items) {
		int newIndex = _adapter.getCount();
		int delta = _adapter.update(index, dataToMessageList(items));
		if (delta > 0) {
			savePosition(newIndex, delta);
		}
	}

	/**
	 * The anchor is saved against the old layout before the rows are inserted.
	 */
	public void insert(int index, Object[] items) {
		Logger.trace("MessageList: insert at: " + index + ", items: " + items.length);
		savePosition(index, items.length);
		_adapter.insert(index, dataToMessageList(items));
	}

	/**
	 * Records which row and pixel top should stay on screen after count rows are inserted at pos
	 * (count > 0) or -count rows are removed from pos (count < 0). Only the first call records an
	 * anchor; later calls return early until refreshView or a scroll call clears it. An empty
	 * adapter clears it instead.
	 */
	private void savePosition(int pos, int count) {
		int nItems = _adapter.getCount();
		if (nItems == 0) {
			Logger.scroll("savePosition: no items, position: " + pos + ", diff: " + count);
			_savedPosition = -1;
			return;
		}

		if (_savedPosition != -1) {
			Logger.scroll("savePosition: saved position already set to: " + _savedPosition + ", position: " + pos + ", diff: " + count);
			return;
		}

		// For a removal this is the first row after the removed range, and for an insert the row
		// now at pos. Removing 3 rows at 10 gives keepPos 13.
		int keepPos = count < 0 ? (pos - count) : pos;
		int topPos = _listView.getFirstVisiblePosition();
		int bottomPos = _listView.getLastVisiblePosition();

		Logger.scroll("savePosition: " + pos + ", " + count + ", keepPos=" + keepPos + ", topPos=" + topPos + ", bottomPos=" + bottomPos + ", nItems=" + nItems);

		// The changed rows are off screen, so the current top row is kept. Changes above it shift
		// its index by count: with top row 20, inserting 5 at 3 saves 25, and removing 2 at 3
		// saves 18. Changes below leave it at 20.
		if (keepPos < topPos || keepPos > bottomPos) {

			// view position is already at a safe place
			_savedPosition = keepPos < topPos ? topPos + count : topPos;
			// Child 0 is the top visible row; its top, negative when partly scrolled off, becomes
			// the offset.
			View keepPosNativeView = _listView.getChildAt(0);
			_savedTopOffset = keepPosNativeView == null ? 0 : keepPosNativeView.getTop();

		} else {

			// view won't be at the position to keep, adjust it
			_savedPosition = count < 0 ? pos : (pos + count);
			View keepPosNativeView = _listView.getChildAt(keepPos - topPos);
			_savedTopOffset = keepPosNativeView == null ? 0 : keepPosNativeView.getTop();
		}

		// the deleted or added items can be after the scroll position set by animation,
		// so must update scroll arguments so will still be at the same position
		if (_listView._scrollArguments != null) {

			// Removing rows at pos through pos - count - 1: a target after that range moves back
			// by the number removed. A target inside the range is set to pos with offset 0.
			int argPos = _listView._scrollArguments.position;
			// Example for removing rows 10 to 12: a target of 15 becomes 12, a target of 11
			// becomes 10 with offset 0, and a target of 5 is unchanged.
			if (count < 0) {
				if (pos - count <= argPos) {
					_listView._scrollArguments.position += count;

				} else if (pos <= argPos) {
					_listView._scrollArguments.position = pos;
					_listView._scrollArguments.offset = 0;
				}
			} else {
				// An insert at or before the target pushes it forward: inserting 4 at 12 moves
				// target 30 to 34.
				if (pos <= argPos) {
					_listView._scrollArguments.position += count;
				}
			}
		}

		Logger.scroll("savePosition: " + _savedPosition + ", offset: " + _savedTopOffset);
	}

	/**
	 * True from the start of an animated refreshView until its callback runs.
	 */
	public boolean isAnimating() {
		return _animating;
	}

	/**
	 * Redraws the adapter. When animate is set and an anchor exists, it jumps to the anchor and
	 * waits for the layout to settle before running callback; otherwise callback runs
	 * synchronously. callback must not be null.
	 */
	public void refreshView(boolean animate, final Runnable callback) {
		if (!animate || _savedPosition == -1) {
			Logger.scroll("refreshView - no saved scroll position");
			_savedPosition = -1;

			_adapter.notifyDataSetChanged();
			callback.run();

			return;
		}

		// Clamps the anchor to the last row: with 10 rows, a saved 12 becomes 9 with offset 0. An
		// empty list clamps to 0.
		int itemCount = _adapter.getCount();
		if (itemCount > 0) {
			itemCount--;
		}

		if (_savedPosition > itemCount) {
			_savedPosition = itemCount;
			_savedTopOffset = 0;
		}

		Logger.scroll("refreshView - scroll to position (animate): " + _savedPosition);
		_animating = true;

		// Notifying before the jump lets the list lay out the new rows that the anchor indexes
		// into.
		_adapter.notifyDataSetChanged();

		scrollToPositionAndWait(_savedPosition, _savedTopOffset, new Runnable() {
			@Override
			public void run() {
				_animating = false;
				// Clearing the anchor here lets the next data change record a fresh one.
				_savedPosition = -1;
				callback.run();
			}
		});
	}

	/**
	 * Adds a pre-draw listener and then jumps with setSelectionFromTop. Each draw pass asks the
	 * listener whether the target is settled. The listener returns false to skip drawing that
	 * frame while the row is off screen or not yet at its offset. callback runs once the row is in
	 * place, when the visible range passes the target, or after 1000 ms; the listener is then
	 * removed.
	 */
	private void scrollToPositionAndWait(final int position, final int offset, final Runnable callback) {
		Logger.scroll("scrollToPositionAndWait - to: " + position + ", saved position: " + _savedPosition);

		final long previousTime = System.currentTimeMillis();

		// The local copy lets the listener unregister itself after release has nulled the field.
		final MessageListImpl listView = _listView;
		ViewTreeObserver vto = _listView.getViewTreeObserver();
		vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			int _prevTop = -1;
			int _prevBottom = -1;

			public boolean onPreDraw() {
				// After release the list is gone; the listener removes itself and lets the draw
				// pass go on.
				if (_listView == null) {
					Logger.scroll("scrollToPositionAndWait - pre-draw - no listview: " + position);
					listView.getViewTreeObserver().removeOnPreDrawListener(this);
					return true;
				}

				long now = System.currentTimeMillis();
				// After 1000 ms from registration the frame is drawn and callback runs whatever
				// the position.
				if (now - previousTime > 1000) {
					Logger.scroll("scrollToPositionAndWait - pre-draw - timed out after 500 ms: " + position);
					_listView.getViewTreeObserver().removeOnPreDrawListener(this);
					callback.run();

					return true;
				}

				int top = _listView.getFirstVisiblePosition();
				int bottom = _listView.getLastVisiblePosition();

				// Compares the visible range with the previous frame. On the first frame
				// _prevBottom is -1, so any frame whose last visible row is past the target ends
				// here: target 10 with rows 5 to 14 visible finishes at once.
				if ((top < _prevTop && top < position) ||
						(bottom > _prevBottom && bottom > position)) {
					Logger.scroll("scrollToPositionAndWait - pre-draw - finished, got to offset: " + position + ", top: " + top + ", bottom: " + bottom);
					_listView.getViewTreeObserver().removeOnPreDrawListener(this);
					callback.run();

					return true;
				}

				_prevTop = top;
				_prevBottom = bottom;

				// The target is not on screen yet, so this frame's drawing is skipped and the
				// check repeats on the next pass.
				if (position < top || position > bottom) {
					Logger.scroll("scrollToPositionAndWait - pre-draw - still scrolling to: " + position + ", top: " + top + ", bottom: " + bottom);
					return false;
				}

				// The target's child index is its position minus the first visible position; a
				// missing child or a top equal to offset counts as settled.
				View view = _listView.getChildAt(position - top);
				if (view == null || offset == view.getTop()) {
					Logger.scroll("scrollToPositionAndWait - pre-draw - finished, got to offset: " + position + ", top: " + top + ", bottom: " + bottom);
					_listView.getViewTreeObserver().removeOnPreDrawListener(this);
					callback.run();

					return true;
				}

				Logger.scroll("scrollToPositionAndWait - pre-draw - still not at offset: " + position + ", top: " + top + ", bottom: " + bottom);
				return false;
			}
		});

		// An exception from the jump is only logged; the listener stays and ends by the 1000 ms
		// timeout.
		try {
			_listView.setSelectionFromTop(position, offset);
		} catch (Throwable t) {
			Logger.err("MessageList: scrollToPositionAndWait - exception: " + t.getMessage());
		}
	}

	/**
	 * Empties and redraws, leaving any saved anchor in place.
	 */
	public void clear() {
		Logger.trace("MessageList: clear");
		_adapter.clear();

		Logger.scroll("clear - update list");
		_adapter.notifyDataSetChanged();
	}

	public int getCount() {
		return _adapter.getCount();
	}

	/**
	 * Both theme and text size changes are redrawn at once through notifyDataSetChanged.
	 */
	public void setTheme(KrollDict theme) {
		_adapter.setTheme(_listView, theme, null);
		_adapter.notifyDataSetChanged();
	}

	public void setTextSizeSetting(KrollDict textSizeSetting) {
		_adapter.setTextSizeSetting(textSizeSetting);
		_adapter.notifyDataSetChanged();
	}

	public void showBrowser(int position, String url, String internalHtml, String internalUrlStyle) {
		_adapter.showBrowser(position, url, internalHtml, internalUrlStyle);

		Logger.scroll("showBrowser - update list");
		_adapter.notifyDataSetChanged();
	}

	/**
	 * A null value clears the typing row with refresh. Otherwise the value must be a HashMap; the
	 * typing row carries only a picture, and "refresh" defaults to true.
	 */
	public void setTyping(Object v) {
		if (v == null) {
			_adapter.setTyping(null, true);
			return;
		}

		KrollDict d = new KrollDict((HashMap) v);
		MessageItem typingItem = new MessageItem();
		typingItem.picture = getResourceImageUri(asString(d.get("picture")));

		boolean refresh = d.optBoolean("refresh", true);
		_adapter.setTyping(typingItem, refresh);
	}

	public void setHeader(TiViewProxy view, int height) {
		_adapter.setHeader(view, height, true);
	}

	/**
	 * Jumps or animates to row to. SCROLL_TO_BOTTOM or any position out of range goes to the last row,
	 * and to an empty list that means row 0. Any saved anchor is dropped.
	 */
	public void scrollToPosition(int to, int offset, final Integer duration) {
		Logger.dbg("MessageList: scrollToPosition " + to + ", duration: " + duration);
		// Dropping the anchor keeps a later refreshView from overriding this explicit scroll.
		_savedPosition = -1;

		// With headers or footers present, ListView returns a wrapping adapter whose count
		// includes them: 2 headers, 10 rows and 1 footer give 13, so SCROLL_TO_BOTTOM targets 12.
		Adapter adapter = _listView.getAdapter();
		int count = adapter.getCount();

		if (to == MessageListProxy.SCROLL_TO_BOTTOM) {
			to = count <= 0 ? 0 : count - 1;

		} else if (to < 0 || to >= count) {
			Logger.warn("MessageList: scrollToPosition to invalid position, scroll to bottom");
			to = count <= 0 ? 0 : count - 1;
		}

		// A zero-distance smooth scroll stops any running fling or animation before the new one
		// starts.
		_listView.smoothScrollBy(0, 0);

		if (duration != null && duration > 0) {

			Logger.scroll("MessageList: scrollToPosition smooth to " + to + ", duration: " + duration);
			_listView.smoothScroll(to, offset, duration);

		} else {

			Logger.scroll("MessageList: scrollToPosition strait to " + to);
			// An offset of 0 uses plain setSelection, which puts the row at the top.
			if (offset != 0) {
				_listView.setSelectionFromTop(to, offset);
			} else {
				_listView.setSelection(to);
			}
		}
	}

	/**
	 * Returns the on-screen rectangle of the item's bubble, falling back to its row view. The row
	 * view comes first from the view stored on the item, then from the list's child at (position -
	 * first visible) + header count. When no view is found, it returns the list's size at 0,0.
	 */
	public KrollDict getItemRect(int position) {
		KrollDict d = new KrollDict();
		int[] location = new int[2];

		MessageItem item = _adapter.getItem(position);
		View v = item != null ? item.view : null;

		if (v == null) {
			int headerCount = _listView.getHeaderViewsCount();
			int top = _listView.getFirstVisiblePosition();
			// Rows above the first visible one have no child view, so the list-sized rectangle is
			// used.
			if (position < top) {
				Logger.err("MessageList: getItemRect no view at position: " + position + ", and before first visible position: " + top);

			} else {
				int index = (position - top) + headerCount;
				v = _listView.getChildAt(index);

				if (v == null) {
					Logger.err("MessageList: getItemRect no view at position: " + position + ", getChildAt returned null at: " + index);
				} else {
					Logger.warn("MessageList: getItemRect no view at position: " + position + ", returning getChildAt: " + index);
				}
			}
		}

		int width, height;
		if (v != null) {

			// try to get bubble first, fallback to view if not found
			MessageAdapter.ViewHolder holder = (MessageAdapter.ViewHolder) v.getTag();
			// Rows without a ViewHolder tag, or with no bubble, measure the whole row view.
			if (holder != null && holder.layoutBubble != null) {
				Logger.dbg("MessageList: getItemRect get rect from bubble");
				v = holder.layoutBubble;
			}

			width = v.getWidth();
			height = v.getHeight();

			v.getLocationOnScreen(location);

		} else {
			width = _listView.getWidth();
			height = _listView.getHeight();
			location[0] = 0;
			location[1] = 0;
		}

		d.put("width", width);
		d.put("height", height);
		d.put("x", location[0]);
		d.put("y", location[1]);

		Logger.dbg("MessageList: getItemRect at: " + position + " - x=" + location[0] + ", y=" + location[1] + ", width=" + width + ", height=" + height);
		return d;
	}

	/**
	 * Converts the list width to dp and subtracts 32 for type "i" or 60 otherwise: 1080 px at
	 * density 3 is 360 dp, giving 328 for "i".
	 */
	public int getWidthInDp(String type) {
		int width = _listView.getWidth();
		int dp = Math.round((float) width / MessageAdapter.SCREEN_DENSITY);
		int check = (type.equals("i") ? 32 : 60);
		Logger.trace("MessageList: getWidthInDp: width = " + dp + "dp (" + width + "px), margins = " + check);
		return dp - check;
	}

	/**
	 * Only the relative offset form is supported. It runs after pending layout and moves the first
	 * visible row by offset pixels, animated when duration is positive. Absolute x and y are only
	 * logged.
	 */
	public void setContentOffset(final Integer x, final Integer y, final Integer offset, final Integer duration) {

		if (offset != null) {

			Logger.dbg("MessageList: setContentOffset - scroll by " + offset);
			_listView.post(new Runnable() {
				@Override
				public void run() {
					int position = _listView.getFirstVisiblePosition();
					View v = _listView.getChildAt(0);
					_savedPosition = -1;
					// setSelectionFromTop measures from the list's top padding, so the padding is
					// removed first. A child top of 40 with padding 10 and offset -100 gives -70.
					int top = (v == null) ? 0 : (v.getTop() - _listView.getPaddingTop());

					Logger.scroll("MessageList: setContentOffset - scroll by " + offset + " to " + position + ", offset: " + (top + offset));
					if (duration != null && duration > 0) {
						_listView.smoothScroll(position, top + offset, duration);
					} else {
						_listView.setSelectionFromTop(position, top + offset);
					}
				}
			});

		} else if ((x != null || y != null)) {
			Integer checkx = x != null ? x : 0;
			Integer checky = y != null ? y : 0;

			Logger.warn("MessageList: setContentOffset - scroll to " + checkx + "x" + checky + " (not supported)");
		}
	}

	/**
	 * Returns the View scroll offsets, which ListView does not use to track row scrolling.
	 */
	public KrollDict getContentOffset() {
		int x = _listView.getScrollX();
		int y = _listView.getScrollY();

		Logger.trace("MessageList: getContentOffset: " + x + "x" + y);

		KrollDict d = new KrollDict();
		d.put("x", x);
		d.put("y", y);

		return d;
	}

	/**
	 * Same count calculation as the "scrollend" event: last visible minus first plus one.
	 */
	public KrollDict visibleRows() {
		KrollDict event = new KrollDict();

		int firstVisibleItem = _listView.getFirstVisiblePosition();
		int visibleItemCount = _listView.getLastVisiblePosition() - firstVisibleItem + 1;

		event.put("firstVisibleItem", firstVisibleItem);
		event.put("visibleItemCount", visibleItemCount);

		return event;
	}

	/**
	 * Numbers are true when non-zero. "true" and "false" match ignoring case and surrounding
	 * spaces. Any other string goes to Integer.parseInt untrimmed, so a non-numeric one throws
	 * NumberFormatException to the caller. Other types are true unless they equal Boolean false.
	 */
	static boolean toBoolean(Object value) {
		if (value == null) {
			return false;
		}
		if (value instanceof Boolean) {
			return ((Boolean) value).booleanValue();
		}
		if (value instanceof Integer) {
			return (((Integer) value).intValue() != 0);
		}
		if (value instanceof Long) {
			return (((Long) value).longValue() != 0);
		}
		if (value instanceof Double) {
			return (((Double) value).doubleValue() != 0);
		}

		if (value instanceof String) {
			String stringValue = (String) value;

			if (stringValue.trim().equalsIgnoreCase("true")) {
				return true;
			} else if (stringValue.trim().equalsIgnoreCase("false")) {
				return false;
			} else {
				return (Integer.parseInt(stringValue) != 0);
			}
		}
		return !(value.equals(false));
	}

	/**
	 * Long and Double truncate through intValue (2.9 gives 2, -2.9 gives -2). Strings try int
	 * parsing, then float parsing rounded ("2.5" gives 3), then 0. Booleans map to 1 or 0, and
	 * anything else, including null, gives 0.
	 */
	public static int toInt(Object value) {
		if (value == null) {
			return 0;
		}
		if (value instanceof Integer) {
			return (Integer) value;
		}
		if (value instanceof Long) {
			return ((Long) value).intValue();
		}
		if (value instanceof Double) {
			return ((Double) value).intValue();
		}

		if (value instanceof String) {
			try {
				return Integer.parseInt((String) value);
			} catch (NumberFormatException e) {
				try {
					return Math.round(Float.parseFloat((String) value));
				} catch (Exception e1) {
					return 0;
				}
			} catch (Exception e) {
				return 0;
			}
		}
		if (value instanceof Boolean) {
			return ((Boolean) value).booleanValue() ? 1 : 0;
		}
		return 0;
	}

	private String getResourceImageUri(String value) {
		return (value != null && value.startsWith("/res/")) ? "assets://Resources" + value : value;
	}

	/**
	 * Each element must be a HashMap. Missing keys give null strings, false flags and 0 numbers,
	 * while time and text keep their raw objects. A null or empty array returns null rather than
	 * an empty list.
	 */
	public List<MessageItem> dataToMessageList(Object[] dataList) {
		if (dataList == null || dataList.length == 0) return null;

		List<MessageItem> localData = new ArrayList<MessageItem>(dataList.length);
		for (Object o : dataList) {
			HashMap<String, Object> data = (HashMap<String, Object>) o;
			MessageItem item = new MessageItem();

			item.unreadTitle = asString(data.get("unread"));
			item.isZigZag = toBoolean(data.get("zigzag"));
			item.isChat = toBoolean(data.get("chat"));
			item.isMe = toBoolean(data.get("me"));
			item.time = data.get("time");
			item.name = asString(data.get("name"));
			item.picture = getResourceImageUri(asString(data.get("picture")));
			item.people = asString(data.get("people"));
			item.numPeople = toInt(data.get("numPeople"));
			item.toline = asString(data.get("toline"));
			item.subject = asString(data.get("subject"));
			item.rtlSubject = toBoolean(data.get("rtlSubject"));
			item.text = data.get("text");
			item.rtlText = toBoolean(data.get("rtlText"));
			item.isRe = toBoolean(data.get("re"));
			item.sendStatus = asString(data.get("sendStatus"));
			item.sendStatusVisible = toBoolean(data.get("sendStatusVisible"));
			item.url = asString(data.get("url"));
			item.initialHeight = data.containsKey("initialHeight") ? TiConvert.toInt(data, "initialHeight") : 0;
			item.id = asString(data.get("id"));
			item.trimmed = toBoolean(data.get("trimmed"));
			item.hoptype = toBoolean(data.get("hoptype"));
			// The "starred" key is stored in badge, and messageListToData writes it back under
			// "starred".
			item.badge = asString(data.get("starred"));
			item.textSize = toInt(data.get("textSize"));
			item.animate = toBoolean(data.get("animate"));
			item.mode = toInt(data.get("mode"));
			item.secure = asString(data.get("secure"));

			item.attachments = null;
			Object attachmentsDict = data.get("attachments");
			if (attachmentsDict != null) {

				Object[] dict;
				// A single map where an array is expected is wrapped into a one-element array,
				// after a warning.
				if (!attachmentsDict.getClass().isArray()) {
					Logger.warn("MessageList: dataToMessageList - attachments is not an array");
					dict = new Object[]{attachmentsDict};
				} else {
					dict = (Object[]) attachmentsDict;
				}

				item.attachments = new ArrayList<MessageItem.Attachment>(dict.length);
				for (Object dictObj : dict) {
					HashMap<String, Object> attachmentHm = (HashMap<String, Object>) dictObj;
					MessageItem.Attachment attachment = new MessageItem.Attachment();
					attachment.account = asString(attachmentHm.get("account"));
					attachment.token = asString(attachmentHm.get("token"));
					attachment.id = asString(attachmentHm.get("id"));
					attachment.name = asString(attachmentHm.get("name"));
					attachment.dname = asString(attachmentHm.get("dname"));
					attachment.ext = asString(attachmentHm.get("ext"));
					attachment.path = asString(attachmentHm.get("path"));
					attachment.dtype = asString(attachmentHm.get("dtype"));
					attachment.type = asString(attachmentHm.get("type"));
					attachment.subtype = asString(attachmentHm.get("subtype"));
					attachment.url = asString(attachmentHm.get("url"));
					attachment.sturi = asString(attachmentHm.get("sturi"));
					attachment.preview = getResourceImageUri(asString(attachmentHm.get("preview")));
					attachment.icon = asString(attachmentHm.get("icon"));
					attachment.w = attachmentHm.containsKey("w") ? toInt(attachmentHm.get("w")) : 0;
					attachment.h = attachmentHm.containsKey("h") ? toInt(attachmentHm.get("h")) : 0;
					attachment.actionIcon = asString(attachmentHm.get("actionIcon"));

					item.attachments.add(attachment);
				}
			}

			item.cards = null;
			Object cardsDict = data.get("cards");
			if (cardsDict != null) {

				Object[] dict;
				if (!cardsDict.getClass().isArray()) {
					Logger.warn("MessageList: dataToMessageList - cards is not an array");
					dict = new Object[]{cardsDict};
				} else {
					dict = (Object[]) cardsDict;
				}

				item.cards = new ArrayList<MessageItem.Card>(dict.length);
				for (Object dictObj : dict) {
					HashMap<String, Object> cardDict = (HashMap<String, Object>) dictObj;
					MessageItem.Card card = new MessageItem.Card();
					card.text = cardDict.get("text");
					card.url = asString(cardDict.get("url"));
					card.sturi = asString(cardDict.get("sturi"));
					card.preview = getResourceImageUri(asString(cardDict.get("preview")));
					card.type = asString(cardDict.get("type"));
					card.subtype = asString(cardDict.get("subtype"));
					card.w = cardDict.containsKey("w") ? toInt(cardDict.get("w")) : 0;
					card.h = cardDict.containsKey("h") ? toInt(cardDict.get("h")) : 0;
					card.data = cardDict.get("card");
					item.cards.add(card);
				}
			}

			// search and quote are single maps, not arrays.
			item.search = null;
			Object searchDict = data.get("search");
			if (searchDict != null) {
				HashMap<String, Object> dict = (HashMap<String, Object>) searchDict;
				item.search = new MessageItem.Search();
				item.search.current = toBoolean(dict.get("current"));
			}

			item.quote = null;
			Object quoteDict = data.get("quote");
			if (quoteDict != null) {
				HashMap<String, Object> dict = (HashMap<String, Object>) quoteDict;
				item.quote = new MessageItem.Quote();
				item.quote.data = asString(dict.get("data"));
				item.quote.title = asString(dict.get("title"));
				item.quote.text = asString(dict.get("text"));
				item.quote.image = getResourceImageUri(asString(dict.get("image")));
				item.quote.icon = asString(dict.get("icon"));
				item.quote.imageType = asString(dict.get("imageType"));
			}

			localData.add(item);
		}

		return localData;
	}

	/**
	 * Clips the range instead of failing: with 10 items, from 7 and count 5 returns items 7 to 9,
	 * and a count of 0 or less means all remaining. An empty list or a from outside 0..size-1
	 * returns null. Each map also carries its absolute "position".
	 */
	public Object[] messageListToData(int from, int count) {
		List<MessageItem> localData = _adapter.getData();
		int nItems = localData.size();
		if (nItems == 0) return null;

		if (from < 0 || from >= nItems) return null;
		if (count <= 0 || count > nItems - from) count = nItems - from;

		Object[] result = new Object[count];

		for (int n = 0; n < count; n++) {
			int pos = from + n;
			MessageItem item = localData.get(pos);
			HashMap<String, Object> data = new HashMap<String, Object>();

			data.put("unread", item.unreadTitle);
			data.put("zigzag", item.isZigZag);
			data.put("chat", item.isChat);
			data.put("me", item.isMe);
			data.put("re", item.isRe);
			data.put("time", item.time);
			data.put("name", item.name);
			data.put("picture", item.picture);
			data.put("people", item.people);
			data.put("numPeople", item.numPeople);
			data.put("toline", item.toline);
			data.put("subject", item.subject);
			data.put("rtlSubject", item.rtlSubject);
			data.put("text", item.text);
			data.put("rtlText", item.rtlText);
			data.put("sendStatus", item.sendStatus);
			data.put("sendStatusVisible", item.sendStatusVisible);
			data.put("url", item.url);
			data.put("id", item.id);
			data.put("trimmed", item.trimmed);
			data.put("hoptype", item.hoptype);
			data.put("starred", item.badge);
			data.put("animate", item.animate);
			data.put("mode", item.mode);
			data.put("secure", item.secure);
			// initialHeight, textSize, search, quote and the attachment icon are not written back,
			// so a round trip through setData loses them.
			data.put("position", pos);

			int nAttachments = item.attachments != null ? item.attachments.size() : 0;
			if (nAttachments > 0) {
				Object[] attachmentDicts = new Object[nAttachments];
				for (int j = 0; j < nAttachments; j++) {
					MessageItem.Attachment attachment = item.attachments.get(j);
					HashMap<String, Object> attachmentDict = new HashMap<String, Object>();

					attachmentDict.put("account", attachment.account);
					attachmentDict.put("token", attachment.token);
					attachmentDict.put("id", attachment.id);
					attachmentDict.put("name", attachment.name);
					attachmentDict.put("dname", attachment.dname);
					attachmentDict.put("ext", attachment.ext);
					attachmentDict.put("path", attachment.path);
					attachmentDict.put("dtype", attachment.dtype);
					attachmentDict.put("type", attachment.type);
					attachmentDict.put("subtype", attachment.subtype);
					attachmentDict.put("url", attachment.url);
					attachmentDict.put("sturi", attachment.sturi);
					attachmentDict.put("preview", attachment.preview);
					// Width and height appear only when positive, matching the 0 that
					// dataToMessageList stores for missing sizes.
					if (attachment.w > 0) attachmentDict.put("w", attachment.w);
					if (attachment.h > 0) attachmentDict.put("h", attachment.h);

					attachmentDict.put("actionIcon", attachment.actionIcon);
					attachmentDicts[j] = attachmentDict;
				}
				data.put("attachments", attachmentDicts);
			}

			int nCards = item.cards != null ? item.cards.size() : 0;
			if (nCards > 0) {
				Object[] cardsDicts = new Object[nCards];
				for (int j = 0; j < nCards; j++) {
					MessageItem.Card fc = item.cards.get(j);
					HashMap<String, Object> cardDict = new HashMap<String, Object>();
					cardDict.put("card", fc.data);
					cardDict.put("text", fc.text);
					cardDict.put("url", fc.url);
					cardDict.put("sturi", fc.sturi);
					if (fc.preview != null) cardDict.put("preview", fc.preview);
					cardDict.put("type", fc.type);
					cardDict.put("subtype", fc.subtype);
					if (fc.w > 0) cardDict.put("w", fc.w);
					if (fc.h > 0) cardDict.put("h", fc.h);
					cardsDicts[j] = cardDict;
				}
				data.put("cards", cardsDicts);
			}

			result[n] = data;
		}

		return result;
	}

	/**
	 * ListView header and footer rows need AbsListView.LayoutParams. Width always matches the
	 * parent. A fill or size height maps to MATCH_PARENT or WRAP_CONTENT, an explicit height is
	 * converted to pixels against the list, and anything else wraps content.
	 */
	private TiUIView layoutHeaderOrFooter(TiViewProxy child) {
		if (child == null) {
			Logger.trace("MessageList: layoutHeaderOrFooter with null view");
			return null;
		}

		TiUIView view = child.getOrCreateView();
		View nativeView = view.getOuterView();
		TiCompositeLayout.LayoutParams params = view.getLayoutParams();

		// map the Titanium height to list layout params
		int height = AbsListView.LayoutParams.WRAP_CONTENT;
		if (params.sizeOrFillHeightEnabled) {
			height = params.autoFillsHeight ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;
		} else if (params.optionHeight != null) {
			height = params.optionHeight.getAsPixels(_listView);
		}

		AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
		nativeView.setLayoutParams(layoutParams);

		return view;
	}

	/**
	 * Strings pass through, other values use String.valueOf (42 gives "42"), and null stays null.
	 */
	private static String asString(Object o) {
		if (o == null) return null;
		return (o instanceof String) ? (String) o : String.valueOf(o);
	}
}
