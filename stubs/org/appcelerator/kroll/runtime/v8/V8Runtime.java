// Stands in for the Titanium SDK class org.appcelerator.kroll.runtime.v8.V8Runtime. The external modules
// that are added are not kept: their bootstraps bind JavaScript natively and are not run here.
package org.appcelerator.kroll.runtime.v8;

import org.appcelerator.kroll.KrollExternalModule;
import org.appcelerator.kroll.KrollRuntime;

public class V8Runtime extends KrollRuntime {
	public void addExternalModule(String libName, Class<? extends KrollExternalModule> moduleClass) {
	}
}
