package com.obnora.app;

import android.content.Intent;

import com.obnora.gcmjs2.Gcmjs2Module;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start: `mvn -B test -Dtest=StartExample`. Robolectric creates the Application from
 * the manifest (SpikeApplication registers the modules), the launcher activity opens, and this
 * class plays the JavaScript host for the push module.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

	@Test
	public void start() {
		SpikeApplication app = (SpikeApplication) RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		SpikeActivity activity = Robolectric.buildActivity(SpikeActivity.class, launch).setup().get();
		System.out.println("started " + app.getClass().getName() + " " + app.getAppInfo().getVersion()
			+ ", launcher " + activity.getClass().getName());

		// JavaScript: var gcm = require('com.obnora.gcmjs2'); gcm.getMainActivityClassName()
		Gcmjs2Module gcm = new Gcmjs2Module();
		System.out.println("gcmjs2.getMainActivityClassName() -> " + gcm.getMainActivityClassName());
	}
}
