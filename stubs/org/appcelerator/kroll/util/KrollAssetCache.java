// Stands in for the Titanium SDK class org.appcelerator.kroll.util.KrollAssetCache: assets are read on
// demand (KrollAssetHelper), so there is nothing to preload.
package org.appcelerator.kroll.util;

import android.content.Context;

public class KrollAssetCache {
	public static void init(Context context) {
	}
}
