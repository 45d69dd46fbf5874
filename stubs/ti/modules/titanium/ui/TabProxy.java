// Stands in for the Titanium SDK class ti.modules.titanium.ui.TabProxy: a tab of a tab group.
package ti.modules.titanium.ui;

import org.appcelerator.titanium.proxy.TiViewProxy;
import org.appcelerator.titanium.view.TiUIView;

public abstract class TabProxy extends TiViewProxy {
	private TabGroupProxy tabGroup;

	public TabGroupProxy getTabGroup() {
		return tabGroup;
	}

	public void setView(TiUIView view) {
		this.view = view;
	}
}
