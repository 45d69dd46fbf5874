package com.obnora.threadlist;

import org.appcelerator.kroll.KrollExternalModule;

/**
 * Extension module bootstrap, usually no modifications should be required.
 *
 */
public class TiModuleBootstrap implements KrollExternalModule {
	/**
	 * Called when the module loads; all setup happens in native code.
	 */
	public void bootstrap() {
		nativeBootstrap();
	}

	// Native method that performs the actual bootstrap
	private native void nativeBootstrap();
}
