// Stands in for the Titanium SDK class org.appcelerator.titanium.util.TiFileHelper: opens what a URL or path
// names: content:// and android.resource:// through the content resolver, file:// and absolute paths as
// files, http(s) over the network, app:// and relative paths as assets under Resources/.
package org.appcelerator.titanium.util;

import android.content.Context;
import android.net.Uri;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.appcelerator.titanium.TiApplication;

public class TiFileHelper {
	private static final TiFileHelper instance = new TiFileHelper();

	public static TiFileHelper getInstance() {
		return instance;
	}

	public InputStream openInputStream(String path, boolean report) throws IOException {
		if (path == null) {
			throw new FileNotFoundException("no path");
		}
		Context context = TiApplication.getInstance();
		if (path.startsWith("content://") || path.startsWith("android.resource://")) {
			InputStream in = context.getContentResolver().openInputStream(Uri.parse(path));
			if (in == null) {
				throw new FileNotFoundException(path);
			}
			return in;
		}
		if (path.startsWith("file://")) {
			return new FileInputStream(Uri.parse(path).getPath());
		}
		if (path.startsWith("/")) {
			return new FileInputStream(path);
		}
		if (path.startsWith("http://") || path.startsWith("https://")) {
			return new URL(path).openStream();
		}
		if (path.startsWith("app://")) {
			path = path.substring("app://".length());
		}
		return context.getAssets().open("Resources/" + path);
	}
}
