/*
 * Hands Titanium's external-module bootstrap call straight to a native method.
 */
package com.obnora.gcmjs2;

import org.appcelerator.kroll.KrollExternalModule;

public class TiModuleBootstrap implements KrollExternalModule
{

	@Override
	public void bootstrap() {

		nativeBootstrap();
	}

	private native void nativeBootstrap();
}
