package com.android.utils.ui.carousel;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.android.utils.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CircleLayoutTest {
	private final List<String> mEvents = new ArrayList<String>();
	private CircleLayout mLayout;

	/** The layout stands 50 px below the top of the screen, as under a status bar. */
	private void touch(int action, int x, int y, long time) {
		MotionEvent event = MotionEvent.obtain(0, time, action, x, y + 50, 0);
		event.offsetLocation(0, -50);
		mLayout.dispatchTouchEvent(event);
	}

	/** A tap on the front slot of the ring: 600 + 30 across, 450 / 2 + 130 down. */
	private void tapFront() {
		mLayout.draw(new Canvas(Bitmap.createBitmap(800, 450, Bitmap.Config.ARGB_8888)));
		touch(MotionEvent.ACTION_DOWN, 630, 355, 0);
		touch(MotionEvent.ACTION_UP, 630, 355, 10);
	}

	@Test
	public void ringTurnsSnapsAndReportsTaps() {
		mLayout = new CircleLayout(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet()
				.addAttribute(R.attr.background, "@android:drawable/star_big_on")
				.addAttribute(R.attr.selector, "@android:drawable/list_selector_background").build());
		for (int i = 0; i < 4; i++) {
			mLayout.addView(new View(RuntimeEnvironment.getApplication()), new ViewGroup.LayoutParams(40, 40));
		}
		mLayout.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(450, View.MeasureSpec.EXACTLY));
		mLayout.layout(0, 0, 800, 450);
		mLayout.setOnItemClickListener(new CircleLayout.OnItemClickListener() {
			@Override
			public void onClick(int index) {
				mEvents.add("click " + index);
			}
		});
		CircleLayout.OnScrollChangeListener pages = new CircleLayout.OnScrollChangeListener() {
			@Override
			public void onScrollChange(int x, int state) {
				mEvents.add("scroll " + x + " " + state);
			}

			@Override
			public void onPageChange(int page) {
				mEvents.add("page " + page);
			}
		};
		mLayout.setOnPageChangeListener(pages);
		// 4 items 90 degrees apart: item 1 stands at 90, the front
		tapFront();

		// lower half: 20 steps of 3 degrees turn the ring to 60, which snaps to 90 on release
		touch(MotionEvent.ACTION_DOWN, 400, 400, 100);
		for (int i = 1; i <= 20; i++) {
			touch(MotionEvent.ACTION_MOVE, 400 - 10 * i, 400, 100 + 50 * i);
		}
		touch(MotionEvent.ACTION_UP, 200, 400, 2000);
		tapFront();
		// on to 270: item 0 is hidden, last drawn at the front where item 2 now stands
		touch(MotionEvent.ACTION_DOWN, 700, 400, 2100);
		for (int i = 1; i <= 60; i++) {
			touch(MotionEvent.ACTION_MOVE, 700 - 10 * i, 400, 2100 + 50 * i);
		}
		touch(MotionEvent.ACTION_UP, 100, 400, 6000);
		tapFront();
		assertEquals("[click 1, click 0, click 2]", mEvents.toString());

		// upper half: the background follows, then snaps to the far page
		mEvents.clear();
		touch(MotionEvent.ACTION_DOWN, 700, 100, 3000);
		for (int i = 1; i <= 5; i++) {
			touch(MotionEvent.ACTION_MOVE, 700 - 100 * i, 100, 3000 + 50 * i);
		}
		touch(MotionEvent.ACTION_UP, 200, 100, 5000);
		int far = 1200 - RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().widthPixels;
		assertEquals("[scroll 100 1, scroll 200 1, scroll 300 1, scroll 400 1, scroll 500 1, scroll " + far + " 2, page 1]",
				mEvents.toString());

		// no selector given, and narrower than the screen: the background stays put
		mLayout = new CircleLayout(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet()
				.addAttribute(R.attr.width, "100").build());
		mLayout.setOnPageChangeListener(pages);
		mEvents.clear();
		touch(MotionEvent.ACTION_DOWN, 300, 100, 7000);
		touch(MotionEvent.ACTION_MOVE, 200, 100, 7050);
		touch(MotionEvent.ACTION_UP, 200, 100, 7100);
		assertEquals("[scroll 0 1, scroll 0 2]", mEvents.toString());
	}
}
