/*
 * Plays GIF data handed over as a byte array in an image view, pausing and resuming the animation
 * with the view's visibility and with the application moving between background and foreground.
 * setBytes decodes the bytes into a GifDrawable, shows and starts it, and registers one activity
 * transition listener per view; clear, run on detach or for a null buffer, stops the animation,
 * swaps in a transparent placeholder and unregisters that listener. The start, stop and query
 * methods act only while the current drawable is a GifDrawable. A static helper center-crops a
 * bitmap to a target size with optional rounded corners.
 */
package org.appcelerator.titanium.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import org.appcelerator.titanium.TiApplication;

import pl.droidsonroids.gif.GifDrawable;

public class GifImageView extends pl.droidsonroids.gif.GifImageView {
    private static final String TAG = "[HOP][JDT][GIF]";

    public GifImageView(Context context) {
        super(context);
    }

    public GifImageView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public GifImageView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
    }

    private GifDrawable getGifDrawable()
    {
        GifDrawable gifDrawable = null;
        // Yields null for any other drawable, including the transparent placeholder set by clear,
        // so every caller treats that state as no GIF loaded.
        Drawable drawable = getDrawable();
        if (drawable != null && drawable instanceof GifDrawable)
            gifDrawable = (GifDrawable)drawable;

        return gifDrawable;
    }

    /**
     * Created lazily by setBytes and removed by clear; while registered, the anonymous listener
     * holds this view, so the application keeps the view reachable until clear runs.
     */
    private TiApplication.ActivityTransitionListener _activityStateListener = null;

    @Override
    protected void onDetachedFromWindow()
    {
        // The view is detached from its window.
        // We should clean up all resources/allocation/listeners, that can keep
        // this view in memory

        super.onDetachedFromWindow();

        // Detaching must unregister the transition listener, or the application-level registration
        // would keep this view and its drawable alive.
        clear();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility)
    {
        super.onVisibilityChanged(changedView, visibility);

        GifDrawable gifDrawable = getGifDrawable();
        if (gifDrawable == null)
            return;

        // Any other value, INVISIBLE or GONE, stops the animation.
        if (visibility == View.VISIBLE)
        {
            // Image view is visible. Show it
            Log.d(TAG, "GifImageView: onVisibilityChanged - show, view=" + this.hashCode());
            gifDrawable.start();
        }
        else // visibility == View.INVISIBLE || visibility == View.GONE
        {
            // Image view is hidden. Hide it
            Log.d(TAG, "GifImageView: onVisibilityChanged - hide, view=" + this.hashCode());
            gifDrawable.stop();
        }
    }

    public void clear() {
        GifDrawable gifDrawable = getGifDrawable();
        if (gifDrawable != null) {
            // Stopping first and then replacing the drawable leaves getGifDrawable returning null,
            // which turns later start and stop calls into no-ops.
            gifDrawable.stop();

            ColorDrawable d = new ColorDrawable(Color.TRANSPARENT);
            setImageDrawable(d);
        }

        // Remove listener since this view will be destroyed
        if (_activityStateListener != null) {
            TiApplication.removeActivityTransitionListener(_activityStateListener);
            _activityStateListener = null;
        }
    }

    public int setBytes(byte[] buffer)
    {
        // A null buffer works as an explicit reset and reports zero frames.
        if (buffer == null)
        {
            // Clear
            clear();
            return 0;
        }

        GifDrawable drawable = null;
        try
        {
            drawable = new GifDrawable(buffer);
        }
        catch (Exception exc)
        {
            // Decoding errors are only logged; the method then returns 0 and leaves the drawable
            // that was already shown in place.
            Log.e(TAG, "TiImageView: setGif - error: " + exc.getMessage(), exc);
        }

        if (drawable == null)
        {
            return 0;
        }

        setImageDrawable(drawable);
        drawable.start();

        // Register listener that handle window activity
        // event like "activity.pause()", so that we can change GifDrawable
        // state in this case.
        if (_activityStateListener == null) {
            // Built only on the first successful setBytes; later calls reuse it, so the view never
            // registers twice.
            _activityStateListener = new TiApplication.ActivityTransitionListener() {

                @Override
                public void onActivityTransition(boolean inBackground) {
                    if (inBackground) {
                        // Parent windows is pause. Hide animation
                        Log.d(TAG, "GifImageView: onActivityTransition - pause, view=" + hashCode());
                        // These calls look up the drawable at the time of the event, so they
                        // follow whatever GIF is current rather than the one loaded when the
                        // listener was made.
                        stopAnimation();
                    } else {
                        // Parent windows is resume. Show animation
                        Log.d(TAG, "GifImageView: onActivityTransition - resume, view=" + hashCode());
                        startAnimation();
                    }
                }
            };

            TiApplication.addActivityTransitionListener(_activityStateListener);
        }

        // Callers get 0 for null or undecodable input and the decoded frame count otherwise.
        return drawable.getNumberOfFrames();
    }

    public void startAnimation()
    {
        Log.d(TAG, "GifImageView: startAnimation, view=" + GifImageView.this.hashCode());

        GifDrawable gifDrawable = getGifDrawable();
        if (gifDrawable != null)
        {
            gifDrawable.start();
        }
    }

    public void stopAnimation()
    {
        Log.d(TAG, "GifImageView: stopAnimation, view=" + GifImageView.this.hashCode());

        GifDrawable gifDrawable = getGifDrawable();
        if (gifDrawable != null)
        {
            gifDrawable.stop();
        }
    }

    public boolean isGifLoaded() {

        return getGifDrawable() != null;
    }

    public boolean isAnimating()
    {
        boolean isAnimate = false;
        GifDrawable gifDrawable = getGifDrawable();
        if (gifDrawable != null)
            isAnimate = gifDrawable.isRunning();

        return isAnimate;
    }

    public void setTargetSize(int width, int height, int frameCount) {
    }

    public int getGifWidth()
    {
        int width = 0;

        // Returns 0 only when there is no drawable at all; any other drawable, including the
        // placeholder from clear, reports its own intrinsic width.
        Drawable drawable = getDrawable();
        if (drawable != null)
            width = drawable.getIntrinsicWidth();

        return width;
    }

    public int getGifHeight()
    {
        int height = 0;

        Drawable drawable = getDrawable();
        if (drawable != null)
            height = drawable.getIntrinsicHeight();

        return height;
    }

    /**
     * Returns null for a null bitmap or when the target surface can't be created; a non-positive
     * size, or same size with no radius, yields a plain copy instead.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int w, int h, int cornerRadius) {
        if (bitmap == null) {
            return null;
        }

        if (w <= 0 || h <= 0 || (bitmap.getWidth() == w && bitmap.getHeight() == h && cornerRadius == 0)) {
            return TiUIHelper.createBitmap(bitmap);
        }

        float srcWidth = bitmap.getWidth();
        float srcHeight = bitmap.getHeight();
        float dstWidth = w;
        float dstHeight = h;

        // Center-crop: the larger scale makes the source cover the target, and dsWidth by dsHeight
        // is the source region with the target's aspect ratio. For a 200x100 source into 50x50, sx
        // is 0.25 and sy 0.5, so the scale is 0.5, the region is 100x100 at x=50, y=0, and it
        // fills the whole 50x50 surface.
        float sx = dstWidth / srcWidth;
        float sy = dstHeight / srcHeight;
        float dsScale = Math.max(sx, sy);
        int dsWidth = Math.round(dstWidth / dsScale);
        int dsHeight = Math.round(dstHeight / dsScale);

        int x = Math.round((srcWidth - dsWidth) / 2);
        int y = Math.round((srcHeight - dsHeight) / 2);

        Rect src = new Rect(x, y, x + dsWidth, y + dsHeight);

        Bitmap surface = TiUIHelper.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        if (surface == null) {
            return null;
        }

        Paint paint = null;
        Canvas canvas = new Canvas(surface);

        RectF dst = new RectF(0, 0, w, h);

        // A negative radius skips this block and draws a square-cornered crop.
        if (cornerRadius > 0) {
            paint = new Paint();
            paint.setAntiAlias(true);
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(0xFF424242);
            // The rounded rectangle acts as an opaque mask; with SRC_IN the bitmap drawn next
            // keeps only pixels inside it, so the mask's own color never shows.
            canvas.drawRoundRect(dst, cornerRadius, cornerRadius, paint);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        }

        canvas.drawBitmap(bitmap, src, dst, paint);
        return surface;
    }
}
