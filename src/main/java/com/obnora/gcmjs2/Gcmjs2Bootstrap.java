/*
 * Kroll external module entry point; bootstrap() delegates entirely to native nativeBootstrap.
 */
package com.obnora.gcmjs2;

import org.appcelerator.kroll.KrollExternalModule;

public class Gcmjs2Bootstrap implements KrollExternalModule {
	public Gcmjs2Bootstrap() {
	}

	public void bootstrap() {
		nativeBootstrap();
	}

	private native void nativeBootstrap();

}
