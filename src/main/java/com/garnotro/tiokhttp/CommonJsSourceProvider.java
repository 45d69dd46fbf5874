package com.garnotro.tiokhttp;

import org.appcelerator.kroll.common.KrollSourceCodeProvider;
import org.appcelerator.kroll.util.KrollAssetHelper;

public class CommonJsSourceProvider implements KrollSourceCodeProvider {
	public CommonJsSourceProvider() {
	}

	@Override
	public String getSourceCode() {
		return getSourceCode(BuildConfig.LIBRARY_PACKAGE_NAME);
	}

	@Override
	public String getSourceCode(String moduleId) {
		String path = "Resources/" + BuildConfig.LIBRARY_PACKAGE_NAME + "/";
		// The "${moduleid}/" form loads the package's main script. Any other id is read as a file
		// under the package folder, e.g. "foo" reads "Resources/com.garnotro.tiokhttp/foo.js".
		if (moduleId.equals("${moduleid}/" + BuildConfig.LIBRARY_PACKAGE_NAME)) {
			path += BuildConfig.LIBRARY_PACKAGE_NAME;
		} else {
			path += moduleId;
		}
		path += ".js";

		return KrollAssetHelper.readAsset(path);
	}
}
