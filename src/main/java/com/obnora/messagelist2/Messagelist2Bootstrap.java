/*
 * Kroll external module entry point; bootstrap() passes straight through to native
 * nativeBootstrap.
 */
package com.obnora.messagelist2;

import org.appcelerator.kroll.KrollExternalModule;

public class Messagelist2Bootstrap implements KrollExternalModule {
	public Messagelist2Bootstrap() {
	}

	public void bootstrap() {
		nativeBootstrap();
	}

	private native void nativeBootstrap();

}
