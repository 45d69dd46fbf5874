/*
 * Kroll external module entry point whose bootstrap() only delegates to the native nativeBootstrap
 * method.
 */
package co.uk.calsafen.appsflyer;

import org.appcelerator.kroll.KrollExternalModule;

public class AppsFlyerBootstrap implements KrollExternalModule {
	public AppsFlyerBootstrap() {
	}

	public void bootstrap() {
		nativeBootstrap();
	}

	private native void nativeBootstrap();

}
