/*
 * Tests the cyclic picker by drawing it into a real bitmap, using native graphics. The test finds
 * the row that holds the only red item, which shows where the current item sits after layout,
 * drags, changes of index and changes to the show count. It also checks the listener count and the
 * minimum list size.
 */
package com.android.utils.ui.picker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.android.utils.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CycleListViewTest {
	/**
	 * Counts the calls to onDataChange.
	 */
	private int mChanges;

	private static ArrayList<CycleListView.Item> list(int size, int red) {
		ArrayList<CycleListView.Item> list = new ArrayList<CycleListView.Item>();
		for (int i = 0; i < size; i++) {
			CycleListView.Item item = new CycleListView.Item();
			item.setText("WWW" + i);
			// Only the item at index red is red. Every other item has a null colour.
			item.setColor(i == red ? Color.RED : null);
			list.add(item);
		}
		return list;
	}

	/** The visible row, counted from 0 at the top, that holds red text; -1 for none. */
	private static int redRow(CycleListView view) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		for (int y = 0; y < bitmap.getHeight(); y++) {
			for (int x = 0; x < bitmap.getWidth(); x++) {
				int c = bitmap.getPixel(x, y);
				// This matches opaque, strongly red pixels. The black text does not pass the red
				// test.
				if (Color.alpha(c) > 128 && Color.red(c) > 128 && Color.green(c) < 100) {
					// Row height is the view height divided by the show count. For example, 150 /
					// 5 = 30 px, so y = 70 is row 2.
					return y / (view.getHeight() / view.getShowCount());
				}
			}
		}
		return -1;
	}

	@Test
	public void showsCurrentItemInTheMiddleAndFollowsADrag() throws Exception {
		CycleListView view = new CycleListView(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet()
				.addAttribute(R.attr.textColor, "#ff000000").addAttribute(R.attr.textSize, "20px")
				.addAttribute(R.attr.showCount, "5").build());
		view.measure(View.MeasureSpec.makeMeasureSpec(120, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(150, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 120, 150);
		view.setOnChangeListener(new CycleListView.OnChangedListener() {
			@Override
			public void onDataChange(CycleListView cycleListView) {
				mChanges++;
			}
		});
		view.setList(list(10, 0));
		// The current item, index 0, sits in the middle row, row 2 of 5.
		assertEquals(2, redRow(view));

		// one row (30 px) up
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 75, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 50, 45, 0));
		assertEquals(1, redRow(view));
		// released slowly, so no fling follows
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
		Thread.sleep(800);
		view.dispatchTouchEvent(MotionEvent.obtain(0, 800, MotionEvent.ACTION_UP, 50, 45, 0));
		Thread.sleep(200);
		// The one-row drag made index 1 current, and the listener ran once.
		assertEquals(1, view.getCurrIndex());
		assertEquals(1, mChanges);
		assertEquals(1, redRow(view));

		// rows 6 7 8 9 0
		view.setCurrIndex(8);
		assertEquals(4, redRow(view));
		// rows 7 8 9
		view.setShowCount(3);
		view.setList(list(10, 9));
		assertEquals(2, redRow(view));

		// (3 + 2) / 2 = 2 items at least
		view.setList(list(1, 0));
		try {
			redRow(view);
			fail();
		} catch (IllegalArgumentException expected) {
		}

		// rows 7 8 9; two rows up, the top spare row's bitmap, red item 6, is reused for item 1
		view.setList(list(10, 6));
		// Item 6 is in the spare row above the visible rows, so no red shows.
		assertEquals(-1, redRow(view));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 75, 0));
		// 100 px is two rows of 50 px, so rows 9, 0 and 1 show. Item 1 is drawn without red, even
		// though it reuses item 6's bitmap.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 50, -25, 0));
		assertEquals(-1, redRow(view));
		// a quick tap, its down and up in the same millisecond
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 75, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 50, 75, 0));
		// The tap leaves no assertion. Idling runs any work it posted.
		shadowOf(Looper.getMainLooper()).idle();

		// an even count from the layout is made odd, as setShowCount does
		assertEquals(5, new CycleListView(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet()
				.addAttribute(R.attr.showCount, "4").build()).getShowCount());
	}
}
