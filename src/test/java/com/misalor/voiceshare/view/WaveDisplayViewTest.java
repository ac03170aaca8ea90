/*
 * Checks the points that WaveDisplayView draws for a recording. draw() lays a view out at 400 by
 * 100 pixels, draws it on a bitmap and reads the private wavePoints list by reflection. Each point
 * is a y value, and 50 is the middle line.
 */
package com.misalor.voiceshare.view;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.misalor.voiceshare.domain.Recording.RecordElement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WaveDisplayViewTest {

	@SuppressWarnings("unchecked")
	private static List<Float> draw(List<RecordElement> elements) throws Exception {
		WaveDisplayView view = new WaveDisplayView(RuntimeEnvironment.getApplication(), null);
		view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 400, 100);
		view.setRecording(elements, 1000);
		view.draw(new Canvas(Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888)));
		Field f = WaveDisplayView.class.getDeclaredField("wavePoints");
		f.setAccessible(true);
		return (List<Float>) f.get(view);
	}

	@Test
	public void aRecordingIsResampledEveryFiftyMillisAndPaddedToAHundredPoints() throws Exception {
		List<RecordElement> elements = new ArrayList<RecordElement>();
		elements.add(new RecordElement(0, 0));
		elements.add(new RecordElement(100, 1000));
		elements.add(new RecordElement(200, 500));
		elements.add(new RecordElement(300, 0));
		List<Float> points = draw(elements);
		assertEquals(100, points.size());
		// the six resampled points sit in the middle of the flat padding, alternating around it
		int first = (points.size() - 6) / 2;
		assertEquals(50f, points.get(first - 1), 0.01f);
		assertEquals(50f, points.get(first), 0.01f);
		assertEquals(50f, points.get(first + 1), 0.01f);
		assertEquals(50f - 50f, points.get(first + 2), 0.01f);
		assertEquals(50f + 50f, points.get(first + 3), 0.01f);
		assertEquals(50f - 25f, points.get(first + 4), 0.01f);
		assertEquals(50f + 25f, points.get(first + 5), 0.01f);
	}

	@Test
	public void aLongRecordingIsNotPadded() throws Exception {
		List<RecordElement> elements = new ArrayList<RecordElement>();
		elements.add(new RecordElement(0, 200));
		elements.add(new RecordElement(10000, 0));
		// 10000 ms in 50 ms steps gives 200 points, which is more than a hundred, so no padding is
		// added.
		assertEquals("one point per 50 ms, the end element undrawn", 200, draw(elements).size());
	}
}
