/*
 * Hosts an Android TimePicker inside a FrameLayout subclass, which becomes the Titanium view's
 * native view. Every time change is sent to the proxy as a "timeChange" event carrying hour and
 * minute. The other methods read or set the picker directly, so they rely on the constructor
 * having built it.
 */
package com.obnora.hopandroid2;

import android.app.Activity;
import android.content.Context;
import android.widget.FrameLayout;
import android.widget.TimePicker;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.titanium.view.TiUIView;

/*
    TimePickerView
*/

public class TimePickerView extends TiUIView
{
    // Private Members
        private ContentViewWrapper _wrapper;
        private TimePicker         _timePicker;

    // Constructor
    public TimePickerView(TimePickerProxy proxy, Activity activity)
    {
        super(proxy);

        Logger.dbg("TimePickerView.ctor");

        // Create a wrapper layout
        _wrapper = new ContentViewWrapper(activity);

        // Create a time picker
        _timePicker = new TimePicker(activity);

        _wrapper.addView(_timePicker);

        // Marks the view to fill its parent in both directions when the layout sizes it.
        getLayoutParams().autoFillsHeight = true;
        getLayoutParams().autoFillsWidth  = true;

        // Titanium lays out and releases the wrapper, while getView hands back the inner picker
        // itself.
        setNativeView(_wrapper);

        _timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener( ) {
            @Override
            public void onTimeChanged(TimePicker timePicker, int hour, int minute) {

                // Initial capacity 4 leaves room for the two entries put below.
                KrollDict event = new KrollDict(4);

                event.put("hour", hour);
                event.put("minute", minute);

                // The handler closes over the proxy passed to the constructor, so events go to
                // that proxy for as long as the picker lives.
                proxy.fireEvent("timeChange", event);
            }
        });
    }

    public void release( )
    {
        Logger.dbg("TimePickerView.release");

        if (_wrapper != null) {
            _wrapper = null;
        }

        super.release();
    }

    public TimePicker getView( )
    {
        return _timePicker;
    }

    public void setTime(int hour, int minute) {
        // TimePicker takes the hour in the 0–23 range even when it shows a 12-hour clock, so 3 PM
        // is set as 15.
        _timePicker.setHour(hour);
        _timePicker.setMinute(minute);
    }

    public int[] getTime( ) {
        // Two-element array, hour first then minute; for 3:05 PM this is {15, 5}.
        return new int[] {
            _timePicker.getHour(),
            _timePicker.getMinute(),
        };
    }

    public void setIs24HourView(boolean is24Hour) {
        _timePicker.setIs24HourView(is24Hour);
    }

    public boolean is24HourView( ) {
        return _timePicker.is24HourView();
    }


    /*
        ContentViewWrapper
            - native container holding the picker
    */

    class ContentViewWrapper extends FrameLayout
    {
        public ContentViewWrapper(Context context) { super(context); }


        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            super.onLayout(changed, l, t, r, b);
        }
    }
}
