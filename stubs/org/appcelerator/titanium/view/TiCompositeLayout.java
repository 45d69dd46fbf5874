// Stands in for the Titanium SDK class org.appcelerator.titanium.view.TiCompositeLayout: only its layout
// parameters (how a view is to be sized) are used.
package org.appcelerator.titanium.view;

import org.appcelerator.titanium.TiDimension;

public class TiCompositeLayout {
	public static class LayoutParams {
		public boolean autoFillsWidth;
		public boolean autoFillsHeight;
		public boolean sizeOrFillWidthEnabled;
		public boolean sizeOrFillHeightEnabled;
		public TiDimension optionHeight;
	}
}
