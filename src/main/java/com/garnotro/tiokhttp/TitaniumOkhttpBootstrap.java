/*
 * Kroll external module entry point whose bootstrap() simply calls the native nativeBootstrap
 * method.
 */
package com.garnotro.tiokhttp;

import org.appcelerator.kroll.KrollExternalModule;

public class TitaniumOkhttpBootstrap implements KrollExternalModule {
	public TitaniumOkhttpBootstrap() {
	}

	public void bootstrap() {
		nativeBootstrap();
	}

	private native void nativeBootstrap();

}
