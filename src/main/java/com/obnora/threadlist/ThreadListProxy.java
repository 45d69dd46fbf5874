/*
 * Bridges script calls to a ThreadList view inside a Titanium view proxy. A public method called
 * off the UI thread either packs its arguments into a blocking message for the main-looper
 * _handler or stays on the calling thread, depending on the method; the handler runs the same
 * handle steps and hands the answer back through an AsyncResult. Before the view exists, settings
 * and data are kept in fields: createView applies mode, selection flag, marker and default action,
 * while data, theme, strings and text size stay in fields read through their getters. Insert,
 * update and remove requests all become UpdateCommand lists via parseUpdateArguments, applied by
 * the view or, without one, to _initialData.
 */
package com.obnora.threadlist;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.HashMap;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.kroll.KrollFunction;
import org.appcelerator.kroll.common.AsyncResult;
import org.appcelerator.kroll.common.TiMessenger;
import org.appcelerator.titanium.TiApplication;
import org.appcelerator.titanium.proxy.TiViewProxy;
import org.appcelerator.titanium.view.TiUIView;

public class ThreadListProxy extends TiViewProxy {
	// Message commands
	private static final int MSG_SET_DATA = 9551;
	/**
	 * The codes only need to differ from one another; each selects one case in the _handler
	 * callback, and a code with no case falls to default so the message is reported unhandled.
	 */
	private static final int MSG_CLEAR = 9554;
	private static final int MSG_SCROLL_TO = 9555;
	private static final int MSG_VISIBLE_ITEMS = 9556;
	private static final int MSG_ITEM_RECT = 9557;
	private static final int MSG_CLOSE_OPEN_ITEMS = 9558;
	private static final int MSG_CLOSE_OPEN_ITEMS_EXCEPT = 9559;
	private static final int MSG_GET_DATA = 9561;
	private static final int MSG_GET_DATA_AT = 9562;
	private static final int MSG_DISMISS = 9563;
	private static final int MSG_SET_DEFAULT_ACTION = 9564;
	private static final int MSG_SET_SELECTION_MODE = 9566;
	private static final int MSG_HAS_OPEN_ITEMS = 9567;
	private static final int MSG_UPDATE_CMD = 9568;
	private static final int MSG_SWIPE_LOCK = 9569;
	private static final int MSG_SET_TEXT_SIZE = 9570;
	private static final int MSG_SET_THEME = 9571;
	
	/**
	 * Stays null until a setter runs; both setDefaultAction paths replace a null action with
	 * "archive", and createView forwards only a non-null value.
	 */
	private String _defaultAction = null;
	
	// if we receive setData before list is created, we store the data here
	private ArrayList<Object> _initialData = null;
	
	/**
	 * -1 means no mode was requested before the view existed; createView applies any other value
	 * once and then resets it to -1.
	 */
	private int _initialMode = -1;
	/**
	 * Applied by createView unconditionally, so true is the view's starting value unless
	 * setEnableSelection ran first.
	 */
	private boolean _initialEnableSelection = true;
	/**
	 * Negative means unset; createView forwards only values of 0 or more, and getMarker returns
	 * this field while there is no view.
	 */
	private int _initialMarker = -1;
	
	// theme saved when list not yet created
	private KrollDict _theme;
	// textSize saved when list not yet created
	private KrollDict _textSize;
	// strings saved when list not yet created
	private KrollDict _strings;
	
	/**
	 * Deferred mode, selection flag, marker and default action are pushed into the new view here;
	 * theme, strings, text size and data stay in their fields and are reached through getTheme,
	 * getStrings, getTextSizeSetting and getInitialData.
	 */
	@Override
	public TiUIView createView(Activity activity)
	{
		ThreadList view = new ThreadList(this, activity);
		view.getLayoutParams().autoFillsHeight = true;
		view.getLayoutParams().autoFillsWidth = true;
		if (_initialMode != -1) {
			view.setMode(_initialMode);
			// Reset so that the requested mode is applied to this creation only.
			_initialMode = -1;
		}
		view.setEnableSelection(_initialEnableSelection);
		if (_initialMarker >= 0) {
			view.setMarker(_initialMarker);
		}
		if (_defaultAction != null) {
			view.setDefaultAction(_defaultAction);
		}
		return view;
	}
	
	/**
	 * Hands the deferred data over and clears the field, so only the first call gets the list and
	 * later calls return null.
	 */
	public ArrayList<Object> getInitialData() {
		ArrayList<Object> data = _initialData;
		_initialData = null;
		return data;
	}
	
	/**
	 * Needs the view to exist; with view still null the cast yields null and the call throws a
	 * NullPointerException.
	 */
	public ThreadList.ThreadListImpl getListView() {
		return ((ThreadList)view).getListView();
	}
	
	/**
	 * Data and defaultAction go through their setters, so with no view yet they land in
	 * _initialData and _defaultAction; theme, strings and textSizeSetting are stored straight into
	 * fields.
	 */
	@Override
	public void handleCreationDict(KrollDict options) {
		super.handleCreationDict(options);
		
		// Builds only the debug line, e.g. "number of items: 3, defaultAction: archive" when both
		// keys are given.
		String info = "";
		if (options.containsKey("data")) {
			Object[] data = (Object[])options.get("data");
			info = "number of items: " + data.length;
			setData(data);
		}
		if (options.containsKey("defaultAction")) {
			String defaultAction = options.getString("defaultAction");
			if (info.length() > 0)
				info += ", ";
			info += "defaultAction: " + defaultAction;
			setDefaultAction(defaultAction);
		}
		
		Logger.dbg("ThreadListProxy created with " + info);

		if (options.containsKey("theme")) {
			_theme = options.getKrollDict("theme");
		}
		if (options.containsKey("strings")) {
			_strings = options.getKrollDict("strings");
		}
		if (options.containsKey("textSizeSetting")) {
			_textSize = options.getKrollDict("textSizeSetting");
		}
	}
	
	/**
	 * Before the view exists the dictionary is only stored; afterwards it goes to the view and
	 * _theme keeps its earlier value, so getTheme does not reflect later calls.
	 */
	public void setTheme(KrollDict dict) {
		if (view == null) {
			_theme = dict;
		} else {
			if (! TiApplication.isUIThread()) {
				// Blocks the calling thread until the main thread has run the MSG_SET_THEME case
				// of _handler.
				TiMessenger.sendBlockingMainMessage(_handler.obtainMessage(MSG_SET_THEME), dict);
			} else {
				((ThreadList)view).setTheme(dict);
			}
		}
	}
	
	public KrollDict getTheme() {
		return _theme;
	}
	
	/**
	 * Accepts a KrollDict as is or wraps a HashMap in a new KrollDict; any other type, null
	 * included, is logged and leaves _strings unchanged. The strings are stored only, never
	 * forwarded to a view.
	 */
	public void setLocaleStrings(Object v) {
		if (v instanceof KrollDict) {
			_strings = (KrollDict)v;
		} else if (v instanceof HashMap) {
			_strings = new KrollDict((HashMap)v);
		} else {
			 Logger.err("setLocaleStrings: illegal argument - " + (v == null ? "null" : v.getClass().getName()) );
		}
		
	}
	
	public KrollDict getStrings() {
		return _strings;
	}
	
	/**
	 * Same split as setTheme: stored before the view exists, otherwise sent to the view while
	 * _textSize keeps its earlier value.
	 */
	public void setTextSizeSetting(KrollDict dict) {
		if (view == null) {
			_textSize = dict;
		} else {
			if (! TiApplication.isUIThread()) {
				TiMessenger.sendBlockingMainMessage(_handler.obtainMessage(MSG_SET_TEXT_SIZE), dict);
			} else {
				((ThreadList)view).setTextSizeSetting(dict);
			}
		}
	}
	
	public KrollDict getTextSizeSetting() {
		return _textSize;
	}
	
	/**
	 * Off the UI thread the same handleGetDataAt runs inside _handler and its array comes back as
	 * the blocking call's result.
	 */
	public Object[] getDataAt(Object[] args) {
		if (! TiApplication.isUIThread()) {
			return (Object[]) TiMessenger.sendBlockingMainMessage(_handler.obtainMessage(MSG_GET_DATA_AT), args);
		} else {
			return handleGetDataAt(args);
		}
	}

	private Object[] handleGetDataAt(Object[] args) {
		ThreadList view = (ThreadList)this.view;
		// Without a view the answer is null before any argument is checked.
		if (view == null) {
			return null;
		}
		
		// args[0] must be exactly an Integer. The count is -1 when the second argument is
		// missing or not an Integer.
		if (args == null || args.length < 1) {
			Logger.warn("ThreadListProxy: getDataAt - arguments missing");
			return null;
		}
		if (args[0].getClass() != Integer.class) {
			Logger.warn("ThreadListProxy: getDataAt - argument 0 should be an integer - " + args[0].getClass());
			return null;
		}
		int count = args.length > 1 && args[1].getClass() == Integer.class ? (Integer) args[1] : -1;
		
		return view.getDataAt((Integer) args[0], count);
	}
	
	/**
	 * Returns null while no view exists; otherwise whatever the view's getData returns.
	 */
	public Object[] getData() {
		if (! TiApplication.isUIThread()) {
			return (Object[]) TiMessenger.sendBlockingMainMessage(_handler.obtainMessage(MSG_GET_DATA));
		} else {
			return handleGetData();
		}
	}
	
	private Object[] handleGetData() {
		Object[] data = null;
		
		ThreadList view = (ThreadList)this.view;
		if (view != null) {
			data = view.getData();
		}
		
		return data;
	}
	
	/**
	 * With no view an empty or null array returns here, so data already deferred in _initialData
	 * is kept rather than cleared.
	 */
	public void setData(Object[] data) {
		if (view == null && (data == null || data.length <= 0))
			return;
		if (! TiApplication.isUIThread()) {
			TiMessenger.sendBlockingMainMessage(_handler.obtainMessage(MSG_SET_DATA), data);
		} else {
			handleSetData(data);
		}
	}
	
	/**
	 * Empty input clears the view's data by passing null, or drops deferred data when there is no
	 * view.
	 */
	private void handleSetData(Object[] data) {
		if (data == null || data.length <= 0) {
			Logger.dbg("ThreadListProxy: setData - no arguments");
			if (view != null) {
				((ThreadList)this.view).setData(null);
			} else {
				_initialData = null;
			}
			return;
		}
		
		// A single nested array is unwrapped: {[a, b, c]} becomes {a, b, c}, so callers may pass
		// the items either spread or as one array.
		if (data.length == 1 && data[0].getClass().isArray()) {
			data = (Object[])data[0];
		}
		
		// Only the first element is type-checked, and only the exact classes KrollDict and HashMap
		// pass.
		if (data.length > 0 && data[0].getClass() != KrollDict.class && data[0].getClass() != HashMap.class) {
			Logger.warn("ThreadListProxy: setData - argument type mismatch - " + data[0].getClass());
			return;
		}
		
		if (view == null) {
			Logger.dbg("ThreadListProxy: setData - view not created yet - defer for later: " + data.length);
			// Copies into a fresh list, so each deferred setData replaces earlier deferred data
			// instead of appending to it.
			_initialData = new ArrayList<Object>(data.length);
			for (Object d : data) {
				_initialData.add(d);
			}
 		} else {
			ThreadList view = (ThreadList)this.view;
			Logger.dbg("ThreadListProxy: setData: " + data.length);
			view.setData(data);
		}
	}
	
	/**
	 * Each of these three wrappers carries one command made of the call's own arguments: remove(3)
	 * arrives as {3} and becomes {{ {3} }, null, null}, yielding one REMOVE at position 3; insert
	 * and update take a position plus an items array the same way.
	 */
	public void remove(Object[] data) {
		updateCommands(new Object[] { new Object[] { data }, null, null });
	}
	
	public void update(Object[] data) {
		updateCommands(new Object[] { null, null, new Object[] { data } });
	}
	
	public void insert(Object[] data) {
		updateCommands(new Object[] { null, new Object[] { data }, null });
	}
	
	/**
	 * Expects three slots in the order removes, inserts, updates; each slot is null or an array of
	 * commands shaped [pos] or [pos, items].
	 */
	public void updateCommands(Object[] args) {
		if (! TiApplication.isUIThread()) {
			TiMessenger.sendBlockingMainMessage(_handler.obtainMessage(MSG_UPDATE_CMD), args);
		} else {
			handleUpdateCommands(args);
		}
	}
	
	private void handleUpdateCommands(Object[] args) {
		// Unwraps the case where all three slots arrive packed in one array argument.
		if (args != null && args.length == 1 && args[0].getClass().isArray())
			args = (Object[])args[0];
		if (args == null || args.length < 3) {
			Logger.err("ThreadListProxy: updateCommands - arguments missing, should be [remove],[insert],[update]");
			return;
		}
		
		ArrayList<UpdateCommand> list = new ArrayList<UpdateCommand>(64);
		
		// Commands are appended as all removes, then all inserts, then all updates, and the
		// fallback loop below applies them in that list order.
		parseUpdateArguments(list, UpdateCommand.REMOVE, args[0]);
		parseUpdateArguments(list, UpdateCommand.INSERT, args[1]);
		parseUpdateArguments(list, UpdateCommand.UPDATE, args[2]);
		
		ThreadList view = (ThreadList)this.view;
		if (view != null) {
			// No callbacks are passed here; only handleRemoveWithAnimation supplies one.
			view.updateCommands(list, null);
		} else {
			/*
			 * apply commands to _initialData
			 */
			for (UpdateCommand cmd : list) {
				switch (cmd.op) {
				// Each position is read against the list as already changed by earlier commands:
				// removing 1 then 2 from [a, b, c, d] gives [a, c, d] and then [a, c].
				// Out-of-range positions are skipped silently.
				case UpdateCommand.REMOVE:
					if (_initialData != null && 
						cmd.pos >= 0 && cmd.pos < _initialData.size()) {
						_initialData.remove(cmd.pos);
					}
					break;
				// Overwrites from pos onward and appends what runs past the end: updating [a, b]
				// at 1 with [x, y, z] gives [a, x, y, z].
				case UpdateCommand.UPDATE:
					if (_initialData != null) {
						for (int i = 0, n = cmd.data.length; i < n; i++) {
							if (cmd.pos + i < _initialData.size()) {
								_initialData.set(cmd.pos + i, cmd.data[i]);
							} else {
								_initialData.add(cmd.data[i]);
							}
						}
					} else {
						Logger.err("ThreadListProxy: updateCommands - update before list created and before initial data set - " + cmd.pos);
					}
					break;
				// Inserts in order inside the list and appends past its end: inserting [x, y] at 1
				// into [a, b] gives [a, x, y, b].
				case UpdateCommand.INSERT:
					if (_initialData != null) {
						for (int i = 0, n = cmd.data.length; i < n; i++) {
							if (cmd.pos + i < _initialData.size()) {
								_initialData.add(cmd.pos + i, cmd.data[i]);
							} else {
								_initialData.add(cmd.data[i]);
							}
						}
						// The break sits inside the if, so the code below runs only when no
						// deferred list exists yet.
						break;
					}
					// Without deferred data only an insert at position 0 can start the list; it
					// then holds exactly that command's items.
					if (cmd.pos == 0) {
						_initialData = new ArrayList<Object>(cmd.data.length);
						for (Object d : cmd.data) {
							_initialData.add(d);
						}
					} else {
						Logger.err("ThreadListProxy: updateCommands - insert before list created to position > 0 - " + cmd.pos);
					}
					break;
				}
			}
		}
	}

	/**
	 * Invalid entries are logged and skipped one by one, so the rest of the slot still becomes
	 * commands; a null slot adds nothing.
	 */
	private void parseUpdateArguments(ArrayList<UpdateCommand> list, int op, Object arg) {
		if (arg == null)
			return;
		
		if (! arg.getClass().isArray()) {
			Logger.err("ThreadListProxy: parseUpdateArguments - argument should be an array - " + arg.getClass());
			return;
		}
		
		Object[] data = (Object[])arg;
		
		for (Object d : data) {
			if (d == null || ! d.getClass().isArray()) {
				Logger.err("ThreadListProxy: parseUpdateArguments - all operation arguments should be arrays: " + (d == null ? null : d.getClass()));
				continue;
			}
			
			Object[] arg2 = (Object[])d;
			
			if (arg2.length < 1) {
				Logger.err("ThreadListProxy: parseUpdateArguments - expecting 2 arguments: " + arg2.length);
				continue;
			}
			
			// The position must be exactly an Integer; other numeric classes are rejected.
			if (arg2[0] == null || arg2[0].getClass() != Integer.class) {
				Logger.err("ThreadListProxy: parseUpdateArguments - argument 0 should be int - " + (arg2[0] == null ? null : arg2[0].getClass()));
				continue;
			}
			
			// Only arg2[0] is read for a remove; any further elements are ignored.
			if (op == UpdateCommand.REMOVE) { // remove has only one argument
				Logger.DbgUpdateAnimation("PROXY: anim - updateCommands - remove: " + (Integer)arg2[0]);
				list.add(new UpdateCommand(op, (Integer)arg2[0], null));
			} else {
				// Insert and update need an array of items at index 1, which becomes the command's
				// data.
				if (arg2.length < 2 || arg2[1] == null || ! arg2[1].getClass().isArray()) {
					Logger.err("ThreadListProxy: parseUpdateArguments - argument 1 must be an array");
					continue;
				}
				Logger.DbgUpdateAnimation("PROXY: anim - updateCommands - " + (op == UpdateCommand.INSERT ? "insert" : "update") + ": " + (Integer)arg2[0]);
				list.add(new UpdateCommand(op, (Integer)arg2[0], (Object[])arg2[1]));
			}
		}
	}
	
	/**
	 * Without a view nothing happens; deferred _initialData is not touched.
	 */
	public void clear() {
		if (! TiApplication.isUIThread()) {
			TiMessenger.sendBlockingMainMessage(_handler.obtainMessage(MSG_CLEAR));
		} else {
			if (view != null) {
				ThreadList view = (ThreadList)this.view;
				view.clear();
			}
		}
	}
	
	public void setDefaultAction(String action) {
		if (view == null) {
			// Null becomes "archive" here and in handleSetDefaultAction, so the stored action is
			// never null once a setter has run.
			_defaultAction = action != null ? action : "archive";
		} else {
			if (! TiApplication.isUIThread()) {
				TiMessenger.sendBlockingMainMessage(_handler.obtainMessage(MSG_SET_DEFAULT_ACTION), action);
			} else {
				handleSetDefaultAction(action);
			}
		}
	}
	
	private void handleSetDefaultAction(String action) {
		_defaultAction = action != null ? action : "archive";
		if (view != null) {
			ThreadList view = (ThreadList)this.view;
			view.setDefaultAction(_defaultAction);
		}
	}
	
	public void scrollToPosition(int position, int top) {
		if (! TiApplication.isUIThread()) {
			// Position and top travel in arg1 and arg2. The AsyncResult still occupies obj,
			// so handleMessage does not return early.
			TiMessenger.sendBlockingMainMessage(_handler.obtainMessage(MSG_SCROLL_TO, position, top));
		} else {
			// Without a view the scroll is dropped, not deferred.
			if (view != null) {
				ThreadList view = (ThreadList)this.view;
				view.scrollToPosition(position, top);
			}
		}
	}
	
	/**
	 * Scrolls to position 0 with the given top offset.
	 */
	public void scrollToTop(int top) {
		scrollToPosition(0, top);
	}
	
	/**
	 * Returns null before the view exists; off the UI thread the rectangle comes back from the
	 * MSG_ITEM_RECT case.
	 */
	public KrollDict itemRect(int pos) {
		Logger.dbg("ThreadListProxy: itemRect at: " +  pos);
		if (view == null) {
			return null;
		}
		ThreadList view = (ThreadList)this.view;
		if (! TiApplication.isUIThread()) {
			return (KrollDict)TiMessenger.sendBlockingMainMessage(_handler.obtainMessage(MSG_ITEM_RECT), pos);
		} else {
			return view.getItemRect(pos);
		}
	}
	
	public Object[] visibleItems() {
		Logger.dbg("ThreadListProxy: visibleItems");
		if (view == null) {
			return null;
		}
		ThreadList view = (ThreadList)this.view;
		if (! TiApplication.isUIThread()) {
			return (Object[])TiMessenger.sendBlockingMainMessage(_handler.obtainMessage(MSG_VISIBLE_ITEMS));
		} else {
			return view.getVisibleItems();
		}
	}
	
	/**
	 * The flag is boxed as the message argument and unboxed back to a boolean in the handler.
	 */
	public void closeOpenedItems(boolean animated) {
		Logger.dbg("ThreadListProxy: closeOpenedItems");
		if (! TiApplication.isUIThread()) {
			TiMessenger.sendBlockingMainMessage(_handler.obtainMessage(MSG_CLOSE_OPEN_ITEMS), animated);
		} else {
			if (view != null) {
				ThreadList view = (ThreadList)this.view;
				view.closeOpenedItems(animated);
			}
		}
	}

	public void closeOpenedItemsExcept(int except, boolean animated) {
		Logger.dbg("ThreadListProxy: closeOpenedItemsExcept except: " +  except);
		if (view == null) {
			return;
		}
		ThreadList view = (ThreadList)this.view;
		if (! TiApplication.isUIThread()) {
			// Packed as {except, animated}; the MSG_CLOSE_OPEN_ITEMS_EXCEPT case unpacks them by
			// index and casts to Integer and Boolean.
			Object[] args = new Object[] { except, animated };
			TiMessenger.sendBlockingMainMessage(_handler.obtainMessage(MSG_CLOSE_OPEN_ITEMS_EXCEPT), args);
		} else {
			view.closeOpenedItemsExcept(except, animated);
		}
	}
	
	/**
	 * False before the view exists; otherwise the handler's Boolean result is unboxed.
	 */
	public boolean hasOpenedItems(boolean animated) {
		if (view == null) {
			return false;
		}
		ThreadList view = (ThreadList)this.view;
		
		if (! TiApplication.isUIThread()) {
			return (Boolean) TiMessenger.sendBlockingMainMessage(_handler.obtainMessage(MSG_HAS_OPEN_ITEMS), animated);
		} else {
			return view.hasOpenedItems(animated);
		}
	}
	
	/**
	 * Without a view the lock request is dropped, not deferred.
	 */
	public void setSwipeLock(boolean value) {
		if (view == null) {
			return;
		}
		ThreadList view = (ThreadList)this.view;
		
		if (! TiApplication.isUIThread()) {
			TiMessenger.sendBlockingMainMessage(_handler.obtainMessage(MSG_SWIPE_LOCK), value);
		} else {
			view.setSwipeLock(value);
		}
	}
	
	/**
	 * Unlike the setter, reads the view on the calling thread with no hop to the main thread.
	 */
	public boolean getSwipeLock() {
		if (view == null) {
			return false;
		}
		ThreadList view = (ThreadList)this.view;
		
		return view.getSwipeLock();
	}

	/**
	 * Expects exactly two arguments: the indices to remove and a callback.
	 */
	public void removeWithAnimation(Object[] args) {
		Logger.dbg("ThreadListProxy: removeWithAnimation");
		if (! TiApplication.isUIThread()) {
			TiMessenger.sendBlockingMainMessage(_handler.obtainMessage(MSG_DISMISS), args);
		} else {
			handleRemoveWithAnimation(args);
		}
	}
	
	/**
	 * Turns the indices into the nested shape parseUpdateArguments takes: args {[2, 5], fn}
	 * becomes {{2}, {5}}, giving REMOVE at 2 and REMOVE at 5. Only the first element of an indices
	 * array is type-checked.
	 */
	private void handleRemoveWithAnimation(Object[] args) {
		if (args == null || args.length != 2) {
			Logger.err("ThreadListProxy: removeWithAnimation - must be called with 2 arguments: " + (args == null ? 0 : args.length));
			return;
		}
		
		Object[] parsedArgs = null;
		if (args[0].getClass() == Integer.class) {
			parsedArgs = new Object[] { new Object[] { (Integer)args[0] } };
		} else if (args[0].getClass().isArray()) {
			Object[] argsOne = (Object[])args[0];
			int n = argsOne.length;
			if (n == 0) {
				Logger.err("ThreadListProxy: removeWithAnimation - empty indices array");
			} else if (argsOne[0].getClass() != Integer.class) {
				Logger.err("ThreadListProxy: removeWithAnimation - indices array must contain integers: " + argsOne[0].getClass().getName());
			} else {
				parsedArgs = new Object[n];
				for (int i = 0; i < n; i++)
					parsedArgs[i] = new Object[] { (Integer)argsOne[i] };
			}
		}
		else
			Logger.err("ThreadListProxy: removeWithAnimation - first argument must be an integer or an array of integers: " + args[0].getClass().getName());
		
		
		KrollFunction callback = null;
		try {
			// A non-function second argument throws ClassCastException, caught here, leaving
			// callback null.
			callback = (KrollFunction)args[1];
		} catch (Throwable t) {
			Logger.err("ThreadListProxy: removeWithAnimation - second argument must be a callback: " + args[1].getClass().getName() + " - " + t.getMessage());
		}
		
		// Both parts must have parsed; otherwise nothing is removed and the callback is never
		// called.
		if (parsedArgs != null && callback != null) {
			ArrayList<UpdateCommand> list = new ArrayList<UpdateCommand>(parsedArgs.length);
			parseUpdateArguments(list, UpdateCommand.REMOVE, parsedArgs);
			ThreadList view = (ThreadList)this.view;
			if (view != null) {
				ArrayList<KrollFunction> callbacks = new ArrayList<KrollFunction>(1);
				callbacks.add(callback);
				view.updateCommands(list, callbacks);
			} else {
				/*
				 * apply commands to _initialData
				 */
				for (UpdateCommand cmd : list) {
					if (_initialData != null && 
						cmd.pos >= 0 && cmd.pos < _initialData.size()) {
						_initialData.remove(cmd.pos);
					}
				}
				if (callback != null) {
					KrollDict d = new KrollDict();
					callback.call(getKrollObject(), d);
				}
			}
		}
	}
	
	/**
	 * Enter or exit selection mode.
	 */
	public void setSelectionMode(boolean value) {
		if (! TiApplication.isUIThread()) {
			TiMessenger.sendBlockingMainMessage(_handler.obtainMessage(MSG_SET_SELECTION_MODE), value);
		} else {
			handleSetSelectionMode(value);
		}
	}
	
	/**
	 * Without a view the request is dropped, not deferred.
	 */
	private void handleSetSelectionMode(boolean value) {
		Logger.dbg("ThreadListProxy: setSelectionMode: " + (value ? "on" : "off"));
		if (view == null) {
			return;
		}
		ThreadList view = (ThreadList)this.view;
		view.setSelectionMode(value);
	}
	
	/**
	 * Reads on the calling thread and returns false before the view exists.
	 */
	public boolean getSelectionMode() {
		if (view == null) {
			return false;
		}
		ThreadList view = (ThreadList)this.view;
		boolean mode = view.getSelectionMode();
		Logger.dbg("ThreadListProxy: getSelectionMode: " + (mode ? "on" : "off"));
		return mode;
	}
	
	/**
	 * No thread hop: the view is called on whichever thread invokes this, and before the view
	 * exists the value waits in _initialMode.
	 */
	public void setMode(int value) {
		Logger.dbg("ThreadListProxy: setMode: " + value);
		if (view == null) {
			_initialMode = value;
		} else {
			ThreadList view = (ThreadList)this.view;
			view.setMode(value);
		}
	}
	
	/**
	 * Returns 1 before the view exists, whatever _initialMode holds.
	 */
	public int getMode() {
		if (view == null) {
			return 1;
		}
		ThreadList view = (ThreadList)this.view;
		int mode = view.getMode();
		Logger.dbg("ThreadListProxy: getMode: " + mode);
		return mode;
	}

	/**
	 * Deferred in _initialEnableSelection until createView; otherwise set on the view from the
	 * calling thread.
	 */
	public void setEnableSelection(boolean value) {
		Logger.dbg("ThreadListProxy: setEnableSelection: " + value);
		if (view == null) {
			_initialEnableSelection = value;
		} else {
			ThreadList view = (ThreadList)this.view;
			view.setEnableSelection(value);
		}
	}
	
	/**
	 * Returns true without a view, which is the field's starting value but not the field itself.
	 */
	public boolean getEnableSelection() {
		if (view == null) {
			return true;
		}
		ThreadList view = (ThreadList)this.view;
		boolean ret = view.getEnableSelection();
		Logger.dbg("ThreadListProxy: getEnableSelection: " + ret);
		return ret;
	}
	
	/**
	 * Reports true until the view exists; afterwards the view's answer is returned.
	 */
	@Override
	public boolean getBeforeLayout() {
		if (view == null) {
			return true;
		}
		ThreadList view = (ThreadList)this.view;
		boolean ret = view.getBeforeLayout();
		Logger.dbg("ThreadListProxy: getBeforeLayout: " + ret);
		return ret;
	}
	
	/**
	 * Deferred in _initialMarker until createView, which forwards it only when it is 0 or more.
	 */
	public void setMarker(int pos) {
		Logger.dbg("ThreadListProxy: setMarker: " + pos);
		if (view == null) {
			_initialMarker = pos;
		} else {
			ThreadList view = (ThreadList)this.view;
			view.setMarker(pos);
		}
	}
	
	/**
	 * Before the view exists this returns the deferred marker, -1 when none was set.
	 */
	public int getMarker() {
		if (view == null) {
			return _initialMarker;
		}
		ThreadList view = (ThreadList)this.view;
		int ret = view.getMarker();
		Logger.dbg("ThreadListProxy: getMarker: " + ret);
		return ret;
	}
	
	/**
	 * Runs on the main looper; every message is expected to carry in obj the AsyncResult attached
	 * by sendBlockingMainMessage, and the sending thread waits until setResult is called on it.
	 */
	private final Handler _handler = new Handler(TiMessenger.getMainMessenger().getLooper(), new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			ThreadList view = (ThreadList) ThreadListProxy.this.view;
			AsyncResult result = (AsyncResult)msg.obj;
			// A message without an AsyncResult is logged and consumed without any result being
			// set.
			if (result == null) {
				Logger.err("ThreadListProxy: handleMessage - null argument, action=" + msg.what);
				 return true;
			}
			
			boolean  handled = true;
			
			switch (msg.what) {
			case MSG_SET_DATA:
				try {
					// Only IllegalStateException is caught and handed back as the result; other
					// exceptions leave the case without setting a result.
					handleSetData( (Object[])result.getArg());
					result.setResult(null);
				} catch (IllegalStateException e) {
					result.setResult(e);
				}
				break;
			case MSG_CLEAR:
				try {
					if (view != null) {
						view.clear();
					}
					result.setResult(null);
				} catch (IllegalStateException e) {
					result.setResult(e);
				}
				break;

			case MSG_SCROLL_TO:
				try {
					if (view != null) {
						view.scrollToPosition(msg.arg1, msg.arg2);
					}
					result.setResult(null);
				} catch (IllegalStateException e) {
					result.setResult(e);
				}
				break;
				
			case MSG_ITEM_RECT:
					try {
						// The position arrives boxed; the rectangle is null when no view exists.
						int position = (Integer) result.getArg();
						result.setResult(view != null ? view.getItemRect(position) : null);
					} catch (IllegalStateException e) {
						result.setResult(e);
					}
					break;
				
			case MSG_VISIBLE_ITEMS:
				try {
					result.setResult(view != null ? view.getVisibleItems() : null);
				} catch (IllegalStateException e) {
					result.setResult(e);
				}
				break;

			case MSG_CLOSE_OPEN_ITEMS:
				try {
					boolean animated = (Boolean) result.getArg();
					if (view != null) {
						view.closeOpenedItems(animated);
					}
					result.setResult(null);
				} catch (IllegalStateException e) {
					result.setResult(e);
				}
				break;
			case MSG_CLOSE_OPEN_ITEMS_EXCEPT:
				try {
					Object[] args = (Object[])result.getArg();
					int except = (Integer)args[0];
					boolean animated = (Boolean)args[1];
					
					Logger.dbg("ThreadListProxy: closeOpenedItemsExcept(" + except + ")");
					if (view != null) {
						view.closeOpenedItemsExcept(except, animated);
					}
					result.setResult(null);
				} catch (IllegalStateException e) {
					result.setResult(e);
				}
				break;
			case MSG_HAS_OPEN_ITEMS:
				try {
					// Short-circuits to false when no view exists, so the Boolean argument is then
					// not read.
					boolean status = view != null && view.hasOpenedItems((Boolean)result.getArg());
					result.setResult(status);
				} catch (IllegalStateException e) {
					result.setResult(e);
				}
				break;
			case MSG_GET_DATA:
				try {
					result.setResult(handleGetData());
				} catch (IllegalStateException e) {
					result.setResult(e);
				}
				break;
			case MSG_GET_DATA_AT:
				try {
					// Uses the same argument checks as the UI-thread path, so a null result can
					// mean missing view or bad arguments.
					result.setResult(handleGetDataAt((Object[])result.getArg()));
				} catch (IllegalStateException e) {
					result.setResult(e);
				}
				break;
			case MSG_DISMISS:
				try {
					handleRemoveWithAnimation((Object[])result.getArg());
					result.setResult(null);
				} catch (IllegalStateException e) {
					result.setResult(e);
				}
				break;
			case MSG_SET_DEFAULT_ACTION:
				try {
					String action = (String)result.getArg();
					handleSetDefaultAction(action);
					result.setResult(null);
				} catch (IllegalStateException e) {
					result.setResult(e);
				}
				break;
			case MSG_SET_SELECTION_MODE:
				try {
					handleSetSelectionMode((Boolean) result.getArg());
					result.setResult(null);
				} catch (IllegalStateException e) {
					result.setResult(e);
				}
				break;
			case MSG_UPDATE_CMD:
				try {
					handleUpdateCommands((Object[]) result.getArg());
					result.setResult(null);
				} catch (IllegalStateException e) {
					result.setResult(e);
				}
				break;
			case MSG_SWIPE_LOCK:
				try {
					if (view != null) {
						view.setSwipeLock((Boolean) result.getArg());
					}
					result.setResult(null);
				} catch (IllegalStateException e) {
					result.setResult(e);
				}
				break;
				
			case MSG_SET_TEXT_SIZE:
				try {
					if (view != null) {
						view.setTextSizeSetting((KrollDict)result.getArg());
					}
					result.setResult(null);
				} catch (IllegalStateException e) {
					result.setResult(e);
				}
				break;
				
			case MSG_SET_THEME:
				try {
					if (view != null) {
						view.setTheme((KrollDict)result.getArg());
					}
					result.setResult(null);
				} catch (IllegalStateException e) {
					result.setResult(e);
				}
				break;
			default:
				// Returning false lets Android pass the message on to the Handler's own
				// handleMessage.
				handled = false;
			}
			return handled;
		}
	});
}
