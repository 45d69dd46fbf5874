package com.obnora.widget2;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorSpace;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

import org.appcelerator.titanium.TiApplication;
import org.appcelerator.titanium.util.TiUIHelper;

/**
 * Supplies the rows of one app widget's collection view; rows are loaded from a content provider
 * query in onDataSetChanged.
 */
public class StackRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {
	private final Context _ctx;
	private final int _appWidgetId;
	private ArrayList<HopDataProvider.HopThreadData> _threads;
	private boolean _isDark = false;
	/**
	 * Time of the last scheduled list reload, used to allow at most one reload alarm per 300 ms.
	 */
	private long _pendingRefresh = 0; 
	private int _badgeId = 0;
	/**
	 * Static, so each new factory overwrites it for all instances.
	 */
	private static int IMAGE_SIZE;
	private int _placeholder = 0;
	private final DisplayMetrics _dm;
	
	public StackRemoteViewsFactory(Context ctx, Intent intent) {
		_ctx = ctx;

		// Row image edge of 48 scaled pixels, e.g. scaledDensity 2.0 gives 96 px.
		IMAGE_SIZE = Math.round(_ctx.getResources().getDisplayMetrics().scaledDensity * 48);

		_appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
				AppWidgetManager.INVALID_APPWIDGET_ID);
		_isDark = HopWidgetSettings.getColorStyle(_ctx, _appWidgetId);
		_badgeId = HopWidgetProvider.getRes("drawable.widget_unseen_badge");
		_placeholder = HopWidgetProvider.getRes("drawable.picture_placeholder");
		_dm = ctx.getResources().getDisplayMetrics();
	}

	public void onCreate() {
		Logger.trace("RemoteViewsFactory: onCreate");

		HopDataProvider.refreshAllThreads(_ctx,
				AppWidgetManager.getInstance(_ctx), _appWidgetId);
		HopWidgetProvider.registerObserver(_ctx);
	}
	
	public void onDestroy() {
		Logger.trace("RemoteViewsFactory: onDestroy");
	}

	/**
	 * Stays 0 until onDataSetChanged gets a cursor back.
	 */
	public int getCount() {
		if (_threads == null) {
			return 0;
		}
		
	    return _threads.size();
	}

	/**
	 * A bad position or a missing layout gives the loading view, which can itself be null.
	 */
	public RemoteViews getViewAt(final int position) {
		if (_threads == null ||
	    	position >= _threads.size() || position < 0) {
			if (_threads == null) {
				Logger.warn("RemoteViewsFactory: getViewAt - position: " + position + " - no data");
			} else {
				Logger.warn("RemoteViewsFactory: getViewAt - position: " + position + " out of bounds: " + _threads.size());
			}
			
			return getLoadingView(); 
	    }
	    
	    final HopDataProvider.HopThreadData row = _threads.get(position);
	    int resId = HopWidgetProvider.getRes(_isDark ? "layout.widget_item_rev" : "layout.widget_item");
	    if (resId <= 0) {
	    	Logger.err("RemoteViewsFactory: getViewAt - position: " + position + " - no layout resource");
	    	return getLoadingView();
	    }
	    
	    final RemoteViews view = new RemoteViews(_ctx.getPackageName(), resId);
	    
	    final int itemId = HopWidgetProvider.getRes("id.widget_item");
	    if (itemId < 0) {
	    	Logger.err("RemoteViewsFactory: getViewAt - position: " + position + " - no item resource");
	    	return getLoadingView();
	    }

	    int rowId;

	    // Row image
	    if ((rowId = HopWidgetProvider.getRes("id.row_image")) >= 0) {
		    if (HopWidgetProvider.isWide(_appWidgetId)) {
	    		view.setViewVisibility(rowId, View.VISIBLE);
		    	
		    	if (row.image != null && row.image.length() > 0) {
				    ImageSize imageSize = new ImageSize(IMAGE_SIZE, IMAGE_SIZE);

		    		// Try to set an image
				    ImageLoader imageLoader = TiApplication.getImageLoader();
				    if (imageLoader != null) {
				    	
					    // The same key is used for the lookup and for both cache writes below, so
					    // a later refresh finds the stored bitmap.
					    final String key = MemoryCacheUtils.generateKey(row.image, imageSize);
					    
					    Bitmap bitmap = imageLoader.getMemoryCache().get(key);
					    
					    // On a cache miss this pass shows only the placeholder; the image is put
					    // in the memory cache and the scheduled reload draws it.
					    if (bitmap == null) {
					    	final long baseTime = System.currentTimeMillis();

					    	if (_placeholder != 0) {
					    		view.setInt(rowId, "setBackgroundResource", _placeholder);
					    	}				    	

					    	// Many rows missing images in one pass schedule only one reload.
					    	if (baseTime - _pendingRefresh > 300) {

						    	// Enqueue a list refresh
						    	_pendingRefresh = baseTime;
					            AlarmManager alarmManager = (AlarmManager) _ctx.getSystemService(Context.ALARM_SERVICE);
					            Intent iReload = new Intent(_ctx, HopWidgetProvider.class);
					            iReload.setAction(HopWidgetProvider.ACTION_R_LIST);
					            iReload.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, _appWidgetId);
					            // Extras are ignored when PendingIntents are matched, so the
					            // intent's own URI as data keeps each widget id's reload separate.
					            iReload.setData(Uri.parse(iReload.toUri(Intent.URI_INTENT_SCHEME)));
					            PendingIntent retry = PendingIntent.getBroadcast(_ctx, 0, iReload, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
					            // RTC does not wake the device; the reload fires about 1 s later.
					            alarmManager.set(AlarmManager.RTC, baseTime + 1000, retry);
					    	}

					    	// We'll have to wait until the image is cached and the list refreshed
				    		if (row.image.startsWith("/")) {
				    			// Local file
				    			try {
				    				final File file = new File(row.image);
				    		        final BitmapFactory.Options options = new BitmapFactory.Options();
				    		        
				    		        // inPreferredColorSpace exists only from API 26.
				    		        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				    		        	options.inPreferredColorSpace = ColorSpace.get(ColorSpace.Named.SRGB);
				    		        }
				    		        
				    		        final Bitmap loaded = BitmapFactory.decodeStream(new FileInputStream(file),
				    		        		null, options);
				    				imageLoader.getMemoryCache().put(key, loaded);

				    			} catch (Exception e) {
				    				Logger.err("RemoteViewsFactory: failed to load image " + row.image + " - " + e.getMessage());
				    			}
				    		} else {
			    				try {
									DisplayImageOptions options = TiApplication.getImageLoaderDisplayOptions();

					    			imageLoader.loadImage(row.image,
					    					imageSize,
					    					options,
					    					new SimpleImageLoadingListener() {
					    						@Override
					    						public void onLoadingComplete(final String imageUri,
					    								View view,
					    								final Bitmap loadedImage) {
					    							
						    						imageLoader.getMemoryCache().put(key, loadedImage);
				    					}
				    					});
				    			} catch (IllegalArgumentException e) {
				    				Logger.err("RemoteViewsFactory: failed to load image: " + e.getMessage(), e);
				    			}
				    		}
				    	}
				    	
					    // Set only on a cache hit; freshly loaded images appear after the reload.
					    if (bitmap != null) {
					    	view.setImageViewBitmap(rowId, bitmap);
					    }
				    } else {
					    Logger.err("RemoteViewsFactory: failed to get image loader");
				    }
		    	}
		    	
		    } else {
	    		// Narrow widgets hide the image column.
	    		view.setViewVisibility(rowId, View.GONE);
		    }
	    }

		// Date	    
	    if (row.date != null && (rowId = HopWidgetProvider.getRes("id.row_date")) >= 0) {
	    	view.setTextViewText(rowId, row.date);				    	
	    }
	    
	    // Name
	    final int rowNameId = HopWidgetProvider.getRes("id.row_name");
	    if (row.name != null && rowNameId >= 0) {	    	
	    	view.setTextViewText(rowNameId, row.name);				    	
	    }

	    // Text
	    if (row.text != null && (rowId = HopWidgetProvider.getRes("id.row_text")) >= 0) {	    	
		    // Adds a trailing blank line after the text.
		    view.setTextViewText(rowId, row.text + "\n ");
	    }
	    
		// Account color
	    rowId = HopWidgetProvider.getRes("id.row_accountcolor");
	    // Color 0 means no account color; both branches set visibility and name padding explicitly
	    // so nothing is left from a previous row.
	    if (row.color != 0) {
		    if (rowId >= 0) {
		    	// A 10x10 swatch filled with the color; the layout scales it.
		    	Bitmap bitmap = TiUIHelper.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
		    	if (bitmap != null) {
		    		bitmap.eraseColor(row.color);
				    view.setImageViewBitmap(rowId, bitmap);
				    view.setViewVisibility(rowId, View.VISIBLE);		    
			    }
		    	if (rowNameId >= 0) {
		    		// Indents the name by 10 dp, e.g. 20 px at density 2.0.
		    		view.setViewPadding(rowNameId, dp2px(10), 0, 0, 0);
		    	}
		    }
	    } else {
		    if (rowId >= 0) {
			    view.setViewVisibility(rowId, View.GONE);
		    }
		    if (rowNameId >= 0) {
		    	view.setViewPadding(rowNameId, 0, 0, 0, 0);
		    }
	    }
	    
	    // Badge count
	    if ((rowId = HopWidgetProvider.getRes("id.row_unseenbadge")) >= 0) {
		    if (row.unread > 0) {
			    view.setViewVisibility(rowId, View.VISIBLE);
			    
			    // 1 shows the bare badge, 2 to 98 show the count, 99 and more show "99".
			    view.setTextViewText(rowId, row.unread == 1 ? "" : row.unread >= 99 ? "99" : String.valueOf(row.unread));
			    
			    if (_badgeId != 0) {
			    	view.setInt(rowId, "setBackgroundResource", _badgeId);
			    } else {
			    	Logger.err("RemoteViewsFactory: failed to load badge");
			    }
		    } else {
			    view.setViewVisibility(rowId, View.GONE);
		    }
	    }

	    // Click handling
	    final Intent intent = new Intent();
	    final Bundle extras = new Bundle();

	    extras.putString(HopWidgetProvider.EXTRA_ATID, row.atid);
	    extras.putInt(HopWidgetProvider.EXTRA_POSITION, position);
	    intent.putExtras(extras);

	    // Merged into the collection's click template; atid and position identify the tapped row.
	    view.setOnClickFillInIntent(itemId, intent);
	    
	    return view;
	}

	/**
	 * Returning null makes the host use its default loading view.
	 */
	public RemoteViews getLoadingView() {
		final int viewId = HopWidgetProvider.getRes(_isDark ? "layout.widget_item_empty_rev" : "layout.widget_item_empty");
		if (viewId <= 0) {
			Logger.err("RemoteViewsFactory: getLoadingView - no layout resource");
			return null;
		}
			
		return new RemoteViews(_ctx.getPackageName(), viewId);
	}

	public int getViewTypeCount() {
	    return 1;
	}

	/**
	 * Ids are positions, so they are not stable across data changes.
	 */
	public long getItemId(int position) {
	    return position;
	}

	public boolean hasStableIds() {
	    return false;
	}

	public void onDataSetChanged() {
	    // The provider query runs under this app's identity, not the binding caller's.
	    final long identityToken = Binder.clearCallingIdentity();
	    
	    Cursor cursor = null;

	    try {
	    	// Query this widget's threads from the content provider
	    	final Uri uri = Uri.parse("content://com.obnora.widget2.provider/"
	    			+ _appWidgetId);
	    			    	
	    	cursor = _ctx.getContentResolver().query(uri, null, null, null, null);

	    	// Without a cursor, a refresh is forced and the current rows are kept.
	    	if (cursor == null) {
	    		// Forced refresh
	    		AppWidgetManager manager = AppWidgetManager.getInstance(_ctx);
	    		HopDataProvider.refreshAllThreads(_ctx, manager, _appWidgetId);
	    	} else { 
	    		final int size = cursor.getCount();
	    		final ArrayList<HopDataProvider.HopThreadData> newData = size == 0
		    		? new ArrayList<HopDataProvider.HopThreadData>()
	    			: new ArrayList<HopDataProvider.HopThreadData>(size);
	    		
	    		final int atidIndex = cursor.getColumnIndex("atid");
	    		final int imageIndex = cursor.getColumnIndex("image");
	    		final int dateIndex = cursor.getColumnIndex("date");
	    		final int nameIndex = cursor.getColumnIndex("name");
	    		final int textIndex = cursor.getColumnIndex("text");
	    		final int colorIndex = cursor.getColumnIndex("color");
	    		final int unreadIndex = cursor.getColumnIndex("unread");

	    		while (cursor.moveToNext()) {
	    			final String atid = cursor.getString(atidIndex);
	    			final String image = cursor.getString(imageIndex);
	    			final String date = cursor.getString(dateIndex);
	    			final String name = cursor.getString(nameIndex);
	    			final String text = cursor.getString(textIndex);
	    			final int color = cursor.getInt(colorIndex);
	    			final int unread = cursor.getInt(unreadIndex);

	    			// Build row data
	    			newData.add(new HopDataProvider.HopThreadData(atid, image, date,
	    					name, text, color, unread, 0L));
	    		}

	    		// The list is swapped whole, so readers see either the old or the new rows.
	    		_threads = newData;
	    	}
	    } finally {
	    	if (cursor != null) {
	    		cursor.close();
	    	}
	    	
	    	// Restored in finally so a failed query does not leave the identity cleared.
	    	Binder.restoreCallingIdentity(identityToken);
	    }
	}

	private int dp2px(float dp) {
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, _dm));
	}	
}
