/*
 * Backs a script-facing calendar date picker: each public setter either runs its handleSet method
 * directly on the UI thread or, from any other thread, sends a blocking message to a main-looper
 * handler that runs it. Until createView builds the DatePickerView, the handleSet methods store
 * their raw arguments in the _init fields, and createView applies and clears them in a fixed
 * order. Script values use seconds since the epoch, 1-based months and a 0-based first day of
 * week. Internally the code uses milliseconds, Calendar's 0-based months and CalendarView's
 * 1-based day constants.
 */
package com.obnora.hopandroid2;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import java.util.Calendar;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.kroll.common.AsyncResult;
import org.appcelerator.kroll.common.TiMessenger;
import org.appcelerator.titanium.TiApplication;
import org.appcelerator.titanium.proxy.TiViewProxy;
import org.appcelerator.titanium.util.TiConvert;
import org.appcelerator.titanium.view.TiUIView;

public class DatePickerProxy extends TiViewProxy
{
	/**
	 * Stays null until createView runs; every handleSet and getter checks it to choose between
	 * applying a value, stashing it or returning 0.
	 */
	private DatePickerView _view = null;

	/**
	 * Pending values queued by the handleSet methods while _view is null. createView consumes them
	 * and resets them to null.
	 */
	private Object _initBgColor = null;
	private Object _initTint = null;
	private Object _initDay = null;
	private Object _initMonth = null;
	private Object _initYear = null;
	private Object _initDate = null;
	private Object _initFirstDayOfWeek = null;
	/**
	 * Only read when the view is constructed, so a theme takes effect only if it is set before
	 * createView.
	 */
	private String _initTheme = null;

	/**
	 * Message codes that route _handler; each code maps to exactly one handleSet method.
	 */
	private final int MSG_SET_BG_COLOR = 7800;
	private final int MSG_SET_TINT = 7801;
	private final int MSG_SET_FIRST_DAY = 7802;
	private final int MSG_SET_DAY = 7803;
	private final int MSG_SET_MONTH = 7804;
	private final int MSG_SET_YEAR = 7805;
	private final int MSG_SET_DATE = 7806;

	/**
	 * Bound to the main looper, so the handleSet methods run on the UI thread. TiMessenger's
	 * blocking send waits for setResult, and an IllegalStateException is handed back as the result
	 * instead of being thrown on the main thread.
	 */
	private final Handler _handler = new Handler(
		TiMessenger.getMainMessenger().getLooper(),
		new Handler.Callback() {
			public boolean handleMessage(Message msg)
			{
				AsyncResult result = (AsyncResult) msg.obj;
				// A message without an AsyncResult is logged and consumed, because there is no
				// argument to apply.
				if (result == null) {
					Logger.err("ScrollerProxy: handleMessage - null argument, action=" + msg.what);
					return true;
				}

				Object arg = result.getArg();
				switch (msg.what) {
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
				case MSG_SET_FIRST_DAY: {
					try {
						handleSetFirstDayOfWeek(arg);
						result.setResult(null);
					} catch (IllegalStateException ex) {
						result.setResult(ex);
					}
					return true;
				}
				case MSG_SET_DAY: {
					try {
						handleSetDay(arg);
						result.setResult(null);
					} catch (IllegalStateException ex) {
						result.setResult(ex);
					}
					return true;
				}
				case MSG_SET_MONTH: {
					try {
						handleSetMonth(arg);
						result.setResult(null);
					} catch (IllegalStateException ex) {
						result.setResult(ex);
					}
					return true;
				}
				case MSG_SET_YEAR: {
					try {
						handleSetYear(arg);
						result.setResult(null);
					} catch (IllegalStateException ex) {
						result.setResult(ex);
					}
					return true;
				}
				case MSG_SET_DATE: {
					try {
						handleSetDate(arg);
						result.setResult(null);
					} catch (IllegalStateException ex) {
						result.setResult(ex);
					}
					return true;
				}
				}
				// Unknown codes are left unhandled.
				return false;
			}
		}
	);

	public DatePickerProxy()
	{
		super();
		Logger.dbg("DatePickerProxy ctor");
	}

	@Override
	public TiUIView createView(Activity activity)
	{
		Logger.dbg("DatePickerProxy.createView");
		_view = new DatePickerView(this, activity, _initTheme);
		_view.getLayoutParams().autoFillsHeight = true;
		_view.getLayoutParams().autoFillsWidth = true;

		if (_initBgColor != null) {
			setBackgroundColor(_initBgColor);
			_initBgColor = null;
		}
		if (_initTint != null) {
			handleSetTint(_initTint);
			_initTint = null;
		}
		// A full date wins over any stored day, month or year. Otherwise each missing part falls
		// back to today: with only month 2 given, the current year and day are kept and month 2
		// becomes Calendar month 1.
		if (_initDate != null) {
			setDate(_initDate);
			_initDate = null;
		} else {
			Calendar current = Calendar.getInstance();
			int currentDay = current.get(Calendar.DAY_OF_MONTH);
			// Made 1-based to match the script-side month, then reduced by 1 in the set call
			// below. Calendar is lenient by default, so day 31 with month 2 rolls into the next
			// month.
			int currentMonth = current.get(Calendar.MONTH) + 1;
			int currentYear = current.get(Calendar.YEAR);

			current.set(
				TiConvert.toInt(_initYear, currentYear),
				TiConvert.toInt(_initMonth, currentMonth)-1,
				TiConvert.toInt(_initDay, currentDay),
				0,
				0,
				0
			);
			long d = current.getTimeInMillis();
			Logger.dbg("DatePickerProxy.createView - set epoch: "+Math.round(d/1e3));
			_view.setDate(d);
		}
		// Cleared on both branches so day, month and year values never outlive the first view.
		_initDay = null;
		_initMonth = null;
		_initYear = null;

		if (_initFirstDayOfWeek != null) {
			setFirstDayOfWeek(_initFirstDayOfWeek);
			_initFirstDayOfWeek = null;
		}

		return _view;
	}

	@Override
	public void handleCreationDict(KrollDict dict)
	{
		super.handleCreationDict(dict);
		Logger.dbg("DatePickerProxy.handleCreationDict");

		if (dict.containsKeyAndNotNull("backgroundColor")) {
			setBackgroundColor(dict.get("backgroundColor"));
		}
		if (dict.containsKeyAndNotNull("tint")) {
			handleSetTint(dict.get("tint"));
		}
		// Any non-String theme is ignored, and the view constructor then falls back to the system
		// night mode.
		if (dict.containsKeyAndNotNull("theme")) {
			Object sTheme = dict.get("theme");
			if (sTheme instanceof String) {
				_initTheme = (String)sTheme;
			}
		}
		if (dict.containsKeyAndNotNull("showTime")) {
			setShowTime(dict.get("showTime"));
		}
		if (dict.containsKeyAndNotNull("day")) {
			setDay(dict.get("day"));
		}
		if (dict.containsKeyAndNotNull("month")) {
			setMonth(dict.get("month"));
		}
		if (dict.containsKeyAndNotNull("year")) {
			setYear(dict.get("year"));
		}
		// Only the stash matters at this point: in createView, date overrides the day, month and
		// year handled above.
		if (dict.containsKeyAndNotNull("date")) {
			setDate(dict.get("date"));
		}
		if (dict.containsKeyAndNotNull("firstDayOfWeek")) {
			setFirstDayOfWeek(dict.get("firstDayOfWeek"));
		}
	}

	public void setBackgroundColor(Object bg)
	{
		// Off the UI thread, this blocks the caller until the handler has applied the colour.
		if (!TiApplication.isUIThread()) {
			TiMessenger.sendBlockingMainMessage(_handler.obtainMessage(MSG_SET_BG_COLOR), bg);
		} else {
			handleSetBackgroundColor(bg);
		}
	}
	/**
	 * Strings are parsed with TiConvert.toColor and numbers are used as the int colour. Any other
	 * type leaves iBg null and is only logged.
	 */
	private void handleSetBackgroundColor(Object bg)
	{
		// null marks an unparsed value.
		Integer iBg = null;
		if (bg instanceof String) {
			iBg = TiConvert.toColor((String)bg);
		} else if (bg instanceof Number) {
			iBg = ((Number)bg).intValue();
		}

		if (iBg != null) {
			Logger.dbg("DatePickerProxy.setBackgroundColor: " + iBg);
			if (_view != null) {
				_view.getView().setBackgroundColor(iBg);
			} else {
				// The raw value is kept and parsed again when createView replays it through
				// setBackgroundColor.
				_initBgColor = bg;
			}
		} else {
			Logger.warn("DatePickerProxy.setBackgroundColor - illegal value: " + bg.getClass().getName());
		}
	}

	public void setTint(Object tint)
	{
		if (!TiApplication.isUIThread()) {
			TiMessenger.sendBlockingMainMessage(_handler.obtainMessage(MSG_SET_TINT), tint);
		} else {
			handleSetTint(tint);
		}
	}
	private void handleSetTint(Object tint)
	{
	}

	public void setFirstDayOfWeek(Object day)
	{
		if (!TiApplication.isUIThread()) {
			TiMessenger.sendBlockingMainMessage(_handler.obtainMessage(MSG_SET_FIRST_DAY), day);
		} else {
			handleSetFirstDayOfWeek(day);
		}
	}
	private void handleSetFirstDayOfWeek(Object day)
	{
		int week = TiConvert.toInt(day);
		Logger.dbg("DatePickerProxy.setFirstDayOfWeek: "+week);
		if (_view != null) {
			// Maps the 0-based script value onto Calendar day constants, where SUNDAY is 1: 0
			// becomes 1 (Sunday) and 1 becomes 2 (Monday).
			_view.setFirstDayOfWeek(week+1);
		} else {
			_initFirstDayOfWeek = day;
		}
	}
	public int getFirstDayOfWeek()
	{
		// Returns 0 before the view exists, otherwise CalendarView's value made 0-based, as the
		// setter takes it.
		if (_view == null) return 0;
		int week = _view.getFirstDayOfWeek() - 1;
		Logger.dbg("DatePickerProxy.getFirstDayOfWeek: "+week);
		return week;
	}
	/**
	 * Builds a local-midnight timestamp. Null fields keep the values of current, or of now when
	 * current is null, and the month is 0-based.
	 */
	public long getEpochInMillis(Long current, Integer y, Integer m, Integer d)
	{
		Calendar c = Calendar.getInstance();
		if (current != null) {
			c.setTimeInMillis(current);
		}
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);
		// Replaces only the given fields and zeroes the time. For example, with current at 17:30
		// on day 10 and d = 20, the result is day 20 at 00:00:00.000 local time.
		c.set(y != null ? y : year, m != null ? m : month, d != null ? d : day, 0, 0, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	public void setDay(Object day)
	{
		if (!TiApplication.isUIThread()) {
			TiMessenger.sendBlockingMainMessage(_handler.obtainMessage(MSG_SET_DAY), day);
		} else {
			handleSetDay(day);
		}
	}
	private void handleSetDay(Object day)
	{
		int thisDay = TiConvert.toInt(day);
		Logger.dbg("DatePickerProxy.setDay: "+thisDay);
		if (_view != null) {
			// An unchanged day skips the setDate call entirely.
			if (getDay() == thisDay) return;
			// Year and month come from the view's current date. Setting day 31 while month 2 is
			// shown rolls over into month 3.
			long d = getEpochInMillis(_view.getDate(), null, null, thisDay);
			_view.setDate(d);
		} else {
			_initDay = day;
		}
	}
	public int getDay()
	{
		if (_view == null) return 0;
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(_view.getDate());
		int thisDay = c.get(Calendar.DAY_OF_MONTH);
		Logger.dbg("DatePickerProxy.getDay: "+thisDay);
		return thisDay;
	}

	public void setMonth(Object month)
	{
		if (!TiApplication.isUIThread()) {
			TiMessenger.sendBlockingMainMessage(_handler.obtainMessage(MSG_SET_MONTH), month);
		} else {
			handleSetMonth(month);
		}
	}
	private void handleSetMonth(Object month)
	{
		int thisMonth = TiConvert.toInt(month);
		Logger.dbg("DatePickerProxy.setMonth: "+thisMonth);
		if (_view != null) {
			if (getMonth() == thisMonth) return;
			// Script months are 1-based, so 12 becomes Calendar month 11; the day is kept and may
			// roll over the same way as in handleSetDay.
			long d = getEpochInMillis(_view.getDate(), null, thisMonth-1, null);
			_view.setDate(d);
		} else {
			_initMonth = month;
		}
	}
	public int getMonth()
	{
		if (_view == null) return 0;
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(_view.getDate());
		int thisMonth = c.get(Calendar.MONTH)+1;
		Logger.dbg("DatePickerProxy.getMonth: "+thisMonth);
		return thisMonth;
	}

	public void setYear(Object year)
	{
		if (!TiApplication.isUIThread()) {
			TiMessenger.sendBlockingMainMessage(_handler.obtainMessage(MSG_SET_YEAR), year);
		} else {
			handleSetYear(year);
		}
	}
	private void handleSetYear(Object year)
	{
		int thisYear = TiConvert.toInt(year);
		Logger.dbg("DatePickerProxy.setYear: "+thisYear);
		if (_view != null) {
			if (getYear() == thisYear) return;
			long d = getEpochInMillis(_view.getDate(), thisYear, null, null);
			_view.setDate(d);
		} else {
			_initYear = year;
		}
	}
	public int getYear()
	{
		if (_view == null) return 0;
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(_view.getDate());
		int thisYear = c.get(Calendar.YEAR);
		Logger.dbg("DatePickerProxy.getYear: "+thisYear);
		return thisYear;
	}

	public void setDate(Object date)
	{
		if (!TiApplication.isUIThread()) {
			TiMessenger.sendBlockingMainMessage(_handler.obtainMessage(MSG_SET_DATE), date);
		} else {
			handleSetDate(date);
		}
	}
	private void handleSetDate(Object date)
	{
		long epoch = TiConvert.toLong(date);
		Logger.dbg("DatePickerProxy.setDate: "+epoch);
		if (_view != null) {
			// The script passes seconds: 90000 becomes 90000000 ms, which is then cut back to
			// local midnight of that day.
			long d = getEpochInMillis(epoch*1000L, null, null, null);
			_view.setDate(d);
		} else {
			_initDate = date;
		}
	}
	public long getDate()
	{
		if (_view == null) return 0;
		long d = getEpochInMillis(_view.getDate(), null, null, null);
		// The value is a multiple of 1000 ms, so rounding to seconds is exact.
		return Math.round(d/1e3);
	}

	public void setShowTime(Object showTime)
	{
		/* no implementation */
	}
}
