/*
 * Quick Settings tile that opens the app's launcher activity and shows an unread-message count.
 * updateUnread stores the count in a static field shared by every instance and asks the system to
 * rebind the tile. The system then calls onStartListening, which reads that field to set or clear
 * the description and, on API 29 and later, the subtitle. onClick skips locked devices and starts
 * the package's launch intent while collapsing the panel.
 */
package com.obnora.tiles;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
import android.util.Log;

import androidx.core.service.quicksettings.PendingIntentActivityWrapper;
import androidx.core.service.quicksettings.TileServiceCompat;

/**
 * Quick Settings Tile to launch ObnoRa
 */
@TargetApi(24)
public class LaunchTileService extends TileService {
	private static final String TAG = "[HOP][TILE]";
	
	/**
	 * Unread count last pushed by updateUnread; -1 until the first push, and any value of 0 or
	 * below shows no count.
	 */
	private static int _unread = -1; 

	private static void logd(String s) { 
		Log.v(TAG, "[LAUNCH TILE] " + s);
	}
	private static void logw(String s) { 
		Log.w(TAG, "[LAUNCH TILE] " + s);
	}
	
	@Override
	public void onTileAdded() {
		logd("onTileAdded");
    }

	@Override
    public void onTileRemoved() { 
		logd("onTileRemoved");
    }
	
	@Override
    public void onStartListening() {
    	final Tile tile = getQsTile();
    	if (tile == null) return;
    	
    	final int state = tile.getState();
    	logd("onStartListening - state: "+ (state == Tile.STATE_ACTIVE? "active": (state == Tile.STATE_INACTIVE? "inactive": "unavailable")) + ", unread: "+ _unread);
    	
    	// With no count, clear a description and subtitle left over from an earlier count.
    	if (_unread <= 0) {
        	tile.setContentDescription("");
        	if (Build.VERSION.SDK_INT >= 29) {
        		tile.setSubtitle("");
        	}
        } else {
        	// get label
        	final Context context = getApplicationContext();
        	final Resources res = context.getResources();
 
        	String tile_label;
	    	// A count of exactly 1 uses the singular string; e.g. 5 uses the plural string
	    	// formatted with 5, or "5 unread messages" when that resource is missing.
	    	if (_unread == 1) {
		    	final int id_str_tilename = res.getIdentifier("tile_launch_unread_message", "string", "com.obnora.app");
		    	tile_label = id_str_tilename != 0 ? res.getString(id_str_tilename) : "1 unread message"; 
	    	} else {
		    	final int id_str_tilename = res.getIdentifier("tile_launch_unread_messages", "string", "com.obnora.app");
		    	tile_label = id_str_tilename != 0 ? res.getString(id_str_tilename, _unread) : String.format("%d unread messages", _unread);
			}
	    	
	    	tile.setContentDescription(tile_label);
	    	if (Build.VERSION.SDK_INT >= 29) {
	        	tile.setSubtitle(tile_label);
	    	}
	    }
		
		tile.setState(Tile.STATE_ACTIVE);
		tile.updateTile();
    }
	
	@Override
    public void onStopListening() {
		logd("onStopListening");
    }
	
	@Override
    public void onClick() {
		if (isLocked()) {
			logw("onClick - locked state");
			return;
		}
		if (isLocked()) {
			logw("onClick - secure state");
			return;
		}
		logd("onClick - lauch app");
		
		final String pkg = getPackageName();
		final PackageManager pm = getPackageManager();
		
		// getLaunchIntentForPackage returns null when the package has no launcher activity, in
		// which case the click does nothing.
		final Intent intent = pm.getLaunchIntentForPackage(pkg);
		if (intent != null) {
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

			final PendingIntentActivityWrapper pending = new PendingIntentActivityWrapper(this, 0, intent, 
					PendingIntent.FLAG_IMMUTABLE, false);
			
			TileServiceCompat.startActivityAndCollapse(this, pending);
		}
    }
	
	/**
	 * Can be called with any context; below API 24 tile services don't exist, so it returns before
	 * touching the count.
	 */
	public static void updateUnread(Context context, int unread) {
		if (Build.VERSION.SDK_INT < 24) return;
		
		logd("updateData - "+ unread);
		_unread = unread;

		// Asks the system to start listening on the tile so onStartListening runs and redraws with
		// the new count.
		requestListeningState(context, new ComponentName("com.obnora.app", "com.obnora.tiles.LaunchTileService"));
    }
}
