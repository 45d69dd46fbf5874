// Stands in for the Titanium SDK class org.appcelerator.titanium.util.TiColorHelper: parses JavaScript
// colour strings ("#rgb", "#rrggbb", "#aarrggbb", names, "rgb(r,g,b)", "rgba(r,g,b,a)", "transparent");
// null or an unparsable string gives 0.
package org.appcelerator.titanium.util;

import android.graphics.Color;

import org.appcelerator.kroll.common.Log;

public class TiColorHelper {
	public static int parseColor(String value) {
		if (value == null) {
			return 0;
		}
		try {
			return parse(value.trim().toLowerCase());
		} catch (RuntimeException e) {
			Log.w("TiColorHelper", "unknown color: " + value);
			return 0;
		}
	}

	private static int parse(String s) {
		if (s.equals("transparent")) {
			return Color.TRANSPARENT;
		}
		if (s.matches("#[0-9a-f]{3}")) {
			s = "#" + s.charAt(1) + s.charAt(1) + s.charAt(2) + s.charAt(2) + s.charAt(3) + s.charAt(3);
		}
		if (s.startsWith("rgb")) {
			String[] p = s.substring(s.indexOf('(') + 1, s.indexOf(')')).split(",");
			int alpha = p.length > 3 ? Math.round(Float.parseFloat(p[3].trim()) * 255) : 255;
			return Color.argb(alpha, Integer.parseInt(p[0].trim()), Integer.parseInt(p[1].trim()), Integer.parseInt(p[2].trim()));
		}
		return Color.parseColor(s);
	}
}
