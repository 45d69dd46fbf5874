/*
 * Titanium view proxy that forwards page operations to a PageScrollerView: adding and removing
 * child proxies, and setting the page count, position and scroll duration. Each public method
 * calls its handle method directly on the UI thread. Off the UI thread it instead posts a message
 * to a main-looper Handler and blocks until that handler sets a result. Before createView has run,
 * the handle methods keep values in the init fields, and createView replays them onto the new view
 * and then resets them.
 */
package com.obnora.touchimageview2;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.util.Pair;

import java.util.ArrayList;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.kroll.common.AsyncResult;
import org.appcelerator.kroll.common.TiMessenger;
import org.appcelerator.titanium.TiApplication;
import org.appcelerator.titanium.proxy.TiViewProxy;
import org.appcelerator.titanium.util.TiConvert;
import org.appcelerator.titanium.view.TiUIView;

public class PageScrollerProxy extends TiViewProxy {

	/**
	 * Pairs a child proxy with the index it should be added at; it is the argument of ADD_VIEW
	 * messages and the element type of the pending list.
	 */
	public static class ViewAtIndex
	{
		public int index;
		public TiViewProxy view;
		public ViewAtIndex(int index, TiViewProxy v)
		{
			this.index = index;
			this.view = v;
		}
	}

	
	private PageScrollerView _view;
	/**
	 * Adds received before the view exists, kept in arrival order so createView can replay them in
	 * the same order.
	 */
	private ArrayList<ViewAtIndex> _initData = null;
	/**
	 * -1 means unset for these three init fields; createView only applies values that are zero or
	 * above.
	 */
	private int _initPosition = -1;
	private int _initScrollDuration = -1;
	private int _initCount = -1;
	
	/**
	 * Message codes for the handler's switch; an unknown code falls to the default case, which
	 * returns false.
	 */
	private static final int ADD_VIEW = 7221;
	private static final int REMOVE_VIEW = 7222;
	private static final int SET_COUNT = 7223;
	private static final int SET_POSITION = 7224;
	private static final int GET_POSITION = 7225;
	private static final int SET_SCROLL_DURATION = 7226;
	
	/**
	 * Bound to the main looper so every handle method runs on the UI thread; each handled case
	 * calls setResult, which supplies the value the blocked sendBlockingMainMessage caller
	 * receives.
	 */
	private final Handler _handler = new Handler(TiMessenger.getMainMessenger().getLooper(), new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			AsyncResult result = (AsyncResult)msg.obj;
			// A message without an AsyncResult is logged and consumed instead of being dispatched.
			if (result == null) {
				Logger.err("PageScrollerProxy: handleMessage - null argument, action=" + msg.what);
				return true;
			}
			switch (msg.what) {
			case ADD_VIEW: {
					PageScrollerProxy.ViewAtIndex param = (PageScrollerProxy.ViewAtIndex)result.getArg();
					handleAdd(param);
					result.setResult(null);
				}
				return true;
			case REMOVE_VIEW: {
					TiViewProxy o = (TiViewProxy)result.getArg();
					handleRemove(o);
					result.setResult(null);
				}
				return true;
			case SET_COUNT: {
					// setCount packs the count as first and the initial position as second.
					Pair<Integer, Integer> args = (Pair<Integer, Integer>)result.getArg();
					handleSetCount(args.first, args.second);
					result.setResult(null);
				}
				return true;
			case SET_POSITION: {
					int position = (Integer)result.getArg();
					handleSetPosition(position);
					result.setResult(null);
				}
				return true;
			// The only case whose result is a real value; getPosition casts it back to Integer.
			case GET_POSITION:
				int position = handleGetPosition();
				result.setResult(position);
				return true;
			case SET_SCROLL_DURATION:
				handleSetScrollDuration(result.getArg());
				result.setResult(null);
				return true;
			default:
				break;
			}
			return false;
		}
	});
			
	public PageScrollerProxy()
	{
		Logger.dbg("PageScrollerProxy: ctor");
	}

	@Override
	public TiUIView createView(Activity activity) {
		Logger.dbg("PageScrollerProxy: create view");
		_view = new PageScrollerView(this, activity);
		_view.getLayoutParams().autoFillsHeight = true;
		_view.getLayoutParams().autoFillsWidth = true;
		
		// Replay order: pages are added first, then the count with its initial position, then a
		// lone position, then the scroll duration.
		if (_initData != null) {
			for (ViewAtIndex va : _initData) {
				_view.add(va);
			}
			_initData = null;
		}
		// setCount consumes _initPosition too, so resetting it here stops the next block from
		// applying it again; e.g. count 5 with position 2 calls setCount(5, 2) once and skips
		// setPosition.
		if (_initCount >= 0) {
			_view.setCount(_initCount, _initPosition);
		    _initCount = -1;
		    _initPosition = -1;
		}
		if (_initPosition >= 0) {
		    _view.setPosition(_initPosition);
		    _initPosition = -1;
		}
		if (_initScrollDuration >= 0) {
		    _view.setScrollDuration(_initScrollDuration);
		    _initScrollDuration = -1;
		}
		
		return _view;
	}
	
	@Override
	public void handleCreationDict(KrollDict d) {
		super.handleCreationDict(d);
		// Position is read first because, when a count is also given, it travels with setCount
		// instead of a separate setPosition; with no count, an absent or negative position sets
		// nothing.
		int position = -1;
		if (d.containsKey("position"))
			position = TiConvert.toInt(d, "position");
		if (d.containsKey("count"))
			setCount(TiConvert.toInt(d, "count"), position);
		else if (position >= 0)
			setPosition(position);
		if (d.containsKey("scrollDuration"))
			setScrollDuration(d.get("scrollDuration"));
	}
	
	
	public void add(int index, TiViewProxy v) {
		PageScrollerProxy.ViewAtIndex o = new PageScrollerProxy.ViewAtIndex(index, v);
		if (!TiApplication.isUIThread()) {
			TiMessenger.sendBlockingMainMessage(_handler.obtainMessage(ADD_VIEW), o);
		}
		else {
			handleAdd(o);
		}
	}
	public void handleAdd(PageScrollerProxy.ViewAtIndex o) {
		if (_view != null) {
			_view.add(o);
		}
		else {
			// no view yet
			// store paged views for adding when view will be available
			Logger.dbg("PageScrollerProxy: add - set initial data");
			if (_initData == null)
				_initData = new ArrayList<ViewAtIndex>();
			// Entries are not checked for duplicates, so a proxy added twice is replayed twice.
			_initData.add(o);
		}
	}
	
	@Override
	public void remove(TiViewProxy v) {
		if (!TiApplication.isUIThread()) {
			TiMessenger.sendBlockingMainMessage(_handler.obtainMessage(REMOVE_VIEW), v);
		}
		else {
			handleRemove(v);
		}
	}
	@Override
	public void handleRemove(TiViewProxy v) {
		
		if (_view != null) {
			_view.remove(v);
		}
		else {
			// no view yet
			Logger.dbg("PageScrollerProxy: remove - remove from initial data");
			if (_initData != null) {
				// remove key view
				for (int i = 0; i < _initData.size(); i++) {
					// Only the first entry whose proxy equals v is removed; if none matches, the
					// list is left unchanged.
					if(_initData.get(i).view.equals(v)) {
						_initData.remove(i);
						break;
					}
				}
			}
		}
	}
	
	public void setCount(int count, int initPos) {
		if (!TiApplication.isUIThread()) {
			TiMessenger.sendBlockingMainMessage(_handler.obtainMessage(SET_COUNT), new Pair<Integer, Integer>(count, initPos));
		}
		else {
			handleSetCount(count, initPos);
		}
	}
	public void handleSetCount(int count, int initPos) {
		if (_view != null) {
			_view.setCount(count, initPos);
		}
		else {
			// no view yet
			// store position for setting when view will be available
			Logger.dbg("PageScrollerProxy: setCount - initial count: " + count);
			_initCount = count;
			_initPosition = initPos;
		}
	}
	
	public void setPosition(int position) {
		if (!TiApplication.isUIThread()) {
			TiMessenger.sendBlockingMainMessage(_handler.obtainMessage(SET_POSITION), position);
		}
		else {
			handleSetPosition(position);
		}
	}
	public void handleSetPosition(int position) {
		if (_view != null) {
			_view.setPosition(position);
		}
		else {
			// no view yet
			// store position for setting when view will be available
			Logger.dbg("PageScrollerProxy: setPosition - initial position: " + position);
			// Only the position changes and a stored count stays, so setCount(5, 2) followed by
			// setPosition(3) before the view exists makes createView call setCount(5, 3).
			_initPosition = position;
		}
	}
	
	public int getPosition() {
		int position;
		if (!TiApplication.isUIThread()) {
			position = (Integer)TiMessenger.sendBlockingMainMessage(_handler.obtainMessage(GET_POSITION));
		}
		else {
			position = handleGetPosition();
		}
		return position;
	}
	/**
	 * Before the view exists this returns the stored initial position, which is -1 if none was
	 * set.
	 */
	public int handleGetPosition() {
		if (_view != null) {
			return _view.getPosition();
		}
		else {
			// no view yet
			// return initial position
			return _initPosition;
		}
	}
	
	public void setScrollDuration(Object duration) {
		if (!TiApplication.isUIThread()) {
			TiMessenger.sendBlockingMainMessage(_handler.obtainMessage(SET_SCROLL_DURATION), duration);
		}
		else {
			handleSetScrollDuration(duration);
		}
	}
	/**
	 * The duration arrives as an untyped script value; if TiConvert.toInt throws
	 * NumberFormatException, the value is logged and ignored, and any earlier duration stays.
	 */
	public void handleSetScrollDuration(Object duration) {
		int scrollDuration;
		try {
			scrollDuration = TiConvert.toInt(duration);
		}
		catch(NumberFormatException ex)
		{
			Logger.warn("PageScrollerProxy: setScrollDuration - argument must be an integer - "
					+ duration.getClass().getName());
			return;
		}
		
		if (_view != null) {
			_view.setScrollDuration(scrollDuration);
		}
		else {
			// no view yet
			// store scroll duration for setting when view will be available
			Logger.dbg("PageScrollerProxy: setScrollDuration - initial scroll duration: " + scrollDuration);
			// A negative value is stored here too, but createView only applies values that are
			// zero or above.
			_initScrollDuration = scrollDuration;
		}
	}
}
