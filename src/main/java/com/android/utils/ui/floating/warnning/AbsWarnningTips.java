/*
 * Inflates a layout once and toggles it as a full-screen application window over an activity. The
 * owning activity must forward its onResume and onPause calls. onResume registers a receiver for
 * the subclass's actions and schedules a first state check after 2000 ms. onPause cancels pending
 * checks, hides the tip and unregisters the receiver. Every check runs through mHandler, which
 * binds to the looper of the thread that creates the object.
 */
package com.android.utils.ui.floating.warnning;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

/**
 * Full screen warning tips, shown or hidden according to {@link #getState()}
 * whenever one of the hand break change actions is received.
 */
public abstract class AbsWarnningTips  {
	/**
	 * Exposed to subclasses; cleared by release.
	 */
	protected Activity mContext;
	private View mView;
	private WindowManager mWindowManager;
	private WindowManager.LayoutParams mLayoutParams;
	private int mViewRef;
	private static final int MSG_CHECK_HAND_BREAK_STATE=0;
	
	/**
	 * Inflation happens here, so layoutId must name a valid layout at construction.
	 */
	public AbsWarnningTips(Activity context, int layoutId) {
		mContext=context;
		mViewRef=layoutId;
		init();
	}

	private void init() {
		mWindowManager=(WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		mLayoutParams=new WindowManager.LayoutParams();
		mLayoutParams.gravity=Gravity.LEFT|Gravity.TOP;
		mLayoutParams.height=WindowManager.LayoutParams.MATCH_PARENT;
		mLayoutParams.width=WindowManager.LayoutParams.MATCH_PARENT;
		mLayoutParams.format=PixelFormat.RGBA_8888;
		mLayoutParams.type=WindowManager.LayoutParams.TYPE_APPLICATION;
		mLayoutParams.flags|=WindowManager.LayoutParams.FLAG_FULLSCREEN;
		LayoutInflater inflater=(LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent, so the window's LayoutParams alone set its size.
		mView=inflater.inflate(mViewRef, null);
	}
	
	public void show(){
		// Adding a view that is already attached throws, so the catch turns repeated shows into
		// no-ops.
		try{
			mWindowManager.addView(mView, mLayoutParams);
		}catch(Exception e){
		}
	}
	
	public void hide(){
		// Removing a view that is not attached throws, so the catch lets hide be called in either
		// state.
		try{
			mWindowManager.removeView(mView);
		}catch(Exception e){
		}
	}
	
	/**
	 * onResume uses mContext, so it must not be called after release.
	 */
	public void release(){
		mWindowManager=null;
		mContext=null;
		mLayoutParams=null;
		mView=null;
	}
	
	public void onResume(){
		IntentFilter intentFilter = new IntentFilter();
		for(String action:getHandBreakChangeAction()){
			intentFilter.addAction(action);
		}
		mContext.registerReceiver(mDeviceStateReceiver, intentFilter);
		// The first check is delayed 2000 ms after registration.
		mHandler.sendEmptyMessageDelayed(MSG_CHECK_HAND_BREAK_STATE, 2000);
	}
	
	protected abstract String[] getHandBreakChangeAction();
	
	public void onPause(){
		// A first check that onResume posted and that has not run yet is dropped.
		mHandler.removeMessages(MSG_CHECK_HAND_BREAK_STATE);
		// Hides only when getState reports true, the case in which the tip would be showing.
		if(getState()){
			hide();
		}
		try {
			mContext.unregisterReceiver(mDeviceStateReceiver);
		}catch(Exception e){
		}
	}
	
	protected abstract boolean getState();
	
	private BroadcastReceiver mDeviceStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			for(String handBreakAction:getHandBreakChangeAction()){
				// Matching is case-insensitive; a matching action queues an immediate check.
				if(handBreakAction.equalsIgnoreCase(action)){
					mHandler.sendEmptyMessage(MSG_CHECK_HAND_BREAK_STATE);
					break;
				}
			}
		}
	};
	
	/**
	 * Created with the no-argument constructor, so messages run on the looper of the constructing
	 * thread.
	 */
	private Handler mHandler= new Handler() {
		public void  handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_CHECK_HAND_BREAK_STATE:
				// Both show and hide tolerate the current attach state, so each check simply
				// reasserts it.
				if(getState()){
					show();
				}else{
					hide();
				}
				break;
			default:
				break;
			}
		};
	};
	
}
