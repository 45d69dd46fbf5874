package com.obnora.messagelist2;

import org.appcelerator.kroll.common.KrollSourceCodeProvider;
import org.appcelerator.kroll.util.KrollAssetHelper;

// Supplies the module's CommonJS source code
public class CommonJsSourceProvider implements KrollSourceCodeProvider {

	@Override
	public String getSourceCode() {
		return getSourceCode("com.obnora.messagelist2");
	}

	/**
	 * The placeholder path maps to the module id. For example,
	 * "${moduleid}/com.obnora.messagelist2" reads
	 * Resources/com.obnora.messagelist2/com.obnora.messagelist2.js.
	 */
	@Override
	public String getSourceCode(String pathToTopLevelJavaScriptFile) {
		String toBeReplaced = "${moduleid}/com.obnora.messagelist2";
		String replacement = "com.obnora.messagelist2";

		if (pathToTopLevelJavaScriptFile.equals(toBeReplaced)) {
			pathToTopLevelJavaScriptFile = replacement;
		}

		return KrollAssetHelper.readAsset("Resources/com.obnora.messagelist2/" + pathToTopLevelJavaScriptFile + ".js");
	}
}
