/*
 * Backs a pinned-section thread list: it maps a mutable list of ThreadItem to rows of five
 * inflated kinds (section header, empty header, message, bundle and a row that hosts an item's own
 * view), with the kind chosen by getItemType and the height by getItemHeight. The constructor
 * resolves resource ids into static fields and computes dp constants, then calls
 * setTextSizeSetting and setTheme, which fill the sizes, strings, colours and fonts that getView
 * reads. getView inflates or reuses a row and caches its child views in a ViewHolder. When the
 * holder's text-size stamp differs from the current setting it lays the row out again, then binds
 * item data, an asynchronous avatar load and the swipe actions built by getActions. Listeners kept
 * in the holder turn taps, long presses and action-button clicks into "click" and "action" events
 * on the proxy, and every method that changes the item list throws unless it runs on the UI
 * thread.
 */
package com.obnora.threadlist;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hb.views.PinnedSectionListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import org.appcelerator.titanium.util.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.titanium.TiApplication;
import org.appcelerator.titanium.util.TiConvert;

/*	Adapter class for the threadList. 
*/

public class ThreadAdapter extends BaseAdapter implements PinnedSectionListView.PinnedSectionListAdapter {
	/**
	 * Debounce window shared by ClickListener and LongClickHandler: a click that comes less than
	 * 800 ms after the previous click on the same listener is dropped.
	 */
	public static final long PREVENT_DOUBLE_CLICK_MS = 800;
	/**
	 * Row kinds; the values double as adapter view types, so they must stay within
	 * 0..getViewTypeCount()-1, which is derived from ROW_TYPE_VIEW.
	 */
	public static final int 
		ROW_TYPE_HEADER = 0,
		ROW_TYPE_HEADER_NONE = 1,	// this is only used for the first item in the list
		ROW_TYPE_MESSAGE = 2,
		ROW_TYPE_PREVIEW = 3,
		ROW_TYPE_BUNDLE = 4,
		ROW_TYPE_VIEW = 5;
	/**
	 * Items shown by the list; getView, the recycler listener and getImageMargin index into it
	 * directly, so it changes only through the UI-thread mutators.
	 */
	private List<ThreadItem> _data;
	private final ThreadListProxy _proxy;
	private final ImageLoader _imageLoader;
	private final DisplayImageOptions _options;
	/**
	 * Fonts are static and loaded only while one of them is still null, so every adapter in the
	 * process shares the first theme's fonts.
	 */
	private static Typeface _s_fontNormal = null, _s_fontBold = null, _s_hopsymbols = null;
	private String _stringArchive, _stringUnarchive, _stringMore, _stringTrash, _stringMoveInbox, _stringDeleteAction;
	private Integer _colorArchive, _colorUnarchive, _colorMore, _colorTrash, _colorBackground, 
		_colorBackgroundDim, _colorName, _colorText, _colorLowText, _colorSelected, _colorHighlight;
	/**
	 * Badge drawables keyed by colour, filled by getBadge so rows with the same unseen colour
	 * share one mutated drawable.
	 */
	private final HashMap<Integer, GradientDrawable> _colorMap = new HashMap();
	/**
	 * _bIsDraftFolder is overwritten by getView from the template of each item it binds, so
	 * getNumberOfActions reflects the last row bound.
	 */
	private boolean _bDefaultArchive = true, _bIsDraftFolder = false, _bEnableSelection = true;
	private AbsListView.RecyclerListener _recyclerListener = null;
	private final Drawable _checkmarkWhite, _checkmarkBlack, _picturePlaceholderLight, _picturePlaceholderDark;
	/**
	 * Static inflater taken from the first activity that builds an adapter; later adapters reuse
	 * it.
	 */
	private static LayoutInflater _s_inflater = null;
	private boolean _isDarkTheme = false;
	private final DisplayMetrics _dm;
	private Integer _textSizeSection, _themeMargin, _colorSectionText, _colorSectionBackground, _colorSectionSeparator;
	/**
	 * Current text-size setting; ViewHolder.textSize is compared to it to decide whether a reused
	 * row needs its sizes and colours applied again.
	 */
	private int _textSizeSetting;
	/**
	 * Pixel sizes and text sizes for message rows, all recomputed together by setTextSizeSetting
	 * from one settings dictionary.
	 */
	private int _iPicture, _iPictureTop, _iBadge, _iBadgeTop, _iBadgeText,
		_iNameText, _iNameLine, _iNameTop, _iTsText, _iTsHeight, _iTsWidth,
		_iSubjectText, _iSubjectLine, _iSubjectTop;
	/**
	 * Public static row heights in pixels; every constructor recomputes them and
	 * setTextSizeSetting replaces ROW_HEIGHT_MESSAGE, so the last adapter configured decides them
	 * for all readers.
	 */
	public static int ROW_HEIGHT_HEADER, ROW_HEIGHT_HEADER_NONE, ROW_HEIGHT_MESSAGE, ROW_HEIGHT_PREVIEW;
	/**
	 * Static dp steps in pixels, rounded; at density 2.0 DP5 is 10, DP4 is 8, DP2 is 4 and DP1 is
	 * 2.
	 */
	public static int DP5, DP4, DP2, DP1;
	public boolean _isNotScrolling = true;
	/**
	 * Right edge of the avatar in pixels, cached by getImageMargin so a long press still has a
	 * value when no bound row can report one.
	 */
	private int _imageMargin = 0;
	
	/**
	 * Converts density-independent pixels to whole pixels with this display's metrics; at density
	 * 1.5, dp2px(82) rounds 123.0 to 123 and dp2px(5) rounds 7.5 up to 8.
	 */
	private int dp2px(float dp) {
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, _dm));
	}
	
	/**
	 * Stored as the avatar ImageView's tag: the URL shown or being loaded, plus the loader handle
	 * that the recycler listener cancels.
	 */
	static class ImageViewTag {
		String url;
		NonViewAware imageAware;
		private ImageViewTag(String url, NonViewAware imageAware) {
			this.url = url;
			this.imageAware = imageAware;
		}
	}
	
	// the following ids are assigned once per ThreadAdapter instance
	private static int ID_VIEW_BACK, ID_VIEW_BACK_COVER, ID_VIEW_FRONT, ID_VIEW_FRONT2, 
		ID_VIEW_ACTION1, ID_VIEW_ACTION1_BTN, ID_VIEW_ACTION1_IMG, ID_VIEW_ACTION1_TXT, 
		ID_VIEW_ACTION2, ID_VIEW_ACTION2_IMG, ID_VIEW_ACTION2_TXT, 
		ID_VIEW_ACTION3, ID_VIEW_ACTION3_IMG, ID_VIEW_ACTION3_TXT,
		ID_VIEW_THREAD_ACTION, ID_DRAWABLE_BADGE;
	
	// the following ids are retrieved once per item type instance
	private static int
		ID_VIEW_IMAGE, ID_VIEW_ACCOUNT_COLOR, ID_VIEW_NAME, ID_VIEW_TS, ID_VIEW_SUBJECT, ID_VIEW_DESC, 
		ID_VIEW_UNSEEN_BADGE, ID_VIEW_SEPARATOR,
		ID_LAYOUT_HEADER, ID_LAYOUT_HEADER_NONE, ID_LAYOUT_MESSAGE, ID_LAYOUT_PREVIEW, ID_LAYOUT_BUNDLE;
	
	/**
	 * Requires the activity for resources, assets and the inflater, and the proxy for text-size
	 * settings, strings and theme; the list view only receives the front colour at the end of
	 * setTheme.
	 */
	public ThreadAdapter(ThreadListProxy proxy, ThreadList.ThreadListImpl listView, Activity activity, List<ThreadItem> data) {
		super();
		_proxy = proxy;
		_data = data;
		_imageLoader = TiApplication.getImageLoader();
		// One option set for all avatar loads: memory and disk caching, EXIF orientation honoured
		// and 32-bit bitmaps.
		_options = new DisplayImageOptions.Builder()
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.considerExifParams(true)
			.bitmapConfig(Bitmap.Config.ARGB_8888)
			.build();

		final Resources res = activity.getResources();
		if (_s_inflater == null) {
			_s_inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		// Fallback package used only if getPackageName throws; getIdentifier looks every resource
		// up by name in this package and returns 0 for a name it cannot find.
		String pkgName = "com.obnora.app";
		try {
			pkgName = activity.getPackageName();
		} catch (Throwable e) {
		}
		_dm = res.getDisplayMetrics();

		// calculate common static constants
		DP1 = dp2px(1);
		DP2 = dp2px(2);
		DP4 = dp2px(4);
		DP5 = dp2px(5);
		ROW_HEIGHT_HEADER = dp2px(34);
		ROW_HEIGHT_HEADER_NONE = dp2px(4);
		ROW_HEIGHT_MESSAGE = dp2px(82);
		// Preview rows get no fixed height; rows that host an item's own view report that view's
		// height in getItemHeight.
		ROW_HEIGHT_PREVIEW = 0;

		// get IDs for the swipe actions
		ID_VIEW_BACK = res.getIdentifier("swipelist_backview", "id", pkgName);
		ID_VIEW_BACK_COVER = res.getIdentifier("row_action_cover", "id", pkgName);
		ID_VIEW_FRONT = res.getIdentifier("swipelist_frontview", "id", pkgName);
		ID_VIEW_FRONT2 = res.getIdentifier("frontview", "id", pkgName);
		ID_VIEW_ACTION1 = res.getIdentifier("row_action_1", "id", pkgName);
		ID_VIEW_ACTION1_BTN = res.getIdentifier("btn_action_1", "id", pkgName);
		ID_VIEW_ACTION1_IMG = res.getIdentifier("img_action_1", "id", pkgName);
		ID_VIEW_ACTION1_TXT = res.getIdentifier("txt_action_1", "id", pkgName);
		ID_VIEW_ACTION2 = res.getIdentifier("row_action_2", "id", pkgName);
		ID_VIEW_ACTION2_IMG = res.getIdentifier("img_action_2", "id", pkgName);
		ID_VIEW_ACTION2_TXT = res.getIdentifier("txt_action_2", "id", pkgName);
		ID_VIEW_ACTION3 = res.getIdentifier("row_action_3", "id", pkgName);
		ID_VIEW_ACTION3_IMG = res.getIdentifier("img_action_3", "id", pkgName);
		ID_VIEW_ACTION3_TXT = res.getIdentifier("txt_action_3", "id", pkgName);
		ID_VIEW_THREAD_ACTION = res.getIdentifier("img_thread_action", "id", pkgName);
		ID_DRAWABLE_BADGE = res.getIdentifier("unseen_badge", "drawable", pkgName);
		
		final int ID_DRAWABLE_CHECK_LIGHT = res.getIdentifier("checkmark_light", "drawable", pkgName);
		final int ID_DRAWABLE_CHECK_DARK = res.getIdentifier("checkmark", "drawable", pkgName);
		// These lookups return null if the resource cannot be loaded; the header toggle then keeps
		// whatever image it had.
		_checkmarkWhite = getDrawable(activity, ID_DRAWABLE_CHECK_LIGHT);
		_checkmarkBlack = getDrawable(activity, ID_DRAWABLE_CHECK_DARK);
		// Placeholder avatars come from the app's asset folder, one per theme, and are shown while
		// a picture loads, after a failure and when an item has no picture.
		_picturePlaceholderLight = getDrawableAsset("/res/theme/light/picture.placeholder.png");
		_picturePlaceholderDark = getDrawableAsset("/res/theme/dark/picture.placeholder.png");
		
		// get all ids for views
		ID_VIEW_IMAGE = res.getIdentifier("row_image", "id", pkgName);
		ID_VIEW_ACCOUNT_COLOR = res.getIdentifier("row_account_color", "id", pkgName);
		ID_VIEW_NAME = res.getIdentifier("row_name", "id", pkgName);
		ID_VIEW_TS = res.getIdentifier("row_ts", "id", pkgName);
		ID_VIEW_SUBJECT = res.getIdentifier("row_subject", "id", pkgName);
		ID_VIEW_DESC = res.getIdentifier("row_desc", "id", pkgName);
		ID_VIEW_UNSEEN_BADGE = res.getIdentifier("row_unseenbadge", "id", pkgName);
		ID_VIEW_SEPARATOR = res.getIdentifier("row_separator", "id", pkgName);
		ID_LAYOUT_HEADER = res.getIdentifier("row_header", "layout", pkgName);
		ID_LAYOUT_HEADER_NONE = res.getIdentifier("row_header_none", "layout", pkgName);
		ID_LAYOUT_MESSAGE = res.getIdentifier("row_message", "layout", pkgName);
		ID_LAYOUT_PREVIEW = res.getIdentifier("row_preview", "layout", pkgName);
		ID_LAYOUT_BUNDLE = res.getIdentifier("row_bundle", "layout", pkgName);

		// get setting values and strings/colors
		// Note: getView relies of these values, so they have to be available
		setTextSizeSetting(proxy.getTextSizeSetting());
		// setTheme needs the proxy's theme dictionary; it reads nested keys without null checks,
		// so the theme must contain Section, Font, Size, Color and Thread nodes.
		KrollDict theme = proxy.getTheme();
		setTheme(listView, theme, activity);
	}

	/**
	 * Unboxes the theme background, so it throws if called before setTheme has set it.
	 */
	public int getBackgroundColor() { return _colorBackground; }

	// creates a badge drawable in the given color and caches it by color
	private GradientDrawable getBadge(Context context, int color) {
		// With no context given, it falls back to the proxy's activity and then the app's root or
		// current activity; with neither it returns null and caches nothing.
		if (context == null) {
			context = _proxy.getActivity();
			if (context == null) {
				context = TiApplication.getAppRootOrCurrentActivity();
			}
			if (context == null) {
				return null;
			}
		}
		// The badge resource must inflate to a GradientDrawable for this cast; getDrawable returns
		// null on failure and the badge is then skipped.
		GradientDrawable d = (GradientDrawable)getDrawable(context, ID_DRAWABLE_BADGE);
		if (d != null) {
			// own state, or every badge from this resource takes the last colour
			d.mutate();
			d.setColor(color);
			// A later call for the same colour replaces the cached drawable, so rows bound
			// afterwards use the new one.
			_colorMap.put(color, d);
		}
		return d;
	}
	
	private Drawable getDrawable(Context context, int resId) {
		try {
			// Passes a null theme to Resources.getDrawable; any failure, including an id of 0 from
			// a missing resource, yields null instead of an exception.
			return context.getResources().getDrawable(resId, null);
		} catch (Throwable e) {
			return null;
		}
	}
	
	/**
	 * Empties the list currently held, then takes the new list itself, so later mutators change
	 * the caller's list; null becomes a new empty list.
	 */
	public void setData(List<ThreadItem> data) {
		if (!TiApplication.isUIThread()) {
			throw new RuntimeException("ThreadList: call setData only on UI thread");
		}
		clear();
		_data = data == null ? new ArrayList<>() : data;
	}
	
	public List<ThreadItem> getData() {
		return _data;
	}
	
	/**
	 * Removes up to count items starting at index and stops at the end of the list; for a list of
	 * 5, remove(3, 4) removes two items. An index outside the list does nothing and logs nothing.
	 */
	public void remove(final int index, final int count) {
		if (!TiApplication.isUIThread()) {
			throw new RuntimeException("ThreadList: call remove only on UI thread");
		}

		int length = _data.size();
		if (index >= 0 && index < length) {
			for (int i = count; i > 0 && index < _data.size(); --i) {
				_data.remove(index);
			}
		}
	}
	
	/**
	 * Inserts at index, which may equal the size to append; an index outside 0..size logs a
	 * warning and leaves the list unchanged.
	 */
	public void insert(final int index, final List<ThreadItem> items) {
		if (!TiApplication.isUIThread()) {
			throw new RuntimeException("ThreadList: call insert only on UI thread");
		}
		int length = _data.size();
		if (index < 0 || index > length) {
			Logger.warn("ThreadAdapter: insert at: " + index + " but length is: " + length);
			return;
		}
		
		int position = index;
		Iterator<ThreadItem> it = items.iterator();
		while (it.hasNext()) {
			ThreadItem item = it.next();
			if (position < length) {
				_data.add(position, item);
			} else {
				_data.add(item);
			}
			position++;
		}
	}
	
	/**
	 * Replaces one item in place; an index outside the list logs a warning and changes nothing.
	 */
	public void update(final int index, final ThreadItem item) {
		if (!TiApplication.isUIThread()) {
			throw new RuntimeException("ThreadList: call update only on UI thread");
		}
		int length = _data.size();
		if (index < 0 || index >= length) {
			Logger.warn("ThreadAdapter: update at: " + index + " but number of items is: " + length);
			return;
		}
		_data.set(index, item);
	}

	/**
	 * Overwrites items from index onward and appends the rest once past the old end; for 4 items,
	 * update(2, [p, q, r]) sets positions 2 and 3 and appends r. The start index itself must lie
	 * inside the list.
	 */
	public void update(final int index, final List<ThreadItem> items) {
		if (!TiApplication.isUIThread()) {
			throw new RuntimeException("ThreadList: call update[] only on UI thread");
		}
		int length = _data.size();
		if (index < 0 || index >= length) {
			Logger.warn("ThreadAdapter: update at: " + index + " but number of items is: " + length);
			return;
		}
		
		Iterator<ThreadItem> it = items.iterator();
		int position = index;
		while (it.hasNext()) {
			ThreadItem item = it.next();
			if (position < length) {
				_data.set(position, item);
			} else {
				_data.add(item);
			}
			position++;
		}
	}
	
	public void clear() {
		if (!TiApplication.isUIThread()) {
			throw new RuntimeException("ThreadList: call clear only on UI thread");
		}
		_data.clear();
	}

	/**
	 * Any value other than "trash", compared without case and including null, selects archive;
	 * returns true only when the choice changes.
	 */
	public boolean setDefaultAction(String defAction) {
		boolean bArchive = !"trash".equalsIgnoreCase(defAction);
		if (_bDefaultArchive == bArchive) {
			return false;
		}
		_bDefaultArchive = bArchive;
		return true;
	}
	
	/**
	 * A draft-style row shows only its first swipe button, the others three; the flag comes from
	 * the last row getView bound.
	 */
	public int getNumberOfActions() {
		return _bIsDraftFolder ? 1:3;
	}
	
	/**
	 * Returns whether the value changed, so the caller can decide whether rows need rebinding;
	 * header rows show their toggle only while this is on.
	 */
	public boolean setEnableSelection(boolean bEnableSelection) {
		boolean changed = _bEnableSelection != bEnableSelection;
		_bEnableSelection = bEnableSelection;
		return changed;
	}

	public boolean getEnableSelection() {
		return _bEnableSelection;
	}
	
	public void setTextSizeSetting(KrollDict textSize) {
		if (textSize == null)
			Logger.err("ThreadAdapter: setTextSizeSetting - null");
		// Missing keys fall back to defaults: setting 1, row height 82 dp, picture 48 dp, badge 16
		// dp, and so on below.
		int setting = TiConvert.toInt(textSize.get("setting"), 1);
		// Storing the same setting again negates it, so holders stamped with the old value differ
		// and are laid out again in getView; the sequence of calls 1, 1, 1 stores 1, -1, 1.
		if (setting == _textSizeSetting) {
			// flag the different textSize, so that the case is handled in getView()
			setting = -setting;
		}
		_textSizeSetting = setting;
		ROW_HEIGHT_MESSAGE = dp2px(TiConvert.toInt(textSize.get("height"), 82));
		_iPicture = dp2px(TiConvert.toInt(textSize.get("picture"), 48));
		// Vertical centring; at density 1 with defaults, (82 - 48) / 2 puts the picture 17 px from
		// the top and (82 - 16) / 2 puts the badge 33 px from the top.
		_iPictureTop = Math.round(((float)(ROW_HEIGHT_MESSAGE - _iPicture)) / 2.f);
		_iBadge = dp2px(TiConvert.toInt(textSize.get("badge"), 16));
		_iBadgeTop = Math.round(((float)(ROW_HEIGHT_MESSAGE - _iBadge)) / 2.f);
		_iBadgeText = TiConvert.toInt(textSize.get("badgeText"), 10);
		_iNameText = TiConvert.toInt(textSize.get("nameText"), 16);
		_iNameLine = dp2px(TiConvert.toInt(textSize.get("nameLine"), 21));
		_iSubjectText = TiConvert.toInt(textSize.get("subjectText"), 14);
		_iSubjectLine = dp2px(TiConvert.toInt(textSize.get("subjectLine"), 19));
		// Centres one name line over two subject lines and lifts the block by DP2; at density 1
		// with defaults, (82 - 21 - 38) / 2 = 11.5 rounds to 12, minus 2 gives 10, and subject top
		// is 10 + 21 + 1 = 32.
		_iNameTop = Math.round(((float)(ROW_HEIGHT_MESSAGE - _iNameLine - (_iSubjectLine + _iSubjectLine)) / 2.f)) - DP2;
		_iSubjectTop = _iNameTop + _iNameLine + DP1;
		_iTsText = TiConvert.toInt(textSize.get("tsText"), 12);
		_iTsHeight = dp2px(TiConvert.toInt(textSize.get("tsHeight"), 16));
		_iTsWidth = dp2px(TiConvert.toInt(textSize.get("tsWidth"), 60));

		// Swipe button labels are read from the proxy here, so they refresh together with the text
		// size and before the first getView.
		KrollDict strings = _proxy.getStrings();
		_stringArchive = TiConvert.toString(strings, "archive");
		_stringUnarchive = TiConvert.toString(strings, "unarchive");
		_stringMore = TiConvert.toString(strings, "more");
		_stringTrash = TiConvert.toString(strings, "trash");
		_stringMoveInbox = TiConvert.toString(strings, "moveInbox");
		_stringDeleteAction = TiConvert.toString(strings, "deleteAction");
		Logger.trace("ThreadAdapter: setTextSizeSetting=" + _textSizeSetting + ", height=" + ROW_HEIGHT_MESSAGE);
	}
	
	public void setTheme(ThreadList.ThreadListImpl listView, KrollDict theme, Activity activity) {
		if (activity == null) {
			activity = _proxy.getActivity();
		}
		
		// Only the exact name "dark" selects the dark placeholders, checkmark and header toggle
		// alpha; any other name counts as light.
		_isDarkTheme = "dark".equals(theme.getString("name"));
		_textSizeSection = TiConvert.toInt(theme.getKrollDict("Section").getKrollDict("Size"), "text");
		
		// Loads all three fonts from the app's font assets and hands them to AttributedString
		// keyed by font name, then by the fixed key "hopsymbols".
		if (_s_fontNormal == null || _s_fontBold == null || _s_hopsymbols == null) {
			final HashMap<String, Typeface> fontmap = new HashMap<String, Typeface>();
			KrollDict fonts = theme.getKrollDict("Font");
			String f = TiConvert.toString(fonts, "normal");
			_s_fontNormal = Typeface.createFromAsset(activity.getAssets(), "Resources/fonts/" + f + ".ttf");
			fontmap.put(f, _s_fontNormal);
			f = TiConvert.toString(fonts, "strong");
			_s_fontBold = Typeface.createFromAsset(activity.getAssets(), "Resources/fonts/" + f + ".ttf");
			fontmap.put(f, _s_fontBold);
			_s_hopsymbols = Typeface.createFromAsset(activity.getAssets(), "Resources/fonts/hopsymbols.ttf");
			fontmap.put("hopsymbols", _s_hopsymbols);
			AttributedString.setTypefaces(fontmap);
		}
		
		KrollDict size = theme.getKrollDict("Size");
		_themeMargin = dp2px(TiConvert.toInt(size, "margin"));
		
		final KrollDict colorNode = theme.getKrollDict("Color");
		_colorBackground = TiConvert.toColor(colorNode, "background");
		_colorBackgroundDim = TiConvert.toColor(colorNode, "backgroundDim");
		_colorName = TiConvert.toColor(colorNode, "text");
		_colorText = TiConvert.toColor(colorNode, "subtext");
		_colorLowText = TiConvert.toColor(colorNode, "lowtext");
		// Pre-builds the badge in the tint colour so rows using that colour find it in the cache.
		getBadge(activity, TiConvert.toColor(colorNode, "tint"));
		
		KrollDict threadtheme = theme.getKrollDict("Thread");
		KrollDict threadcolor = threadtheme.getKrollDict("Color");
		_colorArchive = TiConvert.toColor(threadcolor, "archive");
		_colorUnarchive = TiConvert.toColor(threadcolor, "unarchive");
		_colorMore = TiConvert.toColor(threadcolor, "later");
		_colorTrash = TiConvert.toColor(threadcolor, "trash");
		_colorSelected = TiConvert.toColor(threadcolor, "selected");
		_colorHighlight = TiConvert.toColor(threadcolor, "highlight");

		KrollDict sectiontheme = theme.getKrollDict("Section");
		KrollDict sectioncolor = sectiontheme.getKrollDict("Color");
		_colorSectionText = TiConvert.toColor(sectioncolor, "text");
		_colorSectionBackground = TiConvert.toColor(sectioncolor, "background");
		_colorSectionSeparator = TiConvert.toColor(sectioncolor, "separator");
		// Pushes the background to the list view so its front views match the rows drawn here.
		listView.setFrontViewColor(_colorBackground);
	}

	/**
	 * Order matters: an item with its own view wins over the header flag, a header wins over the
	 * bundle flag, and everything else is a message. A header with a null or empty subject becomes
	 * the empty header. ROW_TYPE_PREVIEW is never returned here.
	 */
	public int getItemType(final ThreadItem item) {
		if (item.infoView != null) {
			return ROW_TYPE_VIEW;
		} else if (item.isSectionHeader) {
			return item.subject == null || item.subject.length() == 0 ? ROW_TYPE_HEADER_NONE:ROW_TYPE_HEADER;
		} else if (item.isBundle) {
			return ROW_TYPE_BUNDLE;
		}
		return ROW_TYPE_MESSAGE;
	}
	
	/**
	 * Sums row heights from pos forward or backward until the total reaches height or the list
	 * ends, so it may overshoot by one row; forward from a message row with 82 px rows and height
	 * 200 gives 82, 164, then 246. An out-of-range pos gives 0.
	 */
	public int getTotalItemsHeight(final int pos, final int height, final boolean forward) {
		final int len = _data.size();
		if (pos < 0 || pos >= len) {
			return 0;
		}
		int total_height = 0;
		if (forward) {
			int i = pos;
			while (i < len && total_height < height) {
				total_height += getItemHeight(_data.get(i));
				i++;
			}
		} else {
			int i = pos;
			while (i >= 0 && total_height < height) {
				total_height += getItemHeight(_data.get(i));
				i--;
			}
		}
		return total_height;
	}

	public int getItemHeight(final ThreadItem item) {
		int height = 0;
		switch(getItemType(item)) {
			case ROW_TYPE_HEADER: height = ROW_HEIGHT_HEADER; break;
			case ROW_TYPE_HEADER_NONE: height = ROW_HEIGHT_HEADER_NONE; break;
			case ROW_TYPE_MESSAGE: height = ROW_HEIGHT_MESSAGE; break;
			case ROW_TYPE_BUNDLE: height = ROW_HEIGHT_MESSAGE; break;
			case ROW_TYPE_PREVIEW: height = ROW_HEIGHT_PREVIEW; break;
			case ROW_TYPE_VIEW:
				// Uses the hosted view's current height, which is 0 until that view has been laid
				// out.
				height = item.infoView != null ? item.infoView.getHeight():ROW_HEIGHT_MESSAGE;
				break;
		}
		return height;
	}

	/**
	 * Only plain message rows whose item enables swiping can swipe; bundles, headers and hosted
	 * views never do.
	 */
	public boolean isSwipeAllowed(int position) {
		if (position < 0 || position >= _data.size()) {
			return false;
		}
		final ThreadItem item = _data.get(position);
		return getItemType(item) == ROW_TYPE_MESSAGE && item.enableSwipe;
	}

	@Override
	public int getCount() {
		return _data.size();
	}

	@Override
	public ThreadItem getItem(int position) {
		if (position < 0 || position >= _data.size()) {
			return null;
		}
		return _data.get(position);
	}

	@Override
	public long getItemId(int position) {
		if (position < 0 || position >= _data.size()) {
			return 0;
		}
		// Item ids serve as row ids and hasStableIds returns true, so ids must stay unique and
		// fixed for an item while it is in the list.
		return _data.get(position).id;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}
	
	@Override
	public int getViewTypeCount() {
		// Six view types, 0 through 5, matching the row type constants so the list only hands
		// getView recycled rows of the same kind.
		return ROW_TYPE_VIEW + 1;
	}
	
	@Override
	public int getItemViewType(int position) {
		if (position < 0 || position >= _data.size()) {
			// An out-of-range position reports the header type; getView then returns a default
			// view for it because getItem yields null.
			return ROW_TYPE_HEADER;
		}
		return getItemType(_data.get(position));
	}
	
	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	@Override
	public boolean isEmpty() {
		return _data.isEmpty();
	}

	/**
	 * Only ROW_TYPE_HEADER rows pin; empty headers do not.
	 */
	@Override
	public boolean isItemViewTypePinned(int viewType) {
		return viewType == ROW_TYPE_HEADER;
	}
	
	/**
	 * Cached child views and listeners of one inflated row, stored as the row's tag; type never
	 * changes, while itemPosition and textSize are updated on every bind.
	 */
	private static class ViewHolder {
		/**
		 * Text-size stamp; a new holder starts at 0, which differs from any non-zero setting, so
		 * its first bind applies sizes and colours.
		 */
		public int textSize;
		public int type;
		public int itemPosition;
		public TextView tvName, tvTime, tvSubject, tvDesc, tvUnseenBadge, tvShortcut,
			tvAction1txt, tvAction2txt, tvAction3txt;
		public ImageView ivImage, ivAccountColor, ivAction1img, ivAction2img, ivAction3img;
		public View rowAction1, rowAction2, rowAction3;
		public View vFront, vBack, vBackCover;
		
		// click listeners for row actions (delete/archive buttons) and row (bundle)
		public ClickListener clickListener1;
		public ClickListener clickListener2;
		public ClickListener clickListener3;
		public ClickListener shortcutListener;
		public LongClickHandler longClickListener;
		
		// dims the front view while it is touched
		public TouchHandler touchListener;
		
		/**
		 * Serves both the section-header toggle, using the bindId form of set, and the swipe
		 * buttons and shortcut chip, using the ButtonTag form. With no tag it fires "click",
		 * otherwise "action".
		 */
		private static class ClickListener implements View.OnClickListener {
			private String _bindId;
			private ThreadItem _item;
			private int _pos;
			private final ThreadListProxy _proxy;
			private ButtonTag _tags;
			private View _vx, _vy;
			private long _clickTime;
			public ClickListener(final ThreadListProxy proxy) {
				_clickTime = 0;
				_proxy = proxy;
			}
			/**
			 * Leaves any earlier ButtonTag in place; header listeners are only ever set through
			 * this form, so their tag stays null.
			 */
			public void set(String bindId, final ThreadItem item, final int pos) {
				_bindId = bindId;
				_item = item;
				_pos = pos;
			}
			/**
			 * vx supplies the x position and width of the reported rectangle, vy the y position
			 * and height.
			 */
			public void set(final ThreadItem item, final int pos, ButtonTag tags, View vx, View vy) {
				_item = item;
				_pos = pos;
				_tags = tags;
				_vx = vx; _vy = vy;
			}
			@Override
			public void onClick(View v) {
				// The time is stored even for a dropped click, so taps every 500 ms keep being
				// dropped after the first; the first click after creation passes, since the stored
				// time starts at 0.
				long now = System.currentTimeMillis();
				long lastClick = _clickTime;
				_clickTime = now;
				if (now - lastClick < PREVENT_DOUBLE_CLICK_MS) {
					return;
				}
				final KrollDict data = new KrollDict(8);
				data.put("position", _pos);
				data.put("data", _item.data);
				if (_tags == null) {
					data.put("bindId", _bindId);
					_proxy.fireEvent("click", data);
				} else {
					data.put("bindId", _tags.bindId);
					data.put("action", _tags.action);
					data.put("actionType", _tags.actionType);
					data.put("rect", getRectangle());
					_proxy.fireEvent("action", data);
				}
			}
			/**
			 * Rectangle of the clicked action in list coordinates: x from the action view, y from
			 * the row, each minus the list view's window position. If fetching the native list
			 * view throws, it returns an all-zero rectangle.
			 */
			public KrollDict getRectangle() {
				KrollDict rect = new KrollDict();
				View nativeLV = null;
				try {
					nativeLV = _proxy.peekView().getNativeView();
				} catch (Throwable e) {
					rect.put("x", 0);
					rect.put("y", 0);
					rect.put("width", 0);
					rect.put("height", 0);
					return rect;
				}
				int actionLocation[] = new int[2], rowLocation[] = new int[2];
				_vx.getLocationInWindow(actionLocation);
				_vy.getLocationInWindow(rowLocation);
				// take x from the action view and y from the row
				actionLocation[1] = rowLocation[1];
				int listLocation[] = new int[2];
				nativeLV.getLocationInWindow(listLocation);
				// subtract the list position and return
				final int width = _vx.getWidth();
				final int height = _vy.getHeight();
				rect.put("x", actionLocation[0] - listLocation[0]);
				rect.put("y", actionLocation[1] - listLocation[1]);
				rect.put("width", width);
				rect.put("height", height);
				return rect;
			}
		}
		/**
		 * Dims the row's front view while a finger is down and restores the background on release
		 * or cancel; it never consumes the event, so clicks and swipes still reach the row.
		 */
		private class TouchHandler implements View.OnTouchListener {
			private ThreadItem _item;
			private final ThreadListProxy _proxy;
			private final ThreadAdapter _adapter;
			public TouchHandler(final ThreadListProxy proxy, final ThreadAdapter adapter) {
				_adapter = adapter;
				_proxy = proxy;
			}
			public void set(final ThreadItem item, final int pos) {
				_item = item;
			}
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Selected rows keep their selection colour, and a row whose swipe is open is not
				// dimmed.
				if (_item.isSelected)
					return false;

				if (_proxy.getListView().isOpen(vFront))
					return false;
				switch (event.getActionMasked()) {
					case MotionEvent.ACTION_DOWN:
						vFront.setBackgroundColor(_adapter._colorBackgroundDim);
						break;
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_UP:
						vFront.setBackgroundColor(_adapter._colorBackground);
						break;
				}
				return false;
			}
		}
		// listener for onClick/LongPress
		private static class LongClickHandler implements View.OnTouchListener, View.OnClickListener, View.OnLongClickListener {
			private String _bindId;
			private ThreadItem _item;
			private int _pos;
			private final ThreadListProxy _proxy;
			private final ThreadAdapter _adapter;
			private long _clickTime, _longClickTime;
			private float _downX = 0, _clickDelta = 0; 
			private View _hadLongClick = null;
			public LongClickHandler(final ThreadListProxy proxy, final ThreadAdapter adapter) {
				_adapter = adapter;
				_clickTime = _longClickTime = 0;
				_proxy = proxy;
			}
			public void set(String bindId, final ThreadItem item, final int pos) {
				_bindId = bindId;
				_item = item;
				_pos = pos;
			}
			@Override
			public boolean onTouch(View vx, MotionEvent event) {
				switch (event.getActionMasked()) {
					case MotionEvent.ACTION_MOVE:
						// Horizontal distance from the press point; onClick and onLongClick ignore
						// the gesture once it exceeds ThreadList.DELTA_FOR_CLICK.
						_clickDelta = Math.abs(event.getX() - _downX);
						break;
					case MotionEvent.ACTION_DOWN:
						_downX = event.getX();
						_clickDelta = 0;
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						// Release or cancel also clears the long-press marker and time.
						_clickDelta = Math.abs(event.getX() - _downX);
						_downX = 0;
						_hadLongClick = null;
						_longClickTime = 0;
						break;
				}
				return false;
			}
			@Override
			public void onClick(View vx) {
				// a long click followed by a short click on the same view is ignored
				if (vx.equals(_hadLongClick) && System.currentTimeMillis() - _longClickTime < 200) {
					_hadLongClick = null;
					_longClickTime = 0;
					return;	// reset longClickTime for the sequence longClick-shortclick
				}
				_hadLongClick = null;
				_longClickTime = 0; // reset longClickTime to let view do it's work

				// A finger that travelled too far sideways dragged rather than tapped, so no click
				// is reported.
				if (_clickDelta > ThreadList.DELTA_FOR_CLICK) {
					return;
				}
				final long now = System.currentTimeMillis();
				final long lastClick = _clickTime;
				_clickTime = now;
				if (now - lastClick < PREVENT_DOUBLE_CLICK_MS) {
					return;
				}
				final KrollDict data = new KrollDict();
				data.put("position", _pos);
				data.put("data", _item.data);
				data.put("bindId", _bindId);
				_proxy.fireEvent("click", data);
			}
			@Override
			public boolean onLongClick(View vx) {
				// Returns false in every case, so the view does not treat the long press as
				// consumed.
				if (_clickDelta > ThreadList.DELTA_FOR_CLICK) {
					return false;
				}
				_hadLongClick = vx;
				_longClickTime = System.currentTimeMillis();
				// Compares the press x with the avatar's right edge; a press on the avatar itself
				// records the long press but starts no animation.
				int margin = _adapter.getImageMargin();
				if (_downX > margin) {
					// only a long press right of the image triggers the flip animation
					final KrollDict data = new KrollDict(8);
					data.put("position", _pos);
					data.put("data", _item.data);
					data.put("bindId", _bindId);
					data.put("type", "longpress");
					data.put("markAsRead", true);
					_proxy.getListView().flipAnimate(_pos, data);
				}
				return false;
			}
		}
	};
	
	/**
	 * Fallback row for a missing item or a failed inflate: it reuses the given view, otherwise
	 * inflates the empty-header layout, and as a last resort builds a 1-pixel-high layout.
	 */
	private View getDefaultView(View convertView, ViewGroup parent) {
		if (convertView != null) {
			return convertView;
		}
		try {
			return _s_inflater.inflate(ID_LAYOUT_HEADER_NONE, parent, false);
		} catch(android.view.InflateException e) {
		}
		RelativeLayout ret = new RelativeLayout(_proxy.getActivity());
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 1);
		ret.setLayoutParams(params);
		ret.setBackgroundColor(android.R.color.transparent);
		return ret;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The recycler listener is installed lazily because it is set on the proxy's list view,
		// reached only once rows are requested.
		if (_recyclerListener == null) {
			_recyclerListener = new AbsListView.RecyclerListener() {
				@Override
				public void onMovedToScrapHeap(View scrapview) {
					final ViewHolder holder = (ViewHolder)scrapview.getTag();
					if (holder == null) {
						return;
					}
					// Hosted views were added to the front container during binding and recorded
					// as vBack; detaching them lets the same view be attached to another row
					// later.
					if (holder.type == ROW_TYPE_VIEW) {
						((LinearLayout)holder.vFront).removeView(holder.vBack);
					}

					// a recycled view must reset item.view
					if (holder.itemPosition >= 0 && holder.itemPosition < _data.size()) {
						_data.get(holder.itemPosition).view = null;
					}
				
					if (holder.ivImage != null) {
						ImageViewTag tag = (ImageViewTag)holder.ivImage.getTag();
						// sometimes we recycle views that are already reused
						if (tag == null || tag.imageAware == null) {
							Logger.DbgPic("ThreadAdapter: don't recycle item: " + holder.itemPosition);
						} else {
							Logger.DbgPic("ThreadAdapter: recycle item: " + holder.itemPosition);
							_imageLoader.cancelDisplayTask(tag.imageAware);
							holder.ivImage.setTag(null);
							holder.ivImage.setImageDrawable(_isDarkTheme ? _picturePlaceholderDark:_picturePlaceholderLight);
						}
					}
				}
			};
			_proxy.getListView().setRecyclerListener(_recyclerListener);
		}
		final ViewHolder holder;
		final ThreadItem item = getItem(position);
		if (item == null) {
			return getDefaultView(convertView, parent);
		}

		final int type = getItemType(item);
		// Set for every row bound, headers included, so the flag follows the last item drawn.
		_bIsDraftFolder = "delete".equals(item.template);
		if (convertView != null) {
			final ViewHolder convertHolder = (ViewHolder)convertView.getTag();
			// The list recycles by view type, so a mismatch means the item's type changed after
			// the list asked for it; the old view is dropped and a fresh one inflated.
			if (type != convertHolder.type) {
				String header = item.isSectionHeader ? ", section header":"";
				header += item.name!= null ? (", name: \"" + item.name + "\""):"";
				header += item.subject!= null ? (", subject: \"" + item.subject+ "\""):"";
				Logger.err("ThreadAdapter: strange type change detected at position: " + position + ", type " + typeString(type)
					+ ", holder type: " + convertHolder.type + header);
				convertView = null;
			}
		}
		
		if (convertView == null) {
			int layout;
			switch(type) {
				case ROW_TYPE_HEADER:	layout = ID_LAYOUT_HEADER; break;
				case ROW_TYPE_MESSAGE:	layout = ID_LAYOUT_MESSAGE; break;
				case ROW_TYPE_BUNDLE:	layout = ID_LAYOUT_BUNDLE; break;
				// Hosted-view rows start from the preview layout, whose front container receives
				// the item's view at bind time.
				case ROW_TYPE_VIEW:		layout = ID_LAYOUT_PREVIEW; break;	// we don't know the height yet
				default:				layout = ID_LAYOUT_HEADER_NONE; break;
			}
			try {
				convertView = _s_inflater.inflate(layout, parent, false);
			} catch (android.view.InflateException e) {
				Logger.err("ThreadAdapter: failed to inflate item: " + position + ", type: " + typeString(type) + " - " + e.getMessage(), e);
				return getDefaultView(convertView, parent);
			}
			holder = new ViewHolder();
			holder.type = type;
			if (type == ROW_TYPE_VIEW) {
				View front = convertView.findViewById(ID_VIEW_FRONT2);
				// A theme background of 0 falls back to black for dark themes and white otherwise.
				front.setBackgroundColor(_colorBackground == 0 ? (_isDarkTheme ? Color.BLACK:Color.WHITE):_colorBackground);
				holder.vFront = front;
			} else if (item.isSectionHeader) {
				final View front = convertView.findViewById(ID_VIEW_FRONT2);
				// A section colour equal to the list background becomes 0, fully transparent, so
				// the row shows the list behind it instead of drawing the same colour again.
				front.setBackgroundColor(_colorSectionBackground.equals(_colorBackground) ? 0:_colorSectionBackground);
				holder.vFront = front;
				if (type == ROW_TYPE_HEADER) {
					holder.tvSubject = (TextView)convertView.findViewById(ID_VIEW_SUBJECT);
					holder.tvSubject.setTextColor(_colorSectionText);
					if (_s_fontBold != null) {
						holder.tvSubject.setTypeface(_s_fontBold);
					}
					if (_textSizeSection != null) {
						holder.tvSubject.setTextSize(TypedValue.COMPLEX_UNIT_DIP, _textSizeSection);
					}
					final View sep = convertView.findViewById(ID_VIEW_SEPARATOR);
					sep.setBackgroundColor(_colorSectionSeparator.equals(_colorBackground) ? 0:_colorSectionSeparator);
					holder.rowAction1 = convertView.findViewById(ID_VIEW_ACTION1_BTN);
					holder.ivAction1img = (ImageView)convertView.findViewById(ID_VIEW_ACTION1_IMG);
					// click listener onClick
					holder.clickListener1 = new ViewHolder.ClickListener(_proxy);
				}
				convertView.setBackgroundColor(_colorBackground);
			} else {
				holder.ivImage = (ImageView)convertView.findViewById(ID_VIEW_IMAGE);
				holder.ivAccountColor = (ImageView)convertView.findViewById(ID_VIEW_ACCOUNT_COLOR);
				holder.tvName = (TextView)convertView.findViewById(ID_VIEW_NAME);
				holder.tvName.setMaxLines(1);
				holder.tvTime = (TextView)convertView.findViewById(ID_VIEW_TS);
				holder.tvSubject = (TextView)convertView.findViewById(ID_VIEW_SUBJECT);
				holder.tvDesc = (TextView)convertView.findViewById(ID_VIEW_DESC);
				holder.tvUnseenBadge = (TextView)convertView.findViewById(ID_VIEW_UNSEEN_BADGE);
				holder.rowAction1 = convertView.findViewById(ID_VIEW_ACTION1);
				holder.ivAction1img = (ImageView)convertView.findViewById(ID_VIEW_ACTION1_IMG);
				holder.tvAction1txt = (TextView)convertView.findViewById(ID_VIEW_ACTION1_TXT);
				holder.rowAction2 = convertView.findViewById(ID_VIEW_ACTION2);
				holder.ivAction2img = (ImageView)convertView.findViewById(ID_VIEW_ACTION2_IMG);
				holder.tvAction2txt = (TextView)convertView.findViewById(ID_VIEW_ACTION2_TXT);
				holder.rowAction3 = convertView.findViewById(ID_VIEW_ACTION3);
				holder.ivAction3img = (ImageView)convertView.findViewById(ID_VIEW_ACTION3_IMG);
				holder.tvAction3txt = (TextView)convertView.findViewById(ID_VIEW_ACTION3_TXT);
				holder.tvShortcut = (TextView)convertView.findViewById(ID_VIEW_THREAD_ACTION);

				// Fonts are set only when loaded; the action labels are checked for null because
				// some row layouts lack them.
				if (_s_fontNormal != null)  {
					holder.tvTime.setTypeface(_s_fontNormal);
					holder.tvSubject.setTypeface(_s_fontNormal);
					holder.tvDesc.setTypeface(_s_fontNormal);
					holder.tvShortcut.setTypeface(_s_fontNormal);
					if (holder.tvAction1txt != null)
						holder.tvAction1txt.setTypeface(_s_fontNormal);
					if (holder.tvAction2txt != null)
						holder.tvAction2txt.setTypeface(_s_fontNormal);
					if (holder.tvAction3txt != null)
						holder.tvAction3txt.setTypeface(_s_fontNormal);
				}
				if (_s_fontBold != null) {
					holder.tvName.setTypeface(_s_fontBold);
					holder.tvUnseenBadge.setTypeface(_s_fontBold);
				}
				
				// use the theme colors for this list
				final View vFront = convertView.findViewById(ID_VIEW_FRONT);
				if (vFront != null) {
					holder.vFront = vFront;
				}
				final View vFront2 = convertView.findViewById(ID_VIEW_FRONT2);
				if (vFront2 != null && holder.vFront == null) {
					holder.vFront = vFront2;
				}
				holder.vBack = convertView.findViewById(ID_VIEW_BACK);
				holder.vBackCover = convertView.findViewById(ID_VIEW_BACK_COVER);
				holder.tvName.setTextColor(_colorName);
				holder.tvTime.setTextColor(_colorLowText);
				holder.tvSubject.setTextColor(_colorName);
				holder.tvDesc.setTextColor(_colorText);
				// Layouts with swipe buttons get three button listeners and the dimming touch
				// handler. Layouts without them get the tap and long-press handler on the front
				// view, with haptic feedback turned off.
				if (holder.rowAction1 != null) {
					// swipe actions on backview
					// click on onAction1/2/3
					holder.clickListener1 = new ViewHolder.ClickListener(_proxy);
					holder.rowAction1.setOnClickListener(holder.clickListener1);
					holder.clickListener2 = new ViewHolder.ClickListener(_proxy);
					holder.rowAction2.setOnClickListener(holder.clickListener2);
					holder.clickListener3 = new ViewHolder.ClickListener(_proxy);
					holder.rowAction3.setOnClickListener(holder.clickListener3);
					holder.touchListener = holder.new TouchHandler(_proxy, ThreadAdapter.this);
					holder.vFront.setOnTouchListener(holder.touchListener);
				} else if (holder.vFront != null) {
					// click listeners on row (when no swipe backView exist)
					holder.longClickListener = new ViewHolder.LongClickHandler(_proxy, ThreadAdapter.this);
					holder.vFront.setOnTouchListener(holder.longClickListener);
					holder.vFront.setHapticFeedbackEnabled(false);
					holder.vFront.setOnClickListener(holder.longClickListener);
					holder.vFront.setOnLongClickListener(holder.longClickListener);
				}
				if (holder.tvShortcut != null) {
					holder.shortcutListener = new ViewHolder.ClickListener(_proxy);
				}
			}
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}

		// Applies sizes, fonts and colours again when the setting changed since this holder was
		// last stamped, including a negated repeat setting.
		if (holder.textSize != _textSizeSetting) {
			// check if font size or theme has changed
			handleTextSizeOrThemeSettingChange(holder, convertView);
		}
		holder.itemPosition = position;
		// we need the view of the item when it is recycled (by recyclerListener)
		item.view = convertView;

		if (type == ROW_TYPE_VIEW) {
			// A hosted view can belong to only one parent, so it is attached here or moved from a
			// previous parent before being shown.
			ViewParent vp = item.infoView.getParent();
			
			if (vp == null) {
				((LinearLayout)holder.vFront).addView(item.infoView);
			} else if (vp instanceof ViewGroup) {
				if (vp != holder.vFront) {
					Logger.warn("ThreadAdapter: info view at position " + position + " still has a parent view");
					((ViewGroup)vp).removeView(item.infoView);
					((LinearLayout)holder.vFront).addView(item.infoView);
				}
			} else {
				Logger.err("ThreadAdapter: info view at position " + position + " with a parent that is not ViewGroup: " + vp.getClass().getName());
				((LinearLayout)holder.vFront).addView(item.infoView);
			}
			// Recorded as vBack so the recycler listener can detach it from this row when the row
			// is scrapped.
			holder.vBack = item.infoView;
		} else if (item.isSectionHeader) {
			if (type == ROW_TYPE_HEADER) {
				// A holder without a subject view cannot show a header, so the row is returned
				// unbound.
				if (holder.tvSubject == null) {
					Logger.warn("ThreadAdapter: header view with uninitialized text view at position: " + position
						+ ", holder type: " + typeString(holder.type) + ", item type: " + typeString(type)
						+ ", subject: \"" + (item.subject != null ? item.subject:"@null@") + "\"");
					return convertView;
				}
				holder.tvSubject.setText(item.subject);
				if (_bEnableSelection) {
					holder.ivAction1img.setVisibility(View.VISIBLE);
					Drawable toggle = _isDarkTheme ? _checkmarkWhite:_checkmarkBlack;
					if (toggle != null)
						holder.ivAction1img.setImageDrawable(toggle);

					// The checkmark is drawn faint, at 40 percent opacity on dark themes and 20
					// percent on light ones.
					holder.ivAction1img.setAlpha(_isDarkTheme ? 0.4f : 0.2f);
					holder.clickListener1.set("section", item, position);
					holder.rowAction1.setOnClickListener(holder.clickListener1);
				} else {
					holder.ivAction1img.setVisibility(View.GONE);
					holder.rowAction1.setOnClickListener(null);
				}
			}
		} else {
			if (holder.tvName == null) {
				Logger.err("ThreadAdapter: item position: " + position + ", type: " + typeString(type) + ", name: \"" + item.name + "\", doesn't have tvName set");
			}
			// set view data from item data
			holder.vFront.setBackgroundColor(item.isHighlight? _colorHighlight:(item.isSelected ? _colorSelected:0));
			holder.tvName.setText(item.name);
			holder.tvTime.setText(item.time);
			
			// determine space to flag with badge
			final FrameLayout.LayoutParams paramsSubject = (FrameLayout.LayoutParams) holder.tvSubject.getLayoutParams();
			final FrameLayout.LayoutParams paramsDesc = (FrameLayout.LayoutParams) holder.tvDesc.getLayoutParams();
			// With a subject the description gets one line below it; without one, the description
			// takes two lines at the subject's place. At density 1 with defaults that is top 51
			// and height 19, or top 32 and height 38.
			if (item.subject != null) {
				holder.tvSubject.setVisibility(View.VISIBLE);
				holder.tvSubject.setText(item.subject);
				holder.tvDesc.setSingleLine(true);
				holder.tvDesc.setMaxLines(1);
				holder.tvDesc.setEllipsize(TextUtils.TruncateAt.END);
				holder.tvDesc.setText(item.desc);
				paramsDesc.topMargin = _iSubjectTop + _iSubjectLine;
				paramsDesc.height = _iSubjectLine;
			} else {
				holder.tvSubject.setVisibility(View.GONE);
				holder.tvSubject.setText("");
				holder.tvDesc.setSingleLine(false);
				holder.tvDesc.setMaxLines(2);
				holder.tvDesc.setEllipsize(TextUtils.TruncateAt.END);
				holder.tvDesc.setText(item.desc);
				paramsDesc.topMargin = _iSubjectTop;
				paramsDesc.height = _iSubjectLine * 2;
			}
			if (item.unseen != null) {
				holder.tvUnseenBadge.setVisibility(View.VISIBLE);
				holder.tvUnseenBadge.setText(item.unseen);
				// Badge drawables are shared per colour through the cache, and getBadge is called
				// only on a miss.
				GradientDrawable badge = _colorMap.get(item.unseenColor);
				if (badge == null) {
					badge = getBadge(null, item.unseenColor);
				}
				holder.tvUnseenBadge.setBackground(badge);
				// Leaves room for the badge on the right: theme margin plus badge size plus DP4,
				// for example 16 + 16 + 4 = 36 px at density 1 with a 16 px margin.
				paramsSubject.rightMargin = _themeMargin + _iBadge + DP4;
				paramsDesc.rightMargin = _themeMargin + _iBadge + DP4;
			} else {
				holder.tvUnseenBadge.setVisibility(View.GONE);
				paramsSubject.rightMargin = _themeMargin;
				paramsDesc.rightMargin = _themeMargin;
			}
			if (item.shortcut != null) {
				holder.tvShortcut.setVisibility(View.VISIBLE);
				// The shortcut string must split on '|' into exactly three parts: label,
				// background colour and text colour, the colours in a form Color.parseColor
				// accepts; any other count hides the chip.
				String[] splitStr = item.shortcut.split("\\|");
				if (splitStr.length != 3) {
					Logger.err("ThreadAdapter: illegal text - doesn't have 3 parts: " + item.shortcut + ", parts" + splitStr.length);
					holder.tvShortcut.setVisibility(View.GONE);
					holder.tvShortcut.setOnClickListener(null);
				} else {
					holder.tvShortcut.setText(splitStr[0]);
					holder.tvShortcut.setBackgroundColor(Color.parseColor(splitStr[1]));
					holder.tvShortcut.setTextColor(Color.parseColor(splitStr[2]));
					// Tapping the chip fires an "action" event with action "attachment",
					// actionType "event" and bindId "shortcut", measured from the chip and the
					// row.
					ButtonTag tags = new ButtonTag("attachment", "event", "shortcut");
					holder.shortcutListener.set(item, position, tags, holder.tvShortcut, convertView);
					holder.tvShortcut.setOnClickListener(holder.shortcutListener);
					FrameLayout.LayoutParams paramsShortcut = (FrameLayout.LayoutParams) holder.tvShortcut.getLayoutParams();
					// The chip follows the description's vertical place, so it moves with the
					// one-line or two-line layout chosen above.
					paramsShortcut.topMargin = paramsDesc.topMargin;
					paramsShortcut.height = paramsDesc.height;
					holder.tvShortcut.setLayoutParams(paramsShortcut);
				}
			} else {
				holder.tvShortcut.setVisibility(View.GONE);
				holder.tvShortcut.setOnClickListener(null);
			}
						
			holder.tvSubject.setLayoutParams(paramsSubject);
			holder.tvDesc.setLayoutParams(paramsDesc);
			
			// if sender color coding is active
			final FrameLayout.LayoutParams paramsName = (FrameLayout.LayoutParams) holder.tvName.getLayoutParams();
			if (item.colorCoding != null) {
				// The colour bar sits left of the name, so the name moves right by DP2 + DP5 +
				// DP5, which is 12 px at density 1; without colour coding the bar stays invisible
				// but keeps its space in the layout.
				paramsName.leftMargin = _themeMargin * 2 + _iPicture + DP2 + DP5 + DP5;

				final GradientDrawable drawable = new GradientDrawable();
				drawable.setCornerRadius(DP2);
				drawable.setColor(item.colorCoding);
				holder.ivAccountColor.setImageDrawable(drawable);
				holder.ivAccountColor.setVisibility(View.VISIBLE);
			} else {
				paramsName.leftMargin = _themeMargin * 2 + _iPicture;
				holder.ivAccountColor.setVisibility(View.INVISIBLE);
			}
			holder.tvName.setLayoutParams(paramsName);
			
			if (item.image == null) {
				Logger.DbgPic("ThreadAdapter: no image, set placeholder: " + position);
				holder.ivImage.setImageDrawable(_isDarkTheme ? _picturePlaceholderDark:_picturePlaceholderLight);
				holder.ivImage.setTag(null);
			} else {
				try {
					ImageViewTag tag = (ImageViewTag)holder.ivImage.getTag();
					// The same URL already on this view means the picture is shown or loading, so
					// no new load starts.
					if (tag != null && item.image.equals(tag.url)) {
						Logger.DbgPic("ThreadAdapter: don't load image at: " + position + ", image: " + item.image + ", current: " + (tag != null ? tag.url:"-null-"));
					} else {
						holder.ivImage.setImageDrawable(_isDarkTheme ? _picturePlaceholderDark:_picturePlaceholderLight);
						Logger.DbgPic("ThreadAdapter: load image, set: " + position + ", url: " + item.image);
						// The tag is set before the load starts so a callback arriving at once
						// already finds the URL; the load handle is stored into the same tag when
						// loadImage returns.
						tag = new ImageViewTag(item.image, null);
						holder.ivImage.setTag(tag);
						tag.imageAware = _imageLoader.loadImage(item.image, holder.ivImage.hashCode(), new ImageSize(holder.ivImage.getLayoutParams().width, holder.ivImage.getLayoutParams().height), _options,
							new SimpleImageLoadingListener() {
								@Override
								public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
									final ImageViewTag tag = (ImageViewTag)holder.ivImage.getTag();
									// The view may have been rebound to another item while
									// loading, so the bitmap is shown only if the tag still names
									// this item's URL.
									if (tag != null && tag.url.equals(item.image)) {
										Logger.DbgPic("ThreadAdapter: load complete, set image: " + position);
										holder.ivImage.setImageBitmap(loadedImage);
									} else {
										Logger.DbgPic("ThreadAdapter: load complete: " + position + ", but with other url: " + (tag != null ? tag.url:"-null-"));
									}
								}
								@Override
								public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
									final ImageViewTag tag = (ImageViewTag)holder.ivImage.getTag();
									if (tag != null && tag.url.equals(item.image)) {
										Logger.warn("ThreadAdapter: load image failed - reason: " + failReason.getType() + " - " + imageUri);
										// Clearing the tag on failure lets the next bind of the
										// same URL try again.
										holder.ivImage.setTag(null);
										holder.ivImage.setImageDrawable(_isDarkTheme ? _picturePlaceholderDark:_picturePlaceholderLight);
									} else {
										Logger.DbgPic("ThreadAdapter: load failed, but with other url: " + position);
									}
								}
							}
						);
						holder.ivImage.setTag(tag);
					}
				} catch (Throwable e) {
					Logger.err("ThreadAdapter: failed to load image: " + e.getMessage(), e);
					holder.ivImage.setTag(null);
				}
			}
			
			// Swipe rows start closed with the back view hidden, and their buttons are refilled
			// for this item on every bind.
			if (holder.rowAction1 != null) {
				holder.vBack.setVisibility(View.GONE);
				Actions actions = getActions(0, item, 
					"deleteAchive".equals(TiApplication.getInstance().getAppProperties().getString("threads.swipe.action", "archiveDelete")) ? 1:0);
				holder.rowAction1.setTag(actions.tags[0]);
				holder.rowAction2.setTag(actions.tags[1]);
				holder.rowAction3.setTag(actions.tags[2]);
				// A draft-style row shows only its first button, so the cover behind it takes that
				// button's colour instead of the third one's.
				if (_bIsDraftFolder) {
					holder.rowAction2.setVisibility(View.GONE);
					holder.rowAction3.setVisibility(View.GONE);
					holder.vBackCover.setBackgroundColor(actions.color[0]);
				} else {
					holder.rowAction2.setVisibility(View.VISIBLE);
					holder.rowAction3.setVisibility(View.VISIBLE);
					holder.vBackCover.setBackgroundColor(actions.color[2]);
				}
				holder.tvAction1txt.setText(actions.texts[0]);
				holder.tvAction2txt.setText(actions.texts[1]);
				holder.tvAction3txt.setText(actions.texts[2]);

				holder.rowAction1.setBackgroundColor(actions.color[0]);
				holder.rowAction2.setBackgroundColor(actions.color[1]);
				holder.rowAction3.setBackgroundColor(actions.color[2]);

				// A null icon clears the image; an asset that fails to load leaves the previous
				// icon in place.
				setImageAsset(holder.ivAction1img, actions.icons[0]);
				setImageAsset(holder.ivAction2img, actions.icons[1]);
				setImageAsset(holder.ivAction3img, actions.icons[2]);
				
				// clicklistener must know on which view the click happend, so must be set each time
				holder.clickListener1.set(item, position, (ButtonTag)holder.rowAction1.getTag(), holder.ivAction1img, convertView);
				holder.clickListener2.set(item, position, (ButtonTag)holder.rowAction2.getTag(), holder.ivAction2img, convertView);
				holder.clickListener3.set(item, position, (ButtonTag)holder.rowAction3.getTag(), holder.ivAction3img, convertView);
				holder.touchListener.set(item, position);
			} else {
				// Rows without swipe buttons report taps with bindId "bundle".
				if (holder.vFront != null) {
					// long click on row
					holder.longClickListener.set("bundle", item, position);
				}
			}
		}
		
		return convertView;
	}

	/**
	 * A tap on a section header row does what a tap on its toggle does: the "click" event with
	 * bindId "section", while selection is enabled.
	 */
	public void performClickOnSectionHeader(View view, int position, long id) {
		final Object tag = view != null ? view.getTag() : null;
		// Only a header row's holder is acted on; the toggle's listener is attached only while
		// selection is enabled, so otherwise the click fires no event.
		if (tag instanceof ViewHolder && ((ViewHolder)tag).type == ROW_TYPE_HEADER) {
			((ViewHolder)tag).rowAction1.performClick();
		}
	}

	// on LongPress we need to know the distance from the left (right edge of the image)
	public int getImageMargin() {
		// Returns the first positive right edge among avatars of rows that are currently bound,
		// scanning items in list order, and remembers it; with none bound it returns the cached
		// value.
		int margin = _imageMargin;

		for (final ThreadItem item : _data) {
			if (item.view == null) {
				continue;
			}
			final ViewHolder holder = (ViewHolder)item.view.getTag();
			if (holder == null || holder.ivImage == null) {
				continue;
			}
			margin = holder.ivImage.getRight();
			if (margin > 0) {
				break;
			}
		}
		_imageMargin = margin;
		return margin;
	}

	/**
	 * Stamps the holder first so the work runs once per setting change. Hosted-view and header
	 * rows only get colours, fonts and section size. Message and bundle rows also get fonts,
	 * colours and a full geometry pass built from the setTextSizeSetting values.
	 */
	private void handleTextSizeOrThemeSettingChange(final ViewHolder holder, final View convertView) {
		holder.textSize = _textSizeSetting;
		if (holder.type == ROW_TYPE_VIEW) {
			holder.vFront.setBackgroundColor(_colorBackground == 0 ? (_isDarkTheme ? Color.BLACK:Color.WHITE):_colorBackground);
			return;
		}
		if (holder.type == ROW_TYPE_HEADER_NONE || holder.type == ROW_TYPE_HEADER) {
			holder.vFront.setBackgroundColor(_colorSectionBackground.equals(_colorBackground) ? 0:_colorSectionBackground);
			if (holder.type == ROW_TYPE_HEADER) {
				holder.tvSubject.setTextColor(_colorSectionText);
				if (_s_fontBold != null) {
					holder.tvSubject.setTypeface(_s_fontBold);
				}
				if (_textSizeSection != null) {
					holder.tvSubject.setTextSize(TypedValue.COMPLEX_UNIT_DIP, _textSizeSection);
				}
				final View sep = convertView.findViewById(ID_VIEW_SEPARATOR);
				sep.setBackgroundColor(_colorSectionSeparator.equals(_colorBackground) ? 0:_colorSectionSeparator);
			}
			convertView.setBackgroundColor(_colorBackground);
			return;
		}

		if (_s_fontNormal != null)  {
			if (holder.tvTime != null)
				holder.tvTime.setTypeface(_s_fontNormal);
			if (holder.tvSubject != null)
				holder.tvSubject.setTypeface(_s_fontNormal);
			if (holder.tvDesc != null)
				holder.tvDesc.setTypeface(_s_fontNormal);
			if (holder.tvShortcut != null)
				holder.tvShortcut.setTypeface(_s_fontNormal);
			if (holder.tvAction1txt != null)
				holder.tvAction1txt.setTypeface(_s_fontNormal);
			if (holder.tvAction2txt != null)
				holder.tvAction2txt.setTypeface(_s_fontNormal);
			if (holder.tvAction3txt != null)
				holder.tvAction3txt.setTypeface(_s_fontNormal);
		}
		if (_s_fontBold != null) {
			if (holder.tvName != null)
				holder.tvName.setTypeface(_s_fontBold);
			if (holder.tvUnseenBadge != null)
				holder.tvUnseenBadge.setTypeface(_s_fontBold);
		}
		
		// use the theme colors for this list
		if (holder.vFront != null) {
			holder.vFront.setBackgroundColor(_colorBackground);
		}
		if (holder.tvName != null)
			holder.tvName.setTextColor(_colorName);
		if (holder.tvTime != null)
			holder.tvTime.setTextColor(_colorLowText);
		if (holder.tvSubject != null)
			holder.tvSubject.setTextColor(_colorName);
		if (holder.tvDesc != null)
			holder.tvDesc.setTextColor(_colorText);
		if (holder.type == ROW_TYPE_MESSAGE || holder.type == ROW_TYPE_BUNDLE) {
			ViewGroup.LayoutParams params = convertView.getLayoutParams();
			// Row height follows the text-size setting, 82 dp by default.
			params.height = ROW_HEIGHT_MESSAGE;
			convertView.setLayoutParams(params);
			if (holder.ivImage != null) {
				FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)holder.ivImage.getLayoutParams();
				lp.leftMargin = _themeMargin;
				lp.topMargin = _iPictureTop;
				lp.width = lp.height = _iPicture;
				holder.ivImage.setLayoutParams(lp);
			}
			if (holder.tvUnseenBadge != null) {
				FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)holder.tvUnseenBadge.getLayoutParams();
				lp.width = lp.height = _iBadge;
				lp.rightMargin = _themeMargin;
				lp.topMargin = _iBadgeTop;
				holder.tvUnseenBadge.setTextSize(TypedValue.COMPLEX_UNIT_DIP, _iBadgeText);
				holder.tvUnseenBadge.setLayoutParams(lp);
			}
			if (holder.ivAccountColor != null) {
				FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)holder.ivAccountColor.getLayoutParams();
				// The colour bar is DP4 wide, right of the picture, with its top at name top + DP4
				// + DP1 and its height at name line - 2 × DP4; at density 1 with defaults that is
				// top 15 and height 13.
				lp.leftMargin = _themeMargin * 2 + _iPicture;
				lp.topMargin = _iNameTop + DP4 + DP1;
				lp.height = _iNameLine - DP4 - DP4;
				lp.width =  DP4;
				holder.ivAccountColor.setLayoutParams(lp);
			}
			if (holder.tvName != null) {
				FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)holder.tvName.getLayoutParams();
				lp.leftMargin = _themeMargin * 2 + _iPicture + DP2 + DP5 + DP5;
				lp.topMargin = _iNameTop;
				lp.height = _iNameLine;
				// The name stops short of the time column, whose width comes from tsWidth, 60 dp
				// by default.
				lp.rightMargin = _themeMargin + _iTsWidth;
				holder.tvName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, _iNameText);
				holder.tvName.setLayoutParams(lp);
			}
			if (holder.tvTime != null) {
				FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)holder.tvTime.getLayoutParams();
				lp.rightMargin = _themeMargin;
				lp.height = _iTsHeight;
				// The time sits right above the subject line; at density 1 with defaults that is
				// 32 - 16 = 16.
				lp.topMargin = _iSubjectTop - _iTsHeight;
				lp.width = _iTsWidth;
				holder.tvTime.setTextSize(TypedValue.COMPLEX_UNIT_DIP, _iTsText);
				holder.tvTime.setLayoutParams(lp);
			}
			if (holder.tvSubject != null) {
				FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)holder.tvSubject.getLayoutParams();
				// DP1 - 1 is 0 at density 1 and 1 at density 2, so the text column starts at twice
				// the theme margin plus the picture width, nudged only on denser screens.
				lp.leftMargin = _themeMargin * 2 + _iPicture + DP1 - 1;
				lp.topMargin = _iSubjectTop;
				lp.height = _iSubjectLine;
				lp.rightMargin = _themeMargin + _iBadge + DP4;
				holder.tvSubject.setTextSize(TypedValue.COMPLEX_UNIT_DIP, _iSubjectText);
				holder.tvSubject.setLayoutParams(lp);
			}
			if (holder.tvDesc != null) {
				FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)holder.tvDesc.getLayoutParams();
				lp.leftMargin = _themeMargin * 2 + _iPicture + DP1 - 1;
				lp.topMargin = _iSubjectTop + _iSubjectLine;
				lp.height = _iSubjectLine;
				lp.rightMargin = _themeMargin + _iBadge + DP4;
				holder.tvDesc.setTextSize(TypedValue.COMPLEX_UNIT_DIP, _iSubjectText);
				holder.tvDesc.setLayoutParams(lp);
			}
			if (holder.tvShortcut != null) {
				FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)holder.tvShortcut.getLayoutParams();
				lp.leftMargin = _themeMargin * 2 + _iPicture + DP1 - 1;
				lp.topMargin = _iSubjectTop + _iSubjectLine;
				lp.height = _iSubjectLine;
				lp.rightMargin = 0;
				holder.tvShortcut.setTextSize(TypedValue.COMPLEX_UNIT_DIP, _iSubjectText);
				holder.tvShortcut.setLayoutParams(lp);
			}
		}
    }

	/**
	 * Returns false only when a non-null asset cannot be loaded; the view then keeps its image.
	 */
	private boolean setImageAsset(ImageView view, String asset) {
		if (asset == null) {
			view.setImageResource(android.R.color.transparent);
			return true;
		}

		Drawable drawable = getDrawableAsset(asset);
		if (drawable == null) {
			return false;
		}
		view.setImageDrawable(drawable);
		return true;	
	}
		
	/**
	 * Loads a drawable from the app's asset folder "Resources" plus the path; only paths under
	 * "/res/" are accepted, and it returns null on any failure.
	 */
	private Drawable getDrawableAsset(final String asset) {
		Drawable drawable = null;
		InputStream is = null;
		if (asset != null && asset.startsWith("/res/")) {
			try {
				Context context = TiApplication.getInstance();
				is = context.getAssets().open("Resources" + asset);
				drawable = Drawable.createFromStream(is, null);
			} catch (OutOfMemoryError e) {
				TiApplication.freeMemory(true);
				try {
					if (is == null) {
						Context context = TiApplication.getInstance();
						is = context.getAssets().open("Resources" + asset);
					}
					drawable = Drawable.createFromStream(is, null);
				} catch (Throwable ex) {
					Logger.err("ThreadAdapter: getDrawableAsset failed to load asset " + asset + " - " + ex.getMessage(), ex);
				}
			} catch (Throwable e) {
				Logger.err("ThreadAdapter: getDrawableAsset failed to load asset " + asset + " - " + e.getMessage(), e);
			} finally {
				// Runs on every path of the try, so a stream is closed whether decoding succeeded
				// or failed.
				closeQuietly(is);
			}
		} else {
			Logger.err("ThreadAdapter: getDrawableAsset can only load assets from /res - " + asset);
		}
		return drawable;
	}

	private static void closeQuietly(InputStream is) {
		if (is == null) {
			return;
		}
		try {
			is.close();
		} catch (Throwable e) {
		}
	}
	
	/**
	 * Labels for log messages; hosted-view rows have no case and show as their number, 5.
	 */
	private String typeString(int type) {
		switch (type) {
			case ROW_TYPE_HEADER_NONE:
				return "empty header";
			case ROW_TYPE_HEADER:
				return "header";
			case ROW_TYPE_MESSAGE:
				return "message";
			case ROW_TYPE_PREVIEW:
				return "preview";
			case ROW_TYPE_BUNDLE:
				return "bundle";
		}
		return String.valueOf(type);
	}

	/**
	 * Identity of a swipe or shortcut button, copied into the "action" event as action, actionType
	 * and bindId.
	 */
	static class ButtonTag {
		private ButtonTag(String action, String actionType, String bindId) {
			this.action = action;
			this.actionType = actionType;
			this.bindId = bindId;
		}
		String action;
		String actionType;
		String bindId;
	};

	/**
	 * Three parallel arrays, one entry per button slot, in the order the three swipe buttons
	 * appear.
	 */
	public static class Actions {
		public int[] color;
		public String[] texts;
		public String[] icons;
		public ButtonTag[] tags;
	}
	
	private static <T> void swap(T[] a, int x, int y) {
        T temp = a[x];
        a[x] = a[y];
        a[y] = temp;
    }

	/**
	 * Defaults are archive, trash and more. The "delete" template gives a single delete button;
	 * "unarchive-trash" and "toinbox-delete" replace the first slot, and the second slot too for
	 * the latter. With swipeAction 1, slots 0 and 1 swap colour, text, icon and tag. With the
	 * defaults that puts trash with tag swipeTrash first and archive with tag swipeArchive second.
	 * A null item after lookup keeps the defaults and leaves tags null.
	 */
	public Actions getActions(int position, ThreadItem item, int swipeAction) {
		Actions actions = new Actions();
		if (item == null) {
			item = getItem(position);
		}

		actions.color = new int[] { _colorArchive, _colorTrash, _colorMore };
		actions.texts = new String[] { _stringArchive, _stringTrash, _stringMore };
		actions.icons = new String[] { "/res/tint/ffffff/archive.bold.png", "/res/tint/ffffff/trash.png", "/res/tint/ffffff/hoptions.png" };
		String p1, p2;

		if (item == null) {
		} else if ("delete".equals(item.template)) {
			// All three colours become the trash colour so any part of the back view that shows
			// stays uniform.
			actions.color[0] = actions.color[1] = actions.color[2] = _colorTrash;
			actions.texts[0] = _stringDeleteAction;
			actions.texts[1] = actions.texts[2] = "";
			actions.icons[0] = "/res/tint/ffffff/delete.forever.png";
			actions.icons[1] = actions.icons[2] = null;
			p1 = "swipeDelete";
			p2 = "";
			actions.tags = new ButtonTag[] {
				new ButtonTag("trash", null, p1),
				new ButtonTag("", null, p2),
				new ButtonTag("", null, p2),
			};
		} else {
			if ("unarchive-trash".equals(item.template)) {
				actions.color[0] = _colorUnarchive;
				actions.texts[0] = _stringUnarchive;
				actions.icons[0] = "/res/tint/ffffff/unarchive.png";
				p1 = "swipeUnArchive";
				p2 = "swipeTrash";
			} else if ("toinbox-delete".equals(item.template)) {
				actions.color[0] = _colorUnarchive;
				actions.texts[0] = _stringMoveInbox;
				actions.texts[1] = _stringDeleteAction;
				actions.icons[0] = "/res/tint/ffffff/inbox.png";
				actions.icons[1] = "/res/tint/ffffff/delete.forever.png";
				p1 = "swipeToInbox";
				p2 = "swipeDelete";
			} else {
				p1 = "swipeArchive";
				p2 = "swipeTrash";
			}
			actions.tags = new ButtonTag[] {
				new ButtonTag("archive", "incoming", p1),
				new ButtonTag("trash", null, p2),
				new ButtonTag("later", null, "swipeMore"),
			};
			// The "delete" branch is never swapped, because it has only one visible button.
			if (swipeAction == 1) {
				// delete - archive
				int color0 = actions.color[0];
				actions.color[0] = actions.color[1];
				actions.color[1] = color0;
				swap(actions.texts, 0, 1);
				swap(actions.icons, 0, 1);
				swap(actions.tags, 0, 1);
			}
		}
		return actions;
	}
}
