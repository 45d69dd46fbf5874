// Stands in for the Titanium SDK class ti.modules.titanium.ui.TabProxy: a tab of a tab group.
package ti.modules.titanium.ui;

import org.appcelerator.titanium.proxy.TiViewProxy;
import org.appcelerator.titanium.view.TiUIView;

public abstract class TabProxy extends TiViewProxy {
	/** Nothing here puts a tab in a group. */
	public TabGroupProxy getTabGroup() {
		return null;
	}

	public void setView(TiUIView view) {
		this.view = view;
	}
}
