/*
 * One page entry for the adapter: type selects the layout and loading path, url, preview and name
 * feed the views, and vh links the bound holder while shown.
 */
package com.obnora.touchimageview2;

public class ScrollerItem {
	public static final int TYPE_NONE = 0;
	public static final int TYPE_IMAGE = 1;
	public static final int TYPE_WEB = 2;
	public static final int TYPE_VIDEO = 3;

	public ScrollerAdapter.ViewHolder vh;
	public String name;
	public String preview;
	public String url;
	public String dtype;
	public int type;
	public int index;
	
	public void release() {
		if (vh != null) {
			vh.release();
			vh = null;
		}
		name = null;
		preview = null;
		url = null;
	}
}
