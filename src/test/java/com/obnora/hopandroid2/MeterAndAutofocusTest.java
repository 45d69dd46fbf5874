/*
 * Robolectric tests for two views driven from JavaScript through their proxies: an audio level
 * meter and a text field whose mode can be set and read back. The meter test gives the view a
 * fixed size and feeds it amplitudes. It then intercepts drawLine on a stub Canvas to check each
 * chunk's colour and height, and checks that recreate empties the meter. The autofocus test checks
 * that a mode set before the view exists reaches the view, and that it can be read back through a
 * getter and as a property.
 */
package com.obnora.hopandroid2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.EditText;

import com.obnora.app.SpikeActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 22: the audio level meter and the autofocus view. */
@RunWith(RobolectricTestRunner.class)
public class MeterAndAutofocusTest {

	/**
	 * JUnit builds a new instance for each test method, so each test gets its own activity;
	 * setup() takes it through create, start and resume before the proxies use it.
	 */
	private final Activity activity = Robolectric.buildActivity(SpikeActivity.class).setup().get();

	@Test
	public void meterDrawsAChunkPerAmplitudeInTheChunkColour() {
		// JavaScript: hopandroid2.createAudioRecord({chunkColor:'#ff0000ff', chunkWidth:3, chunkSpace:2}); update() thrice
		AudioRecordProxy proxy = new AudioRecordProxy();
		proxy.setActivity(activity);
		proxy.handleCreationDict(PickersTest.dict("chunkColor", "#ff0000ff", "backgroundColor", "#ff000000", "chunkWidth", 3, "chunkSpace", 2));
		View meter = proxy.getOrCreateView().getNativeView();
		// Without a layout the view is 0 by 0; a 60-pixel height lets the loudest chunk be checked
		// as exactly 60.
		meter.layout(0, 0, 300, 60);
		proxy.update(1000);
		proxy.update(32767);
		// The third amplitude is given as text, so update is expected to take a numeric string as
		// well as a number.
		proxy.update("16000");

		List<Integer> chunks = new ArrayList<>();
		List<Float> heights = new ArrayList<>();
		// The Canvas subclass draws nothing; it records each line's paint colour and its length
		// stopY - startY, which is the chunk's height.
		meter.draw(new Canvas() {
			@Override
			public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
				chunks.add(paint.getColor());
				heights.add(stopY - startY);
			}
		});
		// "#ff0000ff" read as ARGB is opaque blue, equal to Color.BLUE; three updates give three
		// chunks, and the black background is not drawn as a line.
		assertEquals(List.of(Color.BLUE, Color.BLUE, Color.BLUE), chunks);
		// newest first: the loudest fills the height
		assertTrue(heights.get(1) == 60 && heights.get(0) < 60 && heights.get(2) < heights.get(0));

		// After recreate, the same view is expected to hold no amplitudes, so a second draw
		// records no line.
		proxy.recreate();
		chunks.clear();
		meter.draw(new Canvas() {
			@Override
			public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
				chunks.add(paint.getColor());
			}
		});
		assertTrue(chunks.isEmpty());
	}

	@Test
	public void autofocusModeRoundTripsOnAnEditText() {
		AutofocusViewProxy proxy = new AutofocusViewProxy();
		proxy.setActivity(activity);
		// The mode is set before any view exists, so the view created next must pick it up.
		proxy.setMode(2);
		assertTrue(proxy.getOrCreateView().getNativeView() instanceof EditText);
		assertEquals(2, proxy.getMode());
		proxy.setMode(3);
		assertEquals(3, proxy.getMode());
		// The same mode is also exposed as the softKeyboardOnFocus property, holding the latest
		// value, 3.
		assertEquals(3, proxy.getProperty("softKeyboardOnFocus"));
	}
}
