// Stands in for the Titanium SDK class ti.modules.titanium.ui.TabGroupProxy: a tab group.
package ti.modules.titanium.ui;

import org.appcelerator.titanium.proxy.TiViewProxy;

public abstract class TabGroupProxy extends TiViewProxy {
}
