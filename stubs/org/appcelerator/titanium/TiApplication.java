// Stands in for the Titanium SDK class org.appcelerator.titanium.TiApplication: the application. It tracks
// the app's activities, keeps the app properties and the image loader, and starts no JavaScript runtime
// (the subclass does what the app needs after super.onCreate()).
package org.appcelerator.titanium;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.titanium.util.ImageLoader;

public class TiApplication extends Application {
	public interface ActivityTransitionListener {
		void onActivityTransition(boolean inBackground);
	}

	private static final String TI_BUILD_VERSION = "10.1.1";
	private static TiApplication instance;
	private static final List<WeakReference<Activity>> activityStack = new ArrayList<>();
	private static WeakReference<Activity> rootActivity;
	private static final List<ActivityTransitionListener> transitionListeners = new ArrayList<>();
	private static ImageLoader imageLoader;
	private static DisplayImageOptions displayOptions;

	protected ITiAppInfo appInfo;
	private TiProperties appProperties;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		synchronized (activityStack) {
			activityStack.clear();
		}
		rootActivity = null;
		synchronized (TiApplication.class) {
			if (imageLoader != null) {
				imageLoader.destroy();
				imageLoader = null;
			}
		}
		appProperties = new TiProperties(this, "titanium");
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
				synchronized (activityStack) {
					activityStack.add(new WeakReference<>(activity));
				}
				if (activity instanceof TiRootActivity) {
					rootActivity = new WeakReference<>(activity);
				}
			}

			@Override
			public void onActivityStarted(Activity activity) {
			}

			@Override
			public void onActivityResumed(Activity activity) {
				synchronized (activityStack) {
					remove(activity);
					activityStack.add(new WeakReference<>(activity));
				}
				fireTransition(false);
			}

			@Override
			public void onActivityPaused(Activity activity) {
				fireTransition(true);
			}

			@Override
			public void onActivityStopped(Activity activity) {
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			}

			@Override
			public void onActivityDestroyed(Activity activity) {
				synchronized (activityStack) {
					remove(activity);
				}
			}
		});
	}

	private static void remove(Activity activity) {
		for (int i = activityStack.size() - 1; i >= 0; i--) {
			Activity a = activityStack.get(i).get();
			if (a == null || a == activity) {
				activityStack.remove(i);
			}
		}
	}

	private static void fireTransition(boolean inBackground) {
		List<ActivityTransitionListener> listeners;
		synchronized (transitionListeners) {
			listeners = new ArrayList<>(transitionListeners);
		}
		for (ActivityTransitionListener listener : listeners) {
			listener.onActivityTransition(inBackground);
		}
	}

	public static TiApplication getInstance() {
		return instance;
	}

	public static boolean isUIThread() {
		return Looper.myLooper() == Looper.getMainLooper();
	}

	public ITiAppInfo getAppInfo() {
		return appInfo;
	}

	/**
	 * A fixed string in this stub, unlike the Titanium SDK class, which reads its build version
	 * from the SDK's build properties.
	 */
	public String getTiBuildVersion() {
		return TI_BUILD_VERSION;
	}

	public TiProperties getAppProperties() {
		return appProperties;
	}

	public static TiProperties getAppPropertiesStatic(Context context) {
		return instance != null ? instance.appProperties : new TiProperties(context, "titanium");
	}

	/** Checks the modules against the root activity; nothing to check without a runtime. */
	public void verifyCustomModules(TiRootActivity rootActivity) {
	}

	protected void postAppInfo() {
	}

	protected void postOnCreate() {
	}

	/** An event for Ti.App's listeners, which are JavaScript's: none listens here. */
	public void fireAppEvent(String eventName, KrollDict data) {
	}

	public static void addActivityTransitionListener(ActivityTransitionListener listener) {
		synchronized (transitionListeners) {
			transitionListeners.add(listener);
		}
	}

	public static void removeActivityTransitionListener(ActivityTransitionListener listener) {
		synchronized (transitionListeners) {
			transitionListeners.remove(listener);
		}
	}

	/** The activity on top: the last one resumed or created that is not destroyed. */
	public static Activity getAppCurrentActivity() {
		synchronized (activityStack) {
			for (int i = activityStack.size() - 1; i >= 0; i--) {
				Activity a = activityStack.get(i).get();
				if (a != null) {
					return a;
				}
			}
		}
		return null;
	}

	private static Activity getRootActivity() {
		Activity root = rootActivity != null ? rootActivity.get() : null;
		return root != null && !root.isDestroyed() ? root : null;
	}

	public static Activity getAppCurrentOrRootActivity() {
		Activity current = getAppCurrentActivity();
		return current != null ? current : getRootActivity();
	}

	public Activity getCurrentOrRootActivity() {
		return getAppCurrentOrRootActivity();
	}

	public static Activity getAppRootOrCurrentActivity() {
		Activity root = getRootActivity();
		return root != null ? root : getAppCurrentActivity();
	}

	public static Context getAppCurrentOrTopContext() {
		Activity current = getAppCurrentActivity();
		return current != null ? current : instance;
	}

	/** Finishes every activity of the app. */
	public static void terminateActivityStack() {
		List<WeakReference<Activity>> activities;
		synchronized (activityStack) {
			activities = new ArrayList<>(activityStack);
		}
		for (int i = activities.size() - 1; i >= 0; i--) {
			Activity a = activities.get(i).get();
			if (a != null && !a.isFinishing()) {
				a.finish();
			}
		}
	}

	/** The locale named by localeString ("en", "en-US", "en_US"), else the context's, else the default. */
	public static Locale getCurrentLocale(Context context, String localeString) {
		if (localeString != null && !localeString.isEmpty()) {
			return Locale.forLanguageTag(localeString.replace('_', '-'));
		}
		if (context != null) {
			return context.getResources().getConfiguration().getLocales().get(0);
		}
		return Locale.getDefault();
	}

	public static int getVersionCode(PackageInfo info) {
		return Build.VERSION.SDK_INT >= 28 ? (int) info.getLongVersionCode() : info.versionCode;
	}

	public static synchronized DisplayImageOptions getImageLoaderDisplayOptions() {
		if (displayOptions == null) {
			displayOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();
		}
		return displayOptions;
	}

	/** The app's image loader, configured on first use. */
	public static synchronized ImageLoader getImageLoader() {
		if (imageLoader == null) {
			imageLoader = new ImageLoader();
			imageLoader.init(new ImageLoaderConfiguration.Builder(instance)
				.defaultDisplayImageOptions(getImageLoaderDisplayOptions()).build());
		}
		return imageLoader;
	}

	/** Frees what can be loaded again: the image memory cache, and with gc a collection too. */
	public static void freeMemory(boolean gc) {
		ImageLoader loader;
		synchronized (TiApplication.class) {
			loader = imageLoader;
		}
		if (loader != null) {
			loader.clearMemoryCache();
		}
		if (gc) {
			System.gc();
		}
	}
}
