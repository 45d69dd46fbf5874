// Stands in for com.visualizer.amplitude.AudioRecordView, an amplitude-meter view library that no registry
// here serves: it keeps the amplitudes it is given and draws each as a vertical chunk, the newest on the
// right, in the chunk colour over the view's background.
package com.visualizer.amplitude;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.View;

import java.util.ArrayList;

public class AudioRecordView extends View {
	/** The largest amplitude a recorder reports (MediaRecorder.getMaxAmplitude). */
	private static final float MAX_AMPLITUDE = 32767f;

	private final ArrayList<Float> chunks = new ArrayList<>();
	private final Paint chunkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float chunkWidth;
	private float chunkSpace;

	public AudioRecordView(Context context) {
		super(context);
		chunkWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, context.getResources().getDisplayMetrics());
		chunkSpace = chunkWidth / 2;
		chunkPaint.setColor(Color.RED);
		chunkPaint.setStrokeWidth(chunkWidth);
		chunkPaint.setStrokeCap(Paint.Cap.ROUND);
	}

	/** Drops the chunks drawn so far. */
	public void recreate() {
		chunks.clear();
		invalidate();
	}

	/** Adds a chunk for the amplitude; chunks that no longer fit leave on the left. */
	public void update(int amplitude) {
		chunks.add(Math.min(1f, Math.max(0, amplitude) / MAX_AMPLITUDE));
		int fit = getWidth() > 0 ? (int) (getWidth() / (chunkWidth + chunkSpace)) + 1 : Integer.MAX_VALUE;
		while (chunks.size() > fit) {
			chunks.remove(0);
		}
		invalidate();
	}

	public void setChunkColor(int color) {
		chunkPaint.setColor(color);
		invalidate();
	}

	public void setChunkWidth(float width) {
		chunkWidth = width;
		chunkPaint.setStrokeWidth(width);
		invalidate();
	}

	public void setChunkSpace(float space) {
		chunkSpace = space;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float middle = getHeight() / 2f;
		float x = getWidth() - chunkWidth / 2;
		for (int i = chunks.size() - 1; i >= 0 && x >= 0; i--, x -= chunkWidth + chunkSpace) {
			float half = Math.max(chunkWidth / 2, chunks.get(i) * middle);
			canvas.drawLine(x, middle - half, x, middle + half, chunkPaint);
		}
	}
}
