/*
 * Supplies the module's bundled JavaScript to the Kroll runtime by reading Resources/<module
 * id>/<name>.js from app assets; the no-argument form loads the module's main file.
 */
package com.obnora.threadlist;

import org.appcelerator.kroll.common.KrollSourceCodeProvider;
import org.appcelerator.kroll.util.KrollAssetHelper;

public class CommonJsSourceProvider implements KrollSourceCodeProvider {

	@Override
	public String getSourceCode() {	return getSourceCode("com.obnora.threadlist"); }

	@Override
	public String getSourceCode(String name) {
		// The placeholder name "${moduleid}/com.obnora.threadlist" resolves to
		// Resources/com.obnora.threadlist/com.obnora.threadlist.js.
		if (name.equals("${moduleid}/" + BuildConfig.TI_MODULE_ID)) name = BuildConfig.TI_MODULE_ID;
		String assetPath = "Resources/" + BuildConfig.TI_MODULE_ID + "/" + name + ".js";	
		return KrollAssetHelper.readAsset(assetPath);
	}
}
