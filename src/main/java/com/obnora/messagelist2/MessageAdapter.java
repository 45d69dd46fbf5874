/*
 * Supplies row views for a message list backed by a list of MessageItem objects, with one
 * MessageItem.State per item, where index 0 holds a synthetic header row and, while typing is on,
 * a typing row sits last. The public mutators (setData, insert, update, remove, showBrowser) take
 * message positions that skip the header, while the adapter callbacks (getItem, getView) use list
 * positions that include it. getView inflates one of several layouts chosen by item kind and
 * browser mode, caches the sub-views in a ViewHolder, then fills text, pictures, quotes, cards and
 * attachments. Images load asynchronously, and views are tagged so that late results for a
 * recycled row are dropped. A shared touch listener turns a leftward drag on a row into a
 * swipe-to-reply gesture and forwards other touches and clicks to the list as events.
 */
package com.obnora.messagelist2;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorSpace;
import android.graphics.ImageDecoder;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.PostProcessor;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.LruCache;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.nostra13.universalimageloader.cache.memory.MemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import org.appcelerator.titanium.util.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.titanium.TiApplication;
import org.appcelerator.titanium.proxy.TiViewProxy;
import org.appcelerator.titanium.util.GifCache;
import org.appcelerator.titanium.util.GifLoadListener;
import org.appcelerator.titanium.util.GifLoadManager;
import org.appcelerator.titanium.util.TiConvert;
import org.appcelerator.titanium.util.TiUIHelper;
import org.appcelerator.titanium.view.TiDrawableReference;
import org.appcelerator.titanium.view.TiUIView;
import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifDrawable;

/**
 * Also acts as the link-click handler for AttributedString spans: the spannables built for body
 * text receive this adapter, and their URL taps arrive in onClick(View, String, int).
 */
@SuppressWarnings("unchecked")
public class MessageAdapter extends BaseAdapter implements AttributedString.UrlClick {
    // row types
    private final static int ROW_TYPE_CHAT_ME           = 0;
    /**
     * The row type values must stay in 0..ROW_TYPE_COUNT-1, because the list recycles a row only
     * into another row that reported the same type.
     */
    private final static int ROW_TYPE_CHAT_HIM          = 1;
    private final static int ROW_TYPE_INCOMING          = 2;
    private final static int ROW_TYPE_CHAT_ME_BROWSER   = 3;
    private final static int ROW_TYPE_CHAT_HIM_BROWSER  = 4;
    private final static int ROW_TYPE_INCOMING_BROWSER  = 5;
    private final static int ROW_TYPE_TYPING            = 6;
    private final static int ROW_TYPE_HOP               = 7;
    private final static int ROW_TYPE_HEADER            = 8;
    /**
     * Returned by getViewTypeCount; adding a row type means raising this count to match.
     */
    private final static int ROW_TYPE_COUNT             = 9;

    // header bubble id - used to set a first "fake" bubble to adapt the list to header height
    private final static String HEADER_BUBBLE_ID = "@@typHdr@@";
    /**
     * Stamped onto the bubble passed to setTyping; getItemViewType and setTyping recognise the
     * typing row only by this id at the end of the list.
     */
    private final static String TYPING_BUBBLE_ID = "@@typBbl@@";

    // the dp multiplication factor for all dp values
    public  static float SCREEN_DENSITY = 1.0f;

    // typing indicator animation and the view currently showing it
    private AnimationDrawable _typingAnimation;
    /**
     * The TextView whose background currently holds _typingAnimation; clearTyping detaches it so
     * that a recycled row does not keep animating.
     */
    private View _typingView;

    // event card button titles
    private final String[] _strEvent;
    
    // resources
    private final Resources _r;
    /**
     * Package used for every getIdentifier lookup; the constructor falls back to a fixed name if
     * the activity cannot report its own.
     */
    private final String _packageName;
    /**
     * Display metrics used by dp2px; the constructor assigns them before the first dp conversion.
     */
    private final DisplayMetrics _dm;

    // drawables
    private int ID_DRAWABLE_BUBBLE_CHAT = 0;
    /**
     * Bubble background drawable ids, filled by setTheme; they stay 0 until a named theme is
     * applied, and getView only sets a background when the chosen id is non-zero.
     */
    private int ID_DRAWABLE_BUBBLE_ME = 0;
    private int ID_DRAWABLE_BUBBLE_INCOMING = 0;
    private int ID_DRAWABLE_SEARCH_CHAT = 0;
    private int ID_DRAWABLE_SEARCH_ME = 0;
    private int ID_DRAWABLE_SEARCH_INCOMING = 0;
    private int ID_DRAWABLE_CURRENT_CHAT = 0;
    private int ID_DRAWABLE_CURRENT_ME = 0;
    private int ID_DRAWABLE_CURRENT_INCOMING = 0;

    // cache of rounded filler images, keyed by color and size
    private final static LruCache<String, Drawable> _s_fillerImageMap = new LruCache<String, Drawable>(12);

    // the default theme margin, the left and right margin from device edge, also the min bubble diff from the edge
    private int THEME_MARGIN = 10;
    private int BUBBLE_TEXT_SPACING = 44; // the amount of horizontal pixels from text right to bubble right edge (or from text left to bubble left edge)
    private int BUBBLE_ATTACH_SPACING = 6; // the amount of horizontal pixels from attachment picture right to bubble right edge (or from picture left to bubble left edge)
    private int BUBBLE_MIN_WIDTH = 75; // the minimum width of a simple text bubble
    private int BUBBLE_HOP_LINE_WIDTH = 1; // the width, of the hop bubble line
    /**
     * All of these spacing and corner values start in dp and are overwritten with pixel values in
     * the constructor, e.g. a 14 dp corner becomes 28 px at density 2; THEME_MARGIN is converted
     * in setTheme instead.
     */
    private int ATTACH_ROUNDED_CORNER = 14;
    private int CARD_PREVIEW_WIDTH = 58;
    private int CARD_ROUNDED_CORNER = 14;
    private int QUOTE_ROUNDED_CORNER = 8;
    private int QUOTE_IMAGE_SIZE = 34;
    /**
     * Reused by the ACTION_DOWN hit test in handleSwipe, so that each touch does not allocate a
     * new Rect.
     */
    private final Rect  _rect = new Rect();

    // fonts
    private static Typeface _s_fontNormal;
    /**
     * The fonts are static and are read from assets by setTheme only while any of the three is
     * still null, so they load once for all adapters.
     */
    private static Typeface _s_fontBold;
    private static Typeface _s_hopsymbols;

    // the most recently bound webview
    private EmbeddedWebview _latestWebview;
    
    // bubble width on device
    private int _bubbleWidth = 0;
    
    // cached media preview setting
    private Boolean _previewEnabled;
    
    // cached play overlay drawn over video previews
    private Bitmap _playOverlay = null;
    
    /**
     * Shared across adapters; inflate replaces it whenever the proxy's activity differs from the
     * inflater's context.
     */
    private static LayoutInflater _s_inflater;

    // theme colors
    private Integer _colorText = null;
    /**
     * Theme colors set by setTheme; setTextView leaves a view's own color in place when it is
     * handed a null color.
     */
    private Integer _colorTint = null;
    private Integer _colorSectionText = null;
    private Integer _colorSubtext = null;
    private Integer _colorPeople = null;
    private Integer _colorSeparator = null;
    private Integer _colorFrom = null;
    private Integer _colorTo = null;
    private Integer _colorTime = null;
    private Integer _colorInnerMe = null;
    private Integer _colorInnerChat = null;
    private Integer _colorInnerIncoming = null;
    private Integer _colorEventBtn = null;
    /**
     * Names the folder of the typing animation assets; a leading '#' is stripped before it is used
     * in the path.
     */
    private String  _colorIcon = null;

    // per-item view state, parallel to _data
    private List<MessageItem.State> _state = null;

    // data items
    private List<MessageItem> _data;

    // owning proxy
    private final MessageListProxy _proxy;

    // the list view
    private final MessageList.MessageListImpl _listview;

    // true while the typing bubble is the last item
    private boolean _isTyping = false;
    
    // header height in pixels
    private int _headerHeight = 98;

    // gif image views that are currently animating
    private ArrayList<SquareImageView> _runningAnimations = null;

    // image loading configuration
    private final DisplayImageOptions _options;

    // the current text size setting and the font sizes derived from it
    private int _textSizeSetting;
    /**
     * Font sizes in dp, set by setTextSizeSetting; getView compares each holder's textSizeSetting
     * with _textSizeSetting and reapplies these sizes only when the two differ.
     */
    private int _fontSubText; // small text
    private int _fontText; // medium text - bubble text
    /**
     * Maximum number of lines shown in a card's text, applied in buildCards.
     */
    private int _maxCardLines;

    // row view-holder
    static class ViewHolder {
        /**
         * List position the row was last bound to; getView uses it to clear the view reference on
         * the item the row showed before.
         */
        int itemPosition;
        LinearLayout layoutUnread;
        TextView tvUnread;
        View vSepUnread1;
        View vSepUnread2;
        ImageView ivZigzag;
        TextView tvTime;
        TextView tvName;
        ImageView ivPicture;
        ImageView ivSecureOvl;
        ImageView ivStatus;
        ImageView ivBadge;

        EmbeddedWebview webview;
        ViewGroup webviewFrame;
        TextView tvText;
        ProgressBar spinner;
        /**
         * Image views of this row that currently show an animated gif; setGifDrawable fills the
         * list and the recycler listener drains it, stopping each animation.
         */
        ArrayList<ImageView> gifViews = null;

        TextView tvPeople;
        View tvPeopleSeparator;
        TextView tvToLine;
        TextView tvSubject;
        RelativeLayout layoutQuotes;
        LinearLayout layoutCards;
        LinearLayout layoutAttachments;
        LinearLayout layoutBubble;

        LinearLayout layoutRow;
        RelativeLayout layoutSwipeFront;
        RelativeLayout layoutSwipeBack;
        View bubbleSpacer;

        /**
         * The text size setting last applied to this row. It starts at 0, so the first bind
         * applies the sizes unless the current setting is itself 0.
         */
        int textSizeSetting = 0;
    }

    // layouts ids
    private final int ID_ROW_UNREAD;
    /**
     * Resource ids resolved by name in the constructor; getIdentifier returns 0 for a name that
     * does not exist.
     */
    private final int ID_TXT_UNREAD;
    private final int ID_SEP_UNREAD1;
    private final int ID_SEP_UNREAD2;

    private final int ID_IMG_ZIGZAG;
    private final int ID_TXT_TIME;
    private final int ID_TXT_NAME;
    private final int ID_IMG_PICTURE;
    private final int ID_IMG_SECURE_OVL;
    private final int ID_IMG_STATUS;
    private final int ID_IMG_BADGE;

    private final int ID_BUBBLE;
    private final int ID_SWIPE_BACK;
    private final int ID_SWIPE_FRONT;
    private final int ID_SWIPE_IMG_ACTION;
    private final int ID_BUBBLE_SPACER;

    private final int ID_ATTACH_IMAGE;
    private final int ID_ATTACH_ACTION;
    private final int ID_ATTACH_TEXT;
    private final int ID_ATTACH_SEPARATOR;
    private final int ID_TXT_PEOPLE;
    private final int ID_TXT_PEOPLE_SEP;
    private final int ID_TXT_TO_LINE;
    private final int ID_TXT_SUBJECT;

    private final int ID_TXT_TEXT;
    private final int ID_LAYOUT_QUOTES;
    private final int ID_LAYOUT_CARDS;
    private final int ID_LAYOUT_ATTACHMENTS;
    private final int ID_LAYOUT_ROW;

    private final int ID_WEBVIEW;
    private final int ID_WEBVIEW_FRAME;
    private final int ID_SPINNER;

    
    /**
     * Drawable ids for the avatar placeholder and for the play icon drawn over video previews.
     */
    private final int ID_DRAWABLE_PICTURE_PLACEHOLDER;
    private final int ID_DRAWABLE_PLAY_OVERLAY;
    
    // quotes
    private final int ID_QUOTE_LINE;
    private final int ID_QUOTE_IMAGE;
    private final int ID_QUOTE_TITLE;
    private final int ID_QUOTE_TEXT;

    // views (layouts)
    private final int ID_LAYOUT_ATTACH;
    private final int ID_LAYOUT_ATTACH_IMG;
    private final int ID_LAYOUT_CARD_LINK;
    private final int ID_LAYOUT_CARD_EVENT;
    private final int ID_LAYOUT_CHAT_ME;
    private final int ID_LAYOUT_CHAT_HIM;
    private final int ID_LAYOUT_INCOMING;
    private final int ID_LAYOUT_CHAT_ME_BROWSER;
    private final int ID_LAYOUT_CHAT_HIM_BROWSER;
    private final int ID_LAYOUT_INCOMING_BROWSER;
    private final int ID_LAYOUT_TYPE_HOP;
    private final int ID_LAYOUT_TYPE_HEADER;

    /**
     * Constructor
     */
    public MessageAdapter(MessageListProxy proxy, Activity activity, MessageList.MessageListImpl listview) {
        // Order matters in this constructor: _dm must exist before any dp2px call, and setTheme
        // must run before the typing frames are loaded, because their folder comes from
        // _colorIcon.
        String packageName;

        _r                          = activity.getResources();
        try {
            packageName = activity.getPackageName();
        }
        catch (Throwable ex) {
            // Used if getPackageName throws; every resource lookup then uses this name.
            packageName = "com.obnora.app";
        }
        _packageName                = packageName;

        _dm                         = _r.getDisplayMetrics();
        // Pixels per dp, e.g. 2.0 on a density-2 display. The field is static, so the most
        // recently constructed adapter sets it for every reader, including the webview load
        // callback.
        SCREEN_DENSITY              = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.0f, _dm);

        _proxy                      = proxy;
        _data                       = new ArrayList<>();
        _state                      = new ArrayList<>();
        // 98 dp becomes 196 px at density 2; createHeader on the next line reads this converted
        // value.
        _headerHeight               = dp2px(_headerHeight);
        // Puts the header item and its state at index 0 of the two empty lists just created.
        createHeader();
        
        _listview                   = listview;

        // image loading options / configuration
        _options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();
        
        /**
         * populate all identifiers
         */
        ID_ROW_UNREAD               = _r.getIdentifier("row_unread", "id", _packageName);
        ID_TXT_UNREAD               = _r.getIdentifier("row_unread_text", "id", _packageName);
        ID_SEP_UNREAD1              = _r.getIdentifier("row_unread_divider1", "id", _packageName);
        ID_SEP_UNREAD2              = _r.getIdentifier("row_unread_divider2", "id", _packageName);

        ID_IMG_ZIGZAG               = _r.getIdentifier("row_zigzag", "id", _packageName);
        ID_TXT_TIME                 = _r.getIdentifier("row_time", "id", _packageName);
        ID_TXT_NAME                 = _r.getIdentifier("row_name", "id", _packageName);
        ID_IMG_PICTURE              = _r.getIdentifier("row_picture", "id", _packageName);
        ID_IMG_SECURE_OVL           = _r.getIdentifier("row_secure_ovl", "id", _packageName);
        ID_IMG_STATUS               = _r.getIdentifier("row_status", "id", _packageName);
        ID_IMG_BADGE                = _r.getIdentifier("row_badge", "id", _packageName);

        ID_BUBBLE                   = _r.getIdentifier("bubble", "id", _packageName);
        ID_SWIPE_BACK               = _r.getIdentifier("swipe_back", "id", _packageName);
        ID_SWIPE_FRONT              = _r.getIdentifier("swipe_front", "id", _packageName);
        ID_SWIPE_IMG_ACTION         = _r.getIdentifier("swipe_action_img", "id", _packageName);
        ID_BUBBLE_SPACER            = _r.getIdentifier("bubble_spacer", "id", _packageName);

        ID_ATTACH_IMAGE             = _r.getIdentifier("attach_img", "id", _packageName);
        ID_ATTACH_ACTION            = _r.getIdentifier("attach_action", "id", _packageName);
        ID_ATTACH_TEXT              = _r.getIdentifier("attach_txt", "id", _packageName);
        ID_ATTACH_SEPARATOR         = _r.getIdentifier("attach_separator", "id", _packageName);
        ID_TXT_PEOPLE               = _r.getIdentifier("bubble_people", "id", _packageName);
        ID_TXT_PEOPLE_SEP           = _r.getIdentifier("bubble_people_separator", "id", _packageName);
        ID_TXT_TO_LINE              = _r.getIdentifier("row_toline", "id", _packageName);
        ID_TXT_SUBJECT              = _r.getIdentifier("bubble_subject", "id", _packageName);
        ID_TXT_TEXT                 = _r.getIdentifier("bubble_text", "id", _packageName);
        ID_LAYOUT_QUOTES            = _r.getIdentifier("bubble_quotes", "id", _packageName);
        ID_LAYOUT_CARDS             = _r.getIdentifier("bubble_cards", "id", _packageName);
        ID_LAYOUT_ATTACHMENTS       = _r.getIdentifier("bubble_attachments", "id", _packageName);
        ID_LAYOUT_ROW               = _r.getIdentifier("row_row", "id", _packageName);
        
        ID_WEBVIEW                  = _r.getIdentifier("bubble_webview", "id", _packageName);
        ID_WEBVIEW_FRAME            = _r.getIdentifier("bubble_webview_frame", "id", _packageName);
        ID_SPINNER                  = _r.getIdentifier("bubble_spinner", "id", _packageName);
        
        ID_DRAWABLE_PICTURE_PLACEHOLDER = _r.getIdentifier("picture_placeholder", "drawable", _packageName);
        ID_DRAWABLE_PLAY_OVERLAY    = _r.getIdentifier("play_overlay", "drawable", _packageName);

        ID_QUOTE_LINE               = _r.getIdentifier("quote_line", "id", _packageName);
        ID_QUOTE_IMAGE              = _r.getIdentifier("quote_img", "id", _packageName);
        ID_QUOTE_TITLE              = _r.getIdentifier("quote_title", "id", _packageName);
        ID_QUOTE_TEXT               = _r.getIdentifier("quote_text", "id", _packageName);

        ID_LAYOUT_ATTACH            = _r.getIdentifier("attach", "layout", _packageName);
        ID_LAYOUT_ATTACH_IMG        = _r.getIdentifier("attach_img", "layout", _packageName);
        ID_LAYOUT_CARD_LINK         = _r.getIdentifier("card_link", "layout", _packageName);
        ID_LAYOUT_CARD_EVENT        = _r.getIdentifier("card_event", "layout", _packageName);
        ID_LAYOUT_CHAT_ME           = _r.getIdentifier("row_chat_me", "layout", _packageName);
        ID_LAYOUT_CHAT_HIM          = _r.getIdentifier("row_chat_him", "layout", _packageName);
        ID_LAYOUT_INCOMING          = _r.getIdentifier("row_incoming", "layout", _packageName);
        ID_LAYOUT_CHAT_ME_BROWSER   = _r.getIdentifier("row_chat_me_browser", "layout", _packageName);
        ID_LAYOUT_CHAT_HIM_BROWSER  = _r.getIdentifier("row_chat_him_browser", "layout", _packageName);
        ID_LAYOUT_INCOMING_BROWSER  = _r.getIdentifier("row_incoming_browser", "layout", _packageName);
        ID_LAYOUT_TYPE_HOP          = _r.getIdentifier("row_hop_type", "layout", _packageName);
        ID_LAYOUT_TYPE_HEADER       = _r.getIdentifier("row_header_type", "layout", _packageName);

        // convert dimensions from dp to pixels
        BUBBLE_TEXT_SPACING = dp2px(BUBBLE_TEXT_SPACING);
        // Each value is rounded separately by dp2px, e.g. at density 1.5, 6 dp gives 9 px and 75
        // dp (112.5) rounds to 113 px.
        BUBBLE_ATTACH_SPACING = dp2px(BUBBLE_ATTACH_SPACING);
        BUBBLE_MIN_WIDTH = dp2px(BUBBLE_MIN_WIDTH);
        BUBBLE_HOP_LINE_WIDTH = dp2px(BUBBLE_HOP_LINE_WIDTH);
        ATTACH_ROUNDED_CORNER = dp2px(ATTACH_ROUNDED_CORNER);
        CARD_PREVIEW_WIDTH = dp2px(CARD_PREVIEW_WIDTH);
        CARD_ROUNDED_CORNER = dp2px(CARD_ROUNDED_CORNER);
        QUOTE_ROUNDED_CORNER = dp2px(QUOTE_ROUNDED_CORNER);
        QUOTE_IMAGE_SIZE = dp2px(QUOTE_IMAGE_SIZE);

        // Applies fonts, colors and bubble drawables; it must come before the typing animation
        // below, which reads _colorIcon.
        setTheme(listview, proxy.getTheme(), activity);
        
        // take the strings from the proxy
        KrollDict strings = proxy.getStrings();
        // Button titles for event cards, in the order accepted, tentative, declined, matching the
        // values array in buildCards; a missing string falls back to the given default.
        _strEvent = new String[3];
        _strEvent[0] = TiConvert.toString(strings.get("accept"), "Accept");
        _strEvent[1] = TiConvert.toString(strings.get("tentative"), "Maybe");
        _strEvent[2] = TiConvert.toString(strings.get("decline"), "Decline");

        // create the typing animation
        _typingAnimation = new AnimationDrawable();
        // The typing frames are read from the application assets, one folder per icon color.
        AssetManager assetManager = TiApplication.getInstance().getAssets();
        // Each frame is scaled to a 22 dp square, e.g. 44 px at density 2.
        int size = dp2px(22);
        // 18 frames of 40 ms each give a 720 ms loop; a frame that fails to load is logged and
        // skipped, so the loop can end up with fewer frames.
        for (int j = 0; j < 18; j++) {
            try {
                // The path is built from _colorIcon without its '#' and from the frame number; a
                // null or empty _colorIcon throws here and is caught like a missing file.
                InputStream is = assetManager.open("Resources/res/anim/typing_" + (_colorIcon.charAt(0) == '#' ? _colorIcon.substring(1) : _colorIcon) + "/" + j + ".png");
                Bitmap bmp = BitmapFactory.decodeStream(is);
                is.close();
                // If scaling returns null, the unscaled bitmap is used.
                Bitmap scaled = TiUIHelper.createScaledBitmap(bmp, size, size, false);
                if (scaled != null) {
                    bmp = scaled;
                }
                _typingAnimation.addFrame(new BitmapDrawable(_r, bmp), 40);
            }
            catch (Throwable ex) {
                Logger.err("MessageAdapter: getView - failed to load typing animation asset " + j + " - " + ex.getMessage(), ex);
            }
        }
        // Half alpha (128 of 255) and endless repetition; getView starts the animation only while
        // the typing row is bound.
        _typingAnimation.setAlpha(128);
        _typingAnimation.setOneShot(false);
        
        // set values that are accessed in getView
        setTextSizeSetting(proxy.getTextSizeSetting());
        // getView reads _fontText, _fontSubText and _bubbleWidth, so these must be set before the
        // first bind.
        setBubbleWidth(proxy.getBubbleWidth());
    }

    /**
     * inflate and return a view
     * @param id Identifier
     * @param parent Parent Group
     * @return View, or null if inflation failed
     */
    private View inflate(int id, ViewGroup parent) {
        Activity activity = _proxy.getActivity();
        // Reacquires the shared inflater when none exists or when it belongs to another activity,
        // so views are inflated with the current activity's context.
        if(_s_inflater == null || (activity != null && _s_inflater.getContext() != activity)) {
            _s_inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        
        View view = null;
        try {
            // attachToRoot is false: the parent only supplies layout params, and the caller adds
            // or returns the view itself.
            view = _s_inflater.inflate(id, parent, false);
        }
        catch (Throwable ex) {
            // A failure is logged and reported to the app as a nativeError event that names the
            // layout, or gives its numeric id if it is not one of those listed; null is then
            // returned for the caller to handle.
            Logger.err("inflate: failed to inflate " + id + " - " + ex.getMessage());
            KrollDict data = new KrollDict();
            data.put("exception", ex.getMessage());
            data.put("error", "failed to create view: "
                    + (id == ID_LAYOUT_TYPE_HEADER ? "row_header_type" :
                        (id == ID_LAYOUT_TYPE_HOP ? "row_hop_type" :
                            (id == ID_LAYOUT_CHAT_ME ? "row_chat_me" :
                                (id == ID_LAYOUT_CHAT_ME_BROWSER ? "row_chat_me_browser" :
                                    (id == ID_LAYOUT_CHAT_HIM ? "row_chat_him" :
                                       (id == ID_LAYOUT_CHAT_HIM_BROWSER ? "row_chat_him_browser" :
                                           (id == ID_LAYOUT_INCOMING ? "row_incoming" :
                                               (id == ID_LAYOUT_INCOMING_BROWSER ? "row_incoming_browser" :
                                                   (id == ID_LAYOUT_ATTACH ? "attach" :
                                                       (id == ID_LAYOUT_ATTACH_IMG ? "attach_img" :
                                                           (id == ID_LAYOUT_CARD_EVENT ? "card_event" :
                                                               (id == ID_LAYOUT_CARD_LINK ? "card_link" : ("" + id)))))))))))))
            );
            TiApplication.getInstance().fireAppEvent("nativeError", data);
        }
        return view;
    }

    /**
     * add new state
     * @param position Position to insert at, or < 0 to append
     * @param count Number of states to add
     */
    private void addNewState(int position, int count) {
        // Each new State is created fresh; inserting all of them at the same index pushes earlier
        // ones along, which does no harm because they are indistinguishable.
        MessageItem.State state;
        for (int j = count - 1; j >= 0; j--) {
            state = new MessageItem.State();
            // A negative position appends; otherwise it is a list index, e.g. createHeader passes
            // 0.
            if (position < 0) {
                _state.add(state);
            }
            else {
                _state.add(position, state);
            }
        }
    }

    /**
     * set the text size setting and font sizes
     * @param setting Size Setting
     */
    public void setTextSizeSetting(KrollDict setting) {
        // A null setting keeps the previous sizes.
        if (setting == null) {
            Logger.err("MessageAdapter: setTextSizeSetting - null");
            return;
        }

        // Defaults used when a key is absent: setting 1, subtext 13 dp, text 16 dp and 16 card
        // lines.
        _textSizeSetting = TiConvert.toInt(setting.get("setting"), 1);
        _fontSubText = TiConvert.toInt(setting.get("subtext"), 13);
        _fontText = TiConvert.toInt(setting.get("text"), 16);
        _maxCardLines = TiConvert.toInt(setting.get("cardMaxLines"), 16);

        Logger.trace("MessageAdapter: setTextSizeSetting - " + _textSizeSetting);
    }

    /**
     * set typefaces and colors
     * @param theme Kroll Dictionary
     * @param activity Activity, if null, will use proxy's activity
     */
    public void setTheme(MessageList.MessageListImpl listView, KrollDict theme, Activity activity) {
        // Expects theme to contain the Size, Color, Section.Color, Messages.Color and
        // Floating.Color dictionaries; the Font dictionary is read only while the static fonts are
        // still unset.
        String themeName;
        Bitmap reply;
        String strReplyId;
        
        strReplyId = null;
        
        // A null activity falls back to the proxy's; it is used only to read the font assets.
        if (activity == null) {
            activity = _proxy.getActivity();
        }
        if (_s_fontNormal == null || _s_fontBold == null || _s_hopsymbols == null) {
            HashMap<String, Typeface> map = new HashMap<String, Typeface>();
            String name;
            // Font file names come from Font.normal and Font.strong and are loaded from
            // Resources/fonts with a .ttf suffix; the symbol font has a fixed name.
            KrollDict font = theme.getKrollDict("Font");
            name = TiConvert.toString(font, "normal");
            _s_fontNormal = Typeface.createFromAsset(activity.getAssets(), "Resources/fonts/" + name + ".ttf");
            map.put(name, _s_fontNormal);
            name = TiConvert.toString(font, "strong");
            _s_fontBold = Typeface.createFromAsset(activity.getAssets(), "Resources/fonts/" + name + ".ttf");
            map.put(name, _s_fontBold);
            _s_hopsymbols = Typeface.createFromAsset(activity.getAssets(), "Resources/fonts/hopsymbols.ttf");
            map.put("hopsymbols", _s_hopsymbols);
            // AttributedString receives the three typefaces keyed by their font file names.
            AttributedString.setTypefaces(map);
        }

        // Size.margin is in dp and is converted here; if it is absent, the current THEME_MARGIN is
        // passed as the fallback.
        THEME_MARGIN = dp2px(TiConvert.toInt(theme.getKrollDict("Size").get("margin"), THEME_MARGIN));

        KrollDict color = theme.getKrollDict("Color");
        _colorText = TiConvert.toColor(color, "text");
        _colorSubtext = TiConvert.toColor(color, "subtext");
        _colorTint = TiConvert.toColor(color, "tint");
        _colorSeparator = TiConvert.toColor(color, "separator");
        // Kept as a string rather than a color int, because it names the typing asset folder.
        _colorIcon = color.getString("icon");

        color = theme.getKrollDict("Section").getKrollDict("Color");
        _colorSectionText = TiConvert.toColor(color, "text");

        color = theme.getKrollDict("Messages").getKrollDict("Color");
        _colorFrom = TiConvert.toColor(color, "from");
        _colorTo = TiConvert.toColor(color, "to");
        _colorTime = TiConvert.toColor(color, "ts");
        _colorPeople = TiConvert.toColor(color, "people");
        _colorInnerMe = TiConvert.toColor(color, "innerMe");
        _colorInnerChat = TiConvert.toColor(color, "innerChat");
        _colorInnerIncoming = TiConvert.toColor(color, "innerIncoming");

        color = theme.getKrollDict("Floating").getKrollDict("Color");
        // Background for event card buttons that do not match the card's status.
        _colorEventBtn = TiConvert.toColor(color, "backgroundBox");
        
        // get bubble theme id
        themeName = theme.getString("name");
        // Without a theme name, no bubble drawables or reply icon are set and the previous ones
        // stay in place.
        if (themeName != null) {
            // The light theme uses the unsuffixed drawable names; any other name selects names
            // with an underscore and the theme name appended, e.g. bubble_me_dark for a theme
            // named dark.
            if ("light".equals(themeName)) {
                ID_DRAWABLE_BUBBLE_CHAT = _r.getIdentifier("bubble_chat", "drawable", _packageName);
                ID_DRAWABLE_BUBBLE_ME = _r.getIdentifier("bubble_me", "drawable", _packageName);
                ID_DRAWABLE_BUBBLE_INCOMING = _r.getIdentifier("bubble_incoming", "drawable", _packageName);
                ID_DRAWABLE_SEARCH_CHAT = _r.getIdentifier("search_chat", "drawable", _packageName);
                ID_DRAWABLE_SEARCH_ME = _r.getIdentifier("search_me", "drawable", _packageName);
                ID_DRAWABLE_SEARCH_INCOMING = _r.getIdentifier("search_incoming", "drawable", _packageName);
                ID_DRAWABLE_CURRENT_CHAT = _r.getIdentifier("current_chat", "drawable", _packageName);
                ID_DRAWABLE_CURRENT_ME = _r.getIdentifier("current_me", "drawable", _packageName);
                ID_DRAWABLE_CURRENT_INCOMING = _r.getIdentifier("current_incoming", "drawable", _packageName);
                
                strReplyId = "Resources/res/tint/000000/reply.png";
            }
            else {
                ID_DRAWABLE_BUBBLE_CHAT = _r.getIdentifier("bubble_chat_" + themeName, "drawable", _packageName);
                ID_DRAWABLE_BUBBLE_ME = _r.getIdentifier("bubble_me_" + themeName, "drawable", _packageName);
                ID_DRAWABLE_BUBBLE_INCOMING = _r.getIdentifier("bubble_incoming_" + themeName, "drawable", _packageName);
                ID_DRAWABLE_SEARCH_CHAT = _r.getIdentifier("search_chat_" + themeName, "drawable", _packageName);
                ID_DRAWABLE_SEARCH_ME = _r.getIdentifier("search_me_" + themeName, "drawable", _packageName);
                ID_DRAWABLE_SEARCH_INCOMING = _r.getIdentifier("search_incoming_" + themeName, "drawable", _packageName);
                ID_DRAWABLE_CURRENT_CHAT = _r.getIdentifier("current_chat_" + themeName, "drawable", _packageName);
                ID_DRAWABLE_CURRENT_ME = _r.getIdentifier("current_me_" + themeName, "drawable", _packageName);
                ID_DRAWABLE_CURRENT_INCOMING = _r.getIdentifier("current_incoming_" + themeName, "drawable", _packageName);
                
                strReplyId = "Resources/res/tint/ffffff/reply.png";
            }
        }
        else {
            Logger.err("MessageAdapter: setTheme - no theme");
        }

        // The reply icon is decoded from assets and later set as the background of the swipe
        // action image; on failure the error is logged and the previous icon is kept.
        if (strReplyId != null) {
            try {
                InputStream isReply = TiApplication.getInstance().getAssets().open(strReplyId);
                reply = BitmapFactory.decodeStream(isReply);
                isReply.close();
                _replyIcon = new BitmapDrawable(_r, reply);
            }
            catch (Throwable th) {
                Logger.err("MessageAdapter: setTheme - failed to load reply icon", th);
            }
        }
    }

    /**
     * set the bubble width
     * @param width Width in dp
     */
    public void setBubbleWidth(int width) {
        // The width is given in dp; zero or negative values are ignored and the previous width
        // kept, e.g. 260 dp becomes 520 px at density 2.
        if (width > 0) {
            _bubbleWidth = dp2px(width);
            Logger.trace("MessageAdapter: set bubble width: " + _bubbleWidth);
        }
    }

    /**
     * replace the data set, keeping the header and the typing bubble
     * @param data
     */
    public void setData(List<MessageItem> data) {
        // Replaces the data and states while carrying the header view and the typing bubble over
        // from the old list.
        MessageItem bubble;
        MessageItem header;
        int len;
        
        bubble = null;
        header = null;

        // keep the typing bubble (last item) and the header bubble (first item)
        len = _data.size();
        // The typing bubble is taken from the end of the old list before clear discards it.
        if (_isTyping && len > 0) {
            bubble = _data.get(len - 1);
        }

        // Index 0 of the old list is the header item; its header view and height are re-applied
        // below.
        if (len > 0) {
            header = _data.get(0);
        }
        
        // clear also resets _isTyping, stops the typing animation, drops the latest webview and
        // stops running gifs.
        clear();

        // The caller's list is stored as is, without a copy, so later changes made through this
        // adapter also change it; null becomes an empty list.
        _data = data != null ? data : new ArrayList<MessageItem>();
        // one state per new item, the header's is added with the header below
        _state.clear(); addNewState(-1, _data.size());
        _previewEnabled = null;
        
        clearTyping();

        // The new list has no header item, so setHeader inserts a fresh one at index 0 and then
        // notifies the list.
        if (header != null) {
            setHeader(header.header, header.headerHeight, false);
        }

        // notify is false here; the typing bubble is re-appended, with its id reset, only if it
        // still has a picture, since setTyping treats a bubble without one as turning typing off.
        if (bubble != null) {
            setTyping(bubble, false);
        }
    }

    @NonNull
    public List<MessageItem> getData() {
        // Returns the live list, including the header item at index 0 and, while typing, the
        // typing item at the end.
        return _data;
    }
    
    /**
     * remove something at position for specified length
     * @param position Position
     * @param length Length
     * @return Number of items removed from the data-set
     */
    public int remove(int position, int length) {
        // len ends up as the number of real messages: the data size minus the typing row and the
        // header.
        int len;
        
        len = _data.size();
        if (_isTyping) {
            len--;
        }

        // skip the header item
        len--;

        // position counts messages without the header, so message p lives at list index p + 1.
        if (position < 0 || position >= len) {
            Logger.warn("MessageAdapter: remove at: " + position + ", but length is: " + len);
            return 0;
        }
        
        Logger.trace("MessageAdapter: remove at: " + position + ", items: " + length);
        
        int removed = 0;

        // Removes at the same index again and again, since later items shift down, and stops at
        // length or at the last message; e.g. with 5 messages, remove(3, 10) removes two items and
        // returns 2.
        while (length > 0 && len > position) {
            _data.remove(position + 1);
            // The state is removed at the same index to keep _state parallel to _data.
            _state.remove(position + 1);
            length--;
            len--;
            removed++;
        }

        return removed;
    }
    
    /**
     * update items starting at position (might go beyond data length and then add new items)
     * @param position Position
     * @param list Data
     * @return Number of items added to the data-set
     */
    public int update(int position, List<MessageItem> list) {
        int len, added;
        
        len = _data.size();
        if (_isTyping) {
            len--;
        }

        // skip the header item
        len--;

        // Unlike insert, position must address an existing message: update cannot start at len.
        if (position < 0 || position >= len) {
            Logger.warn("MessageAdapter: update at " + position + " but length is " + len);
            return 0;
        }
        
        added = 0;
        for (MessageItem newItem : list) {
            // Positions inside the current messages replace items in place, and once position
            // reaches len the remaining items are inserted; e.g. with 3 messages, update(2, three
            // items) replaces message 2, adds two more and returns 2.
            if (position < len) {
                MessageItem oldItem = _data.get(position + 1);

                // if the current item is shown in browser mode and the new item has no url, keep the browser state
                if ((oldItem.url != null && oldItem.url.length() > 0) && (newItem.url == null || newItem.url.length() == 0)) {
                    Logger.trace("MessageAdapter: update - replace item (but maintain browser mode) at " + position);
                    newItem.url = oldItem.url;
                    newItem.internalHtml = oldItem.internalHtml;
                    newItem.internalUrlStyle = oldItem.internalUrlStyle;
                }
                // The state at this index is kept, so per-row flags such as a shown send status
                // carry over to the replacement.
                _data.set(position + 1, newItem);
            }
            else {
                // Positions past the current end append new items before the typing row, each
                // with a fresh state.
                _data.add(position + 1, newItem);
                // The inserted data sits before the typing row, but its state is appended at the
                // end of _state.
                addNewState(-1, 1);
                added++;
            }
            position++;
        }
        
        return added;
    }

    /**
     * insert items list at position
     * @param position Where to insert
     * @param list Items to insert
     */
    public void insert(int position, List<MessageItem> list) {
        int len, items;

        len = _data.size();
        if (_isTyping) {
            len--;
        }

        // skip the header item
        len--;

        // position may equal len, which appends after the last message and before the typing row.
        if (position < 0 || position > len) {
            Logger.warn("MessageAdapter: insert at " + position + " but length is " + len);
            return;
        }

        items = list.size();
        // Both branches insert the data at list index position + 1; they differ only in where the
        // states go.
        if (position < len) {
            // insert to position
            _data.addAll(position + 1, list);
            Logger.trace("MessageAdapter: insert - insert " + items + " items at " + position + ", len: " + _data.size());
            // The states are inserted at the same index, so they stay parallel with the data.
            addNewState(position + 1, items);
        }
        else {
            // append
            _data.addAll(position + 1, list);
            Logger.trace("MessageAdapter: insert - append " + items + " items, len: " + _data.size());
            addNewState(-1, items);
        }
    }

    /**
     * clear all
     */
    public void clear() {
        Logger.trace("MessageAdapter: clear");
        _data.clear();
        _state.clear();
        // The header item is recreated at once, so after clear the list holds only that item.
        createHeader();
        _isTyping = false;
        clearTyping();
        // Only the most recently bound webview is tracked, so only that one is cleared.
        if (_latestWebview != null) {
            _latestWebview.clear();
            _latestWebview = null;
        }
        // Forces the media preview property to be read again on the next bind.
        _previewEnabled = null;
        // Each gif view is cleared and the list dropped; loadAndSetImage creates a new list for
        // the next gif.
        if (_runningAnimations != null) {
            for (SquareImageView img : _runningAnimations) {
                img.clear();
            }
            _runningAnimations.clear();
            _runningAnimations = null;
        }
    }

    /**
     * clear image caches (attachment previews & gifs)
     */
    public void clearCache() {
        ImageLoader loader;
        MemoryCache cache;

        loader = TiApplication.getImageLoader();
        cache = loader.getMemoryCache();
        // Only attachment previews are evicted from the image loader's memory cache; avatars and
        // card previews stay in it, and the disk cache is left untouched.
        for (MessageItem item : _data) {
            if (item.attachments != null) {
                for (MessageItem.Attachment attObj : item.attachments) {
                    if (attObj.preview != null) {
                        MemoryCacheUtils.removeFromCache(attObj.preview, cache);
                    }
                }
            }
        }

        // Evicts every cached gif buffer, including ones this list did not load.
        GifCache.getInstance().evictAll();
    }

    /**
     * set the browser mode at position
     * @param position Position, if < 0 the last item is used
     * @param url Url to browse
     * @param internalHtmlContent Script evaluated in the webview after the page loads
     * @param internalUrlStyle Script evaluated in the webview before the internal HTML
     */
    public void showBrowser(int position, String url, String internalHtmlContent, String internalUrlStyle) {
        int len;
        
        len = _data.size();
        if (_isTyping) {
            len--;
        }

        // skip the header item
        len--;

        // default to the last item
        if (position < 0) {
            // A negative position selects the last message, e.g. 3 when there are 4 messages; with
            // no messages it becomes -1, and the check below rejects it.
            position = len - 1;
        }
        
        if (position < 0 || position >= len) {
            Logger.err("MessageAdapter: showBrowser at " + position + " but length is " + len);
            return;
        }
        
        Logger.trace("MessageAdapter: showBrowser at " + position + ", length: " + len);
        
        // Walks every message so that at most one item keeps a url: the target gets the new url
        // and scripts, and any other item in browser mode is reset. No change notification is sent
        // here, so the new layout types take effect when the rows are next bound.
        for (int j = 0; j < len; j++) {
            MessageItem item = _data.get(j + 1); // +1 to skip the header item
            if (j == position) {
                // only set the item the user wants to browse
                item.url = url;
                item.internalHtml = internalHtmlContent;
                item.internalUrlStyle = internalUrlStyle;
            }
            else if (item.url != null) {
                Logger.trace("MessageAdapter: showBrowser - remove browser view from " + j);
                
                // set other browser items back to normal
                item.url = null;
                item.internalHtml = null;
                item.internalUrlStyle = null;
            }
        }
    }
    
    /**
     * check if an item at position is a webview item
     * @param position Position
     * @return True or False
     */
    public boolean isBrowser(int position) {
        // position is a list position that includes the header, unlike showBrowser; the header and
        // out-of-range positions return false.
        MessageItem item = getItem(position);
        return item != null && item.url != null && item.url.length() > 0;
    }

    /**
     * set or remove typing indicator (add | remove the last item)
     * @param bubble
     * @param notify
     */
    public void setTyping(MessageItem bubble, boolean notify) {
        int len;
        MessageItem lastItem;
        boolean isOn;
        
        // check if typing indicator on or off
        isOn = (bubble != null && bubble.picture != null);
        
        // check if already set / removed
        if (_isTyping == isOn) {
            // A call that does not change the state returns early, so turning typing on twice adds
            // only one bubble.
            return;
        }
        
        // check if the last item is the typing indicator
        len = _data.size();
        // Index 0 is the header, so a list of one item has no last message to inspect.
        lastItem = len > 1 ? _data.get(len - 1) : null;
        
        if (isOn) {
            // turn on - add the bubble to the list, so it will appear like a normal message
            if (lastItem != null && TYPING_BUBBLE_ID.equals(lastItem.id)) {
                // last item is a typing indicator - not expected to be true
                Logger.err("MessageAdapter: setTyping - last item is ALREADY a typing indicator");
            }
            else {
                // add the item
                bubble.id = TYPING_BUBBLE_ID;
                // Makes the bubble look like an incoming chat message from one person, so it
                // inflates the chat layout with a text view to host the animation; the
                // single-space text counts as non-empty, so getView shows that text view.
                bubble.isChat = true;
                bubble.isMe = false;
                bubble.text = " ";
                bubble.numPeople = 1;
                _data.add(bubble);
            }
            // _isTyping is set even when the last item was already a typing bubble.
            _isTyping = true;
            if (notify) {
                notifyDataSetChanged();
            }
        }
        else {
            // turn off - stop the animation and remove the typing indicator item
            clearTyping();
            if (lastItem != null && TYPING_BUBBLE_ID.equals(lastItem.id)) {
                // last item is a typing indicator - remove it
                _data.remove(len - 1);
                // _isTyping is cleared only when the typing bubble was actually found at the end.
                _isTyping = false;
                if (notify) {
                    notifyDataSetChanged();
                }
            }
            else {
                // last item is not a typing indicator - not expected to be true
                Logger.err("MessageAdapter: setTyping - last item is NOT a typing indicator");
            }
        }
    }

    // stop the typing animation and detach it from its view
    private void clearTyping() {
        // Stops the frame animation and removes it from the view that showed it; clear, setData,
        // setTyping (when turning typing off) and the recycler listener for the typing row all
        // call this.
        if (_typingAnimation != null) {
            _typingAnimation.stop();
        }
        if (_typingView != null) {
            _typingView.setBackground(null); 
            _typingView = null;
        }
    }
    
    /**
     * create empty header bubble
     */
    private void createHeader() {
        // Adds the header item and its state at index 0. It is meant for an empty list, and on a
        // non-empty list it returns early only when index 0 is already a header.
        MessageItem bubble;
        
        if (_data.size() != 0) {
            Logger.err("MessageAdapter: createHeader - data set must be empty");
            if (HEADER_BUBBLE_ID.equals(_data.get(0).id)) {
                return; // already created - no need to re-create
            }
            else {
                Logger.err("MessageAdapter: createHeader - first item is not a header");
            }
        }
        
        // set method - create header view
        bubble = new MessageItem();
        bubble.id = HEADER_BUBBLE_ID;
        bubble.header = null;
        // Uses the current _headerHeight in pixels; setHeader later overwrites it.
        bubble.headerHeight = _headerHeight;

        // add it to the top
        _data.add(0, bubble);
        addNewState(0, 1);
    }

    /**
     * Sets the header view and height
     * @param header View Proxy
     * @param height Height, if <= 0, will use previous value (can use this to refresh the view)
     * @param heightInDp Set true if the height passed is in dp (not scaled by display density)
     */
    public void setHeader(TiViewProxy header, int height, boolean heightInDp) {
        MessageItem item;
        
        if (height > 0) {
            // A height in dp is converted, e.g. 98 dp with heightInDp true gives 196 px at density
            // 2; otherwise the value is taken as pixels.
            _headerHeight = heightInDp ? dp2px(height) : height;
        }

        // there must be at least one item - the header
        if (_data.size() == 0) {
            createHeader();
        }
        
        // get the first bubble
        item = _data.get(0);
        // If index 0 holds no header, a new header is inserted in front of the existing items.
        if (!HEADER_BUBBLE_ID.equals(item.id)) {
            Logger.err("MessageAdapter: setHeader - first item is not a header");
            createHeader();
            item = _data.get(0);
        }
        
        // set the view and height
        item.header = header;
        item.headerHeight = _headerHeight;
        // Notifies the list so the header row is rebound with the new view and height.
        this.notifyDataSetChanged();
    }

    /**
     * check if preview enabled, from app property
     * cached value of !"1".equals(Titanium.App.Properties.getString("disableThreadsMediaPreview", "0"))
     * @return True or False
     */
    private boolean isPreviewEnabledSetting() {
        // Reads the app property once and caches it; setData and clear reset the cache to null.
        Boolean isEnabled = _previewEnabled;
        if (isEnabled != null) {
            return isEnabled.booleanValue();
        }
        else {
            TiApplication app = TiApplication.getInstance();
            isEnabled = "1".equals(app.getAppProperties().getString("disableThreadsMediaPreview", "0")) ? Boolean.FALSE : Boolean.TRUE;
            _previewEnabled = isEnabled;
            return isEnabled.booleanValue();
        }
    }
    
    ///////////////////////////////////////////////
    // ADAPTER API
    ///////////////////////////////////////////////

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isEmpty() {
        return _data.size() == 0;
    }

    @Override
    public int getCount() {
        return _data.size();
    }

    @Override
    public MessageItem getItem(int position) {
        // Out-of-range positions yield null, which getView turns into a default view and
        // getItemViewType maps to the hop type.
        return position >= 0 && position < _data.size() ? _data.get(position) : null;
    }

    // used by listview
    @Override
    public long getItemId(int position) {
        String id;
        
        MessageItem item = getItem(position);
        id = item != null ? item.id : String.valueOf(position);
        // The id is the hashCode of the item id, so two items with equal id strings share an id;
        // an item with a null id falls back to its position.
        return id != null ? id.hashCode() : position;
    }

    @Override
    public int getViewTypeCount() {
        return ROW_TYPE_COUNT;
    }

    @Override
    public int getItemViewType(int position) {
        MessageItem item = getItem(position);
        // Checks, in order: missing item, typing bubble, header, hop, then chat or incoming, split
        // by browser mode. This must pick the same kind of layout getView inflates, so a recycled
        // row has the matching sub-views; the typing row inflates the incoming chat layout but
        // gets its own type, so it is not recycled into ordinary rows.
        return item == null ? ROW_TYPE_HOP :
            (_isTyping && TYPING_BUBBLE_ID.equals(item.id) ? ROW_TYPE_TYPING :
                (HEADER_BUBBLE_ID.equals(item.id) ? ROW_TYPE_HEADER :
                    (item.hoptype ? ROW_TYPE_HOP :
                        (item.url == null ||  item.url.length() == 0 ? (item.isChat ? (item.isMe ? ROW_TYPE_CHAT_ME : ROW_TYPE_CHAT_HIM) : ROW_TYPE_INCOMING) :  (item.isChat ? (item.isMe ? ROW_TYPE_CHAT_ME_BROWSER : ROW_TYPE_CHAT_HIM_BROWSER) : ROW_TYPE_INCOMING_BROWSER)))));
    }

    @Override
    public boolean hasStableIds() {
        // Ids are not declared stable, so the list does not use getItemId to keep rows across data
        // changes.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }
    
    // fallback view, used if the row could not be created
    private View getDefaultView(View row, ViewGroup parent) {
        // Reuses the recycled row when there is one; otherwise it tries the header layout and
        // finally an empty LinearLayout, 1 px high and as wide as its parent.
        if (row != null) {
            return row;
        }
        else {
            row = inflate(ID_LAYOUT_TYPE_HEADER, parent);
            if (row != null) {
                return row;
            }

            // inflation failed - return an empty view
            row = new LinearLayout((_proxy.getActivity()));
            row.setLayoutParams(new LinearLayout.LayoutParams(-1, 1));
            row.setBackgroundColor(android.R.color.transparent);
            return row;
        }
    }
    
    // set recycle handler
    private AbsListView.RecyclerListener _recyclerListener = null;

    @SuppressLint("SetTextI18n")
    @Override
    public View getView(final int position, View row, ViewGroup parent) {
        final ImageLoader loader;
        // Lets the anonymous recycler listener call clearTyping on this adapter.
        final MessageAdapter self = this;

        // set the recycler on first call - stops gif animations and the typing animation of recycled rows
        if (_recyclerListener == null) {
            // Created on the first getView and installed on the list once; it then runs for each
            // row moved to the scrap heap.
            _recyclerListener = new AbsListView.RecyclerListener() {
                @Override
                public void onMovedToScrapHeap(View view) {
                    ViewHolder holder = (ViewHolder) view.getTag();
                    if (holder == null) {
                        return;
                    }
                    
                    // check if the view contains any gifs, if so free them
                    while (holder.gifViews != null && holder.gifViews.size() > 0) {
                        Logger.trace("MessageAdapter: view with gifs recycled " + holder.itemPosition);
                        // Removes views one by one until the holder's gif list is empty; only
                        // drawables of the expected animated type are stopped and cleared, and
                        // others are logged and left as they are.
                        ImageView gif = holder.gifViews.remove(0);
                        Drawable drawable = gif.getDrawable();
                        if (drawable != null) {
                            // The drawable type depends on the decoder in use, matching
                            // setGifDrawable: AnimatedImageDrawable when native gif support is on,
                            // the gif library's GifDrawable otherwise.
                            if (Messagelist2Module.nativeGifSupport()) {
                                if (drawable instanceof AnimatedImageDrawable) {
                                    ((AnimatedImageDrawable)drawable).stop();
                                    gif.setImageDrawable(null);
                                }
                                else {
                                    Logger.warn("MessageAdapter: expecting gif drawable in background: " + ((drawable != null) ? drawable.getClass().getName() : "null"));
                                }
                            }
                            else {
                                if (drawable instanceof GifDrawable) {
                                    ((GifDrawable)drawable).stop();
                                    gif.setImageDrawable(null);
                                }
                                else {
                                    Logger.warn("MessageAdapter: expecting gif drawable in background: " + ((drawable != null) ? drawable.getClass().getName() : "null"));
                                }
                            }
                        }
                    }

                    // unset animations if running
                    if (holder.tvText != null) {
                        // On the typing row the animation is detached entirely; any other text
                        // view just loses its scale animation.
                        if (holder.tvText == _typingView) {
                            self.clearTyping();
                        }
                        else {
                            holder.tvText.clearAnimation();
                        }
                    }
                }
            };
            _listview.setRecyclerListener(_recyclerListener);
        }

        // item is null only for an out-of-range position.
        final MessageItem item = getItem(position);
        if (item == null) {
            return getDefaultView(row, parent);
        }

        loader = TiApplication.getImageLoader();

        // a url made this row a browser item - this param will determine the layout (with or without webview) this item be inflated from
        final boolean miniBrowser = (item.url != null && item.url.length() > 0);

        // incoming (not chat, not hop) item
        final boolean isIncoming = !item.hoptype && !item.isChat;

        // Final because the image load callbacks and the webview load callback capture it.
        final ViewHolder holder;

        /**
         * inflate view only if none
         */
        if (row == null) {
            // A new row is inflated only when the list has nothing to recycle; the layout is
            // chosen by header, hop, browser mode and the chat and me flags, mirroring
            // getItemViewType.
            int type;
            if (HEADER_BUBBLE_ID.equals(item.id)) {
                type = ID_LAYOUT_TYPE_HEADER;
            }
            else if (item.hoptype) {
                type = ID_LAYOUT_TYPE_HOP;
            }
            else {
                if (miniBrowser) {
                    if (item.isChat) {
                        type = (item.isMe ? ID_LAYOUT_CHAT_ME_BROWSER : ID_LAYOUT_CHAT_HIM_BROWSER);
                    }
                    else {
                        type = ID_LAYOUT_INCOMING_BROWSER;
                    }
                }
                else {
                    if (item.isChat) {
                        type = (item.isMe ? ID_LAYOUT_CHAT_ME : ID_LAYOUT_CHAT_HIM);
                    }
                    else {
                        type = ID_LAYOUT_INCOMING;
                    }
                }
            }
            row = inflate(type, parent);
            if (row == null) {
                // If inflation fails, the default view is returned instead.
                return getDefaultView(row, parent);
            }

            // set references to sub-views
            holder = new ViewHolder();
            
            /**
             * set reference to layout items
             */
            holder.layoutUnread = row.findViewById(ID_ROW_UNREAD);
            holder.tvUnread = row.findViewById(ID_TXT_UNREAD);
            holder.vSepUnread1 = row.findViewById(ID_SEP_UNREAD1);
            holder.vSepUnread2 = row.findViewById(ID_SEP_UNREAD2);

            holder.ivZigzag = row.findViewById(ID_IMG_ZIGZAG);
            holder.tvTime = row.findViewById(ID_TXT_TIME);
            holder.tvName = row.findViewById(ID_TXT_NAME);
            holder.ivPicture = row.findViewById(ID_IMG_PICTURE);
            holder.ivSecureOvl = row.findViewById(ID_IMG_SECURE_OVL);
            holder.ivStatus = row.findViewById(ID_IMG_STATUS);
            holder.ivBadge = row.findViewById(ID_IMG_BADGE);

            if (miniBrowser) {
                holder.webview = row.findViewById(ID_WEBVIEW);
                holder.webviewFrame = row.findViewById(ID_WEBVIEW_FRAME);
                // The webview is initialised with the proxy, its frame and the list once, when the
                // row is created; setParent refreshes these links on every bind.
                holder.webview.init(_proxy, holder.webviewFrame, _listview);
                holder.spinner = row.findViewById(ID_SPINNER);
            }
            else {
                holder.tvText = row.findViewById(ID_TXT_TEXT);
            }
            
            holder.layoutBubble = row.findViewById(ID_BUBBLE);
            holder.tvPeople = row.findViewById(ID_TXT_PEOPLE);
            holder.tvPeopleSeparator = row.findViewById(ID_TXT_PEOPLE_SEP);
            holder.tvToLine = row.findViewById(ID_TXT_TO_LINE);
            holder.tvSubject = row.findViewById(ID_TXT_SUBJECT);
            holder.layoutQuotes = row.findViewById(ID_LAYOUT_QUOTES);
            holder.layoutCards = row.findViewById(ID_LAYOUT_CARDS);
            holder.layoutAttachments = row.findViewById(ID_LAYOUT_ATTACHMENTS);
            
            holder.layoutRow = row.findViewById(ID_LAYOUT_ROW);
            holder.layoutSwipeFront = row.findViewById(ID_SWIPE_FRONT);
            holder.layoutSwipeBack = row.findViewById(ID_SWIPE_BACK);
            holder.bubbleSpacer = row.findViewById(ID_BUBBLE_SPACER);

            // set the spacer height to the theme margin
            if (holder.bubbleSpacer != null) {
                ViewGroup.LayoutParams params = holder.bubbleSpacer.getLayoutParams();
                // The spacer height follows the theme margin in pixels.
                params.height = THEME_MARGIN;
                holder.bubbleSpacer.setLayoutParams(params);
            }
            
            // set the typefaces
            if (_s_fontNormal != null) {
                // Header rows have none of these text views, so typefaces and tint are applied
                // only to message and hop rows; hop rows also skip the bold fonts.
                if (!HEADER_BUBBLE_ID.equals(item.id)) {
                    holder.tvUnread.setTypeface((_s_fontNormal));
                    holder.tvTime.setTypeface(_s_fontNormal);
                    if (!miniBrowser) {
                        holder.tvText.setTypeface(_s_fontNormal);
                    }
                    
                    if (holder.tvToLine != null) {
                        holder.tvToLine.setTypeface(_s_fontNormal);
                    }
                }
            }
            if (_s_fontBold != null) {
                if (!item.hoptype && !HEADER_BUBBLE_ID.equals(item.id)) {
                    holder.tvName.setTypeface(_s_fontBold);
                    if (holder.tvPeople != null) {
                        holder.tvPeople.setTypeface(_s_fontBold);
                    }
                    holder.tvSubject.setTypeface(_s_fontBold);
                }
            }
            
            // The unread label and both of its separators take the tint color.
            if (_colorTint != null && !HEADER_BUBBLE_ID.equals(item.id)) {
                holder.tvUnread.setTextColor(_colorTint);
                holder.vSepUnread1.setBackgroundColor(_colorTint);
                holder.vSepUnread2.setBackgroundColor(_colorTint);
            }
            
            // save references to sub-views in the tag
            row.setTag(holder);
        }
        else {
            // A recycled row carries its holder in the tag; a row without one is replaced by the
            // default view.
            holder = (ViewHolder) row.getTag();
            if (holder == null) {
                return getDefaultView(row, parent);
            }
            
            // show the placeholder while the picture changes
            if (!item.hoptype && !HEADER_BUBBLE_ID.equals(item.id)) {
                // The avatar tag holds the URL last requested for this view; when it differs from
                // the new item's picture, the placeholder is shown until the load finishes, so the
                // old avatar does not appear on the new message.
                final Object oTag = (holder.ivPicture != null ? holder.ivPicture.getTag() : null);
                final String tag = (oTag != null ? (String) oTag : null);
                if (item.picture == null || !item.picture.equals(tag)) {
                    setImageResource(holder.ivPicture, ID_DRAWABLE_PICTURE_PLACEHOLDER);
                }
            }

            // detach the row from the item it showed before
            if (holder.itemPosition >= 0 && holder.itemPosition < this._data.size()) {
                // The item previously bound to this row loses its view reference, so only the
                // current item points at the row; itemPosition is checked against the data size
                // because items may have been removed since.
                if (this._data.get(holder.itemPosition) != null) {
                    this._data.get(holder.itemPosition).view = null;
                }
            }
        }
        
        // check if the text size setting changed
        if (holder.textSizeSetting != _textSizeSetting) {
            // Text sizes are reapplied only when this row was last sized for a different setting.
            handleTextSizeSettingChange(holder, row, item);
        }
        // set position
        holder.itemPosition = position;

        // keep a reference from the item to its row view
        item.view = row;
        
        /**
         * add header to bubble if first item
         */
        if (HEADER_BUBBLE_ID.equals(item.id)) {
            View view = null;
            // The header view is the outer view of the proxy's TiUIView; with no proxy, or a
            // height of zero, the row collapses.
            if (item.header != null && item.headerHeight > 0) {
                TiUIView uiView = item.header.getOrCreateView();
                if (uiView != null) {
                    view = uiView.getOuterView();
                }
            }
            
            /**
             * add header view to first item
             */
            ViewGroup.LayoutParams params = holder.layoutBubble.getLayoutParams();
            // The first child is removed when it is not the current header view.
            if (holder.layoutBubble.getChildCount() > 0) {
                View child = holder.layoutBubble.getChildAt(0);
                if (child != null && child != view) {
                    holder.layoutBubble.removeView(child);
                }
            }

            if (view != null && item.headerHeight >= 0) {
                // change to header height
                params.height = item.headerHeight;

                // get view layout params
                ViewGroup.LayoutParams viewParms = view.getLayoutParams();
                // A header view without layout params gets the parent's width and the header
                // height.
                if (viewParms == null) {
                    viewParms = new ViewGroup.MarginLayoutParams(-1, item.headerHeight);
                }
                else {
                    viewParms.height = item.headerHeight;
                }
                if (viewParms instanceof ViewGroup.MarginLayoutParams) {
                    ((ViewGroup.MarginLayoutParams) viewParms).setMargins(0, 0, 0, 0);
                }
                
                // set the params
                view.setLayoutParams(viewParms);

                // add view to holder
                if (holder.layoutBubble.getChildCount() == 0) {
                    // The header view may still be attached to another row's bubble, and a view
                    // can have only one parent, so it is detached first.
                    ViewParent viewParent = view.getParent();
                    if (viewParent instanceof ViewGroup) {
                        ((ViewGroup) viewParent).removeView(view);
                    }

                    holder.layoutBubble.addView(view, viewParms);
                }
            }
            else {
                // no header view - collapse
                params.height = 0;
            }
            
            // update layout params
            if (params instanceof ViewGroup.MarginLayoutParams) {
                ((ViewGroup.MarginLayoutParams) params).setMargins(0, 0, 0, 0);
            }

            // update bubble params
            holder.layoutBubble.setGravity(Gravity.CENTER_VERTICAL);
            holder.layoutBubble.setPadding(0, 0, 0, 0);
            holder.layoutBubble.setLayoutParams(params);
            // Header rows return here, skipping all message content and listeners.
            return row;
        }

        /**
         * unread indicator
         */
        if(item.unreadTitle != null) {
            // The unread bar appears only when the item has an unread title.
            holder.tvUnread.setText(item.unreadTitle);
            holder.layoutUnread.setVisibility(View.VISIBLE);
        }
        else {
            holder.layoutUnread.setVisibility(View.GONE);
        }
        
        /**
         * zigzag indicator
         */
        holder.ivZigzag.setVisibility(item.isZigZag ? View.VISIBLE : View.GONE);

        /**
         * time
         */
        if (item.timeSpan == null) {
            // The time spannable is built once per item and cached; unlike body text, it is not
            // rebuilt when the position changes.
            item.timeSpan = AttributedString.toSpannable(item.time, _proxy.getActivity(), position, null);
        }
        // On incoming rows, taps on the time, the name and the to-line fire a click event with
        // action options.
        if (isIncoming) {
            setTextView(holder.tvTime, item.timeSpan, (item.isChat ? _colorText : _colorTime), null);
            setTouchListeners(holder.tvTime, position, "options", false);
            setTouchListeners(holder.tvName, position, "options", false); // allow the name to trigger options menu
            setTouchListeners(holder.tvToLine, position, "options", false); // allow the "to:" to trigger options menu too
        }
        else {
            // Chat and hop rows show the time in the section text color.
            setTextView(holder.tvTime, item.timeSpan, _colorSectionText, null);
        }

        /**
         * hop center hop type
         */
        if (item.hoptype) {
            // A hop row is an outlined bubble holding only its text: its GradientDrawable
            // background gets a separator-colored stroke and a transparent fill, and the method
            // returns before the swipe, picture and content steps.
            GradientDrawable shape;
            
            shape = (GradientDrawable) holder.layoutBubble.getBackground();
            shape.setStroke(BUBBLE_HOP_LINE_WIDTH, _colorSeparator);
            shape.setColor(Color.TRANSPARENT);

            // Hop text is expected to be a plain String, since it is cast directly.
            setTextView(holder.tvText, (String) item.text, _colorSectionText, item.rtlSubject);

            return row;
        }
        // The swipe background starts hidden; handleSwipe shows it only during a drag.
        holder.layoutSwipeBack.setVisibility(View.GONE);

        /**
         * subject
         */
        setTextView(holder.tvSubject, item.subject, _colorText, item.rtlSubject);
        
        /**
         * name
         */
        setTextView(holder.tvName, item.name, (item.isChat ? _colorText : _colorFrom), null);
        
        /**
         * people
         */
        setTextView(holder.tvPeople, item.people, _colorPeople, null);
        // Tapping the people line fires a click with action people.
        setTouchListeners(holder.tvPeople, position, "people", false);

        setTextView(holder.tvToLine, item.toline, (item.isChat ? _colorText : _colorTo), null);
        // The separator is shown only when there is a people line.
        if (holder.tvPeopleSeparator != null) {
            holder.tvPeopleSeparator.setVisibility(item.people != null && item.people.length() > 0 ? View.VISIBLE : View.GONE);
        }

        /**
         * process bubble
         */
        int bubbleId = 0;

        // Chat rows choose the me or other drawable, and a search hit uses the search or current
        // variant; incoming rows in browser mode get none and keep whatever background their row
        // already has.
        if (item.isChat) {
            // chat bubble
            if (item.search != null) {
                // search result (current is the one the user navigated to)
                if (item.search.current) {
                    bubbleId = (item.isMe ? ID_DRAWABLE_CURRENT_ME : ID_DRAWABLE_CURRENT_CHAT);
                }
                else {
                    bubbleId = (item.isMe ? ID_DRAWABLE_SEARCH_ME : ID_DRAWABLE_SEARCH_CHAT);
                }
            }
            else {
                bubbleId = (item.isMe ? ID_DRAWABLE_BUBBLE_ME : ID_DRAWABLE_BUBBLE_CHAT);
            }
        }
        else if (isIncoming && !miniBrowser) {
            // incoming bubble
            if (item.search != null) {
                bubbleId = (item.search.current ? ID_DRAWABLE_CURRENT_INCOMING : ID_DRAWABLE_SEARCH_INCOMING);
            }
            else {
                bubbleId = ID_DRAWABLE_BUBBLE_INCOMING;
            }
        }
        if (bubbleId != 0) {
            holder.layoutBubble.setBackgroundResource(bubbleId);
            // 6 dp padding at the sides and 2 dp at top and bottom, e.g. 12 px and 4 px at density
            // 2.
            int p = dp2px(6);
            int t = dp2px(2);
            holder.layoutBubble.setPadding(p, t, p, t);
        }

        /**
         * bubble picture - the tag holds the expected picture, so late loads for another item are ignored
         */
        holder.ivPicture.setTag(item.picture);
        // Avatar taps fire a click with action people.
        setTouchListeners(holder.ivPicture, position, "people", false); // touch callback on image click

        try {
            // The load is keyed by the view's hashCode, and the target size is the view's current
            // measured size.
            loader.loadImage(item.picture, holder.ivPicture.hashCode(), new ImageSize(holder.ivPicture.getWidth(), holder.ivPicture.getHeight()), _options, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    // A failed load clears the tag, so the next bind shows the placeholder and
                    // requests the picture again.
                    holder.ivPicture.setTag(null);
                    Logger.warn("MessageAdapter: load image failed - reason: " + failReason.getType() + " - " + imageUri);
                }
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    final Object oTag = holder.ivPicture.getTag();
                    final String tag = (oTag != null ? (String)oTag : null);
                    // The bitmap is applied only if the view still expects this item's picture; a
                    // row rebound to another message in the meantime ignores the result.
                    if (tag != null && tag.equals(item.picture)) {
                        holder.ivPicture.setImageBitmap(loadedImage);
                    }
                }
            });
        }
        catch (Throwable ex) {
            Logger.err("MessageAdapter: failed to load image: " + ex.getMessage(), ex);
        }

        /**
         * send status - stays visible once it was shown for this position
         */
        if (holder.ivStatus != null) {
            MessageItem.State state = _state.get(position);
            // Sticky per position: once the status has been shown at this position, it stays
            // visible on later binds even if the item's flag is cleared.
            state.sendStatusVisible |= item.sendStatusVisible;
            if (state.sendStatusVisible && item.sendStatus != null) {
                // The status icon is an asset path under /res/; if the asset is missing, the icon
                // is hidden.
                if (setImageAsset(holder.ivStatus, item.sendStatus)) {
                    holder.ivStatus.setVisibility(View.VISIBLE);
                    setTouchListeners(holder.ivStatus, position, "people", false); // touch callback on image click
                }
                else {
                    holder.ivStatus.setVisibility(View.GONE);
                }
            }
            else {
                holder.ivStatus.setVisibility(View.GONE);
            }
        }
        
        /**
         * badge
         */
        if (holder.ivBadge != null) {
            if (item.badge != null) {
                if (setImageAsset(holder.ivBadge, item.badge)) {
                    holder.ivBadge.setVisibility(View.VISIBLE);
                }
                else {
                    holder.ivBadge.setVisibility(View.GONE);
                }
            }
            else {
                holder.ivBadge.setVisibility(View.GONE);
            }
        }

        /**
         * secure overlay
         */
        if (holder.ivSecureOvl != null) {
            if (item.secure != null) {
                if (setImageAsset(holder.ivSecureOvl, item.secure)) {
                    holder.ivSecureOvl.setVisibility(View.VISIBLE);
                }
                else {
                    holder.ivSecureOvl.setVisibility(View.GONE);
                }
            }
            else {
                holder.ivSecureOvl.setVisibility(View.GONE);
            }
        }

        /**
         * add body text
         */
        int contentWidth = 0; // the content width estimation - will be used to determine the actual bubble width
        if (miniBrowser) {
            // Rebinds the webview to the current proxy, frame and list.
            holder.webview.setParent(_proxy, holder.webviewFrame, _listview);

            // clear a previously bound webview if it is not this row's webview
            if (_latestWebview != null && _latestWebview != holder.webview) {
                // Only one webview is kept live: binding a browser row clears the previous one
                // when it belongs to another row.
                _latestWebview.clear();
            }
            _latestWebview = holder.webview;
            // The tag carries the position, the spinner and the item id for the webview.
            holder.webview.setTag(new EmbeddedWebview.Tag(position, holder.spinner, item.id)); // keep position

            final String currentUrl = holder.webview.getCurrentUrl();

            // The page is reloaded only when the item's url differs from what this webview shows,
            // so rebinding the same row keeps its content.
            if (!item.url.equals(currentUrl)) {
                Logger.trace("MessageAdapter: load external html pos=" + position + ", url: " + item.url);

                // Passes the frame width in dp, e.g. 640 px at density 2 becomes 320.0, then runs
                // the style script before the content script, and finally scrolls this row to the
                // top over 150 ms.
                holder.webview.setLoadCallback(new Runnable() {
                    @Override
                    public void run() {
                        // actual available frame width in dp
                        float dpWidth = (holder.webviewFrame.getWidth() / MessageAdapter.SCREEN_DENSITY);

                        Logger.trace("MessageAdapter: load internal html pos=" + position + ", load content, dpWidth=" + dpWidth);

                        // notify about the width
                        holder.webview.evalJS("__hopSetFrameWidth('" + dpWidth + "')");

                        // first apply the style
                        if (item.internalUrlStyle != null && item.internalUrlStyle.length() > 0) {
                            holder.webview.evalJS(item.internalUrlStyle);
                        }

                        // load content after applying the style
                        if (item.internalHtml != null && item.internalHtml.length() > 0) {
                            holder.webview.evalJS(item.internalHtml);
                        }

                        _listview.smoothScrollToPositionFromTop(position, 0, 150);
                    }
                });
                
                // set initial height if known
                if (item.initialHeight > 0) {
                    // A known height is applied before loading, so the frame does not start at its
                    // layout default.
                    ViewGroup.LayoutParams frameParms = holder.webviewFrame.getLayoutParams();
                    Logger.trace("MessageAdapter: set initial height of webview frame: " + frameParms.height + " -> " + item.initialHeight);
                    frameParms.height = item.initialHeight;
                    holder.webviewFrame.setLayoutParams(frameParms);
                }

                // start the loading process
                holder.webview.load(item.url, position, EmbeddedWebview.PATH);
            }
        }
        else if (!isTextEmpty(item.text)) {
            holder.tvText.setVisibility(View.VISIBLE);
            // contentWidth is the widest text line in pixels and is used below to size a chat
            // bubble.
            contentWidth = setTextViewExpanded(holder.tvText, item, position);
            setTouchListeners(holder.tvText, position, null, false);

            if (item.animate) {
                // Pulses the text between 100% and 80% around its center, 450 ms per pass with
                // reversal; 41 repeats make 42 passes, about 18.9 s.
                ScaleAnimation anime = new ScaleAnimation(1.0f, 0.8f, 1.0f, 0.8f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                anime.setDuration(450);
                anime.setRepeatCount(41);
                anime.setRepeatMode(Animation.REVERSE);
                holder.tvText.startAnimation(anime);
            }
        }
        else {
            // Empty text hides the body text view.
            holder.tvText.setVisibility(View.GONE);
        }

        /**
         * add quotes
         */
        final int quotesWidth = buildQuotes(holder, item, loader, miniBrowser, position);
        
        /**
         * bubble width (passed on to cards and attachments)
         */
        int bubbleWidth;
        if (item.isChat) {
            // The text width gets BUBBLE_TEXT_SPACING added. Rich bubbles take the full
            // _bubbleWidth, while plain text takes its own width but at least BUBBLE_MIN_WIDTH;
            // e.g. at density 2 (spacing 88 px, minimum 150 px), a 40 px text gives 128, raised to
            // 150, and a 100 px text gives 188.
            final int tw = BUBBLE_TEXT_SPACING;
            int w = BUBBLE_MIN_WIDTH;
            
            contentWidth += tw;
            // simple text bubbles shrink to their content (not below the minimum width), all others use the full bubble width
            if (miniBrowser || item.trimmed || item.subject != null || item.isRe || contentWidth >= _bubbleWidth || (item.attachments != null && item.attachments.size() != 0) || (item.cards != null && item.cards.size() != 0) || item.people != null) {
                w = _bubbleWidth;
            }
            else if (contentWidth >= w) {
                w = contentWidth;
            }
            // wider quotes widen the bubble
            if (quotesWidth > w) {
                // A quote wider than the chosen width widens the bubble, with the minimum width as
                // the floor.
                w = quotesWidth;
                if (w < BUBBLE_MIN_WIDTH) {
                    w = BUBBLE_MIN_WIDTH;
                }
            }

            // set background
            if (_isTyping && TYPING_BUBBLE_ID.equals(item.id)) {
                // On the typing row the animation moves to this text view, and the previous host
                // loses its background first, because a single drawable is shared.
                if (_typingView != null) {
                    _typingView.setBackground(null);
                }
                if (holder.tvText != null) {
                    holder.tvText.setBackground(_typingAnimation);
                } // frame animation
                _typingAnimation.start();
                // Remembered so that clearTyping and the recycler listener can detach it.
                _typingView = holder.tvText;
            }
            else {
                if (holder.tvText != null) {
                    holder.tvText.setBackground(null);
                }
                // Listeners are attached here only to non-typing chat bubbles.
                setTouchListeners(holder.layoutBubble, position, null, false);
            }

            // set the new width (height is always wrap)
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.layoutBubble.getLayoutParams();
            // Only the width is set; the height stays as the layout defines it.
            params.width = w;
            holder.layoutBubble.setLayoutParams(params);
            bubbleWidth = w;
        }
        else {
            setTouchListeners(holder.layoutBubble, position, null, false);
            if (holder.tvText != null) {
                setTouchListeners(holder.tvText, position, null, false);
            }
            // Incoming rows pass 0, so cards and attachments fall back to _bubbleWidth.
            bubbleWidth = 0;
        }

        buildCards(holder, item, position, bubbleWidth);
        // hasChildren tells the first picture attachment whether cards sit above it.
        buildAttachments(holder, item, position, bubbleWidth, holder.layoutCards.getChildCount() > 0);

        return row;
    }

    
    /**
     * Fills the quote block and returns its widest measured line in pixels, or 0 when the row has
     * no quote block or the item has no quote.
     */
    @SuppressLint("NewApi")
    private int buildQuotes(final ViewHolder holder, final MessageItem item, ImageLoader loader, boolean miniBrowser, final int position) {
        RelativeLayout.LayoutParams params;

        // resize the quote line to the quotes height
        if (holder.layoutQuotes == null) {
            return 0;
        }
        View vr = holder.layoutQuotes.findViewById(ID_QUOTE_LINE);
        if (_colorTint != null) {
            vr.setBackgroundColor(_colorTint);
        }
        params = (RelativeLayout.LayoutParams)vr.getLayoutParams();
        // The height comes from the quote block's last layout pass, so the line takes the height
        // the block had at that time.
        params.height = holder.layoutQuotes.getHeight();
        vr.setLayoutParams(params);

        /**
         * quote image
         */
        SquareImageView ivr = holder.layoutQuotes.findViewById(ID_QUOTE_IMAGE);
        // The quote image is cleared, its pending load cancelled and it is dropped from the
        // running gif list, so a late image for a previous item cannot appear.
        ivr.clear();
        loader.cancelDisplayTask(ivr);
        if (_runningAnimations != null) {
            _runningAnimations.remove(ivr);
        }

        // if no quote, hide the quotes view
        if (item.quote == null) {
            holder.layoutQuotes.setVisibility(View.GONE);
            return 0;
        }

        // using icon & image
        if (item.quote.icon != null) {
            setImageAsset(ivr, item.quote.icon);
        }
        if (item.quote.image != null && item.quote.image.length() > 0) {
            // Loaded as a QUOTE_IMAGE_SIZE square with the quote corner radius and without a play
            // icon.
            loadAndSetImage(item.quote.image, item.quote.image, item.quote.imageType, ivr, QUOTE_IMAGE_SIZE, QUOTE_IMAGE_SIZE, QUOTE_ROUNDED_CORNER, false, holder, loader);
            ivr.setVisibility(View.VISIBLE);
        }
        else {
            ivr.setVisibility(View.GONE);
        }

        /**
         * quotes texts
         * #1 - title
         * #2 - text
         */
        
        // title
        TextView tvTitle = holder.layoutQuotes.findViewById(ID_QUOTE_TITLE);
        if (_s_fontBold != null) {
            tvTitle.setTypeface(_s_fontBold);
        }
        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, this._fontSubText);
        if (_colorTint != null) {
            tvTitle.setTextColor(_colorTint);
        }
        setTextView(tvTitle, item.quote.title, _colorText, null);
        
        // text
        TextView tvr = holder.layoutQuotes.findViewById(ID_QUOTE_TEXT);
        if (_s_fontNormal != null) {
            tvr.setTypeface(_s_fontNormal);
        }
        if (_colorTint != null) {
            tvr.setTextColor(_colorSubtext);
        }
        tvr.setTextSize(TypedValue.COMPLEX_UNIT_DIP, this._fontSubText);
        setTextView(tvr, item.quote.text, _colorText, null);
        
        // store quote data in view tag (used on click)
        holder.layoutQuotes.setTag(item.quote.data);
        holder.layoutQuotes.setHapticFeedbackEnabled(false);
        holder.layoutQuotes.setOnTouchListener(_touchListener);
        holder.layoutQuotes.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press during a swipe is ignored, so the gesture does not also open the
                // menu.
                if (MessageAdapter.this._swiping) {
                    return false;
                }
                return _listview.handleLongClick(position, getRectangle(v));
            }
        });
        holder.layoutQuotes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag holds the quote data as a JSON string; invalid JSON still fires the
                // event, with an empty quote map.
                String source = (String)v.getTag();
                Logger.trace("MessageAdapter: click quote at " + position + " - " + source);
                KrollDict event = new KrollDict(8);
                KrollDict data;
                try {
                    JSONObject json = new JSONObject(source);
                    data = new KrollDict(json);
                }
                catch (JSONException ex) {
                    // fire an empty map
                    Logger.err("MessageAdapter: click quote at " + position + " - failed to parse tag json");
                    data = new KrollDict();
                }
                event.put("quote", data);
                event.put("position", position);
                event.put("rect", getRectangle(v));
                // The list adds the item data before the click is fired.
                _listview.addItemDataToEvent(event, position);
                _listview.fireClickEvent(event);
            }
        });
        holder.layoutQuotes.setVisibility(View.VISIBLE);
        
        // Both lines are measured against the same width as body text: twice the forced text size
        // when set, otherwise the bubble width minus the text spacing.
        StaticLayout staticLayout = createStaticLayout(tvTitle, item.quote.title != null ? item.quote.title : "", item.textSize > 0 ? dp2px(item.textSize) * 2 : _bubbleWidth - BUBBLE_TEXT_SPACING);
        int w1 = getMaxLineWidth(staticLayout);
        staticLayout = createStaticLayout(tvr, item.quote.text != null ? item.quote.text : "", item.textSize > 0 ? dp2px(item.textSize) * 2 : _bubbleWidth - BUBBLE_TEXT_SPACING);
        int w2 = getMaxLineWidth(staticLayout);
        return Math.max(w1, w2);
    }

    // add items to bubble cards
    private void buildCards(ViewHolder holder, final MessageItem item, final int position, int minimumWidth) {
        ImageLoader loader = TiApplication.getImageLoader();

        // Before the old card views are removed, each card image is cleared, its pending load
        // cancelled and it is dropped from the gif list, so a late result cannot land in a
        // discarded view.
        for (int i = 0; i < holder.layoutCards.getChildCount(); i++) {
            View view = holder.layoutCards.getChildAt(i).findViewById(ID_ATTACH_IMAGE);
            if (view instanceof SquareImageView) {
                SquareImageView img = (SquareImageView)view;
                img.clear();
                
                // stop loading image (do not remove its bitmap)
                loader.cancelDisplayTask(img);
                if (_runningAnimations != null) {
                    _runningAnimations.remove(img);
                }
            }
        }
        holder.layoutCards.removeAllViews();
        // With no cards the container is hidden.
        if (item.cards == null || item.cards.size() == 0) {
            holder.layoutCards.setVisibility(View.GONE);
            return;
        }

        int len = 0;
        TextView btnAction;
        // The card fill color follows the bubble's owner: me, another chat member, or incoming.
        final int innerColor = (item.isChat ? (item.isMe ? _colorInnerMe : _colorInnerChat) : _colorInnerIncoming);
        for (MessageItem.Card card : item.cards) {
            ImageView ivbg;
            boolean isImage = "image".equals(card.type);
            boolean isEvent = "event".equals(card.type);
            // Image cards use the picture layout, event cards the event layout, and any other type
            // the link layout; a card whose layout fails to inflate is skipped.
            RelativeLayout layout = (RelativeLayout) inflate((isImage ? ID_LAYOUT_ATTACH_IMG : (isEvent ? ID_LAYOUT_CARD_EVENT : ID_LAYOUT_CARD_LINK)), holder.layoutCards);
            if (layout == null) {
                continue;
            }

            // Previews are shown only when the app setting allows them and the card has one;
            // otherwise the card keeps its layout's image.
            if (isPreviewEnabledSetting() && card.preview != null) {
                SquareImageView img = layout.findViewById(ID_ATTACH_IMAGE);
                if (!isImage) {
                    // mutate gives this card its own copy of the background, so recoloring it does
                    // not change other views that share the drawable.
                    GradientDrawable shape = (GradientDrawable) (layout.findViewById(ID_BUBBLE)).getBackground().mutate();
                    shape.setStroke(dp2px(2), innerColor);
                    shape.setColor(innerColor);
                }
                
                /**
                 * force card width to the bubble width
                 */

                int actualMaxWidth = (minimumWidth != 0 ? minimumWidth : this._bubbleWidth);
                // Image cards span the bubble width minus the attachment spacing; landscape images
                // keep their aspect ratio, e.g. 800x400 at 300 px wide gives 150 px high, while
                // square, portrait or unknown-height images become a square.
                int desiredWidth = actualMaxWidth - BUBBLE_ATTACH_SPACING;
                int desiredHeight;

                if (isImage) {
                    if (card.h > 0 && card.h < card.w) {
                        desiredHeight = Math.round((float) card.h * desiredWidth / card.w);
                        img.setForcedSize(desiredWidth, desiredHeight);
                    }
                    else {
                        // square | portrait - set the card as square
                        desiredHeight = desiredWidth;
                    }
                }
                else {
                    // Link and event card previews are a fixed square thumbnail.
                    desiredWidth = CARD_PREVIEW_WIDTH;
                    desiredHeight = CARD_PREVIEW_WIDTH;
                }
                
                // A rounded block in the card color fills the space until the preview arrives.
                img.setImageDrawable(createRoundedFillerImage(innerColor, desiredWidth, desiredHeight, CARD_ROUNDED_CORNER));
                // card.url is the gif source and card.preview the still image; loadAndSetImage
                // picks between them by subtype.
                loadAndSetImage(card.url, card.preview, card.subtype, img, desiredWidth, desiredHeight, CARD_ROUNDED_CORNER, false, holder, loader);

                if (len == 0) {
                    // hide separator of first card
                    ivbg = layout.findViewById(ID_ATTACH_SEPARATOR);
                    if (ivbg != null) {
                        ivbg.setVisibility(View.GONE);
                    }
                }
            }
            
            TextView tv = layout.findViewById(ID_ATTACH_TEXT);
            if (tv != null && card.text != null) {
                // The card's text spannable is built on first use and cached on the card.
                if (card.textSpan == null) {
                    card.textSpan = AttributedString.toSpannable(card.text, _proxy.getActivity(), position, null);
                }
                tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, this._fontSubText);
                tv.setText(card.textSpan);
                
                if (_colorText != null) {
                    tv.setTextColor(_colorText);
                }

                tv.setMaxLines(_maxCardLines);
            }
            
            layout.setTag(len); // keep data position as tag
            layout.setHapticFeedbackEnabled(false);
            layout.setOnTouchListener(_touchListener);
            layout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (MessageAdapter.this._swiping) {
                        return false;
                    }
                    return _listview.handleLongClick(position, getRectangle(v));
                }
            });
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the index back from the tag, so the click reports which card was
                    // tapped.
                    int idx = (int) v.getTag();
                    Logger.trace("MessageAdapter: click card at " + position + " - " + idx);
                    KrollDict event = new KrollDict(8);
                    event.put("index", idx);
                    event.put("card", card.data);
                    event.put("url", card.url);
                    event.put("text", card.text);
                    event.put("position", position);
                    event.put("rect", getRectangle(v));
                    _listview.addItemDataToEvent(event, position);
                    _listview.fireClickEvent(event);
                }
            });
            
            String status = null;
            if (isEvent) {
                // The event layout tags its buttons with these three status strings; index nn also
                // picks the matching title from _strEvent.
                String[] values ={ "accepted", "tentative", "declined"};
                // status is taken from the card data map when present; without it, the buttons
                // keep their layout colors.
                if (card.data instanceof HashMap) {
                    Object dataStatus = ((HashMap)card.data).get("status");
                    if (dataStatus instanceof String) {
                        status = (String)dataStatus;
                    }
                }
                
                for (int nn = 0; nn < 3; nn++) {
                    final String action = values[nn];
                    // Each button's handler captures the card index and its own action string.
                    final Integer idx = (Integer) layout.getTag();
                    btnAction = layout.findViewWithTag(action);
                    btnAction.setText(_strEvent[nn]);
                    
                    if (status != null) {
                        int color = 0;
                        
                        if ("accepted".equals(action)) {
                            color = Color.parseColor("#2FC330");
                        }
                        else if ("tentative".equals(action)) {
                            color = Color.parseColor("#ff8000");
                        }
                        else if ("declined".equals(action)) {
                            color = Color.parseColor("#FF0000");
                        }

                        // The button matching the status is filled with its color and gets white
                        // text; the others get the event button background with their color as
                        // text.
                        if (status.equals(action)) {
                            btnAction.setBackgroundColor(color);
                            btnAction.setTextColor(Color.WHITE);
                        }
                        else {
                            btnAction.setBackgroundColor(_colorEventBtn);
                            btnAction.setTextColor(color);
                        }
                    }

                    btnAction.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Logger.dbg("MessageAdapter: click event card: " + action);

                            KrollDict event = new KrollDict(8);
                            event.put("index", idx);
                            event.put("card", card.data);
                            event.put("action", action);
                            event.put("position", position);
                            event.put("rect", getRectangle(v));
                            _listview.addItemDataToEvent(event, position);
                            _listview.fireClickEvent(event);
                        }
                    });
                }
            }

            holder.layoutCards.addView(layout);
            
            len++;
        }
        holder.layoutCards.setVisibility(View.VISIBLE);

        // The tag is the hashCode of the cards list.
        holder.layoutCards.setTag(Integer.valueOf(item.cards.hashCode()));
    }

    /**
     * Decodes gif bytes into an animated drawable on iv and starts it, returning false if decoding
     * fails. On success with an animation, the view is recorded in holder.gifViews so the recycler
     * listener can stop it.
     */
    private boolean setGifDrawable(final SquareImageView iv, byte[] ba, final ViewHolder holder, int loopCount) {
        try {
            if (Messagelist2Module.nativeGifSupport()) {
                // The platform path uses ImageDecoder on a wrapped byte buffer.
                ImageDecoder.Source source = ImageDecoder.createSource(ByteBuffer.wrap(ba));
                if (source == null) {
                    return false;
                }
                Drawable drawable = ImageDecoder.decodeDrawable(source, new ImageDecoder.OnHeaderDecodedListener() {
                    @Override
                    public void onHeaderDecoded(@NonNull ImageDecoder decoder, @NonNull ImageDecoder.ImageInfo info, @NonNull ImageDecoder.Source source) {
                        // clear the corners outside the rounded rect
                        decoder.setPostProcessor(new PostProcessor() {
                            @Override
                            public int onPostProcess(Canvas canvas) {
                                Path path = new Path();
                                // The inverse fill covers everything outside the rounded
                                // rectangle; drawn transparent in SRC mode, it clears those
                                // corners on each decoded frame.
                                path.setFillType(Path.FillType.INVERSE_EVEN_ODD);
                                path.addRoundRect(0, 0, canvas.getWidth(), canvas.getHeight(), ATTACH_ROUNDED_CORNER, ATTACH_ROUNDED_CORNER, Path.Direction.CW);
                                Paint paint = new Paint();
                                paint.setAntiAlias(true);
                                paint.setColor(Color.TRANSPARENT);
                                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
                                canvas.drawPath(path, paint);
                                // TRANSLUCENT tells the decoder that the output now has
                                // transparent pixels.
                                return PixelFormat.TRANSLUCENT;
                            }
                        });
                        decoder.setOnPartialImageListener(new ImageDecoder.OnPartialImageListener() {
                            @Override
                            public boolean onPartialImage(@NonNull ImageDecoder.DecodeException exception) {
                                // Returning true keeps a partly decoded image instead of failing
                                // the decode.
                                return true;
                            }
                        });
                    }
                });
                if (drawable == null) {
                    return false;
                }
                iv.setImageDrawable(drawable);
                // A still image is shown but not registered as a running gif.
                if (!(drawable instanceof AnimatedImageDrawable)) {
                    Logger.warn("MessageAdapter: image is not a gif");
                    return true;
                }
                ((AnimatedImageDrawable)drawable).start();
            }
            else {
                // The library path passes loopCount straight to the drawable.
                GifDrawable drawable = new GifDrawable(ba);
                drawable.setLoopCount(loopCount);
                iv.setImageDrawable(drawable);
                drawable.start();
            }
        }
        catch (IOException ex) {
            Logger.err("MessageAdapter: failed to load gif card - " + ex.getMessage(), ex);
            // Returning false stops loadAndSetImage from caching the buffer.
            return false;
        }
        if (holder.gifViews == null) {
            holder.gifViews = new ArrayList<>();
        }
        holder.gifViews.add(iv);
        return true;
    }
    
    @SuppressLint("SetTextI18n")
    private void buildAttachments(ViewHolder holder, final MessageItem item, final int position, int minimumWidth, boolean hasChildren) {
        ImageLoader loader = TiApplication.getImageLoader();

        // Each old attachment's preview and action images are cleared, and their loads cancelled,
        // before the views are removed.
        for (int j = 0; j < holder.layoutAttachments.getChildCount(); j++) {
            View tb = holder.layoutAttachments.getChildAt(j);
            View view = tb.findViewById(ID_ATTACH_IMAGE);
            if (view instanceof SquareImageView) {
                SquareImageView img = (SquareImageView)view;
                img.clear();
                
                // stop loading image (do not remove its bitmap)
                loader.cancelDisplayTask(img);
                if (_runningAnimations != null) {
                    _runningAnimations.remove(img);
                }
            }
            view = tb.findViewById(ID_ATTACH_ACTION);
            if (view instanceof SquareImageView) {
                SquareImageView img = (SquareImageView)view;
                img.clear();

                // stop loading image (do not remove its bitmap)
                loader.cancelDisplayTask(img);
                if (_runningAnimations != null) {
                    _runningAnimations.remove(img);
                }
            }
        }
        holder.layoutAttachments.removeAllViews();
        if (item.attachments == null || item.attachments.size() == 0) {
            holder.layoutAttachments.setVisibility(View.GONE);
            return;
        }

        int len = 0;
        final int innerColor = (item.isChat ? (item.isMe ? _colorInnerMe : _colorInnerChat) : _colorInnerIncoming);
        for (MessageItem.Attachment attachment : item.attachments) {
            // Entries without a type are skipped.
            if (attachment == null || attachment.type == null) {
                continue;
            }
            
            boolean isVideo = attachment.type.equals("video");
            RelativeLayout layout;
            // Only images and videos that have a preview, while previews are enabled, get the
            // picture layout; everything else becomes a simple file card with icon and name.
            if ((!isVideo && !attachment.type.equals("image")) || !isPreviewEnabledSetting() || attachment.preview == null) {
                // show as simple card
                layout = (RelativeLayout) inflate(ID_LAYOUT_ATTACH, holder.layoutAttachments);
                if (layout == null) {
                    continue;
                }

                // set the card color
                GradientDrawable shape = (GradientDrawable) (layout.findViewById(ID_BUBBLE)).getBackground().mutate();
                // The card's fill and border use the owner's inner color, on a mutated copy of the
                // background.
                shape.setStroke(dp2px(2), innerColor);
                shape.setColor(innerColor);
                TextView tvr = layout.findViewById(ID_ATTACH_TEXT);
                SquareImageView ivr = layout.findViewById(ID_ATTACH_IMAGE);
                SquareImageView ivrAct = layout.findViewById(ID_ATTACH_ACTION);

                // action icon
                if (attachment.actionIcon != null && !attachment.actionIcon.isEmpty()) {
                    ivrAct.setVisibility(View.VISIBLE);
                    setImageAsset(ivrAct, attachment.actionIcon);
                    // The action icon carries the attachment index; its click adds the attachment
                    // to the event with the flag true, while a tap elsewhere on the card passes
                    // false.
                    ivrAct.setTag(len);
                    ivrAct.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int idx = (int) v.getTag();
                            Logger.trace("MessageAdapter: click attachment action, at: " + position + " - " + idx);

                            KrollDict event = new KrollDict(8);
                            event.put("index", idx);
                            event.put("path", attachment.path);
                            event.put("url", attachment.url);
                            event.put("name", attachment.name);
                            event.put("position", position);
                            event.put("rect", getRectangle(v));
                            _listview.addItemDataToEvent(event, position);
                            _listview.addItemAttachmentToEvent(event, position, idx, true);
                            _listview.fireClickEvent(event);
                        }
                    });
                }
                else {
                    ivrAct.setVisibility(View.GONE);
                }

                tvr.setTextSize(TypedValue.COMPLEX_UNIT_DIP, this._fontSubText);
                tvr.setText(attachment.name);
                if (_s_fontBold != null) {
                    tvr.setTypeface(_s_fontBold);
                }
                if (_colorTint != null) {
                    tvr.setTextColor(_colorText);
                }
                // The icon asset is shown first; if previews are enabled and a preview exists, the
                // loaded thumbnail replaces it.
                setImageAsset(ivr, attachment.icon);
                if (isPreviewEnabledSetting() && attachment.preview != null) {
                    loadAndSetImage(attachment.preview, attachment.preview, attachment.subtype, ivr, CARD_PREVIEW_WIDTH, CARD_PREVIEW_WIDTH, CARD_ROUNDED_CORNER, false, holder, loader);
                }
            }
            else {
                // show as picture card
                layout = (RelativeLayout) inflate(ID_LAYOUT_ATTACH_IMG, holder.layoutAttachments);
                if (layout == null) {
                    continue;
                }
                SquareImageView ivr = layout.findViewById(ID_ATTACH_IMAGE);
                // Same sizing rule as image cards: landscape keeps its aspect ratio, anything else
                // becomes a square.
                int desiredWidth = (minimumWidth != 0 ? minimumWidth : this._bubbleWidth) - BUBBLE_ATTACH_SPACING;
                int desiredHeight;

                if (attachment.h > 0 && attachment.h < attachment.w) {
                    desiredHeight = Math.round((float) attachment.h * desiredWidth / attachment.w);
                    ivr.setForcedSize(desiredWidth, desiredHeight);
                }
                else {
                    // square | portrait - set the card as square
                    desiredHeight = desiredWidth;
                }

                ivr.setImageDrawable(createRoundedFillerImage(innerColor, desiredWidth, desiredHeight, CARD_ROUNDED_CORNER));
                // Videos get the play icon drawn on the rounded preview; gif attachments load from
                // the url, others from the preview.
                loadAndSetImage(attachment.url, attachment.preview, attachment.subtype, ivr, desiredWidth, desiredHeight, ATTACH_ROUNDED_CORNER, isVideo, holder, loader);

                if (len == 0) {
                    // separator of the first attachment only shown below cards
                    ImageView ivbg = layout.findViewById(ID_ATTACH_SEPARATOR);
                    if (ivbg != null) {
                        // The first picture attachment shows its separator only when cards sit
                        // above it.
                        ivbg.setVisibility(hasChildren ? View.VISIBLE : View.GONE);
                    }
                }
            }

            layout.setTag(len); // keep data position as tag
            layout.setHapticFeedbackEnabled(false);
            layout.setOnTouchListener(_touchListener);
            layout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (MessageAdapter.this._swiping) {
                        return false;
                    }
                    return _listview.handleLongClick(position, getRectangle(v));
                }
            });
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int idx = (int) v.getTag();
                    Logger.trace("MessageAdapter: click attachment at: " + position + " - " + idx);
                    KrollDict event = new KrollDict(8);
                    event.put("index", idx);
                    event.put("path", attachment.path);
                    event.put("url", attachment.url);
                    event.put("name", attachment.name);
                    event.put("position", position);
                    event.put("rect", getRectangle(v));
                    _listview.addItemDataToEvent(event, position);
                    _listview.addItemAttachmentToEvent(event, position, idx, false);
                    _listview.fireClickEvent(event);
                }
            });
            
            // add to view
            holder.layoutAttachments.addView(layout);
            
            len++;
        }
        holder.layoutAttachments.setVisibility(View.VISIBLE);

        holder.layoutAttachments.setTag(Integer.valueOf(item.attachments.hashCode()));
    }

    // load image from file || url and set it to view
    private void loadAndSetImage(String url, String preview, String subtype, final SquareImageView iv, final int width, final int height, final int rounded, boolean isVideo, final ViewHolder holder, ImageLoader loader) {
        // Gifs are fetched as raw bytes by url; other images go through the image loader from the
        // preview.
        if ("gif".equals (subtype)) {
            TiDrawableReference drawableRef = TiDrawableReference.fromUrl(_proxy, url);
            // The hashCode of the drawable reference for url serves as both the cache key and the
            // load id.
            final int hashcode = drawableRef.hashCode();
            byte[] buffer = GifCache.getInstance().get(hashcode);
            // A cached buffer is decoded at once; otherwise the load manager fetches it, and the
            // listener ignores results for other ids.
            if (buffer != null) {
                setGifDrawable(iv, buffer, holder, 0);
            }
            else {
                GifLoadManager.getInstance().load(drawableRef, new GifLoadListener() {
                    @Override
                    public void loadBufferFinished(int id, byte[] buffer) {
                        if (id != hashcode) {
                            return;
                        }
                        // The buffer is cached only after it has decoded successfully.
                        if (setGifDrawable(iv, buffer, holder, 0)) {
                            GifCache.getInstance().put(hashcode, buffer);
                        }
                    }
                    @Override
                    public void loadBufferFailed() {
                        Logger.warn("MessageAdapter - failed to load gif: " + url);
                    }
                });
            }
            if (_runningAnimations == null) {
                _runningAnimations = new ArrayList<>();
            }
            // The view is registered as running even before its bytes arrive, so clear and the
            // build methods can reset it.
            _runningAnimations.add(iv);
        }
        else {
            try {
                // Requested at the target size; the result is then center-cropped and rounded to
                // exactly width by height.
                loader.loadImage(preview, iv.hashCode(), new ImageSize(width, height), _options, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        Logger.warn("MessageAdapter: load attachment image failed - reason: " + failReason.getType() + " - " + imageUri);
                    }
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        // The rounding step returns null if the output bitmap cannot be allocated,
                        // and that null is what gets set on the view.
                        Bitmap output = getRoundedCornerBitmap(loadedImage, width, height, rounded, isVideo);
                        iv.setImageBitmap(output);
                    }
                });
            }
            catch (Throwable ex) {
                Logger.err("MessageAdapter: failed to load attachment image: " + ex.getMessage(), ex);
            }
        }
    }

    // set the touch, long-click and click listeners of a row sub-view
    // @param callback Action name put in the click event, may be null
    private void setTouchListeners(final View view, final int position, final String callback, boolean removeTouch) {
        // A null view is ignored.
        if (view == null) {
            return;
        }

        // When removeTouch is false, the shared swipe touch listener and a long-press handler are
        // installed; the click listener is set in both cases.
        if (!removeTouch) {
            view.setHapticFeedbackEnabled(false);
            view.setOnTouchListener(_touchListener);
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Long presses go to the list with the view's rectangle, unless a swipe is in
                    // progress.
                    if (MessageAdapter.this._swiping) {
                        return false;
                    }
                    Logger.trace("MessageAdapter: setTouchListeners long click at " + position);
                    return _listview.handleLongClick(position, getRectangle(v));
                }
            });
        }
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.trace("MessageAdapter: setTouchListeners click at " + position);
                KrollDict event = new KrollDict();
                event.put("position", position);
                // The action key is left out when callback is null.
                if (callback != null) {
                    event.put("action", callback);
                }
                event.put("rect", getRectangle(v));
                _listview.addItemDataToEvent(event, position);
                _listview.fireClickEvent(event);
            }
        });
    }

    // handler triggered by the Span - on label click (URL)
    @Override
    public void onClick(View row, String url, int position) {
        // position is the one the spannable was built for in setTextViewExpanded.
        Logger.trace("MessageAdapter: AttributedString.UrlClick.onClick at " + position + ", url: " + url);

        KrollDict event = new KrollDict();
        event.put("position", position);
        event.put("rect", getRectangle(row));
        event.put("url", url);
        _listview.addItemDataToEvent(event, position);
        _listview.fireClickEvent(event);
    }
    
    // return the view rectangle relative to the list view
    public KrollDict getRectangle(View v) {
        // Both locations are in window coordinates, so their difference places the view relative
        // to the list, e.g. a view at (40, 300) in a list at (0, 120) gives x 40 and y 180.
        int[] location = new int[2];
        int[] lloc = new int[2];

        v.getLocationInWindow(location);
        _listview.getLocationInWindow(lloc);
        int width = v.getWidth();
        int height = v.getHeight();

        KrollDict rect = new KrollDict();

        rect.put("x", location[0] - lloc[0]);
        rect.put("y", location[1] - lloc[1]);

        rect.put("width", width);
        rect.put("height", height);

        return rect;
    }

    /**
     * apply the current text sizes to the row's text views
     * @param holder Holder
     */
    private void handleTextSizeSettingChange(ViewHolder holder, View row, final MessageItem item) {

        // Labels get the small font, and subject and body get _fontText; hop rows use the small
        // size for their body.
        if (holder.tvUnread != null) {
            holder.tvUnread.setTextSize(TypedValue.COMPLEX_UNIT_DIP, this._fontSubText);
        }
        if (holder.tvPeople != null) {
            holder.tvPeople.setTextSize(TypedValue.COMPLEX_UNIT_DIP, this._fontSubText);
        }
        if (holder.tvSubject != null) {
            holder.tvSubject.setTextSize(TypedValue.COMPLEX_UNIT_DIP, this._fontText);
        }
        if (holder.tvName != null) {
            holder.tvName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, this._fontSubText);
        }
        if (holder.tvToLine != null) {
            holder.tvToLine.setTextSize(TypedValue.COMPLEX_UNIT_DIP, this._fontSubText);
        }
        if (holder.tvTime != null) {
            holder.tvTime.setTextSize(TypedValue.COMPLEX_UNIT_DIP, this._fontSubText);
        }
        if (holder.tvText != null) {
            holder.tvText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, item.hoptype ? this._fontSubText : this._fontText);
        }

        // Recording the setting stops getView from reapplying the sizes until the setting changes.
        holder.textSizeSetting = _textSizeSetting;
    }
    
    
    ///////////////////////////////////////////////
    // PRIVATE HELPER FUNCTIONS
    ///////////////////////////////////////////////

    /**
     * return a rounded, center-cropped bitmap
     * @param bitmap Source
     * @param w Desired width
     * @param h Desired height
     * @return rounded bitmap
     */
    private Bitmap getRoundedCornerBitmap(Bitmap bitmap, int w, int h, int radius, boolean isVideo) {
        Bitmap output;
        Rect n;
        RectF dst;
        float ratio, widthScale, heightScale;
        int sw, sh;
        int x, y;
        
        // create canvas
        output = TiUIHelper.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // Returns null if the output bitmap cannot be allocated.
        if (output == null) {
            return null;
        }
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();

        // center crop the source to the destination aspect ratio
        ratio = 0.0f;
        // Using the larger of the two scales fills the target, so the source window is a center
        // cut with the target's aspect; e.g. 400x300 into 200x200 gives scales 0.5 and 0.667,
        // ratio 0.667, and a 300x300 window at x 50, y 0.
        widthScale = (float)w / bitmap.getWidth();
        heightScale = (float)h / bitmap.getHeight();
        if (widthScale > heightScale) {
            ratio = widthScale;
        }
        else {
            ratio = heightScale;
        }
        sw = Math.round((float)w / ratio);
        sh = Math.round((float)h / ratio);
        x = Math.round(((float)bitmap.getWidth() - sw) / 2);
        y = Math.round(((float)bitmap.getHeight() - sh) / 2);
        n =  new Rect(x, y, sw + x, sh + y);
        dst = new RectF(0, 0, w, h);
        
        paint.setAntiAlias(true);
        
        // draw the rounded mask
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xff424242);
        // An opaque rounded rectangle is drawn first; SRC_IN then keeps source pixels only inside
        // it, which produces the rounded corners.
        canvas.drawRoundRect(dst, radius, radius, paint);

        // mask it
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, n, dst, paint);

        // check if video file
        if (isVideo) {
            Bitmap overlay;
            int size;

            // overlay as foreground
            size = dp2px(40);
            // A 40 dp play icon is drawn centered over the preview with normal blending, e.g. an
            // 80 px icon on a 300x150 preview lands at (110, 35).
            overlay = getPlayOverlay(size);
            if (overlay != null) {
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
                canvas.drawBitmap(overlay, Math.round((w - size) / 2.0f), Math.round((h - size) / 2.0f), paint);
            }
        }
        
        return output;
    }
    
    private Bitmap getPlayOverlay(int size) {
        // Cached after the first success, so the size passed on the first call is kept for all
        // later calls.
        Bitmap bitmap = _playOverlay;
        if (bitmap != null) {
            return bitmap;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        // On API 26 and later the decoder is asked for sRGB output.
        if (Build.VERSION.SDK_INT >= 26) {
             options.inPreferredColorSpace = ColorSpace.get(ColorSpace.Named.SRGB);
        }

        Bitmap bmp = null;
        try {
            bmp = BitmapFactory.decodeResource(_r, ID_DRAWABLE_PLAY_OVERLAY, options);
            _playOverlay = Bitmap.createScaledBitmap(bmp, size, size, false);
        }
        catch (OutOfMemoryError ex) {
            // On out of memory the app frees memory and tries once more, reusing the decoded
            // bitmap if it exists; a second failure is logged and null is returned.
            TiApplication.freeMemory(true);
            try {
                if (bmp == null) {
                    bmp = BitmapFactory.decodeResource(_r, ID_DRAWABLE_PLAY_OVERLAY, options);
                }
                _playOverlay = Bitmap.createScaledBitmap(bmp, size, size, false);
            }
            catch (OutOfMemoryError er) {
                Logger.err("MessageAdapter: out of memory loading play overlay bitmap " + er);
            }
        }

        return _playOverlay;
    }

    // return a colored image
    private Drawable createRoundedFillerImage(int color, int width, int height, int radius) {
        String key;
        Bitmap bitmap;
        RoundedBitmapDrawable newDrawable;
        Canvas canvas;
        
        // The key combines color, width and height, e.g. color -1 at 300x150 gives k-1-300x150.
        key = "k" + color + "-" + width + "x" + height;

        // The cache holds up to 12 entries shared by all adapters, and the same drawable instance
        // is handed to every view that asks for a key.
        Drawable retval = _s_fillerImageMap.get(key);
        if (retval != null) {
            return retval;
        }

        bitmap = TiUIHelper.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Returns null if the bitmap cannot be allocated.
        if (bitmap == null) {
            return null;
        }
        canvas = new Canvas(bitmap);
        canvas.drawColor(color);
        newDrawable = RoundedBitmapDrawableFactory.create(_r, bitmap);
        newDrawable.setCornerRadius(radius);
        _s_fillerImageMap.put(key, newDrawable);
        return newDrawable;
    }
    
    private void setTextView(TextView view, CharSequence text, @Nullable Integer textColor, @Nullable Boolean isRTL) {
        if (view == null) {
            return;
        }
        // Null or empty text hides the view. RTL direction and right gravity are set when isRTL is
        // true and are not reset otherwise, so a recycled view keeps them.
        if (text != null && text.length() > 0) {
            view.setVisibility (View.VISIBLE);
            view.setText(text);
            if (textColor != null) {
                view.setTextColor (textColor);
            }
            if (isRTL != null && isRTL) {
                view.setTextDirection(View.TEXT_DIRECTION_RTL);
                view.setGravity(Gravity.RIGHT);
            }
        } else {
            view.setVisibility (View.GONE);
        }
    }

    /**
     * Shows the body text and returns its width in pixels for bubble sizing: the widest line or,
     * for an item with a forced textSize, the layout height, which also becomes the view's square
     * size.
     */
    private int setTextViewExpanded(TextView view, MessageItem item, int position) {
        if (view == null) {
            return 0;
        }

        // Plain String text is shown without links and contributes a width of 0.
        if (item.text instanceof String) {
            Logger.warn("MessageAdapter: setTextViewExpanded - text at position " + position + " is not an attributed string: " + (String)item.text);
            setTextView(view, (String)item.text, null, item.rtlText);
            return 0;
        }

        // The spannable is rebuilt whenever the row position changes, because it is created with
        // the position and with this adapter as the URL click handler.
        if (item.textSpan == null || item.textSpanPosition != position) {
            // cache the spannable per position
            item.textSpan = AttributedString.toSpannable(item.text, _proxy.getActivity(), position, this);
            if (item.textSpan == null) {
                view.setVisibility(View.GONE);
                return 0;
            }
            item.textSpanPosition = position;
        }

        view.setVisibility(View.VISIBLE);
        view.setText(item.textSpan);

        // make links clickable
        view.setLinksClickable(true);
        // LinkMovementMethod sends taps on URL spans to their click handlers.
        view.setMovementMethod(LinkMovementMethod.getInstance());
        view.setFocusable(true);

        // create layout to know the width
        StaticLayout layout = createStaticLayout(view, item.textSpan,  (item.textSize > 0 ? dp2px(item.textSize) * 2 : _bubbleWidth - BUBBLE_TEXT_SPACING));
        // The text is measured against twice the forced size in pixels, or else against the bubble
        // width minus the text spacing.
        int width = getMaxLineWidth(layout);

        // a text with a forced size gets a square view sized to its height
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)view.getLayoutParams();
        if (item.textSize > 0) {
            // e.g. textSize 20 at density 2 wraps at 80 px, and a layout 60 px high gives a 60x60
            // view and a width of 60.
            width = layout.getHeight();
            params.width = width;
            params.height = width;
        }
        else {
            params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        view.setLayoutParams(params);
        return width;
    }
    
    private StaticLayout createStaticLayout(TextView view, CharSequence text, int width) {
        // Uses the Builder on API 23 and later and the older constructor otherwise; both wrap at
        // width with the TextView's paint, so the font size and typeface must be set on the view
        // first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return StaticLayout.Builder.obtain(text, 0, text.length(), view.getPaint(), width).build();
        }
        else {
            return new StaticLayout(text, view.getPaint(), width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);
        }
    }

    private int getMaxLineWidth(StaticLayout layout) {
        int j, lines;
        float current, max;

        max = 0.0f;
        for (j = 0 , lines = layout.getLineCount(); j < lines ; j++) {
            if ((current = layout.getLineWidth(j)) > max) {
                max = current;
            }
        }
        // e.g. a widest line of 123.4 px gives 124 + 3 = 127, and a layout with no lines gives 3.
        return (int)Math.ceil(max) + 3; // small safety margin
    }
    
    // return true if text is NULL or empty (used to decide to show or no empty bubble)
    private boolean isTextEmpty(Object textObj) {
        // Only a String, or a map's text entry, is inspected; null and any other type count as
        // empty. A single space, as in the typing bubble, is not empty.
        String text = "";
        if (textObj instanceof String) {
            text = (String) textObj;
        }
        else if (textObj instanceof HashMap) {
            text = asString(((HashMap)textObj).get("text"));
        }
        return (text.length() == 0);
    }

    // convert string | nullable object to string | return "" empty if null
    private static String asString(Object obj) {
        if (obj == null) {
            return "";
        }
        return obj instanceof String ? (String)obj : String.valueOf(obj);
    }
    

    /**
     * Helper function to convert dp to pixels
     * @param dp The amount of dp to convert to pixels.
     * @return The calculated amount of pixels.
     */
    private int dp2px(float dp) {
        // Rounded to the nearest pixel, e.g. 6 dp at density 2.75 is 16.5 px and rounds to 17.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, _dm));
    }

    // set the image resource on ImageView, retrying once after freeing memory
    // @params iv Image view to set
    // @params resId Resource ID
    private void setImageResource(ImageView iv, int rId) {
        // On out of memory the app frees memory and the call is retried once; a second failure is
        // only logged.
        try {
            iv.setImageResource(rId);
        }
        catch (OutOfMemoryError ex) {
            TiApplication.freeMemory(true);
            try {
                Logger.warn("MessageAdapter: out of memory setting image resource " + rId);
                iv.setImageResource(rId);
            }
            catch (OutOfMemoryError ex2) {
                Logger.err("MessageAdapter: out of memory setting image resource " + rId, ex2);
            }
        }
    }

    // set an icon from assets to the view
    // only paths under /res/ are supported, they are loaded from the Resources assets folder
    private boolean setImageAsset(ImageView iv, String fullpath) {
        Drawable icon;
        String strPath;
        
        // e.g. /res/icons/x.png is read from the asset Resources/res/icons/x.png; any other path
        // is rejected with false.
        if (fullpath.startsWith("/res/")) {
            strPath = "Resources" + fullpath;

            try {
                AssetManager manager = TiApplication.getInstance().getAssets();
                InputStream is = manager.open(strPath);
                icon = Drawable.createFromStream(is, null);
                is.close();
                iv.setImageDrawable(icon);
            }
            catch (Throwable ex) {
                Logger.err("MessageAdapter: setImageAsset failed to load asset " + fullpath + " - " + ex.getMessage(), ex);
                // Any failure returns false, which lets callers hide the view.
                return false;
            }
        }
        else {
            Logger.err("MessageAdapter: setImageAsset can only load assets from /res - " + fullpath);
            return false;
        }
        
        return true;
    }


    ///////////////////////////////////////////////
    // swipe to reply
    ///////////////////////////////////////////////
    
    private BitmapDrawable _replyIcon;
    /**
     * Swipe state shared by all rows: set on ACTION_DOWN over a row, used during moves and reset
     * when the slide-back animation ends.
     */
    private boolean _swiping;
    private View _swipeView; // the view that will be animated
    private View _swipeBackView; // the background view that will be displayed
    /**
     * Raw screen coordinates of the down event; the drag deltas are measured from them.
     */
    private float _downX;
    private float _downY;
    /**
     * List position of the row under the down event, or -1 when there is none.
     */
    private int _downPosition = -1;
    private ImageView _swipeActionImage;
    /**
     * One touch listener for all row sub-views: a consumed swipe returns true, and any other event
     * is forwarded to the list and reported unconsumed, so clicks and long presses still work.
     */
    private final View.OnTouchListener _touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (handleSwipe(v, event)) {
                return true;
            }
            else {
                _listview.handleTouchEvent(event);
            }
            return false;
        }
    };

    // return true if swiping
    public boolean isSwiping() {
        return _swiping;
    }

    // handle swipe touch events, returns true if the event was consumed by the swipe
    private boolean handleSwipe(View v, MotionEvent event) {
        // Called for each touch on a row sub-view: DOWN records the row and its swipe views, MOVE
        // starts and follows the drag, and UP or CANCEL fires the reply and animates the row back.
        switch (event.getActionMasked()) {
            default:
                break;
            case MotionEvent.ACTION_MOVE:
            {
                float xDelta;
                
                xDelta = event.getRawX() - _downX;
                
                // check if need to start swiping
                if (!_swiping && _swipeBackView != null) {
                    // A swipe starts only when DOWN found a row and the finger has moved more than
                    // DELTA_FOR_CLICK sideways while staying within it vertically.
                    float yDelta = event.getRawY() - _downY;
                    if (Math.abs(xDelta) > MessageList.DELTA_FOR_CLICK && Math.abs(yDelta) < MessageList.DELTA_FOR_CLICK) {
                        Logger.dbg("MessageAdapter [SWIPE]: move - start swipe: " + xDelta);

                        _swiping = true;
                        
                        // set swipe background
                        _swipeActionImage = _swipeBackView.findViewById(ID_SWIPE_IMG_ACTION);
                        // The reply icon becomes the action image background.
                        _swipeActionImage.setBackground(_replyIcon);

                        // keep the action image vertically inside the visible part of the row
                        int full = _swipeBackView.getWidth();
                        int side = _swipeActionImage.getHeight();
                        // The image starts just past the right edge of the back view.
                        _swipeActionImage.setTranslationX(full + THEME_MARGIN);
                        // yCut and eCut are the row's top and bottom in list coordinates; a
                        // negative top, or a bottom below the list, means part of the row is
                        // hidden.
                        final int yCut = getYinParent(_listview, _swipeView);
                        final int eCut = _swipeView.getHeight() + yCut;
                        final int yActionCut = getYinParent(_listview, _swipeActionImage);
                        final int eActionCut = yActionCut + side;
                        if (yCut < 0) {
                            // row cut at the top
                            if (((eCut - side) / 2) >= 0) {
                                // Cut at the top: the icon is centered in the visible part
                                // 0..eCut, e.g. eCut 200 and a 40 px icon put its top at 80; if
                                // the visible part is shorter than the icon, the icon is aligned
                                // to the row's bottom.
                                int yDiff = (eCut - side) / 2 - yActionCut;
                                _swipeActionImage.setTranslationY(yDiff);
                            }
                            else {
                                int yDiff = eCut - eActionCut;
                                _swipeActionImage.setTranslationY(yDiff);
                            }
                        }
                        else if (eCut > _listview.getHeight()) {
                            // row cut at the bottom
                            if (((_listview.getHeight() - yCut - side) / 2) >= 0) {
                                // Cut at the bottom: the icon is centered in yCut..list height, or
                                // aligned to the row top when the visible part is shorter than the
                                // icon.
                                int yDiff = -(yActionCut - yCut - ((_listview.getHeight() - yCut - side) / 2));
                                _swipeActionImage.setTranslationY(yDiff);
                            }
                            else {
                                int yDiff = yCut - yActionCut;
                                _swipeActionImage.setTranslationY(yDiff);
                            }
                        }
                        else {
                            // not cut, make sure no current translate
                            _swipeActionImage.setTranslationY(0);
                        }
                        _swipeBackView.setVisibility(View.VISIBLE);

                        // keep the list from intercepting the horizontal swipe
                        this._listview.requestDisallowInterceptTouchEvent(true);
                    }
                }
                
                // if is swiping, calculate positions & displacements
                if (_swiping) {
                    float translation;
                    
                    int w = this._swipeActionImage.getWidth();
                    // Only leftward drags move the row: a rightward delta keeps it at 0, and the
                    // row follows the finger up to twice the icon width plus margin, e.g. it stops
                    // at -116 with w 48 and margin 10.
                    if (xDelta > 0) {
                        translation = 0;
                    }
                    else {
                        if (xDelta < (-(w + THEME_MARGIN) * 2)) {
                            translation = (-(w + THEME_MARGIN) * 2);
                        }
                        else {
                            translation = xDelta;
                        }
                    }
                    // The icon slides from w + margin (hidden) to -margin as the row moves, e.g.
                    // with w 48 and margin 10, a delta of -30 puts it at 28 and -80 clamps to -10.
                    float translationView = xDelta + w + THEME_MARGIN;
                    if (translationView > (w + THEME_MARGIN)) {
                        translationView = (w + THEME_MARGIN);
                    }
                    else if (translationView < -THEME_MARGIN) {
                        translationView = -THEME_MARGIN;
                    }
                    this._swipeView.setTranslationX(translation);
                    this._swipeActionImage.setTranslationX(translationView);
                    // Moves are consumed while swiping, so the row's own click and long press do
                    // not fire.
                    return true;
                }
            }
            break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            {
                if (this._swiping) {
                    float translation, translationView;

                    float xDelta = event.getRawX() - this._downX;
                    int w = this._swipeActionImage.getWidth();
                    // The reply fires only on a real UP past twice the margin plus the icon width,
                    // e.g. beyond -68 px with w 48 and margin 10; CANCEL only animates back.
                    if (event.getActionMasked() == MotionEvent.ACTION_UP && this._downPosition != -1 && xDelta < -(THEME_MARGIN * 2 + w)) {
                        Logger.dbg("MessageAdapter [SWIPE]: up - fire swipe action event");
                        
                        KrollDict swipeEvent = new KrollDict();
                        swipeEvent.put("position", this._downPosition);
                        swipeEvent.put("action", "reply");
                        swipeEvent.put("rect", getRectangle(_swipeView));
                        _listview.addItemDataToEvent(swipeEvent, this._downPosition);
                        // Fired on the proxy as swipeAction, with action reply and the swiped
                        // view's rectangle.
                        this._proxy.fireEvent("swipeAction", swipeEvent);

                        // mark time, so next tap can be ignored
                        _listview.markEventTime(this._downPosition, 600);
                    }
                    else {
                        Logger.dbg("MessageAdapter [SWIPE]: up - end swiping (without event)");
                    }

                    // current translation of the swiped view
                    if (xDelta > 0) {
                        translation = 0;
                    }
                    else {
                        if (xDelta < -(w + THEME_MARGIN) * 2) {
                            translation = -(w + THEME_MARGIN) * 2;
                        }
                        else {
                            translation = xDelta;
                        }
                    }

                    // current translation of the action image
                    translationView = xDelta + w + THEME_MARGIN;
                    if (translationView > (w + THEME_MARGIN)) {
                        translationView = w + THEME_MARGIN;
                    }
                    else if (translationView < -THEME_MARGIN) {
                        translationView = -THEME_MARGIN;
                    }
                    
                    // duration for the image to slide back, at most 100 milliseconds
                    long duration = Math.round(100 * (w + THEME_MARGIN - translationView) / (0 - translation));
                    // The icon's slide time scales with the distance it has left relative to the
                    // row's: w 48, margin 10 and delta -80 give 100 * 68 / 80 = 85 ms with a 15 ms
                    // delay; a rightward release divides 0 by 0, which rounds to 0 ms with a 100
                    // ms delay.
                    if (duration > 100) {
                        duration = 100;
                    }
                    
                    // delay the image so both animations end together
                    final long delay = 100 - duration;

                    // The row slides back over 100 ms, and the icon starts after the delay so that
                    // both finish together.
                    this._swipeActionImage.animate().translationX(w + THEME_MARGIN).setDuration(duration).setStartDelay(delay);
                    this._swipeView.animate().translationX(0).setDuration(100).setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationCancel(Animator animation) {
                            this.onAnimationEnd(animation);
                        }
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // Runs on end or cancel, clearing every swipe reference so the next
                            // DOWN starts fresh.
                            if (_swipeBackView != null) {
                                _swipeBackView.setVisibility(View.GONE);
                            }

                            _swipeActionImage = null;
                            _swipeBackView = null;
                            _swipeView = null;

                            _swiping = false;
                            _downY = _downX = 0;
                            _downPosition = -1;
                        }
                        @Override
                        public void onAnimationRepeat(Animator animation) {
                            // not used
                        }
                        @Override
                        public void onAnimationStart(Animator animation) {
                            // not used
                        }
                    });
                    // Consuming the UP keeps the drag from also counting as a click.
                    return true;
                }
            }
            break;
            case MotionEvent.ACTION_DOWN:
            {
                // locate the row under the touch and prepare its swipe views
                int[] lloc = new int[2];
                // Raw coordinates are converted to list-local ones to hit-test the visible
                // children.
                this._listview.getLocationOnScreen(lloc);

                int x = (int)event.getRawX() - lloc[0];
                int y = (int)event.getRawY() - lloc[1];

                int groupCount = (this._listview).getChildCount();
                int first = (this._listview).getFirstVisiblePosition();
                for (int i = 0; i < groupCount; i++){
                    View child = (this._listview).getChildAt(i);
                    child.getHitRect(_rect);
                    if (_rect.contains(x, y)){
                        // The child index plus the first visible position gives the list position.
                        int position = first + i;

                        // the typing bubble can't be swiped
                        if (getItemViewType(position) == ROW_TYPE_TYPING) {
                            // A DOWN on the typing row returns without recording any swipe views.
                            return false;
                        }

                        try {
                            // Only a consistency check: a mismatch is logged and the computed
                            // position is still used.
                            int pos = this._listview.getPositionForView(child);
                            if (pos != position) {
                                Logger.warn("MessageAdapter: DOWN position doesn't match: child=" + i + ", first=" + this._listview.getFirstVisiblePosition() + ", child=" + pos);
                            }
                        }
                        catch (Throwable ex) {}

                        Logger.dbg("MessageAdapter [SWIPE]: down - pos: " + position);

                        // Rows without a swipe front view cannot be swiped.
                        this._swipeView = child.findViewById(ID_SWIPE_FRONT);
                        if (this._swipeView == null) {
                            return false;
                        }
                        
                        this._swipeBackView = child.findViewById(ID_SWIPE_BACK);
                        this._swipeBackView.setVisibility(View.INVISIBLE);
                        this._swipeActionImage = this._swipeBackView.findViewById(ID_SWIPE_IMG_ACTION);

                        // start the action image outside the right edge
                        this._swipeActionImage.setTranslationX((this._swipeBackView.getWidth() + THEME_MARGIN));

                        this._downX = event.getRawX();
                        this._downY = event.getRawY();
                        this._downPosition = position;

                        // DOWN is not consumed, so the list and the view still receive it.
                        return false;
                    }
                }
            }
            break;
        }
        return false;
    }
    
    
    ///////////////////////////////////////////////
    // private gui process helpers
    ///////////////////////////////////////////////

    // get the top of a view relative to the given ancestor
    private static int getYinParent(ViewGroup parent, View child) {
        // Sums each ancestor's top up to, but not including, parent; e.g. a view 20 px into a row
        // whose top is 300 gives 320. If parent is not an ancestor, the sum runs to the root.
        int result = child.getTop();
        View v = (View)child.getParent();
        if (v == child) {
            return result;
        }
        while ((v != null) && (v!= parent)) {
            result += v.getTop();
            v = (View)v.getParent();
        }
        return result;
    }
}
