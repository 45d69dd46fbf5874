/*
 * Runs a started-only foreground service so screen capture can continue with an ongoing, silent
 * notification. On each start that carries an intent, it builds a notification whose tap brings
 * the app's launcher activity to the front, loads app resources for its icons, and promotes the
 * service to the foreground. The large icon comes from getAppIcon, which decodes and scales a
 * drawable. Bind, create and destroy only log.
 */
package com.obnora.mediasoup;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorSpace;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import org.appcelerator.titanium.util.TiRHelper;
import org.appcelerator.titanium.util.TiUIHelper;

/** Foreground service that keeps screen capture running, showing an ongoing notification. */
public class ScreenCaptureService extends Service {
    public static final String RESULT_CODE = "com.obnora.mediasoup.result_code";
    public static final String RESULT_DATA = "com.obnora.mediasoup.result_data";


    public ScreenCaptureService() {}

    @Override
    public IBinder onBind(Intent intent) {
        Logger.dbg("screen capture service bound");
        // Returning null means binding is refused, so callers must start the service rather than
        // bind to it.
        return null;
    }

    @Override
    public void onCreate() {
        Logger.dbg("screen capture service created");
    }

    @Override
    public void onDestroy() {
        Logger.dbg("screen capture service destroyed");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The system delivers a null intent when it restarts a sticky service after its process
        // was killed; in that case no notification is built and the service is not promoted.
        if (null != intent) {
            Logger.dbg("screen capture service started");
            String packageName = "com.obnora.app";
            // Falls back to the hard-coded package name if the lookup throws.
            try { packageName = getPackageName(); } catch (Throwable ue) {}
            Intent launchIntent = getPackageManager().getLaunchIntentForPackage(packageName);
            launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later.
            int PINTENT_FLAGS = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, launchIntent, PINTENT_FLAGS);

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // On API 26 and later this channel id must already be registered for the notification
            // to show.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "com.obnora.app.ch.p.vc");
            notificationBuilder
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
                .setContentText("Spike Call")
                .setContentIntent(contentIntent)
                .setSilent(true);
            Bitmap icon = getAppIcon();
            if (null != icon) notificationBuilder.setLargeIcon(icon);
            // A missing small icon is only logged, and the build still goes ahead.
            try {
                int notificationIcon = TiRHelper.getApplicationResource("drawable.notification");
                notificationBuilder.setSmallIcon(notificationIcon);
            } catch (Throwable ue) {
                Logger.warn("screen capture service - failed to find notification icon: " + ue.getMessage());
            }

            // API 29 and later take a foreground type, and media projection there needs the
            // mediaProjection type.
            if (Build.VERSION.SDK_INT > 28) startForeground(666, notificationBuilder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
            else startForeground(666, notificationBuilder.build());
        }
        else {
            Logger.warn("screen capture service started (without intent)");
        }

        // Lets the base Service choose the restart mode.
        return super.onStartCommand(intent, flags, startId);
    }

    private Bitmap getAppIcon() {
        Bitmap bitmap = null;
        try {
            int appIcon = TiRHelper.getApplicationResource("drawable.appicon");
            BitmapFactory.Options options = new BitmapFactory.Options();
            // inPreferredColorSpace exists only from API 26.
            if (Build.VERSION.SDK_INT >= 26) {
              options.inPreferredColorSpace = ColorSpace.get(ColorSpace.Named.SRGB);
            }
            Resources res = getResources();
            bitmap = BitmapFactory.decodeResource(res, appIcon, options);
            // getDimension returns pixels as a float, truncated here to a square size.
            int size = (int) res.getDimension(android.R.dimen.notification_large_icon_width);
            Bitmap scaledBitmap = TiUIHelper.createScaledBitmap(bitmap, size, size, false);
            if (null != scaledBitmap) bitmap = scaledBitmap;
        }
        catch (Throwable ue) {
            // On failure this returns whatever was decoded so far, which is either null or the
            // unscaled bitmap.
            Logger.warn("screen capture service failed to find large appicon - " + ue.getMessage());
        }
        return bitmap;
    }

}
