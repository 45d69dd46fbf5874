// Stands in for com.fortysevendeg.swipelistview.BaseSwipeListViewListener (a changed fork of an
// unreleased library, not served): the callbacks SwipeListView makes, each doing nothing until
// overridden. Positions are list positions, header rows included.
package com.fortysevendeg.swipelistview;

public class BaseSwipeListViewListener {

	/** A row was swiped open; toRight is true when its front view moved to the right. */
	public void onOpened(int position, boolean toRight) {
	}

	/** An open row closed; fromRight is true when its front view had moved to the right. */
	public void onClosed(int position, boolean fromRight) {
	}

	/** A tap on a row that has a front view. */
	public void onClickFrontView(int position) {
	}

	/** A long tap on a row that has a front view. */
	public void onLongClickFrontView(int position) {
	}

	/**
	 * Each scroll step and each scroll state change: started when a scroll begins, finished when
	 * the list comes to rest; direction is -1 towards the top, 1 towards the end, 0 unmoved.
	 */
	public void onScroll(boolean started, boolean finished, int firstVisibleItem, int visibleItemCount, int totalItemCount,
			boolean atTop, boolean atBottom, int direction) {
	}
}
