// Stands in for the Titanium SDK interface org.appcelerator.titanium.ITiAppInfo: the app's description.
package org.appcelerator.titanium;

public interface ITiAppInfo {
	String getVersion();
}
