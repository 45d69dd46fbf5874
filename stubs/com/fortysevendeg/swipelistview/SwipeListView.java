// Stands in for com.fortysevendeg.swipelistview.SwipeListView (a changed fork of an unreleased
// library, not served). A ListView whose rows hold a back view under a front view: a sideways drag
// moves the front view aside and reveals the back view's actions; taps and long taps on rows reach
// the listener's front-view callbacks; it keeps which rows are open; updateWithAnimation applies
// the thread list's update commands through its ThreadAdapter and then runs the given Runnable.
package com.fortysevendeg.swipelistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.obnora.threadlist.ThreadAdapter;
import com.obnora.threadlist.UpdateCommand;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SwipeListView extends ListView {

	/** Which way rows may be swiped open: none, both, to the right only, to the left only. */
	private static final int SWIPE_MODE_NONE = 0, SWIPE_MODE_BOTH = 1, SWIPE_MODE_RIGHT = 2, SWIPE_MODE_LEFT = 3;
	/** The swipe action that reveals the back view (the only one this list performs). */
	public static final int SWIPE_ACTION_REVEAL = 0;
	private static final long ANIMATION_MS = 150;

	private int _backViewId, _frontViewId, _touchSlop;
	private int _swipeMode = SWIPE_MODE_BOTH, _swipeActionLeft = SWIPE_ACTION_REVEAL, _swipeActionRight = SWIPE_ACTION_REVEAL;
	private boolean _openOnLongPress = true, _closeAllWhenMoveList = true, _onlyOneOpen = false;
	private boolean _swipeLock = false, _selectionMode = false;
	private int _mode = 1;
	private int _frontViewColor = 0;
	private BaseSwipeListViewListener _listener;
	// open rows by list position, with true where the front view moved to the right
	private final HashMap<Integer, Boolean> _opened = new HashMap<Integer, Boolean>();
	private float _downX, _downY;
	private int _downPosition = INVALID_POSITION;
	private boolean _dragging = false, _sideways = false;
	private View _dragFront, _dragBack;
	private float _dragStart;
	private int _scrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
	private int _lastFirstVisible = 0;
	private boolean _itemAnimation = false;
	private Runnable _itemAnimationEnd;
	private final Runnable _finishItemAnimation = new Runnable() {
		@Override
		public void run() {
			finishItemAnimation();
		}
	};

	/** Ids of 0 take the views with the ids named swipelist_backview and swipelist_frontview. */
	public SwipeListView(Context context, int swipeBackView, int swipeFrontView) {
		super(context);
		init(swipeBackView, swipeFrontView);
	}

	public SwipeListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(0, 0);
	}

	public SwipeListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(0, 0);
	}

	private void init(int backViewId, int frontViewId) {
		String pkg = getContext().getPackageName();
		_backViewId = backViewId != 0 ? backViewId : getResources().getIdentifier("swipelist_backview", "id", pkg);
		_frontViewId = frontViewId != 0 ? frontViewId : getResources().getIdentifier("swipelist_frontview", "id", pkg);
		_touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();

		super.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int state) {
				boolean started = _scrollState == SCROLL_STATE_IDLE && state != SCROLL_STATE_IDLE;
				_scrollState = state;
				if (started && _closeAllWhenMoveList) {
					closeOpenedItems(true);
				}
				reportScroll(started, state == SCROLL_STATE_IDLE);
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				reportScroll(false, _scrollState == SCROLL_STATE_IDLE);
			}
		});
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		if (adapter != null) {
			// new rows are bound with their back views hidden, so no row stays open
			adapter.registerDataSetObserver(new DataSetObserver() {
				@Override
				public void onChanged() {
					_opened.clear();
				}

				@Override
				public void onInvalidated() {
					_opened.clear();
				}
			});
		}
	}

	public void setSwipeListViewListener(BaseSwipeListViewListener listener) {
		_listener = listener;
	}

	public void setSwipeMode(int swipeMode) {
		_swipeMode = swipeMode;
	}

	public void setSwipeActionLeft(int swipeActionLeft) {
		_swipeActionLeft = swipeActionLeft;
	}

	public void setSwipeActionRight(int swipeActionRight) {
		_swipeActionRight = swipeActionRight;
	}

	public void setSwipeOpenOnLongPress(boolean openOnLongPress) {
		_openOnLongPress = openOnLongPress;
	}

	public void setSwipeCloseAllItemsWhenMoveList(boolean closeAll) {
		_closeAllWhenMoveList = closeAll;
	}

	public void setSwipeOnlyOneOpenItem(boolean onlyOne) {
		_onlyOneOpen = onlyOne;
	}

	/** The colour a transparent front view takes while its back view shows. */
	public void setFrontViewColor(int color) {
		_frontViewColor = color;
	}

	/** A locked list opens no rows by dragging. */
	public void setSwipeLock(boolean lock) {
		_swipeLock = lock;
	}

	public boolean getSwipeLock() {
		return _swipeLock;
	}

	/** In selection mode rows are picked, not swiped. */
	public void setSelectionMode(boolean selectionMode) {
		_selectionMode = selectionMode;
	}

	public boolean getSelectionMode() {
		return _selectionMode;
	}

	public void setMode(int mode) {
		_mode = mode;
	}

	public int getMode() {
		return _mode;
	}

	/** The x of the last touch down, in the list's coordinates. */
	public float getDownTouchX() {
		return _downX;
	}

	public boolean hasOpenedItems(boolean forceAnimation) {
		return !_opened.isEmpty();
	}

	/** Whether the row holding the given view is open. */
	public boolean isOpen(View view) {
		int position = getPositionForView(view);
		return position != INVALID_POSITION && _opened.containsKey(position);
	}

	public void closeOpenedItems(boolean forceAnimation) {
		closeOpenedItemsExcept(INVALID_POSITION, forceAnimation);
	}

	public void closeOpenedItemsExcept(int position, boolean forceAnimation) {
		for (Integer open : new ArrayList<Integer>(_opened.keySet())) {
			if (open != position) {
				closeItem(open, forceAnimation);
			}
		}
	}

	public boolean hasItemAnimation() {
		return _itemAnimation;
	}

	/** Ends a running item animation at once; its Runnable runs now. */
	public void cancelItemAnimation() {
		if (_itemAnimation) {
			finishItemAnimation();
		}
	}

	/**
	 * Applies the commands in order through the ThreadAdapter (remove one row, insert or update
	 * the command's items), lets the rows settle and then runs onEnd.
	 */
	public void updateWithAnimation(List<UpdateCommand> commands, Runnable onEnd) {
		ThreadAdapter adapter = threadAdapter();
		for (UpdateCommand command : commands) {
			switch (command.op) {
				case UpdateCommand.REMOVE:
					adapter.remove(command.pos, 1);
					break;
				case UpdateCommand.INSERT:
					if (command.items != null) {
						adapter.insert(command.pos, command.items);
					}
					break;
				case UpdateCommand.UPDATE:
					if (command.items != null) {
						adapter.update(command.pos, command.items);
					}
					break;
			}
		}
		adapter.notifyDataSetChanged();
		_itemAnimation = true;
		_itemAnimationEnd = onEnd;
		postDelayed(_finishItemAnimation, ANIMATION_MS);
	}

	private void finishItemAnimation() {
		removeCallbacks(_finishItemAnimation);
		Runnable end = _itemAnimationEnd;
		_itemAnimation = false;
		_itemAnimationEnd = null;
		if (end != null) {
			end.run();
		}
	}

	private ThreadAdapter threadAdapter() {
		ListAdapter adapter = getAdapter();
		if (adapter instanceof HeaderViewListAdapter) {
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		}
		return adapter instanceof ThreadAdapter ? (ThreadAdapter) adapter : null;
	}

	private boolean canSwipe(int position) {
		ThreadAdapter adapter = threadAdapter();
		return position != INVALID_POSITION && adapter != null && adapter.isSwipeAllowed(position - getHeaderViewsCount());
	}

	private boolean directionAllowed(boolean toRight) {
		if (_swipeMode == SWIPE_MODE_NONE || _swipeMode == (toRight ? SWIPE_MODE_LEFT : SWIPE_MODE_RIGHT)) {
			return false;
		}
		return (toRight ? _swipeActionRight : _swipeActionLeft) == SWIPE_ACTION_REVEAL;
	}

	private View frontOf(View row) {
		return row != null ? row.findViewById(_frontViewId) : null;
	}

	private View backOf(View row) {
		return row != null ? row.findViewById(_backViewId) : null;
	}

	private View rowAt(int position) {
		return getChildAt(position - getFirstVisiblePosition());
	}

	/** A tap on an open row's front view closes it; a tap on a closed one goes to the listener. */
	private final View.OnClickListener _frontClick = new View.OnClickListener() {
		@Override
		public void onClick(View front) {
			int position = getPositionForView(front);
			if (position == INVALID_POSITION) {
				return;
			}
			if (_opened.containsKey(position)) {
				closeItem(position, true);
			} else if (_listener != null) {
				_listener.onClickFrontView(position);
			}
		}
	};

	/** A long tap on a front view opens the row when set so, else goes to the listener. */
	private final View.OnLongClickListener _frontLongClick = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View front) {
			int position = getPositionForView(front);
			if (position == INVALID_POSITION || _dragging) {
				return false;
			}
			if (_openOnLongPress) {
				if (canSwipe(position)) {
					openItem(position, _swipeMode == SWIPE_MODE_RIGHT, true);
				}
			} else if (_listener != null) {
				_listener.onLongClickFrontView(position);
			}
			return true;
		}
	};

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				_downX = ev.getX();
				_downY = ev.getY();
				_downPosition = pointToPosition((int) _downX, (int) _downY);
				_dragging = _sideways = false;
				break;
			case MotionEvent.ACTION_MOVE:
				if (!_dragging && !_sideways) {
					float dx = ev.getX() - _downX, dy = ev.getY() - _downY;
					if (Math.abs(dx) > _touchSlop && Math.abs(dx) > Math.abs(dy)) {
						// a sideways move is no tap: the list and the row drop the tap or long tap
						// they had begun, and the row follows if it may be swiped
						_sideways = true;
						MotionEvent cancel = MotionEvent.obtain(ev);
						cancel.setAction(MotionEvent.ACTION_CANCEL);
						super.dispatchTouchEvent(cancel);
						cancel.recycle();
						startDrag(dx);
					}
				}
				if (_dragging) {
					drag(ev.getX() - _downX);
				}
				if (_sideways) {
					return true;
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (_dragging) {
					_dragging = false;
					endDrag();
				}
				if (_sideways) {
					_sideways = false;
					return true;
				}
				break;
		}
		return super.dispatchTouchEvent(ev);
	}

	private void startDrag(float dx) {
		if (!isEnabled() || _swipeLock || _selectionMode || _scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE
				|| !canSwipe(_downPosition)) {
			return;
		}
		View row = rowAt(_downPosition);
		View front = frontOf(row), back = backOf(row);
		if (front == null || back == null || (!_opened.containsKey(_downPosition) && !directionAllowed(dx > 0))) {
			return;
		}
		if (_onlyOneOpen) {
			closeOpenedItemsExcept(_downPosition, true);
		}
		front.animate().cancel();
		showBack(front, back);
		_dragFront = front;
		_dragBack = back;
		_dragStart = front.getTranslationX();
		_dragging = true;
		ViewParent parent = getParent();
		if (parent != null) {
			parent.requestDisallowInterceptTouchEvent(true);
		}
	}

	/** The front view follows the finger, no further than the back view's actions allow. */
	private void drag(float dx) {
		float reveal = revealWidth(_dragBack);
		float min = directionAllowed(false) ? -reveal : 0, max = directionAllowed(true) ? reveal : 0;
		_dragFront.setTranslationX(Math.max(min, Math.min(max, _dragStart + dx)));
	}

	/** A row dragged past half its actions opens, any other closes. */
	private void endDrag() {
		float x = _dragFront.getTranslationX();
		float reveal = revealWidth(_dragBack);
		if (reveal > 0 && Math.abs(x) > reveal / 2) {
			openItem(_downPosition, x > 0, true);
		} else if (_opened.containsKey(_downPosition)) {
			closeItem(_downPosition, true);
		} else {
			moveFront(_dragFront, _dragBack, 0, true);
		}
		_dragFront = _dragBack = null;
	}

	private void openItem(int position, boolean toRight, boolean animate) {
		View row = rowAt(position);
		View front = frontOf(row), back = backOf(row);
		if (front == null || back == null) {
			return;
		}
		if (_onlyOneOpen) {
			closeOpenedItemsExcept(position, animate);
		}
		showBack(front, back);
		float reveal = revealWidth(back);
		moveFront(front, back, toRight ? reveal : -reveal, animate);
		if (_opened.put(position, toRight) == null && _listener != null) {
			_listener.onOpened(position, toRight);
		}
	}

	private void closeItem(int position, boolean animate) {
		Boolean toRight = _opened.remove(position);
		View row = rowAt(position);
		moveFront(frontOf(row), backOf(row), 0, animate);
		if (toRight != null && _listener != null) {
			_listener.onClosed(position, toRight);
		}
	}

	private void moveFront(final View front, final View back, float x, boolean animate) {
		if (front == null) {
			return;
		}
		front.animate().cancel();
		if (animate) {
			front.animate().translationX(x).setDuration(ANIMATION_MS).withEndAction(new Runnable() {
				@Override
				public void run() {
					hideBackIfClosed(front, back);
				}
			});
		} else {
			front.setTranslationX(x);
			hideBackIfClosed(front, back);
		}
	}

	private static void hideBackIfClosed(View front, View back) {
		if (back != null && front.getTranslationX() == 0) {
			back.setVisibility(View.GONE);
		}
	}

	/** Shows the back view, laid out at once under the front view so its actions have their sizes. */
	private void showBack(View front, View back) {
		Drawable background = front.getBackground();
		if (background == null || (background instanceof ColorDrawable && ((ColorDrawable) background).getAlpha() == 0)) {
			front.setBackgroundColor(_frontViewColor);
		}
		if (back.getVisibility() != View.VISIBLE) {
			back.setVisibility(View.VISIBLE);
			back.measure(MeasureSpec.makeMeasureSpec(front.getWidth(), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(front.getHeight(), MeasureSpec.EXACTLY));
			back.layout(front.getLeft(), front.getTop(), front.getRight(), front.getBottom());
		}
	}

	/** How far a row opens: the width of the back view's tappable actions, else the whole back view. */
	private static float revealWidth(View back) {
		int width = 0;
		if (back instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) back;
			for (int i = 0; i < group.getChildCount(); i++) {
				View child = group.getChildAt(i);
				if (child.getVisibility() == View.VISIBLE && child.isClickable()) {
					width += child.getWidth();
				}
			}
		}
		return width > 0 ? width : back.getWidth();
	}

	/** Rows bound or scrolled into view take the front view's taps and show whether they are open. */
	@Override
	protected void layoutChildren() {
		super.layoutChildren();
		int first = getFirstVisiblePosition();
		for (int i = 0; i < getChildCount(); i++) {
			View row = getChildAt(i);
			View front = frontOf(row), back = backOf(row);
			if (front == null || back == null || (_dragging && front == _dragFront)) {
				continue;
			}
			front.setOnClickListener(_frontClick);
			front.setOnLongClickListener(_frontLongClick);
			Boolean toRight = _opened.get(first + i);
			if (toRight != null) {
				showBack(front, back);
				float reveal = revealWidth(back);
				front.setTranslationX(toRight ? reveal : -reveal);
			} else if (front.getTranslationX() != 0 && back.getVisibility() != View.VISIBLE) {
				front.animate().cancel();
				front.setTranslationX(0);
			}
		}
	}

	private void reportScroll(boolean started, boolean finished) {
		if (_listener == null) {
			return;
		}
		int first = getFirstVisiblePosition(), count = getChildCount(), total = getCount();
		int direction = Integer.compare(first, _lastFirstVisible);
		_lastFirstVisible = first;
		boolean atTop = first == 0 && (count == 0 || getChildAt(0).getTop() >= getPaddingTop());
		boolean atBottom = first + count >= total && (count == 0 || getChildAt(count - 1).getBottom() <= getHeight() - getPaddingBottom());
		_listener.onScroll(started, finished, first, count, total, atTop, atBottom, direction);
	}
}
