package com.obnora.gcmjs2;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ColorSpace;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.util.ArraySet;
import android.view.View;

import androidx.core.app.NotificationCompat;
import androidx.core.app.Person;
import androidx.core.app.RemoteInput;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.security.ProviderInstaller;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.messaging.FirebaseMessaging;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.obnora.tiles.LaunchTileService;
import com.obnora.widget2.HopWidgetProvider;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.BreakIterator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import me.leolin.shortcutbadger.ShortcutBadger;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.CertificatePinner;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.kroll.KrollFunction;
import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.KrollRuntime;
import org.appcelerator.kroll.annotations.Kroll;
import org.appcelerator.kroll.common.Log;
import org.appcelerator.kroll.common.LoggingAsyncTask;
import org.appcelerator.kroll.common.TiMessenger;
import org.appcelerator.titanium.TiApplication;
import org.appcelerator.titanium.TiBaseActivity;
import org.appcelerator.titanium.TiBlob;
import org.appcelerator.titanium.TiProperties;
import org.appcelerator.titanium.io.TiFileFactory;
import org.appcelerator.titanium.util.TiActivityResultHandler;
import org.appcelerator.titanium.util.TiActivitySupport;
import org.appcelerator.titanium.util.TiConvert;
import org.appcelerator.titanium.util.TiPlatformHelper;
import org.appcelerator.titanium.util.TiRHelper;
import org.appcelerator.titanium.util.TiUIHelper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Kroll.module(name = "Gcmjs2", id = "com.obnora.gcmjs2")
public class Gcmjs2Module extends KrollModule {

    /**
     * Used both as the log tag and as a prefix inside every message written by the log helpers
     * below.
     */
    public static final String TAG = "[HOP][PUSH]";

    /**
     * Extras key under which a group summary stores the hash of the content it shows;
     * updateSummaryNotificationImpl reads it back from the active summary and skips reposting when
     * the new hash is equal.
     */
    private static final String EXTRA_CONTENT_HASH = "com.obnora.app.n.xtra.hash";

    // summary notification: group/channel ids - priority messages
    private static final String NOTIFICATION_GROUP_PRIORITY = "com.obnora.app.grp.p.";
    /**
     * Priority channel ids are this prefix plus the account id, while the matching group id above
     * is used as-is with no account suffix, so priority notifications of every account share one
     * group.
     */
    private static final String NOTIFICATION_CHANNEL_PRIORITY = "com.obnora.app.ch.p.";
    // summary notification: group/channel ids - other messages
    private static final String NOTIFICATION_GROUP_OTHER = "com.obnora.app.grp.o.";
    /**
     * Other-channel ids also get the account id appended; createNotificationChannels creates these
     * channels at minimum importance with the "silent" sound, and the shared other group has no
     * account suffix.
     */
    private static final String NOTIFICATION_CHANNEL_OTHER = "com.obnora.app.ch.o.";
    /**
     * calendar events notification channel id prefix: "com.obnora.app.ch.cal." + account
     * calendar notification group id: "com.obnora.app.grp.cal."
     */
    private static final String NOTIFICATION_GROUP_CALENDAR = "com.obnora.app.grp.cal.";
    /**
     * showCalendarNotification builds the channel id from the alarm's uid with this prefix, so the
     * id format here must match the one createNotificationChannels uses when it creates the
     * calendar channel.
     */
    private static final String NOTIFICATION_CHANNEL_CALENDAR = "com.obnora.app.ch.cal.";
    /**
     * video-chat notification group id: "com.obnora.app.grp.o.vc"
     * video-chat notification channel id: "com.obnora.app.ch.p.vc"
     */
    private static final String NOTIFICATION_GROUP_VIDEOCHAT = "com.obnora.app.grp.o.vc";
    /**
     * Fixed ids shared by all accounts; showNotification switches to them whenever the push sound,
     * after its extension is stripped, is exactly "videocall".
     */
    private static final String NOTIFICATION_CHANNEL_VIDEOCHAT = "com.obnora.app.ch.p.vc";
    // notification channel group ids - account
    private static final String NOTIFICATION_CHANNEL_GROUP = "com.obnora.app.chgrp.";
    /**
     * The account form gets the user id appended and holds that account's channels, so deleting it
     * removes them together; the video-chat group is one fixed id with no account part.
     */
    private static final String NOTIFICATION_CHANNEL_GROUP_VID = "com.obnora.app.chgrp.vc";
    // notification channel ids - custom
    private static final String NOTIFICATION_CHANNEL_CUSTOM = "com.obnora.app.ch."; // + tid + "." + account
    /**
     * Ticker text longer than this many characters is cut at the first word boundary after this
     * index in showNotification, and the localized ellipsis is appended.
     */
    private static final int NOTIFICATION_TICKER_TRIM = 80;
    /**
     * Prepended to the titles and texts of message and calendar notifications, as the existing
     * comment in showNotification notes.
     */
    private static final String LTR = "\u200e\u200b\u202c";

    /**
     * Set by the constructor; getNotificationData compares it with the current time so tap data
     * stored shortly before the module loaded is still delivered.
     */
    private static long _moduleLoadTime = 0;
    /**
     * Time of the previous playSound call in milliseconds; playSound compares against it to keep
     * sounds at least two seconds apart.
     */
    private static long _lastNotificationTime = 0;
    // Google play services
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 667;
    /**
     * SharedPreferences key of the stored messaging token; getCurrentToken reads it and
     * onTokenRefresh writes it.
     */
    private static final String PROPERTY_REG_ID = "registration_id";

    /**
     * Keys of the pending notification-tap JSON and the time it was stored; setNotificationDataImp
     * writes both and getNotificationData reads and clears the data.
     */
    private static final String PROPERTY_NOTIF_DATA = "notification_data";
    private static final String PROPERTY_NOTIF_TIME = "notification_time";
    /**
     * Grace period after module load during which getNotificationData still returns stored tap
     * data even when it is older than five seconds.
     */
    private static final long NOTIFICATION_INTERVAL_MS = 2000;
    /**
     * Large-icon size in pixels; 0 means not read yet, and getLargeIconSize fills it on first use
     * and reuses it for the process.
     */
    private static int _largeIconSize = 0;

    /**
     * SharedPreferences key of the JSON array of scheduled calendar alarms;
     * scheduleCalendarNotifications replaces it and reschedulePendingCalendarAlarms replays it.
     */
    private static final String PROPERTY_CAL_ALARMS = "calendar_alarms";

    /**
     * Default accent color of notifications and summaries, and the fallback of
     * getAccountColorSetting whenever no account color can be read.
     */
    private static final int TINT_COLOR = Color.parseColor("#0084ff");

    /**
     * The most recently constructed module; static code reaches instance work such as firing JS
     * callbacks through it and skips that work while it is null.
     */
    private static Gcmjs2Module _s_instance = null;
    /**
     * JS callbacks stored by handleRegisterForPushNotifications and cleared by each new
     * constructor; every fire method checks them again on the runtime thread because they can
     * change between posting and running.
     */
    private static KrollFunction onSuccessCallback;
    private static KrollFunction onMessageCallback;
    private static KrollFunction onDataCallback;
    private static KrollFunction onStateCallback;

    /**
     * Localized strings parsed from the "lang.module.gcm" app property; str and getStrings load
     * them lazily and registration reloads them.
     */
    private static JSONObject _s_strings = null;
    /**
     * Parsed "color.coding" property; once a parse succeeds it is never reset, so later changes to
     * that property are not read again in this process.
     */
    private static JSONObject _s_accountColors = null;

    /**
     * Last Play services availability code; onResume repeats the check only while this differs
     * from SUCCESS.
     */
    private static int _s_playServicesResult = ConnectionResult.SUCCESS;

    /**
     * Listener registered by onAppCreateDefer; the null check there keeps a second startup from
     * adding another listener.
     */
    private static TiApplication.ActivityTransitionListener _s_appStateListener = null;
    /**
     * True while an activity is resumed, as reported by the transition listener;
     * handleRegisterForPushNotifications also sets it, and isInFg returns it once the runtime is
     * up.
     */
    private static boolean _s_oneActivityResumed = false;

    /**
     * _s_data holds the map given to setData, and _s_pendingData marks it as not yet delivered;
     * fireData clears the flag when it posts the data to the JS data callback.
     */
    private static HashMap<String, Object> _s_data = null;
    private static boolean _s_pendingData = false;

    /**
     * Launch activity, package name and per-zone API base URLs, each resolved on first use and
     * then cached.
     */
    private static String HOP_ACTIVITY_NAME;
    private static String HOP_PACKAGE_NAME;
    public static HashMap<String, String> HOP_DOMAIN;

    // Account settings cache
    public static HashMap<String, Gcmjs2Module.AccountUser> _s_cachedAccountUsers = new HashMap<>();

    /**
     * Accounts of sync pushes collected during the 300 ms window in handleSyncPush; an empty set
     * means no window is open, and all access synchronizes on the set itself.
     */
    private final HashSet<String> _lastSyncAccounts = new HashSet<>(4);

    /**
     * Parses the "lang.module.gcm" app property into _s_strings. A missing value, one shorter than
     * 20 characters, or invalid JSON is only logged, and the previous _s_strings stays in place,
     * so str keeps serving earlier strings or its defaults.
     */
    private static void readModuleStrings()
    {
        TiApplication app = TiApplication.getInstance();
        if( app == null )
        {
            loge( "readModuleStrings - application not loaded" );
            return;
        }
        TiProperties ap = getAppProperties(app);
        String settingsValue = ap.getString("lang.module.gcm", null);
        if( settingsValue == null || settingsValue.length() < 20 )
        {
            logw( "readModuleStrings - illegal settings: " + settingsValue );
        }
        else
        {
            try
            {
                _s_strings = new JSONObject(settingsValue);
            }
            catch (JSONException e)
            {
                loge( "readModuleStrings - Error parsing settings json: " + settingsValue + " - " + e.getMessage(), e );
            }
        }
    }

    /**
     * Each construction replaces the static instance, resets the load time used by
     * getNotificationData and drops all JS callbacks, so callbacks must be registered again after
     * a new module instance is made.
     */
    public Gcmjs2Module()
    {
        logi( "ctor" );
        _s_instance = this;
        _moduleLoadTime = System.currentTimeMillis();
        onSuccessCallback = null;
        onMessageCallback = null;
        onDataCallback = null;
        onStateCallback = null;
    }

    /**
     * Writes at verbose level through Log.v.
     */
    public static void logd(String msg) {
        Log.v(TAG, TAG + " " + msg);
    }

    public static void logi(String msg) {
        Log.i(TAG, TAG + " " + msg);
    }

    public static void logw(String msg) {
        Log.w(TAG, TAG + " " + msg);
    }

    public static void logw(String msg, Throwable e) {
        Log.w(TAG, TAG + " " + msg, e);
    }

    public static void loge(String msg) {
        Log.e(TAG, TAG + " " + msg);
    }

    public static void loge(String msg, Throwable e) {
        Log.e(TAG, TAG + " " + msg, e);
    }

    /**
     * Returns the most recently constructed module, or null before any exists.
     */
    public  static Gcmjs2Module getInstance() {
        return _s_instance;
    }

    /**
     * Runs onAppCreateDefer on a background task so channel creation, property parsing and the
     * Play services check stay off the thread that calls onAppCreate.
     */
    public static class OnAppCreateBackgroundTask extends LoggingAsyncTask<Void, Void, Void>
    {
        @Override protected Void execBackground( Void... voids )
        {
            onAppCreateDefer();
            return  null;
        }
    }

    /**
     * Startup entry point that only starts the background task and returns, so the listener,
     * strings and channels set up by onAppCreateDefer may not be ready yet when this returns.
     */
    public static void onAppCreate(TiApplication app)
    {
        logd( "onAppCreate" );

        (new Gcmjs2Module.OnAppCreateBackgroundTask()).start();
    }

    /**
     * Calls Sync.onDestroy before the base class handles the activity teardown.
     */
    @Override public void onDestroy( Activity activity )
    {
        Sync.onDestroy();
        super.onDestroy( activity );
    }

    /**
     * Startup work in a fixed order: install the transition listener once, load strings, check
     * Play services, create channels on API 26+ (after the strings, so channel names come from
     * str), then ask the widget to refresh.
     */
    private static void onAppCreateDefer()
    {
        logd( "onAppCreate - defer" );
        if( _s_appStateListener == null )
        {
            // The listener updates the foreground flag on every transition but forwards state
            // actions only while a module instance exists; earlier transitions are just logged.
            TiApplication.addActivityTransitionListener(_s_appStateListener = new TiApplication.ActivityTransitionListener() {
                @Override
                public void onActivityTransition(boolean bPaused) {
                    _s_oneActivityResumed = !bPaused;
                    Gcmjs2Module m = Gcmjs2Module.getInstance();
                    if( m != null )
                    {
                        m.executeStateChangeActions( _s_oneActivityResumed );
                    }
                    else
                    {
                        logd( "activity transition: " + (_s_oneActivityResumed ? " - resume" :" - pause") + ", no module" );
                    }
                }
            });
        }

        readModuleStrings();

        configureFirebaseForHop();

        _s_playServicesResult = checkPlayServices();

        // Channels exist only from API 26; NotificationCompat ignores channel ids on older
        // versions.
        if( Build.VERSION.SDK_INT >= 26 ) // Build.VERSION_CODES.O
        {
            Context context = TiApplication.getInstance().getApplicationContext();
            NotificationManager notificationManager = (NotificationManager)context.getSystemService(Activity.NOTIFICATION_SERVICE);
            // getUserIds returns null when the accounts property is missing or unparseable; then
            // no account channels are made, and createVideochatNotificationChannel also returns
            // because getUserSettings finds no account.
            ArrayList<String> users = getUserIds( context );
            if( users != null )
            {
                for( String user : users )
                {
                    createNotificationChannels( context, notificationManager, user );
                }
            }
            createVideochatNotificationChannel( context, notificationManager );
        }
        updateWidget();
    }

    /**
     * Creates one channel group named after the account's email and three channels in it: priority
     * (high importance, "note" sound), other (minimum importance, "silent" sound) and calendar
     * alarm (high, "note"). Returns before API 26 or when the account is not found. Running it
     * again is allowed because the platform only updates name and description of an existing
     * channel, so the user's importance and sound choices stay.
     */
    private static void createNotificationChannels(Context context, NotificationManager notificationManager, String userId)
    {
        if( Build.VERSION.SDK_INT < 26 )
        {
            return;
        }
        AccountUser user = getUserSettings(userId);
        if (user == null)
        {
            return;
        }
        try
        {
            // Same id that is passed as the groupId of each channel below, which puts the three
            // channels into this group.
            String groupName = NOTIFICATION_CHANNEL_GROUP + userId;
            NotificationChannelGroup notificationGroup = new NotificationChannelGroup( groupName, user.email);
            notificationManager.createNotificationChannelGroup(notificationGroup);
        }
        catch(Throwable ex)
        {
            loge( "Failed to create notification channel group - " + ex.getMessage(), ex );
        }
        // Priority
        createNotificationChannel( context, notificationManager,
                NOTIFICATION_CHANNEL_PRIORITY + userId, str("priority", "Priority") + " - " + user.email,
                NotificationManager.IMPORTANCE_HIGH, str("priorityDesc", "Notifications from people you're in contact with"),
                NOTIFICATION_CHANNEL_GROUP + userId, "note", AudioAttributes.USAGE_NOTIFICATION);
        // Other
        createNotificationChannel( context, notificationManager,
                NOTIFICATION_CHANNEL_OTHER + userId, str("other","Other") + " - " + user.email,
                NotificationManager.IMPORTANCE_MIN, str("otherDesc", "Notifications from less important emails"),
                NOTIFICATION_CHANNEL_GROUP + userId, "silent", AudioAttributes.USAGE_NOTIFICATION);
        // Calendar events
        createNotificationChannel( context, notificationManager,
                NOTIFICATION_CHANNEL_CALENDAR + userId, str("calendarAlarm", "Calendar alarm") + " - " + user.email,
                NotificationManager.IMPORTANCE_HIGH, str("calendarAlarmDesc", "Notifications from calendar events"),
                NOTIFICATION_CHANNEL_GROUP + userId, "note", AudioAttributes.USAGE_NOTIFICATION);
    }

    /**
     * A channel counts as enabled above minimum importance, or at minimum when it has a sound
     * other than the bundled "silent" one. Example: the other channel is created at minimum with
     * the silent sound, so it reads as disabled until the user raises it or picks another sound; a
     * blocked channel is below minimum and reads as disabled.
     */
    private static boolean isChannelEnabled(Context context, NotificationChannel channel)
    {
        int importance = channel.getImportance();

        if (importance == NotificationManager.IMPORTANCE_MIN) {
            Uri soundUri = channel.getSound();
            if (soundUri == null) {
                return false;
            }
            // Compares with the URI createNotificationChannel set for "silent"; both come from
            // getNotificationSound, so the same name always yields the same URI.
            return !soundUri.equals(getNotificationSound(context, "silent"));
        }
        return importance > NotificationManager.IMPORTANCE_MIN;
    }

    /**
     * Builds and registers one channel with its group, sound, badge and lock-screen rules. When
     * soundFile has no raw resource, getNotificationSound returns the name parsed as a URI, not
     * null, so the channel still gets that URI. Badges show only above minimum importance,
     * lock-screen content is private, and a registration failure is logged, not thrown.
     */
    private static void createNotificationChannel(Context context, NotificationManager notificationManager,
            String channelId, String channelName, int importance, String description,
            String groupId, String soundFile, int soundUsage)
    {
        NotificationChannel channel = new NotificationChannel( channelId, channelName, importance);
        channel.setDescription(description);
        channel.setGroup(groupId);
        Uri sound = getNotificationSound(context, soundFile);
        if( sound != null )
        {
            channel.setSound(sound, new AudioAttributes.Builder().setUsage(soundUsage).build());
        }
        channel.setImportance(importance);
        channel.setShowBadge( importance > NotificationManager.IMPORTANCE_MIN );
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

        try
        {
            notificationManager.createNotificationChannel(channel);
        }
        catch(Throwable ex)
        {
            loge( "Failed to create notification channel - " + ex.getMessage(), ex );
        }
    }

    /**
     * Creates the shared video-chat group and its high-importance channel, using the "videocall"
     * sound with ringtone usage. getUserSettings(null) is only a guard here: it returns null when
     * no account can be parsed, and then nothing is created.
     */
    private static void createVideochatNotificationChannel(Context context, NotificationManager notificationManager)
    {
        if( Build.VERSION.SDK_INT < 26 )
        {
            return;
        }
        AccountUser user = getUserSettings(null);
        if( user == null )
        {
            return;
        }

        try {
            String groupName = NOTIFICATION_CHANNEL_GROUP_VID;
            NotificationChannelGroup notificationGroup = new NotificationChannelGroup(groupName, str("spikeCall", "Video chat"));
            notificationManager.createNotificationChannelGroup(notificationGroup);
        } catch (Throwable ex) {
            loge("Failed to create notification channel group - " + ex.getMessage(), ex);
        }
        // Priority
        createNotificationChannel(context, notificationManager,
                NOTIFICATION_CHANNEL_VIDEOCHAT, str("spikeCall", "App call"),
                NotificationManager.IMPORTANCE_HIGH, str("videoAudioCall", "Video Call / Audio Call"),
                NOTIFICATION_CHANNEL_GROUP_VID, "videocall", AudioAttributes.USAGE_NOTIFICATION_RINGTONE);
    }

    /**
     * @param cid The account id
     * @param tid The thread id
     * @return Custom channel id if exits on the device or null if doesn't exist
     */
    private static String getCustomNotificationChannel(String cid, String tid)
    {
        if( Build.VERSION.SDK_INT < 26 )
        {
            return null;
        }

        // Prefers the application context and falls back to the current or top context; with
        // neither there is nothing to query and the result is null.
        TiApplication app = TiApplication.getInstance();
        Context context;
        if (app != null) {
            context = app.getApplicationContext();
        } else {
            context = TiApplication.getAppCurrentOrTopContext();
        }
        if (context == null) {
            return null;
        }
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(
                Activity.NOTIFICATION_SERVICE);

        // Custom ids are prefix + tid + "." + account, the same format editNotificationChannel and
        // openNotificationSettings build; e.g. tid "t1" and account "u7" give
        // "com.obnora.app.ch.t1.u7".
        String channelId = NOTIFICATION_CHANNEL_CUSTOM + tid + '.' + cid;

        // Only a channel that already exists counts; this lookup never creates one, so
        // showNotification falls back to the default channels until editNotificationChannel has
        // made it.
        if (notificationManager.getNotificationChannel(channelId) == null) {
            channelId = null;
        }

        return channelId;
    }

    /**
     * Deleting the account's channel group also deletes the channels inside it: priority, other,
     * calendar and any custom channels created with NOTIFICATION_CHANNEL_GROUP + account. Every
     * error is swallowed, and nothing happens below API 26.
     */
    private static void deleteNotificationChannels(String userId)
    {
        if( Build.VERSION.SDK_INT < 26 )
        {
            return;
        }

        try {
            Context context = TiApplication.getInstance().getApplicationContext();
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Activity.NOTIFICATION_SERVICE);
            String channelGroup = NOTIFICATION_CHANNEL_GROUP + userId;
            notificationManager.deleteNotificationChannelGroup(channelGroup);
        }
        catch (Throwable th) { }
    }

    /**
     * On each resume: repeat the Play services check if the last one failed, let Play services
     * offer a fix, then query app updates so an immediate update left in progress is resumed.
     */
    @Override public void onResume( Activity activity )
    {
        super.onResume(activity);

        // Make sure that the services stay up to date
        if (_s_playServicesResult != ConnectionResult.SUCCESS) {
            _s_playServicesResult = checkPlayServices();
        }

        // Runs on every resume, independent of the cached result above.
        GoogleApiAvailability.getInstance().makeGooglePlayServicesAvailable(activity);

        resumeUpdate( activity );
    }

    /**
     * Returns the availability code. On failure it shows the resolution dialog when the error is
     * user-resolvable and a non-finishing activity exists, and otherwise only logs. On success it
     * asks the security-provider installer to update asynchronously on the main thread, so the
     * method returns before that finishes.
     */
    private static int checkPlayServices()
    {
        final TiApplication tiapp = TiApplication.getInstance();
        GoogleApiAvailability gApi = GoogleApiAvailability.getInstance();
        int result = gApi.isGooglePlayServicesAvailable( tiapp );
        String messageError = null;
        if( result != ConnectionResult.SUCCESS )
        {
            messageError = gApi.getErrorString(result);
            Activity resume = tiapp.getCurrentOrRootActivity();
            // A finishing activity cannot host the dialog, so this case is only logged.
            if( resume != null && resume.isFinishing() )
            {
                logw("Play services not installed, finishing activity, error: " + result + " - " + messageError);
            }
            else if(gApi.isUserResolvableError(result))
            {
                if( resume != null )
                {
                    logw("Play services not installed, solvable - show message, error: " + result + " - " + messageError);
                    try
                    {
                        android.app.Dialog playServicesError = gApi.getErrorDialog(resume, result,PLAY_SERVICES_RESOLUTION_REQUEST);
                        playServicesError.show();
                    }
                    catch( Throwable ex )
                    {
                        loge("Failed to open play services error dialog - " + ex.getMessage(), ex);
                    }
                }
                else
                {
                    logw("Play services not installed, solvable but can't show error dialog - no activity, error: " + result + " - " + messageError);
                }
            }
            else
            {
                loge("Play services not installed, unsolvable, error: " + result + " - " + messageError);
            }
            return result;
        }
        // installIfNeededAsync has to be called on the main thread, and onAppCreateDefer reaches
        // this point from a background task, hence the post.
        TiMessenger.postOnMain(new Runnable() {
            @Override
            public void run() {
                ProviderInstaller.installIfNeededAsync(tiapp, new ProviderInstaller.ProviderInstallListener() {
                    @Override
                    public void onProviderInstalled() {
                        logd("Play services: provider installed");
                    }

                    @Override
                    public void onProviderInstallFailed(int i, Intent intent) {
                        loge("Play services: provider install failed: " + i);
                        try {
                            GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
                            // On install failure Play services posts its own error notification
                            // for the code rather than a dialog.
                            apiAvailability.showErrorNotification(TiApplication.getAppCurrentOrRootActivity(), i);
                        } catch (Throwable tr) { /* no op */ }
                    }
                });
            }
        });

        return result;
    }

    // GCMS - Hop Methods --------------------------------------------------------------------------

    public static SharedPreferences getGcmPreferences(Context context)
    {
        // Token, tap data and calendar alarms all live in this one private preferences file.
        return context.getSharedPreferences("HopNotifications", Context.MODE_PRIVATE );
    }

    private static TiProperties getAppProperties(Context context)
    {
        return TiApplication.getAppPropertiesStatic(context);
    }

    /**
     * Returns the API base URL for a zone, read once from app properties with built-in defaults.
     * Any zone other than "eu" (any case), including null, maps to "us": "EU" gives the eu URL,
     * "asia" the us URL. The map is built on the first call and not refreshed.
     */
    public static String getHopDomain(String zone)
    {
        if( HOP_DOMAIN == null )
        {
            HOP_DOMAIN = new HashMap<>(4);
            TiProperties ap = getAppProperties(null);
            HOP_DOMAIN.put("us", ap.getString("core.zoneapi.us", "https://api.us.service.example/"));
            HOP_DOMAIN.put("eu", ap.getString("core.zoneapi.eu", "https://api.eu.service.example/"));
        }
        if( zone != null && "eu".equalsIgnoreCase(zone))
        {
            zone = "eu";
        }
        else
        {
            zone = "us";
        }
    	return HOP_DOMAIN.get(zone);
    }

    public static boolean isInFg()
    {
        // Reports background until the Kroll runtime is initialized, whatever the activity state.
        if( !KrollRuntime.isInitialized() )
        {
            return false;
        }
        return _s_oneActivityResumed;
    }

    /**
     * Looks a localized string up, loading _s_strings on first use. When the strings are
     * unavailable or the key is missing (getString throws), the default is returned, so every
     * caller passes an English fallback.
     */
    public static String str( String key, String defaultVal )
    {
        if( _s_strings == null )
        {
            readModuleStrings();
        }
        if(_s_strings == null )
        {
            return defaultVal;
        }
        String value;
        try
        {
            value = _s_strings.getString(key);
        }
        catch(Throwable th )
        {
            loge( "str: " + key + " - exception " + th.getMessage() );
            return defaultVal;
        }
        return value;
    }

    public static JSONObject getStrings()
    {
        // May still return null when the property is missing, too short or invalid.
        if( _s_strings == null )
        {
            readModuleStrings();
        }

        return _s_strings;
    }

    public void updateModuleStrings()
    {
        // Lets the JS side force a re-read of the strings property.
        readModuleStrings();
    }

    // Update callback, checkForUpdateAvailable, resumeUpdate

    public interface UpdateResult
    {
        /**
         * Receives the update check: availability code, offered version code, which update types
         * are allowed, staleness days (-1 when unknown), the manager and info needed to start a
         * flow, and a prepared result dictionary for JS.
         */
        void onResult( int updateAvailability, int availableVersion, boolean immediateAllowed, boolean flexibleAllowed,
            int updatePendingDays, AppUpdateManager appUpdateManager, AppUpdateInfo appUpdateInfo, KrollDict result );
    }

    /**
     * Asks Play for update info and reports through the callback. Without an activity it answers
     * at once with "not available". Only a success listener is attached, so the callback runs only
     * when the query succeeds.
     */
    private void getAppUpdateInfo( final Activity activity, final UpdateResult callback )
    {
        if( activity == null )
        {
            if( activity == null )
            {
                loge( "getAppUpdateInfo - no activity" );
            }
            else
            {
                logd( "getAppUpdateInfo - not supported" );
            }
            // Immediate answer: updateAvailable false, staleness -1, and no manager or info, so
            // callers must not start a flow from it.
            KrollDict response = new KrollDict();
            response.put( "updateAvailable", false );
            callback.onResult( UpdateAvailability.UPDATE_NOT_AVAILABLE, 0, false, false, -1, null, null, response );
            return;
        }

        final AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create( activity );
        appUpdateManager
            .getAppUpdateInfo().addOnSuccessListener( new OnSuccessListener<AppUpdateInfo>()
            {
                @Override public void onSuccess( AppUpdateInfo appUpdateInfo )
                {
                    int updateAvailability = appUpdateInfo.updateAvailability();
                    int availableVersion = appUpdateInfo.availableVersionCode();
                    boolean isImmediateUpdateAllowed = appUpdateInfo.isUpdateTypeAllowed( AppUpdateType.IMMEDIATE );
                    boolean isFlexibleUpdateAllowed = appUpdateInfo.isUpdateTypeAllowed( AppUpdateType.FLEXIBLE );

                    Integer aUpdatePendingDays = appUpdateInfo.clientVersionStalenessDays();
                    // clientVersionStalenessDays is null when unknown; -1 stands for that in the
                    // callback and keeps "updatePendingDays" out of the response.
                    int updatePendingDays = (aUpdatePendingDays != null ? aUpdatePendingDays : -1 );

                    // Details are logged only when an update has been known for at least one day.
                    if( updatePendingDays > 0 )
                    {
                        String strUpdateAvail = "-";
                        switch( updateAvailability )
                        {
                            case UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS: strUpdateAvail = "in progress"; break;
                            case UpdateAvailability.UPDATE_AVAILABLE: strUpdateAvail = "available"; break;
                            case UpdateAvailability.UPDATE_NOT_AVAILABLE: strUpdateAvail = "not available"; break;
                            case UpdateAvailability.UNKNOWN: strUpdateAvail = "unknown"; break;
                        }
                        logd( "getAppUpdateInfo - availability: " + strUpdateAvail + (isFlexibleUpdateAllowed ? ", flexible" : "") +
                            (isImmediateUpdateAllowed ? ", immediate" : "") + (availableVersion != 0 ? ", version: " + availableVersion : "") +
                            ", update staleness days: " + updatePendingDays );
                    }

                    KrollDict response = new KrollDict();
                    // updateAvailable means an immediate update can start now; an update that
                    // allows only the flexible type reports false.
                    boolean updateAvailable = (updateAvailability == UpdateAvailability.UPDATE_AVAILABLE && isImmediateUpdateAllowed);
                    response.put( "updateAvailable", updateAvailable );
                    response.put( "availableVersion", availableVersion );
                    if( updatePendingDays >= 0 )
                    {
                        response.put( "updatePendingDays", updatePendingDays );
                    }
                    callback.onResult( updateAvailability, availableVersion, isImmediateUpdateAllowed, isFlexibleUpdateAllowed,
                        updatePendingDays, appUpdateManager, appUpdateInfo, response );
                }
            } );
    }

    /**
     * Reports update info to the JS callback; when args.update is true and an immediate update is
     * available it then starts the immediate flow.
     */
    public void checkUpdateAvailable( final KrollDict args, final KrollFunction callback )
    {
        logd( "checkUpdateAvailable" );
        final Activity activity = TiApplication.getInstance().getCurrentOrRootActivity();
        getAppUpdateInfo( activity, new UpdateResult()
        {
            @Override public void onResult( int updateAvailability, int availableVersion, boolean immediateAllowed,
                boolean flexibleAllowed, int updatePendingDays, AppUpdateManager appUpdateManager, AppUpdateInfo appUpdateInfo,
                KrollDict result )
            {
                callback.callAsync( getKrollObject(), result );
                if( args != null && args.optBoolean( "update", false ) && result.optBoolean( "updateAvailable", false ) )
                {
                    try
                    {
                        logd( "checkUpdateAvailable - start update" );
                        // Starts the flow on the current or root activity at callback time, not on
                        // the activity that was queried.
                        appUpdateManager.startUpdateFlowForResult(appUpdateInfo, TiApplication.getAppCurrentOrRootActivity(),
                            AppUpdateOptions.defaultOptions(AppUpdateType.IMMEDIATE), 55995);
                    } catch (Throwable ex) {
                        loge("checkUpdateAvailable - failed to start update flow: " + ex.getMessage(), ex);
                    }
                }
            }
        } );
    }

    /**
     * Called from onResume. Fires the "updateAvailable" module event when an immediate update is
     * available, and restarts the immediate flow when a developer-triggered update is still in
     * progress, so the user returns to the update screen.
     */
    private void resumeUpdate( final Activity activity )
    {
        logd( "resumeUpdate" );
        getAppUpdateInfo( activity, new UpdateResult()
        {
            @Override public void onResult( int updateAvailability, int availableVersion, boolean immediateAllowed,
                boolean flexibleAllowed, int updatePendingDays, AppUpdateManager appUpdateManager, AppUpdateInfo appUpdateInfo,
                KrollDict result )
            {
                if( result != null && result.optBoolean( "updateAvailable", false ) )
                {
                    fireEvent( "updateAvailable", result );
                }

                if( updateAvailability == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS )
                {
                    try
                    {
                        logd("resumeUpdate - app update is already running, resume");
                        appUpdateManager.startUpdateFlowForResult( appUpdateInfo, activity,
                            AppUpdateOptions.defaultOptions(AppUpdateType.IMMEDIATE), 55995 );
                    } catch (Throwable ex) {
                        loge("resumeUpdate - failed to start update flow: " + ex.getMessage(), ex);
                    }
                }
            }
        } );

    }

    /**
     * Requests review info and then launches the review flow on the current activity; failures are
     * only logged and nothing is reported back to JS.
     */
    public void startInAppReview()
    {
        final Activity activity = TiApplication.getAppCurrentOrRootActivity();
        if( activity == null )
        {
            loge("startInAppReview - open in play store app - activity is null");
            return;
        }
        logd( "startInAppReview - start in-app review flow" );
        final ReviewManager manager = ReviewManagerFactory.create(activity);
        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
            @Override
            public void onComplete(Task<ReviewInfo> task) {
                if( task.isSuccessful() )
                {
                    logd( "startInAppReview - continue in-app review flow" );
                    ReviewInfo reviewInfo = task.getResult();
                    Task<Void> flow = manager.launchReviewFlow(activity, reviewInfo);
                    flow.addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            // The flow has finished. The API does not indicate whether the user
                            // reviewed or not, or even whether the review dialog was shown. Thus, no
                            // matter the result, we continue our app flow.
                            logd( "startInAppReview - finished in-app review flow" );
                        }
                    });
                }
                else
                {
                    loge( "startInAppReview - failed to continue the in-app review" );
                }
            }
        });
    }


    /**
     * Creates the channels of a new account. It must run after the account appears in the
     * "accounts" property, because createNotificationChannels looks the user up there and does
     * nothing otherwise. It also ensures the shared video-chat channel exists.
     */
    public void addAccount(String userId)
    {
        Context context = TiApplication.getInstance().getApplicationContext();
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Activity.NOTIFICATION_SERVICE);
        createNotificationChannels( context, notificationManager, userId );
        createVideochatNotificationChannel( context, notificationManager );
    }

    public void removeAccount(String userId) {
        // Deletes the account's channel group and with it all of its channels.
        deleteNotificationChannels( userId);
    }

    /**
     * Opens the system notification settings: the custom channel for tid and cid when both are
     * given, otherwise the app's channel list. Returns false only below API 26; a missing
     * application or activity is logged and still returns true.
     */
    public boolean openNotificationSettings(final String cid, final String tid)
    {
        if( Build.VERSION.SDK_INT < 26 )
        {
            return false;
        }
        if (TiApplication.getInstance() == null) {
            loge("openNotificationSettings: no application");
            return true;
        }
        final Activity activity = TiApplication.getAppCurrentOrRootActivity();
        if( activity == null )
        {
            loge("openNotificationSettings: no activity");
            return true;
        }

        final String packageName = getPackageNameStatic();
        // The channel is not checked for existence here; editNotificationChannel creates it first
        // when needed.
        if( tid != null && cid != null )
        {
            String channelId = NOTIFICATION_CHANNEL_CUSTOM + tid + '.' + cid;
            logd("openNotificationSettings - open channel: " + channelId );
            final Intent intent = new Intent(android.provider.Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, packageName);
            intent.putExtra(Settings.EXTRA_CHANNEL_ID, channelId);
            activity.startActivity(intent);
        }
        else
        {
            logd("openNotificationSettings - open app channels");
            final Intent intent = new Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, packageName);
            activity.startActivity(intent);
        }
        return true;
    }

    /**
     * @param cid The account id
     * @param tid The thread id of the custom channel
     * @param channelName (optional) The channel name
     * @param delete Should we delete the channel
     */
    public void editNotificationChannel(String cid, String tid, String channelName, boolean delete)
    {
        if (Build.VERSION.SDK_INT < 26) {
            return;
        }
        Context context = TiApplication.getInstance().getApplicationContext();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Activity.NOTIFICATION_SERVICE);
        String channelId = NOTIFICATION_CHANNEL_CUSTOM + tid + '.' + cid;
        if (delete) {
            logd("editNotificationChannel - delete channel: " + channelId);
            notificationManager.deleteNotificationChannel(channelId);
            return;
        }
        // An existing channel is left untouched; only its settings page is opened.
        if (notificationManager.getNotificationChannel(channelId) == null) {
            logd("editNotificationChannel - create channel: " + channelId);
            if (channelName == null || channelName.length() == 0) {
                channelName = str("custom", "Custom");
            }
            // Priority
            createNotificationChannel(context, notificationManager,
                    channelId,
                    channelName,
                    NotificationManager.IMPORTANCE_HIGH,
                    str("priorityDesc", "Notifications from people you're in contact with")
                            + " - " + channelName,
                    NOTIFICATION_CHANNEL_GROUP + cid, "note", AudioAttributes.USAGE_NOTIFICATION);
        }
        logd("editNotificationChannel - open channel: " + channelId);
        openNotificationSettings(cid, tid);
    }

    /**
     * Returns a map with "priority" and "other" entries, each holding "enabled" and, when the
     * channel exists, its "importance". A missing channel reports enabled false; below API 26 the
     * result is null.
     */
    public HashMap getNotificationSettings(String account)
    {
        if( Build.VERSION.SDK_INT < 26 )
        {
            return null;
        }

        Context context = TiApplication.getInstance().getApplicationContext();
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Activity.NOTIFICATION_SERVICE);

        HashMap result = new HashMap();
        // Flat array of key/id pairs: even slots hold the result key, odd slots the channel id,
        // e.g. slot 0 "priority" with slot 1 its id, so the loop steps by two.
        String[] channelKeys = new String[2 * 2];
        int pos = 0;
        channelKeys[pos++] = "priority";
        channelKeys[pos++] = NOTIFICATION_CHANNEL_PRIORITY + account;
        channelKeys[pos++] = "other";
        channelKeys[pos++] = NOTIFICATION_CHANNEL_OTHER + account;

        for( int channel = 0; channel < channelKeys.length; channel += 2 )
        {
            NotificationChannel notificationChannel = notificationManager.getNotificationChannel(channelKeys[channel + 1]);
            HashMap channelResult = new HashMap();
            if( notificationChannel != null )
            {
                int importance = notificationChannel.getImportance();
                boolean enabled = isChannelEnabled( context, notificationChannel );
                channelResult.put("enabled", enabled);
                channelResult.put("importance", importance);
            }
            else
            {
                channelResult.put("enabled", false);
            }
            result.put( channelKeys[channel], channelResult );
        }

        return result;
    }

    /**
     * Registers callbacks and reports the token first; then, on API 33 and above, asks for the
     * notification permission when it is not yet granted. The permission outcome is only logged,
     * and JS is not told about it.
     */
    public void registerForPushNotifications(Object data)
    {
        handleRegisterForPushNotifications(data);
        if( Build.VERSION.SDK_INT <= 32 )
        {
            return;
        }

        // Android 13+ (API level 33): request POST_NOTIFICATIONS permission
        Activity activity = TiApplication.getAppCurrentActivity();
        if ( activity == null )
        {
            Gcmjs2Module.loge("registerForPushNotifications - no activity");
            return;
        }
        try
        {
            int permissionCheck = activity.checkSelfPermission("android.permission.POST_NOTIFICATIONS");
            if (permissionCheck == PackageManager.PERMISSION_GRANTED)
            {
                return;
            }

            // Casts the current activity to a Titanium activity; a failing cast or any other error
            // ends in the catch below and only logs.
            int requestCode = ((TiActivitySupport)activity).getUniqueResultCode();
            TiBaseActivity.registerPermissionRequestLocalCallback(requestCode, new TiBaseActivity.PermissionResult() {
                @Override
                public void onRequestPermissionsResult(String[] permissions, int[] grantResults) {
                    // Searches the results for the notification permission rather than assuming it
                    // sits at index 0.
                    for (int i = 0; i < permissions.length; i++) {
                        if ("android.permission.POST_NOTIFICATIONS".equals(permissions[i])) {
                            // If request is cancelled, the result arrays are empty.
                            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                                Gcmjs2Module.logd("permissionCheck - has notification permission");
                            } else {
                                Gcmjs2Module.logw("permissionCheck - notification permission is denied");
                            }
                            return;
                        }
                    }
                    Gcmjs2Module.loge("permissionCheck - notification permission not found");
                }
            });
            activity.requestPermissions( new String[]{"android.permission.POST_NOTIFICATIONS"}, requestCode);
        }
        catch(Throwable ex)
        {
            Gcmjs2Module.loge("permissionCheck - exception: " + ex.getMessage(), ex);
        }
    }

    /**
     * Expects a map with optional "success", "callback", "data" and "state" functions;
     * non-function values are ignored and keep earlier callbacks. It reports the stored token at
     * once when one exists, then asks Firebase for the current one, and onTokenRefresh reports
     * that only when it differs. So the success callback may fire twice: cached token first, new
     * token later.
     */
    private void handleRegisterForPushNotifications(Object data)
    {
        readModuleStrings(); // re-read the module strings
        configureFirebaseForHop();
        // A non-map argument throws a ClassCastException to the caller before any callback is
        // stored.
        HashMap dataHashMap = (HashMap) data;
        Object success = dataHashMap.get("success");
        Object callback = dataHashMap.get("callback");
        Object callbackData = dataHashMap.get("data");
        Object state = dataHashMap.get("state");

        if( success instanceof KrollFunction )
        {
            onSuccessCallback = (KrollFunction) success;
        }
        if( callback instanceof KrollFunction )
        {
            onMessageCallback = (KrollFunction) callback;
        }
        if( callbackData instanceof KrollFunction )
        {
            onDataCallback = (KrollFunction) callbackData;
        }
        if( state instanceof KrollFunction )
        {
            onStateCallback = (KrollFunction) state;
        }

        // Registration is treated as proof that the app is in the foreground.
        _s_oneActivityResumed = true;
        final String prevToken = getCurrentToken(null);
        // The current token
        if( prevToken != null && prevToken.length() > 0 )
        {
            logd( "[REG] registerForPushNotifications: use the previous token" );
            // Tokens go to JS with a "2@" prefix; onTokenRefresh reports the same form.
            fireSuccess("2@" + prevToken, null);
        }
        // the token we got from our current Firebase service
        try
        {
            logd("[REG] registerForPushNotifications: get token");
            // The listener runs later; this method returns before the token arrives.
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                @Override public void onComplete( Task<String> task )
                {
                    if (!task.isSuccessful()) {
                        Exception ex = task.getException();
                        String message = ex != null ? ex.getMessage() : "unknown";
                        loge("[REG] registerForPushNotifications.OnCompleteListener: failed to get firebase token: " + message, ex );
                        return;
                    }

                    String token = task.getResult();
                    // Compared with the token read before the request, so an unchanged token is
                    // not reported a second time.
                    if( prevToken != null && prevToken.equals(token) )
                    {
                        logd( "[REG] registerForPushNotifications.OnCompleteListener: token not changed" );
                    }
                    else
                    {
                        logd( "[REG] registerForPushNotifications.OnCompleteListener: update to a new token" );
                        onTokenRefresh( token, "FirebaseMessaging.getToken.onComplete" );
                    }
                }
            });
        } catch( Throwable ex )
        {
            loge( "[REG] registerForPushNotifications: failed to get firebase token: " + ex.getMessage(), ex );
        }
    }

    /**
     * Stores a changed token and reports it through the module instance. The message tells the
     * cases apart: a first token (nothing stored) gets no message, a replaced one gets "source -
     * token changed", an equal one "source - token not changed". Null or empty tokens are only
     * logged. Without an instance the token is stored but not reported; the next registration
     * reports it as the stored token.
     */
    public static void onTokenRefresh( String token, String source )
    {
        String msg = null;
        if( token == null || token.length() == 0 )
        {
            loge("[REG] onTokenRefresh: null token");
        }
        else
        {
            SharedPreferences prefs = getGcmPreferences(TiApplication.getInstance());
            String prevToken = getCurrentToken(prefs);
            if( !token.equals(prevToken) )
            {
                // Store the new token in the shared preferences
                logd("[REG] onTokenRefresh: token changed");
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(PROPERTY_REG_ID, token);
                // apply updates the in-memory preferences at once and writes to disk later, so
                // getCurrentToken already sees the new value.
                editor.apply();
                if (prevToken != null && prevToken.length() > 0)
                {
                    msg = source + " - token changed";
                }
            }
            else
            {
                msg = source + " - token not changed";
            }

            if (_s_instance != null)
            {
                _s_instance.fireSuccess("2@" + token, msg);
            }
        }
    }

    public static String getCurrentToken( SharedPreferences prefs )
    {
        // Returns "" rather than null when no token is stored, so callers test the length.
        SharedPreferences gcmPrefs = ( prefs == null ? getGcmPreferences(TiApplication.getInstance()) : prefs );
        return( gcmPrefs.getString(PROPERTY_REG_ID, "") );
    }

    public String getMainActivityClassName()
    {
        return getMainActivityClassNameStatic();
    }

    /**
     * Caches the launch activity class only on success; on failure it returns a fixed fallback
     * name and tries again on the next call.
     */
    public static String getMainActivityClassNameStatic()
    {
        if( HOP_ACTIVITY_NAME == null )
        {
            TiApplication app = TiApplication.getInstance();
            try
            {
                HOP_ACTIVITY_NAME = app.getPackageManager().getLaunchIntentForPackage(getPackageNameStatic()).
                    getComponent().getClassName();
            }
            catch( Throwable ex )
            {
                return "com.obnora.app.SpikeActivity";
            }
        }
        return HOP_ACTIVITY_NAME;
    }

    /**
     * Caches the package name only on success; a failure returns the fixed fallback without
     * caching it.
     */
    public static String getPackageNameStatic()
    {
        if( HOP_PACKAGE_NAME == null )
        {
            TiApplication app = TiApplication.getInstance();
            try
            {
                HOP_PACKAGE_NAME = app.getPackageName();
            }
            catch( Throwable ex )
            {
                return "com.obnora.app";
            }
        }
        return HOP_PACKAGE_NAME;
    }

    public HashMap<String, Object> getData()
    {
        // Returns the last map given to setData without clearing it or the pending flag.
        logd("Getting data - " + (_s_data == null ? "null" : "has data") );
        return( _s_data );
    }

    public void setData( HashMap<String, Object> map )
    {
        setDataImp(map);
    }

    /**
     * Non-null data is marked pending and delivered by executeStateChangeActions on the next
     * resume. Passing null clears the data but leaves an existing pending flag set.
     */
    public static void setDataImp( HashMap<String, Object> data )
    {
        _s_data = data;
        if( data != null )
        {
            logd("Set data - Mark pending data");
            _s_pendingData = true;
        }
        else
        {
            logd("Set data - No pending data to mark");
        }
    }

    /**
     * Stores the tapped notification's JSON with the current time, or an empty string for null.
     * commit writes synchronously, so the value is saved before this method returns.
     */
    public static void setNotificationDataImp( String json )
    {
        final Context context = TiApplication.getInstance().getApplicationContext();
        final SharedPreferences prefs = getGcmPreferences(context);
        final SharedPreferences.Editor editor = prefs.edit();
        if( json != null )
        {
            logd( "setNotificationDataImp: set data - " + json );
            editor.putString( PROPERTY_NOTIF_DATA, json );
            editor.putLong( PROPERTY_NOTIF_TIME, System.currentTimeMillis() );
        }
        else
        {
            logd( "setNotificationDataImp: empty data" );
            // Clearing leaves the old time in place; the empty string alone is what
            // getNotificationData treats as nothing pending.
            editor.putString( PROPERTY_NOTIF_DATA, "" );
        }
        editor.commit();
    }

    /**
     * @return          Notification data or null if no notification is pending,
     * or notification time is too old.
     */
    public String getNotificationData()
    {
        final Context context = TiApplication.getInstance().getApplicationContext();
        final SharedPreferences prefs = getGcmPreferences(context);
        String data = prefs.getString(PROPERTY_NOTIF_DATA, "" );
        long notifTime = prefs.getLong(PROPERTY_NOTIF_TIME, 0 );
        if( data.isEmpty() )
        {
            return null;
        }

        // Discard stale data, unless the module has just been loaded
        long now = System.currentTimeMillis();
        long diffNotif = now - notifTime;
        long diffRun = now - _moduleLoadTime;
        if( diffNotif > 5 * 1000 && now - _moduleLoadTime > NOTIFICATION_INTERVAL_MS )
        {
            logw( "getNotificationData: notification data too old - notification delta: " + diffNotif +
                    ", load delta: " + diffRun );
            setNotificationDataImp(null);
            data = null;
        }
        else
        {
            setNotificationDataImp(null);
        }

        return data;
    }

    public boolean getIsInForeground()
    {
        boolean result = ( Gcmjs2Module.getInstance() != null && Gcmjs2Module.isInFg() );
        logd( "getIsInForeground: application is in " + (result ? "foreground" : "background") );
        return( result );
    }

    /**
     * Runs on every pause and resume. On resume it first delivers pending data, then reports the
     * state: to the state callback when one is registered, otherwise as a "stateChange" module
     * event, so JS can listen before registering.
     */
    public void executeStateChangeActions( final boolean resumed )
    {
        // Delivery needs a resume and a data callback; without the callback fireData does nothing
        // and the data stays pending for the next resume.
        if( resumed && _s_pendingData )
        {
            logd("Execute actions while in foreground: found pending data");
            // Inform the JS side that we got data
            fireData();
        }

        // Inform the JS side that the state has changed
        final KrollDict dict = new KrollDict();
        dict.put("state", resumed ? "resumed" : "paused");

        if( onStateCallback != null )
        {
            logd( "fire state change to: " + (resumed ? "resumed" : "paused") );
            TiMessenger.postOnRuntime(new Runnable() {
                @Override
                public void run()
                {
                    if (onStateCallback != null)
                    {
                        onStateCallback.call(getKrollObject(), dict);
                    }
                }
            });
        }
        else
        {
            logd( "fire state change as module event (push not registered yet): " + (resumed ? "resumed" : "paused") );
            fireEvent("stateChange", dict );
        }
    }

    /**
     * Posts onto the Kroll runtime thread, where JS functions are called; the second null check
     * covers a callback cleared by a new module instance in between.
     */
    private void fireSuccess(String token, String message)
    {
        if (onSuccessCallback != null) {
            final KrollDict dict = new KrollDict();
            dict.put("deviceToken", token);
            if (message != null)
            {
                dict.put("message", message);
            }
            TiMessenger.postOnRuntime(new Runnable() {
                @Override public void run()
                {
                    if( onSuccessCallback != null )
                    {
                        onSuccessCallback.call(getKrollObject(), dict);
                    }
                }
            });
        }
    }

    /**
     * Delivers push and sync messages to the message callback on the runtime thread; without a
     * callback the message is dropped.
     */
    public void fireMessage(final HashMap<String, Object> data)
    {
        if (onMessageCallback != null) {
            TiMessenger.postOnRuntime(new Runnable() {
                @Override
                public void run()
                {
                    if (onMessageCallback != null)
                    {
                        onMessageCallback.call(getKrollObject(), data);
                    }
                }
            });
        }
    }

    /**
     * Takes the current data and clears the pending flag before posting, so a later setData marks
     * its new data pending again instead of being lost.
     */
    private void fireData()
    {
        if( onDataCallback != null )
        {
            final HashMap<String, Object> data = _s_data;
            _s_pendingData = false;
            TiMessenger.postOnRuntime(new Runnable() {
                @Override
                public void run()
                {
                    if (onDataCallback != null)
                    {
                        onDataCallback.call(getKrollObject(), data);
                    }
                }
            });
        }
    }

    public void setBadge(final int badge)
    {
        handleSetBadge(badge);
    }
    /**
     * Sets the launcher badge and the tile's unread count. A NoClassDefFoundError from the tile
     * class is ignored so the badge is still set; any other failure is logged.
     */
    private static void handleSetBadge(final int badge)
    {
        Context ctx = TiApplication.getInstance().getApplicationContext();
        try
        {
            ShortcutBadger.applyCount(ctx, badge);
            try {
                LaunchTileService.updateUnread(ctx, badge);
            } catch (NoClassDefFoundError _noWarn) {
                // no-op if LaunchTileService is unavailable
            }
        }
        catch (Throwable th)
        {
            loge("setBadge - exception: " + th.getMessage(), th );
        }
    }

    /**
     * After 1 ms on the runtime thread, sends the widget provider its refresh action as an
     * explicit broadcast.
     */
    public static void updateWidget()
    {
        TiMessenger.postDelayedOnRuntime(new Runnable()
        {
            public void run()
            {
                Context context = TiApplication.getInstance().getApplicationContext();
                Intent intent = new Intent(context, HopWidgetProvider.class);
                intent.setAction(HopWidgetProvider.ACTION_REFRESH);
                context.sendBroadcast(intent);
            }
        }, 1);
    }

    /**
     * Two modes: sync true fires an immediate "sync all" message; otherwise the push must carry a
     * uid and is batched. The first account opens a 300 ms window, and accounts arriving inside it
     * only join the set. When it closes, one message lists them joined by "+"; e.g. pushes for a,
     * b, a within 300 ms give uids "a+b" in set order.
     */
    public void handleSyncPush( final boolean sync, final JSONObject dataJson, final StringBuilder alert )
    {
        if( sync )
        {
            logd( "handleSyncPush: sync all" );
            final KrollDict message = new KrollDict();
            message.put( "sync", true );
            message.put( "all", true );
            message.put( "foreground", isInFg() );
            fireMessage( message );
            return;
        }
        String user = null;
        try
        {
            // The badge is applied even when the uid is missing and the method returns below.
            if( dataJson.has("uid") ) user = dataJson.getString("uid");
            if( dataJson.has("badge") )
            {
                int badge = dataJson.getInt("badge");
                handleSetBadge(badge);
            }
        }
        catch ( JSONException je)
        {
            loge("handleSyncPush - Error parsing json data into a JSON object - " + je.getMessage());
        }
        if( user == null )
        {
            loge( "handleSyncPush: no uid" );
            return;
        }
        logd( "handleSyncPush: throttle sync message - " + alert.toString() );

        // Collect the accounts of sync pushes arriving close together and fire a single message for them
        boolean firstUser;
        synchronized( _lastSyncAccounts )
        {
            firstUser = _lastSyncAccounts.isEmpty();
            _lastSyncAccounts.add( user );
            // Later accounts only join the set; the runnable already posted for the first one will
            // include them.
            if( !firstUser )
            {
                return;
            }
        }

        // Flushes on the runtime thread after 300 ms.
        TiMessenger.postDelayedOnRuntime(new Runnable() {
            @Override public void run()
            {
                String joinUsers = null;
                synchronized( _lastSyncAccounts )
                {
                    joinUsers = TextUtils.join("+", _lastSyncAccounts );
                    // Clearing under the lock reopens the window for the next push.
                    _lastSyncAccounts.clear();
                }
                if( joinUsers != null )
                {
                    final KrollDict message = new KrollDict();
                    message.put("sync", true);
                    message.put("uids", joinUsers);
                    message.put("foreground", isInFg());
                    fireMessage(message);
                }
            }
        }, 300L );
    }


    // create a notification to display to the user
    public void createNotification( final String jsondata )
    {
        // Parses the push JSON and builds the notification with the application context; input
        // that does not parse is logged and dropped.
        JSONObject data;
        try
        {
            data = new JSONObject(jsondata);
        }
        catch ( JSONException je )
        {
            loge( "createNotification - Error parsing json data into a JSON object - " + je.getMessage() );
            return;
        }
        createNotification( TiApplication.getInstance().getApplicationContext(), data, jsondata );
    }

    /**
     * Carries what showNotification and addSharingShortcut need; createNotification or
     * createSharingShortcut fill it, and largeIcon is set later from getPicture's callback. badge
     * stays -1 when the push has none.
     */
    private static class NotificationData
    {
        public Context ctx;
        public String account;
        public String cid;
        public String tid;
        public String unseen;
        public String jsondata;
        public String uniqueId;
        public String alert;
        public String sender;
        public String summery;
        public String tType;
        public String sound;
        public String actionsId;
        public String chainId;
        public String picture;
        public boolean isVideochat;
        public Bitmap largeIcon;
        public int accountColor;
        public int badge = 0;
    }

    /**
     * Parses the push into a NotificationData and shows it once the large icon is resolved. A
     * badge is applied even for pushes without "alert", which return early without a notification.
     * Any JSON type error aborts with a log.
     */
    public static void createNotification( final Context ctx, final JSONObject data, final String jsondata )
    {
        final NotificationData nd = new NotificationData();
        nd.ctx = ctx;
        nd.jsondata = jsondata;
        try
        {
            TiProperties ap = getAppProperties(ctx);
            String touchIdState = ( ap != null ? ap.getString("touchid.lock", "0") : "0" );
            // When the app-lock property is anything but "0", actionsId is dropped below, so
            // locked apps get notifications without actions.
            boolean hasTouchId = !"0".equals(touchIdState);

            if( data.has("badge") )
            {
                nd.badge = data.getInt("badge");
                handleSetBadge(nd.badge);
            }
            else
            {
                nd.badge = -1;
            }

            String type = ( data.has("type") ? data.getString("type") : null );
            // Sync pushes are only logged here; one that carries an alert still shows a
            // notification.
            boolean sync = "sync".equals(type);
            if( sync )
            {
                logw( "createNotification: sync notifications should be handled in handleSyncPush" );
            }
            if( !data.has("alert") )
            {
                return;
            }

            nd.alert = data.getString("alert").trim();
            if( data.has( "sound") )
            {
                nd.sound = data.getString("sound");
                // Strips a four-character extension so the name matches a raw resource, e.g.
                // "ding.mp3" becomes "ding"; other names are kept as they are.
                if( nd.sound.endsWith(".m4a") || nd.sound.endsWith(".ogg") || nd.sound.endsWith(".mp3") || nd.sound.endsWith(".wav") ||
                    nd.sound.endsWith(".mp4") )
                {
                    nd.sound = nd.sound.substring(0, nd.sound.length() - 4);
                }
                // Only the "videocall" sound marks a video-chat notification, which switches
                // channel, group and category in showNotification.
                nd.isVideochat = "videocall".equals(nd.sound);
            }

            nd.unseen = (data.has("unseen") ? data.getString("unseen") : null);

            if( data.has("extra") )
            {
                JSONObject extras = data.getJSONObject("extra");
                if( extras.has("picture") )
                {
                    nd.picture = extras.getString("picture");
                }
                if( extras.has("name" )) nd.sender = extras.getString("name");
                if( extras.has("summery")) nd.summery = extras.getString("summery");
                if( extras.has("actionsid")) nd.actionsId = (hasTouchId ? null : extras.getString("actionsid"));
            }
            // Defaults: thread type "c" (chat, priority channel), account "test_account", empty
            // cid and no thread.
            nd.tType = (data.has("tt") ? data.getString("tt") : "c");
            nd.account = (data.has("uid") ? data.getString("uid") : "test_account");
            nd.cid = (data.has("cid") ? data.getString("cid") : "");
            nd.tid = (data.has("tid") ? data.getString("tid") : null);
            nd.chainId = (data.has("chain_id") ? data.getString("chain_id") : null);
            nd.accountColor = getAccountColorSetting(ap, nd.account);

            String mid = (data.has("mid") ? data.getString("mid").trim() : "");
            // uniqueId is account@mid and its hashCode is the notification id;
            // cancelNotificationsImpl hashes the same string to cancel it. Example: uid "u1", mid
            // "m9" gives "u1@m9".
            nd.uniqueId = nd.account + "@" + mid;
        }
        catch ( JSONException je )
        {
            loge( "createNotification - Error parsing json data into a JSON object - " + je.getMessage() );
            return;
        }

        if (nd.largeIcon != null)
        {
            showNotification(nd);
        }
        else
        {
            // The icon is fetched first and the notification is shown from the callback; a null
            // icon keeps largeIcon unset and the notification goes out without one.
            getPicture(nd.ctx, nd.cid, nd.tid, nd.picture, new BitmapResult() {
                @Override
                public void onComplete(Bitmap largeIcon) {
                    if( largeIcon != null )
                    {
                        nd.largeIcon = largeIcon;
                    }
                    showNotification( nd );
                }
            });
        }
    }

    /**
     * Returns the account's color from the "color.coding" property, parsed and cached once. When
     * its optional "state" flag is false, the account has no entry, or the property is missing,
     * TINT_COLOR is used. With null properties before the first parse it returns TINT_COLOR
     * without caching, so a later call can still parse.
     */
    public static int getAccountColorSetting(TiProperties ap, String account)
    {
        if( _s_accountColors == null )
        {
            if( ap == null )
            {
                return TINT_COLOR;
            }
            String settingsValue = ap.getString("color.coding", null);
            if( settingsValue == null || settingsValue.length() < 20 )
            {
                logw( "getAccountColorSetting - illegal settings: " + settingsValue );
            }
            else
            {
                try
                {
                    _s_accountColors = new JSONObject(settingsValue);
                }
                catch (Throwable e)
                {
                    loge( "getAccountColorSetting - Error parsing settings json: " + settingsValue + " - " + e.getMessage(), e );
                }
            }
        }
        if( _s_accountColors != null )
        {
            boolean state = true;
            try
            {
                // A missing "state" key keeps the default true.
                state = _s_accountColors.getBoolean("state");
            }
            catch( Throwable th )
            {
            }
            if( state )
            {
                try
                {
                    return TiConvert.toColor(_s_accountColors.getString(account));
                }
                catch (Throwable e)
                {
                    loge( "getAccountColorSetting - failed to get account color for account: " + account + " - " + e.getMessage(), e );
                }
            }
        }
        return TINT_COLOR;
    }

    /**
     * The notify paths call this only below API 23. On API 23 and above it blocks sound only
     * during a call; below that it also requires normal ringer mode, so vibrate and silent both
     * return false.
     */
    private static boolean isRingEnabled(Context context)
    {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int mode = audioManager.getRingerMode();
        if( Build.VERSION.SDK_INT >= 23 /*Build.VERSION_CODES.M*/ )
        {
            if( audioManager.getMode() == AudioManager.MODE_IN_CALL )
            {
                logd( "isRingEnabled - don't beep, in the middle of a phone call" );
                return false;
            }
            return true;
        }
        else
        {
            if( audioManager.getMode() == AudioManager.MODE_IN_CALL )
            {
                logd( "isRingEnabled - don't beep, in the middle of a phone call" );
                return false;
            }
            if( mode == AudioManager.RINGER_MODE_NORMAL )
            {
                return true;
            }
            if( mode == AudioManager.RINGER_MODE_VIBRATE )
            {
                logd( "isRingEnabled - phone in vibrate mode" );
            }
            else if( mode == AudioManager.RINGER_MODE_SILENT )
            {
                logd( "isRingEnabled - don't beep, phone in silent mode" );
            }
            else
            {
                logd( "isRingEnabled - don't beep, phone in mode: " + mode );
            }
        }
        return false;
    }

    public interface BitmapResult
    {
        /**
         * Receives the resolved large icon; it may be null when neither a picture nor the app icon
         * could be loaded.
         */
        void onComplete( Bitmap largeIcon );
    }

    /**
     * Resolves a large icon in order: the cached contact picture file for tids starting with
     * ":0:", ":1:" or ":2:"; the app icon when there is no picture URL; an image-loader
     * memory-cache hit; otherwise a download whose failure falls back to the cache and then the
     * app icon. The callback may run right away or later from the loader.
     */
    private static void getPicture(Context context, String cid, String tid, String picture, BitmapResult bitmapResult)
    {
        if( tid != null && (tid.startsWith(":2:") || tid.startsWith(":1:") || tid.startsWith(":0:")) )
        {
            String filePath = getCachedContactPicture(cid);
            if( filePath != null )
            {
                Bitmap bitmap;
                {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    if( Build.VERSION.SDK_INT >= 26 )
                    {
                        options.inPreferredColorSpace = ColorSpace.get(ColorSpace.Named.SRGB);
                    }
                    bitmap = BitmapFactory.decodeFile(filePath, options);
                }
                if (bitmap != null)
                {
                    // resize to the correct properties
                    int largeIconSize = getLargeIconSize( context );
                    // Scales to the platform large-icon size; when scaling returns null the
                    // unscaled bitmap is used.
                    Bitmap largeIcon = TiUIHelper.createScaledBitmap(bitmap, largeIconSize, largeIconSize, false);
                    if( largeIcon != null )
                    {
                        bitmap = largeIcon;
                    }
                    bitmapResult.onComplete(bitmap);
                    return;
                }
            }
        }

        if( picture == null )
        {
            logw("getPicture - no picture: use app icon");
            bitmapResult.onComplete(getAppIcon(context));
            return;
        }

        ImageLoader imageLoader = TiApplication.getImageLoader();
        int iconSize = getLargeIconSize( context );
        // Size parameters are appended with "&", so the picture URL is expected to carry a query
        // already; e.g. "p?id=7" with size 128 becomes "p?id=7&m=c&s=128".
        final String picUri = picture + "&m=c&s=" + iconSize;
        // The memory-cache key combines the extended URL and the size, built the same way as in
        // setCachedLargeIcon.
        final Bitmap cachedBitmap = getCachedLargeIcon( imageLoader, picUri, iconSize );
        if( cachedBitmap != null )
        {
            bitmapResult.onComplete(cachedBitmap);
            return;
        }

        try {
            imageLoader.loadImage(picUri, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    // Stored under the key getCachedLargeIcon builds, so the next notification
                    // with this picture skips the download.
                    setCachedLargeIcon(imageLoader, imageUri, iconSize, loadedImage);
                    bitmapResult.onComplete(loadedImage);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    loadFailed("load cancelled");
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    String message;
                    switch( failReason.getType() )
                    {
                        case IO_ERROR:           message = "load failed: I/O error"; break;
                        case DECODING_ERROR:     message = "load failed: decoding error"; break;
                        case NETWORK_DENIED:     message = "load failed: network denied"; break;
                        case OUT_OF_MEMORY:      message = "load failed: out of memory"; break;
                        case UNKNOWN:            message = "load failed: unknown reason"; break;
                        default:                 message = "load failed: "; break;
                    }
                    Throwable ex = failReason.getCause();
                    if( ex != null )
                    {
                        message = message + " - " + ex.getMessage();
                    }
                    loadFailed( message );
                }

                // Shared by cancel and failure: a copy cached by another load may exist, otherwise
                // the app icon stands in.
                private void loadFailed( String message )
                {
                    Bitmap cachedBitmap = getCachedLargeIcon(imageLoader, picUri, iconSize);
                    if( cachedBitmap != null )
                    {
                        logw("getPicture - " + message + ", use cached picture: " + picUri);
                        bitmapResult.onComplete(cachedBitmap);
                    }
                    else
                    {
                        logw("getPicture - " + message + ", use app icon: " + picUri);
                        bitmapResult.onComplete(getAppIcon(context));
                    }
                }
            });
        }
        catch (Throwable th)
        {
            loge( "getPicture: failed to load image for: " + cid + " - " + th.getMessage(), th );
            bitmapResult.onComplete(getAppIcon(context));
        }
    }

    /**
     * Decodes the "appicon" drawable, in sRGB on API 26+, and scales it to the large-icon size;
     * returns null when the lookup or decoding fails.
     */
    private static Bitmap getAppIcon(Context context)
    {
        Bitmap largeIcon = null;
        try
        {
            int largeResId = TiRHelper.getApplicationResource("drawable.appicon");
            BitmapFactory.Options options = new BitmapFactory.Options();
            if( Build.VERSION.SDK_INT >= 26 )
            {
                options.inPreferredColorSpace = ColorSpace.get(ColorSpace.Named.SRGB);
            }
            largeIcon = BitmapFactory.decodeResource(context.getResources(), largeResId, options );
            int largeIconSize = getLargeIconSize( context );
            Bitmap largeIconScaled = TiUIHelper.createScaledBitmap(largeIcon, largeIconSize, largeIconSize, false);
            if( largeIconScaled != null )
            {
                largeIcon = largeIconScaled;
            }
        }
        catch( Throwable th )
        {
            logw( "getAppIcon: failed to find large appicon - " + th.getMessage() );
        }
        return( largeIcon );
    }
    
    /**
     * Builds the notification: title from the sender (or localized "Message"), text from the
     * summary or alert, a word-trimmed ticker, channel and group chosen from video chat, custom
     * channel or thread type, MessagingStyle where possible, then up to four actions and a delete
     * intent. Request codes notifId and notifId+1 to +5 keep each PendingIntent distinct, so
     * FLAG_CANCEL_CURRENT on one does not replace another.
     */
    private static void showNotification( NotificationData nd )
    {
        // The same hash cancelNotificationsImpl computes from the uniqueId string.
        final int notifId = nd.uniqueId.hashCode();

        String packageName = getPackageNameStatic();
        // Taps go through NotificationTrampoline carrying the original push JSON.
        Intent notificationIntent = new Intent(nd.ctx, NotificationTrampoline.class);
        notificationIntent.putExtra("jsondata", nd.jsondata);
        PendingIntent notificationClickAction = PendingIntent.getActivity(nd.ctx, notifId, notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);

        // For Android Wear 2.0 - mark LTR in the notification
        String alert = (nd.sender != null ? nd.sender : str("message", "Message"));
        String title = LTR + alert;

        // Each run of tabs and line breaks becomes one space, so "a\n\nb" turns into "a b".
        alert = LTR + nd.alert.replaceAll("[\\t\\n\\r]+", " " );
        // The content text uses the summary when present, while the ticker always uses the alert.
        String contentText = LTR + ((nd.summery != null) ? nd.summery : alert);
        String ticker = alert;
        if( ticker.length() > NOTIFICATION_TICKER_TRIM )
        {
            try
            {
                // Trim message to words. Better then trim at N char.
                BreakIterator wordBreakIterator = BreakIterator.getWordInstance();
                wordBreakIterator.setText(ticker);
                // following returns the first word boundary after index 80, so the cut never
                // splits a word; if this throws, the ticker is left whole.
                int end = wordBreakIterator.following(NOTIFICATION_TICKER_TRIM);
                ticker = ticker.substring(0, end) + str("ellipsis", "\u2026");
            }
            catch( Throwable th )
            {
                // if fails leave as is
            }
        }

        int smallIconResId;
        try
        {
            smallIconResId = TiRHelper.getApplicationResource("drawable.notification");
        }
        catch( Throwable th )
        {
            logw( "showNotification: failed to find notification icon: " + th.getMessage() );
            smallIconResId = -1;
        }


        String category = NotificationCompat.CATEGORY_MESSAGE;
        int priority;
        String channelId = null;
        String group = null;
        // Channel choice: video chat uses the fixed video-chat channel; a user-created custom
        // channel for the thread gets high priority in the priority group; otherwise chat type "c"
        // uses the account priority channel and any other type the account other channel with the
        // email category.
        if (nd.isVideochat)
        {
            priority = NotificationCompat.PRIORITY_HIGH;
            channelId = NOTIFICATION_CHANNEL_VIDEOCHAT;
            group = NOTIFICATION_GROUP_VIDEOCHAT;
            category = NotificationCompat.CATEGORY_CALL;
        }
        else
        {
            channelId = getCustomNotificationChannel(nd.account, nd.tid);
            if (channelId == null)
            {
                if ("c".equals(nd.tType)) {
                    priority = NotificationCompat.PRIORITY_HIGH;
                    group = NOTIFICATION_GROUP_PRIORITY;
                    channelId = NOTIFICATION_CHANNEL_PRIORITY + nd.account;
                } else {
                    priority = NotificationCompat.PRIORITY_LOW;
                    group = NOTIFICATION_GROUP_OTHER;
                    channelId = NOTIFICATION_CHANNEL_OTHER + nd.account;
                    category = NotificationCompat.CATEGORY_EMAIL;
                }
            } else {
                priority = NotificationCompat.PRIORITY_HIGH;
                group = NOTIFICATION_GROUP_PRIORITY;
            }
        }

        // MessagingStyle needs API 28+ (see buildPerson); otherwise BigTextStyle is used, with the
        // title also as summary text.
        NotificationCompat.Style style = buildMessagingStyleNotification( nd, contentText );
        if( style == null )
        {
            style = new NotificationCompat.BigTextStyle()
                .bigText(contentText)
                .setBigContentTitle(title)
                .setSummaryText(title);
        }

        // These extras let cancelNotificationsOfThreadImpl find notifications by account and
        // thread.
        Bundle b = new Bundle();
        b.putString("account", nd.account);
        b.putString("tid", nd.tid);

        NotificationCompat.Builder nb = new NotificationCompat.Builder(nd.ctx,channelId) 
                .setStyle(style)
                .setContentIntent(notificationClickAction);
        if( nd.largeIcon != null )
        {
            nb.setLargeIcon(nd.largeIcon);
        }
        // GROUP_ALERT_CHILDREN lets items alert while their summary stays silent; priority, lights
        // and vibration apply only below API 26, where no channel governs them.
        nb.setSmallIcon(smallIconResId) 
                .setContentTitle(title)
                .setContentText(contentText) 
                .setCategory(category)
                .setPriority(priority)
                .setGroup(group)
                .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN) // AlertBehavior
                .setTicker(ticker)
                .setAutoCancel(true)
                .setLights(Color.BLUE, 1000, 500)
                .setWhen(System.currentTimeMillis())
                .setVibrate(new long[]{50, 750, 50, 750})
                .setShowWhen(true)
                .setColor(nd.accountColor)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setExtras(b);

        if( nd.unseen != null )
        {
            nb.setContentInfo(nd.unseen); // right bottom side of the notifications info
        }
        AccountUser user = getUserSettings(nd.account);
        if( user != null )
        {
            nb.setSubText(user.email);
        }

        boolean addReply = false;
        boolean addMarkAsRead = false;
        boolean addArchive = false;
        boolean addDelete = false;
        // Actions come only from the push's actionsid; an empty one, or one cleared by the app
        // lock, leaves the notification without actions.
        if( nd.actionsId != null && nd.actionsId.length() > 0 )
        {
            // Channel threads ("c:" prefix) never get a delete action. A null tid is not treated
            // as a channel.
            if (nd.tid != null && nd.tid.startsWith("c:")) {
                // If it's a channel, it doesn't really make sense to delete
                nd.actionsId = "NC_ARCHIVE_READ_NO_DEL";
            }
            // Mapping: NC_ARCHIVE_READ and its NO_DEL form give reply, read and archive;
            // NC_ARCHIVE_TRASH gives reply, archive and delete; NC_TRASH_READ gives reply, read
            // and delete; any other value gives reply, read and archive.
            if( "NC_ARCHIVE_READ".equals(nd.actionsId) || "NC_ARCHIVE_READ_NO_DEL".equals(nd.actionsId) )
            {
                addReply = true;
                addMarkAsRead = true;
                addArchive = true;
            }
            else if( "NC_ARCHIVE_TRASH".equals(nd.actionsId) )
            {
                addReply = true;
                addArchive = true;
                addDelete = true;
            }
            else if( "NC_TRASH_READ".equals(nd.actionsId) )
            {
                addReply = true;
                addMarkAsRead = true;
                addDelete = true;
                addArchive = false;
            }
            else
            {
                addReply = true;
                addMarkAsRead = true;
                addArchive = true;
            }
        }

        // The reply action carries a copy of the push JSON with "reply": true; if that copy cannot
        // be built, no reply action is added.
        if( addReply )
        {
            String _jData = null;
            try
            {
                JSONObject jData = new JSONObject(nd.jsondata);
                jData.put("reply", true);
                _jData = jData.toString();
            }
            catch ( JSONException je )
            {
                loge( "showNotification - Error adding reply boolean to jsondata - " + je.getMessage(), je );
            }
            if( _jData != null )
            {
                // Build intent for the reply action
                Intent actionIntent = new Intent(nd.ctx, NotificationActions.class);
                actionIntent.putExtra("actReply", true);
                actionIntent.putExtra("notifId", notifId);
                actionIntent.putExtra("uid", nd.account);
                actionIntent.putExtra("type", nd.tType);
                actionIntent.putExtra("jsondata", _jData);
                // FLAG_MUTABLE lets the system add the typed RemoteInput text to the intent when
                // the action fires.
                PendingIntent actionPendingIntent = PendingIntent.getBroadcast(nd.ctx, notifId + 1, actionIntent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);

                // getIdentifier returns 0 when the drawable is missing; the action is still added
                // with that icon id.
                int iconId = nd.ctx.getResources().getIdentifier("ic_action_reply", "drawable", packageName);

                // The typed text is delivered in the action's result under this key.
                RemoteInput remoteInput = new RemoteInput.Builder("actReplyTxtFromRemoteInput")
                        .setLabel(str("sendMessage", "Send message"))
                        .build();
                NotificationCompat.Action replyAction = new NotificationCompat.Action.Builder(iconId, str("reply", "Reply"), actionPendingIntent)
                        .addRemoteInput(remoteInput).setAuthenticationRequired(true).build();
                nb.addAction(replyAction);
            }
        }

        if( addMarkAsRead )
        {
            Intent actionIntent = new Intent(nd.ctx, NotificationActions.class);
            actionIntent.putExtra("actMarkAsRead", nd.jsondata);
            actionIntent.putExtra("notifId", notifId);
            actionIntent.putExtra("uid", nd.account);
            actionIntent.putExtra("type", nd.tType);
            PendingIntent actionPendingIntent = PendingIntent.getBroadcast(nd.ctx, notifId+2, actionIntent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
            int iconId = nd.ctx.getResources().getIdentifier("ic_action_read","drawable", packageName);
            NotificationCompat.Action markAsReadAction = new NotificationCompat.Action.Builder(iconId,str("markAsRead", "Mark as read"), actionPendingIntent).setAuthenticationRequired(true).build();
            nb.addAction(markAsReadAction);
        }

        if( addDelete )
        {
            Intent actionIntent = new Intent(nd.ctx, NotificationActions.class);
            actionIntent.putExtra("actDelete", nd.jsondata);
            actionIntent.putExtra("notifId", notifId);
            actionIntent.putExtra("uid", nd.account);
            actionIntent.putExtra("type", nd.tType);
            PendingIntent actionPendingIntent = PendingIntent.getBroadcast(nd.ctx, notifId+3, actionIntent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
            int iconId = nd.ctx.getResources().getIdentifier("ic_action_delete","drawable", packageName);
            NotificationCompat.Action deleteAction = new NotificationCompat.Action.Builder(iconId,str("deleteAction","Delete"), actionPendingIntent).setAuthenticationRequired(true).build();
            nb.addAction(deleteAction);
        }

        if( addArchive )
        {
            Intent actionIntent = new Intent(nd.ctx, NotificationActions.class);
            actionIntent.putExtra("actArchive", nd.jsondata);
            actionIntent.putExtra("notifId", notifId);
            actionIntent.putExtra("uid", nd.account);
            actionIntent.putExtra("type", nd.tType);
            PendingIntent actionPendingIntent = PendingIntent.getBroadcast(nd.ctx, notifId+4, actionIntent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
            int iconId = nd.ctx.getResources().getIdentifier("ic_action_archive","drawable", packageName);
            NotificationCompat.Action archiveAction = new NotificationCompat.Action.Builder(iconId, str("archive","Archive"), actionPendingIntent).setAuthenticationRequired(true).build();
            nb.addAction(archiveAction);
        }

        // Sent with deleteNotif true when the user dismisses the notification, carrying the same
        // id, account and type as the actions.
        Intent intentToBeAdded = new Intent(nd.ctx, NotificationActions.class);
        intentToBeAdded.putExtra("deleteNotif", true);
        intentToBeAdded.putExtra("notifId", notifId);
        intentToBeAdded.putExtra("uid", nd.account);
        intentToBeAdded.putExtra("type", nd.tType);
        PendingIntent deletePendingIntent = PendingIntent.getBroadcast(nd.ctx, notifId+5, intentToBeAdded, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
        nb.setDeleteIntent(deletePendingIntent);

        logd( "showNotification: create notification: uniqueId=" + nd.uniqueId + ", notifId=" + notifId + ", sound=" + nd.sound );

        // handleNotify catches errors from posting itself, so this retry covers earlier failures
        // such as building the notification or a missing context; a second failure is only logged.
        try
        {
            handleNotify(nd, nb, notifId);
        }
        catch( Throwable th )
        {
            // Retry on the main thread
            logw("notify: retry after exception (on UI thread): " + th.getMessage(), th);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        handleNotify(nd, nb, notifId);
                    } catch (Throwable th) {
                        loge("notify: failed with exception (2): " + th.getMessage(), th);
                    }
                }
            });
        }
    }

    /**
     * Ties the notification to a dynamic shortcut whose id equals the cid, posts it, plays the
     * sound manually only below API 26 (from 26 the channel owns the sound), then refreshes the
     * summary for this thread type.
     */
    private static void handleNotify( NotificationData nd, NotificationCompat.Builder builder, int notifId )
    {
        Context context = TiApplication.getAppCurrentOrTopContext();
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Activity.NOTIFICATION_SERVICE);

        // Link the notification to an existing sharing shortcut of the contact
        if( Build.VERSION.SDK_INT >= 25 /*Build.VERSION_CODES.N_MR1*/ )
        {
            // Labeled block so a match leaves both the loop and the block at once; any failure
            // leaves the notification without a shortcut.
            theShortcut:
            {
                try
                {
                    List<ShortcutInfoCompat> list = ShortcutManagerCompat.getDynamicShortcuts(context);
                    for (ShortcutInfoCompat info : list)
                    {
                        String id = info.getId();
                        // Shortcut ids are contact cids (addSharingShortcut builds them so), so a
                        // match links the notification to that conversation's sharing shortcut.
                        if (nd.cid.equals(id))
                        {
                            builder.setShortcutId(nd.cid);
                            break theShortcut;
                        }
                    }
                } catch (Throwable th) {
                    // no op
                }
            }
        }

        final Notification notification = builder.build();
        // Chat type decides both the do-not-disturb handling and the audio usage below.
        boolean isChatType = "c".equals(nd.tType);

        try
        {
            notificationManager.notify(notifId, notification);

            boolean playSound = false;
            if( Build.VERSION.SDK_INT >= 26 /*Build.VERSION_CODES.O*/ )
            {
                // sound is played by the notification channel
            }
            else
            if( Build.VERSION.SDK_INT >= 23 /*Build.VERSION_CODES.M*/ )
            {
                boolean isNotifEnabled = true;
                boolean isDndOn = false;
                // In priority mode only chat ("c") notifications may sound.
                int filter = notificationManager.getCurrentInterruptionFilter();
                if( filter == NotificationManager.INTERRUPTION_FILTER_PRIORITY )
                {
                    // only priority messages bypass dnd
                    isDndOn = !isChatType;
                }
                else if( filter == NotificationManager.INTERRUPTION_FILTER_NONE || filter == NotificationManager.INTERRUPTION_FILTER_ALARMS )
                {
                    // No sounds except alarm bypass dnd
                    isDndOn = true;
                }
                // areNotificationsEnabled exists from API 24; on API 23 notifications are taken as
                // enabled.
                if( Build.VERSION.SDK_INT >= 24 /*Build.VERSION_CODES.N*/ )
                {
                    isNotifEnabled = notificationManager.areNotificationsEnabled();
                }
                // Example: the priority-only filter with type "i" turns dnd on, so no sound; the
                // all filter plays when notifications are enabled.
                playSound = !isDndOn && isNotifEnabled;
                logd( "play sound - " + (playSound ? "" : "(disabled) " ) + nd.sound + ", dnd: " + isDndOn + " (" + filter +
                    "), notifications enabled: " + isNotifEnabled );
            }
            else
            {
                playSound = isRingEnabled( context );
                logd( "play sound - " + (playSound ? "" : "(disabled) " ) + nd.sound + ", ring: " + playSound );
            }

            if( playSound )
            {
                // playSound applies its own two-second throttle on top of this decision.
                playSound( nd.ctx, nd.sound, isChatType, nd.isVideochat );
            }

            // force true makes the summary repost when its lines changed.
            updateSummaryNotification( nd.ctx, notificationManager, nd.account, nd.tType, true );
        }
        catch( Throwable ex )
        {
            loge( "notification - failed to notify: " + ex.getMessage(), ex );
        }
    }

    /**
     * Creates or updates a sharing shortcut for a conversation from JS. Requires account,
     * thread_id, name and cid; chain_id and a picture are optional. A picture blob is used
     * directly; a "picture" URL without a blob is resolved through getPicture first; with neither,
     * the shortcut has no icon. Returns silently below API 25.
     */
    public void createSharingShortcut(final KrollDict shortcutData, @Kroll.argument(optional = true) final TiBlob picture )
    {
        if( Build.VERSION.SDK_INT < 25 /*Build.VERSION_CODES.N_MR1*/ )
        {
            return;
        }

        if( shortcutData == null )
        {
            Gcmjs2Module.loge("createSharingShortcut - no arguments");
            return;
        }

        if( !shortcutData.containsKey("account") || !shortcutData.containsKey("thread_id") ||
            !shortcutData.containsKey("name") || !shortcutData.containsKey("cid") )
        {
            Gcmjs2Module.loge("createSharingShortcut - required arguments: account, thread_id, name, cid. optional: chain_id, picture");
            return;
        }

        NotificationData nd = new NotificationData();

        nd.ctx = TiApplication.getAppCurrentOrTopContext();
        nd.account = shortcutData.getString("account");
        nd.tid = shortcutData.getString("thread_id");
        nd.sender = shortcutData.getString("name");
        nd.cid = shortcutData.getString("cid");
        if( shortcutData.containsKey("chain_id") )
        {
            nd.chainId = shortcutData.getString("chain_id");
        }

        if( picture != null || !shortcutData.containsKey("picture") )
        {
            if( picture != null )
            {
                nd.largeIcon = picture.getImage();
            }
            addSharingShortcut(nd);
        }
        else
        {
            Gcmjs2Module.logd("createSharingShortcut - get picture async: " + nd.cid );
            nd.picture = shortcutData.getString("picture");
            getPicture(nd.ctx, nd.cid, nd.tid, nd.picture, new BitmapResult() {
                @Override
                public void onComplete(Bitmap largeIcon) {
                    nd.largeIcon = largeIcon;
                    addSharingShortcut(nd);
                }
            });
        }
    }

    /**
     * Builds a display name: strip a trailing ":", fall back to the cid part before "@", drop a
     * leading word that starts with neither letter nor digit, and finally use "unknown". Examples:
     * "Ann:" gives "Ann"; null with cid "abc@def" gives "abc"; "★ Ann Lee" gives "Ann Lee"; "★"
     * alone stays "★".
     */
    private static String senderToName( NotificationData nd )
    {
        String name = nd.sender;
        if( name != null )
        {
            if (name.endsWith(":"))
            {
                name = name.substring(0, name.length() - 1);
            }
        }
        if( name == null || name.length() == 0 )
        {
            if( nd.cid != null && nd.cid.length() > 0 )
            {
                name = nd.cid.split("@")[0];
            }
        }
        else if( name.length() > 0 && !Character.isLetterOrDigit(name.codePointAt(0)) )
        {
            // drop a leading word that doesn't start with a letter or a digit
            String[] nameParts = name.split(" ");
            if( nameParts.length > 1 )
            {
                String[] shortNameParts = new String[nameParts.length - 1];
                System.arraycopy( nameParts, 1, shortNameParts, 0, nameParts.length - 1 );
                name = String.join( " ", shortNameParts );
            }
        }
        if (name == null || name.length() == 0) {
            name = "unknown";
        }
        return name;
    }

    /**
     * Returns null below API 28, so showNotification falls back to BigTextStyle. When the Person
     * constructor throws, the display-name constructor is tried; the single message is attributed
     * to the sender.
     */
    private static NotificationCompat.MessagingStyle buildMessagingStyleNotification( NotificationData nd, String contentText )
    {
        Person user = buildPerson(nd);
        if( user == null )
        {
            return null;
        }

        NotificationCompat.MessagingStyle mes = null;
        try
        {
            mes = new NotificationCompat.MessagingStyle(user);
        }
        catch( Throwable th )
        {
            logw( "buildMessagingStyleNotification: failed to create MessagingStyle with person: " + th.getMessage() );

            try
            {
                mes = new NotificationCompat.MessagingStyle(senderToName( nd ));
            }
            catch( Throwable th2 )
            {
                logw( "buildMessagingStyleNotification: failed to create MessagingStyle with user display name: " + th2.getMessage() );
            }
        }

        if(mes == null)
        {
            return null;
        }

        mes.addMessage(contentText, System.currentTimeMillis(), user);
        return mes;
    }

    /**
     * Builds the sender as a Person keyed by cid with a mailto URI and, when present, the large
     * icon as an adaptive bitmap; null below API 28.
     */
    private static Person buildPerson( NotificationData nd )
    {
        if( Build.VERSION.SDK_INT < 28 /*Build.VERSION_CODES.P*/ )
        {
            return null;
        }

        Person.Builder builder = new Person.Builder()
            .setName(senderToName( nd ))
            .setKey(nd.cid)
            .setUri( "mailto:" + nd.cid );
        if (nd.largeIcon != null)
        {
            builder.setIcon(IconCompat.createWithAdaptiveBitmap(nd.largeIcon));
        }

        return builder.build();
    }

    /**
     * Pushes a long-lived dynamic shortcut whose id is the cid, opening the conversation through a
     * deep link built from account, tid and an optional chain_id, in the general share-target
     * category. Returns the shortcut id, or null below API 25 or on any failure.
     */
    private static String addSharingShortcut( NotificationData nd )
    {
        if( Build.VERSION.SDK_INT < 25 /*Build.VERSION_CODES.N_MR1*/ )
        {
            return null;
        }

        String resultMessage = null;
        try
        {
            // Define the shortcut's intent
            String intentPath = "spike://conversation/open?account=" + nd.account + "&tid=" + nd.tid +
                (nd.chainId != null ? "&chain_id=" + nd.chainId : "");
            Intent shortcutIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(intentPath));

            // Person
            Person user = buildPerson( nd );
            String name;
            if( user == null || user.getName() == null )
            {
                name = senderToName( nd );
            }
            else
            {
                name = user.getName().toString();
            }

            ArraySet<String> categories = new ArraySet<String>(1);
            categories.add("com.obnora.sharingshortcuts.category.GENERAL_SHARE_TARGET");
            ShortcutInfoCompat.Builder builder = new ShortcutInfoCompat.Builder(nd.ctx, nd.cid)
                .setShortLabel(name)
                .setIcon( nd.largeIcon != null ? IconCompat.createWithAdaptiveBitmap(nd.largeIcon) : null )
                .setIntent(shortcutIntent)
                .setLongLived(true)
                .setCategories(categories);
            if( user != null )
            {
                builder.setPerson(user);
            }
            resultMessage = "add dynamic";

            ShortcutInfoCompat dynamicShortcut = builder.build();
            logd( "addSharingShortcut - " + resultMessage + " shortcut: " + name + " - " + nd.cid + ", id: " + dynamicShortcut.getId() );
            // pushDynamicShortcut adds or updates by id, and may remove the lowest-ranked dynamic
            // shortcut when the limit is reached.
            ShortcutManagerCompat.pushDynamicShortcut(nd.ctx, dynamicShortcut);
            return dynamicShortcut.getId();
        }
        catch (Throwable th)
        {
            loge( "addSharingShortcut - failed: " + th.getMessage() );
            return null;
        }
    }

    /**
     * Refreshes the group summary for one thread type, or for both chats ("c") and inbox ("i")
     * when type is null. Any type other than "c" uses the other group, but the summary id is the
     * type's hash, so each distinct type string gets its own summary. Does nothing below API 24.
     */
    public static void updateSummaryNotification( Context context, NotificationManager notificationManager, String cid, String type, boolean force )
    {
        if( Build.VERSION.SDK_INT < 24 /*Build.VERSION_CODES.N*/ )
        {
            return;
        }

        if( notificationManager == null )
        {
            notificationManager = (NotificationManager) context.getSystemService( Activity.NOTIFICATION_SERVICE );
        }

        if( type != null )
        {
            updateSummaryNotificationImpl( context, notificationManager, cid, type, force );
        }
        else
        {
            updateSummaryNotificationImpl( context, notificationManager, cid, "c", force ); // Chats
            updateSummaryNotificationImpl( context, notificationManager, cid, "i", force ); // Inbox
        }
    }
    
    /**
     * Counts active notifications in the chosen group, without the summary itself, and collects
     * their texts as inbox lines. With none left it cancels the summary; otherwise, when forced
     * and the content hash changed, it reposts the summary with the new hash. Non-forced calls can
     * therefore only remove summaries.
     */
    private static void updateSummaryNotificationImpl( Context context, NotificationManager notificationManager, String cid, String type, boolean force )
    {
        int priority;
        String group;
        String channelId;
        String summaryBigContentTitle;
        String summaryContentText;
        String category;
        int summaryId;

        boolean isChat = "c".equals(type);
        // Example: "c".hashCode() is 99 and "i".hashCode() is 105.
        summaryId = type.hashCode();

        if (isChat ) {
            channelId = NOTIFICATION_CHANNEL_PRIORITY + cid;
            summaryContentText = str("priorityMessages", "Priority messages");
            group = NOTIFICATION_GROUP_PRIORITY;
            priority = NotificationCompat.PRIORITY_HIGH;
            category = NotificationCompat.CATEGORY_MESSAGE;
        } else {
            channelId = NOTIFICATION_CHANNEL_OTHER + cid;
            summaryContentText = str("otherMessages","Other messages");
            group = NOTIFICATION_GROUP_OTHER;
            priority = NotificationCompat.PRIORITY_LOW;
            category = NotificationCompat.CATEGORY_EMAIL;
        }
        summaryBigContentTitle = "";

        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        StatusBarNotification[] activeNotifications = null;
        try
        {
            activeNotifications = notificationManager.getActiveNotifications();
        }
        catch (Throwable th)
        {
            loge("summary notification - failed to get active notifications: " + th.getMessage(), th );
            return;
        }
        int notifCount = 0;
        int hashCode = 0;
        StringBuilder summaryLines = new StringBuilder();
        if( activeNotifications != null )
        {
            for (StatusBarNotification notification : activeNotifications)
            {
                Notification built = notification.getNotification();
                // Groups have no account suffix, so lines from every account's notifications in
                // this group end up in one summary, while the summary's channel is the given
                // account's.
                if (group.equals(built.getGroup()))
                {
                    if( notification.getId() == summaryId )
                    {
                        hashCode = built.extras.getInt(EXTRA_CONTENT_HASH, 0);
                    }
                    else
                    {
                        // only for notification items
                        notifCount++;
                        try
                        {
                            // A notification without EXTRA_TEXT throws here; it is still counted
                            // but adds no line.
                            String line = built.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
                            inboxStyle.addLine(line);
                            summaryLines.append(line).append('\n');
                        }
                        catch (Throwable th)
                        {
                            loge("summary notification - error in notification extras: " + th.getMessage());
                        }
                    }
                }
            }
        }

        if (notifCount == 0)
        {
            // Removes the summary once its group has no items left, regardless of force.
            notificationManager.cancel(summaryId);
            return;
        }

        // Cancellations pass force false, so a remaining summary keeps its old lines until the
        // next forced update.
        if( !force )
        {
            return;
        }

        // The hash covers what the summary shows: its text and its lines. A forced update with
        // the same lines returns here.
        int summaryHashCode = ("\n" + summaryContentText + "\n" + summaryLines).hashCode();
        if( summaryHashCode == hashCode )
        {
            // no change
            return;
        }

        inboxStyle.setBigContentTitle(summaryBigContentTitle).setSummaryText(summaryContentText);

        Bundle b = new Bundle();
        // The hash goes into the summary's extras, where the loop above reads it on the next
        // update.
        b.putInt(EXTRA_CONTENT_HASH, summaryHashCode);

        // A tap on the summary sends {"showList":type,"type":"msg"} through the trampoline, e.g.
        // showList "c" for chats.
        String summaryJsondata = "{" + '"' + "showList" + '"' + ":" + '"' + type + '"' + "," + '"' + "type" + '"' + ":" + '"' + "msg" + '"' + "}" ;
        Intent intent = new Intent( context, NotificationTrampoline.class);
        intent.putExtra("jsondata", summaryJsondata);
        PendingIntent summaryNotificationClickAction = PendingIntent.getActivity(context, summaryId, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);

        try
        {
            // setOnlyAlertOnce and GROUP_ALERT_CHILDREN keep summary reposts from alerting; only
            // items alert.
            NotificationCompat.Builder summaryNotificationBuilder = new NotificationCompat.Builder(context, channelId)
                .setContentIntent(summaryNotificationClickAction)
                .setContentTitle("")
                .setContentText(summaryContentText)
                .setGroupSummary(true)
                .setSmallIcon(TiRHelper.getApplicationResource("drawable.notification"))
                .addExtras(b)
                .setCategory(category)
                .setPriority(priority)
                .setGroup(group)
                .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN) // AlertBehavior
                .setOnlyAlertOnce(true)
                .setAutoCancel(true)
                .setStyle(inboxStyle)
                .setColor(TINT_COLOR)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE);

            AccountUser user = getUserSettings(cid);
            if( user != null )
            {
                summaryNotificationBuilder.setSubText(user.email);
            }

            notificationManager.notify(summaryId, summaryNotificationBuilder.build());
        }
        catch (Throwable th)
        {
            loge( "failed to create group summary notification: " + th.getMessage(), th );
        }
    }

    // Sound
    public static void playSound(Context ctx, String sound, boolean isChat, boolean isVideochat)
    {
        final int silentDeltaMS = 2000;
        long delta = System.currentTimeMillis() - _lastNotificationTime;
        // Adding delta moves the stored time to now even for skipped calls, so rapid calls keep
        // extending the quiet time: calls at 0, 1.5 s and 3 s play only at 0.
        _lastNotificationTime += delta;
        if (delta < silentDeltaMS)
        {
            logd("playSound - don't play sound too often");
            return;
        }
        // 0 means no raw resource of that name; no fallback sound is played.
        final int rawId = getNotificationSoundResource(ctx, sound);
        if (rawId == 0)
        {
            return;
        }
        MediaPlayer created = null;
        try
        {
            MediaPlayer player = new MediaPlayer();
            created = player;
            try
            {
                player.reset(); // this is only to avoid Error (2,-38)
            }
            catch (Throwable th) {
                logw("playSound - failed to reset player: " + th.getMessage());
            }
            // try-with-resources closes the descriptor after setDataSource, which the platform
            // allows once that call returns.
            try (AssetFileDescriptor afd = ctx.getResources().openRawResourceFd(rawId)) {
                if (Build.VERSION.SDK_INT >= 24 /* Build.VERSION_CODES.N */) {
                    player.setDataSource(afd);
                } else {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
            }
            player.setLooping(false);
            // Attributes are set before prepare, which is when MediaPlayer applies them.
            setAudioParams(player, isChat, isVideochat);
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    logd("playSound - play sound completed: " + sound);
                    releasePlayer(player, false);
                }
            });
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                    logw("playSound - play sound failed: " + sound + " - " + what + ", " + extra);
                    releasePlayer(player, false);

                    return true; // We handled this error condition.
                }
            });
            try
            {
                // An IllegalStateException is logged and start is still tried; an IOException
                // falls to the outer catch, which releases the player.
                player.prepare();
            }
            catch(IllegalStateException ex)
            {
                logw("playSound - failed to prepare: " + ex.getMessage() );
            }

            try
            {
                logd("playSound - start: " + sound + " - " + rawId);
                player.start();
            }
            catch( IllegalStateException ex)
            {
                logw("playSound - failed to prepare: " + ex.getMessage() );
                releasePlayer(player, false);
            }
        }
        catch (Throwable th)
        {
            logw("playSound - error: " + th.getMessage());
            releasePlayer(created, false);
        }
    }

    /**
     * Below API 29 it picks the legacy stream: ring for video chat, notification otherwise. From
     * 29 on it sets a usage: ringtone for video chat, instant communication for chat, plain
     * notification for the rest.
     */
    private static void setAudioParams(MediaPlayer player, boolean isChat, boolean isVideochat)
    {
        if( Build.VERSION.SDK_INT < 29 /*Build.VERSION_CODES.Q*/ )
        {
            player.setAudioAttributes(new AudioAttributes.Builder().setLegacyStreamType(
                isVideochat ? AudioManager.STREAM_RING : AudioManager.STREAM_NOTIFICATION).build());
        }
        else
        {
            player.setAudioAttributes( new AudioAttributes.Builder().setUsage(
                isVideochat ? AudioAttributes.USAGE_NOTIFICATION_RINGTONE : isChat ? AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT : AudioAttributes.USAGE_NOTIFICATION ).build() );
        }

    }

    /**
     * Stops (when asked), resets and releases, each step guarded, so a player in any state can be
     * passed; null is ignored.
     */
    public static void releasePlayer(MediaPlayer player, boolean stop) {
        if (player == null) {
            return;
        }
        if (stop) {
            try {
                player.stop();
            } catch (Throwable th) {
                logw("releasePlayer - failed to stop MediaPlayer, exception: " + th.getMessage() + " ("
                + th.getClass().getName() + ")" );
                // no op
            }
        }
        try {
            player.reset();
        } catch (Throwable th) {
            logw("releasePlayer - failed to reset MediaPlayer, exception: " + th.getMessage() + " ("
                + th.getClass().getName() + ")" );
            // no op
        }
        try {
            player.release();
        } catch (Throwable th) {
            logw("releasePlayer - failed to release MediaPlayer, exception: " + th.getMessage() + " ("
                + th.getClass().getName() + ")" );
            // no op
        }
    }

    /**
     * Looks the name up among raw resources after stripping the last extension; a leading dot
     * (offset 0) is kept. Example: "note.ogg" gives "note"; null or an unknown name returns 0.
     */
    private static int getNotificationSoundResource(Context ctx, String sound)
    {
        if( sound == null )
        {
            logd( "getNotificationSoundResource - no sound" );
            return 0;
        }
        int off = sound.lastIndexOf('.');
        String result = sound;
        if( off > 0 )
        {
            // Strip the file extension
            result = result.substring(0, off );
        }
        return ctx.getResources().getIdentifier(result, "raw", getPackageNameStatic() );
    }

    /**
     * @param ctx
     * @param sound file name on res/raw
     * @return url to sound file. in case of sound not found returns the sound url
     */
    private static Uri getNotificationSound(Context ctx, String sound) {
        if( sound == null )
        {
            logd( "getNotificationSound - no sound" );
            return null;
        }
        int rawId = getNotificationSoundResource(ctx, sound);
        Uri uri;
        if (rawId != 0) {
            // Builds an android.resource URI from the package and numeric id;
            // createNotificationChannel and isChannelEnabled depend on getting the identical URI
            // for the same name.
            uri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://"
                + getPackageNameStatic() + File.separator + rawId);
        } else {
            uri = Uri.parse(sound);
        }

        return uri;
    }

    private static int getLargeIconSize(Context context)
    {
        // Reads the platform large-icon width once and keeps it for the process.
        if( _largeIconSize == 0 )
        {
            _largeIconSize = (int) context.getResources().getDimension(android.R.dimen.notification_large_icon_width);
        }
        return( _largeIconSize );
    }

    private static Bitmap getCachedLargeIcon( ImageLoader imageLoader, String pictureUri, int iconSize )
    {
        // The key must be built the same way as in setCachedLargeIcon for the two to find each
        // other's entries.
        String memoryCacheKey = MemoryCacheUtils.generateKey(pictureUri, new ImageSize(iconSize, iconSize));
        return imageLoader.getMemoryCache().get(memoryCacheKey);
    }

    private static void setCachedLargeIcon( ImageLoader imageLoader, String pictureUri, int iconSize, Bitmap loadedImage )
    {
        String memoryCacheKey = MemoryCacheUtils.generateKey(pictureUri, new ImageSize(iconSize, iconSize));
        imageLoader.getMemoryCache().put(memoryCacheKey, loadedImage);
    }

    /**
     * uniqueId(string) - to cancel a single notification (uid@mid)
     * uniqueId(string array) - to cancel multiple notifications (uid@mid)
     * If app isn't running, call cancelNotificationsImpl directly
     */
    public void cancelNotifications(Object[] notifications)
    {
        cancelNotificationsImpl(notifications, false);
    }

    /**
     * Takes unique ids either as separate arguments or as one array argument, cancels each by its
     * hash, then refreshes the summaries of the affected accounts after 30 ms. Non-string entries
     * are logged and skipped; the account part is everything before the first "@", e.g. "u1@m9"
     * gives "u1".
     */
    public static void cancelNotificationsImpl(Object[] notifications, boolean force)
    {
        if( notifications == null || notifications.length == 0 )
        {
            logw( "cancelNotifications - no arguments" );
            return;
        }

        // A single array argument holds the unique ids
        if( notifications.length == 1 && notifications[0].getClass().isArray() )
        {
            notifications = (Object[]) notifications[0];
        }

        // Sets drop duplicates, so each id is cancelled and each account refreshed once.
        HashSet<String> ids = new HashSet<String>( notifications.length );
        HashSet<String> uids = new HashSet<String>( 4 );
        for( int pos = 0; pos < notifications.length; pos++ )
        {
            Object data = notifications[pos];
            if( data == null )
            {
                logw( "cancelNotifications - argument " + pos + " is null" );
                continue;
            }
            if( data instanceof String )
            {
                String notifData = (String)data;
                ids.add( notifData );
                String[] parts = notifData.split("@");
                uids.add( parts[0] );
            }
            else
            {
                logw( "cancelNotifications - argument " + pos + " type mismatch - " + notifications[pos].getClass() );
            }
        }

        final Context ctx = TiApplication.getInstance();
        final NotificationManager notificationManager = (NotificationManager)ctx.getSystemService(Activity.NOTIFICATION_SERVICE);
        Iterator<String> it = ids.iterator();
        while( it.hasNext() )
        {
            try {
                String uniqueId = it.next();
                int notifId = uniqueId.hashCode();
                notificationManager.cancel(notifId);
            }
            catch (Throwable ex)
            {
                logw( "cancelNotifications: exception: " + ex.getMessage(), ex );
            }
        }

        // Runs after a short delay so the summary counts see the cancellations just made.
        TiMessenger.postDelayedOnMain(new Runnable() {
            @Override
            public void run()
            {
                Iterator<String> it = uids.iterator();
                while (it.hasNext())
                {
                    updateSummaryNotification(ctx, notificationManager, it.next(), null, force);
                }
            }
        }, 30 );
    }

    // Cancel notification of thread
    public void cancelNotificationsOfThread(final String account, final String tid) {
        cancelNotificationsOfThreadImpl(account, tid, false);
    }
    /**
     * Cancels every active notification whose "account" and "tid" extras (set by showNotification)
     * match, then refreshes both summaries of the account. A null account or tid throws inside the
     * per-notification try and is only logged. Returns below API 23.
     */
    public static void cancelNotificationsOfThreadImpl(final String account, final String tid, boolean force) {
        if( Build.VERSION.SDK_INT < 23 /*Build.VERSION_CODES.M*/ ) {
            return;
        }

        final Context ctx = TiApplication.getInstance();
        final NotificationManager notificationManager = (NotificationManager)ctx.getSystemService(Activity.NOTIFICATION_SERVICE);
        StatusBarNotification[] activeNotifications = notificationManager.getActiveNotifications();
        if( activeNotifications != null )
        {
            for( StatusBarNotification activeNotification : activeNotifications )
            {
                try
                {
                    Bundle extras = null;
                    Notification notification = activeNotification.getNotification();
                    if( notification != null )
                    {
                        extras = notification.extras;
                    }
                    if( extras != null )
                    {
                        String accountName = extras.getString("account");
                        String threadId = extras.getString("tid");
                        if( account.equals(accountName) && tid.equals(threadId) )
                        {
                            notificationManager.cancel(activeNotification.getId());
                        }
                    }
                }
                catch( Throwable th)
                {
                    logw( "cancelNotificationsOfThreadImpl: exception: " + th.getMessage(), th );
                }
            }
        }

        TiMessenger.postDelayedOnMain(new Runnable() {
            @Override
            public void run()
            {
                updateSummaryNotification(ctx, notificationManager, account, null, force );
            }
        }, 30 );
    }

    // Calendar

    /**
     * Request the schedule exact alarm permission on Android 12+ (`Build.VERSION_CODES.S`).
     */
    public void requestScheduleAlarmPermission( final KrollFunction callback )
     {
         // Answers {success:true} at once when exact alarms are already allowed; otherwise opens
         // the system exact-alarm settings for this package and reports success false with an
         // error for a cancel, another non-OK code or a launch error.
         KrollDict response = new KrollDict(2);
         response.put("success", true);
         if ( hasScheduleAlarmPermission() )
         {
             if (callback != null)
             {
                 callback.callAsync(getKrollObject(), response);
             }
             return;
         }

         // Casts the current or root activity to a Titanium activity; a null or other activity
         // throws to the caller.
         TiActivitySupport activity = (TiActivitySupport) TiApplication.getAppCurrentOrRootActivity();
         final int requestId = activity.getUniqueResultCode();
         Intent intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:" + getPackageNameStatic()));
         logd("hasScheduleAlarmPermission - launch schedule exact alarm permissions intent");
         activity.launchActivityForResult(intent, requestId, new TiActivityResultHandler() {

             @Override
             public void onError(Activity activity, int requestCode, Exception e) {
                 // The handler may see other requests; only the matching request code is handled.
                 if (requestCode != requestId) {
                     return;
                 }
                 logd("hasScheduleAlarmPermission - permission intent error: " + (e != null ? e.getMessage() : "permission failed"));
                 returnCallback("error: " + (e != null ? e.getMessage() : "permission failed"), response);
             }

             @Override
             public void onResult(Activity activity, int requestCode, int resultCode, Intent data) {
                 if (requestCode != requestId) {
                     return;
                 }
                 logd("hasScheduleAlarmPermission - permission intent result: " + (resultCode == Activity.RESULT_OK ? "ok" :
                         resultCode == Activity.RESULT_CANCELED ? "cancelled" : resultCode));
                 if (resultCode != Activity.RESULT_OK) {
                     returnCallback("permission denied" + (resultCode != Activity.RESULT_CANCELED ? ": " + resultCode : ""), response);
                 } else {
                     returnCallback(null, response);
                 }
             }

             private void returnCallback(String error, KrollDict response) {
                 logw("requestScheduleAlarmPermission.onResult - failed: " + error);
                 if (callback != null) {
                     if (error != null) {
                         response.put("success", false);
                         response.put("error", error);
                     }
                     callback.callAsync(getKrollObject(), response);
                 }
             }
         });
     }

    /**
     * Checks application's ability to schedule exact alarms.
     */
    public boolean hasScheduleAlarmPermission()
    {
        // Exact alarms need no special access below API 31, so true is returned there.
        if( Build.VERSION.SDK_INT < 31 /*Build.VERSION_CODES.S*/ )
        {
            return true;
        }

        TiApplication app = TiApplication.getInstance();
        AlarmManager am = (AlarmManager)app.getApplicationContext().getSystemService(app.ALARM_SERVICE);
        boolean permission = am.canScheduleExactAlarms();
        if( !permission )
        {
            logw("hasScheduleAlarmPermission - no permission");
        }
        return permission;
    }

    /**
     * Re-arms every stored alarm with a non-empty "id" through AlarmLoopReceiver.setAlarm; entries
     * that are not objects are skipped, and a corrupt stored array is logged with nothing
     * scheduled.
     */
    public static void reschedulePendingCalendarAlarms(Context context)
    {
        final SharedPreferences prefs = getGcmPreferences(context);
        String alarmsJson = prefs.getString(PROPERTY_CAL_ALARMS, "[]" );
        try
        {
            JSONArray alarms = new JSONArray(alarmsJson);
            final int alarmCount = alarms.length();
            for( int alarmPos = 0; alarmPos < alarmCount; alarmPos++ )
            {
                JSONObject alarm = alarms.optJSONObject(alarmPos);
                if( alarm == null )
                {
                    continue;
                }
                String alarmId = alarm.optString("id", "" );
                if( alarmId.length() > 0 )
                {
                    AlarmLoopReceiver.setAlarm(context, alarmId, alarm );
                }
            }
        }
        catch (Throwable th )
        {
            loge( "reschedulePendingCalendarAlarms - failed to parse scheduled alarms: " + th.getMessage() + " - " + alarmsJson );
        }
    }

    /**
     * Takes {remove:[...], update:[...]}, both required arrays. Each removed alarm cancels its
     * posted notification (by notificationId hash) and its alarm; each updated one is scheduled
     * and collected. The collected list replaces the stored list, so only alarms in this update
     * are re-armed later by reschedulePendingCalendarAlarms.
     */
    public void scheduleCalendarNotifications( KrollDict data )
    {
        final Context app = TiApplication.getInstance();
        Object []itemsToRemove = null;

        Object removeValue = data.get("remove");
        if( removeValue instanceof Object[])
        {
            itemsToRemove = (Object[])removeValue;
        }
        else
        {
            loge( "scheduleCalendarNotifications - remove should be an array of alarms" );
            return;
        }

        Object []itemsToUpdate = null;
        Object updateValue = data.get("update");
        if( updateValue instanceof Object[])
        {
            itemsToUpdate = (Object[])updateValue;
        }
        else
        {
            loge( "scheduleCalendarNotifications - update should be an array of alarms" );
            return;
        }

        logd( "scheduleCalendarNotifications - update: " + itemsToUpdate.length + ", remove: " + itemsToRemove.length );

        for( Object item : itemsToRemove )
        {
            if( !(item instanceof HashMap) )
            {
                loge( "scheduleCalendarNotifications - remove item must be an object: " + item.getClass() );
                // A non-object item aborts the whole call: later removals are not done and the
                // stored list is left unchanged.
                return;
            }
            HashMap alarm = (HashMap)item;
            String identifier =               (String)alarm.get( "id" );
            String notificationIdentifier =   (String)alarm.get( "notificationId" );
            try
            {
                NotificationManager manager = (NotificationManager) app.getSystemService( Context.NOTIFICATION_SERVICE );
                manager.cancel( notificationIdentifier.hashCode() );
                AlarmLoopReceiver.cancelAlarm( app, identifier );
            }
            catch( Throwable th )
            {
                logw( "scheduleCalendarNotifications: failed to cancel, exception: " + th.getMessage() );
            }
        }

        final JSONArray scheduleAlarms = new JSONArray();
        for( Object item : itemsToUpdate )
        {
            if( !(item instanceof HashMap) )
            {
                loge( "scheduleCalendarNotifications - update item must be an object: " + item.getClass() );
                // Aborts before the stored list is written, although alarms earlier in the array
                // were already scheduled.
                return;
            }

            HashMap alarm = (HashMap)item;
            KrollDict alarmData = new KrollDict(alarm);

            JSONObject alarmResult = scheduleCalendarNotification(alarmData);
            if( alarmResult != null )
            {
                scheduleAlarms.put(alarmResult);
            }
        }

        // Update the local pending calendar alarms
        final SharedPreferences prefs = getGcmPreferences(app);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_CAL_ALARMS, scheduleAlarms.toString());
        editor.apply();
    }

    /**
     * Merges userInfo with the alarm's display fields into one JSON object, schedules it under the
     * alarm id and returns it for storage. The keys written here are those
     * showCalendarNotification reads; its required "uid" has to come from userInfo.
     */
    private static JSONObject scheduleCalendarNotification( final KrollDict alarm )
    {
        final TiApplication app = TiApplication.getInstance();
        final KrollDict userInfo = alarm.getKrollDict("userInfo");
        final String identifier =               alarm.getString("id");
        final String notificationIdentifier =   alarm.getString("notificationId");
        final String alertTitle =               alarm.getString("alertTitle");
        final String alertBody =                alarm.getString("alertBody");
        final String headerTitle =              alarm.getString("headerTitle");
        final String sound =                    alarm.getString("sound");
        final String category =                 alarm.getString("category");
        
        // Data to be stored
        JSONObject specialData;
        try
        {
            specialData = new JSONObject(userInfo);
            specialData.put("id", identifier);
            specialData.put("notificationId", notificationIdentifier);
            specialData.put("title", alertTitle);
            specialData.put("body", alertBody);
            specialData.put("header", headerTitle);
            specialData.put("sound", sound);
            specialData.put("category", category);
        }
        catch( Throwable th )
        {
            loge( "scheduleCalendarNotification - failed to build json from alarm data: " + th.getMessage() );
            return null;
        }

        AlarmLoopReceiver.setAlarm(app, identifier, specialData );

        return( specialData );
    }

    /**
     * Builds and posts a calendar alarm from the alarm JSON. Requires non-empty uid and
     * notificationId; the notification id is notificationId's hash, matching the cancel in
     * scheduleCalendarNotifications. Sound: a four-character extension is stripped, empty or
     * "default" becomes "hello", anything else is used as given.
     */
    public static void showCalendarNotification(final Context ctx, final String jsondata)
    {
       JSONObject data;
        try
        {
            data = new JSONObject(jsondata);
        }
        catch( Throwable th )
        {
            loge( "showCalendarNotification - failed to build json: " + th.getMessage() + ", jsondata: " + jsondata );
            return;
        }

        final String account = data.optString("uid", "" );
        final String notificationId = data.optString("notificationId", "" );
        if( account.length() == 0 || notificationId.length() == 0 )
        {
            loge( "showCalendarNotification: missing account/id" );
            return;
        }


        final int notifId = notificationId.hashCode();

        Intent notificationIntent = new Intent(ctx, NotificationTrampoline.class);
        notificationIntent.putExtra("calendar", true);
        notificationIntent.putExtra("jsondata", jsondata);
        // The calendar flag lets the trampoline tell calendar taps from message taps.
        PendingIntent notificationClickAction = PendingIntent.getActivity(ctx, notifId, notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);

        // For Android Wear 2.0 - mark LTR in the notification
        String titleText = data.optString("title", str("calendarAlarm", "Calendar alarm") );
        final String title = LTR + titleText;

        String bodyText =data.optString("body", "" );
        final String contentText = LTR + bodyText;

        String headerText =data.optString("header", "" );
        final String subText = LTR + headerText;

        String soundText = data.optString("sound", "" );
        final String sound;
        if( soundText.endsWith(".m4a") || soundText.endsWith(".ogg") || soundText.endsWith(".mp3") || soundText.endsWith(".wav") ||
            soundText.endsWith(".mp4") )
        {
            sound = soundText.substring(0, soundText.length() - 4);
        }
        else if( soundText.length() == 0 || "default".equals(soundText) )
        {
            sound = "hello";
        }
        else
        {
            sound = soundText;
        }

        int smallIconResId;
        try
        {
            smallIconResId = TiRHelper.getApplicationResource("drawable.notification");
        }
        catch( Throwable th )
        {
            logw( "showCalendarNotification: failed to find notification icon: " + th.getMessage() );
            smallIconResId = -1;
        }

        // The category defaults to "NC_CALENDAR_ALARM" and is passed as the notification category
        // string.
        final String category = data.optString("category", "NC_CALENDAR_ALARM" );
        final String channelId = NOTIFICATION_CHANNEL_CALENDAR + account;
        final String group = NOTIFICATION_GROUP_CALENDAR;
        final int priority = NotificationCompat.PRIORITY_HIGH;
        final int accountColor = getAccountColorSetting( getAppProperties(ctx), account );

        NotificationCompat.Style style = new NotificationCompat.BigTextStyle()
            .bigText(contentText)
            .setBigContentTitle(title)
            .setSummaryText(title);
        
        Bundle b = new Bundle();
        b.putString("account", account);
        // Only account and nid extras, no tid, so cancelNotificationsOfThreadImpl never matches
        // calendar notifications.
        b.putString("nid", notificationId);

        NotificationCompat.Builder nb = new NotificationCompat.Builder(ctx, channelId)
            .setStyle(style)
            .setContentIntent(notificationClickAction)
            .setSmallIcon(smallIconResId)
            .setContentTitle(title)
            .setContentText(contentText)
            .setSubText( subText )
            .setCategory(category)
            .setPriority(priority)
            .setGroup(group)
            .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN) // AlertBehavior
            .setAutoCancel(true)
            .setLights(Color.BLUE, 1000, 500)
            .setWhen(System.currentTimeMillis())
            .setVibrate(new long[]{50, 750, 50, 750})
            .setShowWhen(true)
            .setColor(accountColor)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setExtras(b);

        logd( "showCalendarNotification: create notification: uniqueId=" + notificationId + ", notifId=" + notifId );

        try
        {
            // As in showNotification, a failure here is retried once on the main thread.
            handleCalendarNotify( ctx, nb, notifId, sound );
        }
        catch( Throwable th )
        {
            // Retry on the main thread
            logw("showCalendarNotification: retry after exception (on UI thread): " + th.getMessage(), th );
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        handleCalendarNotify(ctx, nb, notifId, sound );
                    } catch (Throwable th) {
                        loge("showCalendarNotification: failed with exception (2): " + th.getMessage(), th);
                    }
                }
            });
        }
    }

    /**
     * Posts the alarm and plays its sound only below API 26. Unlike handleNotify, priority-only
     * do-not-disturb does not silence it (only the none and alarms-only filters do), and no
     * summary is updated.
     */
    private static void handleCalendarNotify( Context ctx, NotificationCompat.Builder builder, int notifId, String sound )
    {
        final NotificationManager notificationManager = (NotificationManager)ctx.getSystemService(Activity.NOTIFICATION_SERVICE);

        final Notification notification = builder.build();

        try
        {
            notificationManager.notify(notifId, notification);

            boolean playSound = false;
            if( Build.VERSION.SDK_INT >= 26 /*Build.VERSION_CODES.O*/ )
            {
                // sound is played by the notification channel
            }
            else if( Build.VERSION.SDK_INT >= 23 /*Build.VERSION_CODES.M*/ )
            {
                boolean isNotifEnabled = true;
                int filter = notificationManager.getCurrentInterruptionFilter();
                boolean isDndOn = ( filter == NotificationManager.INTERRUPTION_FILTER_ALARMS || filter == NotificationManager.INTERRUPTION_FILTER_NONE );
                if( Build.VERSION.SDK_INT >= 24 /*Build.VERSION_CODES.N*/ )
                {
                    isNotifEnabled = notificationManager.areNotificationsEnabled();
                }
                playSound = !isDndOn && isNotifEnabled;
                logd( "handleCalendarNotify - play sound - " + (playSound ? "" : "(disabled) " ) + sound + ", dnd: " + isDndOn +
                    " (" + filter + "), notifications enabled: " + isNotifEnabled );
            }
            else
            {
                playSound = isRingEnabled( ctx );
                logd( "handleCalendarNotify - play sound - " + (playSound ? "" : "(disabled) " ) + sound + ", ring: " + playSound );
            }

            if( playSound )
            {
                playSound( ctx, sound, true, false );
            }
        }
        catch( Throwable ex )
        {
            loge( "handleCalendarNotify - failed to notify: " + ex.getMessage(), ex );
        }
    }

    public static String getThreadingMode( final Context context )
    {
        // Returns "people" when the "threading" property is unset.
        return getAppProperties(context).getString("threading", "people");
    }

    /**
     * Returns the keys of "users" in the accounts property, in JSON iteration order, or null when
     * the property is missing or unparseable. Shares the raw-text check with getUserSettings and
     * clears the account cache when the text changed.
     */
    public static ArrayList<String> getUserIds( final Context context )
    {
        TiProperties accounts = getAppProperties(context);
        String accountsRawJson = accounts.getString("accounts", null);
        if( accountsRawJson == null )
        {
            logw("getUserIds - accounts not found in the settings");
            return null;
        }

        JSONObject root;
        ArrayList<String> result = null;
        if(!accountsRawJson.equals(AccountUser.rawJson) )
        {
            AccountUser.rawJson = accountsRawJson;
            _s_cachedAccountUsers.clear();
        }
        try
        {
            root = new JSONObject(AccountUser.rawJson);
            JSONObject users = root.getJSONObject( "users" );
            if( users == null )
            {
                logw("getUserIds: failed to get users from 'accounts' app property");
                return( null );
            }
            result = new ArrayList<>();
            Iterator<?> keys = users.keys();
            while( keys.hasNext() )
            {
                result.add((String) keys.next());
            }
        }
        catch (JSONException je)
        {
            logw("getUserIds - error parsing json data into a JSON object - " + je.getMessage());
        }

        return result;
    }

    /**
     * Returns one account's parsed settings, or with uid null the last account parsed. Cached
     * entries are served only while the raw property text is unchanged; on a change or a cache
     * miss every user entry is parsed and cached again.
     */
    public static Gcmjs2Module.AccountUser getUserSettings( final String uid )
    {
        TiProperties ap = getAppProperties(null);
        String accountsRawJson = ap.getString("accounts", null);
        if( accountsRawJson == null )
        {
            loge("getUserSettings - accounts not found in the settings");
            return null;
        }

        JSONObject root;
        AccountUser result = null;
        // Changed text clears the cache and forces a reparse, even for a uid that was cached.
        if( !accountsRawJson.equals(AccountUser.rawJson) )
        {
            AccountUser.rawJson = accountsRawJson;
            _s_cachedAccountUsers.clear();
        }
        else if( uid != null )
        {
            result = _s_cachedAccountUsers.get(uid);
            if( result != null )
            {
                return( result );
            }
        }
        try
        {
            // Every user entry needs the string fields picture, id, cid, email, name, token and
            // zone; without an "aliasesHash" object the cid is the only alias. One missing field
            // throws, ending the loop, and the method returns only what was matched so far, often
            // null.
            root = new JSONObject(AccountUser.rawJson);
            JSONObject users = root.getJSONObject("users");
            if (users == null)
            {
                logw("getUserSettings: failed to get users from 'accounts' app property");
                return( null );
            }
            Iterator<?> keys = users.keys();
            while (keys.hasNext())
            {
                String userId = (String) keys.next();
                JSONObject user = users.getJSONObject(userId);
                if( user == null )
                {
                    logw("getUserSettings: failed to get user " + userId + " from 'accounts' app property");
                    continue;
                }
                AccountUser account = new AccountUser(userId, user.getString("picture"));
                account.id = user.getString("id");
                account.cid = user.getString("cid");
                account.email = user.getString("email");
                if( account.aliases == null )
                {
                    account.aliases = new HashSet<>();
                }
                JSONObject aliases = user.optJSONObject("aliasesHash");
                if( aliases != null )
                {
                    for (Iterator<String> keyAliases = aliases.keys(); keyAliases.hasNext(); )
                    {
                        String alias = keyAliases.next();
                        account.aliases.add(alias);
                    }
                }
                else
                {
                    account.aliases.add(account.cid);
                }
                account.name = user.getString("name");
                account.token = user.getString("token");
                account.zone = user.getString("zone");
                // Every parsed account is cached, not only the requested one, so later lookups for
                // other uids hit the cache.
                _s_cachedAccountUsers.put( userId, account );
                if( uid == null || uid.equals(userId) )
                {
                    result = account;
                }
            }
            if( result == null )
            {
                logw("getUserSettings: didn't find uid " + uid + " after parsing the accounts setting");
            }
        }
        catch (JSONException je)
        {
            logw("getUserSettings - error parsing json data into a JSON object - " + je.getMessage());
        }

        return result;
    }

    /**
     * Parsed entry of the accounts property; rawJson holds the property text the cache was built
     * from, which getUserIds and getUserSettings compare against to detect changes.
     */
    public static class AccountUser {

        public String account;
        public String id;
        public String cid;
        public String email;
        public String name;
        public String picture;
        public String token;
        public String zone;
        public HashSet<String> aliases;

        public static String rawJson;


        public AccountUser( String aAccount, String aPicture )
        {
            account = aAccount;
            picture = aPicture;
        }
    }

    public interface CallApiResult
    {
        /**
         * Receives the response body on HTTP 200, or null on failure, a non-200 status or a
         * missing body; it runs on OkHttp's callback thread.
         */
        void onComplete( String result );
    }

    /**
     * Commands callServerApi can send; each maps to a path under "api/2/" plus its own form
     * fields.
     */
    public enum ApiCommand
    {
        markAsRead,
        archive,
        delete,
        reply,
        report,
        threads,
        messages,
        widgetThreads,
        pinnedThreads,
    }

    /**
     * Builds a form POST for the command and sends it asynchronously; returns true only when it
     * was queued, false when offline, arguments are missing or bad, the account is unknown or
     * building fails. The account comes from "uid" or "account"; the special account "-" takes its
     * token and "_zone" from the data. Common fields follow the command fields.
     */
    public static boolean callServerApi(ApiCommand cmd, String data, CallApiResult callback )
    {
        if( !isConnected() )
        {
            logw("callServerApi: not connected");
            return false;
        }

        String token;
        FormBody.Builder taskBuilder;
        String serverUrl;
        JSONObject dataJson;
        try
        {
            dataJson = new JSONObject(data);
            String uid =    ( dataJson.has("uid") ? dataJson.getString("uid").trim() :
                (dataJson.has("account") ? dataJson.getString("account").trim() : null ) );
            if( uid == null )
            {
                logw("callServerApi: missing argument - uid");
                return false;
            }
            String tid;
            {
                // tid comes from "tid", or from "thread_id" (not trimmed) when "tid" is absent.
                tid = ( dataJson.has("tid") ? dataJson.getString("tid").trim() : null );
                if( tid == null && dataJson.has("thread_id") )
                {
                    tid = dataJson.getString("thread_id");
                }
            }
            // A tid starting with "c:" marks a channel, which changes the endpoint for read,
            // archive, delete and reply.
            boolean isChat = ( tid != null && tid.startsWith("c:") );
            String people = ( dataJson.has("people") ? dataJson.getJSONArray("people").toString() : null );

            // Prepare the api command parameters
            if (("-").equals(uid)) {
                // Account "-" has no stored settings; the caller supplies token and "_zone", and
                // getString throws when either is missing, ending in the outer catch.
                token = dataJson.getString("token");
                if( token == null || token.length() == 0 )
                {
                    loge("callServerApi: failed to get tokens from the arguments");
                    return false;
                }

                serverUrl = getHopDomain(dataJson.getString("_zone")) + "api/2/";
                taskBuilder = new FormBody.Builder();
                taskBuilder.add("account", uid).add("token", token);
            } else {
                AccountUser settings = getUserSettings(uid);
                if( settings == null )
                {
                    return false;
                }
                token = settings.token;
                if( token == null )
                {
                    loge("callServerApi: failed to get user token for user: " + uid );
                    return false;
                }
                // The zone picks the regional base, e.g. zone "eu" gives the eu base followed by
                // "api/2/".
                serverUrl = getHopDomain(settings.zone) + "api/2/";
                taskBuilder = new FormBody.Builder();
                taskBuilder.add("account", uid).add("token", token);
            }

            String alert =  ( dataJson.has("alert") ? dataJson.getString("alert").trim() : null );
            String mid =    ( dataJson.has("mid") ? dataJson.getString("mid").trim() : null );
            // Mark as read targets the thread (threads/action/, seen, id=tid) for channels or when
            // mid is missing, and the message (message/action/, seen, id=mid) otherwise; archive
            // always hides the thread by tid. Both need an alert.
            if( cmd == ApiCommand.markAsRead || cmd == ApiCommand.archive )
            {
                if( alert == null )
                {
                    logw( "callServerApi: missing argument: alert - archive/mark as read" );
                    return false;
                }

                String op;
                if( cmd == ApiCommand.markAsRead )
                {
                    if( isChat || mid == null )
                    {
                        if( tid == null )
                        {
                            logw( "callServerApi: missing argument: tid or mid - archive/mark as read" );
                            return false;
                        }

                        op = (isChat ? "mark channel as read" : "mark thread as read");
                        serverUrl = serverUrl + "threads/action/";
                        taskBuilder.add("action", "seen").add("id", tid);
                    }
                    else
                    {
                        op = "mark message as read";
                        serverUrl = serverUrl + "message/action/";
                        taskBuilder.add("action", "seen").add("id", mid);
                    }
                }
                else
                {
                    if( tid == null )
                    {
                        logw( "callServerApi: missing argument: tid - archive/mark as read" );
                        return false;
                    }

                    op = (isChat ? "archive channel" : "archive thread");
                    serverUrl = serverUrl + "threads/action/";
                    taskBuilder.add("action", "hide").add("id", tid);
                }
                logd( "callServerApi: command - " + op + ", data=" + data );
            }
            else if (cmd == ApiCommand.delete) {
                if (!dataJson.has("alert") || mid == null) {
                    logw("callServerApi: missing delete message arguments -"
                            + (dataJson.has("alert") ? "" : " alert")
                            + (mid == null ? " mid" : ""));
                    return false;
                }
                if (isChat) {
                    logd("callServerApi: command: delete - can't delete channel message, so archive the channel instead");
                    serverUrl = serverUrl + "threads/action/";
                    taskBuilder.add("action", "hide").add("id", tid);
                } else {
                    logd("callServerApi: command: delete message, data=" + data);
                    serverUrl = serverUrl + "message/action/";
                    taskBuilder.add("action", "trash").add("id", mid);
                }
            } else if (cmd == ApiCommand.reply) {
                // Normal threads send reply_id, message and id to send/reply/; channels post to
                // send/ with re=1, thread_id and the people array as JSON text, and fail without
                // people.
                if (!isChat) {
                    serverUrl = serverUrl + "send/reply/";
                    try {
                        // add form-encodes each value, so user text such as "+", "&" or "%20" reaches
                        // the server as typed.
                        taskBuilder.add("reply_id", dataJson.getJSONObject("metadata").getString("reply_id"));
                        taskBuilder.add("message", dataJson.getString("message"));
                        taskBuilder.add("id", dataJson.getString("id"));
                    } catch (JSONException je) {
                        logw("callServerApi - error parsing json data into send/reply/ parameters - " + je.getMessage());
                        return false;
                    }
                } else {
                    serverUrl = serverUrl + "send/";
                    try {
                        taskBuilder.addEncoded("re", "1");
                        taskBuilder.add("reply_id", dataJson.getJSONObject("metadata").getString("reply_id"));
                        taskBuilder.add("thread_id", tid);
                        taskBuilder.add("id", dataJson.getString("id"));
                        taskBuilder.add("message", dataJson.getString("message"));
                        if (people == null) throw new JSONException("no people");
                        taskBuilder.add("people", people);
                    } catch (JSONException je) {
                        logw("callServerApi - error parsing json data into send/reply/ parameters - " + je.getMessage());
                        return false;
                    }
                }
            } else if (cmd == ApiCommand.report) {
                serverUrl = serverUrl + "tracking/report/";
                try {
                    taskBuilder.add("body", dataJson.getString("body"));
                    taskBuilder.add("info", dataJson.getString("info"));
                } catch (JSONException je) {
                    logw("callServerApi - error parsing json data into tracking/report/ parameters - " + je.getMessage());
                    return false;
                }
            } else if (cmd == ApiCommand.threads) {
                serverUrl = serverUrl + "threads/";
                try {
                    // addEncoded sends values unchanged, so these must arrive already
                    // form-encoded; e.g. q "a b" must be passed as "a+b" or "a%20b".
                    taskBuilder.addEncoded("threading", dataJson.getString("threading"));
                    taskBuilder.addEncoded("q", dataJson.getString("q"));
                    taskBuilder.addEncoded("limit", dataJson.getString("limit"));
                    if( dataJson.has("utstrn") ) taskBuilder.addEncoded("utstrn", dataJson.getString("utstrn"));
                    if( dataJson.has("ts") ) taskBuilder.addEncoded("ts", dataJson.getString("ts"));
                } catch (JSONException je) {
                    logw("callServerApi - error parsing json data into threads/ parameters - " + je.getMessage());
                    return false;
                }
            } else if (cmd == ApiCommand.messages) {
                serverUrl = serverUrl + "messages/";
                try {
                    taskBuilder.addEncoded("id", tid);
                    taskBuilder.addEncoded("chain_id", dataJson.getString("chain_id"));
                    taskBuilder.addEncoded("mode", dataJson.getString("mode"));
                    taskBuilder.addEncoded("limit", dataJson.getString("limit"));
                    if( dataJson.has("utstrn") ) taskBuilder.addEncoded("utstrn", dataJson.getString("utstrn"));
                } catch (JSONException je) {
                    logw("callServerApi - error parsing json data into messages/ parameters - " + je.getMessage());
                    return false;
                }
            } else if (cmd == ApiCommand.pinnedThreads) {
                serverUrl = serverUrl + "threads/pinned/";
                // Pinned threads need no command data beyond the account fields.
                taskBuilder.addEncoded("fetch", "tc");
            } else if (cmd == ApiCommand.widgetThreads) {
                serverUrl = serverUrl + "threads/widget/";
                try {
                    taskBuilder.addEncoded("threading", dataJson.getString("threading"));
                    taskBuilder.addEncoded("q", dataJson.getString("q"));
                    if( dataJson.has("limit") ) taskBuilder.addEncoded("limit", dataJson.getString("limit"));
                } catch (JSONException je) {
                    logw("callServerApi - error parsing json data into threads/unified/ parameters - " + je.getMessage());
                    return false;
                }
            } else {
                logw( "callServerApi: unsupported command: data=" + data );
                return false;
            }
        }
        catch (JSONException je)
        {
    logw("callServerApi - error parsing json data into a JSON object - " + je.getMessage());
            return false;
        }

        // The device id field carries the manufacturer name.
        taskBuilder.add("_osname", "android").add("_lang", "en").add("_appver", TiApplication.getInstance().getAppInfo().getVersion())
                .add("_deviceid", TiPlatformHelper.getInstance().getManufacturer());
        // ts is skipped for threads because that command may already carry its own ts from the
        // data.
        if (cmd != ApiCommand.threads) {
            double ts = System.currentTimeMillis() / 1000d;
            // Seconds, rounded: 12345678 ms gives 12345.678 and is sent as "12346".
            taskBuilder.add("ts", String.valueOf(Math.round(ts)));
        }

        // 2 s connect, read and write timeouts and no automatic retry.
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder()
                .followRedirects(true).followSslRedirects(true)
                .retryOnConnectionFailure(false).connectTimeout(2, TimeUnit.SECONDS)
                .readTimeout(2, TimeUnit.SECONDS).writeTimeout(2, TimeUnit.SECONDS)
                ;

        TiProperties ap = getAppProperties(null);
        // Optional pinning list: a JSON array of {host, hash}; each hash gets the "sha256/"
        // prefix, so hash "X" pins "sha256/X" for its host.
        String pinning = ap.getString("https.pinning.array", null);
        if( pinning != null )
        {
            try
            {
                CertificatePinner.Builder certPinnerBuilder = new CertificatePinner.Builder();
                JSONArray pinningArray = new JSONArray(pinning);
                int count = pinningArray.length();
                for( int pos = 0; pos < count; pos++ )
                {
                    JSONObject pinningDef = pinningArray.getJSONObject(pos);
                    String host = pinningDef.getString("host");
                    String pin = pinningDef.getString("hash");
                    pin = "sha256/" + pin;
                    certPinnerBuilder.add(host, pin);
                }
                clientBuilder.certificatePinner(certPinnerBuilder.build());
            }
            catch (JSONException je)
            {
                loge("callServerApi: error parsing settings pinning json array: " + pinning + " - " + je.getMessage(), je);
                // no op
            }
        }

        Request request;
        try
        {
            // Building can throw for a malformed URL, e.g. when a zone property holds an invalid
            // base.
            request = new Request.Builder()
                .header("Accept-Language", "en-US,en;q=0.5")
                .url(serverUrl)
                .post(taskBuilder.build()).build();
        }
        catch (Throwable th2)
        {
            loge( "callServerApi: failed to build http request - " + th2.getMessage(), th2 );
            return false;
        }
        OkHttpClient client;
        try
        {
            client = clientBuilder.build();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onResponse(Call call, Response response) throws IOException
                {
                    String responseJson;
                    if( response == null )
                    {
                        logw("callServerApi: http request returned without response");
                        responseJson = null;
                    }
                    else
                    {
                        int status = response.code();
                        if (status != 200) {
                            logw("callServerApi: http request returned response code - " + status);
                            // A non-200 body is closed here; on 200, body.string() reads and
                            // closes it.
                            if( response.body() != null ) response.body().close();
                            responseJson = null;
                        }
                        else
                        {
                            ResponseBody body = response.body();
                            if( body != null )
                            {
                                responseJson = body.string();
                            }
                            else
                            {
                                logw("callServerApi: http request returned with empty body");
                                responseJson = null;
                            }
                        }
                    }

                    if( callback != null )
                    {
                        callback.onComplete(responseJson);
                    }
                }

                @Override
                public void onFailure(Call call, IOException e) {
                    logw("callServerApi: http request failed - " + (e != null ? e.getMessage() : "unknown" ));
                    if( callback != null )
                    {
                        callback.onComplete(null);
                    }
                }
            });
        }
        catch (Throwable th)
        {
            loge( "callServerApi: failed to call api - " + th.getMessage(), th );
            return false;
        }
        return true;
    }

    /**
     * @return Returns true if the device is connected to the internet.
     */
    public static boolean isConnected()
    {
        ConnectivityManager cm = (ConnectivityManager) TiApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        if( Build.VERSION.SDK_INT < 29 /*Build.VERSION_CODES.Q*/ )
        {
            return isConnectedOld(cm);
        }

        try
        {
            Network network = cm.getActiveNetwork();
            NetworkCapabilities nc = cm.getNetworkCapabilities(network);
            return nc != null && ( nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR ) || nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) || nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN) );
        }
        catch( Throwable th )
        {
            return( isConnectedOld( cm ) );
        }
    }

    /**
     * An exception here is treated as connected, so callers still try the request.
     */
    private static boolean isConnectedOld( final ConnectivityManager cm )
    {
        try
        {
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            return (netInfo != null && netInfo.isConnected() );
        }
        catch (Throwable th2)
        {
            loge("isConnectedOld - exception: " + th2.getMessage());
        }
        return true;
    }

    private static String getCachedContactPicture( String cid )
    {
        // Looks for "contacts/<cid>.c.png" in the app data directory and returns its path only
        // when the file exists.
        File file = new File(TiFileFactory.getDataDirectory(true), "contacts" + File.separator + cid + ".c.png");
        return( file.exists() ? file.getAbsolutePath() : null );
    }

    /**
     * Connects to the install referrer service and, when setup finishes, calls back with either
     * success and the referrer details or an error text; the connection is ended before the
     * callback. If the client cannot be built or started, the error is reported at once.
     */
    public void getInstallReferrer( final KrollFunction callback )
    {
        Context context = TiApplication.getAppCurrentOrTopContext();
        try
        {
            final InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(context).build();
            referrerClient.startConnection(new InstallReferrerStateListener() {
                @Override
                public void onInstallReferrerSetupFinished( int responseCode )
                {
                    KrollDict result = new KrollDict();
                    switch( responseCode )
                    {
                        case InstallReferrerClient.InstallReferrerResponse.OK:
                            try
                            {
                                ReferrerDetails details = referrerClient.getInstallReferrer();
                                String referrer = details.getInstallReferrer();
                                result.put("success", true);
                                result.put("referrer", referrer);
                                result.put("referrerClickTime", details.getReferrerClickTimestampSeconds());
                                result.put("appInstallTime", details.getInstallBeginTimestampSeconds());
                                result.put("installVersion", details.getInstallVersion());
                                result.put("googlePlayInstant", details.getGooglePlayInstantParam());
                                logd("getInstallReferrer.onInstallReferrerSetupFinished (DFP) - referrer: " + referrer);
                            }
                            catch( Throwable th )
                            {
                                loge("getInstallReferrer.onInstallReferrerSetupFinished (DFP) - error: " + th.getMessage(), th);
                                result.put("error", th.getMessage());
                            }
                            break;
                        case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                            logw("getInstallReferrer.onInstallReferrerSetupFinished (DFP) - can't connect");
                            result.put("error", "can't connect");
                            break;
                        case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                            logw("getInstallReferrer.onInstallReferrerSetupFinished (DFP) - not supported");
                            result.put("error", "not supported");
                            break;
                        default:
                            logw("getInstallReferrer.onInstallReferrerSetupFinished (DFP) - error: " + responseCode);
                            result.put("error", "error: " + responseCode);
                            break;
                    }
                    try
                    {
                        referrerClient.endConnection();
                    }
                    catch( Throwable th ) { /* no op */ }
                    callback.callAsync(getKrollObject(), result);
                }

                @Override
                public void onInstallReferrerServiceDisconnected()
                {
                    // A later disconnect only logs; the JS callback is not called again.
                    logd("getInstallReferrer.onInstallReferrerServiceDisconnected (DFP)");
                }
            });
        }
        catch( Throwable th )
        {
            loge("getInstallReferrer.onInstallReferrerServiceDisconnected (DFP) - referrer client error: " + th.getMessage(), th);
            KrollDict result = new KrollDict();
            result.put("error", th.getMessage());
            callback.callAsync(getKrollObject(), result);
        }
    }

    public static String getDeviceInfoStatic()
    {
        // Form: "brand device, model, release (sdk)", followed by ", country-language" when a
        // locale is known.
        String info = Build.BRAND + " " + Build.DEVICE + ", " + Build.MODEL + ", " + Build.VERSION.RELEASE + " ("
            + Build.VERSION.SDK_INT + ")";
        Locale locale = TiApplication.getCurrentLocale(null, null);
        return( locale != null ? info + ", " + locale.getCountry() + "-" + locale.getLanguage() : info );
    }

    private static PackageInfo getPackageInfo( PackageManager packageManager, String packageName )
    {
        try
        {
            // Uses the flags-object overload on API 33+, where the int-flag overload is
            // deprecated; any failure returns null.
            return( Build.VERSION.SDK_INT >= 33 ? packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0L))
                : packageManager.getPackageInfo(packageName, 0) );
        }
        catch( Throwable th )
        {
            loge("failed to get package info: " + th.getMessage());
            return null;
        }
    }

    private static ApplicationInfo getApplicationInfo( PackageManager packageManager, String packageName )
    {
        try
        {
            // Same version split as getPackageInfo; any failure returns null.
            return( Build.VERSION.SDK_INT >= 33 ? packageManager.getApplicationInfo(packageName, PackageManager.ApplicationInfoFlags.of(0L))
                : packageManager.getApplicationInfo(packageName, 0) );
        }
        catch( Throwable th )
        {
            loge("failed to get application info: " + th.getMessage());
            return null;
        }
    }

    /**
     * Returns "versionName (code) - build time", where the build time is the timestamp of
     * classes.dex inside the installed APK, formatted as yyyy.MM.dd HH:mm:ss. When the APK cannot
     * be read, time 0 is formatted instead.
     */
    private static String getVersion()
    {
        PackageManager packageManager = TiApplication.getInstance().getPackageManager();
        String packageName = getPackageNameStatic();
        PackageInfo packageInfo = getPackageInfo(packageManager, packageName);
        String version;
        if( packageInfo != null )
        {
            version = packageInfo.versionName + " (" + TiApplication.getVersionCode(packageInfo) + ")";
            logd("Version: " + version);
        }
        else
        {
            loge("Version: failed to get package info: " + packageName);
            version = "";
        }

        // Build time, taken from the dex file in the apk
        ApplicationInfo appInfo = getApplicationInfo(packageManager, packageName);
        long buildTime = 0L;
        if( appInfo != null )
        {
            try
            {
                ZipFile zipFile = new ZipFile(appInfo.sourceDir);
                ZipEntry entry = zipFile.getEntry("classes.dex");
                if( entry != null )
                {
                    buildTime = entry.getTime();
                }
                else
                {
                    loge("Version: failed to get dex file from: " + appInfo.sourceDir + ", " + packageName);
                }
                zipFile.close();
            }
            catch( Throwable th )
            {
                loge("failed to get zip file: " + th.getMessage());
            }
        }
        else
        {
            loge("Version: failed to get application info: " + packageName);
        }
        // Formats with the device's default locale and time zone.
        String buildDate = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss").format(new Date(buildTime));
        if( buildDate != null && buildDate.length() > 0 )
        {
            if( version.length() > 0 )
            {
                version = version + " - ";
            }
            version = version + buildDate;
        }
        return version;
    }

    /**
     * Sends a report through callServerApi with the first account in the accounts property. info
     * gets the exception class, message and stack when ex is given, plus device and version text;
     * a failure while adding them is logged and the report goes out with what was added. Returns
     * whether the request was queued.
     */
    public static boolean reportBug( String body, JSONObject info, Throwable ex )
    {
        String accountsRawJson = getAppProperties(null).getString("accounts", null);
        if( accountsRawJson == null )
        {
            loge("reportBug - accounts not found in the settings");
            return false;
        }
        try
        {
            JSONObject users = new JSONObject(accountsRawJson).getJSONObject("users");
            if( users == null )
            {
                logw("reportBug: failed to get users from 'accounts' app property");
                return false;
            }
            Iterator<String> keys = users.keys();
            if( !keys.hasNext() )
            {
                logw("reportBug: empty users in 'accounts' app property");
                return false;
            }
            // Report with the first account
            String uid = keys.next();
            JSONObject report = new JSONObject();
            report.put("uid", uid);
            report.put("body", body);
            if( info == null )
            {
                info = new JSONObject();
            }
            try
            {
                if( ex != null )
                {
                    info.put("exception", ex.getClass().getName() + " : " + ex.getMessage());
                    StringWriter writer = new StringWriter();
                    ex.printStackTrace(new PrintWriter(writer));
                    info.put("stack", writer.toString());
                }
                info.put("device", getDeviceInfoStatic());
                info.put("version", getVersion());
            }
            catch( JSONException je )
            {
                loge("reportBug: failed to prepare report" + je.getMessage());
            }
            // info travels as one JSON string in the report's "info" form field.
            report.put("info", info.toString());
            return callServerApi(ApiCommand.report, report.toString(), null);
        }
        catch( JSONException je )
        {
            logw("reportBug - error parsing json data into a JSON object - " + je.getMessage());
            return false;
        }
    }

    public static void configureFirebaseForHop()
    {
    }
}
