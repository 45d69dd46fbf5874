/*
 * Implements the Kroll external-module hook by handing bootstrap() straight to a native method.
 */
package net.evdevik.tiws;

import org.appcelerator.kroll.KrollExternalModule;

public class TiModuleBootstrap implements KrollExternalModule {

	@Override
	public void bootstrap() {
		nativeBootstrap();
	}

	private native void nativeBootstrap();
}
