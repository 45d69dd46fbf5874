package com.obnora.app;

import org.appcelerator.titanium.ITiAppInfo;
import org.appcelerator.titanium.TiApplication;

/**
 * The app's description for the Titanium runtime, taken from the build's values.
 */
public final class SpikeAppInfo implements ITiAppInfo {

	public SpikeAppInfo(TiApplication app) {
	}

	@Override
	public String getVersion() {
		return BuildConfig.VERSION_NAME;
	}
}
