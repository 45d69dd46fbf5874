// Stands in for the Titanium SDK class org.appcelerator.titanium.proxy.TiViewProxy: the proxy of a view. It
// creates its view on demand in its activity and hands it the properties.
package org.appcelerator.titanium.proxy;

import android.app.Activity;

import org.appcelerator.kroll.KrollProxy;
import org.appcelerator.titanium.view.TiUIView;

public abstract class TiViewProxy extends KrollProxy {
	protected TiUIView view;
	private ActivityProxy activityProxy;

	public TiViewProxy() {
	}

	public abstract TiUIView createView(Activity activity);

	public TiUIView getOrCreateView() {
		if (view == null) {
			TiUIView created = createView(getActivity());
			view = created;
			if (created != null) {
				created.processProperties(getProperties());
			}
		}
		return view;
	}

	public TiUIView peekView() {
		return view;
	}

	public void releaseViews() {
		if (view != null) {
			TiUIView v = view;
			view = null;
			v.release();
		}
	}

	/** Whether the view is laid out before it is shown. */
	public boolean getBeforeLayout() {
		return true;
	}

	/** The parent is not kept: nothing here asks a proxy for it. */
	public void setParent(KrollProxy parent) {
	}

	public ActivityProxy getActivityProxy() {
		Activity activity = getActivity();
		if (activity == null) {
			return null;
		}
		if (activityProxy == null) {
			activityProxy = new ActivityProxy();
			activityProxy.setActivity(activity);
		}
		return activityProxy;
	}

	/** JavaScript's height property; the view follows it. */
	public void setHeight(Object height) {
		Object old = getProperty("height");
		setProperty("height", height);
		if (view != null) {
			view.propertyChanged("height", old, height, this);
		}
	}

	/** Removes a child view proxy. */
	public void remove(TiViewProxy child) {
		handleRemove(child);
	}

	public void handleRemove(TiViewProxy child) {
		child.setParent(null);
	}
}
