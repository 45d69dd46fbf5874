package com.obnora.messagelist2;

import org.appcelerator.kroll.KrollExternalModule;

public class TiModuleBootstrap implements KrollExternalModule {

	@Override
	public void bootstrap() {
		// If nativeBootstrap is not bound to native code, this call throws UnsatisfiedLinkError.
		nativeBootstrap();
	}
	
    // Install the native functions for this module
	private native void nativeBootstrap();
}
