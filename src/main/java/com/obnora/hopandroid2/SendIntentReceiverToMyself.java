/*
 * Runs the same share flow as SendIntentReceiver but marks the payload as sent to oneself.
 * ShareTask calls SendIntentReceiver.getSharedData with toMyself set, stores the JSON through
 * SendIntentReceiver.setData and passes it as the "jsondata" extra when relaunching this app's
 * launcher activity. Without data it clears the shared slot and finishes.
 */
package com.obnora.hopandroid2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import org.appcelerator.kroll.common.LoggingAsyncTask;

public class SendIntentReceiverToMyself extends Activity {
	public static final String TAG = "[HOP][TO-ME]";
	
	protected static void logd(String data) {
		Log.d(TAG, TAG + " " + data);
	}
	
	protected static void loge(String data) {
		Log.e(TAG, TAG + " " + data);
	}
	 
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        final Intent incoming = this.getIntent();
        if(incoming == null) {
        	loge("onCreate: missing intent");
        	finish();
        } else {
        	// The task takes this activity as params[0] and the intent as params[1].
        	new ShareTask().start(this, incoming);
        }
    }
	
	@Override
    public void onDestroy() {
		logd("onDestroy");
		super.onDestroy();
	}
	
	public static class ShareTask extends LoggingAsyncTask<Object, Void, Void> {
		@Override
		protected Void execBackground(final Object... params) {
			// params[0] is the activity passed here
			SendIntentReceiverToMyself activity = (SendIntentReceiverToMyself)params[0];
			Intent incoming = (Intent)params[1];
			
			// true adds "toMyself":true to the JSON.
			String data = SendIntentReceiver.getSharedData(activity, incoming, true);
			if(data == null) {
				loge("onCreate: no data");
				SendIntentReceiver.setData(null);
				activity.finish();
			} else {
				SendIntentReceiver.setData(data);
				logd("onCreate: launch hop application - " + data);
				
				String pkg = "com.obnora.app";
				try {
					pkg = activity.getPackageName();
				} catch (Throwable ex) {
				}
				
				final Intent outgoing = activity.getPackageManager().getLaunchIntentForPackage(pkg);
		        outgoing.addCategory(Intent.CATEGORY_LAUNCHER);
		        // CLEAR_TOP is not set here, unlike in SendIntentReceiver, so activities above an
		        // existing launcher instance stay in place.
		        outgoing.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		        
		        outgoing.putExtra("jsondata", data);
		        activity.startActivity(outgoing);
		        activity.finish();
			}
	        
			return null;
		}
	}
}
