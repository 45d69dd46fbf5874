/*
 * Supplies the module's bundled JavaScript from app assets, reading
 * "Resources/com.obnora.mediasoup/<id>.js". The no-argument form and the literal placeholder id
 * both resolve to the module's own file.
 */
package com.obnora.mediasoup;

import org.appcelerator.kroll.common.KrollSourceCodeProvider;
import org.appcelerator.kroll.util.KrollAssetHelper;

public class CommonJsSourceProvider implements KrollSourceCodeProvider
{
    @Override
    public String getSourceCode ( )
    {
        return getSourceCode("com.obnora.mediasoup");
    }


    @Override
    public String getSourceCode (String moduleId)
    {
        return KrollAssetHelper.readAsset("Resources/com.obnora.mediasoup/" + (moduleId.equals("${moduleid}/com.obnora.mediasoup") ? "com.obnora.mediasoup" : moduleId) + ".js");
    }
}
