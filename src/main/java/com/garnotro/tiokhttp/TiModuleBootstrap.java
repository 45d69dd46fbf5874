/*
 * Lets the Kroll runtime start the module by passing its bootstrap call straight to native code.
 */
package com.garnotro.tiokhttp;

import org.appcelerator.kroll.KrollExternalModule;

public class TiModuleBootstrap implements KrollExternalModule {

	@Override
	public void bootstrap()
	{
		nativeBootstrap();
	}

	/**
	 * Has no Java body; the runtime binds it to a native implementation.
	 */
	private native void nativeBootstrap();
}
