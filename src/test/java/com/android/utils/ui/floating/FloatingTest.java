/*
 * Robolectric tests for the floating windows: a media controller panel, a self-hiding simple
 * panel, a draggable menu button service that swaps with its dialog, and warning tips driven by a
 * broadcast. Each test checks which views the window manager holds, read after the main looper has
 * run its queued work. The tests move the looper clock forward to reach timed hiding. The fake
 * player writes every call into one shared log, so the test can check the order of calls by
 * comparing the log as a string.
 */
package com.android.utils.ui.floating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.utils.media.IMediaController;
import com.android.utils.ui.floating.controller.AbsFloatingController;
import com.android.utils.ui.floating.controller.AbsSimpleFloatingController;
import com.android.utils.ui.floating.menu.AbsFloatingMenuService;
import com.android.utils.ui.floating.warnning.AbsWarnningTips;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FloatingTest {
	private Activity mActivity;
	/**
	 * JUnit builds a new instance for each test, so this log starts empty in every test.
	 */
	private final List<String> mCalls = new ArrayList<String>();

	@Before
	public void setUp() {
		mActivity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/**
	 * Idling the main looper first lets any posted add or remove of a window run before the
	 * shadow's list of added views is read.
	 */
	private List<View> windows(Context context) {
		shadowOf(Looper.getMainLooper()).idle();
		return ((ShadowWindowManagerImpl) shadowOf((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))).getViews();
	}

	private void later(long ms) {
		// Moves the looper clock forward by ms and runs the delayed tasks that fall due in that
		// time, such as a hide timer.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * Each child gets the tag that the test later uses to find it with findViewWithTag.
	 */
	private static View tagged(ViewGroup parent, View view, String tag) {
		view.setTag(tag);
		parent.addView(view);
		return view;
	}

	/**
	 * It starts out playing, so the first play/pause click is logged as "pause".
	 */
	class Player implements IMediaController {
		boolean isPlaying = true;

		public void play() {
			mCalls.add("play");
			isPlaying = true;
		}

		public void pause() {
			mCalls.add("pause");
			isPlaying = false;
		}

		public void next() {
			mCalls.add("next");
		}

		public void previous() {
			mCalls.add("previous");
		}

		public void seekTo(int position) {
			mCalls.add("seek " + position);
		}

		public int getDuration() {
			// 180000 ms is 180 s, which the panel shows as "3:00".
			return 180000;
		}

		public int getPosition() {
			// 65000 ms is 65 s, which is 1 minute 5 seconds, shown as "1:05".
			return 65000;
		}

		public boolean isPlaying() {
			return isPlaying;
		}

		public void saveState() {
			mCalls.add("save");
		}

		public void loadState() {
			mCalls.add("load");
		}
	}

	@Test
	public void controllerShowsHidesAndDrivesThePlayer() {
		final LinearLayout panel = new LinearLayout(mActivity);
		AbsFloatingController controller = new AbsFloatingController(mActivity, new Player()) {
			protected View onCreateView(LayoutInflater inflater) {
				panel.setTag("floating_controller_panel");
				for (String tag : new String[] { "floating_next", "floating_previous" }) {
					tagged(panel, new View(mContext), tag);
				}
				tagged(panel, new ImageView(mContext), "floating_play_pause");
				tagged(panel, new SeekBar(mContext), "floating_play_schedule");
				tagged(panel, new TextView(mContext), "floating_position");
				tagged(panel, new TextView(mContext), "floating_duration");
				return panel;
			}

			protected void onCreate() {
			}

			protected void afterCreateView() {
			}
		};
		// The view is created first. toggleFullScreen then adds the panel to the window manager.
		controller.initView();
		controller.toggleFullScreen();
		assertTrue(windows(mActivity).contains(panel));
		assertEquals("1:05", ((TextView) panel.findViewWithTag("floating_position")).getText().toString());
		assertEquals("3:00", ((TextView) panel.findViewWithTag("floating_duration")).getText().toString());

		panel.findViewWithTag("floating_play_pause").performClick();
		panel.findViewWithTag("floating_next").performClick();
		panel.findViewWithTag("floating_previous").performClick();
		SeekBar bar = (SeekBar) panel.findViewWithTag("floating_play_schedule");
		// The listener is called as a user change. Progress 42 reaches the player as seek 42000,
		// so progress counts seconds.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 42, true);
		assertEquals("[pause, next, previous, seek 42000]", mCalls.toString());
		// After 3000 ms with no more touches, the panel has been removed.
		later(3000);
		assertFalse(windows(mActivity).contains(panel));

		// With always-show set, the panel stays even after 10 s.
		controller.setAlwayShowController(true);
		controller.toggleFullScreen();
		later(10000);
		assertTrue(windows(mActivity).contains(panel));
		// Saving the state removes the panel as well as calling the player's saveState.
		controller.saveAllState();
		assertFalse(windows(mActivity).contains(panel));
		controller.loadAllState();
		assertEquals("[pause, next, previous, seek 42000, save, load]", mCalls.toString());
	}

	@Test
	public void simpleControllerHidesItself() {
		final View panel = new View(mActivity);
		// This controller has no player. Its panel is gone 5000 ms after it is shown.
		AbsSimpleFloatingController controller = new AbsSimpleFloatingController(mActivity) {
			protected View onCreateView(LayoutInflater inflater) {
				return panel;
			}

			protected void onCreate() {
			}

			protected void afterCreateView() {
			}
		};
		controller.initView();
		controller.toggleFullScreen();
		assertTrue(windows(mActivity).contains(panel));
		later(5000);
		assertFalse(windows(mActivity).contains(panel));
	}

	/**
	 * Keeps the two containers it is handed, so the test can look for them in the window list.
	 */
	public static class MenuService extends AbsFloatingMenuService {
		ViewGroup mFloating, mDialog;

		protected void onCreateService() {
		}

		protected int getDialogAppearAnimationRef() {
			return android.R.anim.fade_in;
		}

		protected void inflateFloatingView(ViewGroup floatingView) {
			mFloating = floatingView;
			// The fixed 50x50 child gives the button the size used in the edge-distance numbers
			// below.
			floatingView.addView(new View(this), new ViewGroup.LayoutParams(50, 50));
		}

		protected void inflateDialogView(ViewGroup dialogView) {
			mDialog = dialogView;
			dialogView.addView(new View(this));
		}

		protected void onRelease() {
		}
	}

	@Test
	public void menuButtonDragsSnapsAndSwapsWithItsDialog() {
		// create() runs the service's onCreate, which adds the floating button as a window.
		ServiceController<MenuService> controller = Robolectric.buildService(MenuService.class).create();
		MenuService service = controller.get();
		assertTrue(windows(service).contains(service.mFloating));

		// the 50x50 button dragged near the top right of 320x470: the right edge (45 px) is nearer
		// than the top one (51 px)
		service.mFloating.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 30, 30, 0));
		service.mFloating.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 250, 100, 0));
		WindowManager.LayoutParams params = (WindowManager.LayoutParams) service.mFloating.getLayoutParams();
		assertEquals(225, params.x);
		assertEquals(51, params.y);
		// On release, x snaps to 320, the right edge, and y stays at 51.
		service.mFloating.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 250, 100, 0));
		assertEquals(320, params.x);
		assertEquals(51, params.y);
		// released left of the middle line, its centre right of it: the right edge is nearer
		service.mFloating.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_DOWN, 30, 30, 0));
		// A move of (150, 270) from the press point.
		service.mFloating.dispatchTouchEvent(MotionEvent.obtain(0, 40, MotionEvent.ACTION_MOVE, 180, 300, 0));
		service.mFloating.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 180, 300, 0));
		assertEquals(320, params.x);

		// A click on the button shows the dialog in its place. A click on the dialog brings the
		// button back.
		service.mFloating.performClick();
		assertTrue(windows(service).contains(service.mDialog));
		assertFalse(windows(service).contains(service.mFloating));
		service.mDialog.performClick();
		assertTrue(windows(service).contains(service.mFloating));
		assertFalse(windows(service).contains(service.mDialog));
		// Destroying the service removes the button window.
		controller.destroy();
		assertFalse(windows(service).contains(service.mFloating));
	}

	@Test
	public void warningTipsFollowTheBroadcastState() {
		// A one-element array lets the anonymous subclass read the value the test changes later.
		final boolean[] state = { true };
		AbsWarnningTips tips = new AbsWarnningTips(mActivity, android.R.layout.simple_list_item_1) {
			protected String[] getHandBreakChangeAction() {
				return new String[] { "com.android.utils.HAND_BREAK" };
			}

			protected boolean getState() {
				return state[0];
			}
		};
		int before = windows(mActivity).size();
		// After onResume, a broadcast with state true adds one window, the tip.
		tips.onResume();
		mActivity.sendBroadcast(new Intent("com.android.utils.HAND_BREAK"));
		assertEquals(before + 1, windows(mActivity).size());
		// When the state turns false, the next broadcast removes the tip.
		state[0] = false;
		mActivity.sendBroadcast(new Intent("com.android.utils.HAND_BREAK"));
		assertEquals(before, windows(mActivity).size());

		// After onPause, broadcasts no longer change the windows, even with state true.
		tips.onPause();
		state[0] = true;
		mActivity.sendBroadcast(new Intent("com.android.utils.HAND_BREAK"));
		assertEquals(before, windows(mActivity).size());

		// paused within 2 s of a resume: the first check is not run
		tips.onResume();
		tips.onPause();
		// The 3000 ms covers the 2 s delay, and still no tip appears.
		later(3000);
		assertEquals(before, windows(mActivity).size());
	}
}
