/*
 * Tests that the spectrum view turns captured FFT data into vertical line columns. The Visualizer
 * shadow reports a capture size range of 128 to 1024. The test feeds one FFT capture through
 * Robolectric's Visualizer source, draws the view into a canvas that keeps the points passed to
 * drawLines, and checks the second and third columns.
 */
package com.android.utils.ui.spectrum;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.audiofx.Visualizer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SpectrumViewTest.ShadowVisualizerDevice.class)
public class SpectrumViewTest {
	/** Robolectric's Visualizer shadow, with the device's capture size range. */
	@Implements(Visualizer.class)
	public static class ShadowVisualizerDevice extends ShadowVisualizer {
		@Implementation
		protected static int[] getCaptureSizeRange() {
			return new int[] { 128, 1024 };
		}
	}

	static class LinesCanvas extends Canvas {
		/**
		 * Holds the points from the last drawLines call, four floats for each column: x, bottom y,
		 * x, top y.
		 */
		float[] mColumns;

		@Override
		public void drawLines(float[] pts, Paint paint) {
			// The points are copied, so the assertion reads them as they were at draw time.
			mColumns = pts.clone();
		}
	}

	@Test
	public void drawsFftAsColumns() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		SpectrumView view = new SpectrumView(activity, null);
		activity.setContentView(view);
		view.layout(0, 0, 300, 200);
		// The view's own Visualizer is read by field name so that its shadow can be given a data
		// source.
		Visualizer visualizer = ReflectionHelpers.getField(view, "mVisualizer");
		shadowOf(visualizer).setSource(new ShadowVisualizer.VisualizerSource() {
			@Override
			public int getFft(byte[] fft) {
				// pair 1 (bytes 2, 3) has magnitude 10: 20 dB, 120 px; pair 2 is silent
				fft[2] = 10;
				return Visualizer.SUCCESS;
			}
		});
		shadowOf(visualizer).triggerDataCapture();
		LinesCanvas canvas = new LinesCanvas();
		view.draw(canvas);
		// Floats 4 to 11 are the second and third columns, at x 5 and 10. The first goes from the
		// bottom, 200, up 120 px to 80. The silent one starts and ends at 200.
		assertEquals("[5.0, 200.0, 5.0, 80.0, 10.0, 200.0, 10.0, 200.0]",
				Arrays.toString(Arrays.copyOfRange(canvas.mColumns, 4, 12)));
		view.release();
	}
}
