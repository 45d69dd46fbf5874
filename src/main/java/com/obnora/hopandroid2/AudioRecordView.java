/*
 * Creates the meter widget in the given activity and makes it the native view, so the Titanium
 * view and getView share one instance; the static dp converts dp sizes to pixels through the
 * application's display metrics.
 */
package com.obnora.hopandroid2;

import android.app.Activity;
import android.util.TypedValue;

import org.appcelerator.titanium.TiApplication;
import org.appcelerator.titanium.view.TiUIView;

/**
 * The view of AudioRecordProxy: an amplitude bar meter.
 */
public class AudioRecordView extends TiUIView {

	private final com.visualizer.amplitude.AudioRecordView _meter;

	public AudioRecordView(AudioRecordProxy proxy, Activity activity) {
		super(proxy);
		Logger.dbg("AudioRecordView ctor");
		_meter = new com.visualizer.amplitude.AudioRecordView(activity);
		setNativeView(_meter);
	}

	/**
	 * Density-independent pixels to pixels.
	 */
	public static float dp(float value) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, TiApplication.getInstance().getResources().getDisplayMetrics());
	}

	public com.visualizer.amplitude.AudioRecordView getView() {
		return _meter;
	}
}
