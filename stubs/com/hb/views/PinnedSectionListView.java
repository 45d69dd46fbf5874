// Stands in for com.hb.views.PinnedSectionListView (not served by any registry). Only its adapter
// interface is used here: ThreadAdapter implements it to mark the row type whose rows pin.
package com.hb.views;

import android.widget.ListAdapter;

public class PinnedSectionListView {

	/** An adapter whose rows of the types answered true here stay pinned at the top of the list. */
	public interface PinnedSectionListAdapter extends ListAdapter {
		boolean isItemViewTypePinned(int viewType);
	}
}
