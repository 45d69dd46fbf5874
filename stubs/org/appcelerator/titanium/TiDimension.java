// Stands in for the Titanium SDK class org.appcelerator.titanium.TiDimension: a size in some unit
// (android.util.TypedValue's COMPLEX_UNIT_*; dip unless set), converted with a view's display metrics.
package org.appcelerator.titanium;

import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

public class TiDimension {
	public static final int TYPE_HEIGHT = 1;

	private double value;
	private int units = TypedValue.COMPLEX_UNIT_DIP;

	/**
	 * valueType is ignored in this stub, unlike the Titanium SDK class, which keeps it to resolve
	 * percentage sizes against a width or a height.
	 */
	public TiDimension(double value, int valueType) {
		this.value = value;
	}

	public void setValue(double value) {
		this.value = value;
	}

	public void setUnits(int units) {
		this.units = units;
	}

	private static DisplayMetrics metrics(View view) {
		return (view != null ? view.getContext() : TiApplication.getInstance()).getResources().getDisplayMetrics();
	}

	public int getAsPixels(View view) {
		return Math.round(TypedValue.applyDimension(units, (float) value, metrics(view)));
	}

	public int getAsDIP(View view) {
		return Math.round(getAsPixels(view) / metrics(view).density);
	}

	public static double px2dp(int px, View view) {
		return px / metrics(view).density;
	}

	public static Rect px2dp(Rect rect, View view) {
		float density = metrics(view).density;
		return new Rect(Math.round(rect.left / density), Math.round(rect.top / density), Math.round(rect.right / density),
			Math.round(rect.bottom / density));
	}
}
