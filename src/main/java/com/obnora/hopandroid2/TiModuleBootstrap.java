/*
 * Titanium external-module entry point whose bootstrap goes straight to native nativeBootstrap.
 */
package com.obnora.hopandroid2;

import org.appcelerator.kroll.KrollExternalModule;

public class TiModuleBootstrap implements KrollExternalModule {
    @Override
    public void bootstrap() {
        nativeBootstrap();
    }
    
    private native void nativeBootstrap();
}
