// Stands in for the Titanium SDK class org.appcelerator.titanium.io.TiFileFactory: the app's data folder.
package org.appcelerator.titanium.io;

import android.content.Context;

import java.io.File;

import org.appcelerator.titanium.TiApplication;

public class TiFileFactory {
	/** The app's private data folder, or its external files folder when privateStorage is false. */
	public static File getDataDirectory(boolean privateStorage) {
		Context context = TiApplication.getInstance();
		File dir = privateStorage ? context.getDir("appdata", Context.MODE_PRIVATE) : context.getExternalFilesDir(null);
		return dir != null ? dir : context.getFilesDir();
	}
}
