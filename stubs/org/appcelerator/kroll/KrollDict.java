// Stands in for the Titanium SDK class org.appcelerator.kroll.KrollDict: a JavaScript object as a map.
package org.appcelerator.kroll;

import android.graphics.Rect;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.appcelerator.titanium.util.TiConvert;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KrollDict extends HashMap<String, Object> {

	public KrollDict() {
	}

	public KrollDict(int initialCapacity) {
		super(initialCapacity);
	}

	public KrollDict(Map<? extends String, ? extends Object> map) {
		super(map);
	}

	public KrollDict(JSONObject object) throws JSONException {
		for (Iterator<String> keys = object.keys(); keys.hasNext();) {
			String key = keys.next();
			put(key, fromJSON(object.get(key)));
		}
	}

	private static Object fromJSON(Object value) throws JSONException {
		if (value instanceof JSONObject) {
			return new KrollDict((JSONObject) value);
		}
		if (value instanceof JSONArray) {
			JSONArray array = (JSONArray) value;
			Object[] values = new Object[array.length()];
			for (int i = 0; i < values.length; i++) {
				values[i] = fromJSON(array.get(i));
			}
			return values;
		}
		return value == JSONObject.NULL ? null : value;
	}

	public boolean containsKeyAndNotNull(String key) {
		return get(key) != null;
	}

	public String getString(String key) {
		return TiConvert.toString(get(key));
	}

	public String getAsString(String key) {
		return TiConvert.toString(get(key));
	}

	/** defaultValue when the key is absent or null. */
	public String optString(String key, String defaultValue) {
		return TiConvert.toString(get(key), defaultValue);
	}

	public boolean getBoolean(String key) {
		return TiConvert.toBoolean(get(key));
	}

	/** defaultValue when the key is absent or null. */
	public boolean optBoolean(String key, boolean defaultValue) {
		return TiConvert.toBoolean(get(key), defaultValue);
	}

	/** Null when the key is absent or null. */
	public Integer getInt(String key) {
		Object value = get(key);
		return value == null ? null : TiConvert.toInt(value);
	}

	/** Null when the key is absent or null. */
	public Double getDouble(String key) {
		Object value = get(key);
		return value == null ? null : TiConvert.toDouble(value);
	}

	public KrollDict getKrollDict(String key) {
		return toDict(get(key));
	}

	private static KrollDict toDict(Object value) {
		if (value instanceof KrollDict) {
			return (KrollDict) value;
		}
		return value instanceof Map ? new KrollDict((Map<String, Object>) value) : null;
	}

	public KrollDict[] getKrollDictArray(String key) {
		Object value = get(key);
		if (!(value instanceof Object[])) {
			return null;
		}
		Object[] values = (Object[]) value;
		KrollDict[] dicts = new KrollDict[values.length];
		for (int i = 0; i < values.length; i++) {
			dicts[i] = toDict(values[i]);
		}
		return dicts;
	}

	public static KrollDict rectToDictionary(Rect rect) {
		KrollDict d = new KrollDict(4);
		d.put("x", rect.left);
		d.put("y", rect.top);
		d.put("width", rect.width());
		d.put("height", rect.height());
		return d;
	}
}
