/*
 * Adapter for a grid of square image thumbnails backed by a list of ScrollerItem. getView builds
 * or reuses a FrameLayout cell holding the image and a centred play icon. It loads the item's
 * preview asynchronously through the application's image loader and shows the icon only for items
 * whose type is "video". A click fires a "click" event on the proxy with the item's index. The
 * constructor resolves the placeholder and play-icon drawables by name into static fields, so
 * adapters share them and a newer adapter can overwrite them.
 */
package com.obnora.touchimageview2;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorSpace;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.titanium.TiApplication;
import org.appcelerator.titanium.proxy.TiViewProxy;
import org.appcelerator.titanium.util.TiUIHelper;

public class GridViewImageAdapter extends BaseAdapter 
{
	/**
	 * Drawable id shown while a thumbnail loads; 0 until an adapter is built, and overwritten by
	 * each new adapter.
	 */
	private static int ID_IMG_EMPTY = 0;

	private final TiViewProxy _proxy;
	private ArrayList<ScrollerItem> _items = null;
	
	private final int _imageWidth;
	
	/**
	 * Play icon scaled to 40dp square, shared by all adapters; stays null if the play_overlay
	 * drawable can't be decoded, and then no icon is added to cells.
	 */
	private static Bitmap _playOverlay;
	
	private final DisplayImageOptions _options;
	
	public GridViewImageAdapter(TiViewProxy proxy, Activity activity, int imageWidth) 
	{
		_proxy = proxy;
		_items = new ArrayList<ScrollerItem>();
		_imageWidth = imageWidth;

		_options = new DisplayImageOptions.Builder()
		  .cacheInMemory(true) 
		  .cacheOnDisk(true)
		  .considerExifParams(true) // support image orientation
		  .bitmapConfig(Bitmap.Config.ARGB_8888)
		  .build();		
		
		final Resources res = activity.getResources();
		String pkg = "com.obnora.app";
		// Falls back to the hard-coded package name if getPackageName throws.
		try {
			pkg = activity.getPackageName();
		} catch(Throwable t) {}
		
		ID_IMG_EMPTY = res.getIdentifier("empty", "drawable", pkg);

		final int ID_IMG_PLAY = res.getIdentifier("play_overlay", "drawable", pkg);
		
		final BitmapFactory.Options options = new BitmapFactory.Options();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			options.inPreferredColorSpace = ColorSpace.get(ColorSpace.Named.SRGB);
		}
		final Bitmap bmOrg = BitmapFactory.decodeResource(res, ID_IMG_PLAY, options);
		
		if (bmOrg != null) {
			// Converts 40dp to whole pixels for the current density, e.g. 40 × 2.0 gives 80 px on
			// a density-2.0 screen.
			final int factor = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, res.getDisplayMetrics());
			_playOverlay = TiUIHelper.createScaledBitmap(bmOrg, factor, factor, false);
			// Keeps the unscaled bitmap when scaling returns null.
			if (_playOverlay == null) _playOverlay = bmOrg;
		}
	}
	
	public void release()
	{
		_items.clear();
		_items = null;
	}
	
	public void setData(ArrayList<ScrollerItem> items)
	{
		_items = items;
	}
	
	public ArrayList<ScrollerItem> getData()
	{
		return _items;
	}
	
	@Override
	public int getCount() 
	{
		return _items.size();
	}

	@Override
	public Object getItem(int pos) 
	{
		if (pos >= 0 && pos < _items.size()) return _items.get(pos);
		return null;
	}

	@Override
	public long getItemId(int position) 
	{
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) 
	{ 
		ViewGroup container;
		ViewHolder holder;
		
		// New cells are sized _imageWidth square and keep their ViewHolder in the container's tag
		// so recycled cells skip building views again.
		if (convertView == null) {
			container = new FrameLayout(_proxy.getActivity());
			container.setLayoutParams(new AbsListView.LayoutParams(_imageWidth, _imageWidth)); // always squared size
			
			holder = new ViewHolder();
			holder.image = new ImageView(_proxy.getActivity());
			holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
			container.addView(holder.image, new FrameLayout.LayoutParams(_imageWidth, _imageWidth));
			
			holder.overlay = new ImageView(_proxy.getActivity());
			holder.overlay.setScaleType(ImageView.ScaleType.CENTER_CROP);
			if (_playOverlay != null) {
				holder.overlay.setImageBitmap(_playOverlay);
				container.addView(holder.overlay, new FrameLayout.LayoutParams(_playOverlay.getWidth(), _playOverlay.getHeight(), Gravity.CENTER));
			}
			container.setTag(holder);
		} else {
			container = (ViewGroup) convertView;
			holder = (ViewHolder)container.getTag();
		}

		// getItem returns null for a position outside the list, leaving a recycled cell's old
		// content in place.
		final ScrollerItem item = (ScrollerItem)getItem(position);
		if (item == null) {
			Logger.warn("GridViewImageAdapter: getView - item doesn't exist "+ position);
			return container;
		}

		setImageInView(item.preview, holder.image);
		// holder.overlay is created for every cell, so this call works even when no play icon was
		// added to the container.
		holder.overlay.setVisibility("video".equals(item.dtype)? View.VISIBLE: View.GONE);
		
		holder.image.setOnClickListener(new View.OnClickListener() 
		{	  
			@Override
			public void onClick(View v) 
			{
				Logger.dbg("GridViewImageAdapter: getView - item click: "+ position +", "+ item.name);
				KrollDict arg = new KrollDict();
				// The event carries item.index, the item's own index, rather than the adapter
				// position.
				arg.put("position", item.index);
				_proxy.fireEvent("click", arg);
			}
		});
		
		return container;
	}
	
	private void setImageInView(final String imageUrl, final ImageView imageView) 
	{   
		// The URL tag marks which image this view currently wants; the load callback compares
		// against it so a recycled view doesn't get a stale bitmap.
		imageView.setTag(imageUrl);
		imageView.setImageResource(ID_IMG_EMPTY);

		Logger.dbg("GridViewImageAdapter: setImageInView - start loading "+ imageUrl);
		
		String url = imageUrl.startsWith("/res/")? ("assets://Resources"+ imageUrl): imageUrl;
		
		try {
			TiApplication.getImageLoader().loadImage(url, imageView.hashCode(), new ImageSize(_imageWidth, _imageWidth), _options, new SimpleImageLoadingListener() 
			{  
				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason reason) 
				{ 
					// On out-of-memory the loader's memory cache is emptied so later loads have
					// room; the cell keeps the placeholder.
					if (reason.getType() == FailReason.FailType.OUT_OF_MEMORY) {
						Logger.warn("GridViewImageAdapter: setImageInView - load failed - out of memory: "+ imageUri);
						TiApplication.getImageLoader().clearMemoryCache();
					} else {
						Logger.warn("GridViewImageAdapter: setImageInView - load failed - reason: "+ reason.getType() +" - "+ imageUri);
					}
					
					// note: leave image blank if we failed to load the image
				}
				@Override   
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) 
				{ 
					if (_items == null) return; // just in case adapter was freed, but image is in load queue
				
					Logger.dbg("GridViewImageAdapter: setImageInView - done loading "+ loadedImage.getWidth() +"x"+ loadedImage.getHeight());
					 
					// check that this image is still for this cell
					final String tag = (String)imageView.getTag();
					if (imageUrl.equals(tag)) {
						imageView.setImageBitmap(loadedImage);
					}
				} 
			});
			
		} catch(IllegalArgumentException e) {
			Logger.err("GridViewImageAdapter: setImageInView failed: "+e.getMessage(), e);
		}
	}
	
	static class ViewHolder
	{
		public ImageView image;
		public ImageView overlay;
	}
}
