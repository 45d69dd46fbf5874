/*
 * Supplies the module's bundled JavaScript by reading it from the app's Resources assets; the
 * no-argument form reads the script for the default module id "com.obnora.firebase".
 */
package com.obnora.firebase;

import org.appcelerator.kroll.common.KrollSourceCodeProvider;
import org.appcelerator.kroll.util.KrollAssetHelper;

public class CommonJsSourceProvider implements KrollSourceCodeProvider {
    @Override
    public String getSourceCode() {
        return this.getSourceCode("com.obnora.firebase");
    }

    @Override
    public String getSourceCode(String moduleId) {
        // The unexpanded "${moduleid}/..." form of the id is mapped to the plain id, so both forms
        // read the same asset.
        if (moduleId.equals("${moduleid}/com.obnora.firebase")) {
            moduleId = "com.obnora.firebase";
        }

        // For example, id "com.obnora.firebase" reads
        // "Resources/com.obnora.firebase/com.obnora.firebase.js".
        return KrollAssetHelper.readAsset(
            "Resources/com.obnora.firebase/" + moduleId + ".js");
    }
}
