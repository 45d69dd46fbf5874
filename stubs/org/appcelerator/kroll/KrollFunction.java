// Stands in for the Titanium SDK interface org.appcelerator.kroll.KrollFunction: a JavaScript function
// handed to native code (the JavaScript side, here the tests, implements it).
package org.appcelerator.kroll;

import java.util.HashMap;

public interface KrollFunction {
	Object call(KrollObject krollObject, HashMap args);

	void callAsync(KrollObject krollObject, HashMap args);
}
