// Stands in for the Titanium SDK class org.appcelerator.kroll.KrollModule: a module is a proxy that also
// keeps the list of registered custom module infos.
package org.appcelerator.kroll;

import java.util.ArrayList;
import java.util.List;

public class KrollModule extends KrollProxy {
	private static final List<KrollModuleInfo> customModuleInfos = new ArrayList<>();

	public KrollModule() {
	}

	public static void addCustomModuleInfo(KrollModuleInfo info) {
		synchronized (customModuleInfos) {
			customModuleInfos.add(info);
		}
	}

	static void clearCustomModuleInfos() {
		synchronized (customModuleInfos) {
			customModuleInfos.clear();
		}
	}

	public static List<KrollModuleInfo> getCustomModuleInfos() {
		synchronized (customModuleInfos) {
			return new ArrayList<>(customModuleInfos);
		}
	}
}
