// Stands in for AppsFlyer's optional licence-verification (LVL) add-on, which no registry serves. The
// AppsFlyer SDK refers to it, so its classes must load on the JVM; a licence check always refuses here.
package com.appsflyer.lvl;

import android.content.Context;

public class AppsFlyerLVL {
	public interface resultListener {
		void onLvlResult(String signedData, String signature);

		void onLvlFailure(Exception e);
	}

	public static void checkLicense(long nonce, Context context, resultListener listener) {
		listener.onLvlFailure(new Exception("no licence service"));
	}
}
