/*
 * Supplies a ViewPager with one page per ScrollerItem, showing a zoomable image, a web page, a
 * video or audio player, or a preview icon, chosen by the item's type code. instantiateItem takes
 * a pooled ViewHolder of the same type, or inflates that type's layout, then binds the item's
 * content and links the holder to the item through item.vh. destroyItem unlinks the holder, clears
 * its content and returns it to the pool. onPageSelected stops the previously current item and
 * starts the new one; media playback begins only there. Asynchronous loads and web callbacks
 * compare the view's tag with their own URL and drop stale results; release() nulls _items, which
 * makes them return early.
 */
package com.obnora.touchimageview2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.Objects;

import org.appcelerator.titanium.TiApplication;
import org.appcelerator.titanium.proxy.TiViewProxy;

public class ScrollerAdapter extends PagerAdapter {

	/**
	 * Caches the child views of one inflated page layout for a single type code; holders sit in
	 * _vhList while detached and are reused only for the same type. release() clears tags and the
	 * WebViewClient, drops the view references and resets type to 0, which is TYPE_NONE.
	 */
	public static class ViewHolder {
		public ViewGroup view;
		public int type;
		public ProgressBar spinner;
		public TextView title;
		public WebView web;
		public VideoView video;
		public TouchImageView image;
		public ImageView icon;
		public MediaController mediaController;

		public ViewHolder(int type) {
			this.type = type;
		}

		public void release() {
			if (web != null) {
				web.setTag(null);
				web.setWebViewClient(null);
				web = null;
			}
			if (image != null) {
				image.setTag(null);
				image = null;
			}
			if (icon != null) {
				icon.setTag(null);
				icon = null;
			}
			spinner = null;
			title = null;
			view = null;
			type = 0;
		}
	}

	private final TiViewProxy _proxy;
	/**
	 * Static, so every adapter instance shares these values, and each constructor overwrites them.
	 */
	private static LayoutInflater _s_inflater;
	private static int[] _s_itemTypeToLayoutId;
	private static int _s_screenW;

	private ArrayList<ScrollerItem> _items;
	/**
	 * Pool of detached holders; getViewHolder takes from it and releaseViewHolder adds to it, both
	 * synchronized on the list.
	 */
	private final ArrayList<ViewHolder> _vhList;
	private final ViewPager _viewPager;
	private final DisplayImageOptions _options;
	private boolean _showTitle = false;
	private WebViewClient _webEventListener;
	/**
	 * Position of the item treated as active for start/stop; -1 means none yet.
	 */
	private int _current = -1;

	/**
	 * Set as the tag of web and video views: the URL the view was bound to, checked before
	 * stopping or clearing, plus the spinner WebEventListener hides when loading ends.
	 */
	public static class MediaTag {
		public String url;
		public ProgressBar spinner;

		public MediaTag(String url, ProgressBar spinner) {
			this.url = url;
			this.spinner = spinner;
		}
	}

	/**
	 * Resolved by name in the constructor through getIdentifier, which yields 0 for a name it
	 * cannot find.
	 */
	private static int ID_VIEW_TOUCH = 0;
	private static int ID_VIEW_WEB = 0;
	private static int ID_VIEW_ICON = 0;
	private static int ID_VIEW_VIDEO = 0;
	private static int ID_VIEW_SPINNER = 0;
	private static int ID_VIEW_TITLE = 0;
	private static int ID_IMG_EMPTY = 0;
	private static int ID_IMG_PLAY = 0;

	public ScrollerAdapter(TiViewProxy proxy, Activity activity, ViewPager pager) {
		_proxy = proxy;
		_s_inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		_items = new ArrayList<ScrollerItem>();
		_vhList = new ArrayList<ViewHolder>();
		_viewPager = pager;
		_webEventListener = new WebEventListener(this);
		// Loader options shared by preview and full-size loads: memory and disk caching, EXIF
		// orientation applied, ARGB_8888 bitmaps.
		_options = new DisplayImageOptions.Builder()
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.considerExifParams(true)
			.bitmapConfig(Bitmap.Config.ARGB_8888)
			.build();
		_s_screenW = ScrollerView.getScreenWidth(activity);

		// load data array
		Resources res = activity.getResources();
		String pn;
		try {
			pn = activity.getPackageName();
		} catch (Throwable t) {
			// default package name
			pn = "com.obnora.app";
		}
		// Indexed by the item type code: 0 none, 1 image, 2 web, 3 video, matching the
		// ScrollerItem constants.
		int[] itemTypeToLayoutId =  {
				res.getIdentifier("scroller_none", "layout", pn),
				res.getIdentifier("scroller_image", "layout", pn),
				res.getIdentifier("scroller_web", "layout", pn),
				res.getIdentifier("scroller_video", "layout", pn)
		};

		// set the resource IDs
		ID_VIEW_TOUCH = res.getIdentifier("v_touch", "id", pn);
		ID_VIEW_WEB = res.getIdentifier("v_web", "id", pn);
		ID_VIEW_ICON = res.getIdentifier("v_icon", "id", pn);
		ID_VIEW_VIDEO = res.getIdentifier("v_video", "id", pn);
		ID_VIEW_SPINNER = res.getIdentifier("v_spinner", "id", pn);
		ID_VIEW_TITLE = res.getIdentifier("v_title", "id", pn);
		ID_IMG_EMPTY = res.getIdentifier("empty", "drawable", pn);
		ID_IMG_PLAY = res.getIdentifier("play_overlay", "drawable", pn);
		_s_itemTypeToLayoutId = itemTypeToLayoutId;
	}

	/**
	 * Releases every item, which also releases its linked holder, then nulls _items so getCount
	 * returns 0 and pending loader and web callbacks return without touching views.
	 */
	public void release() {
		Logger.dbg("ScrollerAdapter: release");
		for (ScrollerItem item : _items) {
			item.release();
		}
		_items.clear();
		_items = null;
		_vhList.clear();
		_webEventListener = null;
	}

	/**
	 * Replaces the list without calling notifyDataSetChanged.
	 */
	public void setData(ArrayList<ScrollerItem> items) {
		_items = items;
	}

	public void setShowTitle(boolean show) {
		_showTitle = show;
	}

	public ArrayList<ScrollerItem> getData() {
		return _items;
	}

	@Override
	public int getCount() {
		return (_items == null) ? 0 : _items.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the holder's root view, so an identity check matches a page to
		// its view.
		return (view == (ViewGroup) object);
	}

	public ScrollerItem getItem(int n) {
		if (_items == null || n < 0 || n >= _items.size()) return null;
		return _items.get(n);
	}

	/**
	 * Out-of-range or released positions report TYPE_NONE.
	 */
	public int getItemViewType(int n) {
		if (_items == null || n < 0 || n >= _items.size()) return ScrollerItem.TYPE_NONE;
		return _items.get(n).type;
	}

	// this is used to initialize pager to correct item, initialized items out of view are ignored
	public void setCurrent(int n) {
		_current = n;
	}

	/**
	 * A negative n is ignored; otherwise the old current item is stopped if its index is in range,
	 * and the new one is started only if n < size, leaving _current unchanged otherwise. Example:
	 * with _current 2, selecting 3 stops item 2, starts item 3 and sets _current to 3.
	 */
	public void onPageSelected(int n) {
		if (_items == null || n < 0) return;
		if (_current >= 0 && _current < _items.size()) {
			stop(_items.get(_current));
		}
		if (n < _items.size()) {
			start(_items.get(n));
			_current = n;
		}
	}

	/**
	 * Scans from the end, so the most recently released holder of the type is reused; with no
	 * match a fresh holder with null views is returned, which makes instantiateItem inflate.
	 */
	private ViewHolder getViewHolder(int type) {
		synchronized (_vhList) {
			for (int i = _vhList.size() - 1; i >= 0; i--) {
				ViewHolder vh = _vhList.get(i);
				if (vh.type == type) {
					Logger.dbg("ScrollerAdapter: getViewHolder - reuse vh for " + type);
					_vhList.remove(i);
					return vh;
				}
			}
			Logger.dbg("ScrollerAdapter: getViewHolder - create new vh for type " + type);
			return new ViewHolder(type);
		}
	}

	private void releaseViewHolder(ViewHolder vh) {
		synchronized (_vhList) {
			Logger.dbg("ScrollerAdapter: releaseViewHolder - release vh for type " + vh.type);
			_vhList.add(vh);
		}
	}

	/**
	 * Returns null when the position has no item or inflation fails; an item that already has a
	 * holder gets its existing view back without being added again.
	 */
	@Override
	public Object instantiateItem(final ViewGroup container, final int position) {

		ScrollerItem item = getItem(position);
		if (item == null) {
			Logger.err("ScrollerAdapter: instantiateItem - no item at position " + position);
			return null;
		}

		// reuse view if already initialized
		if (item.vh != null) {
			Logger.err("ScrollerAdapter: instantiateItem - item already instantiated at position " + position);
			return item.vh.view;
		}

		ViewHolder vh = getViewHolder(item.type);

		// fill the view with layout elements
		if (vh.view == null) {
			ViewGroup v;
			// inflate the layout view
			try {
				int res = _s_itemTypeToLayoutId[item.type];
				Logger.dbg("ScrollerAdapter: instantiateItem - inflate view type " + item.type + " at position " + position);
				// Not attached here; the view is added to the pager after binding.
				v = (ViewGroup) _s_inflater.inflate(res, container, false);
			} catch (InflateException e) {
				Logger.err("ScrollerAdapter: failed to inflate item type: " + item.type + " - " + e.getMessage(), e);
				return null;
			}

			if (v == null) {
				Logger.err("ScrollerAdapter: inflate view returned null: " + item.type);
				return null;
			}

			vh.view = v;
			vh.web = null;
			vh.image = null;
			vh.icon = null;

			switch (item.type) {
			case ScrollerItem.TYPE_IMAGE :
				vh.image = (TouchImageView) v.findViewById(ID_VIEW_TOUCH);
				// Zoom is limited to between 1x and 3x.
				vh.image.setMinZoom(1f);
				vh.image.setMaxZoom(3f);
				break;
			case ScrollerItem.TYPE_WEB :
				vh.web = (WebView) v.findViewById(ID_VIEW_WEB);
				// Scale 0 leaves the default scaling, so overview mode and the wide viewport below
				// decide how the page fits.
				vh.web.setInitialScale(0);
				vh.web.setHorizontalScrollBarEnabled(false);
				vh.web.setFocusable(true);
				vh.web.setClickable(true);
				final WebSettings ws = vh.web.getSettings();
				instantiateDeprecated(vh.web, ws);
				ws.setLoadWithOverviewMode(true);
				ws.setUseWideViewPort(true);
				ws.setSupportMultipleWindows(false);
				ws.setLoadsImagesAutomatically(true);
				ws.setJavaScriptEnabled(true);
				ws.setAllowFileAccess(false);
				ws.setAllowContentAccess(false);
				ws.setSupportZoom(true);
				ws.setBuiltInZoomControls(true);
				ws.setDisplayZoomControls(false);
				ws.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
				// Shared listener that hides the spinner and refreshes the pager when a page
				// finishes.
				vh.web.setWebViewClient(_webEventListener);
				break;
			case ScrollerItem.TYPE_VIDEO:
				vh.video = (VideoView) v.findViewById(ID_VIEW_VIDEO);
				vh.icon = (ImageView) v.findViewById(ID_VIEW_ICON);
				break;
			default:
				vh.icon = (ImageView) v.findViewById(ID_VIEW_ICON);
				// Square icon of half the screen width, e.g. 1080 px screen gives 540x540.
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(_s_screenW / 2, _s_screenW / 2);
				lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
				vh.icon.setLayoutParams(lp);
				break;
			}

			vh.spinner = (ProgressBar) v.findViewById(ID_VIEW_SPINNER);
			vh.title = (TextView) v.findViewById(ID_VIEW_TITLE);
		}

		// load appropriate element for item type
		switch (item.type) {
			case ScrollerItem.TYPE_IMAGE :
				// A reused view could otherwise keep the previous item's zoom.
				vh.image.setZoom(1f);
				Logger.dbg("ScrollerAdapter: instantiateItem - position: " + position + ", load image");
				setImageInView(item.url, item.preview, vh.image, vh.spinner, position);
				break;

			case ScrollerItem.TYPE_WEB :
				Logger.dbg("ScrollerAdapter: instantiateItem - position: " + position + ", load url");
				// info view + webview
				vh.spinner.setVisibility(View.VISIBLE);
				// Tagging before loading lets stop, destroyItem and WebEventListener check that
				// the view still shows this item.
				vh.web.setTag(new MediaTag(item.url, vh.spinner));
				vh.web.loadUrl(item.url);
				break;

			case ScrollerItem.TYPE_VIDEO:
				Logger.dbg("ScrollerAdapter: instantiateItem - position: " + position + ", load video/audio");
				vh.spinner.setVisibility(View.VISIBLE);
				vh.icon.setVisibility(View.VISIBLE);
				Logger.dbg("ScrollerAdapter: instantiateItem - load video preview " + item.preview);
				// The preview goes into the icon without a spinner argument, so the spinner stays
				// visible until start() sees the media prepared; nothing plays until start().
				if (item.preview != null) {
					setImageInView(item.preview, null, vh.icon, null, position);
				}
				else {
					vh.icon.setImageResource(ID_IMG_PLAY);
				}
				vh.video.setTag(new MediaTag(item.url, vh.spinner));
				// A new controller is created for each bind and anchored to this item's video
				// view.
				vh.mediaController = new MediaController(_proxy.getActivity());
				vh.mediaController.setAnchorView(vh.video);
				vh.video.setMediaController(vh.mediaController);
				break;

			default:
				Logger.dbg("ScrollerAdapter: instantiateItem - position: " + position + ", load preview");
				if (item.preview != null) {
					// show thumbnail
					setImageInView(item.preview, null, vh.icon, vh.spinner, position);
				}
				break;
		}

		// show title
		if (_showTitle && (item.name != null)) {
			vh.title.setVisibility(View.VISIBLE);
			vh.title.setText(item.name);
		}
		else {
			vh.title.setVisibility(View.GONE);
		}

		// Linked before onPageSelected, because start() ignores items whose vh is null.
		item.vh = vh;
		ViewPager vp = (ViewPager) container;
		vp.addView(vh.view);

		// start the current item once it is instantiated
		if (position == _current) onPageSelected(_current);

		return vh.view;
	}

	@SuppressLint("NewApi")
	private void instantiateDeprecated(WebView web, WebSettings ws) {
		// Both calls run only below the API level shown in each condition.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.P)
			web.setDrawingCacheEnabled(false);
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M)
			web.setVerticalScrollbarOverlay(false);
	}

	/**
	 * Missing items or holders are logged and ignored, so repeated destroy calls do nothing.
	 */
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {

		ViewPager vp = (ViewPager) container;
		ScrollerItem item = getItem(position);
		if (item == null) {
			Logger.err("ScrollerAdapter: destroyItem - no item at position " + position);
			return; // item already destroyed
		}

		ViewHolder vh = item.vh;
		if (vh == null) {
			Logger.err("ScrollerAdapter: destroyItem - no view holder for item at position " + position);
			return; // already destroyed
		}
		// Cleared first so stop and start treat the item as not instantiated from here on.
		item.vh = null;

		Logger.dbg("ScrollerAdapter: destroyItem - position " + position);

		// stop content loading and release fields
		switch (item.type) {
			case ScrollerItem.TYPE_IMAGE :
				vh.image.setZoom(1f);
				String tag = (String) vh.image.getTag();
				// The image tag holds the URL given to setImageInView, which for image items is
				// item.url; a view already rebound elsewhere is left alone.
				if (item.url.equals(tag)) {
					vh.image.setImageResource(0); // release bitmap from memory, imageloader handles cache
					vh.image.setTag(null);
				}
				break;

			case ScrollerItem.TYPE_WEB :
				MediaTag mt = (MediaTag) vh.web.getTag();
				// Objects.equals also compares correctly when item.url is null.
				if (Objects.equals(item.url, mt.url)) {
					// load blank page
					vh.web.loadUrl("about:blank");
					vh.web.setTag(null);
				}
				break;

			case ScrollerItem.TYPE_VIDEO:
				mt = (MediaTag) vh.video.getTag();
				if (item.url.equals(mt.url)) {
					// Stops playback and hides the controller and preview before the holder goes
					// back to the pool.
					vh.video.stopPlayback();
					vh.video.setVideoURI(null);
					vh.mediaController.hide();
					vh.video.setTag(null);
					vh.icon.setImageResource(0);
					vh.icon.setTag(null);
				}
				break;

			default:
				String tag2 = (String) vh.icon.getTag();
				if (item.preview != null && item.preview.equals(tag2)) { // this is the preview url used to load icon
					vh.icon.setImageResource(0);
					vh.icon.setTag(null);
				}
				break;
		}

		// The view leaves the pager before its holder becomes reusable.
		vp.removeView(vh.view);
		releaseViewHolder(vh);
	}

	/**
	 * Only video items do work here: the preview is shown again, listeners are set, and the item's
	 * URL is played. Image and web items do nothing on start.
	 */
	private void start(ScrollerItem item) {
		ViewHolder vh = item.vh;
		if (vh == null) {
			Logger.err("ScrollerAdapter: start (not initialized) " + item.index);
			return; // not initialized
		}
		Logger.dbg("ScrollerAdapter: start - " + item.dtype + ", position " + item.index);
		switch (item.type) {
			case ScrollerItem.TYPE_VIDEO:
				// Audio is told apart from video only by dtype being exactly "audio".
				final boolean isAudio = "audio".equals(item.dtype);
				vh.spinner.setVisibility(View.VISIBLE);
				if (item.preview != null) {
					setImageInView(item.preview, null, vh.icon, null, item.index);
				}
				else {
					vh.icon.setImageResource(ID_IMG_PLAY);
				}

				// Audio keeps its preview and shows the controller for 60000 ms so the timer is
				// visible; video replaces the preview with the empty drawable and hides it.
				vh.video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer mp) {
						Logger.dbg("ScrollerAdapter: start - video prepared");
						vh.spinner.setVisibility(View.GONE);
						// show timer/progress when playing audio
						if (isAudio) {
							try {
								vh.mediaController.show(60000);
							}
							catch (Exception e) {
								Logger.err("ScrollerAdapter: start - failed to show media control buttons", e);
							}
						}
						else {
							// hide preview image
							vh.icon.setImageResource(ID_IMG_EMPTY);
							vh.icon.setVisibility(View.GONE);
						}
					}
				});
				
				// Hides the spinner and returns false, so the error is not reported as handled.
				vh.video.setOnErrorListener(new MediaPlayer.OnErrorListener() {
					public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
						Logger.err("ScrollerAdapter: start - video error " + what + ", " + extra);
						vh.spinner.setVisibility(View.GONE);
						return false;
					}
				});
				vh.video.setVideoURI(Uri.parse(item.url));
				vh.video.start();
				break;

			case ScrollerItem.TYPE_WEB :
				// nothing
				break;
		}
	}

	/**
	 * Undoes only what is tied to the bound URL: video stops and shows its preview again, an image
	 * is reset to 1x zoom, a web page stops loading.
	 */
	private void stop(ScrollerItem item) {
		ViewHolder vh = item.vh;
		if (vh == null) {
			Logger.err("ScrollerAdapter: stop (not initialized) " + item.index);
			return; // not initialized
		}
		Logger.dbg("ScrollerAdapter: stop - " + item.dtype + ",position " + item.index);
		switch (item.type) {
			case ScrollerItem.TYPE_VIDEO:
				final MediaTag mt = (MediaTag) vh.video.getTag();
				if (item.url.equals(mt.url)) {
					vh.video.stopPlayback();
					vh.mediaController.hide();
					vh.icon.setVisibility(View.VISIBLE);
				}
				break;

			case ScrollerItem.TYPE_IMAGE:
				final String tag = (String) vh.image.getTag();
				if (item.url.equals(tag)) {
					vh.image.setZoom(1f);
				}
				break;

			case ScrollerItem.TYPE_WEB:
				final MediaTag tag2 = (MediaTag) vh.web.getTag();
				if (item.url.equals(tag2.url)) {
					vh.web.stopLoading();
				}
				break;
		}
	}

	/**
	 * Static class holding an explicit adapter reference; one instance serves every web view of
	 * the adapter.
	 */
	static class WebEventListener extends WebViewClient {
		private final ScrollerAdapter _adapter;

		public WebEventListener(ScrollerAdapter adapter) {
			_adapter = adapter;
		}

		private void hideProgressBar(WebView view) {
			MediaTag mt = (MediaTag) view.getTag();
			if (mt != null && mt.spinner != null)
				mt.spinner.setVisibility(View.GONE);
		}

		/**
		 * Ignored after release. The spinner is hidden for any finished URL, but the pager is
		 * refreshed only when the finished URL equals the one the view was bound to.
		 */
		public void onPageFinished(final WebView view, final String url) {
			if (_adapter._items == null) return;
			Logger.dbg("WebEventListener: finished loading url");
			hideProgressBar(view);
			final MediaTag mt = (MediaTag) view.getTag();
			if (mt != null && url.equals(mt.url)) {
				_adapter.notifyDataSetChanged();
			}
		}

		@Override
		public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
			if (_adapter._items == null) return;
			Logger.err("WebEventListener: failed loading: " + description + " (" + errorCode + ") - " + failingUrl);
			hideProgressBar(view);
		}
	}

	private void setImageInView(final String url, String preview, final ImageView view, final ProgressBar spinner, final int position) {
		view.setTag(url); // keep track of current image
		view.setImageResource(ID_IMG_EMPTY); // do not keep previous image displayed
		if (preview == null) {
			setImageInView2(url, view, spinner, position);
		}
		else {
			if (preview.startsWith("/res/")) {
				preview = "assets://Resources" + preview;
			}
			// Preview target is half the screen width, e.g. 540x540 on a 1080 px screen.
			final int reqW = _s_screenW / 2;
			if (spinner != null) spinner.setVisibility(View.VISIBLE);
			try {
				TiApplication.getImageLoader().loadImage(preview, view.hashCode(), new ImageSize(reqW, reqW), _options,
						new SimpleImageLoadingListener() {
							public void onLoadingFailed(final String loadedUrl, final View loadedView, final FailReason failReason) {
								// An out-of-memory failure empties the loader's memory cache
								// before falling back to the full image.
								if (failReason.getType() == FailReason.FailType.OUT_OF_MEMORY) {
									Logger.warn("ScrollerAdapter: setImageInView - load preview failed - out of memory: " + loadedUrl);
									TiApplication.getImageLoader().clearMemoryCache();
								}
								else {
									Logger.warn("ScrollerAdapter: setImageInView - load preview failed - reason: " + failReason.getType() + " - " + loadedUrl);
								}
								if (_items == null) return;
								String url2 = (String) view.getTag(); // url of current image in the view
								// A reused view carries another item's URL by now, so the stale
								// result is dropped.
								if (url.equals(url2)) {
									setImageInView2(url, view, spinner, position);
								}
							}
							public void onLoadingComplete(final String loadedUrl, final View loadedView, final Bitmap loadedImage) {
								if (_items == null) return;
								final String url2 = (String) view.getTag();
								if (url.equals(url2)) {
									view.setImageBitmap(loadedImage);
									// The pager is refreshed only when the loaded page is the one
									// on screen.
									if (_viewPager.getCurrentItem() == position) {
										notifyDataSetChanged();
									}
									// The preview stays shown while the full-size image loads; the
									// spinner is hidden only by that second stage.
									setImageInView2(url, view, spinner, position);
								}
							}
						});
			}
			catch (IllegalArgumentException e) {
				Logger.err("ScrollerAdapter: setImageInView: " + e.getMessage(), e);
			}
		}
	}

	/**
	 * Loads the full image and hides the spinner on success or failure, in both cases only when
	 * the view's tag still equals url.
	 */
	private void setImageInView2(final String url, final ImageView view, final ProgressBar spinner, final int position) {
		String url2;
		if (url.startsWith("/res/")) {
			url2 = "assets://Resources" + url;
		} else {
			url2 = url;
		}
		// Target is twice the screen width, e.g. 2160x2160 on a 1080 px screen.
		final int reqW = _s_screenW * 2;
		try {
			TiApplication.getImageLoader().loadImage(url2, view.hashCode(), new ImageSize(reqW, reqW), _options, new SimpleImageLoadingListener() {
						public void onLoadingFailed(final String loadedUrl, final View loadedView, final FailReason failReason) {
							if (failReason.getType() == FailReason.FailType.OUT_OF_MEMORY) {
								Logger.warn("ScrollerAdapter: setImageInView2 - load failed - out of memory: " + loadedUrl);
								TiApplication.getImageLoader().clearMemoryCache();
							}
							else {
								Logger.warn("ScrollerAdapter: setImageInView2 - load failed - reason: " + failReason.getType() + " - " + loadedUrl);
							}
							if (_items == null) return;
							String url2 = (String) view.getTag(); // url of current image in the view
							if (url.equals(url2) && spinner != null) {
								spinner.setVisibility(View.GONE);
							}
						}

						@Override
						public void onLoadingComplete(String loadedUrl, View loadedView, final Bitmap loadedImage) {
							if (_items == null) return;
							final String url2 = (String) view.getTag();
							if (url.equals(url2)) {
								view.setImageBitmap(loadedImage);
								if (spinner != null) {
									spinner.setVisibility(View.GONE);
								}
								if (_viewPager.getCurrentItem() == position) {
									notifyDataSetChanged();
								}
							}
						}
				});
		}
		catch (IllegalArgumentException e) {
			Logger.err("ScrollerAdapter: setImageInView2 failed: " + e.getMessage(), e);
		}
	}

}
