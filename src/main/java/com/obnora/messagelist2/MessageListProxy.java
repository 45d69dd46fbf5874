/*
 * Bridges script calls to a MessageList view on Android, keeping every change to the view on the
 * UI thread and holding state for a view that does not exist yet. Calls from other threads are
 * wrapped in a blocking main-thread message, which _handler unpacks into the matching handle
 * method. Its result, or a caught IllegalStateException, goes back to the waiting caller. Row
 * edits (remove, removeRows, insert, update) are not applied at once: they wait in _commandQueue
 * until refreshView or showBrowser drains it on the UI thread. Before the view is created, data,
 * theme, strings, text size, scroll target and a showBrowser request are kept in fields, and row
 * edits are applied to the _initialData list instead.
 */
package com.obnora.messagelist2;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.kroll.common.AsyncResult;
import org.appcelerator.kroll.common.TiMessenger;
import org.appcelerator.titanium.TiApplication;
import org.appcelerator.titanium.proxy.TiViewProxy;
import org.appcelerator.titanium.util.TiConvert;
import org.appcelerator.titanium.view.TiUIView;

/**
 * Proxy whose view field holds the MessageList once createView has run; many methods test that
 * field for null and fall back to stored state.
 */
public class MessageListProxy extends TiViewProxy 
{
	/**
	 * Position that scrollToBottom passes through scrollListView in place of a real row index; it
	 * is public so other code can compare against it.
	 */
	public static final int SCROLL_TO_BOTTOM = 999999999;
	/**
	 * Codes for Message.what; each must be distinct. The remove, remove-rows, insert and update
	 * codes are never sent to _handler here; they only tag Cmd entries for runCommandQueue.
	 */
	private   static final int MSG_SET_DATA = 9651;
	private   static final int MSG_REMOVE_ROWS = 9653;
	private   static final int MSG_INSERT = 9654;
	private   static final int MSG_UPDATE = 9655;
	private   static final int MSG_REMOVE = 9652;
	private   static final int MSG_CLEAR = 9656;
	private   static final int MSG_SET_THEME = 9657;
	private   static final int MSG_SET_HEADER = 9658;
	private   static final int MSG_ITEM_RECT = 9659;
	private   static final int MSG_SHOW_BROWSER = 9660;
	private   static final int MSG_TYPING = 9661;
	private   static final int MSG_REFRESH_VIEW = 9662;
	private   static final int MSG_SET_TEXT_SIZE = 9663;
	private   static final int MSG_GET_DATA = 9664;
	private   static final int MSG_GET_DATA_AT = 9665;
	private   static final int MSG_GET_CONTENT_OF = 9666;
	private   static final int MSG_SET_CONTENT_OF = 9667;
	/**
	 * Theme kept for getTheme; handleCreationDict sets it, and so does setTheme while the view is
	 * still null.
	 */
	private KrollDict _theme;
	private KrollDict _strings;
	private KrollDict _textSize;
	/**
	 * Rows held while no view exists; queued edits change this list in place, and getInitialData
	 * hands it out once and then clears it.
	 */
	List<Object>      _initialData = null;
	/**
	 * Scroll request held by scrollListView while the view is null; -1 means nothing pending, and
	 * the duration stays -1 unless one was given.
	 */
	public int        _initialScrollPosition = -1;
	public int        _initialScrollOffset   = -1;
	public int        _initialScrollDuration = -1;
	/**
	 * Arguments of the most recent showBrowser call made before the view existed; a later deferred
	 * call replaces an earlier one.
	 */
	private Object[]  _initialShowBrowser = null;
	/**
	 * Bubble width in dp; 0 means unset, since handleCreationDict and setBubbleWidth store only
	 * values above zero.
	 */
	public int        _bubbleWidth = 0;
	/**
	 * Set when a refresh is asked for while the list is animating; the completion callback of the
	 * running refresh clears it and refreshes again.
	 */
	public boolean    _pendingRefresh = false;

	/**
	 * One deferred row edit: pos and count are used only by the remove command, args by the other
	 * three.
	 */
	static class Cmd {
		public int      cmd;
		public Object[] args;
		public int      pos;
		public int      count;
	}
	/**
	 * Filled from any thread and drained on the UI thread, so every access locks on the list
	 * itself.
	 */
	final List<Cmd> _commandQueue = new ArrayList<Cmd>();
	
    /**
     * Runs on the main looper; every handled case returns true after setting a result, because the
     * caller of sendBlockingMainMessage waits for that result.
     */
    private final Handler _handler = new Handler(TiMessenger.getMainMessenger().getLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Read when the message runs rather than when it was sent, so it can still be null.
            MessageList   messageList = (MessageList) view;
            AsyncResult   result      = (AsyncResult) msg.obj;
            // Without an AsyncResult there is nothing to unpack and no result to set, so the
            // message is just logged and consumed.
            if (result == null) {
                Logger.err("MessageListProxy: handleMessage - null argument, action=" + msg.what);
            	return true;
            }
            Object        arg         = result.getArg();
            
            switch (msg.what) {
            case MSG_ITEM_RECT:
                try {
                	// The index arrives boxed, since getItemRect passed an int to
                	// sendBlockingMainMessage.
                	int idx = (Integer)arg;
                	Logger.trace("MessageListProxy: getItemRect("+idx+")");
    				KrollDict rect = messageList == null ? null : messageList.getItemRect(idx);
    				result.setResult(rect);
                } catch (IllegalStateException e) {
                    result.setResult(e);
                }
                return true;

            case MSG_SHOW_BROWSER:
                try {
                    handleShowBrowser((Object[]) arg);
                    result.setResult(null);
                } catch (IllegalStateException e) {
                    result.setResult(e);
                }
                return true;

            case MSG_TYPING:
                try {
                	handleSetTyping(arg);
                    result.setResult(null);
                } catch (IllegalStateException e) {
                    result.setResult(e);
                }
                return true;

            case MSG_REFRESH_VIEW:
                try {
                	// keepPos was autoboxed by refreshView, so it comes back as a Boolean.
                	handleRefreshView((Boolean)arg);
                    result.setResult(null);
                } catch (IllegalStateException e) {
                    result.setResult(e);
                }
                return true;

            case MSG_SET_TEXT_SIZE:
                try {
                	messageList.setTextSizeSetting((KrollDict)result.getArg());
                    result.setResult(null);
                	
                } catch (IllegalStateException e) {
                    result.setResult(e);
                }
                return true;
                
            case MSG_SET_DATA:
                try {
                	handleSetData((Object[])arg);
                    result.setResult(null);
                } catch (IllegalStateException e) {
                    result.setResult(e);
                }
                return true;

            case MSG_CLEAR:
                try {
                	handleClear();
                    result.setResult(null);
                } catch (IllegalStateException e) {
                    result.setResult(e);
                }
                return true;

            case MSG_SET_THEME:
            	try {
                	KrollDict theme = (KrollDict)result.getArg();
            		messageList.setTheme(theme);
            		result.setResult(null);
            	} catch(IllegalStateException e) {
            		result.setResult(e);
            	}
            	return true;
            	
            case MSG_SET_HEADER:
                try {
                	handleSetHeader((Object[]) arg);
                	result.setResult(null);
                } catch (IllegalStateException e) {
                    result.setResult(e);
                }
            	return true;

            case MSG_GET_DATA:
                try {
					// The returned array becomes the return value of sendBlockingMainMessage in
					// getData.
					result.setResult(handleGetData());
                } catch (IllegalStateException e) {
                    result.setResult(e);
                }
            	return true;

            case MSG_GET_DATA_AT:
                try {
					result.setResult(handleGetDataAt((Object[])arg));
                } catch (IllegalStateException e) {
                    result.setResult(e);
                }
            	return true;
            	
            case MSG_GET_CONTENT_OF:
                try {
					result.setResult(handleGetContentOffset());
                } catch (IllegalStateException e) {
                    result.setResult(e);
                }
            	return true;

            case MSG_SET_CONTENT_OF:
                try {
					handleSetContentOffset(arg);
                	result.setResult(null);
                } catch (IllegalStateException e) {
                    result.setResult(e);
                }
            	return true;
            }
            // Codes not listed above are left unhandled for the Handler.
            return false;
        }
    });

    @Override
    public TiUIView createView(Activity activity) 
    {
        MessageList messageList = new MessageList(this, activity);
        // Let the list fill its parent in both directions.
        messageList.getLayoutParams().autoFillsHeight = true;
        messageList.getLayoutParams().autoFillsWidth = true;
        // Replays a showBrowser call that arrived before the view existed, once the view is set.
        if (_initialShowBrowser != null) {
            // Posted, not run inline, because handleShowBrowser would store the arguments again
            // while view is still null inside createView.
            TiMessenger.postOnMain(new Runnable() {
                @Override
                public void run() {
                    // Checked again because other code may have taken the deferred call between
                    // posting and running.
                    if (_initialShowBrowser != null) {
                        Object[] deferred = _initialShowBrowser;
                        // Cleared before the replay so that a replay that defers again stores a
                        // fresh value rather than losing it.
                        _initialShowBrowser = null;
                        handleShowBrowser(deferred);
                    }
                }
            });
        }
        return messageList;
    }
    
    /**
     * One-shot hand-off: returns a copy of the held rows and clears the field, so a second call
     * returns null.
     */
    public Object[] getInitialData() {
    	Object[] data = null;
    	if (_initialData != null) {
        	data = _initialData.toArray();
    		_initialData = null;
    	}
    	return data;
    }
    
    @Override
    public void handleCreationDict(KrollDict options) 
    {
    	// The superclass handles the common options first; the keys below are then read from the
    	// same dict.
    	super.handleCreationDict(options);
        if (options.containsKey("data")) {
        	// Goes through setData, so with no view yet handleSetData validates the rows and
        	// stores them in _initialData.
        	Object[] data = (Object[])options.get("data");
        	Logger.trace("MessageListView created with number of items: "+data.length);
        	setData(data);
        }
        if (options.containsKey("theme")) {
        	_theme = options.getKrollDict("theme");
        }
        if (options.containsKey("strings")) {
        	_strings = options.getKrollDict("strings");
        }
        if (options.containsKey("textSizeSetting")) {
        	_textSize = options.getKrollDict("textSizeSetting");
        	// A null setting is logged but still stored.
        	if (_textSize == null) {
                Logger.err("MessageListProxy: handleCreationDict - textSizeSetting is null");
        	}
        }
        if (options.containsKey("bubbleWidth")) {
        	// Zero or negative widths are ignored and _bubbleWidth keeps its value.
        	int w = options.getInt("bubbleWidth");
        	if (w > 0) {
            	_bubbleWidth = w;
        	}
        }
        
        // Replays a showBrowser that came in before creation; with the view still null it is
        // stored again and createView picks it up later.
        if (_initialShowBrowser != null) {
        	Logger.trace("MessageListProxy: handleCreationDict - handle deferred showBrowser");
        	Object[] deferred = _initialShowBrowser;
        	_initialShowBrowser = null;
        	showBrowser(deferred);
        }
    }

    /**
     * Without a view the theme is only stored; otherwise it goes to the view, off-thread callers
     * blocking until MSG_SET_THEME has run.
     */
    public void setTheme(KrollDict theme) {
    	if (view == null) {
    		_theme = theme;
    		return;
    	}
        if (!TiApplication.isUIThread()) {
            TiMessenger.sendBlockingMainMessage(_handler.obtainMessage(MSG_SET_THEME), theme);
        	
        } else {
        	((MessageList)view).setTheme(theme);
        }
    }
    
    public KrollDict getTheme() {
    	return _theme;
    }

    public KrollDict getStrings() {
    	return _strings;
    }

    /**
     * Accepts a KrollDict as is or wraps a plain HashMap; the KrollDict test comes first because
     * KrollDict is itself a HashMap. Any other value is logged and the old strings are kept.
     */
    public void setLocaleStrings(Object strings) {
    	if (strings instanceof KrollDict) {
    		_strings = (KrollDict) strings;
    	} else if (strings instanceof HashMap) {
    		_strings = new KrollDict((HashMap)strings);
    	} else {
            Logger.err("setLocaleStrings: illegal argument - " + (strings == null ? "null" : strings.getClass().getName()));
    	}
    }

    /**
     * A null setting is logged but still stored or sent on.
     */
    public void setTextSizeSetting(KrollDict textSizeSetting) {
    	if (textSizeSetting == null) {
            Logger.err("MessageListProxy: handleCreationDict - textSizeSetting is null");
    	}
    	if (view == null) {
    		_textSize = textSizeSetting;
    		return;
    	}
        if (!TiApplication.isUIThread()) {
            TiMessenger.sendBlockingMainMessage(_handler.obtainMessage(MSG_SET_TEXT_SIZE), textSizeSetting);
        	
        } else {
        	((MessageList)view).setTextSizeSetting(textSizeSetting);
        }
    }
    
    public KrollDict getTextSizeSetting() {
    	return _textSize;
    }

    /**
     * Only records the edit; nothing changes in the view or in _initialData until runCommandQueue
     * runs.
     */
    private void addCommandToQueue(int cmd, Object[] arg, int pos, int count) {
    	synchronized(_commandQueue) {
        	Cmd c = new Cmd();
        	c.cmd   = cmd;
        	c.args  = arg;
        	c.pos   = pos;
        	c.count = count;
        	_commandQueue.add(c);
    	}
    }

    /**
     * Takes a snapshot and empties the queue under the lock, then runs the edits outside it in the
     * order they were added, so other threads can queue new edits while the view is changed.
     */
    private void runCommandQueue() {
    	if (!TiApplication.isUIThread()) {
    		throw new RuntimeException("runCommandQueue can only be called on the UI thread");
    	}
    	Cmd[] que;
    	synchronized(_commandQueue) {
    		int sz = _commandQueue.size();
    		if (sz == 0) return;
    		que = _commandQueue.toArray(new Cmd[sz]);
    		_commandQueue.clear();
    	}
    	
    	// Codes other than the four row edits are skipped.
    	for(Cmd c: que) {
    		switch(c.cmd) {
    		case MSG_REMOVE:
    			handleRemoveAt(c.pos, c.count);
    			break;
    		case MSG_REMOVE_ROWS:
            	handleRemoveRows(c.args);
    			break;
    		case MSG_INSERT:
            	handleInsert(c.args);
    			break;
    		case MSG_UPDATE:
            	handleUpdate(c.args);
    			break;
    		}
    	}
    	
    }
    
    /**
     * The width is applied to an existing view directly on the calling thread, without going
     * through _handler.
     */
    public void setBubbleWidth(Object widthDp) {
    	int w = TiConvert.toInt(widthDp);
    	if (w > 0) {
        	_bubbleWidth = w;
        	Logger.trace("MessageList: set bubble width: " + _bubbleWidth);
    		MessageList messageList = (MessageList) this.view;
    		if (messageList != null) {
    			messageList.setBubbleWidth(_bubbleWidth);
    		}
    	}
    }
    public int getBubbleWidth() {
    	return _bubbleWidth;
    }
    
    /**
     * Returns rows read from the view, blocking off-thread callers until MSG_GET_DATA_AT has run.
     */
    public Object[] getDataAt(final Object[] args) {
    	if (!TiApplication.isUIThread()) {
    		return (Object[])TiMessenger.sendBlockingMainMessage(_handler.obtainMessage(MSG_GET_DATA_AT), args);
    	} else {
			return handleGetDataAt(args);
    	}
    }
    private Object[] handleGetDataAt(final Object[] args) {
    	MessageList messageList = (MessageList) this.view; 
    	if (messageList == null) return null;
    	
        if (args == null || args.length < 1) {
            Logger.warn("MessageListProxy: getDataAt - arguments missing");
            return null;
        }

        // Compares exact classes, so a start position boxed as another Number type, such as a
        // Double, is rejected.
        if (args[0].getClass() != Integer.class) {
            Logger.warn("MessageListProxy: getDataAt - argument 0 should be an integer - " + args[0].getClass());
            return null;
        }
        
        // For example, a script index of 0 asks the view for position 1; a count that is missing
        // or not an Integer is sent as -1.
        int idx = ((Integer)args[0]) + 1;  // list positions are shifted by one
        int count = args.length > 1 && args[1].getClass() == Integer.class ? ((Integer)args[1]) : -1;
        
        return messageList.getDataAt(idx, count);
    }

    /**
     * Reads the whole data set from the view; null when there is no view.
     */
    public Object[] getData() {
    	if (!TiApplication.isUIThread()) {
    		return (Object[])TiMessenger.sendBlockingMainMessage(_handler.obtainMessage(MSG_GET_DATA));
    	} else {
			return handleGetData();
    	}
    }
    private Object[] handleGetData() {
    	MessageList messageList = (MessageList) this.view; 
    	if (messageList != null) {
    		return messageList.getData();
    	}
    	return null;
    }

    /**
     * Replaces all rows, blocking off-thread callers until MSG_SET_DATA has run.
     */
    public void setData(Object[] data) {
    	if (!TiApplication.isUIThread()) {
            TiMessenger.sendBlockingMainMessage(_handler.obtainMessage(MSG_SET_DATA), data);
    	} else {
    		handleSetData(data);
    	}
    }
    
    /**
     * An empty or null argument clears the view's data but leaves _initialData and the command
     * queue as they are.
     */
    private void handleSetData(Object[] data) {
    	if (data == null || data.length <= 0) {
            Logger.trace("MessageListProxy: setData - no arguments");
            if (view != null) {
                ((MessageList)view).setData(null);
            }
            return;			
    	}
        
    	// A script array passed as the single argument arrives wrapped, for example [[a, b]], and
    	// is unwrapped to [a, b].
    	if (data.length == 1 && data[0].getClass().isArray()) { // Unwrap an array passed as the only argument
    		data = (Object[]) data[0];
    	}

        // Only the first element's type is checked; it must be exactly KrollDict or HashMap.
        if (data.length > 0 && data[0].getClass() != KrollDict.class && data[0].getClass() != HashMap.class) {
            Logger.err("MessageListProxy: setData - argument type mismatch - " + data[0].getClass());
        	return;	
        	}
    	
    	// Pending edits are dropped because their positions refer to rows that the new data
    	// replaces.
    	synchronized(_commandQueue) {
			_commandQueue.clear();
    	}

        if (view == null) {
            Logger.trace("MessageListProxy: setData - view not created yet, defer for later, items: " + data.length);
        	// The rows are copied into a new list, replacing any rows held before.
        	_initialData = new ArrayList<Object>(data.length);
        	_initialData.addAll(Arrays.asList(data));
        	return;
        }

        ((MessageList)view).setData(data);
    }

    /**
     * Queued; takes effect on the next refreshView or showBrowser.
     */
    public void removeAt(int pos, int count) {
    	addCommandToQueue(MSG_REMOVE, null, pos, count);
    }
    /**
     * With no view, removes up to count rows from _initialData starting at pos. For example, with
     * 5 rows, pos 3 and count 4, the loop removes indices 3 and 4 and stops once pos reaches the
     * shrinking size.
     */
    private void handleRemoveAt(int pos, int count) {
    	if (view == null) {
    		if (_initialData == null) return;
        	Logger.warn("MessageListProxy: remove at - view not created yet, at: " + pos + ", items: " + count);
    		int sz = _initialData.size();
    		if (pos >= 0 && pos < sz) {
	        	while(count > 0 && pos < sz) {
	        		_initialData.remove(pos);
	        		sz --;
	        		count --;
				}
    		}
    		return;
    	}
    	Logger.trace("MessageListProxy: remove "+count+" items at position "+pos);
    	((MessageList)view).remove(pos, count);
    }
    
    /**
     * Queues the removal, then refreshes right away only for the section-and-positions form; a
     * plain positions array stays queued until a later refreshView or showBrowser.
     */
    public void deleteRows(Object[] args) {
    	removeRows(args);
    	if (args != null && args.length >= 2 && args[0] instanceof Integer && args[1].getClass().isArray()) {
        	refreshView(true);
    	}
    }
    
    public void removeRows(Object[] args) {
    	addCommandToQueue(MSG_REMOVE_ROWS, args, 0, 0);
    }
    /**
     * Takes either (section, positions) with section 1, or a positions array as the first
     * argument.
     */
    private void handleRemoveRows(Object[] args) {
    	Object[] data = null;
    	
    	if (args == null || args.length < 1) {
            Logger.err("MessageListProxy: handleRemoveRows - arguments missing");
            return;
    	}
    	
    	if (args.length >= 2 && args[0] instanceof Integer && args[1].getClass().isArray()) {
    		int section = (Integer)args[0];
    		if (section != 1) {
                Logger.err("MessageListProxy: handleRemoveRows - can delete only from section 1");
    			return;
    		}
    		data = (Object[]) args[1];
    	} else if (args[0].getClass().isArray()) {
    		data = (Object[]) args[0];
    	}

    	if (data == null) {
            Logger.err("MessageListProxy: handleRemoveRows - arguments must be an array of positions OR a section integer and then positions");
    		return;
    	}
    	
    	if (view == null) {
    		if (_initialData == null) return;
    		int count = data.length;
    		Logger.warn("MessageListProxy: handleRemoveRows - view not created yet, items: " + count);
    		// Positions are removed from the last given to the first, so ascending input keeps
    		// earlier indices valid: [1, 3] on 5 rows removes index 3, then index 1. Positions out
    		// of range are skipped.
    		while(count > 0) {
    			int pos = (Integer)data[count - 1];
        		int sz = _initialData.size();
        		if (pos >= 0 && pos < sz) {
        			_initialData.remove(pos);
        		}
    			count --;
    		}
    		return;
    	}
    	
    	((MessageList)view).removeRows(data);
    }

    /**
     * Same as insertRows.
     */
    public void insertRowsAtIndex(Object[] args) {
    	insertRows(args);
    }
    public void insertRows(Object[] args) {
    	addCommandToQueue(MSG_INSERT, args, 0, 0);
    }
    /**
     * Takes the index as an Integer or as a {section, row} map with section 1, followed by an
     * array of rows.
     */
    private void handleInsert(Object[] args) {
    	Object[] data = null;
    	int index = 0;
    	
    	if (args == null || args.length < 2) {
            Logger.err("MessageListProxy: insert - arguments missing");
            return;
    	}
    	
    	if (args[0] instanceof Integer) {
    		index = (Integer)args[0];
    	} else if (args[0] instanceof HashMap) {
    		HashMap<String,Object> h = (HashMap<String,Object>)args[0];
    		if (!h.containsKey("section") || !h.containsKey("row")) {
                Logger.err("MessageListProxy: insert - argument 0 (HashMap) must contain section and row");
    			return;
    		}
    		int  section = TiConvert.toInt(h, "section");
    		index = TiConvert.toInt(h, "row");
    		if (section != 1) {
    			Logger.err("MessageListProxy: insert - can handle inserting only at section 1, got section: " + section);
    			return;
    		}
    	} else {
            Logger.err("MessageListProxy: insert - argument 0 should be int or HashMap - " + args[0].getClass());
            return;
    	}
    	
    	if (!args[1].getClass().isArray()) {
            Logger.err("MessageListProxy: insert - argument 1 must be an array");
            return;
    	}
    	
    	data = (Object[]) args[1];
    	// An empty insert changes nothing and does not create _initialData.
    	if (data.length == 0) return;
    	
    	if (view == null) {
    		// Creates the list if setData has not run yet. An empty list accepts index 0 only:
    		// index 2 inserts nothing, but the new empty list stays.
    		if (_initialData == null) {
    			_initialData = new ArrayList<Object>(data.length + index);
    		}
    		Logger.warn("MessageListProxy: insert - view not created yet, at: " + index + ", items: " + data.length);
    		int sz = _initialData.size();
    		if (index >= 0 && index <= sz) {
        		// An index equal to the size appends; an index beyond the size is ignored.
        		if (index < sz) {
        			_initialData.addAll(index, Arrays.asList(data));
        		} else {
        			_initialData.addAll(Arrays.asList(data));
        		}
    		}
    		return;
    	}
    	
    	((MessageList)view).insert(index, data);
    }
    
    public void update(Object[] args) {
    	addCommandToQueue(MSG_UPDATE, args, 0, 0);
    }
    /**
     * Replaces rows from args[0] onward with the rows in args[1].
     */
    private void handleUpdate(Object[] args) {
    	Object[] data = null;
    	int index = 0;
		// Read before the argument checks; used only once the view is known to exist.
		MessageList messageList = (MessageList) this.view;
    	
    	if (args == null || args.length < 2) {
            Logger.err("MessageListProxy: update - arguments missing");
            return;
    	}
    	
    	if (args[0].getClass() != Integer.class) {
            Logger.err("MessageListProxy: update - argument 0 should be int - " + args[0].getClass());
            return;
    	}
    	
    	if (!args[1].getClass().isArray()) {
            Logger.err("MessageListProxy: update - argument 1 must be an array");
            return;
    	}
    	
    	index = (Integer)args[0];
    	data = (Object[]) args[1];
    	
    	if (view == null) {
    		if (_initialData == null) return;
    		int sz = _initialData.size();
    		if (index < 0 || index >= sz) {
    			return;
    		}
    		Logger.trace("MessageListProxy: update - view not created yet, at: " + index + " items :" + sz);
    		// Without a view, rows past the end are appended. With 3 rows, index 2 and three new
    		// rows: index 2 is set, then two rows are added, giving 5.
    		for(Object d: data) {
        		if (index < sz) {
        			_initialData.set(index, d);
        		} else {
        			_initialData.add(d);
        		}
        		index++;
    		}
    		return;
    	}

    	messageList.update(index, data);
    }
    
    /**
     * Applies queued edits and redraws, blocking off-thread callers until MSG_REFRESH_VIEW has
     * run.
     */
    public void refreshView(final boolean keepPos) {
    	if (!TiApplication.isUIThread()) {
            TiMessenger.sendBlockingMainMessage(_handler.obtainMessage(MSG_REFRESH_VIEW), keepPos);
    	} else {
    		handleRefreshView(keepPos);
    	}
    }
    /**
     * While the list animates, requests fold into one pending flag and the queue stays untouched.
     * The rerun from the callback uses the keepPos of the refresh that just finished.
     */
    private void handleRefreshView(final boolean keepPos) {
    	if (view == null) return;
		final MessageList messageList = (MessageList) this.view;
		if (messageList.isAnimating()) {
			_pendingRefresh = true;
			return;
		}
		// Drained first so that the refresh shows every queued row edit.
		runCommandQueue();
		messageList.refreshView(keepPos, new Runnable(){
			@Override
			public void run() {
				if (_pendingRefresh) {
					_pendingRefresh = false;
					handleRefreshView(keepPos); // run pending refresh
				}
			}
		});
    }

    /**
     * Empties the view, blocking off-thread callers until MSG_CLEAR has run.
     */
    public void clear() {
    	if (!TiApplication.isUIThread()) {
    		TiMessenger.sendBlockingMainMessage(_handler.obtainMessage(MSG_CLEAR));
    	} else {
    		handleClear();
    	}
    }
    /**
     * Without a view nothing happens: _initialData and the queue stay as they are.
     */
    private void handleClear() {
        if (view != null) {
	    	synchronized(_commandQueue) {
	    		_commandQueue.clear();
	    	}
        	((MessageList)view).clear();
        }
    }
    
    /**
     * Converts seconds to milliseconds, for example 0.25 to 250. With no view it only records the
     * target; from another thread it posts the scroll without waiting.
     */
    private void scrollListView(final int position, final int verticalOffset, final Number durationInSeconds) {
    	Integer durationInMs = (durationInSeconds != null) ? Math.round(TiConvert.toFloat(durationInSeconds) * 1000) : null;
        if (view == null) {
            _initialScrollPosition = position;
            _initialScrollOffset = verticalOffset;
            if (durationInMs != null) {
            	_initialScrollDuration = durationInMs;
            }
            return;
        }
    	
        if (!TiApplication.isUIThread()) {
            final Integer durationInMsValue = durationInMs;
            // Not blocking, so the view is checked again when the runnable runs.
            TiMessenger.postOnMain(new Runnable() {
                @Override
                public void run() {
                    if (view != null) {
                    	((MessageList)view).scrollToPosition(position, verticalOffset, durationInMsValue);
                    }
                }
            });
        } else {
            ((MessageList)view).scrollToPosition(position, verticalOffset, durationInMs);
        }
	}

    /**
     * Takes [index, {duration, position}]. A position of 0 or 1 gives offset 0, and 2 gives a
     * third of the list height, for example 300 for a 900-pixel list. Offset stays 0 without a
     * view or a native view.
     */
    @SuppressWarnings("unused")
	public void scrollToIndex(Object[] args) {
    	int position = 0;
    	int vOffset = 0;
    	Float duration = null;
    	
        if (args == null || args.length < 1) {
            Logger.err("MessageListProxy: scrollToIndex - arguments missing");
            return;
        }

        if (!(args[0] instanceof Integer)) {
            Logger.err("MessageListProxy: scrollToIndex - argument 0 should be int - " + args[0].getClass());
            return;
        }

    	position = (Integer) args[0];
    	
    	if (args.length > 1) {
    		if (args[1] instanceof HashMap) {
    			HashMap<String,Object> h = (HashMap<String,Object>) args[1];
    			if (h.containsKey("duration")) {
    				// Kept as seconds; scrollListView converts it to milliseconds.
    				duration = TiConvert.toFloat(h, "duration");
    			}
    			if (h.containsKey("position")){
    				int relPos = TiConvert.toInt(h, "position");
    				switch(relPos) {
    				case 0:
    					vOffset = 0;
    					break;
    				case 1:
    					vOffset = 0;
    					break;
    				case 2: // place the item a third of the view height from the top
    					if (view != null) {
		                	View listView = view.getNativeView();
		                	if (listView != null) {
		                		vOffset = listView.getHeight() / 3;
		                	}
    					}
    					break;
    				default:
    					Logger.err("MessageListProxy: scrollToIndex - invalid relative position value");
        					break;
    				}
    			}
    		}
    	}
    	scrollListView(position, vOffset, duration);
    }
    
    /**
     * Scrolls to a row with an explicit offset; duration is in seconds.
     */
    public void scrollToPosition(int position, int verticalOffset, Number duration) {
    	scrollListView(position, verticalOffset, duration);
    }
    /**
     * Position 0 with the given offset and duration.
     */
    public void scrollToTop(int verticalOffset, Number duration) {
    	scrollListView(0, verticalOffset, duration);
    }
    /**
     * Uses the SCROLL_TO_BOTTOM position rather than a row count.
     */
    public void scrollToBottom(int verticalOffset, Number duration) {
    	scrollListView(SCROLL_TO_BOTTOM, verticalOffset, duration);
    }
    
    /**
     * Sets the scroll offset, blocking off-thread callers until MSG_SET_CONTENT_OF has run.
     */
    public void setContentOffset(Object contentOffset) {
    	if (!TiApplication.isUIThread()) {
    		TiMessenger.sendBlockingMainMessage(_handler.obtainMessage(MSG_SET_CONTENT_OF), contentOffset);
    	} else {
    		handleSetContentOffset(contentOffset);
    	}
    }
    /**
     * Nothing is stored when the view is null, unlike a scroll. A map can carry x, y, offset and a
     * duration in seconds (1.5 becomes 1500); a number or string is taken as the offset; any other
     * type passes all nulls.
     */
    private void handleSetContentOffset(Object contentOffset) {
    	Integer x=null, y=null;
    	Integer offset = null;
    	Integer duration = null;
    	
    	if (view == null) return;
    	
    	if (contentOffset instanceof HashMap) {
    		HashMap<String,Object> dict = (HashMap<String,Object>)contentOffset;
			if (dict.containsKey("x")) {
				x = TiConvert.toInt(dict, "x");
	    		// x is logged as unsupported but still passed to the view.
	    		Logger.warn("MessageListProxy: setContentOffset: x="+x+" - not supported");
			}
			if (dict.containsKey("y")) {
				y = TiConvert.toInt(dict, "y");
	    		Logger.warn("MessageListProxy: setContentOffset: y="+y+" - not supported");
			}
			if (dict.containsKey("offset")) {
				offset = TiConvert.toInt(dict, "offset");
			}
			if (dict.containsKey("duration")) {
				Float sec = TiConvert.toFloat(dict, "duration");
				duration = Math.round(sec * 1000);
			}
    	} else if (contentOffset instanceof Number || contentOffset instanceof String) {
    		offset = TiConvert.toInt(contentOffset);
    	}

    	((MessageList)view).setContentOffset(x, y, offset, duration);
    }

    /**
     * Returns the view's offset dict, or null without a view; off-thread callers block until
     * MSG_GET_CONTENT_OF has run.
     */
    public Object getContentOffset() {
    	if (!TiApplication.isUIThread()) {
    		return TiMessenger.sendBlockingMainMessage(_handler.obtainMessage(MSG_GET_CONTENT_OF));
    	} else {
    		return handleGetContentOffset();
    	}
    }
    private KrollDict handleGetContentOffset() {
    	if (view == null) return null;
    	return ((MessageList)view).getContentOffset();
    }

    /**
     * The view is checked on the calling thread before blocking; the handler case checks it again
     * in case it has gone since.
     */
    public KrollDict getItemRect(int idx) {
    	Logger.trace("MessageListProxy: getItemRect at: " + idx);
        if (view == null) return null;
		MessageList messageList = (MessageList) this.view;
        if (!TiApplication.isUIThread()) {
            return (KrollDict)TiMessenger.sendBlockingMainMessage(_handler.obtainMessage(MSG_ITEM_RECT), idx);
        } else {
        	return messageList.getItemRect(idx);
        }
    }

    /**
     * Runs on the calling thread without going through _handler; returns 0 when there is no view.
     */
    public int getWidthInDp(String text) {
    	Logger.trace("MessageListProxy: getWidthInDp "+text);
        if (view == null) return 0;
    	return ((MessageList)view).getWidthInDp(text);

    }
    
    /**
     * Opens a browser for a row, blocking off-thread callers until MSG_SHOW_BROWSER has run.
     */
    public void showBrowser(Object[] args) {
    	if (!TiApplication.isUIThread()) {
    		TiMessenger.sendBlockingMainMessage(_handler.obtainMessage(MSG_SHOW_BROWSER), args);
    	} else {
    		handleShowBrowser(args);
    	}
    }
    
    /**
     * Without a view, the raw arguments are stored before any check, so they are validated only on
     * replay.
     */
    private void handleShowBrowser(Object[] args) {
        if (view == null) {
            Logger.warn("MessageListProxy: showBrowser - view not created yet, defer");
        	_initialShowBrowser = args;
        	return;
        }

        // Expects (position, url), with an optional internal html string and url style string.
        if (args == null || args.length < 2) {
            Logger.err("MessageListProxy: showBrowser - arguments missing");
            return;
        }

        if (!(args[0] instanceof Integer)) {
            Logger.err("MessageListProxy: showBrowser - argument 0 should be int - " + args[0].getClass());
            return;
        }

        if (!(args[1] instanceof String)) {
            Logger.err("MessageListProxy: showBrowser - argument 1 must be a string");
            return;
        }
        
        int position = (Integer)args[0];
        String internalHtml = null;
        String url = (String)args[1];
        String internalUrlStyle = null;
        
        // The internal html and url style are optional and stay null unless they are strings.
        if (args.length >= 3 && args[2] instanceof String) internalHtml = (String)args[2];
        if (args.length >= 4 && args[3] instanceof String) internalUrlStyle = (String)args[3];

        // Queued row edits are applied first, so the position is read against the current rows.
        runCommandQueue();
        Logger.trace("MessageListProxy: showBrowser - at "+position+", url: " + url);
		MessageList messageList = (MessageList) this.view;
        messageList.showBrowser(position, url, internalHtml, internalUrlStyle);
    }
    
    public void setTyping(Object item) {
    	if (!TiApplication.isUIThread()) {
    		TiMessenger.sendBlockingMainMessage(_handler.obtainMessage(MSG_TYPING), item);
    	} else {
    		handleSetTyping(item);
    	}
    }
    
    /**
     * A HashMap item shows the typing row and null hides it; the type check comes before the view
     * check.
     */
    private void handleSetTyping(Object item) {
        if (item != null && !(item instanceof HashMap)) {
            Logger.err("MessageListProxy: setTyping - argument should be an item");
            return;
        }

        MessageList messageList = (MessageList) this.view;
        if (messageList == null) {
            Logger.err("MessageListProxy: setTyping - view not created yet");
            return;
        }

        Logger.trace("MessageListProxy: setTyping - " + (item != null ? "show" : "hide"));
        messageList.setTyping(item);
    }
    
    /**
     * Sets or removes the header view, blocking off-thread callers until MSG_SET_HEADER has run.
     */
    public void setHeader(Object[] args) {
    	if (!TiApplication.isUIThread()) {
    		TiMessenger.sendBlockingMainMessage(_handler.obtainMessage(MSG_SET_HEADER), args);
    	} else {
    		handleSetHeader(args);
    	}
    }
    
    @SuppressWarnings("unchecked")
	private void handleSetHeader(Object[] args) {
        MessageList messageList = (MessageList) this.view;
        if (messageList == null) return;
        
        if (args == null || args.length < 1) {
            Logger.warn("MessageListProxy: setHeader - arguments missing");
        	return;
        }
        
        if (args[0] != null && !(args[0] instanceof TiViewProxy)) {
            Logger.warn("MessageListProxy: setHeader - argument 0 should be a view or null - " + args[0].getClass());
	        return;			
		}
        
        TiViewProxy proxy = args[0] != null ? (TiViewProxy)args[0]: null;
        int height = -1;
        if (args.length >= 2 && args[1] != null && args[1] instanceof Number) {
            height = TiConvert.toInt(args[1]);
        }
        
		Logger.trace("MessageListProxy: setHeader - " + (proxy != null ? "show" : "hide") + ", height: " + height);
        
		messageList.setHeader(proxy, height);
    }


    /**
     * Asks the view for its visible rows; null when there is no view.
     */
    private KrollDict visibleRows() {
        if(view == null) return null;
        return ((MessageList)view).visibleRows();
    }

}
