/*
 * Kroll external module entry point whose bootstrap() only calls the native nativeBootstrap
 * method.
 */
package com.obnora.hopandroid2;

import org.appcelerator.kroll.KrollExternalModule;

public class Hopandroid2Bootstrap implements KrollExternalModule {
	public Hopandroid2Bootstrap() {
	}

	public void bootstrap() {
		nativeBootstrap();
	}

	private native void nativeBootstrap();

}
