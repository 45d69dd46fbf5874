// Stands in for the Titanium SDK class org.appcelerator.titanium.view.TiUIView: the native view of a view
// proxy with its layout parameters. Of the common properties it handles height.
package org.appcelerator.titanium.view;

import android.view.View;
import android.view.ViewGroup;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.kroll.KrollProxy;
import org.appcelerator.titanium.TiDimension;
import org.appcelerator.titanium.proxy.TiViewProxy;

public class TiUIView {
	protected TiViewProxy proxy;
	protected TiCompositeLayout.LayoutParams layoutParams;
	private View nativeView;

	public TiUIView(TiViewProxy proxy) {
		this.proxy = proxy;
		this.layoutParams = new TiCompositeLayout.LayoutParams();
	}

	public static int getUniqueId() {
		return View.generateViewId();
	}

	protected void setNativeView(View view) {
		nativeView = view;
	}

	public View getNativeView() {
		return nativeView;
	}

	public View getOuterView() {
		return nativeView;
	}

	public TiViewProxy getProxy() {
		return proxy;
	}

	public TiCompositeLayout.LayoutParams getLayoutParams() {
		return layoutParams;
	}

	/**
	 * Only height is applied here; Titanium's TiUIView also applies the other common view
	 * properties, such as backgroundColor, opacity and visible, here and in propertyChanged.
	 */
	public void processProperties(KrollDict d) {
		if (d.containsKey("height")) {
			setHeight(d.get("height"));
		}
	}

	public void propertyChanged(String key, Object oldValue, Object newValue, KrollProxy proxy) {
		if ("height".equals(key)) {
			setHeight(newValue);
		}
	}

	/** "fill", "size"/"auto", or a number of dip (or a string with a number of dip). */
	private void setHeight(Object height) {
		String s = height instanceof String ? ((String) height).toLowerCase() : null;
		layoutParams.sizeOrFillHeightEnabled = "fill".equals(s) || "size".equals(s) || "auto".equals(s);
		layoutParams.autoFillsHeight = "fill".equals(s);
		layoutParams.optionHeight = null;
		if (height instanceof Number) {
			layoutParams.optionHeight = new TiDimension(((Number) height).doubleValue(), TiDimension.TYPE_HEIGHT);
		} else if (s != null && !layoutParams.sizeOrFillHeightEnabled) {
			try {
				layoutParams.optionHeight = new TiDimension(Double.parseDouble(s.replace("dp", "").replace("dip", "").trim()), TiDimension.TYPE_HEIGHT);
			} catch (NumberFormatException e) {
				return;
			}
		}
		View outer = getOuterView();
		ViewGroup.LayoutParams lp = outer != null ? outer.getLayoutParams() : null;
		if (lp != null) {
			lp.height = layoutParams.optionHeight != null ? layoutParams.optionHeight.getAsPixels(outer)
				: layoutParams.autoFillsHeight ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;
			outer.setLayoutParams(lp);
		}
	}

	public void release() {
		nativeView = null;
	}
}
