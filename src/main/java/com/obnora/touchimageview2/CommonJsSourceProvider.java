package com.obnora.touchimageview2;

import org.appcelerator.kroll.common.KrollSourceCodeProvider;
import org.appcelerator.kroll.util.KrollAssetHelper;

public class CommonJsSourceProvider implements KrollSourceCodeProvider
{
	public String getSourceCode()
	{
		return getSourceCode("com.obnora.touchimageview2");
	}
	
	/**
	 * The placeholder module path maps to the main file; any other path is read as given, e.g. "x"
	 * reads Resources/com.obnora.touchimageview2/x.js.
	 */
	public String getSourceCode(String path)
	{
		return KrollAssetHelper.readAsset("Resources/com.obnora.touchimageview2/" +
			(path.equals("${moduleid}/com.obnora.touchimageview2") ? "com.obnora.touchimageview2" : path) + ".js");
	}
}
