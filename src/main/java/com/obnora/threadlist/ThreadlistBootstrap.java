/*
 * Kroll external module entry point whose bootstrap() simply delegates to the native
 * nativeBootstrap method.
 */
package com.obnora.threadlist;

import org.appcelerator.kroll.KrollExternalModule;

public class ThreadlistBootstrap implements KrollExternalModule {
	public ThreadlistBootstrap() {
	}

	public void bootstrap() {
		nativeBootstrap();
	}

	private native void nativeBootstrap();

}
