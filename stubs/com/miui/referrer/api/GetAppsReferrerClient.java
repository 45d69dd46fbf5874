// Stands in for the Xiaomi GetApps install-referrer client, which no registry serves (the AppsFlyer SDK
// refers to it). The GetApps store is not on this device: a connection ends "service unavailable".
package com.miui.referrer.api;

import android.content.Context;

public class GetAppsReferrerClient {
	/** The answer code for a store service that is not there. */
	public static final int SERVICE_UNAVAILABLE = 1;

	public static final Companion Companion = new Companion();

	public static final class Companion {
		public Builder newBuilder(Context context) {
			return new Builder();
		}
	}

	public static final class Builder {
		public GetAppsReferrerClient build() {
			return new GetAppsReferrerClient();
		}
	}

	public void startConnection(GetAppsReferrerStateListener listener) {
		listener.onGetAppsReferrerSetupFinished(SERVICE_UNAVAILABLE);
	}

	public boolean isReady() {
		return false;
	}

	public void endConnection() {
	}
}
