/*
 * Supplies a Titanium view whose native widget is a focusable EditText, plus a mode property.
 * Every set, and view creation, copies the mode into the proxy's softKeyboardOnFocus property.
 * Before the view exists the mode lives in _initMode; afterwards getMode reads it from the inner
 * view.
 */
package com.obnora.hopandroid2;

import android.app.Activity;
import android.widget.EditText;

import org.appcelerator.kroll.annotations.Kroll;
import org.appcelerator.titanium.proxy.TiViewProxy;
import org.appcelerator.titanium.view.TiUIView;

@Kroll.proxy(creatableInModule=Hopandroid2Module.class, propertyAccessors = {
	"mode"
	})
public class AutofocusViewProxy extends TiViewProxy {
	
	private int _initMode = 1;
	
	@Override
	public TiUIView createView(Activity activity) {
		this.setProperty("softKeyboardOnFocus", _initMode);
		
		TiUIAutofocusView view = new TiUIAutofocusView(this);
		view.setMode(_initMode);
		
		return view;
	}
	
	@Kroll.getProperty
	@Kroll.method
	public int getMode() {
		if(null == view) {
			return _initMode;
		}
		
		return ((TiUIAutofocusView)view).getMode();
	}
	
	@Kroll.setProperty(retain=false)
	@Kroll.method
	public void setMode(int mode) {
		this.setProperty("softKeyboardOnFocus", mode);
		
		if(null == view) {
			_initMode = mode;
			return;
		}
		
		((TiUIAutofocusView)view).setMode(mode);
	}
	
	private class TiUIAutofocusView extends TiUIView {
		
		private int _mode = 1;
		
		public TiUIAutofocusView(TiViewProxy proxy) {
			super(proxy);
			
			EditText f = new EditText(proxy.getActivity());
			f.setFocusable(true);
			f.setFocusableInTouchMode(true);
			// Input type 0 is InputType.TYPE_NULL, so the field takes focus without a text input
			// type.
			f.setInputType(0);
			
			setNativeView(f);
		}
		
		public int getMode() {
			return _mode;
		}
		
		public void setMode(int mode) {
			_mode = mode;
		}
	}
}
