/*
 * Drives the widget settings activity under Robolectric and checks what it stores for each widget
 * id, including the widget id it hands back. open() seeds a one-account list in the app properties
 * before every launch, so the stored account setting gets "1", as the first test checks. The tests
 * then edit preferences on the fragment, press its last view, and read the values back two ways:
 * raw strings from the shared preferences file, and the typed getters that apply each setting's
 * default and bounds.
 */
package com.obnora.widget2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ViewGroup;

import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;

import org.appcelerator.titanium.TiApplication;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Job 15: the widget's settings screen. */
@RunWith(RobolectricTestRunner.class)
public class WidgetSettingsTest {

	/**
	 * The Robolectric application, used for the app properties and for the shared preferences that
	 * the activity writes.
	 */
	final TiApplication app = (TiApplication) RuntimeEnvironment.getApplication();

	/**
	 * Each launch rewrites the accounts first, so every screen sees the same single account;
	 * setup() runs the activity through create, start and resume.
	 */
	ActivityController<HopWidgetSettings> open(Intent intent) {
		app.getAppProperties().setString("accounts", "{\"users\":{\"1\":" + WidgetTest.user("1", "me@example.com") + "}}");
		return Robolectric.buildActivity(HopWidgetSettings.class, intent).setup();
	}

	@Test
	public void okStoresTheWidgetsSettingsAndReturnsItsId() {
		// The widget id 7 comes in the launch intent, as it does when a host asks for a widget's
		// configuration.
		ActivityController<HopWidgetSettings> controller = open(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7));
		HopWidgetSettings activity = controller.get();
		// The settings fragment is the first fragment the activity's manager holds.
		SettingsFragment fragment = (SettingsFragment) activity.getSupportFragmentManager().getFragments().get(0);
		((CheckBoxPreference) fragment.findPreference(HopWidgetSettings.KEY_PREF_COLOR_STYLE)).setChecked(true);
		// A limit over the maximum is shown and kept as the maximum
		EditTextPreference limit = fragment.findPreference(HopWidgetSettings.KEY_PREF_LIMIT_NUMBER);
		// 150 exceeds the cap, so both the summary and the stored limit read 100.
		limit.setText("150");
		assertEquals("Shows up to 100 threads", limit.getSummary().toString());

		ViewGroup root = (ViewGroup) fragment.getView();
		// The fragment view's last child is clicked as the confirming control.
		root.getChildAt(root.getChildCount() - 1).performClick();
		// Runs the main looper so that work posted by the click happens before the checks.
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(activity.isFinishing());
		// The host gets RESULT_OK with the same id 7 back in the result intent.
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(7, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		SharedPreferences prefs = app.getSharedPreferences(HopWidgetSettings.PREFS_NAME, Context.MODE_PRIVATE);
		// Stored keys are the package name, then "w_", the widget id and "_", then the setting's
		// key; each value is stored as a string.
		assertEquals("true", prefs.getString("com.obnora.widget2.w_7_wdgt_color_style", null));
		assertEquals("1", prefs.getString("com.obnora.widget2.w_7_wdgt_pref_account", null));
		// The thread type was not touched, yet "c" is stored, so defaults are written too.
		assertEquals("c", prefs.getString("com.obnora.widget2.w_7_wdgt_pref_thread_type", null));
		// The stored "100" reads back as the number 100.
		assertEquals(100, HopWidgetSettings.getLimitNumber(app, 7));

		// The screen's own copies go with it, so the next widget starts from the defaults
		controller.destroy();
		// Destroying the screen leaves widget 7's stored setting in place.
		assertTrue(HopWidgetSettings.getColorStyle(app, 7));
		HopWidgetSettings next = open(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 8)).get();
		SettingsFragment nextFragment = (SettingsFragment) next.getSupportFragmentManager().getFragments().get(0);
		// Widget 8's checkbox starts unchecked even though widget 7's was checked.
		assertFalse(((CheckBoxPreference) nextFragment.findPreference(HopWidgetSettings.KEY_PREF_COLOR_STYLE)).isChecked());
	}

	@Test
	public void rotationKeepsTheScreenItsWidgetAndItsEdits() {
		ActivityController<HopWidgetSettings> controller = open(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7));
		SettingsFragment fragment = (SettingsFragment) controller.get().getSupportFragmentManager().getFragments().get(0);
		((CheckBoxPreference) fragment.findPreference(HopWidgetSettings.KEY_PREF_COLOR_STYLE)).setChecked(true);
		// Recreation mimics a configuration change such as rotation.
		controller.recreate();

		HopWidgetSettings activity = controller.get();
		fragment = (SettingsFragment) activity.getSupportFragmentManager().getFragments().get(0);
		// The unsaved checkbox edit survives recreation.
		assertTrue(((CheckBoxPreference) fragment.findPreference(HopWidgetSettings.KEY_PREF_COLOR_STYLE)).isChecked());
		ViewGroup root = (ViewGroup) fragment.getView();
		root.getChildAt(root.getChildCount() - 1).performClick();
		assertEquals(7, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		assertTrue(HopWidgetSettings.getColorStyle(app, 7));
		// Nothing is stored under widget id 0, so the recreated screen still works for widget 7.
		assertFalse(app.getSharedPreferences(HopWidgetSettings.PREFS_NAME, Context.MODE_PRIVATE).contains("com.obnora.widget2.w_0_wdgt_pref_account"));
	}

	@Test
	public void withoutAWidgetIdTheScreenFinishes() {
		// With no widget id extra, the screen cancels and finishes without adding its fragment.
		HopWidgetSettings activity = open(new Intent()).get();
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
		assertTrue(activity.getSupportFragmentManager().getFragments().isEmpty());
	}

	@Test
	public void storedStringsReadAsEachSettingsRule() {
		// Widget 3 has nothing stored, so each getter returns its default: limit 20, thread type
		// "c", account colours on, colour style off.
		assertEquals(20, HopWidgetSettings.getLimitNumber(app, 3));
		assertEquals("c", HopWidgetSettings.getThreadType(app, 3));
		assertTrue(HopWidgetSettings.getShowAccountColors(app, 3));
		assertFalse(HopWidgetSettings.getColorStyle(app, 3));
		HopWidgetSettings.setPref(app, 3, HopWidgetSettings.KEY_PREF_LIMIT_THREADS, "true");
		HopWidgetSettings.setPref(app, 3, HopWidgetSettings.KEY_PREF_LIMIT_NUMBER, "abc");
		// A limit that is not a number falls back to the default 20.
		assertEquals(20, HopWidgetSettings.getLimitNumber(app, 3));
		HopWidgetSettings.setPref(app, 3, HopWidgetSettings.KEY_PREF_LIMIT_NUMBER, "250");
		// 250 is clamped down to 100.
		assertEquals(100, HopWidgetSettings.getLimitNumber(app, 3));
		HopWidgetSettings.setPref(app, 3, HopWidgetSettings.KEY_PREF_LIMIT_THREADS, "false");
		// With the limit switch off, the limit reads 0 whatever number is stored.
		assertEquals(0, HopWidgetSettings.getLimitNumber(app, 3));
		HopWidgetSettings.setPref(app, 3, HopWidgetSettings.KEY_PREF_ACCOUNT_COLORS, "no");
		// Only the string "false" turns account colours off; "no" still reads as on.
		assertTrue(HopWidgetSettings.getShowAccountColors(app, 3));
		HopWidgetSettings.setPref(app, 3, HopWidgetSettings.KEY_PREF_ACCOUNT_COLORS, "false");
		assertFalse(HopWidgetSettings.getShowAccountColors(app, 3));
	}
}
