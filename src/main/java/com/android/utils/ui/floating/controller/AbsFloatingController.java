/*
 * Shows a media control panel (position and duration text, seek bar, play/pause, next and previous
 * buttons) as its own application window and drives it from an IMediaController. A subclass
 * inflates the layout in onCreateView, and initView then finds the child views by tag and builds
 * the window parameters, so initView must run before the panel is shown. One Handler, bound to the
 * looper of the thread that builds the object, handles two messages: MSG_REFRESH redraws the
 * position about once a second while the panel is shown, and MSG_REFRESH_CONTROL adds or removes
 * the window, including the delayed auto-hide. Button clicks and seek-bar drags go to the
 * controller and restart the auto-hide timer.
 */
package com.android.utils.ui.floating.controller;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.utils.log.JLog;
import com.android.utils.media.IMediaController;

import java.util.Formatter;
import java.util.Locale;

public abstract class AbsFloatingController {
	private static final JLog LOG = new JLog(AbsFloatingController.class.getSimpleName(), true, Log.DEBUG);
	protected WindowManager.LayoutParams mWindowLayoutParams;
	protected Context mContext;
	private WindowManager mWindowManager;
	private IMediaController mController;
	private View mPlayControlPanel;// 暂停、播放、前进、后退的容器View

	private TextView mTextView_Position;// 当前播放时间
	private TextView mTextView_Duration;// 总的播放时间
	private SeekBar mSeekBar_PlaySchedule;// 进度条SeekBar
	private ImageView mButton_PlayPause;// 暂停播放按钮

	/**
	 * Drawable levels for the play/pause image: the pause level is shown while media is playing,
	 * and the play level otherwise.
	 */
	private static final int LEVEL_STATE_PLAY = 0;
	private static final int LEVEL_STATE_PAUSE = 1;

	private int mDuration;
	/**
	 * Seek target in seconds, set only while a user drag is being applied; any value of zero or
	 * below makes refreshNow read the controller's position.
	 */
	private int mPosOverride;
	private static final int MSG_REFRESH = 1;// video play refresh
	private static final int MSG_REFRESH_CONTROL = 2;// controller hide refresh
	private static final int MSG_CREATE_VIEW = 3;
	protected static final int DEFAULT_SHOW_TIME = 3000;// default auto hide time
	private boolean isShowingControl = false;

	/**
	 * Views are found by these string tags, so the inflated layout must carry exactly these tags;
	 * the click listener also compares against them.
	 */
	private static final String TAG_CONTROLLER_PANEL = "floating_controller_panel";
	private static final String TAG_TV_POSITION = "floating_position";
	private static final String TAG_TV_DURATION = "floating_duration";
	private static final String TAG_SB_PLAY_SCHEDULE = "floating_play_schedule";
	private static final String TAG_IV_PLAY_PAUSE = "floating_play_pause";
	private static final String TAG_BUTTON_NEXT = "floating_next";
	private static final String TAG_BUTTON_PREVIOUS = "floating_previous";
	private boolean isAlwayShowController;// keep controller always shown

	public AbsFloatingController(Context context, IMediaController controller) {
		mContext = context;
		mController = controller;
		mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);

		// onCreate runs inside this constructor, so a subclass's own field initializers have not
		// run yet when it is called.
		onCreate();
	}


	/**
	 * media create view or player ready
	 */
	public void initView() {
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = onCreateView(inflater);
		initControllerView(view);
		afterCreateView();
	}

	public void setAlwayShowController(boolean isShow) {
		isAlwayShowController = isShow;
	}

	/**
	 * pre create view
	 *
	 * @param view
	 */
	private void initControllerView(View view) {
		// Only this tagged view is added to the window, not the whole inflated root;
		// findViewWithTag also matches the root itself.
		mPlayControlPanel = view.findViewWithTag(TAG_CONTROLLER_PANEL);

		// findViewWithTag returns null for a missing tag, so each tagged view must exist or these
		// calls throw a NullPointerException.
		view.findViewWithTag(TAG_BUTTON_NEXT).setOnClickListener(mButtonClickListener);
		view.findViewWithTag(TAG_BUTTON_PREVIOUS).setOnClickListener(mButtonClickListener);
		mButton_PlayPause = (ImageView) view.findViewWithTag(TAG_IV_PLAY_PAUSE);
		mButton_PlayPause.setOnClickListener(mButtonClickListener);
		mSeekBar_PlaySchedule = (SeekBar) view.findViewWithTag(TAG_SB_PLAY_SCHEDULE);
		mSeekBar_PlaySchedule.setOnSeekBarChangeListener(mPlayScheduleSeekBarListener);
		mTextView_Duration = (TextView) view.findViewWithTag(TAG_TV_DURATION);
		mTextView_Position = (TextView) view.findViewWithTag(TAG_TV_POSITION);

		mWindowLayoutParams = new WindowManager.LayoutParams();
		mWindowLayoutParams.gravity = Gravity.BOTTOM;
		mWindowLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		mWindowLayoutParams.x = 0;
		mWindowLayoutParams.format = PixelFormat.TRANSLUCENT;
		mWindowLayoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
		mWindowLayoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
	}

	protected abstract View onCreateView(LayoutInflater inflater);

	protected abstract void onCreate();

	protected abstract void afterCreateView();

	/**
	 * load and initial AllState after started
	 */
	public void loadAllState() {
		// refresh video playback
		queueNextRefresh(MSG_REFRESH);
		// load play state
		mController.loadState();
		setPlayButtonState();
	}

	/**
	 * save all state after started
	 */
	public void saveAllState() {
		// save play state
		mController.saveState();
		// Hiding goes through the handler, so the window is removed on the handler's thread.
		mHandler.obtainMessage(MSG_REFRESH_CONTROL, View.INVISIBLE).sendToTarget();
	}

	/**
	 * Empty hook called at the end of each successful refresh; subclasses may override it to
	 * update their own views.
	 */
	public void refreshView() {
	}

	/**
	 * Duration comes in milliseconds and is shown in whole seconds; for example 125000 ms sets the
	 * seek bar max to 125 and the text to "2:05".
	 */
	private void updateVideoInfo() {
		if (mController != null) {
			mDuration = mController.getDuration();
			mTextView_Duration.setText(makeTimeString(mContext, mDuration / 1000));
			mSeekBar_PlaySchedule.setMax(mDuration / 1000);
		}
	}

	private void setPlayButtonState() {
		if (mController == null) {
			return;
		}
		if (mController.isPlaying()) {
			mButton_PlayPause.setImageLevel(LEVEL_STATE_PAUSE);
		} else {
			mButton_PlayPause.setImageLevel(LEVEL_STATE_PLAY);
		}
	}

	private void togglePlayButton() {
		if (mController.isPlaying()) {
			mController.pause();
		} else {
			mController.play();
		}
		setPlayButtonState();
		// MSG_REFRESH (1) is passed as the delay, so a redraw is scheduled about 1 ms later.
		queueNextRefresh(MSG_REFRESH);
	}

	/**
	 * control call toggle full screen
	 */
	public void toggleFullScreen() {
		// The message asks for the opposite of the current isShowingControl value.
		int visiable = View.VISIBLE; // show
		if (isShowingControl) {
			visiable = View.INVISIBLE; // hide
		}

		mHandler.obtainMessage(MSG_REFRESH_CONTROL, visiable).sendToTarget();
	}

	/**
	 * Returns the delay in ms before the next redraw, aligned to the next whole second; returns 0
	 * when hidden or without a controller, which ends the refresh loop, and 500 after an exception
	 * so a retry still follows.
	 */
	private long refreshNow() {
		long remaining = 0L;
		if (mController != null && isShowingControl) {
			try {

				updateVideoInfo();
				int pos = mPosOverride <= 0 ? mController.getPosition() : (mPosOverride * 1000);
				// Example: at pos 12345 ms, 1000 - 345 gives 655 ms, so the next redraw lands just
				// after 13 s.
				remaining = 1000 - pos % 1000;
				// Example: after showing 5200 ms, a reading of 4900 ms still shows 5200; a drop of
				// a second or more is shown as is.
				if (pos < oldPosition && oldPosition - pos < 1000) {
					// disallow moving back by less than one second
					pos = oldPosition;
				}
				oldPosition = pos;
				if (pos < 0 || mDuration <= 0) {
					mTextView_Position.setText("--:--");
					mSeekBar_PlaySchedule.setProgress(0);
				} else {
					mTextView_Position.setText(makeTimeString(mContext, pos / 1000));
					mSeekBar_PlaySchedule.setProgress(pos / 1000);
				}
				setPlayButtonState();
				refreshView();
				return remaining;
			} catch (Exception e) {
				e.printStackTrace();
				return 500;
			}
		}
		return remaining;
	}

	/**
	 * Only one refresh can be pending: any queued one is removed first, and the message obtained
	 * before the removal is not yet queued, so it survives.
	 */
	public void queueNextRefresh(long delay) {
		Message msg = mHandler.obtainMessage(MSG_REFRESH);
		mHandler.removeMessages(MSG_REFRESH);
		mHandler.sendMessageDelayed(msg, delay);
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			switch (msg.what) {
				case MSG_REFRESH:
					long next = refreshNow();
					if (next > 0) {
						queueNextRefresh(next);
					}
					break;
				case MSG_REFRESH_CONTROL:
					// obj carries a boxed View visibility constant; VISIBLE shows the panel and
					// any other value hides it.
					int isShow = (Integer) msg.obj;
					if (isShow == View.VISIBLE) {
						refreshControlPanel(true);
					} else {
						refreshControlPanel(false);
					}
			}
		}
	};

	/**
	 * Removing pending MSG_REFRESH_CONTROL messages drops any earlier queued show or hide as well,
	 * so the latest call wins; in always-show mode nothing is scheduled.
	 */
	protected void autoHideControlPanel(int time) {
		if (!isAlwayShowController) {
			mHandler.removeMessages(MSG_REFRESH_CONTROL);
			Message msg = mHandler.obtainMessage(MSG_REFRESH_CONTROL, View.INVISIBLE);
			mHandler.sendMessageDelayed(msg, time);
		}
	}

	public void refreshControlPanel(boolean isShow) {
		// The flag changes before the window call, and any exception from addView or removeView,
		// such as adding a panel that is already attached, is ignored, so the flag may not match
		// the real window state.
		isShowingControl = isShow;
		try {
			if (isShow) {
				LOG.print("show control");
				mWindowManager.addView(mPlayControlPanel, mWindowLayoutParams);
				// Showing restarts the position refresh loop, which stops by itself once the panel
				// is hidden.
				queueNextRefresh(MSG_REFRESH);
				autoHideControlPanel(DEFAULT_SHOW_TIME);
			} else {
				LOG.print("hide control");
				mWindowManager.removeView(mPlayControlPanel);
			}
		} catch (Exception e) {
		}
	}

	private SeekBar.OnSeekBarChangeListener mPlayScheduleSeekBarListener = new SeekBar.OnSeekBarChangeListener() {

		public void onStopTrackingTouch(SeekBar bar) {
			autoHideControlPanel(DEFAULT_SHOW_TIME);
		}

		public void onStartTrackingTouch(SeekBar bar) {
			// A delay of Integer.MAX_VALUE ms keeps the panel up while the user drags; releasing
			// the bar brings back the normal delay.
			autoHideControlPanel(Integer.MAX_VALUE);
		}

		public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
			if (!fromuser || mController == null) {
				// We're not interested in programmatically generated changes to
				// the progress bar's position.
				return;
			}
			// Progress is in seconds, and seekTo gets milliseconds; the override makes refreshNow
			// draw the target position at once, before the player reports it, and is then cleared.
			mPosOverride = progress;
			mController.seekTo(mPosOverride * 1000);
			refreshNow();
			mPosOverride = -1;
		}
	};

	private View.OnClickListener mButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			Object tag = view.getTag();
			LOG.print("tag = " + tag);
			if (tag.equals(TAG_BUTTON_NEXT)) {
				mController.next();
			} else if (tag.equals(TAG_BUTTON_PREVIOUS)) {
				mController.previous();
			} else if (tag.equals(TAG_IV_PLAY_PAUSE)) {
				togglePlayButton();
			}
			autoHideControlPanel(DEFAULT_SHOW_TIME);
		}
	};

	public void release() {
		// The panel is hidden first because refreshControlPanel needs mWindowManager, which is
		// cleared below.
		refreshControlPanel(false);
		mContext = null;
		mController = null;
		mWindowLayoutParams = null;
		mWindowManager = null;
		mController = null;
	}

	/**
	 * Last position drawn, in ms, used to hold back small backward steps.
	 */
	private int oldPosition;

	/**
	 * One buffer and Formatter shared by all instances and calls; the buffer is cleared at each
	 * call and toString copies the result out.
	 */
	private static StringBuilder sFormatBuilder = new StringBuilder();
	private static Formatter sFormatter = new Formatter(sFormatBuilder, Locale.getDefault());
	private static final Object[] sTimeArgs = new Object[5];

	public static String makeTimeString(Context context, long secs) {
		// Under one hour the format uses total minutes and seconds, such as 125 giving "2:05";
		// from 3600 on it uses hours, minutes and seconds, such as 3725 giving "1:02:05".
		String durationformat = secs < 3600 ? "%2$d:%5$02d" : "%1$d:%3$02d:%5$02d";

		/* Provide multiple arguments so the format can be changed easily
		 */
		sFormatBuilder.setLength(0);

		final Object[] timeArgs = sTimeArgs;
		timeArgs[0] = secs / 3600;
		timeArgs[1] = secs / 60;
		timeArgs[2] = (secs / 60) % 60;
		timeArgs[3] = secs;
		timeArgs[4] = secs % 60;
		return sFormatter.format(durationformat, timeArgs).toString();
	}
}
