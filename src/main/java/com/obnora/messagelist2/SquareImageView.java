package com.obnora.messagelist2;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Image view of the message rows (attachments, cards, quotes). It is measured square on its
 * width, unless a size was forced for a landscape image. clear() stops a running animation and
 * drops the image, so the view can be reused.
 */
public class SquareImageView extends ImageView {
	private int _forcedWidth = 0;
	private int _forcedHeight = 0;

	public SquareImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setForcedSize(int width, int height) {
		_forcedWidth = width;
		_forcedHeight = height;
		requestLayout();
	}

	public void clear() {
		Drawable drawable = getDrawable();
		if (drawable instanceof Animatable) {
			((Animatable) drawable).stop();
		}
		setImageDrawable(null);
		_forcedWidth = _forcedHeight = 0;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (_forcedWidth > 0 && _forcedHeight > 0) {
			setMeasuredDimension(_forcedWidth, _forcedHeight);
			return;
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = getMeasuredWidth();
		setMeasuredDimension(width, width);
	}
}
