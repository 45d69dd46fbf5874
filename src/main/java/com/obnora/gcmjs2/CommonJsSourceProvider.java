/*
 * Supplies the module's bundled JavaScript by reading "Resources/com.obnora.gcmjs2/<id>.js" from
 * the app assets, using "com.obnora.gcmjs2" when no id is given.
 */
package com.obnora.gcmjs2;

import org.appcelerator.kroll.common.KrollSourceCodeProvider;
import org.appcelerator.kroll.util.KrollAssetHelper;

public class CommonJsSourceProvider implements KrollSourceCodeProvider {
    @Override
    public String getSourceCode() {
        return this.getSourceCode("com.obnora.gcmjs2");
    }

    @Override
    public String getSourceCode(String moduleId) {
        // The unexpanded "${moduleid}/..." id is mapped to the plain id, so both forms read the
        // same asset.
        if (moduleId.equals("${moduleid}/com.obnora.gcmjs2")) {
            moduleId = "com.obnora.gcmjs2";
        }

        return KrollAssetHelper.readAsset(
            "Resources/com.obnora.gcmjs2/" + moduleId + ".js");
    }
}
