// Stands in for the Titanium SDK class org.appcelerator.titanium.util.TiPlatformHelper: device facts.
package org.appcelerator.titanium.util;

import android.os.Build;

import java.util.Locale;

public class TiPlatformHelper {
	private static final TiPlatformHelper instance = new TiPlatformHelper();

	public static TiPlatformHelper getInstance() {
		return instance;
	}

	/** The default locale as a language tag, e.g. "en-US". */
	public String getLocale() {
		return Locale.getDefault().toLanguageTag();
	}

	public String getManufacturer() {
		return Build.MANUFACTURER;
	}
}
