/*
 * Shows a subclass-built view as a full-height, fullscreen application window and hides it again
 * after a delay, with the same handler-based show and hide flow as the media controller but no
 * playback logic. initView must be called before toggling, since it creates both the panel and its
 * window parameters. Every show and hide request passes through one Handler bound to the looper of
 * the thread that builds the object, and each show schedules a hide 5000 ms later unless
 * always-show mode is on.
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

import com.android.utils.log.JLog;

public abstract class AbsSimpleFloatingController {
	private static final JLog LOG = new JLog(AbsSimpleFloatingController.class.getSimpleName(), true, Log.DEBUG);
	protected WindowManager.LayoutParams mWindowLayoutParams;
	protected Context mContext;
	private WindowManager mWindowManager;

	private View mPlayControlPanel;// 暂停、播放、前进、后退的容器View

	private static final int MSG_REFRESH_CONTROL = 2;// controller hide refresh
	protected static final int DEFAULT_SHOW_TIME = 5000;// default auto hide time
	private boolean isShowingControl = false;

	private boolean isAlwayShowController;// keep controller always shown

	public AbsSimpleFloatingController(Context context) {
		mContext = context;
		mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		onCreate();
	}

	/**
	 * Hides the window while mWindowManager and the panel are still set, then clears the
	 * references.
	 */
	public void release() {
		refreshControlPanel(false);
		mWindowManager = null;
		mWindowLayoutParams = null;
		mContext = null;
		mPlayControlPanel = null;
	}

	protected abstract View onCreateView(LayoutInflater inflater);

	protected abstract void onCreate();

	protected abstract void afterCreateView();


	/**
	 * media create view or player ready
	 */
	public void initView() {
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Here the whole inflated view is the window content, not a tagged child.
		mPlayControlPanel = onCreateView(inflater);
		initControllerView(mPlayControlPanel);
		afterCreateView();
	}

	/**
	 * pre create view
	 *
	 * @param view
	 */
	private void initControllerView(View view) {
		mWindowLayoutParams = new WindowManager.LayoutParams();
		mWindowLayoutParams.gravity = Gravity.BOTTOM;
		mWindowLayoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;// 自定义视图的高度
		mWindowLayoutParams.x = 0;
		mWindowLayoutParams.format = PixelFormat.TRANSLUCENT;
		mWindowLayoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
		mWindowLayoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
		// FLAG_FULLSCREEN hides the status bar while this window is shown.
		mWindowLayoutParams.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
	}

	/**
	 * control call toggle full screen
	 */
	public void toggleFullScreen() {
		int visiable = View.VISIBLE; // show
		// The panel's own isShown state decides the toggle; it is false while the panel is not
		// attached to a window.
		if (mPlayControlPanel.isShown()) {
			visiable = View.INVISIBLE; // hide
		}

		mHandler.obtainMessage(MSG_REFRESH_CONTROL, visiable).sendToTarget();
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			switch (msg.what) {
			case MSG_REFRESH_CONTROL:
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
	 * Clears any pending show or hide before queuing the new hide, so only the latest request
	 * counts.
	 */
	protected void autoHideControlPanel(int time) {
		if (!isAlwayShowController) {
			mHandler.removeMessages(MSG_REFRESH_CONTROL);
			Message msg = mHandler.obtainMessage(MSG_REFRESH_CONTROL, View.INVISIBLE);
			mHandler.sendMessageDelayed(msg, time);
		}
	}

	/**
	 * Exceptions from addView or removeView are printed and otherwise ignored.
	 */
	public void refreshControlPanel(boolean isShow) {
		isShowingControl = isShow;
		try {
			if (isShow) {
				LOG.print("show control");
				mWindowManager.addView(mPlayControlPanel, mWindowLayoutParams);
				autoHideControlPanel(DEFAULT_SHOW_TIME);
			} else {
				LOG.print("hide control");
				mWindowManager.removeView(mPlayControlPanel);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
