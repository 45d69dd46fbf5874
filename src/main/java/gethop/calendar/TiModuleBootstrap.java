/*
 * Hands module bootstrap to a native routine when the runtime calls bootstrap().
 */
package gethop.calendar;

import org.appcelerator.kroll.KrollExternalModule;

public class TiModuleBootstrap implements KrollExternalModule {
	public void bootstrap() {
		nativeBootstrap();
	}
	
	private native void nativeBootstrap();
}
