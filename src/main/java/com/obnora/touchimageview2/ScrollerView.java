/*
 * Shows one item list in two interchangeable ways inside a single FrameLayout. One is a ViewPager
 * fed by ScrollerAdapter and the other is a two-column GridView fed by GridViewImageAdapter, and
 * _isGridMode decides which is visible. setData turns an array of maps into ScrollerItem objects
 * and hands the same list to both adapters. The pager's internal scroller is swapped by reflection
 * so that _scrollingDuration can override page animation length. Page changes are reported to the
 * adapter and then to the proxy as "pageSelected". The wrapper takes over touches that begin in
 * its left gutter and restores focus around layout passes.
 */
package com.obnora.touchimageview2;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Interpolator;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.Scroller;

import androidx.viewpager.widget.ViewPager;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.titanium.TiApplication;
import org.appcelerator.titanium.TiBlob;
import org.appcelerator.titanium.proxy.TiViewProxy;
import org.appcelerator.titanium.util.TiConvert;
import org.appcelerator.titanium.view.TiUIView;

public class ScrollerView extends TiUIView
{
  /**
   * Shared by all instances and computed once by getScreenWidth; -1 means not yet measured.
   */
  private static int _s_screenWidth = -1;

  static final int GRID_NUMBER_OF_COLUMNS = 2;
  static final int GRID_PADDING = 2;

  private ViewPager _viewPager;
  private GridView _gridView;

  private ContentViewWrapper _wrapper;
  private int _scrollingDuration = 0;
  private int _columnWidth;
  private boolean _isGridMode;

  private ScrollerAdapter _scrollerAdapter;
  private GridViewImageAdapter _gridAdapter;

  public ScrollerView(final TiViewProxy proxy, final Activity activity, boolean isGridMode)
  {
    super(proxy);
    _isGridMode = isGridMode;
    Logger.dbg("ScrollerView: created, initial mode: " + (_isGridMode ? "grid" : "pager"));
    _wrapper = new ContentViewWrapper(activity);

    _viewPager = new ViewPager(activity);
    _viewPager.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    _viewPager.setOverScrollMode(View.OVER_SCROLL_NEVER);
    _viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
    {
      @Override
      public void onPageSelected(int position)
      {
        // The adapter is notified before the event fires. This relies on _scrollerAdapter being
        // assigned below, before any page can be selected.
        _scrollerAdapter.onPageSelected(position);
        KrollDict eventArgs = new KrollDict();
        eventArgs.put("position", position);
        if (proxy != null)
        {
          proxy.fireEvent("pageSelected", eventArgs);
        }
      }
    });

    _scrollerAdapter = new ScrollerAdapter(proxy, activity, _viewPager);
    _viewPager.setAdapter(_scrollerAdapter);
    if (_isGridMode)
    {
      _viewPager.setVisibility(View.GONE);
    }

    _gridView = new GridView(activity);
    _gridView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    _gridView.setOverScrollMode(View.OVER_SCROLL_NEVER);
    _gridView.setGravity(Gravity.CENTER);
    _gridView.setStretchMode(GridView.NO_STRETCH);
    _gridView.setNumColumns(GRID_NUMBER_OF_COLUMNS);
    _gridView.setPadding(GRID_PADDING, GRID_PADDING, GRID_PADDING, GRID_PADDING);
    _gridView.setHorizontalSpacing(GRID_PADDING);
    _gridView.setVerticalSpacing(GRID_PADDING);

    // The three gaps, around and between the two columns, come off the screen width and the rest
    // is split. For example, 1080 px gives (1080 - 6) / 2 = 537, and 1081 px gives 537.5, rounded
    // to 538.
    _columnWidth = Math.round(((float) (getScreenWidth(activity) - (GRID_PADDING * (GRID_NUMBER_OF_COLUMNS + 1)))) / GRID_NUMBER_OF_COLUMNS);
    _gridView.setColumnWidth(_columnWidth);
    _gridAdapter = new GridViewImageAdapter(proxy, activity, _columnWidth);
    _gridView.setAdapter(_gridAdapter);
    if (!_isGridMode)
    {
      _gridView.setVisibility(View.GONE);
    }

    // Replace the pager's scroller so that a custom scroll duration can be applied
    try
    {
      // Reads ViewPager private fields by name. If either is absent the exception is logged and
      // the pager keeps its own scroller, so setScrollDuration then has no visible effect.
      Field mScroller = null;
      mScroller = ViewPager.class.getDeclaredField("mScroller");
      mScroller.setAccessible(true);
      Field sInterpolator = ViewPager.class.getDeclaredField("sInterpolator");
      sInterpolator.setAccessible(true);

      Scroller scroller = new Scroller(activity, (Interpolator) sInterpolator.get(null))
      {
        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration)
        {
          // A positive _scrollingDuration replaces whatever duration the pager asks for. For
          // example, 600 makes every page animation 600 ms, while 0 or less keeps the pager's own
          // value.
          super.startScroll(startX, startY, dx, dy, (_scrollingDuration > 0 ? _scrollingDuration : duration));
        }
      };
      mScroller.set(_viewPager, scroller);
    }
    catch (Exception e)
    {
      Logger.err("ScrollerView: buildViewPager - failed to add scroller: " + e.getMessage(), e);
    }

    // Both children fill the wrapper; setGridMode only flips their visibility, so they never need
    // re-adding.
    _wrapper.addView(_viewPager);
    _wrapper.addView(_gridView);

    getLayoutParams().autoFillsHeight = true;
    getLayoutParams().autoFillsWidth = true;

    setNativeView(_wrapper);
  }

  @Override
  public void release()
  {
    Logger.dbg("ScrollerView: release");
    if (_wrapper != null)
    {
      _wrapper = null;
    }
    if (_viewPager != null)
    {
      // Removes from the last index down so the remaining indices stay valid while removing.
      for (int i = _viewPager.getChildCount() - 1; i >= 0; --i)
      {
        _viewPager.removeViewAt(i);
      }
      _viewPager = null;
    }
    if (_scrollerAdapter != null)
    {
      _scrollerAdapter.release();
      _scrollerAdapter = null;
    }
    if (_gridAdapter != null)
    {
      _gridAdapter.release();
      _gridAdapter = null;
    }
    super.release();
  }

  public void setData(Object arg)
  {
    if (!arg.getClass().isArray())
    {
      // A non-array argument is ignored and the adapters keep their previous items.
      Logger.warn("ScrollerView: setData - must argument must be an array - " + arg.getClass().getName());
      return;
    }
    // Items keep their original array index even when earlier entries are skipped. For example,
    // [map, "x", map] yields items with index 0 and 2 at list positions 0 and 1.
    ArrayList<ScrollerItem> items = new ArrayList<ScrollerItem>(((Object[]) arg).length);
    int i = 0;
    for (Object item : (Object[]) arg)
    {
      ScrollerItem newItem = scrollerItemFromFileAttachment(item, i);
      if (newItem != null)
      {
        items.add(newItem);
      }
      ++i;
    }
    // Both adapters receive the same list instance and are each told to refresh.
    _scrollerAdapter.setData(items);
    _scrollerAdapter.notifyDataSetChanged();
    _gridAdapter.setData(items);
    _gridAdapter.notifyDataSetChanged();
  }

  public static ScrollerItem scrollerItemFromFileAttachment(Object arg, int i)
  {
    // Requires exactly HashMap; subclasses of it are rejected as well.
    if (!arg.getClass().equals(HashMap.class))
    {
      Logger.warn("ScrollerView: scrollerItemFromFileAttachment - item " + i + " is not HashMap - " + arg.getClass().getName());
      return null;
    }
    @SuppressWarnings("unchecked")
    HashMap<String, Object> fileAttachment = (HashMap<String, Object>) arg;
    ScrollerItem item = new ScrollerItem();
    item.index = i;
    String dtype = TiConvert.toString(fileAttachment, "dtype");
    if (dtype == null)
    {
      item.type = ScrollerItem.TYPE_NONE;
      item.dtype = "";
    }
    else
    {
      item.dtype = dtype;
    }
    String url = TiConvert.toString(fileAttachment, "url");
    item.preview = TiConvert.toString(fileAttachment, "preview");
    item.name = TiConvert.toString(fileAttachment, "name");
    // Video and audio both map to TYPE_VIDEO, and "other" gets no url at all. Any unrecognised
    // dtype is shown as web content with its raw url.
    if ("image".equals(dtype))
    {
      item.type = ScrollerItem.TYPE_IMAGE;
      item.url = url;
      Logger.dbg("ScrollerView: scrollerItemFromFileAttachment - add image - " + item.name);
    }
    else if ("document".equals(dtype) || "spreadsheet".equals(dtype) || "presentation".equals(dtype))
    {
      item.type = ScrollerItem.TYPE_WEB;
      try
      {
        // The source URL is percent-encoded so that its own query characters cannot break the
        // viewer address it is embedded in; a null url stays null.
        item.url = (url == null) ? null : "https://docs.google.com/gview?url=" + URLEncoder.encode(url, "UTF-8");
        Logger.dbg("ScrollerView: scrollerItemFromFileAttachment - add document - " + item.name);
      }
      catch (UnsupportedEncodingException e)
      {
        // UTF-8 is a charset every Java runtime must support, so this branch is not expected to
        // run; if it did, item.url would stay unset.
        Logger.err("ScrollerView: scrollerItemFromFileAttachment - add document - failed to encode " + item.url, e);
      }
    }
    else if ("video".equals(dtype) || "audio".equals(dtype))
    {
      item.type = ScrollerItem.TYPE_VIDEO;
      item.url = url;
      Logger.dbg("ScrollerView: scrollerItemFromFileAttachment - add video ( " + dtype + ") - " + item.name);
    }
    else if ("other".equals(dtype))
    {
      item.type = ScrollerItem.TYPE_NONE;
      Logger.dbg("ScrollerView: scrollerItemFromFileAttachment - add other - " + item.preview);
    }
    else
    {
      item.type = ScrollerItem.TYPE_WEB;
      item.url = url;
      Logger.warn("ScrollerView: scrollerItemFromFileAttachment - add unhandled type: " + dtype + " - " + item.name);
    }

    return item;
  }

  public void setPosition(int position)
  {
    // Positions from 0 to count - 1 are accepted. With 3 items, 2 moves the pager while 3 or -1 is
    // only logged.
    if (position >= 0 && position < _scrollerAdapter.getCount())
    {
      Logger.dbg("ScrollerView: setPosition " + position);
      _viewPager.setCurrentItem(position);
      _scrollerAdapter.setCurrent(position);
    }
    else
    {
      Logger.warn("ScrollerView: setPosition - position: " + position + " outside range: " + _scrollerAdapter.getCount());
    }
  }

  public int getPosition()
  {
    return _viewPager.getCurrentItem();
  }

  public void setGridMode(boolean isGridMode)
  {
    // Setting the same mode again does nothing; a change hides one child and shows the other.
    if (_isGridMode != isGridMode)
    {
      Logger.dbg("ScrollerView: setGridMode - change state to: " + _isGridMode);
      _isGridMode = isGridMode;
      if (isGridMode)
      {
        _viewPager.setVisibility(View.GONE);
        _gridView.setVisibility(View.VISIBLE);
      }
      if (!_isGridMode)
      {
        _viewPager.setVisibility(View.VISIBLE);
        _gridView.setVisibility(View.GONE);
      }
    }
  }

  public boolean getGridMode()
  {
    return _isGridMode;
  }

  public void setScrollDuration(int duration)
  {
    Logger.dbg("ScrollerView: setScrollDuration " + duration);
    _scrollingDuration = duration;
  }

  public TiBlob getImage(int position)
  {
    // Images are read only from the pager's pages, so grid mode always yields null.
    if (_isGridMode)
    {
      Logger.warn("ScrollerView: getImage - grid mode - return nothing");
      return null;
    }
    ScrollerItem item = _scrollerAdapter.getItem(position);
    if (item == null)
    {
      Logger.warn("ScrollerView: getImage - no item at position " + position);
      return null;
    }
    // The image comes from the item's vh field and its image view. If either is null there is
    // nothing loaded to read.
    if (item.vh == null || item.vh.image == null)
    {
      Logger.warn("ScrollerView: getImage - no image at position " + position);
      return null;
    }
    BitmapDrawable drawable;
    try
    {
      // Drawables that are not bitmap-backed fail this cast and yield null.
      drawable = (BitmapDrawable) item.vh.image.getDrawable();
    }
    catch (ClassCastException ce)
    {
      Logger.warn("ScrollerView: getImage - image is not bitmap at " + position);
      return null;
    }
    // A zero intrinsic width or height, or an empty bitmap below, is treated as no image.
    if (drawable == null || drawable.getIntrinsicWidth() == 0 || drawable.getIntrinsicHeight() == 0)
    {
      Logger.warn("ScrollerView: getImage - can't get image drawable at " + position);
      return null;
    }
    Bitmap bitmap = drawable.getBitmap();
    if (bitmap == null || bitmap.getWidth() == 0 || bitmap.getHeight() == 0)
    {
      Logger.warn("ScrollerView: getImage - can't get bitmap from drawable at " + position);
      return null;
    }
    Logger.dbg("ScrollerView: getImage - return bitmap " + bitmap.getWidth() + "x" + bitmap.getHeight() + " at " + position);
    return TiBlob.blobFromImage(bitmap);
  }

  @SuppressWarnings("deprecation")
  public static int getScreenWidth(Context context)
  {

    if (_s_screenWidth != -1)
    {
      return _s_screenWidth;
    }

    // With a null context the current activity is used to reach the window manager.
    if (context == null)
    {
      context = TiApplication.getAppCurrentActivity();
    }
    WindowManager wm = (WindowManager) context.getSystemService(Activity.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    Point size = new Point();

    try
    {
      // getSize is tried first; if the method is missing, the deprecated width and height getters
      // fill the point instead.
      display.getSize(size);
    }
    catch (NoSuchMethodError e)
    {
      size.x = display.getWidth();
      size.y = display.getHeight();
    }
    _s_screenWidth = size.x;
    return _s_screenWidth;
  }

  // Intercepts touches that start within the left gutter
  class ContentViewWrapper extends FrameLayout
  {
    /**
     * Set after a layout pass that restored focus without a size change, so the next unchanged
     * pass can skip the focus handling once.
     */
    private boolean _viewFocused = false;
    private boolean _isGutterDrag = false;
    private int _gutterSize = 0;

    public ContentViewWrapper(Context context)
    {
      super(context);
      // A 22 dp gutter in pixels; at density 2.0 this is 44 px.
      _gutterSize = (int) (context.getResources().getDisplayMetrics().density * 22f);
      setTag("HopScrollGutter-" + _gutterSize);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
      // A plain layout runs when there is no pager, or when nothing changed and the previous pass
      // already restored focus. Clearing the flag limits that skip to one pass.
      if (_viewPager == null || (_viewPager != null && changed == false && _viewFocused))
      {
        _viewFocused = false;
        super.onLayout(changed, l, t, r, b);
      }
      else
      {

        // If the focused view's listener is a TiUIView, it is detached during layout so focus
        // changes caused by layout do not reach it, and an EditText caret position is saved.
        View focusedChild = _viewPager.findFocus();
        int selectionStart = -1;
        OnFocusChangeListener listener = null;
        if (focusedChild != null)
        {
          listener = focusedChild.getOnFocusChangeListener();
          if (listener != null && listener instanceof TiUIView)
          {
            if (focusedChild instanceof EditText)
            {
              EditText edittext = (EditText) focusedChild;
              selectionStart = edittext.getSelectionStart();
            }
            focusedChild.setOnFocusChangeListener(null);
          }
          else
          {
            listener = null;
          }

        }

        super.onLayout(changed, l, t, r, b);

        TiViewProxy proxy2 = proxy;
        if (proxy2 != null && proxy2.hasListeners("postlayout"))
        {
          proxy2.fireEvent("postlayout", null);
        }

        // On a size change the listener is reattached and told focus was lost. Otherwise focus and
        // the saved caret are restored before reattaching, and _viewFocused is set.
        if (listener != null)
        {
          if (changed)
          {
            focusedChild.setOnFocusChangeListener(listener);
            listener.onFocusChange(focusedChild, false);
          }
          else
          {
            _viewFocused = true;
            focusedChild.requestFocus();
            focusedChild.setOnFocusChangeListener(listener);
            if (selectionStart != -1)
            {
              EditText edittext = (EditText) focusedChild;
              edittext.setSelection(selectionStart);
            }
          }
        }
      }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e)
    {
      // Only down, up and cancel change the state, and moves keep it. Returning true sends the
      // rest of a gutter gesture to this wrapper instead of the pager or grid.
      switch (e.getActionMasked())
      {
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
          Logger.dbg("ScrollerView: onInterceptTouchEvent - up/cancel");
          _isGutterDrag = false;
          break;
        case MotionEvent.ACTION_DOWN:
          // X is relative to the wrapper. With a 44 px gutter, a touch at x = 30 is intercepted
          // and one at x = 50 goes to the content.
          if (e.getX() <= _gutterSize)
          {
            Logger.dbg("ScrollerView: onInterceptTouchEvent - down - on gutter - start intercept");
            _isGutterDrag = true;
          }
          else
          {
            Logger.dbg("ScrollerView: onInterceptTouchEvent - down - on content");
            _isGutterDrag = false;
          }
          break;
      }
      return _isGutterDrag;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e)
    {
      if ((e.getActionMasked() == MotionEvent.ACTION_UP || e.getActionMasked() == MotionEvent.ACTION_CANCEL) && _isGutterDrag)
      {
        Logger.dbg("ScrollerView: onTouchEvent - up/cancel");
        _isGutterDrag = false;
      }
      // Also starts gutter tracking when a down event reaches this view directly rather than
      // through the intercept path.
      if (e.getActionMasked() == MotionEvent.ACTION_DOWN && !_isGutterDrag && e.getX() <= _gutterSize)
      {
        Logger.dbg("ScrollerView: onTouchEvent - down - on gutter - start intercept");
        _isGutterDrag = true;
      }
      // Only tracks the gutter drag state; the event is never consumed
      return false;
    }
  }
}
