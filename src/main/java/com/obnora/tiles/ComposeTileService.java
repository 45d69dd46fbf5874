/*
 * Quick Settings tile service that opens a new-message screen in the host app. When the tile
 * becomes visible, onStartListening sets its label, description and, on API 29 and later, subtitle
 * from a string resource looked up by name, then marks the tile active. onClick does nothing while
 * the device is locked; otherwise it builds an explicit intent to the compose activity and starts
 * it while collapsing the panel. The remaining callbacks only log.
 */
package com.obnora.tiles;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
import android.util.Log;

import androidx.core.service.quicksettings.PendingIntentActivityWrapper;
import androidx.core.service.quicksettings.TileServiceCompat;

/**
 * Quick Settings Tile to start ObnoRa compose screen
 */
@TargetApi(24)
public class ComposeTileService extends TileService {
	private static final String TAG = "[HOP][TILE]"; 

	private static void logd(String s) { 
		Log.v(TAG, "[COMPOSE TILE] "+ s);
	}
	private static void logw(String s) { 
		Log.w(TAG, "[COMPOSE TILE] "+ s); 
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
		logd("onStartListening");
    	final Tile tile = getQsTile();
    	if (tile == null) return;
    	
    	final Context context = getApplicationContext();
    	final Resources res = context.getResources();
    	// getIdentifier returns 0 when no such string exists in that package, which selects the
    	// built-in English label below.
    	final int id_str_tilename = res.getIdentifier("tile_launch_compose", "string", "com.obnora.app");
    	final String tile_label = id_str_tilename != 0 ? res.getString(id_str_tilename) : "New Spike Message"; 
    	tile.setLabel(tile_label);
    	tile.setContentDescription(tile_label);
    	// Tile.setSubtitle exists only from API 29, so older devices show just the label.
    	if (Build.VERSION.SDK_INT >= 29) {
        	tile.setSubtitle(tile_label);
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
		// Returns without launching while the keyguard is shown.
		if (isLocked()) {
			logw("onClick - locked state");
			return;
		}
		if (isLocked()) {
			logw("onClick - secure state");
			return;
		}
		logd("onClick - lauch app in compose mode");
		
		final Intent intent = new Intent("com.obnora.hopandroid2.action.NEW_MESSAGE_ACTION");
		intent.setComponent(new ComponentName("com.obnora.app", "com.obnora.hopandroid2.NewMessageActivity"));
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		final PendingIntentActivityWrapper pending = new PendingIntentActivityWrapper(this, 0, intent, 
				PendingIntent.FLAG_IMMUTABLE, false);
		// A failure to start the activity is logged rather than thrown out of the tile callback.
		try {
			TileServiceCompat.startActivityAndCollapse(this, pending);
		} catch(Throwable e) { Log.w(TAG, "[COMPOSE TILE] onClick - start failed", e); }
		
    }
}
