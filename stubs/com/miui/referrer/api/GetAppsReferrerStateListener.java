// Stands in for the Xiaomi GetApps install-referrer client's listener, which no registry serves (the
// AppsFlyer SDK refers to it, so it must load on the JVM).
package com.miui.referrer.api;

public interface GetAppsReferrerStateListener {
	void onGetAppsReferrerSetupFinished(int responseCode);

	void onGetAppsServiceDisconnected();
}
