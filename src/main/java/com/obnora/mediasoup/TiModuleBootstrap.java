/*
 * Implements Titanium's external-module bootstrap hook by delegating to a native method.
 */
package com.obnora.mediasoup;

import org.appcelerator.kroll.KrollExternalModule;

public class TiModuleBootstrap implements KrollExternalModule
{
	@Override
	public void bootstrap()
	{
		nativeBootstrap();
	}
 
	private native void nativeBootstrap();
}
