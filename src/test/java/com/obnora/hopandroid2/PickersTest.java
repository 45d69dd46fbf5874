/*
 * Robolectric tests for the date and time picker proxies, each checked against the Android
 * CalendarView or TimePicker it wraps. Values set in a creation dictionary must show in the native
 * view. Changes made in the native view must reach a JavaScript listener as events, with the
 * conversions between the two sides: 1-based months, a 0-based first day of week, and dates in
 * whole seconds at local midnight. Colours given by name or as hex must become the same background
 * for both pickers and the audio meter. The dict helper is shared with the meter test.
 */
package com.obnora.hopandroid2;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.CalendarView;
import android.widget.TimePicker;

import com.obnora.app.SpikeActivity;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;

import org.appcelerator.kroll.JsFunction;
import org.appcelerator.kroll.KrollDict;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Job 21: the date picker and time picker views. */
@RunWith(RobolectricTestRunner.class)
public class PickersTest {

	/**
	 * A new activity is built for each test, because JUnit creates a new instance per test method.
	 */
	private final Activity activity = Robolectric.buildActivity(SpikeActivity.class).setup().get();

	@Test
	public void datePickerShowsItsDateAndFiresDateChange() throws Exception {
		// JavaScript: hopandroid2.createDatePicker({theme:'dark', day:24, month:12, year:2026}), with a dateChange listener
		DatePickerProxy proxy = new DatePickerProxy();
		proxy.setActivity(activity);
		// Month 12 is the JavaScript, 1-based form: the calendar shows Calendar.DECEMBER, which is
		// 11, while getMonth still answers 12.
		proxy.handleCreationDict(dict("theme", "dark", "day", 24, "month", 12, "year", 2026));
		JsFunction listener = new JsFunction();
		proxy.addEventListener("dateChange", listener);
		// getOrCreateView builds the view after the creation values and the listener are in place,
		// so the calendar starts on the preset date.
		CalendarView calendar = ((DatePickerView) proxy.getOrCreateView()).getView();
		Calendar shown = Calendar.getInstance();
		shown.setTimeInMillis(calendar.getDate());
		assertEquals(24, shown.get(Calendar.DAY_OF_MONTH));
		assertEquals(Calendar.DECEMBER, shown.get(Calendar.MONTH));
		assertEquals(12, proxy.getMonth());

		// the user picks 3 January 2027 (the calendar counts months from 0)
		CalendarView.OnDateChangeListener onChange = ReflectionHelpers.getField(ReflectionHelpers.getField(calendar, "mDelegate"), "mOnDateChangeListener");
		onChange.onSelectedDayChange(calendar, 2027, Calendar.JANUARY, 3);
		KrollDict event = listener.next();
		// Calendar.JANUARY is 0, and the event reports 1, so the proxy adds one on the way out.
		assertEquals(1, event.getInt("month").intValue());
		assertEquals(3, event.getInt("day").intValue());
		assertEquals(2027, event.getInt("year").intValue());
		// The event's date must equal the proxy's getDate, so both use the same units and the same
		// midnight rounding.
		assertEquals(proxy.getDate(), ((Number) event.get("date")).longValue());
	}

	@Test
	public void whiteIsAColourWeeksStartWhereSetAndDatesAreLocalMidnight() {
		DatePickerProxy date = new DatePickerProxy();
		date.setActivity(activity);
		CalendarView calendar = ((DatePickerView) date.getOrCreateView()).getView();
		// The named colour "white" and the hex "#ffffff" below must both give exactly Color.WHITE
		// as a ColorDrawable background.
		date.setBackgroundColor("white");
		assertEquals(Color.WHITE, ((ColorDrawable) calendar.getBackground()).getColor());
		TimePickerProxy time = new TimePickerProxy();
		time.setActivity(activity);
		TimePicker picker = ((TimePickerView) time.getOrCreateView()).getView();
		time.setBackgroundColor("#ffffff");
		assertEquals(Color.WHITE, ((ColorDrawable) picker.getBackground()).getColor());
		AudioRecordProxy meter = new AudioRecordProxy();
		meter.setActivity(activity);
		meter.handleCreationDict(dict("backgroundColor", "white"));
		assertEquals(Color.WHITE, ((ColorDrawable) meter.getOrCreateView().getNativeView().getBackground()).getColor());

		// The proxy counts days from 0, one below Calendar's constants: 1 must become
		// Calendar.MONDAY, which is 2.
		date.setFirstDayOfWeek(1); // Monday, counted from 0
		assertEquals(1, date.getFirstDayOfWeek());
		assertEquals(Calendar.MONDAY, calendar.getFirstDayOfWeek());

		long midnight = new GregorianCalendar(2027, Calendar.JANUARY, 3).getTimeInMillis();
		// Setting a time of noon plus 999 ms checks that getDate drops both the time of day and
		// the milliseconds.
		calendar.setDate(midnight + 12 * 3600000L + 999); // noon and 999 ms
		// Expected value: local midnight of 3 January 2027 in whole seconds, midnight / 1000.
		assertEquals(midnight / 1000, date.getDate());
	}

	@Test
	public void timePickerGivesItsTimeAndFiresTimeChange() throws Exception {
		// JavaScript: hopandroid2.createTimePicker({time:{hour:14, minute:5}, is24Hour:true})
		TimePickerProxy proxy = new TimePickerProxy();
		proxy.setActivity(activity);
		// The preset time is a nested dictionary of hour and minute, and is24Hour is a plain
		// boolean.
		proxy.handleCreationDict(dict("time", dict("hour", 14, "minute", 5), "is24Hour", true));
		JsFunction listener = new JsFunction();
		proxy.addEventListener("timeChange", listener);
		TimePicker picker = ((TimePickerView) proxy.getOrCreateView()).getView();
		assertEquals(dict("hour", 14, "minute", 5), proxy.getTime());
		assertEquals(true, proxy.getIs24Hour());

		// Applying the preset time already queued a timeChange event, so without clearing, next()
		// would return that one instead of the user's change.
		listener.calls.clear(); // setting the preset time fired too
		// setMinute on the picker triggers its change listener, standing in for the user.
		picker.setMinute(30); // the user turns the minutes
		// The event carries the whole time, with the unchanged hour 14 and the new minute 30.
		assertEquals(dict("hour", 14, "minute", 30), listener.next());
	}

	/**
	 * Builds a KrollDict from alternating key and value arguments; an odd count throws
	 * ArrayIndexOutOfBoundsException at pairs[i + 1], and a key that is not a String throws
	 * ClassCastException.
	 */
	static KrollDict dict(Object... pairs) {
		KrollDict d = new KrollDict();
		for (int i = 0; i < pairs.length; i += 2) {
			d.put((String) pairs[i], pairs[i + 1]);
		}
		return d;
	}
}
