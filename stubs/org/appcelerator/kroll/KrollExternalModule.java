// Stands in for the Titanium SDK interface org.appcelerator.kroll.KrollExternalModule: a module's
// bootstrap. Its bootstrap() binds JavaScript natively and is never called here.
package org.appcelerator.kroll;

public interface KrollExternalModule {
	void bootstrap();
}
