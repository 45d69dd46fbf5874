package com.obnora.touchimageview2;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView zoomed by pinch and double tap through its image matrix. The zoom is relative to the
 * base fit (FIT_CENTER unless setZoom names another scale type) and stays within min/max. While the
 * zoomed image can still pan in a direction, it reports canScrollHorizontally, so a parent pager
 * takes the swipe only at the image's edges.
 */
public class TouchImageView extends ImageView {
    private final Matrix _matrix = new Matrix();
    private ScaleType _baseType = ScaleType.FIT_CENTER;
    private float _minZoom = 1f;
    private float _maxZoom = 3f;
    private float _zoom = 1f;
    // image point (as a fraction of its width and height) shown at the view centre
    private float _focusX = 0.5f;
    private float _focusY = 0.5f;
    private ScaleGestureDetector _scaleDetector;
    private GestureDetector _gestureDetector;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TouchImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        super.setScaleType(ScaleType.MATRIX);
        _scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector d) {
                zoomAt(_zoom * d.getScaleFactor(), d.getFocusX(), d.getFocusY());
                return true;
            }
        });
        _gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (!_scaleDetector.isInProgress()) {
                    float[] size = imageSize();
                    if (size != null) {
                        _focusX += dx / size[0];
                        _focusY += dy / size[1];
                        updateMatrix();
                    }
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                zoomAt(_zoom > _minZoom ? _minZoom : _maxZoom, e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return performClick();
            }
        });
    }

    public void setMinZoom(float min) {
        _minZoom = min;
        setZoom(_zoom);
    }

    public float getMinZoom() {
        return _minZoom;
    }

    public void setMaxZoom(float max) {
        _maxZoom = max;
        setZoom(_zoom);
    }

    public float getMaxZoom() {
        return _maxZoom;
    }

    public float getCurrentZoom() {
        return _zoom;
    }

    public void setZoom(float scale) {
        setZoom(scale, _focusX, _focusY, _baseType);
    }

    /**
     * Zooms to scale (kept within min/max) with the image point (focusX, focusY), given as
     * fractions of the image's width and height, at the view centre, over a base fit of scaleType.
     */
    public void setZoom(float scale, float focusX, float focusY, ScaleType scaleType) {
        _zoom = Math.max(_minZoom, Math.min(_maxZoom, scale));
        _focusX = focusX;
        _focusY = focusY;
        _baseType = (scaleType == null || scaleType == ScaleType.MATRIX) ? ScaleType.FIT_CENTER : scaleType;
        updateMatrix();
    }

    /** Drops the image and the zoom, freeing the bitmap for the loader's cache. */
    public void release() {
        setImageDrawable(null);
        setZoom(1f, 0.5f, 0.5f, _baseType);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        updateMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateMatrix();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getDrawable() == null) {
            return super.onTouchEvent(event);
        }
        // a pinch stays with the image, whatever the pager makes of its horizontal moves
        if (event.getPointerCount() > 1 && getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        _scaleDetector.onTouchEvent(event);
        _gestureDetector.onTouchEvent(event);
        return true;
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        float[] size = imageSize();
        if (size == null || size[0] <= getWidth()) {
            return false;
        }
        float left = getWidth() / 2f - _focusX * size[0];
        return direction < 0 ? left < -0.5f : left + size[0] > getWidth() + 0.5f;
    }

    /** Zooms keeping the image point under the view point (x, y) in place. */
    private void zoomAt(float scale, float x, float y) {
        float[] size = imageSize();
        if (size == null) {
            return;
        }
        float fx = _focusX + (x - getWidth() / 2f) / size[0];
        float fy = _focusY + (y - getHeight() / 2f) / size[1];
        float ratio = Math.max(_minZoom, Math.min(_maxZoom, scale)) / _zoom;
        _focusX = fx - (x - getWidth() / 2f) / (size[0] * ratio);
        _focusY = fy - (y - getHeight() / 2f) / (size[1] * ratio);
        setZoom(scale);
    }

    /** Base scales for the drawable in this view, or null while there is no image or no size. */
    private float[] baseScale() {
        Drawable d = getDrawable();
        if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0 || getWidth() == 0 || getHeight() == 0) {
            return null;
        }
        float sx = (float) getWidth() / d.getIntrinsicWidth();
        float sy = (float) getHeight() / d.getIntrinsicHeight();
        switch (_baseType) {
            case CENTER:
                return new float[] {1f, 1f};
            case CENTER_CROP:
                sx = sy = Math.max(sx, sy);
                break;
            case CENTER_INSIDE:
                sx = sy = Math.min(1f, Math.min(sx, sy));
                break;
            case FIT_XY:
                break;
            default:
                sx = sy = Math.min(sx, sy);
        }
        return new float[] {sx, sy};
    }

    /** Shown width and height of the image at the current zoom. */
    private float[] imageSize() {
        float[] base = baseScale();
        if (base == null) {
            return null;
        }
        Drawable d = getDrawable();
        return new float[] {d.getIntrinsicWidth() * base[0] * _zoom, d.getIntrinsicHeight() * base[1] * _zoom};
    }

    /** Centred where the image is smaller than the view, else kept against the edges. */
    private static float offset(float focus, float size, float view) {
        if (size <= view) {
            return (view - size) / 2f;
        }
        return Math.max(view - size, Math.min(0f, view / 2f - focus * size));
    }

    private void updateMatrix() {
        // null while ImageView's constructor sets an image from the layout's attributes
        float[] base = (_matrix == null) ? null : baseScale();
        if (base == null) {
            return;
        }
        float[] size = imageSize();
        float tx = offset(_focusX, size[0], getWidth());
        float ty = offset(_focusY, size[1], getHeight());
        _focusX = (getWidth() / 2f - tx) / size[0];
        _focusY = (getHeight() / 2f - ty) / size[1];
        _matrix.setScale(base[0] * _zoom, base[1] * _zoom);
        _matrix.postTranslate(tx, ty);
        setImageMatrix(_matrix);
    }
}
