/*
 * Reads the module's bundled JavaScript from app assets as Resources/ti.storekit/<path>.js; the
 * no-argument form and "${moduleid}/ti.storekit" both load Resources/ti.storekit/ti.storekit.js.
 */
package ti.storekit;

import org.appcelerator.kroll.common.KrollSourceCodeProvider;
import org.appcelerator.kroll.util.KrollAssetHelper;

/**
 * JS file common source mapping.
 */
public class CommonJsSourceProvider implements KrollSourceCodeProvider {

	public String getSourceCode() {
		return getSourceCode("ti.storekit");
	}

	public String getSourceCode(String resourcePath) {
		if (resourcePath.equals("${moduleid}/ti.storekit"))
			resourcePath = "ti.storekit";
		return KrollAssetHelper.readAsset(
			String.format("Resources/ti.storekit/%s.js", resourcePath)
		);
	}

}
