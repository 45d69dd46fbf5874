/*
 * Kroll external module entry point; bootstrap() only invokes the native nativeBootstrap
 * implementation.
 */
package com.obnora.touchimageview2;

import org.appcelerator.kroll.KrollExternalModule;

public class Touchimageview2Bootstrap implements KrollExternalModule {
	public Touchimageview2Bootstrap() {
	}

	public void bootstrap() {
		nativeBootstrap();
	}

	private native void nativeBootstrap();

}
