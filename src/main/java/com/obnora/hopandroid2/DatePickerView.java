/*
 * Builds the native widget for DatePickerProxy: a CalendarView inside a FrameLayout wrapper that
 * becomes the Titanium native view. The calendar is inflated from the layout resource named
 * calendar_<theme>, with a plain CalendarView as the fallback. User selections are normalized to
 * local midnight, written back to the calendar and fired to script as a dateChange event with a
 * 1-based month and seconds.
 */
package com.obnora.hopandroid2;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.widget.CalendarView;
import android.widget.FrameLayout;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.titanium.view.TiUIView;

public class DatePickerView extends TiUIView
{
	private CalendarView _calendar;
	private ContentViewWrapper _wrapper;

	public DatePickerView(DatePickerProxy proxy, Activity activity, String theme)
	{
		super(proxy);
		Logger.dbg("DatePickerView.ctor");

		_wrapper = new ContentViewWrapper(activity);
		Resources res = activity.getResources();

		// Any theme other than light or dark is replaced by the system night-mode setting.
		if (!"light".equals(theme) && !"dark".equals(theme)) {
			theme =
				(res.getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
				== Configuration.UI_MODE_NIGHT_YES ? "dark" : "light"
			;
			Logger.err("DatePickerView.ctor - invalid theme argument, use: "+theme);
		}

		String pkg = "com.obnora.app";
		try {
			pkg = activity.getPackageName();
		} catch (Throwable x) {}
		// The layout is found by name, so only resources named calendar_light or calendar_dark are
		// picked up.
		int id = res.getIdentifier("calendar_"+theme, "layout", pkg);

		LayoutInflater inf =
			(LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)
		;
		try {
			// attachToRoot is false, so the calendar is added to the wrapper explicitly below.
			_calendar = (CalendarView)inf.inflate(id, _wrapper, false);
		} catch (InflateException x) {
			Logger.err("DatePickerView.ctor - failed to inflate calendar (theme not set) - "+x.getMessage());
			_calendar = new CalendarView(activity);
		}

		_wrapper.addView(_calendar);
		getLayoutParams().autoFillsHeight = true;
		getLayoutParams().autoFillsWidth = true;

		setNativeView(_wrapper);

		_calendar.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
			public void onSelectedDayChange(CalendarView view, int year, int month, int day)
			{
				KrollDict results = new KrollDict(4);
				results.put("day", day);
				results.put("month", month+1);
				results.put("year", year);
				// The month stays 0-based here, as getEpochInMillis expects. Writing the date back
				// keeps getDate at local midnight of the chosen day.
				long date = proxy.getEpochInMillis(_calendar.getDate(), year, month, day);
				results.put("date", Math.round(date/1e3));

				_calendar.setDate(date);
				proxy.fireEvent("dateChange", results);
			}
		});
	}

	@Override
	public void release()
	{
		Logger.dbg("DatePickerView.release");
		if (_wrapper != null) {
			_wrapper = null;
		}
		super.release();
	}

	public CalendarView getView()
	{
		return _calendar;
	}

	public void setFirstDayOfWeek (int week)
	{
		_calendar.setFirstDayOfWeek(week);
	}

	public int getFirstDayOfWeek ()
	{
		return _calendar.getFirstDayOfWeek();
	}

	public void setDate (long date)
	{
		_calendar.setDate(date);
	}

	public long getDate()
	{
		return _calendar.getDate();
	}

	class ContentViewWrapper extends FrameLayout
	{
		public ContentViewWrapper(Context c)
		{
			super(c);
		}

		@Override
		protected void onLayout (boolean changed, int left, int top, int right, int bottom)
		{
			super.onLayout(changed, left, top, right, bottom);
		}
	}
}
