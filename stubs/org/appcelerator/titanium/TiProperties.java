// Stands in for the Titanium SDK class org.appcelerator.titanium.TiProperties: the app properties
// (Ti.App.Properties), kept in SharedPreferences.
package org.appcelerator.titanium;

import android.content.Context;
import android.content.SharedPreferences;

public class TiProperties {
	private final SharedPreferences preferences;

	public TiProperties(Context context, String name) {
		preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	public String getString(String key, String defaultValue) {
		return preferences.getString(key, defaultValue);
	}

	public void setString(String key, String value) {
		preferences.edit().putString(key, value).apply();
	}
}
