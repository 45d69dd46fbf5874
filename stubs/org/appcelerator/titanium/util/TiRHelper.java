// Stands in for the Titanium SDK class org.appcelerator.titanium.util.TiRHelper: looks up the app's
// resources by "type.name" (e.g. "drawable.notification").
package org.appcelerator.titanium.util;

import android.content.Context;

import org.appcelerator.titanium.TiApplication;

public class TiRHelper {
	public static class ResourceNotFoundException extends Exception {
		public ResourceNotFoundException(String name) {
			super("resource not found: " + name);
		}
	}

	public static int getApplicationResource(String path) throws ResourceNotFoundException {
		int dot = path.indexOf('.');
		Context context = TiApplication.getInstance();
		int id = dot > 0 ? context.getResources().getIdentifier(path.substring(dot + 1), path.substring(0, dot), context.getPackageName()) : 0;
		if (id == 0) {
			throw new ResourceNotFoundException(path);
		}
		return id;
	}
}
