/*
 * Hands module startup to a native method when Titanium bootstraps this external module.
 */
package co.uk.calsafen.appsflyer;

import org.appcelerator.kroll.KrollExternalModule;

public class TiModuleBootstrap implements KrollExternalModule {
	public TiModuleBootstrap() {
	}

	@Override
	public void bootstrap() {
		nativeBootstrap();
	}

	private native void nativeBootstrap();
}
