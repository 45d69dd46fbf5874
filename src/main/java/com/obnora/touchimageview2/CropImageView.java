/*
 * Keeps a source bitmap, a lazily built copy turned by _angle, and a crop frame in that copy's
 * pixel coordinates. Drawing and touch both recompute the same fit scale and offsets, so screen
 * positions map to frame coordinates and back. onDraw paints the image, a shaded surround, thirds
 * guides and corner handles. onTouchEvent picks a corner or the whole frame on press, then moves
 * or resizes it on drag. Changing the image or angle drops the cached copy, and any change of
 * image, angle or mode resets the frame.
 */
package com.obnora.touchimageview2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * ImageView that shows its bitmap turned by an angle, fitted and centred, with a crop frame over it
 * that the user moves by dragging inside it and resizes by dragging a corner. The frame is kept in
 * the rotated image's pixels; getCroppedBitmap cuts that part out.
 */
public class CropImageView extends ImageView {
    public enum CropMode { RATIO_1_1, RATIO_FREE }

    /**
     * What setImageBitmap got; _rotated is derived from it and rebuilt on demand whenever it is
     * set back to null.
     */
    private Bitmap _source;
    private Bitmap _rotated;
    private float _angle = 0f;
    private CropMode _mode = CropMode.RATIO_FREE;
    /**
     * Crop frame in the rotated bitmap's pixels, not view pixels; empty when there is no image.
     */
    private final RectF _frame = new RectF();
    private final Paint _overlay = paint(0x77000000, Paint.Style.FILL);
    private final Paint _guide = paint(0xBBFFFFFF, Paint.Style.STROKE);
    private final Paint _border = paint(0xBBFFFFFF, Paint.Style.STROKE);
    private final Paint _handle = paint(0xBBFFFFFF, Paint.Style.FILL);
    /**
     * Handle diameter in view pixels; the touch reach and the resize minimum are derived from it.
     */
    private float _handleSize;
    // drag state: -1 none, 0..3 corner (top-left, top-right, bottom-left, bottom-right), 4 move
    private int _drag = -1;
    /**
     * Previous touch point in image pixels, updated after every event so each move applies only
     * the step since the last one.
     */
    private float _lastX, _lastY;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHandleSizeInDp(14);
        // The border is 2dp wide, so 4px on a density-3 screen; the guide lines keep the paint's
        // default stroke width.
        _border.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    private static Paint paint(int color, Paint.Style style) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(color);
        p.setStyle(style);
        return p;
    }

    public void setHandleSizeInDp(int dp) {
        _handleSize = dp * getResources().getDisplayMetrics().density;
        invalidate();
    }

    public void setOverlayColor(int color) {
        _overlay.setColor(color);
        invalidate();
    }

    public void setGuideColor(int color) {
        _guide.setColor(color);
        invalidate();
    }

    public void setFrameColor(int color) {
        _border.setColor(color);
        invalidate();
    }

    public void setHandleColor(int color) {
        _handle.setColor(color);
        invalidate();
    }

    public void setCropMode(CropMode mode) {
        _mode = mode;
        resetFrame();
    }

    public float getAngle() {
        return _angle;
    }

    /** Turns the image by angle degrees from its original orientation and resets the frame. */
    public void setAngle(float angle) {
        _angle = angle;
        // Dropped so rotated() rebuilds the turned copy before resetFrame measures it.
        _rotated = null;
        resetFrame();
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        // The ImageView keeps the drawable, but onDraw lets it paint only when there is no bitmap
        // or no size; otherwise the rotated copy is drawn directly.
        super.setImageBitmap(bm);
        _source = bm;
        _rotated = null;
        resetFrame();
    }

    /** The frame's part of the rotated image, or null without an image. */
    public Bitmap getCroppedBitmap() {
        Bitmap bm = rotated();
        if (bm == null || _frame.isEmpty()) {
            return null;
        }
        // Rounding can push an edge a pixel past the bitmap, so left and top are floored at 0 and
        // width and height cut to what remains; createBitmap throws on an area outside the bitmap.
        int left = Math.max(0, Math.round(_frame.left));
        int top = Math.max(0, Math.round(_frame.top));
        int w = Math.min(bm.getWidth() - left, Math.round(_frame.width()));
        int h = Math.min(bm.getHeight() - top, Math.round(_frame.height()));
        return Bitmap.createBitmap(bm, left, top, w, h);
    }

    private Bitmap rotated() {
        if (_rotated == null && _source != null) {
            Matrix m = new Matrix();
            m.postRotate(_angle);
            // A multiple of 360, including 0, reuses the source itself rather than making a copy.
            _rotated = (_angle % 360f == 0f) ? _source
                    : Bitmap.createBitmap(_source, 0, 0, _source.getWidth(), _source.getHeight(), m, true);
        }
        return _rotated;
    }

    /** The whole image, or its largest centred square for RATIO_1_1. */
    private void resetFrame() {
        Bitmap bm = rotated();
        if (bm == null) {
            _frame.setEmpty();
        } else {
            float w = bm.getWidth(), h = bm.getHeight();
            float s = Math.min(w, h);
            if (_mode == CropMode.RATIO_1_1) {
                // Example: 1200x800 gives s = 800 and the frame (200, 0, 1000, 800).
                _frame.set((w - s) / 2f, (h - s) / 2f, (w + s) / 2f, (h + s) / 2f);
            } else {
                _frame.set(0, 0, w, h);
            }
        }
        invalidate();
    }

    /** Scale and offsets that fit the rotated image into the view, centred. */
    private float[] fit(Bitmap bm) {
        // Example: a 1000x800 view and a 2000x1000 image give scale 0.5 and offsets 0 and 150, so
        // the image fills the width and sits centred vertically.
        float scale = Math.min((float) getWidth() / bm.getWidth(), (float) getHeight() / bm.getHeight());
        return new float[] {scale, (getWidth() - bm.getWidth() * scale) / 2f, (getHeight() - bm.getHeight() * scale) / 2f};
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Bitmap bm = rotated();
        if (bm == null || getWidth() == 0 || getHeight() == 0) {
            super.onDraw(canvas);
            return;
        }
        float[] f = fit(bm);
        RectF image = new RectF(f[1], f[2], f[1] + bm.getWidth() * f[0], f[2] + bm.getHeight() * f[0]);
        canvas.drawBitmap(bm, null, image, null);
        // Frame mapped to view pixels with the same scale and offsets as the image.
        RectF r = new RectF(f[1] + _frame.left * f[0], f[2] + _frame.top * f[0], f[1] + _frame.right * f[0], f[2] + _frame.bottom * f[0]);
        // Four shading strips: full width above and below the frame, then left and right of it
        // between its top and bottom, so no area is darkened twice.
        canvas.drawRect(image.left, image.top, image.right, r.top, _overlay);
        canvas.drawRect(image.left, r.bottom, image.right, image.bottom, _overlay);
        canvas.drawRect(image.left, r.top, r.left, r.bottom, _overlay);
        canvas.drawRect(r.right, r.top, image.right, r.bottom, _overlay);
        for (int i = 1; i < 3; i++) {
            canvas.drawLine(r.left + r.width() * i / 3f, r.top, r.left + r.width() * i / 3f, r.bottom, _guide);
            canvas.drawLine(r.left, r.top + r.height() * i / 3f, r.right, r.top + r.height() * i / 3f, _guide);
        }
        canvas.drawRect(r, _border);
        // Corners are drawn in the same order as the drag codes: even i on the left, i below 2 on
        // the top.
        for (int i = 0; i < 4; i++) {
            canvas.drawCircle(i % 2 == 0 ? r.left : r.right, i < 2 ? r.top : r.bottom, _handleSize / 2f, _handle);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Bitmap bm = rotated();
        if (bm == null || getWidth() == 0 || getHeight() == 0) {
            return super.onTouchEvent(event);
        }
        float[] f = fit(bm);
        // touch point in the rotated image's pixels
        float x = (event.getX() - f[1]) / f[0];
        float y = (event.getY() - f[2]) / f[0];
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // 1.5 handle sizes of screen distance, turned into image pixels by dividing by the
                // scale.
                float reach = _handleSize * 1.5f / f[0];
                // A press inside the frame moves it; the corner loop then overrides that, and a
                // later corner wins when a small frame puts several within reach.
                _drag = _frame.contains(x, y) ? 4 : -1;
                for (int i = 0; i < 4; i++) {
                    if (Math.abs(x - (i % 2 == 0 ? _frame.left : _frame.right)) <= reach
                            && Math.abs(y - (i < 2 ? _frame.top : _frame.bottom)) <= reach) {
                        _drag = i;
                    }
                }
                // Stops a scrolling parent from taking the gesture while the frame is dragged.
                if (_drag >= 0) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (_drag == 4) {
                    // Clamped so the frame stays inside the image: with left at 10, a step of -30
                    // moves it by only -10.
                    float dx = Math.max(-_frame.left, Math.min(bm.getWidth() - _frame.right, x - _lastX));
                    float dy = Math.max(-_frame.top, Math.min(bm.getHeight() - _frame.bottom, y - _lastY));
                    _frame.offset(dx, dy);
                } else if (_drag >= 0) {
                    // The smallest side is two handle sizes on screen, expressed in image pixels.
                    resize(_drag, x, y, bm.getWidth(), bm.getHeight(), _handleSize * 2f / f[0]);
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                _drag = -1;
                break;
        }
        _lastX = x;
        _lastY = y;
        // Returning false for a press that hits neither the frame nor a corner means the view gets
        // none of that gesture's later events.
        return _drag >= 0 || event.getActionMasked() != MotionEvent.ACTION_DOWN;
    }

    /** Moves corner c to (x, y) against the opposite corner, inside the image, square if fixed. */
    private void resize(int c, float x, float y, float width, float height, float min) {
        // Signs point from the fixed opposite corner (ax, ay) toward the dragged one; maxW and
        // maxH are the room from that anchor to the image edge on that side.
        float sx = (c % 2 == 0) ? -1f : 1f, sy = (c < 2) ? -1f : 1f;
        float ax = (sx < 0) ? _frame.right : _frame.left, ay = (sy < 0) ? _frame.bottom : _frame.top;
        float maxW = (sx < 0) ? ax : width - ax, maxH = (sy < 0) ? ay : height - ay;
        // Dragging past the anchor gives a negative length, which is held at the minimum, so the
        // frame never flips; the minimum itself gives way when the room is smaller.
        float w = Math.min(maxW, Math.max(Math.min(min, maxW), (x - ax) * sx));
        float h = Math.min(maxH, Math.max(Math.min(min, maxH), (y - ay) * sy));
        if (_mode == CropMode.RATIO_1_1) {
            // Square mode takes the larger side, capped by the smaller room.
            w = h = Math.min(Math.max(w, h), Math.min(maxW, maxH));
        }
        // Example: a 1000x800 image, frame (100, 100, 500, 500), corner 3 dragged to (900, 700): w
        // 800, h 600, so free mode gives (100, 100, 900, 700) and square mode 700 each, (100, 100,
        // 800, 800).
        _frame.set(Math.min(ax, ax + sx * w), Math.min(ay, ay + sy * h), Math.max(ax, ax + sx * w), Math.max(ay, ay + sy * h));
    }
}
