// Stands in for the Titanium SDK class org.appcelerator.titanium.util.TiUIHelper: bitmap, font and size
// helpers for views.
package org.appcelerator.titanium.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.util.TypedValue;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.appcelerator.titanium.proxy.TiViewProxy;

public class TiUIHelper {
	private static final Pattern SIZE = Pattern.compile("\\s*(-?[0-9]*\\.?[0-9]+)\\s*(px|dp|dip|sp|sip|pt|in|mm)?\\s*");

	public static Bitmap createBitmap(Bitmap source) {
		return Bitmap.createBitmap(source);
	}

	public static Bitmap createBitmap(Bitmap source, int x, int y, int width, int height, Matrix m, boolean filter) {
		return Bitmap.createBitmap(source, x, y, width, height, m, filter);
	}

	public static Bitmap createBitmap(int width, int height, Bitmap.Config config) {
		return Bitmap.createBitmap(width, height, config);
	}

	public static Bitmap createScaledBitmap(Bitmap source, int width, int height, boolean filter) {
		return Bitmap.createScaledBitmap(source, width, height, filter);
	}

	/** Tells the JavaScript side that the view has been laid out. */
	public static void firePostLayoutEvent(TiViewProxy proxy) {
		if (proxy != null) {
			proxy.fireEvent("postlayout", null);
		}
	}

	/** A JavaScript font object as { fontSize, fontFamily, fontWeight, fontStyle }; absent ones are null. */
	public static String[] getFontProperties(HashMap<String, Object> font) {
		return new String[] { TiConvert.toString(font.get("fontSize")), TiConvert.toString(font.get("fontFamily")),
			TiConvert.toString(font.get("fontWeight")), TiConvert.toString(font.get("fontStyle")) };
	}

	/** A size such as "12", "12dp", "12sp", "12px", "1in" in pixels; dip when no unit is given. */
	public static float getRawSize(String size, Context context) {
		Matcher m = SIZE.matcher(size);
		if (!m.matches()) {
			throw new NumberFormatException("not a size: " + size);
		}
		String unit = m.group(2) == null ? "dp" : m.group(2);
		int type;
		switch (unit) {
			case "px": type = TypedValue.COMPLEX_UNIT_PX; break;
			case "sp": case "sip": type = TypedValue.COMPLEX_UNIT_SP; break;
			case "pt": type = TypedValue.COMPLEX_UNIT_PT; break;
			case "in": type = TypedValue.COMPLEX_UNIT_IN; break;
			case "mm": type = TypedValue.COMPLEX_UNIT_MM; break;
			default: type = TypedValue.COMPLEX_UNIT_DIP;
		}
		return TypedValue.applyDimension(type, Float.parseFloat(m.group(1)), context.getResources().getDisplayMetrics());
	}

	public static boolean isAndroidTypeface(String family) {
		if (family == null) {
			return false;
		}
		String f = family.toLowerCase();
		return f.equals("monospace") || f.equals("serif") || f.equals("sans-serif");
	}

	/** A system family by name, else the font Resources/fonts/<family>.ttf or .otf of the app's assets. */
	public static Typeface toTypeface(Context context, String family) {
		if (isAndroidTypeface(family)) {
			return Typeface.create(family.toLowerCase(), Typeface.NORMAL);
		}
		for (String ext : new String[] { ".ttf", ".otf" }) {
			try {
				return Typeface.createFromAsset(context.getAssets(), "Resources/fonts/" + family + ext);
			} catch (RuntimeException e) {
				// try the next extension
			}
		}
		return Typeface.DEFAULT;
	}

	public static int toTypefaceStyle(String fontWeight, String fontStyle) {
		boolean bold = "bold".equalsIgnoreCase(fontWeight);
		boolean italic = "italic".equalsIgnoreCase(fontStyle);
		return bold ? (italic ? Typeface.BOLD_ITALIC : Typeface.BOLD) : (italic ? Typeface.ITALIC : Typeface.NORMAL);
	}
}
