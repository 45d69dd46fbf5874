package com.obnora.widget2;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.RemoteViews;

import org.appcelerator.titanium.TiApplication;
import org.appcelerator.titanium.util.TiRHelper;

/**
 * The home-screen widget: a list of threads served by the widget data provider.
 */
public class HopWidgetProvider extends AppWidgetProvider {

	/** Reload every widget (sent by the push module on each message). */
	public static final String ACTION_REFRESH = "com.obnora.widget2.ACTION_REFRESH";
	/** Reload the list of the widget in EXTRA_APPWIDGET_ID. */
	public static final String ACTION_R_LIST = "com.obnora.widget2.ACTION_R_LIST";
	/** Fill-in extras of a row click. */
	public static final String EXTRA_ATID = "com.obnora.widget2.EXTRA_ATID";
	public static final String EXTRA_POSITION = "com.obnora.widget2.EXTRA_POSITION";

	static final Uri DATA_URI = Uri.parse("content://com.obnora.widget2.provider");
	/** Four cells in the launcher's sizing rule (70 * n - 30 dp). */
	private static final int WIDE_MIN_WIDTH_DP = 250;

	private static ContentObserver _s_observer = null;

	/**
	 * An app resource id from "type.name", e.g. "layout.widget_item"; -1 when the app has none.
	 */
	public static int getRes(String typeAndName) {
		try {
			return TiRHelper.getApplicationResource(typeAndName);
		} catch (Throwable th) {
			Logger.err("HopWidgetProvider: getRes - no resource: " + typeAndName);
			return -1;
		}
	}

	/**
	 * True when the widget is at least four cells wide, which leaves room for the row images.
	 */
	public static boolean isWide(int appWidgetId) {
		Context ctx = TiApplication.getInstance();
		Bundle options = AppWidgetManager.getInstance(ctx).getAppWidgetOptions(appWidgetId);
		return options != null && options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0) >= WIDE_MIN_WIDTH_DP;
	}

	/**
	 * Once per process: a change of the data provider's rows tells every widget that its list data
	 * changed.
	 */
	public static synchronized void registerObserver(Context context) {
		if (_s_observer != null) {
			return;
		}
		final Context appContext = context.getApplicationContext();
		_s_observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
			@Override
			public void onChange(boolean selfChange) {
				AppWidgetManager manager = AppWidgetManager.getInstance(appContext);
				int[] ids = manager.getAppWidgetIds(new ComponentName(appContext, HopWidgetProvider.class));
				manager.notifyAppWidgetViewDataChanged(ids, getRes("id.widget_list"));
			}
		};
		appContext.getContentResolver().registerContentObserver(DATA_URI, true, _s_observer);
	}

	/**
	 * Binds each widget's list to its rows factory, and a row click to the app opened with the
	 * row's EXTRA_ATID and EXTRA_POSITION.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager manager, int[] appWidgetIds) {
		final int listId = getRes("id.widget_list");
		final Intent open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		for (int appWidgetId : appWidgetIds) {
			Intent service = new Intent(context, HopWidgetService.class);
			service.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			// Extras don't tell intents apart: the data gives each widget its own factory
			service.setData(Uri.parse(service.toUri(Intent.URI_INTENT_SCHEME)));
			RemoteViews views = new RemoteViews(context.getPackageName(), getRes("layout.hop_widget"));
			views.setRemoteAdapter(listId, service);
			views.setPendingIntentTemplate(listId, PendingIntent.getActivity(context, appWidgetId, open,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE));
			manager.updateAppWidget(appWidgetId, views);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		if (ACTION_REFRESH.equals(intent.getAction())) {
			for (int appWidgetId : manager.getAppWidgetIds(new ComponentName(context, HopWidgetProvider.class))) {
				HopDataProvider.refreshAllThreads(context, manager, appWidgetId);
			}
		} else if (ACTION_R_LIST.equals(intent.getAction())) {
			manager.notifyAppWidgetViewDataChanged(intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID), getRes("id.widget_list"));
		} else {
			super.onReceive(context, intent);
		}
	}

	/** Removes the deleted widgets' settings. */
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		SharedPreferences prefs = context.getSharedPreferences(HopWidgetSettings.PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		for (int appWidgetId : appWidgetIds) {
			for (String key : prefs.getAll().keySet()) {
				if (key.startsWith(HopWidgetSettings.KEY_PREF_PREFIX + appWidgetId + "_")) {
					editor.remove(key);
				}
			}
		}
		editor.commit();
	}
}
