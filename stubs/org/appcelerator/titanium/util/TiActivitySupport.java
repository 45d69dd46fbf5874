// Stands in for the Titanium SDK interface org.appcelerator.titanium.util.TiActivitySupport: an activity
// that launches others for result and hands each result to its handler.
package org.appcelerator.titanium.util;

import android.content.Intent;

public interface TiActivitySupport {
	int getUniqueResultCode();

	void launchActivityForResult(Intent intent, int code, TiActivityResultHandler handler);
}
