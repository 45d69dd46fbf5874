/*
 * Reads the module's bundled JavaScript from app assets at Resources/<module id>/<name>.js.
 */
package com.obnora.hopandroid2;

import org.appcelerator.kroll.common.KrollSourceCodeProvider;
import org.appcelerator.kroll.util.KrollAssetHelper;

public class CommonJsSourceProvider implements KrollSourceCodeProvider
{

	@Override
	public String getSourceCode()
	{
		return getSourceCode(BuildConfig.TI_MODULE_ID);
	}

	@Override
	public String getSourceCode(String path)
	{
		// For example, "${moduleid}/com.obnora.hopandroid2" and the no-argument call both read
		// Resources/com.obnora.hopandroid2/com.obnora.hopandroid2.js.
		String file = path.equals("${moduleid}/"+BuildConfig.TI_MODULE_ID) ? BuildConfig.TI_MODULE_ID : path;
		String assetPath = "Resources/"+BuildConfig.TI_MODULE_ID+"/"+file+".js";
		return KrollAssetHelper.readAsset(assetPath);
	}
}
