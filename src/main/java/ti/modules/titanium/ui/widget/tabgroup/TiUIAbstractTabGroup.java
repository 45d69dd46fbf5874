/*
 * Base view for a tab group whose subclasses implement adding, removing, reading and selecting
 * tabs. Before the usual property handling, processProperties passes an "activity" map from the
 * creation dictionary to the group's activity proxy, wrapped as a KrollDict.
 */
package ti.modules.titanium.ui.widget.tabgroup;

import java.util.HashMap;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.titanium.TiBaseActivity;
import org.appcelerator.titanium.proxy.ActivityProxy;
import org.appcelerator.titanium.view.TiUIView;

import ti.modules.titanium.ui.TabGroupProxy;
import ti.modules.titanium.ui.TabProxy;

public abstract class TiUIAbstractTabGroup extends TiUIView {

	public TiUIAbstractTabGroup(final TabGroupProxy proxy, TiBaseActivity activity) {
		super(proxy);
	}

	@Override
	public void processProperties(KrollDict d) {
		if (d.containsKey("activity")) {
			Object activityProps = d.get("activity");
			ActivityProxy ap = getProxy().getActivityProxy();
			// Nothing is forwarded when the value is not a HashMap or there is no activity proxy.
			if ((activityProps instanceof HashMap) && (ap != null)) {
				ap.handleCreationDict(new KrollDict((HashMap) activityProps));
			}
		}
		super.processProperties(d);
	}

	public abstract void addTab(TabProxy tab);
	public abstract void removeTab(TabProxy tab);
	public abstract TabProxy getSelectedTab();
	public abstract void selectTab(TabProxy tab);
}
