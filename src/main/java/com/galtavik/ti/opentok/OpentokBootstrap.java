/*
 * Kroll external module entry point; bootstrap() passes straight through to the native
 * nativeBootstrap implementation.
 */
package com.galtavik.ti.opentok;

import org.appcelerator.kroll.KrollExternalModule;

public class OpentokBootstrap implements KrollExternalModule {
	public OpentokBootstrap() {
	}

	public void bootstrap() {
		nativeBootstrap();
	}

	private native void nativeBootstrap();

}
