// Stands in for the Titanium SDK interface org.appcelerator.kroll.common.KrollSourceCodeProvider: gives a
// module's JavaScript source.
package org.appcelerator.kroll.common;

public interface KrollSourceCodeProvider {
	String getSourceCode();

	String getSourceCode(String module);
}
