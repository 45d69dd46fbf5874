/*
 * A Titanium view proxy for a time picker whose settings can be set from any thread. Each public
 * setter calls its handle* method directly on the UI thread. From other threads it posts a
 * blocking message to _handler on the main looper, which runs the same method and reports back
 * through AsyncResult. Until createView builds the TimePickerView, the handle* methods park raw
 * values in the _init* fields, and createView replays and clears them. The getters return false or
 * null before the view exists.
 */
package com.obnora.hopandroid2;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import java.util.Calendar;
import java.util.HashMap;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.kroll.common.AsyncResult;
import org.appcelerator.kroll.common.TiMessenger;
import org.appcelerator.titanium.TiApplication;
import org.appcelerator.titanium.proxy.TiViewProxy;
import org.appcelerator.titanium.util.TiConvert;
import org.appcelerator.titanium.view.TiUIView;

public class TimePickerProxy extends TiViewProxy {
	/**
	 * Stays null until createView, and every handle* method branches on it.
	 */
	private TimePickerView _view = null;
	/**
	 * Pending raw values for createView to replay; null means nothing is pending.
	 */
	private Object _initBgColor = null;
	private Object _initTint = null;
	private Object _initTime = null;
	private Object _initIs24 = null;
	
	/**
	 * Codes dispatched by handleMessage; any other code makes it return false.
	 */
	private final int MSG_SET_BG_COLOR = 7820;
	private final int MSG_SET_TINT = 7821;
	private final int MSG_SET_IS_24 = 7822;
	private final int MSG_SET_TIME = 7823;
	
	/**
	 * Runs on the main messenger's looper, so the handle* calls happen on the UI thread. The
	 * message's AsyncResult carries the value as arg. setResult(null) reports success, and an
	 * IllegalStateException is passed back as the result.
	 */
	private final Handler _handler = new Handler(
    		TiMessenger.getMainMessenger().getLooper(),
    		new Handler.Callback()
    		{
    			@Override
				public boolean handleMessage(Message msg)
    			{
    				AsyncResult result = (AsyncResult)msg.obj;
    				if(result == null) {
    					Logger.err("ScrollerProxy: handleMessage - null argument, action=" + msg.what);
                		return true;
    				}
    				
    				Object arg = result.getArg();
    				
    				switch(msg.what) {
    				case MSG_SET_BG_COLOR: {
    					try {
    						handleSetBackgroundColor(arg);
    						result.setResult(null);
    					} catch (IllegalStateException ex) {
    						result.setResult(ex);
    					}
                		return true;
    				}
    				
    				case MSG_SET_TINT: {
    					try {
    						handleSetTint(arg);
    						result.setResult(null);
    					} catch (IllegalStateException ex) {
    						result.setResult(ex);
    					}
                		return true;
    				}
    				
    				case MSG_SET_IS_24: {
    					try {
    						handleSetIs24Hour(arg);
    						result.setResult(null);
    					} catch (IllegalStateException ex) {
    						result.setResult(ex);
    					}
                		return true;
    				}
    				
    				case MSG_SET_TIME: {
    					try {
    						handleSetTime(arg);
    						result.setResult(null);
    					} catch (IllegalStateException ex) {
    						result.setResult(ex);
    					}
                		return true;
    				}
    				
    				default:
    					return false;
    				}
    			}
    		});
	public TimePickerProxy() {
		super();
		
		Logger.dbg("TimePickerProxy ctor");
	}
	
	@Override
    public TiUIView createView(Activity activity) {
		Logger.dbg("TimePickerProxy.createView");
		_view = new TimePickerView(this, activity);
		// The picker fills both dimensions of its parent by default.
		_view.getLayoutParams().autoFillsHeight = true;
		_view.getLayoutParams().autoFillsWidth = true;
		
		// _view is set by now, so the replayed setters apply to the view instead of storing again.
		if(_initBgColor != null) {
			setBackgroundColor(_initBgColor);
			_initBgColor = null;
		}
		
		if(_initTint != null) {
			setBackgroundColor(_initTint);
			_initTint = null;
		}
		
		if(_initTime != null) {
			setTime(_initTime);
			_initTime = null;
		} else {
			// With no pending time, the picker starts at the current hour and minute from the
			// device calendar.
			Calendar c = Calendar.getInstance();
			final int hour = c.get(Calendar.HOUR_OF_DAY);
			final int minute = c.get(Calendar.MINUTE);
			Logger.dbg("TimePickerProxy.createView - set time: " + hour + ":" + minute);
			_view.setTime(hour, minute);
		}
		
		if(_initIs24 != null) {
			setIs24Hour(_initIs24);
			_initIs24 = null;
		}
		
		return _view;
	}
	
	@Override
    public void handleCreationDict(KrollDict options) {
        super.handleCreationDict(options);
        Logger.dbg("TimePickerProxy.handleCreationDict");
        
        // Each key present with a non-null value goes through the same setters. When no view
        // exists yet, the values end up in the _init* fields.
        if(options.containsKeyAndNotNull("backgroundColor")) {
            setBackgroundColor(options.get("backgroundColor"));
        }
        
        if (options.containsKeyAndNotNull("tint")) {
            handleSetTint(options.get("tint"));
        }
        
        if(options.containsKeyAndNotNull("time")) {
            setTime(options.get("time"));
        }
        
        if(options.containsKeyAndNotNull("is24Hour")) {
        	setIs24Hour(options.get("is24Hour"));
        }
	}
	
	public void setBackgroundColor(final Object colorValue) {
		if (!TiApplication.isUIThread()) {
			// The blocking send waits for the handler, so the color is applied or stored before
			// this returns.
			TiMessenger.sendBlockingMainMessage(_handler.obtainMessage(MSG_SET_BG_COLOR), colorValue);
		} else {
			handleSetBackgroundColor(colorValue);
		}
    }
	
	private void handleSetBackgroundColor(final Object colorValue) {
		Integer color = null;
        // Accepts a color string or a numeric color value. Anything else leaves null and is only
        // logged.
        if(colorValue instanceof String) {
        	color = TiConvert.toColor((String) colorValue);
        } else if (colorValue instanceof Number) {
        	color = ((Number) colorValue).intValue();
        }
		
		// When the view is missing, the raw value is stored rather than the converted int, and
		// createView converts it again.
		if(color != null) {
			Logger.dbg("TimePickerProxy.setBackgroundColor: " + color);
	        if (_view != null) {
	            _view.getView().setBackgroundColor(color);
	        } else {
	        	_initBgColor = colorValue;
	        }
		} else {
			Logger.warn("TimePickerProxy.setBackgroundColor - illegal value: " + colorValue.getClass().getName());
		}
	}
	
	private void handleSetTint(final Object tintValue) {
		
	}
	
	public void setTint(final Object tintValue) {
		if (!TiApplication.isUIThread()) {
			TiMessenger.sendBlockingMainMessage(_handler.obtainMessage(MSG_SET_TINT), tintValue);
		} else {
			handleSetTint(tintValue);
		}
    }
	
	public void setIs24Hour(final Object is24Value) {
		if (!TiApplication.isUIThread()) {
			TiMessenger.sendBlockingMainMessage(_handler.obtainMessage(MSG_SET_IS_24), is24Value);
		} else {
			handleSetIs24Hour(is24Value);
		}
    }
	
	private void handleSetIs24Hour(final Object is24Value) {
		// The converted boolean goes to the view, but the raw value is what gets parked for
		// createView.
		boolean is24 = TiConvert.toBoolean(is24Value);
		Logger.dbg("TimePickerProxy.setIs24Hour: " + is24);
        if (_view != null) {
        	_view.setIs24HourView(is24);
        } else {
        	_initIs24 = is24Value;
        }
	}
	
	/**
	 * Returns false before createView, which looks the same as 12-hour mode.
	 */
	public boolean getIs24Hour() {
		if(_view == null) {
			return false;
		}
		
		boolean is24 = _view.is24HourView();
		Logger.dbg("TimePickerProxy.getIs24Hour: " + is24);
		return is24;
	}

	public void setTime(final Object timeValue) {
		if (!TiApplication.isUIThread()) {
			TiMessenger.sendBlockingMainMessage(_handler.obtainMessage(MSG_SET_TIME), timeValue);
		} else {
			handleSetTime(timeValue);
		}
    }
	
	/**
	 * Accepts a KrollDict or a plain HashMap with hour and minute keys; for example {hour: 14,
	 * minute: 5} calls setTime(14, 5). Any other type is logged and ignored.
	 */
	private void handleSetTime(final Object timeValue) {
		KrollDict time = null;
		if(timeValue instanceof KrollDict) {
			time = (KrollDict)timeValue;
		} else if(timeValue instanceof HashMap) {
			time = new KrollDict((HashMap)timeValue);
		} else {
			Logger.err("TimePickerProxy.setTime: illegal argument" + timeValue.getClass().getName());
			return;
		}
		
		Logger.dbg("TimePickerProxy.setTime: " + time.getString("hour") + ":" + time.getString("minute"));
        if (_view != null) {
        	_view.setTime(time.getInt("hour"), time.getInt("minute"));
        } else {
        	_initTime = timeValue;
        }
	}
	
	/**
	 * Builds {hour, minute} from the view's two-element array, or returns null before createView.
	 */
	public KrollDict getTime() {
		KrollDict time = new KrollDict(2);
		
		if(_view == null) {
			return null;
		}
		
		int[] t = _view.getTime();
		time.put("hour", t[0]);
		time.put("minute", t[1]);
		return time;
	}
}
