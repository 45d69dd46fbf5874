package com.obnora.app;

import org.appcelerator.kroll.util.KrollAssetHelper;

/**
 * In a Titanium build this class holds the app's encrypted JavaScript. This repository has none:
 * it holds no assets, so KrollAssetHelper reads every asset as it is.
 */
public class AssetCryptImpl implements KrollAssetHelper.AssetCrypt {

	@Override
	public String readAsset(String path) {
		return null;
	}
}
