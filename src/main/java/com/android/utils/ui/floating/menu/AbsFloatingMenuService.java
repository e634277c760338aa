/*
 * Keeps a draggable, translucent floating button on screen from a started service, and swaps it
 * for a full-screen dialog window when it is tapped. onCreate reads the screen size and status bar
 * height, lets the subclass fill both FrameLayouts, then attaches only the button. showDialog and
 * hideDialog swap which layout is attached. The touch listener drags the button and restores its
 * resting alpha on release. It then snaps the button to the nearest screen edge through
 * adjustFloatingPosition, using the coefficients that calQuadrantResult writes into mAdjustAssist.
 */
package com.android.utils.ui.floating.menu;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import java.lang.reflect.Field;

public abstract class AbsFloatingMenuService extends Service {
	private FrameLayout mFloatingLayout;
	private FrameLayout mDialogLayout;
	private WindowManager mWindowManager;
	private WindowManager.LayoutParams mFloatingLayoutParams;
	private WindowManager.LayoutParams mDialogLayoutParams;
	/**
	 * Alpha the button rests at between touches; ACTION_DOWN raises it to fully opaque.
	 */
	private static final float DEFAULT_FLOATING_ALPHA = 0.4f;
	/**
	 * Raw screen coordinates of the last ACTION_DOWN; the drag threshold is measured from these,
	 * not from the previous move.
	 */
	private float mLastX,mLastY;
	/**
	 * Set once a drag passes the threshold and cleared on ACTION_UP, where it decides whether the
	 * release is consumed.
	 */
	private boolean isMove;
	private Animation mDialogApearAnimation;
	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service cannot be bound; it is only started.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after killing it, which runs
		// onCreate again and re-adds the button.
		return Service.START_STICKY; 
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Subclass cleanup runs before the windows are removed.
		onRelease();
		// Each removal has its own try because normally only one of the two layouts is attached,
		// and removing the other throws.
		try{
		mWindowManager.removeView(mFloatingLayout);
		}catch(Exception e){
		}
		try{
		mWindowManager.removeView(mDialogLayout);
		}catch (Exception e) {
		}
		mDialogApearAnimation = null;
		mDialogClickListener = null;
		mDialogLayout = null;
		mDialogLayoutParams = null;
		mFloatingClickListener = null;
		mFloatingLayout = null;
		mFloatingLayoutParams = null;
		mFloatingTouchListener = null;
		mWindowManager = null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The subclass hook runs before the window manager and layouts exist, so it cannot use
		// them yet.
		onCreateService();
		mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		// Six coefficients, rewritten by calQuadrantResult on every snap.
		mAdjustAssist = new int[6];
		DisplayMetrics dm = new DisplayMetrics();
		mWindowManager.getDefaultDisplay().getMetrics(dm);
		mScreenW = dm.widthPixels;
		mScreenH = dm.heightPixels;
		mStatusBarHeight = getStatusBarHeight();
		initFloatingLayouts();
		initDialogLayout();
		// Only the button is attached at start; the dialog layout waits for showDialog.
		mWindowManager.addView(mFloatingLayout, mFloatingLayoutParams);
	}
	
	private int mStatusBarHeight;
	
	/**
	 * Reads the platform's status bar height resource by reflection and converts it to pixels; any
	 * failure falls back to 25.
	 */
	private int getStatusBarHeight() {
		Class<?> c = null;
		Object obj = null;
		Field field = null;
		int x = 0;
		try {
			c = Class.forName("com.android.internal.R$dimen");
			obj = c.newInstance();
			field = c.getField("status_bar_height");
			x = Integer.parseInt(field.get(obj).toString());
			return getResources().getDimensionPixelSize(x);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 25;
	}
	/**
	 *  onCreateService being invoked here. Initialized or set views here
	 */
	protected abstract void onCreateService();
	/**
	 * Returns the animation resource played when the dialog appears.
	 */
	protected abstract int getDialogAppearAnimationRef();
	/**
	 * Invoked while the service is created, make sure that you add the floating view to this. 
	 */
	protected abstract void inflateFloatingView(ViewGroup floatingView);
	
	protected abstract void inflateDialogView(ViewGroup dialogView);
	/**
	 * Just recycling or releasing the view or data.
	 */
	protected abstract void onRelease();

	private void initFloatingLayouts() {
		mFloatingLayout = new FrameLayout(getBaseContext());
		// The listener fields are initialised with the instance, so they are already non-null
		// here.
		mFloatingLayout.setOnTouchListener(mFloatingTouchListener);
		mFloatingLayout.setOnClickListener(mFloatingClickListener);
		mFloatingLayoutParams = new WindowManager.LayoutParams();
		mFloatingLayoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
		mFloatingLayoutParams.gravity = Gravity.LEFT | Gravity.TOP;
		mFloatingLayoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		mFloatingLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		mFloatingLayoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;//this floating view can receive touch event.
		mFloatingLayoutParams.format = PixelFormat.RGBA_8888;
		mFloatingLayoutParams.alpha = DEFAULT_FLOATING_ALPHA;
		// The window is WRAP_CONTENT, so its size follows whatever the subclass adds here.
		inflateFloatingView(mFloatingLayout);
	}

	private void initDialogLayout() {
		mDialogLayout = new FrameLayout(getBaseContext());
		// A click on the full-screen layout that no child consumes hides the dialog again.
		mDialogLayout.setOnClickListener(mDialogClickListener);
		mDialogLayoutParams = new WindowManager.LayoutParams();
		mDialogLayoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
		mDialogLayoutParams.gravity = Gravity.CENTER;
		mDialogLayoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
		mDialogLayoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
		mDialogLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		mDialogLayoutParams.format = PixelFormat.RGBA_8888;
		inflateDialogView(mDialogLayout);
		// The animation is later started on the dialog's first child, so inflateDialogView must
		// add at least one child.
		mDialogApearAnimation =  AnimationUtils.loadAnimation(getBaseContext(), getDialogAppearAnimationRef());
	}

	private void changeFloatingAlpha(float alpha) {
		mFloatingLayoutParams.alpha = alpha;
		// updateViewLayout needs the layout attached; only the touch listener calls this, while
		// the button is showing.
		mWindowManager.updateViewLayout(mFloatingLayout, mFloatingLayoutParams);
	}

	/**
	 * Pixel size of the default display, read once in onCreate.
	 */
	private int mScreenW,mScreenH;

	/**
	 * Snaps the button to the screen edge nearest its centre. For example, with a 1080x1920 screen
	 * and the centre at (100,300), quadrant 1 gives k = 100 - 300 = -200, so params.x becomes 0
	 * and the button sticks to the left edge.
	 */
	private void adjustFloatingPosition() {
		boolean isNeedChange = true;
		int screenHalfWidth = mScreenW / 2;
		int screenHalfHeight = mScreenH / 2;
		// The params hold WRAP_CONTENT, so the button's centre comes from its measured size.
		int x = mFloatingLayoutParams.x + mFloatingLayout.getMeasuredWidth() / 2;
		int y = mFloatingLayoutParams.y + mFloatingLayout.getMeasuredHeight() / 2;
		calQuadrantResult(x, y, screenHalfWidth, screenHalfHeight);
		//calculate linear expression
		if(mAdjustAssist[0] * mScreenW + mAdjustAssist[1] * x - mAdjustAssist[2] * mScreenH + mAdjustAssist[3] * y > 0){
				mFloatingLayoutParams.y = mAdjustAssist[5] * mScreenH;
		}else{
			mFloatingLayoutParams.x = mAdjustAssist[4] * mScreenW;
		}
		if (isNeedChange) {
			mWindowManager.updateViewLayout(mFloatingLayout,
					mFloatingLayoutParams);
		}
	}

	private int[] mAdjustAssist ;
	/**
	 *  用于快速计算，简化操作,公式：k = (mAdjustAssist[0] * mScreenW + mAdjustAssist[1] * x - mAdjustAssist[2] * mScreenH + mAdjustAssist[3] * y)
	 *  if k > 0 params.y = mAdjustAssist[5] * mScreenH
	 *  if k <= 0 params.x = mScreenW * mAdjustAssist[4];
	 */
	private void calQuadrantResult(int x,int y,int width,int height){
		Log.d("test", "x = "+x+",y = "+y+",w = "+width+",h = "+height);
		// Quadrants are the screen quarters around the half sizes. The tests are strict, so a
		// centre exactly on a half line falls through to the last branch.
		if(x < width && y < height){//the first Quadrant
			mAdjustAssist[0] =  0;
			mAdjustAssist[1] =  1;
			mAdjustAssist[2] =  0;
			mAdjustAssist[3] =  -1;
			mAdjustAssist[4] =  0;//left
			mAdjustAssist[5] =  0;//up
		}else if(x > width && y < height){//the second Quadrant
			mAdjustAssist[0] =  1;
			mAdjustAssist[1] =  -1;
			mAdjustAssist[2] =  0;
			mAdjustAssist[3] =  -1;
			mAdjustAssist[4] =  1;
			mAdjustAssist[5] =  0;
		}else if(x < width && y > height){//the third Quadrant
			mAdjustAssist[0] =  0;
			mAdjustAssist[1] =  1;
			mAdjustAssist[2] =  1;
			mAdjustAssist[3] =  1;
			mAdjustAssist[4] =  0;
			mAdjustAssist[5] =  1;
		}else{
			mAdjustAssist[0] =  1;
			mAdjustAssist[1] =  -1;
			mAdjustAssist[2] =  1;
			mAdjustAssist[3] =  1;
			mAdjustAssist[4] =  1;
			mAdjustAssist[5] =  1;
		}
	}

	private int getQuadrant(int x,int y,int width ,int height){
		if(x < width && y < height){//the first Quadrant
			return 1;
		}else if(x > width && y < height){//the second Quadrant
			return 2;
		}else if(x < width && y > height){//the third Quadrant
			return 3;
		}else{
			return 4;
		}
	}


	private View.OnTouchListener mFloatingTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			boolean result = false;
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:// when user touch the floating layout ,increase alpha
				mLastX = event.getRawX();
				mLastY = event.getRawY();
				changeFloatingAlpha(1.0f);
				break;
			case MotionEvent.ACTION_MOVE:// when user move
				// A move of more than 10 pixels on either axis from the down point turns a tap
				// into a drag. mLastX and mLastY are not updated, so once past the threshold every
				// move repositions the button.
				if (Math.abs(event.getRawX() - mLastX) > 10
						|| Math.abs(event.getRawY() - mLastY) > 10) {//begin move
					isMove = true;//let user touch floating button doesn't affect by onclick
					// Centres the button under the finger; the status bar height is taken off y
					// because the raw coordinates include it.
					mFloatingLayoutParams.x = (int) event.getRawX()
							- mFloatingLayout.getMeasuredWidth() / 2;
					mFloatingLayoutParams.y = (int) event.getRawY() - mStatusBarHeight
							- mFloatingLayout.getMeasuredHeight() / 2;// notice:state bar height
					mWindowManager.updateViewLayout(mFloatingLayout, mFloatingLayoutParams);
					result = true;
				}
				break;
			case MotionEvent.ACTION_UP://when user released, the floating layout should attachEdge or recover alpha value
				// Returning true after a drag keeps the view's click detection from seeing the
				// release, so a drag never opens the dialog; a plain tap returns false and the
				// click listener runs.
				if (isMove) {
					isMove = false;
					result = true;
				}
				changeFloatingAlpha(DEFAULT_FLOATING_ALPHA);
				// Runs on every release, taps included, before the click opens the dialog.
				adjustFloatingPosition();
				break;
			}
			return result;
		}
	};
	private View.OnClickListener mFloatingClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showDialog();
		}
	};
	private View.OnClickListener mDialogClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			hideDialog();
		}
	};
	
	/**
	 * Swaps the button for the dialog and animates the dialog's first child. Any exception
	 * silently ends the swap, and if removing the button throws, the dialog is not added.
	 */
	protected void showDialog(){
		try{
			mWindowManager.removeView(mFloatingLayout);
			mWindowManager.addView(mDialogLayout, mDialogLayoutParams);
			mDialogLayout.getChildAt(0).startAnimation(mDialogApearAnimation);
		}catch(Exception e){
		}
	}
	
	/**
	 * Re-adds the button with its kept params, so it returns at its last snapped position.
	 */
	protected void hideDialog(){
		try{
			mWindowManager.removeView(mDialogLayout);
			mWindowManager.addView(mFloatingLayout, mFloatingLayoutParams);
		}catch(Exception e){
		}
	}

}
