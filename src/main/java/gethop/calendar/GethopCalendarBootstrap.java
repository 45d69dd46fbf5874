package gethop.calendar;

import org.appcelerator.kroll.KrollExternalModule;

/**
 * Kroll external module entry point whose bootstrap() simply calls the native nativeBootstrap
 * method.
 */
public class GethopCalendarBootstrap implements KrollExternalModule {
	public GethopCalendarBootstrap() {
	}

	public void bootstrap() {
		nativeBootstrap();
	}

	private native void nativeBootstrap();

}
