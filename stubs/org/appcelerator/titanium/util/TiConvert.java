// Stands in for the Titanium SDK class org.appcelerator.titanium.util.TiConvert: converts JavaScript values
// (numbers arrive as any Number, booleans and numbers also as strings).
package org.appcelerator.titanium.util;

import java.util.HashMap;

public class TiConvert {

	public static boolean toBoolean(Object value, boolean defaultValue) {
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		if (value instanceof Number) {
			return ((Number) value).doubleValue() != 0;
		}
		if (value instanceof String) {
			return Boolean.parseBoolean(((String) value).trim());
		}
		return defaultValue;
	}

	public static boolean toBoolean(Object value) {
		return toBoolean(value, false);
	}

	public static boolean toBoolean(HashMap<String, Object> map, String key) {
		return toBoolean(map.get(key), false);
	}

	public static boolean toBoolean(HashMap<String, Object> map, String key, boolean defaultValue) {
		return toBoolean(map.get(key), defaultValue);
	}

	public static int toColor(String value) {
		return TiColorHelper.parseColor(value);
	}

	public static int toColor(HashMap<String, Object> map, String key) {
		return toColor(toString(map.get(key)));
	}

	/** A number, or a string holding one; NumberFormatException for anything else. */
	public static double toDouble(Object value) {
		if (value instanceof Number) {
			return ((Number) value).doubleValue();
		}
		if (value instanceof String) {
			return Double.parseDouble(((String) value).trim());
		}
		throw new NumberFormatException("not a number: " + value);
	}

	public static float toFloat(Object value) {
		return (float) toDouble(value);
	}

	public static float toFloat(HashMap<String, Object> map, String key) {
		return toFloat(map.get(key));
	}

	public static int toInt(Object value) {
		return (int) toLong(value);
	}

	public static int toInt(Object value, int defaultValue) {
		return (int) toLong(value, defaultValue);
	}

	public static int toInt(HashMap<String, Object> map, String key) {
		return toInt(map.get(key));
	}

	public static int[] toIntArray(Object[] values) {
		int[] result = new int[values.length];
		for (int i = 0; i < values.length; i++) {
			result[i] = toInt(values[i]);
		}
		return result;
	}

	public static long toLong(Object value) {
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		try {
			return Long.parseLong(value instanceof String ? ((String) value).trim() : String.valueOf(value));
		} catch (NumberFormatException e) {
			return (long) toDouble(value);
		}
	}

	public static long toLong(Object value, long defaultValue) {
		try {
			return value == null ? defaultValue : toLong(value);
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public static String toString(Object value) {
		return value == null ? null : value.toString();
	}

	public static String toString(Object value, String defaultValue) {
		return value == null ? defaultValue : value.toString();
	}

	public static String toString(HashMap<String, Object> map, String key) {
		return toString(map.get(key));
	}
}
