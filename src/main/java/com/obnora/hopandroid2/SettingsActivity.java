/*
 * Puts a fixed settings JSON into SendIntentReceiver's shared slot and into the "jsondata" extra,
 * then relaunches this app's launcher activity and finishes.
 */
package com.obnora.hopandroid2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class SettingsActivity extends Activity {
	
	private static void logd(String data) {
		Log.d("[HOP][ACT-SETTINGS]", "[HOP][ACT-SETTINGS] " + data);
	}
	 
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logd("onCreate");
        
        // Carries settingsAction in place of the shareAction key that share payloads hold.
        final String data = "{\"settingsAction\":true}";
        SendIntentReceiver.setData(data);
		
		// This literal is only used if getPackageName throws.
		String pkg = "com.obnora.app";
		try {
			pkg = getPackageName();
		} catch (Throwable ex) {
		}
		
		final Intent outgoing = getPackageManager().getLaunchIntentForPackage(pkg);
        outgoing.addCategory(Intent.CATEGORY_LAUNCHER);
        outgoing.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        
        outgoing.putExtra("jsondata", data);
		finish();
        startActivity(outgoing);
    }
	
	@Override
    public void onDestroy() {
		logd("onDestroy");
		super.onDestroy();
	}
}
