/*
 * Hosts a swipeable list of thread rows inside a Titanium view. The constructor wraps a
 * SwipeListView subclass in a FrameLayout, styles it from the proxy theme and binds a
 * ThreadAdapter to it. Script data arrives as arrays of maps through processProperties,
 * propertyChanged or setData. dataToMessageList turns those maps into ThreadItem objects, and
 * messageListToData turns them back into maps. updateCommands runs one item animation at a time
 * and queues later batches, and the shared _pendingAnimationStart timestamp lets setData and
 * hasOpenedItems wait on or report both row-update and flip animations.
 */
package com.obnora.threadlist;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.fortysevendeg.swipelistview.BaseSwipeListViewListener;
import com.fortysevendeg.swipelistview.SwipeListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.kroll.KrollFunction;
import org.appcelerator.kroll.KrollProxy;
import org.appcelerator.titanium.TiDimension;
import org.appcelerator.titanium.proxy.TiViewProxy;
import org.appcelerator.titanium.util.TiColorHelper;
import org.appcelerator.titanium.util.TiConvert;
import org.appcelerator.titanium.view.TiCompositeLayout;
import org.appcelerator.titanium.view.TiUIView;

/**
 * Titanium view whose native view is a ListViewWrapper holding one ThreadListImpl; swipe, click,
 * long-press, scroll and layout callbacks are turned into proxy events.
 */
public class ThreadList extends TiUIView {

    /**
     * Static, so it is filled from the touch slop of the first activity that builds a list and is
     * then shared by every instance.
     */
    public static int DELTA_FOR_CLICK;
    /**
     * Zero means no tracked animation; otherwise it holds the System.currentTimeMillis() value at
     * which a row-update or flip animation started, and is reset to 0 when that animation ends.
     */
    private long _pendingAnimationStart = 0;
    /**
     * Commands that arrive while an item animation is running; they are replayed as one batch when
     * it finishes, or dropped by setData.
     */
    private ArrayList<UpdateCommand> _pendingCommands = new ArrayList<UpdateCommand>(16);
    /**
     * Callbacks paired with _pendingCommands; they are called after the deferred batch has
     * animated, or are never called if setData clears them first.
     */
    private ArrayList<KrollFunction> _pendingCallbacks = new ArrayList<KrollFunction>(2);

    private ListViewWrapper _wrapper;
    private ThreadListImpl _listView;
    private final ThreadAdapter _adapter;
    /**
     * Scroll position that fires the "marker" event once; -1 means disarmed.
     */
    private int _marker = -1;
    /**
     * Counter for ThreadItem ids; -1 makes the first getId() call seed it.
     */
    private long _idGen = -1;
    /**
     * Stays true until the wrapper runs its first full layout pass.
     */
    private boolean _beforeLayout = true;

    public ThreadList(ThreadListProxy proxy, Activity activity) {
        super(proxy);
        // The first call moves _idGen from -1 to a random starting value, so item ids do not start
        // at a fixed number.
        getId();
        _wrapper = new ListViewWrapper(activity);
        // Only the first construction reads the touch slop, because the field is static.
        if (DELTA_FOR_CLICK == 0) {
            DELTA_FOR_CLICK = ViewConfiguration.get(activity).getScaledTouchSlop();
            Logger.dbg("ThreadList: click delta: " + DELTA_FOR_CLICK);
        }
        // The wrapper itself never takes focus, so focus goes to the list or its rows.
        _wrapper.setFocusable(false);
        _wrapper.setFocusableInTouchMode(false);

        _listView = new ThreadListImpl(activity);
        _listView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The Titanium unique id is ORed with 0x1800000 before it becomes the native view id;
        // headers and footers get ids the same way.
        int id = getUniqueId() | 0x1800000;
        Logger.dbg("ThreadList: created, unique id set to: " + id);
        _listView.setId(id);
        _wrapper.addView(_listView);

        // The adapter starts with an empty list; rows are supplied later by setData or
        // processProperties.
        _adapter = new ThreadAdapter(proxy, _listView, activity, new ArrayList<ThreadItem>());
        // Picks the row front color. It defaults to white, a theme Color.background value
        // overrides it, and a background that converts to 0 falls back to black for a theme named
        // "dark" and to white for any other name.
        KrollDict theme = proxy.getTheme();
        int color = Color.WHITE;
        if (theme != null) {
            KrollDict colors = theme.getKrollDict("Color");
            if (colors != null && colors.containsKeyAndNotNull("background")) {
                color = TiConvert.toColor(colors, "background");
                if (color == 0) {
                    if ("dark".equals(theme.getAsString("name"))) {
                        color = Color.BLACK;
                    } else {
                        color = Color.WHITE;
                    }
                }
            }
        }
        _listView.setFrontViewColor(color);

        // Dividers, selector and cache hint are all transparent and overscroll is off, so only the
        // rows themselves draw.
        _listView.setDivider(new ColorDrawable(Color.TRANSPARENT));
        _listView.setDividerHeight(0);
        _listView.setFooterDividersEnabled(false);
        _listView.setHeaderDividersEnabled(false);
        _listView.setSelector(android.R.color.transparent);
        _listView.setScrollingCacheEnabled(true);
        _listView.setCacheColorHint(Color.TRANSPARENT);
        _listView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        // Runs before the focus and swipe setup; it only touches drawing-cache flags.
        initObsolete();

        // Makes the view fill its parent in both directions in Titanium layout.
        getLayoutParams().autoFillsHeight = true;
        getLayoutParams().autoFillsWidth = true;

        _listView.setFocusable(true);
        _listView.setFocusableInTouchMode(true);
        // FOCUS_AFTER_DESCENDANTS lets a child such as an EditText inside a row take focus before
        // the list does; ListViewWrapper.onLayout switches this to blocking and back during
        // layout.
        _listView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);

        // Both swipe directions reveal the back view, only one row may be open at a time, and
        // moving the list closes any open row.
        _listView.setSwipeMode(3);
        _listView.setSwipeActionLeft(SwipeListView.SWIPE_ACTION_REVEAL);
        _listView.setSwipeActionRight(SwipeListView.SWIPE_ACTION_REVEAL);
        _listView.setSwipeOpenOnLongPress(false);
        _listView.setSwipeCloseAllItemsWhenMoveList(true);
        _listView.setSwipeOnlyOneOpenItem(true);

        // The wrapper, not the list, is the native view that Titanium lays out.
        setNativeView(_wrapper);
    }

    @SuppressWarnings("deprecation")
    private void initObsolete() {
        if (Build.VERSION.SDK_INT < 23) {
            _listView.setAlwaysDrawnWithCacheEnabled(true);
        }
        if (Build.VERSION.SDK_INT < 28) {
            _listView.setDrawingCacheEnabled(true);
            _listView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_LOW);
        }
    }

    @Override
    public void release() {
        if (_wrapper != null) {
            _wrapper = null;
        }
        _adapter.clear();
        _adapter.notifyDataSetChanged();
        _listView = null;
        super.release();
    }

    public ThreadListImpl getListView() {
        return _listView;
    }

    /**
     * Returns the next id by pre-incrementing. When the counter is below 1000 or near
     * Long.MAX_VALUE it is first reseeded with a random value below about 9.2e12, so the increment
     * cannot overflow.
     */
    private long getId() {
        if (_idGen < 1000 || _idGen > 9223372036853775807L)
            _idGen = (long) (Math.random() * 9.223372036854775E12);
        return ++_idGen;
    }

    @Override
    public void processProperties(KrollDict d) {
        if (d.containsKey("headerView")) {
            Object from = d.get("headerView");
            Object[] list;

            // Accepts a single view proxy or an array of them.
            if (from.getClass().isArray()) {
                list = (Object[]) from;
            } else {
                list = new Object[] { from };
            }
            for (Object entry : list) {
                TiViewProxy header = (TiViewProxy) entry;
                if (header != null && header.getOrCreateView() != null && header.getOrCreateView().getNativeView() != null) {
                    int id = getUniqueId() | 0x1800000;
                    header.getOrCreateView().getNativeView().setId(id);
                }
                // Headers and footers are added as not selectable, and each is first sized by
                // layoutHeaderOrFooter.
                _listView.addHeaderView(layoutHeaderOrFooter(header).getOuterView(), null, false);
            }
        }
        if (d.containsKey("footerView")) {
            Object from = d.get("footerView");
            Object[] list;

            if (from.getClass().isArray()) {
                list = (Object[]) from;
            } else {
                list = new Object[] { from };
            }
            for (Object entry : list) {
                TiViewProxy footer = (TiViewProxy) entry;
                if (footer != null && footer.getOrCreateView() != null && footer.getOrCreateView().getNativeView() != null) {
                    int id = getUniqueId() | 0x1800000;
                    footer.getOrCreateView().getNativeView().setId(id);
                }
                _listView.addFooterView(layoutHeaderOrFooter(footer).getOuterView(), null, false);
            }
        }
        _listView.setAdapter(_adapter);

        // now the data
        Object data = d.get("data");
        // Data the proxy may hold from before this view existed. It is used when "data" is
        // missing, is not an array, or is an empty array; for example, data [] plus 12 deferred
        // items loads the 12 items.
        ArrayList<Object> deferredData = ((ThreadListProxy) proxy).getInitialData();
        if (data != null && data.getClass().isArray()) {
            Object[] arr = (Object[]) data;
            if (arr.length == 0 && deferredData != null) { // empty data property: use the deferred data instead
                Logger.dbg("ThreadList has an empty data property BUT also has deferred data: " + deferredData.size());
                setData(deferredData.toArray());
            } else {
                Logger.dbg("ThreadList set data: " + arr.length);
                setData(arr);
            }
        } else if (deferredData != null) {
            Logger.dbg("ThreadList set deferred data: " + deferredData.size());
            setData(deferredData.toArray());
        }

        if (d.containsKey("defaultAction")) {
            setDefaultAction(d.getString("defaultAction"));
        }

        // The base class handles the remaining properties after the list-specific ones are
        // applied.
        super.processProperties(d);

    }

    @Override
    public void propertyChanged(String key, Object oldValue, Object newValue, KrollProxy proxy) {
        // Only array values replace the data; null clears it.
        if (key.equals("data") && (newValue == null || newValue.getClass().isArray())) {
            Logger.dbg("ThreadList set data property");
            setData((Object[]) newValue);
        }
        if (key.equals("defaultAction")) {
            // A null newValue passes straight through to setDefaultAction.
            setDefaultAction((String) newValue);
        }
        super.propertyChanged(key, oldValue, newValue, proxy);
    }

    /**
     * Lets callers know whether the native list has been laid out yet.
     */
    public boolean getBeforeLayout() {
        return _beforeLayout;
    }

    /**
     * Returns cnt items starting at index as maps; messageListToData clamps the count and returns
     * null for an empty list or an out-of-range index.
     */
    public Object[] getDataAt(int index, int cnt) {
        Object[] out = messageListToData(index, cnt);

        Logger.dbg("ThreadList: getDataAt(" + index + "," + cnt + ") returned: " + (out != null ? out.length : 0));
        return out;
    }

    /**
     * A count of -1 makes messageListToData return everything from index 0.
     */
    public Object[] getData() {
        Object[] out = messageListToData(0, -1);

        Logger.dbg("ThreadList: getData returned: " + (out != null ? out.length : 0));
        return out;
    }

    /**
     * Replaces all rows. It first waits for a tracked or running item animation, then discards any
     * queued updates before handing the converted list to the adapter.
     */
    public void setData(Object[] in) {
        Logger.dbg("ThreadList: setData - " + (in != null ? in.length : 0));
        // This polls the calling thread in 2 ms sleeps while either flag holds, and gives up after
        // 333 ms. The flip callback or hasOpenedItems' 500 ms timeout can end the wait early by
        // zeroing _pendingAnimationStart.
        if (_pendingAnimationStart != 0 || _listView.hasItemAnimation()) {
            Logger.warn("ThreadList: setData - animation running, do a short sleep");
            long ts = System.currentTimeMillis();
            while (_pendingAnimationStart != 0 || _listView.hasItemAnimation()) {
                if (System.currentTimeMillis() - ts < 333) { // no more than a third of a second
                    try {
                        Thread.sleep(2);
                    } catch (Throwable e) {
                    }
                } else {
                    Logger.warn("ThreadList: setData - wait for running animation for too long: "
                            + (System.currentTimeMillis() - ts) + " seconds");
                    break;
                }
            }
            Logger.warn(
                    "ThreadList: setData - running animation ended, slept for " + (System.currentTimeMillis() - ts) + " seconds");
        }

        // cancel pending animations in any case
        _listView.cancelItemAnimation();
        // Queued commands and their callbacks are dropped without being called, because they
        // describe rows that the new data replaces.
        _pendingAnimationStart = 0;
        _pendingCommands.clear();
        _pendingCallbacks.clear();

        if (in == null || in.length <= 0) {
            Logger.dbg("ThreadList: setData - no arguments");
        } else {
            Logger.dbg("ThreadList: setData, items: " + in.length);
        }
        // Advances the id counter before the new items take their ids.
        getId();
        // Null or empty input becomes a null list in dataToMessageList, which is passed on as is.
        _adapter.setData(dataToMessageList(in));
        _adapter.notifyDataSetChanged();
    }

    public void setDefaultAction(String action) {
        Logger.dbg("ThreadList: set default action " + action);
        // The adapter reports whether the action changed, so an unchanged value does not redraw
        // the list.
        if (_adapter.setDefaultAction(action)) {
            _adapter.notifyDataSetChanged();
        }
    }

    /**
     * Applies a batch of row changes with animation and calls the callbacks when it ends. An empty
     * command list returns at once without calling its callbacks.
     */
    public void updateCommands(final ArrayList<UpdateCommand> commands, final ArrayList<KrollFunction> callbacks) {
        if (commands.size() == 0) {
            return;
        }
        for (UpdateCommand command : commands) {
            // Raw data is converted only when items is still null, so deferred commands that come
            // back through here are not converted twice.
            if (command.data != null && command.items == null) {
                // convert to ThreadItem here
                command.items = dataToMessageList(command.data);
            }
        }
        // The batch is queued rather than started, and the running animation's end handler replays
        // it.
        if (_listView.hasItemAnimation()) { // do not run two item change animations at the same time
            Logger.DbgUpdateAnimation("LIST: anim - updateCommands - already animating, defer: " + commands.size());
            _pendingCommands.addAll(commands);
            if (callbacks != null)
                _pendingCallbacks.addAll(callbacks);
        } else {
            // Records the start time so setData and hasOpenedItems treat the list as busy, and
            // disables touch input until the animation ends.
            _pendingAnimationStart = System.currentTimeMillis();
            Logger.DbgUpdateAnimation("LIST: anim - updateCommands - start: " + _pendingAnimationStart);
            _listView.setEnabled(false);
            _listView.updateWithAnimation(commands, new Runnable() {
                public void run() {
                    Logger.DbgUpdateAnimation("LIST: anim - updateCommands - animation finished");
                    // The tracking flag and the enabled state are restored before callbacks run,
                    // so a callback may call setData or updateCommands.
                    _pendingAnimationStart = 0;
                    if (_listView != null)
                        _listView.setEnabled(true);
                    if (callbacks != null)
                        for (KrollFunction callback : callbacks) {
                            if (proxy != null) {
                                // Each callback receives the proxy's Kroll object and an empty
                                // dictionary, and is skipped if the proxy is gone.
                                callback.call(proxy.getKrollObject(), new KrollDict());
                            }
                        }

                    if (_pendingCommands.size() > 0) {
                        // The queues are swapped for fresh lists before the recursive call, so
                        // commands queued during that call land in new lists. Everything queued so
                        // far runs as one batch with all its callbacks.
                        ArrayList<UpdateCommand> deferredCommands = _pendingCommands;
                        ArrayList<KrollFunction> deferredCallbacks = _pendingCallbacks;
                        _pendingCommands = new ArrayList<UpdateCommand>(16);
                        _pendingCallbacks = new ArrayList<KrollFunction>(2);
                        if (_listView != null) {
                            Logger.DbgUpdateAnimation(
                                    "LIST: anim - updateCommands - run deferred commands: " + deferredCommands.size());
                            updateCommands(deferredCommands, deferredCallbacks);
                        }
                    }
                }
            });
        }
    }

    public void clear() {
        Logger.dbg("ThreadList: clear");
        _adapter.clear();
        _adapter.notifyDataSetChanged();
    }

    /**
     * top is the pixel offset from the list top at which the row settles; the scroll is animated.
     */
    public void scrollToPosition(int position, int top) {
        Logger.dbg("ThreadList: scrollToPosition " + position + (top > 0 ? " + " + top + "px" : ""));
        _listView.smoothScrollToPositionFromTop(position, top);
    }

    public void refresh() {
        Logger.dbg("ThreadList: refresh");
        _adapter.notifyDataSetChanged();
    }

    /**
     * Returns the hit rectangle in dp of a list position only while it is on screen, and null
     * otherwise. The position counts header views as ListView positions do, and it is mapped to a
     * child index by subtracting the first visible position.
     */
    public KrollDict getItemRect(int pos) {
        int first = _listView.getFirstVisiblePosition();
        int last = _listView.getLastVisiblePosition();

        if (pos >= first && pos <= last) {
            View v = _listView.getChildAt(pos - first);
            if (v == null) {
                Logger.err("ThreadList: getItemRect no view at position: " + pos);
                return null;
            }
            Rect hitRect = new Rect();
            v.getHitRect(hitRect);
            return KrollDict.rectToDictionary(TiDimension.px2dp(hitRect, _listView));
        }
        return null;
    }

    /**
     * Returns one map per attached child, with its ListView position (headers included) and its
     * rectangle in dp; an empty list gives an empty array.
     */
    public Object[] getVisibleItems() {
        int first = _listView.getFirstVisiblePosition();
        int cnt = _listView.getChildCount();
        Object[] array = new Object[cnt];

        for (int i = 0; i < cnt; i++) {
            View child = _listView.getChildAt(i);
            Rect hitRect = new Rect();
            child.getHitRect(hitRect);

            KrollDict item = new KrollDict(2);
            item.put("position", first + i);
            item.put("rect", KrollDict.rectToDictionary(TiDimension.px2dp(hitRect, _listView)));
            array[i] = item;
        }
        return array;
    }

    public void closeOpenedItems(boolean forceAnimation) {
        _listView.closeOpenedItems(forceAnimation);
    }

    public void closeOpenedItemsExcept(int position, boolean forceAnimation) {
        _listView.closeOpenedItemsExcept(position, forceAnimation);
    }

    /**
     * Reports true for 500 ms after a tracked animation starts, even with no open row. Past that
     * it clears the stale timestamp, which also ends a waiting setData loop, and asks the list
     * itself.
     */
    public boolean hasOpenedItems(boolean forceAnimation) {
        if (_pendingAnimationStart != 0) {
            if (System.currentTimeMillis() - _pendingAnimationStart < 500) {
                return true;
            }

            _pendingAnimationStart = 0;
        }
        return _listView.hasOpenedItems(forceAnimation);
    }

    public void setSwipeLock(boolean value) {
        _listView.setSwipeLock(value);
    }

    public boolean getSwipeLock() {
        return _listView.getSwipeLock();
    }

    public void setSelectionMode(boolean val) {
        _listView.setSelectionMode(val);
    }

    public boolean getSelectionMode() {
        return _listView.getSelectionMode();
    }

    /**
     * Mode 2 tags the wrapper with "HopScrollGutter-" plus 22 dp in pixels; at density 2 the tag
     * is "HopScrollGutter-44". Any other mode clears the tag, and the mode is always passed on to
     * the list.
     */
    public void setMode(int mode) {
        if (mode == 2) { // two way mode
            float density = _wrapper.getResources().getDisplayMetrics().density;
            Logger.dbg("ThreadList: setMode - two way, gutter width: " + Math.round(20 * density));
            _wrapper.setTag("HopScrollGutter-" + Math.round(22 * density));
        } else {
            Logger.dbg("ThreadList: setMode - one way");
            _wrapper.setTag(null);
        }
        _listView.setMode(mode);
    }

    public int getMode() {
        return _listView.getMode();
    }

    public void setEnableSelection(boolean val) {
        _adapter.setEnableSelection(val);
    }

    public boolean getEnableSelection() {
        return _adapter.getEnableSelection();
    }

    /**
     * Both text size and theme changes redraw every row through notifyDataSetChanged.
     */
    public void setTextSizeSetting(KrollDict settings) {
        _adapter.setTextSizeSetting(settings);
        _adapter.notifyDataSetChanged();
    }

    public void setTheme(KrollDict theme) {
        _adapter.setTheme(_listView, theme, null);
        _adapter.notifyDataSetChanged();
    }

    /**
     * Arms the marker event; onScroll fires it once and resets it to -1.
     */
    public void setMarker(int i) {
        _marker = i;
    }

    public int getMarker() {
        return _marker;
    }

    /**
     * Lenient conversion of script values. Null is false, Boolean values pass through, Integer and
     * Long are true when nonzero, and any other object that is not equal to Boolean.FALSE is true,
     * so the string "false" counts as true.
     */
    static boolean toBoolean(Object from) {
        if (from == null) {
            return false;
        }
        if (from instanceof Boolean) {
            return (Boolean) from;
        }
        if (from instanceof Integer) {
            return ((Integer) from) != 0;
        }
        if (from instanceof Long) {
            return ((Long) from) != 0;
        }
        return !from.equals(Boolean.FALSE);
    }

    /**
     * Builds one ThreadItem per map with a fresh id from getId(). Each element must be a HashMap
     * or the cast throws; null or empty input returns null rather than an empty list.
     */
    private List<ThreadItem> dataToMessageList(Object[] data) {
        if (data == null || data.length == 0) {
            return null;
        }
        ArrayList<ThreadItem> out = new ArrayList<ThreadItem>(data.length);

        for (Object from : data) {

            KrollDict entry = new KrollDict((HashMap) from);
            ThreadItem item = new ThreadItem();
            item.id = getId();
            item.unseen = entry.getString("unseen");
            item.unseenColor = TiConvert.toColor(entry, "unseenColor");
            item.image = entry.getString("picture");
            if (item.image != null && item.image.startsWith("/res/")) { // map resource paths into the assets folder
                item.image = "assets://" + "Resources" + item.image;
            }
            item.name = entry.getString("name");
            // The raw subject and description are kept so messageListToData can hand back exactly
            // what was given, while the spannable forms are for display; an empty spannable is
            // stored as null.
            item.originalSubject = entry.get("subject");
            if (item.originalSubject != null) {
                item.subject = AttributedString.toSpannable(item.originalSubject, proxy != null ? proxy.getActivity() : null);
                if (item.subject.length() == 0) {
                    item.subject = null;
                }
            } else {
                item.subject = null;
            }
            item.originalDesc = entry.get("desc");
            if (item.originalDesc != null) {
                item.desc = AttributedString.toSpannable(item.originalDesc, proxy != null ? proxy.getActivity() : null);
                if (item.desc.length() == 0) {
                    item.desc = null;
                }
            } else {
                item.desc = null;
            }
            item.isSelected = toBoolean(entry.get("selected"));
            item.isHighlight = toBoolean(entry.get("highlight"));
            item.time = entry.getString("ts");
            item.template = entry.getString("template");
            item.enableSwipe = toBoolean(entry.get("enableSwipe"));
            String type = entry.getString("type");
            item.isBundle = type != null && type.equalsIgnoreCase("bundle");
            item.shortcut = entry.getString("shortcut");
            // The color is stored only when it parses to a nonzero value, so a color that parses
            // to 0 leaves item.colorCoding unchanged.
            String colorCoding = entry.getString("colorCoding");
            if (colorCoding != null) {
                int colorCode = TiColorHelper.parseColor(colorCoding);
                if (colorCode != 0) {
                    item.colorCoding = colorCode;
                }
            }
            item.isSectionHeader = toBoolean(entry.get("section"));
            // Section headers show the raw subject cast to String instead of the spannable, so
            // their subject must be a string.
            if (item.isSectionHeader) {
                item.subject = (String) item.originalSubject;
            }
            TiViewProxy view = (TiViewProxy) entry.get("infoView");
            // Creates the info view's Titanium view if needed and keeps only its native view.
            item.infoView = view != null ? view.getOrCreateView().getNativeView() : null;
            item.data = entry.get("data");
            out.add(item);
        }

        return out;
    }

    /**
     * Converts adapter items back to maps with the same keys dataToMessageList reads, except
     * unseenColor and infoView. It returns null for an empty list or a start outside 0..total-1. A
     * count of zero or less, or one past the end, is cut to the rest; with 5 items, from 2 and cnt
     * 10 gives 3 maps.
     */
    private Object[] messageListToData(int from, int cnt) {
        // extract back
        List<ThreadItem> out = _adapter.getData();
        int total = out.size();

        if (total == 0) {
            return null;
        }
        if (from < 0 || from >= total) {
            return null;
        }

        if (cnt <= 0 || cnt > (total - from)) {
            cnt = total - from;
        }
        Object[] array = new Object[cnt];

        for (int i = 0; i < cnt; i++) {
            ThreadItem item = out.get(from + i);
            KrollDict entry = new KrollDict(20);

            entry.put("unseen", item.unseen);
            entry.put("picture", item.image);
            entry.put("name", item.name);
            entry.put("subject", item.originalSubject);
            entry.put("desc", item.originalDesc);
            entry.put("selected", item.isSelected);
            entry.put("highlight", item.isHighlight);
            entry.put("ts", item.time);
            entry.put("template", item.template);
            entry.put("enableSwipe", item.enableSwipe);
            // Only bundles report a type; other items put null under "type".
            entry.put("type", item.isBundle ? "bundle" : null);
            entry.put("colorCoding", item.colorCoding);
            entry.put("shortcut", item.shortcut);
            entry.put("section", item.isSectionHeader);
            entry.put("data", item.data);

            array[i] = entry;
        }

        return array;
    }

    /**
     * Sizes a header or footer for the list. The width is always MATCH_PARENT, and the height is
     * MATCH_PARENT when it auto-fills, WRAP_CONTENT for other size/fill settings, the explicit
     * height in pixels when one is set, and WRAP_CONTENT otherwise.
     */
    private TiUIView layoutHeaderOrFooter(TiViewProxy proxy) {
        if (proxy == null) {
            Logger.dbg("ThreadList: layoutHeaderOrFooter with null view");
            return null;
        }
        TiUIView view = proxy.getOrCreateView();
        View nativeView = view.getOuterView();
        TiCompositeLayout.LayoutParams params = view.getLayoutParams();
        int height = AbsListView.LayoutParams.WRAP_CONTENT;

        if (params.sizeOrFillHeightEnabled) {
            if (params.autoFillsHeight) {
                height = AbsListView.LayoutParams.MATCH_PARENT;
            } else {
                height = AbsListView.LayoutParams.WRAP_CONTENT;
            }
        } else if (params.optionHeight != null) {
            height = params.optionHeight.getAsPixels(_listView);
        }
        // ListView children need AbsListView.LayoutParams, so these replace the view's Titanium
        // layout params.
        nativeView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height));
        return view;
    }

    /**
     * FrameLayout around the list that keeps a focused row child, and its TiUIView focus listener,
     * from losing state while the list is laid out.
     */
    class ListViewWrapper extends FrameLayout {
        /**
         * Set after focus is restored during an unchanged layout, so the next unchanged layout
         * skips the save and restore once and clears it.
         */
        private boolean _viewFocused = false;

        public ListViewWrapper(Context context) {
            super(context);
            setBackground(null);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {

            // A plain layout is done when the list is gone, or when the bounds are unchanged and
            // the previous pass just restored focus.
            if (_listView == null || (_listView != null && !changed && _viewFocused)) {
                _viewFocused = false;
                super.onLayout(changed, l, t, r, b);
                return;
            }
            _beforeLayout = false;

            View focusedView = _listView.findFocus();
            OnFocusChangeListener listener = null;
            int selectionStartPos = -1;
            if (focusedView != null) {
                listener = focusedView.getOnFocusChangeListener();
                // Only a TiUIView listener is saved and detached; a focused view with any other
                // listener keeps it and is not restored afterwards.
                if (!(listener instanceof TiUIView)) {
                    listener = null;
                } else {
                    if (focusedView instanceof EditText) {
                        // Save the selection start so that it can be
                        // reset later.
                        selectionStartPos = ((EditText) focusedView).getSelectionStart();
                    }
                    // Detaching the listener keeps script-side focus events from firing while
                    // layout moves focus around.
                    focusedView.setOnFocusChangeListener(null);
                }
            }

            if (focusedView != null) {
                // Blocking descendant focus during super.onLayout stops rows from taking focus
                // while they are laid out; the next line restores the focus mode set in the
                // constructor.
                _listView.setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
            }

            super.onLayout(changed, l, t, r, b);

            _listView.setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
            TiViewProxy proxy = ThreadList.this.proxy;
            // The postlayout event fires only when script code listens for it.
            if (proxy != null && proxy.hasListeners("postlayout")) {
                proxy.fireEvent("postlayout", null);
            }

            if (listener != null) {
                // Changed bounds report a focus loss to the saved listener. Unchanged bounds give
                // focus back to the same view and restore an EditText's cursor position.
                if (changed) {
                    focusedView.setOnFocusChangeListener(listener);
                    listener.onFocusChange(focusedView, false);
                } else {
                    _viewFocused = true;
                    focusedView.requestFocus();
                    focusedView.setOnFocusChangeListener(listener);

                    if (selectionStartPos != -1) {
                        ((EditText) focusedView).setSelection(selectionStartPos);
                    }
                }
            }

        }
    }

    /**
     * SwipeListView subclass that owns the flip animation and turns swipe-library callbacks into
     * proxy events.
     */
    public class ThreadListImpl extends SwipeListView {

        private FlipAnimation _flipAnimation;

        public ThreadListImpl(Context context) {
            // Every constructor ends in init, so listeners are attached however the view is
            // created.
            super(context, 0, 0);
            init(context);
        }

        public ThreadListImpl(Context context, AttributeSet attrs) {
            super(context, attrs);
            init(context);
        }

        public ThreadListImpl(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            init(context);
        }

        private void init(Context context) {
            // no item choice mode
            setChoiceMode(AbsListView.CHOICE_MODE_NONE);
            _flipAnimation = new FlipAnimation();

            // Library callbacks arrive with header-inclusive positions; each handler maps them to
            // adapter indexes and ignores headers and footers.
            setSwipeListViewListener(new BaseSwipeListViewListener() {

                // With 2 headers and 10 items, raw position 5 becomes 3, raw position 1 becomes
                // -1, and raw position 12 becomes 10 - 1010 = -1000, so every header or footer
                // comes out negative and callers return early.
                int adjustHeaderOrFooter(int pos) {
                    // SWIPE LIST handles the header views AND maps it into its own position numbers
                    // so subtract from position number the header count
                    pos -= getHeaderViewsCount();
                    // footer positions are mapped past the items with an extra offset of 1000
                    if (pos >= _adapter.getCount()) {
                        pos -= _adapter.getCount() + 1000;
                    }
                    return pos;
                }

                @Override
                public void onOpened(int position, boolean toRight) {
                    position = adjustHeaderOrFooter(position);
                    if (position < 0)
                        return;

                    if (proxy == null) {
                        return;
                    }
                    KrollDict event = new KrollDict();
                    event.put("position", position);
                    // An opening swipe reports its direction as is; a close with fromRight true
                    // reports "left".
                    event.put("direction", toRight ? "right" : "left");
                    event.put("event", "open");
                    proxy.fireEvent("slideOpened", event);
                }

                @Override
                public void onClosed(int position, boolean fromRight) {
                    position = adjustHeaderOrFooter(position);
                    if (position < 0)
                        return;

                    if (proxy == null) {
                        return;
                    }
                    KrollDict event = new KrollDict();
                    event.put("position", position);
                    event.put("direction", fromRight ? "left" : "right");
                    event.put("event", "close");
                    proxy.fireEvent("slideClosed", event);
                }

                @Override
                public void onClickFrontView(int position) {
                    position = adjustHeaderOrFooter(position);
                    if (position < 0)
                        return;

                    if (proxy == null) {
                        return;
                    }
                    KrollDict event = new KrollDict();
                    event.put("position", position);
                    ThreadItem item = null;
                    List<ThreadItem> items = _adapter.getData();

                    // The bounds check leaves "data" null if the adapter list is shorter than the
                    // mapped position.
                    if (position >= 0 && position < items.size()) {
                        item = items.get(position);
                    }
                    event.put("data", item != null ? item.data : null);
                    event.put("bindId", "thread");

                    proxy.fireEvent("click", event);
                }

                @Override
                public void onLongClickFrontView(int position) {
                    position = adjustHeaderOrFooter(position);
                    if (position < 0)
                        return;

                    KrollDict event = new KrollDict(8);
                    event.put("position", position);
                    ThreadItem item = null;
                    List<ThreadItem> items = _adapter.getData();

                    if (position >= 0 && position < items.size()) {
                        item = items.get(position);
                    }

                    event.put("data", item != null ? item.data : null);
                    event.put("bindId", "thread");
                    event.put("type", "longpress");

                    // A press to the right of the image margin plays the flip animation and sends
                    // the longpress event with markAsRead only when it ends. A press on the image
                    // area sends it at once with selectionMode.
                    if (getDownTouchX() > _adapter.getImageMargin()) {
                        Logger.dbg("ThreadListImpl: long click - mark as read");
                        event.put("markAsRead", true);
                        flipAnimate(position, event);

                    } else {
                        Logger.dbg("ThreadListImpl: long click - selection mode");
                        event.put("selectionMode", true);

                        if (proxy == null) {
                            return;
                        }
                        proxy.fireEvent("longpress", event);
                    }
                }

                @Override
                public void onScroll(boolean started, boolean finished, int firstVisibleItem, int visibleItemCount, int totalItemCount, boolean atTop, boolean atBottom, int direction) {
                    // Tells the adapter whether scrolling has stopped, from the library's finished
                    // flag.
                    _adapter._isNotScrolling = finished;

                    // The marker fires once when firstVisibleItem + visibleItemCount reaches it, then
                    // disarms to -1. A negative marker never fires.
                    if (_marker >= 0 && _marker <= (firstVisibleItem + visibleItemCount)) {
                        if (proxy != null) {
                            proxy.fireEvent("marker", null);
                        }
                        _marker = -1;
                    }
                    // scrollstart is sent only on the callback where scrolling begins, with an
                    // empty event.
                    if (started) {
                        KrollDict event = new KrollDict();
                        if (proxy != null) {
                            proxy.fireEvent("scrollstart", event);
                        }
                    }
                }
            });

            addOnLayoutChangeListener(new OnLayoutChangeListener() {

                @Override
                public void onLayoutChange(View v, int l, int t, int r, int b, int oldl, int oldt, int oldr, int oldb) {
                    // Any change to the list's own bounds closes open rows with animation, so a
                    // revealed back view does not stay open at a new size.
                    if (l != oldl || r != oldr || t != oldt || b != oldb) {
                        Logger.dbg("ThreadListImpl: onLayoutChange");
                        closeOpenedItems(true);
                    }
                }
            });

            setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Plain item clicks go only to the adapter's section-header handling;
                    // front-view clicks are reported by onClickFrontView.
                    _adapter.performClickOnSectionHeader(view, position, id);
                }

            });
        }

        /**
         * Flips the on-screen row for a header-inclusive list position and sends the event when
         * the flip ends. _pendingAnimationStart stays set until then, so setData waits for the
         * flip to finish.
         */
        public void flipAnimate(final int position, final KrollDict event) {
            // Converts the list position to a child index; an off-screen row gives null and no
            // event is sent.
            View pressedView = getChildAt(position - getFirstVisiblePosition());

            if (pressedView == null) {
                Logger.warn("ThreadListImpl: flipAnimate - no view at " + position);
                return;
            }
            _pendingAnimationStart = System.currentTimeMillis();
            _flipAnimation.startAnimation(pressedView, new Runnable() {

                @Override
                public void run() {
                    _pendingAnimationStart = 0;
                    if (proxy != null) {
                        proxy.fireEvent("longpress", event);
                    }
                }
            });
        }

    }

    /**
     * Two 150 ms vertical scale animations about the view's center: the first squeezes the height
     * from 1 to 0, and its end starts the second, which grows it back to 1. Only one view is
     * animated at a time.
     */
    private static class FlipAnimation {
        private final Animation _animation1;
        private final Animation _animation2;

        /**
         * Null while idle; startAnimation treats any other value as busy.
         */
        private View _animatedView;
        private Runnable _callback;

        public FlipAnimation() {

            _animation1 = new ScaleAnimation(1f, 1f, 1, 0f, Animation.RELATIVE_TO_SELF,
                    0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

            _animation1.setDuration(150);
            _animation1.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {

                    _animatedView.startAnimation(_animation2);
                }
            });

            _animation2 = new ScaleAnimation(1f, 1f, 0, 1f, Animation.RELATIVE_TO_SELF,
                    0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

            _animation2.setDuration(150);
            _animation2.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {

                    // The view and callback are cleared before and after the callback runs, so the
                    // callback may start a new flip.
                    _animatedView.clearAnimation();
                    _animatedView = null;
                    if (_callback != null) {
                        _callback.run();
                        _callback = null;
                    }
                }
            });
        }

        /**
         * When the view is null or another flip is running, the callback runs at once and nothing
         * animates, so the caller still gets its event.
         */
        public void startAnimation(View view, Runnable callback) {
            if (view == null || _animatedView != null) {
                Logger.warn("ThreadList: FlipAnimation - view is already being animated");
                callback.run();
                return;
            }
            _callback = callback;
            _animatedView = view;
            _animatedView.startAnimation(_animation1);
        }

    }

}
