// Stands in for the Titanium SDK class org.appcelerator.kroll.KrollProxy: the native side of a JavaScript
// object. It keeps the properties, the activity it belongs to and the JavaScript listeners per event name.
package org.appcelerator.kroll;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.appcelerator.titanium.TiApplication;

public class KrollProxy {
	/** Live proxies, which get the lifecycle calls of their activity (see TiBaseActivity). */
	private static final Set<KrollProxy> proxies = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

	private final KrollDict properties = new KrollDict();
	private final Map<String, List<KrollFunction>> listeners = new HashMap<>();
	private WeakReference<Activity> activity;
	private final KrollObject krollObject = new KrollObject();

	public KrollProxy() {
		proxies.add(this);
	}

	/** Applies the properties that JavaScript passes to the create call. */
	public void handleCreationDict(KrollDict dict) {
		if (dict != null) {
			synchronized (properties) {
				properties.putAll(dict);
			}
		}
	}

	public Object getProperty(String name) {
		synchronized (properties) {
			return properties.get(name);
		}
	}

	public void setProperty(String name, Object value) {
		synchronized (properties) {
			properties.put(name, value);
		}
	}

	/** A copy of the properties. */
	public KrollDict getProperties() {
		synchronized (properties) {
			return new KrollDict(properties);
		}
	}

	/** The activity this proxy was given, else the application's current activity. */
	public Activity getActivity() {
		Activity a = activity != null ? activity.get() : null;
		return a != null ? a : TiApplication.getAppCurrentActivity();
	}

	public void setActivity(Activity activity) {
		this.activity = new WeakReference<>(activity);
	}

	public KrollObject getKrollObject() {
		return krollObject;
	}

	/** JavaScript's addEventListener: the function gets the data of each event of that name. */
	public void addEventListener(String eventName, KrollFunction listener) {
		synchronized (listeners) {
			listeners.computeIfAbsent(eventName, k -> new ArrayList<>()).add(listener);
		}
	}

	public boolean hasListeners(String eventName) {
		synchronized (listeners) {
			List<KrollFunction> list = listeners.get(eventName);
			return list != null && !list.isEmpty();
		}
	}

	/** Hands the data to each listener of the event; false when there is none. */
	public boolean fireEvent(String eventName, Object data) {
		List<KrollFunction> list;
		synchronized (listeners) {
			List<KrollFunction> l = listeners.get(eventName);
			if (l == null || l.isEmpty()) {
				return false;
			}
			list = new ArrayList<>(l);
		}
		HashMap args = data instanceof HashMap ? (HashMap) data : new KrollDict();
		for (KrollFunction listener : list) {
			listener.call(getKrollObject(), args);
		}
		return true;
	}

	public void onResume(Activity activity) {
	}

	public void onDestroy(Activity activity) {
	}

	/** The JavaScript side let go of this proxy: it hears no more events. */
	public void release() {
		synchronized (listeners) {
			listeners.clear();
		}
		proxies.remove(this);
	}

	/** Live proxies whose activity is the given one (for the lifecycle calls). */
	public static List<KrollProxy> getProxiesOf(Activity activity) {
		List<KrollProxy> result = new ArrayList<>();
		synchronized (proxies) {
			for (KrollProxy p : proxies) {
				if (p.getActivity() == activity) {
					result.add(p);
				}
			}
		}
		return result;
	}
}
