/*
 * Hosts a ViewPager inside a FrameLayout wrapper and hands that wrapper to Titanium as this view's
 * native view. Pages come from view proxies stored by index in the adapter, while the page count
 * is set separately. Page changes update the adapter's current index and fire "pageSelected" on
 * the proxy. A Scroller is swapped into the pager by reflection so that setScrollDuration can
 * override page animation time. The wrapper keeps touches that start in a left-edge gutter away
 * from the pager, and keeps focus and the EditText caret across relayouts.
 */
package com.obnora.touchimageview2;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Scroller;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.titanium.proxy.TiViewProxy;
import org.appcelerator.titanium.view.TiUIView;

public class PageScrollerView extends TiUIView {

    /**
     * The native view given to Titanium. The pager is its only child and is added once, in the
     * constructor.
     */
    private ContentViewWrapper _wrapper;
    private ViewPager _viewPager;
    private PageScrollerAdapter _adapter;
    /**
     * Read by the custom Scroller on every startScroll, so a new value applies to the next page
     * animation. A value of 0 or below keeps the pager's own computed duration.
     */
    private int _scrollingDuration = 0;

    public PageScrollerView(TiViewProxy proxy, Activity activity) {
        super(proxy);
        Logger.dbg("PageScrollerView: created");
        _wrapper = new ContentViewWrapper(activity);

        _viewPager = new ViewPager(activity);
        _viewPager.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        _viewPager.setOverScrollMode(ViewPager.OVER_SCROLL_NEVER);

        // On a page change, the adapter's _current is updated first, then "pageSelected" fires
        // with a dict holding "position". The listener reads _adapter when it is called, not when
        // it is registered.
        _viewPager.setOnPageChangeListener( new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                _adapter.onPageSelected(position);
                // fire selected event
                KrollDict result = new KrollDict();
                result.put("position", position);
                if (proxy != null) {
                    proxy.fireEvent("pageSelected", result);
                }
            }
        });

        _adapter = new PageScrollerAdapter(proxy, activity, _viewPager);
        _viewPager.setAdapter(_adapter);

        // use a custom Scroller instance so the scroll duration can be overridden
        // NOTE this implementation gets the current interpolator from ViewPager, should find a better way to do it
        try {
            // Both fields are private to ViewPager, so they are opened with setAccessible. The
            // interpolator field is static, which is why it is read with get(null).
            Field scrollerField = ViewPager.class.getDeclaredField("mScroller");
            scrollerField.setAccessible(true);

            Field pageInterpolator = ViewPager.class.getDeclaredField("sInterpolator");
            pageInterpolator.setAccessible(true);

            Scroller scroller = new Scroller(activity, (Interpolator) pageInterpolator.get(null)) {
                @Override
                public void startScroll(int startX, int startY, int dx, int dy, int duration) {
                    // use the duration set in setScrollDuration, if any, instead of the received one
                    super.startScroll(startX, startY, dx, dy, (_scrollingDuration > 0) ? _scrollingDuration : duration);
                }
            };

            scrollerField.set(_viewPager, scroller);
        } catch (Exception e) {
            // If either field lookup or the set fails, the pager keeps its default Scroller and
            // setScrollDuration has no visible effect. Construction still completes.
            Logger.err("PageScrollerView: buildViewPager - failed to add scroller: " + e.getMessage(), e);
        }

        _wrapper.addView(_viewPager);

        // set view layout
        getLayoutParams().autoFillsHeight = true;
        getLayoutParams().autoFillsWidth = true;

        // The wrapper, not the pager, becomes the native view, so the gutter and focus logic in
        // ContentViewWrapper sees every touch and layout first.
        setNativeView(_wrapper);
    }

    @Override
    public void release() {
        Logger.dbg("PageScrollerView: release");
        if (_wrapper != null) {
            _wrapper = null;
        }
        if (_viewPager != null) {
            // remove all views
            for (int i = _viewPager.getChildCount() - 1; i >= 0; --i) {
                _viewPager.removeViewAt(i);
            }
            _viewPager = null;
        }
        if (_adapter != null) {
            _adapter.release();
            _adapter = null;
        }

        super.release();
    }

    public void add(PageScrollerProxy.ViewAtIndex viewAtIndex) {
        if (_adapter == null) {
            return;
        }
        _adapter.add(viewAtIndex);
    }

    public void remove(TiViewProxy viewToRemoveProxy) {
        if (_adapter == null) {
            return;
        }
        _adapter.remove(viewToRemoveProxy);
    }

    /**
     * The count is stored, then notifyDataSetChanged makes the pager query getCount again. A
     * negative selected keeps the current page. Any other value goes through setPosition's range
     * check.
     */
    public void setCount(int count, int selected) {
        if (_adapter == null) {
            return;
        }
        Logger.dbg("PageScrollerView: setCount " + count + ", " + selected);
        _adapter.setCount(count);
        _adapter.notifyDataSetChanged();

        if (selected >= 0) {
            setPosition(selected);
        }
    }

    public void setPosition(int position) {
        if (_adapter == null) {
            return;
        }
        // The valid range is 0 to count-1. For example, with a count of 5, position 5 is logged
        // and ignored.
        if ((position < 0) || (position >= _adapter.getCount())) {
            Logger.warn("PageScrollerView: setPosition - position: " + position + " outside range: " + _adapter.getCount());
            return;
        }
        Logger.dbg("PageScrollerView: setPosition " + position);
        // Jumps without smooth scrolling, so the custom scroll duration does not apply here.
        _viewPager.setCurrentItem(position, false);
        _adapter.setCurrent(position);
    }

    public int getPosition() {
        if (_viewPager == null) {
            return 0;
        }
        return _viewPager.getCurrentItem();
    }

    /**
     * No validation: 0 or a negative value restores the pager's default durations.
     */
    public void setScrollDuration(int scrollDuration) {
        Logger.dbg("PageScrollerView: setScrollDuration " + scrollDuration);
        _scrollingDuration = scrollDuration;
    }

    // ------------------------------------------------------------------
    // adapter class
    // ------------------------------------------------------------------

    public class PageScrollerAdapter extends PagerAdapter {

        private TiViewProxy _proxy;
        /**
         * -1 means no page is selected yet. Holds the index set by setPosition or a page change.
         */
        private int _current = -1;
        /**
         * Independent of _items: positions below the count with no stored proxy become empty
         * pages.
         */
        private int _count = 0;
        /**
         * Sparse map from page index to proxy. Adding a second proxy at the same index replaces
         * the first.
         */
        private HashMap<Integer, TiViewProxy> _items = new HashMap<>();
        /**
         * Pool of detached holders that destroyItem refills and instantiateItem drains, so page
         * frames are reused instead of rebuilt.
         */
        private ArrayList<ViewHolder> _vhList = new ArrayList<>();
        private int _marginWidth = 2;

        public PageScrollerAdapter(TiViewProxy proxy, Activity activity, ViewPager viewPager) {
            _proxy = proxy;
            // set margin size
            DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
            // _marginWidth starts as 2 dp and is turned into pixels here, once. For example, at
            // density 3.0 it becomes 6 px, so each side of a page loses 6 px.
            _marginWidth = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, _marginWidth, metrics));
        }

        /**
         * Clears and nulls both collections. The view nulls its _adapter right after this call, so
         * its own add and remove stop reaching the adapter.
         */
        public void release() {
            Logger.dbg("PageScrollerAdapter: release");
            _items.clear();
            _items = null;
            _vhList.clear();
            _vhList = null;
        }

        public void add(PageScrollerProxy.ViewAtIndex viewAtIndex) {
            Logger.dbg("PageScrollerAdapter: add view at " + viewAtIndex.index);
            // Does not notify the pager, so a page already instantiated at this index keeps its
            // old content until it is destroyed and created again.
            _items.put(viewAtIndex.index, viewAtIndex.view);
        }

        public void remove(TiViewProxy viewProxyToRemove) {
            // Linear scan comparing with equals. It stops at the first match, which also ends
            // iteration right after the key set changes. _count is left as is.
            for (int i : _items.keySet()) {
                TiViewProxy ti = _items.get(i);
                if (viewProxyToRemove.equals(ti)) {
                    Logger.dbg("PageScrollerAdapter: remove view at " + i);
                    _items.remove(i);
                    return;
                }
            }
            Logger.err("PageScrollerAdapter: remove - view not found");
        }

        public void setCurrent(int position) {
            _current = position;
        }

        public void setCount(int count) {
            _count = count;
        }

        @Override
        public int getCount() {
            return _count;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns ViewHolders, and the pager matches its child views to them
            // through the outer frame.
            return view == ((ViewHolder) object).outer;
        }

        public void onPageSelected(int position) {
            Logger.dbg("PageScrollerAdapter: onPageSelected - " + position);
            // Ignores indices outside 0 to _count-1, and calls after release, when _items is null.
            if ((_items == null) || (position < 0) || (position >= _count)) {
                return;
            }
            _current = position;
        }

        // ------------------------------------------------------------------
        // view holder class
        // ------------------------------------------------------------------

        private class ViewHolder {
            public View content;
            public FrameLayout inner;
            public FrameLayout outer;

            /**
             * Outer fills the page, and inner is inset by _marginWidth on the left and right. For
             * example, at density 2.0 the inset is 4 px per side, so pages show an 8 px gap while
             * sliding. The activity comes from the adapter's proxy.
             */
            public ViewHolder() {
                // get activity from proxy
                Activity activity = _proxy.getActivity();
                // create outer view
                outer = new FrameLayout(activity);
                // set layout params to fill container
                ViewGroup.LayoutParams outerParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                outer.setLayoutParams(outerParams);
                // create inner view
                inner = new FrameLayout(activity);
                // inset the inner view by the margin on both sides
                FrameLayout.LayoutParams innerParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                innerParams.leftMargin = innerParams.rightMargin = _marginWidth;
                outer.addView(inner, innerParams);
            }

            /**
             * A null content is allowed and leaves the holder as an empty frame. Reused holders
             * have their content removed in destroyItem first, so inner holds at most one view.
             */
            public void setContent(View newContent) {
                if (newContent != null) {
                    FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    inner.addView(newContent, contentParams);
                }
                content = newContent;
            }

            public void removeContent() {
                if (content != null) {
                    inner.removeView(content);
                }
                content = null;
            }
        }

        // ------------------------------------------------------------------
        // instantiate and destroy
        // ------------------------------------------------------------------

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Resolves the proxy's native view, reuses or creates a holder, attaches it to the
            // pager and returns the holder as the page key. A missing proxy or view is logged, but
            // a holder is still returned so the pager gets a page object for every position.
            ViewPager viewPager = (ViewPager) container;
            View newView = null;
            TiViewProxy viewProxy = _items.get(position);
            if (viewProxy == null) {
                Logger.warn("PageScrollerAdapter: instantiateItem - no item at position " + position);
            } else {
                // getOrCreateView builds the proxy's native view on first use. getOuterView is
                // what gets placed in the page.
                TiUIView uiView = viewProxy.getOrCreateView();
                if (uiView != null) {
                    newView = uiView.getOuterView();
                    if (newView == null) {
                        Logger.err("PageScrollerAdapter: instantiateItem - no view at position " + position);
                    }
                } else {
                    Logger.err("PageScrollerAdapter: instantiateItem - no UI view at position " + position);
                }
                Logger.dbg("PageScrollerAdapter: instantiateItem - add view at position " + position);
            }

            // find an empty view holder, or create
            ViewHolder vh;
            if (_vhList.size() > 0) {
                // Takes the oldest pooled holder. Its content was already removed in destroyItem.
                vh = _vhList.remove(0);
            } else {
                vh = new ViewHolder();
            }

            // set the new content
            vh.setContent(newView);

            // add outer view to viewpager
            viewPager.addView(vh.outer);

            // fire postlayout
            if (viewProxy != null) {
                // Fired after the page is attached to the pager, so listeners run once the view is
                // in the hierarchy.
                viewProxy.fireEvent("postlayout", null);
            }

            // if selected is already at this position, fire onPageSelected event
            if (position == _current) {
                // Runs the adapter's own onPageSelected, which only re-stores _current after its
                // range check. No "pageSelected" event is fired from here.
                onPageSelected(_current);
            }

            return vh;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ViewPager viewPager = (ViewPager) container;
            ViewHolder vh = (ViewHolder) object;

            Logger.dbg("PageScrollerAdapter: destroyItem - position " + position);

            // remove inner view
            vh.removeContent();

            // remove from view pager
            viewPager.removeView(vh.outer);

            // view holder: keep for reuse
            _vhList.add(vh);
        }
    }

    // ------------------------------------------------------------------
    // gutter class
    // ------------------------------------------------------------------

    class ContentViewWrapper extends FrameLayout {
        /**
         * 11 dp doubled, so 22 dp. For example, at density 2.0 it becomes 44 px, and the tag reads
         * "HopScrollGutter-44".
         */
        private int _gutterSize = 0;
        private boolean _isGutterDrag = false;
        /**
         * Set after a pass that refocused the child, so the next unchanged layout skips focus
         * handling once and clears the flag.
         */
        private boolean _viewFocused = false;

        public ContentViewWrapper(Context context) {
            super(context);
            // cache pixel size
            float scale = context.getResources().getDisplayMetrics().density;
            _gutterSize = (int) ((11 * 2) * scale);
            setTag("HopScrollGutter-" + _gutterSize);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            // skip focus handling when there is no pager, or it is already focused and unchanged
            if ((_viewPager == null) || (_viewPager != null && changed == false && _viewFocused == true)) {
                // set state
                _viewFocused = false;
                // call super then return
                super.onLayout(changed, left, top, right, bottom);
                return;
            }

            View focusedChild = _viewPager.findFocus();
            OnFocusChangeListener focusListener = null;
            int selectionStart = -1;
            if (focusedChild != null) {
                // prevent the focused view from receiving change messages during relayout
                focusListener = focusedChild.getOnFocusChangeListener();
                // Only listeners that are TiUIView instances are detached. For any other listener,
                // focusListener is reset to null, so nothing is restored after layout.
                if (focusListener != null && focusListener instanceof TiUIView) {
                    if (focusedChild instanceof EditText) {
                        // save selection start
                        selectionStart = ((EditText)focusedChild).getSelectionStart();
                    }
                    // remove focus listener while updating layout
                    focusedChild.setOnFocusChangeListener(null);
                } else {
                    focusListener = null;
                }
            }
            super.onLayout(changed, left, top, right, bottom);
            // check if postlayout requested
            TiViewProxy proxy = getProxy();
            // Fired only when listeners exist, which avoids building events for every layout pass.
            if (proxy != null && proxy.hasListeners("postlayout")) {
                proxy.fireEvent("postlayout", null);
            }
            if (focusListener != null) {
                // restore listener
                if (changed == true) {
                    focusedChild.setOnFocusChangeListener(focusListener);
                    // send focus change, NO focus
                    focusListener.onFocusChange(focusedChild, false);
                } else {
                    // set state
                    _viewFocused = true;
                    // refocus the child
                    focusedChild.requestFocus();
                    // restore focus change listener
                    focusedChild.setOnFocusChangeListener(focusListener);
                    // check if EditText, if so restore selection
                    if (selectionStart != -1) {
                        ((EditText) focusedChild).setSelection(selectionStart);
                    }
                }
            }
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            // Up and cancel end any gutter gesture and are never intercepted.
            if (ev.getActionMasked() == MotionEvent.ACTION_CANCEL || ev.getActionMasked() == MotionEvent.ACTION_UP) {
                // end any gutter drag
                Logger.dbg("PageScrollerView: onInterceptTouchEvent - up/cancel");
                _isGutterDrag = false;
                return false;
            }

            if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
                // The gutter is measured from the left edge in this view's coordinates. For
                // example, a touch at x = 30 with a 44 px gutter is intercepted, so the pager
                // never sees that gesture.
                if (ev.getX() <= _gutterSize) {
                    // set state
                    Logger.dbg("PageScrollerView: onInterceptTouchEvent - down - on gutter - start intercept");
                    _isGutterDrag = true;
                } else {
                    // set state
                    Logger.dbg("PageScrollerView: onInterceptTouchEvent - down - on content");
                    _isGutterDrag = false;
                }
            }

            // detect if current drag is on gutter
            return _isGutterDrag;
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            if ((ev.getActionMasked() == MotionEvent.ACTION_CANCEL) || (ev.getActionMasked() == MotionEvent.ACTION_UP)) {
                if (_isGutterDrag) {
                    // end the gutter drag
                    Logger.dbg("PageScrollerView: onTouchEvent - up/cancel");
                    _isGutterDrag = false;
                }
            }
            if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
                // Covers a down that reaches this view directly because no child took it and the
                // intercept did not mark it.
                if (!_isGutterDrag && (ev.getX() <= _gutterSize)) {
                    // responding to a touch that started out in the gutter that wasnt caught/delivered to on intercept touch event
                    Logger.dbg("PageScrollerView: onTouchEvent - down - on gutter - start intercept");
                    _isGutterDrag = true;
                    return false;
                }
            }
            // never consume the event
            return false;
        }
    }
}
