/*
 * Base view for one tab, which registers itself as its proxy's view and supplies what the tab
 * displays. getContentView reads the proxy's "window" property, attaches that window to the tab
 * group's activity with this tab as its parent, and returns the window's outer view.
 */
package ti.modules.titanium.ui.widget.tabgroup;

import android.graphics.Color;
import android.view.View;

import org.appcelerator.titanium.TiApplication;
import org.appcelerator.titanium.proxy.TiWindowProxy;
import org.appcelerator.titanium.view.TiUIView;

import ti.modules.titanium.ui.TabProxy;

public abstract class TiUIAbstractTab extends TiUIView {

	public TiUIAbstractTab(TabProxy proxy) {
		super(proxy);
		proxy.setView(this);
	}

	/**
	 * Returns null when there is no proxy or its "window" property is not a window proxy, which
	 * sends getContentView to the placeholder.
	 */
	private TiWindowProxy getWindowProxy() {
		if (proxy != null) {
			Object properties = proxy.getProperty("window");
			if (properties instanceof TiWindowProxy) {
				return (TiWindowProxy) properties;
			}
		}

		return null;
	}

	public View getContentView() {
		// Use the tab's window view when there is one, otherwise a black placeholder view.
		TiWindowProxy win = getWindowProxy();
		if (win != null && proxy != null) {
			win.setActivity(((TabProxy) proxy).getTabGroup().getActivity());
			win.setParent(proxy);

			return win.getOrCreateView().getOuterView();

		}
		View dummy = new View(TiApplication.getInstance().getApplicationContext());
		dummy.setBackgroundColor(Color.BLACK);
		return dummy;
	}

	/**
	 * Empty hook for subclasses that need to react when the tab is selected or deselected.
	 */
	public void onSelectionChange(boolean selected) {
	}

}
