/*
 * Backs a Titanium view for an audio level display, with background color, chunk color, chunk
 * width and chunk space properties and script methods to update and recreate it. Each setter
 * applies its value to the native view once one exists; before that it keeps the raw input in a
 * matching pending field. createView builds the view, then replays and clears those pending
 * fields. Creation-dict keys go through the same setters, so values handled before createView end
 * up pending. update and recreate do nothing until the view exists.
 */
package com.obnora.hopandroid2;

import android.app.Activity;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.kroll.annotations.Kroll;
import org.appcelerator.titanium.proxy.TiViewProxy;
import org.appcelerator.titanium.util.TiConvert;
import org.appcelerator.titanium.view.TiUIView;

@Kroll.proxy(creatableInModule=Hopandroid2Module.class, propertyAccessors = {
	
})
public class AudioRecordProxy extends TiViewProxy {

	// Null until createView runs; every setter and script method checks it to choose between
	// applying now and deferring.
	private AudioRecordView _view;
	// Pending raw inputs held while no view exists; null means nothing is pending for that
	// property.
	private Object _initColor = null;
	private Object _initBgColor = null;
	private Object _initWidth = null;
	private Object _initSpace = null;

	public AudioRecordProxy() {
		super();
		Logger.dbg("AudioRecordProxy ctor");
	}
	
	@Override
	public TiUIView createView(Activity activity) {
		Logger.dbg("AudioRecordProxy.createView");

		_view = new AudioRecordView(this, activity);

		// Marks the view to fill its parent's height and width in Titanium layout.
		_view.getLayoutParams().autoFillsHeight = true;
		_view.getLayoutParams().autoFillsWidth = true;
		
		// apply values that were set before the view existed
		if (_initColor != null) {
			setChunkColor(_initColor);
			// Cleared after replay so each pending value is applied only once.
			_initColor = null;
		}
		
		if (_initBgColor != null) {
			setBackgroundColor(_initBgColor);
			_initBgColor = null;
		}
		
		if(_initWidth != null) {
			setChunkWidth(_initWidth);
			_initWidth = null;
		}
		
		if(_initSpace != null) {
			setChunkSpace(_initSpace);
			_initSpace = null;
		}

		return _view;
	}
	
    @Override
    public void handleCreationDict(KrollDict d) {
    	super.handleCreationDict(d);
    	
    	Logger.dbg("AudioRecordProxy.handleCreationDict");
    	
    	// Only present, non-null keys are forwarded; absent keys leave the view's own defaults.
    	if(d.containsKeyAndNotNull("backgroundColor")) {
    		setBackgroundColor(d.get("backgroundColor"));
    	}
    	
    	if(d.containsKeyAndNotNull("chunkColor")) {
    		setChunkColor(d.get("chunkColor"));
    	}
    	
    	if(d.containsKeyAndNotNull("chunkWidth")) {
    		setChunkWidth(d.get("chunkWidth"));
    	}
    	
    	if(d.containsKeyAndNotNull("chunkSpace")) {
    		setChunkSpace(d.get("chunkSpace"));
    	}
    }
    
	@Kroll.method
	public void recreate() {
		if(null == _view) {
			return;
		}
		
		Logger.dbg("AudioRecordProxy.recreate");
		
		_view.getView().recreate();
	}
	
	@Kroll.method
	public void update(Object data) {
		if(null == _view) {
			return;
		}
		
		// The value is converted to an int before it reaches the view.
		int highestValue = TiConvert.toInt(data);
		_view.getView().update(highestValue);
	}
	
	@Kroll.setProperty(retain=false)
	public void setBackgroundColor(Object colorObj) {
		// null marks an unconvertible value; only String and Number inputs are accepted.
		Integer color;
		
		if (colorObj instanceof String) {
			// Strings go through Titanium's color parser, while a Number is used as its packed int
			// value directly.
			color = TiConvert.toColor((String) colorObj);
		} else if (colorObj instanceof Number) {
			color = ((Number) colorObj).intValue();
		} else {
			color = null;
		}
		
		if (color != null) {
			Logger.dbg("AudioRecordProxy.setBackgroundColor: " + color);

			if(null != _view) {
				_view.getView().setBackgroundColor(color);
			} else {
				// Keeps the original object rather than the converted int, so createView runs it
				// through this same conversion again.
				_initBgColor = colorObj;
			}
		} else {
			Logger.warn("AudioRecordProxy.setBackgroundColor - illegal value: " + colorObj.getClass().getName());
		}		
	}
	
	@Kroll.setProperty(retain=false)
	public void setChunkColor(Object colorObj) {
		Integer color;
		
		if (colorObj instanceof String) {
			color = TiConvert.toColor((String) colorObj);
		} else if (colorObj instanceof Number) {
			color = ((Number) colorObj).intValue();
		} else {
			color = null;
		}
		
		if (color != null) {
			Logger.dbg("AudioRecordProxy.setChunkColor: " + color);

			if(null != _view) {
				_view.getView().setChunkColor(color);
			} else {
				_initColor = colorObj;
			}
		} else {
			Logger.warn("AudioRecordProxy.setChunkColor - illegal value: " + colorObj.getClass().getName());
		}
	}
	
	@Kroll.setProperty(retain=false)
	public void setChunkWidth(Object widthObj) {
		// The dp scaling happens only on the apply path; the deferred path stores the raw object,
		// so scaling runs once, at replay.
		float width = TiConvert.toFloat(widthObj);
		Logger.dbg("AudioRecordProxy.setChunkWidth: " + width);
		if(_view != null) {
			// The float is passed through AudioRecordView.dp before it reaches the view.
			_view.getView().setChunkWidth(AudioRecordView.dp(width));
		} else {
			_initWidth = widthObj;
		}
	}

	@Kroll.setProperty(retain=false)
	public void setChunkSpace(Object space) {
		float spaceVal = TiConvert.toFloat(space);
		Logger.dbg("AudioRecordProxy.setChunkSpace: " + spaceVal);
		if(_view != null) {
			_view.getView().setChunkSpace(AudioRecordView.dp(spaceVal));
		} else {
			_initSpace = space;
		}
	}
}
