/*
 * Lays out its children as a rotating carousel on an ellipse and scrolls a wide background bitmap
 * behind them, both driven by horizontal drags. Every child is laid out at the origin and moved
 * into place by a per-child static transformation. That transformation is computed from the shared
 * rotation angle mAngle, the child's index and the angle spacing. All touches are intercepted and
 * fed to a GestureDetector: drags starting in the lower half of the screen rotate the ring, drags
 * in the upper half scroll the background, flings animate rotation through FlingRunnable, and
 * lifting the finger snaps both to rest positions. Each child's CircleItem tag records the
 * on-screen rectangle used for hit testing and for the selector.
 */
package com.android.utils.ui.carousel;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Transformation;
import android.widget.Scroller;

import com.android.utils.R;
import com.android.utils.log.JLog;

public class CircleLayout extends ViewGroup implements GestureDetector.OnGestureListener {

	private static final JLog LOG = new JLog(CircleLayout.class.getSimpleName(), true, Log.DEBUG);

	private int mLongRadius = 510; // 长半轴半径
	private int mShortRadius = 130; // 短半轴半径
	private int mWidth = 1200;
	private int mHeight = 450;
	/**
	 * Current ring rotation in degrees, kept in 0..359 by trackScroll; resetPosition may leave it
	 * at 360, which the mod-360 reductions downstream treat as 0.
	 */
	private int mAngle;
	/**
	 * Degrees added per onScroll event regardless of finger distance; twice this caps each fling
	 * frame.
	 */
	private int mMoveAngle = 3;
	/**
	 * Screen size from the default display: the width bounds the background scroll range, and half
	 * the height separates rotation drags from background drags.
	 */
	private int mScreenWidth;
	private int mScreenHeight;
	/**
	 * Items whose reduced angle lies in this inclusive range are moved off canvas by
	 * getChildStaticTransformation.
	 */
	private int mCanSeeAngleMin;
	private int mCanSeeAngleMax;
	private int mDefaultAngle;
	/**
	 * Background offset in pixels, subtracted from both the ring centre x and the bitmap x so they
	 * shift together.
	 */
	private int mScrollX;
	private Camera mCamera;

	private int mAngleSkip = 90; // 每个子项之间的角度间隔，根据子控件的个数动态计算

	private GestureDetector mGestureDetector;
	/**
	 * Page the background last snapped to: 0 at the left end, 1 at the right end.
	 */
	private int mPage;
	// rotation movement after fling
	private FlingRunnable mFlingRunnable = new FlingRunnable();

	/**
	 * Set by trackScroll and trackBackground so the reset methods only snap what was actually
	 * dragged.
	 */
	private boolean isTrackScroll, isTrackBackground;
	private OnScrollChangeListener mPageChangeListener;
	private OnItemClickListener mItemClickListener;
	private Bitmap mBackground; // 背景
	private Drawable mSelectorDrawable;
	/**
	 * Item under the finger between ACTION_DOWN and ACTION_UP; dispatchDraw paints the selector
	 * over it.
	 */
	private CircleItem mSelectItem;

	public CircleLayout(Context context) {
		super(context);
		init(context, null);
	}

	public CircleLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public CircleLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		TypedArray ta = context.obtainStyledAttributes(attrs,
				R.styleable.CircleLayout);
		// Attribute defaults repeat the field initialisers, so a view built without attrs gets the
		// same geometry.
		mLongRadius = ta.getInt(R.styleable.CircleLayout_longRadius, 510);
		mShortRadius = ta.getInt(R.styleable.CircleLayout_shortRadius, 130);
		mWidth = ta.getInt(R.styleable.CircleLayout_width, 1200);
		mHeight = ta.getInt(R.styleable.CircleLayout_height, 450);
		mAngle = ta.getInt(R.styleable.CircleLayout_angle, 0);
		mMoveAngle = ta.getInt(R.styleable.CircleLayout_moveAngle, 3);
		mCanSeeAngleMin = ta.getInt(R.styleable.CircleLayout_canSeeAngleMin,
				240);
		mCanSeeAngleMax = ta.getInt(R.styleable.CircleLayout_canSeeAngleMax,
				300);
		mDefaultAngle = ta.getInt(R.styleable.CircleLayout_defaultAngle, 0);
		mBackground = BitmapFactory.decodeResource(getResources(),
				ta.getResourceId(R.styleable.CircleLayout_background, 0));
		// null when no selector is given; dispatchDraw then draws none
		mSelectorDrawable = ta.getDrawable(R.styleable.CircleLayout_selector);
		ta.recycle();
		setStaticTransformationsEnabled(true); // 否则不会回调getChildstatictransformation方法
		setOnHierarchyChangeListener(mChangeListener); // 监听子控件的个数变化
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager) getContext().getSystemService(
				Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(dm);
		mScreenWidth = dm.widthPixels;
		mScreenHeight = dm.heightPixels;
		mCamera = new Camera();
		mGestureDetector = new GestureDetector(getContext(), this);
	}

	/**
	 * 注册页面变化监听器
	 * 
	 * @param listener
	 */
	public void setOnPageChangeListener(OnScrollChangeListener listener) {
		mPageChangeListener = listener;
	}

	/**
	 * 设置子控件的点击事件
	 * 
	 * @param listener
	 */
	public void setOnItemClickListener(OnItemClickListener listener) {
		mItemClickListener = listener;
	}

	/**
	 * 释放资源
	 */
	public void release() {
		if (mBackground != null) {
			mBackground.recycle();
			mBackground = null;
		}
		// Touch callbacks dereference the detector and the fling runnable, so call this only once
		// the view no longer gets input. A posted fling step would draw with no camera.
		removeCallbacks(mFlingRunnable);
		mFlingRunnable = null;
		mCamera = null;
		mGestureDetector = null;
		mItemClickListener = null;
		mPageChangeListener = null;
		mSelectorDrawable = null;
	}

	@Override
	public void addView(View child, int index, LayoutParams params) {
		// A -1 index means append, so the new child's index is the last position after
		// super.addView. onMeasure, getChildStaticTransformation and checkSelectItem all cast this
		// tag to CircleItem, so every child must come through here.
		super.addView(child, index, params);
		if (index == -1) {
			index = getChildCount() - 1;
		}
		LOG.print("addview index = " + index);
		CircleItem item = new CircleItem(index);
		child.setTag(item);
	}

	/**
	 * 子控件统一摆放在左上角，实际位置由静态变换决定
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int childCount = getChildCount();
		for (int i = 0; i < childCount; i++) {
			View child = getChildAt(i);
			child.layout(0, 0, child.getMeasuredWidth(),
					child.getMeasuredHeight());
		}
	}

	/**
	 * 拦截所有的触摸事件，这样的话onTouchEvent方法才能捕获到
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Returning true keeps every touch away from the children; item clicks are found instead
		// by hit-testing the CircleItem rectangles in onSingleTapUp.
		super.onInterceptTouchEvent(ev);
		return true;
	}

	/**
	 * 按下时记录选中的子项，抬起时回弹圆盘和背景
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector runs first, so onDown, onScroll and onFling for this event have already run
		// before the switch. On ACTION_UP a fling is therefore posted before resetPosition snaps
		// the angle, and the fling's own end snaps it again.
		mGestureDetector.onTouchEvent(event);
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Item rectangles are in this view's coordinates.
			mSelectItem = checkSelectItem((int) event.getX(),
					(int) event.getY());
			invalidate();
			return true;
		case MotionEvent.ACTION_UP:
			resetPosition();
			resetBackground();
			mSelectItem = null;
			invalidate();
			return true;
		}
		return true;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		if (mBackground != null) { // 画背景,前提是背景不会对View区进行缩放处理, canvas在初始化的时候已经自动对背景进行缩放了
			// The bitmap moves left as mScrollX grows; it is drawn before the children so they
			// appear over it.
			canvas.drawBitmap(mBackground, -mScrollX, 40, null);
		}
		super.dispatchDraw(canvas);
		if (mSelectorDrawable != null && mSelectItem != null) { // 选择器背景需要后期画
			// The bounds are the rectangle adjustLayout last stored for the item during the static
			// transformation.
			mSelectorDrawable.setBounds(mSelectItem.x, mSelectItem.y,
					mSelectItem.x + mSelectItem.mChangeWidth, mSelectItem.y
							+ mSelectItem.mChangeHeight);
			mSelectorDrawable.draw(canvas);
		}
	}

	/**
	 * 移动子项.负数向左滚动
	 * 
	 * @param x
	 */
	private void trackScroll(int x) {
		isTrackScroll = true;
		// Example: mAngle 358 plus 6 gives 364, reduced to 4; 2 minus 6 gives -4, lifted to 356. A
		// step is at most 2*mMoveAngle, so a single +360 is enough while that stays under 360.
		mAngle += x;
		if (mAngle < 0) {
			mAngle += 360;
		}
		mAngle %= 360;
		invalidate();
	}

	/**
	 * 根据用户的手指在X轴移动的多少结束，平移背景-负数向左移动
	 * 
	 * @param x
	 */
	private void trackBackground(int x) {
		isTrackBackground = true;
		// A positive x increases mScrollX, which draws the bitmap and the ring centre further
		// left.
		mScrollX += x;
		// mScrollX stays within 0..mWidth-mScreenWidth. With mWidth 1200 on an 800 px screen, that
		// is 0..400; on a screen wider than mWidth it stays 0.
		if (mScrollX < 0) {
			mScrollX = 0;
		} else if (mScrollX >= mWidth - mScreenWidth) {
			mScrollX = Math.max(0, mWidth - mScreenWidth);
		}
		if (mPageChangeListener != null) {
			mPageChangeListener.onScrollChange(mScrollX,
					OnScrollChangeListener.STATE_MOVING);
		}
		invalidate();
	}

	/**
	 * 当用户移动完手指之后回弹到最近的界面
	 */
	private void resetBackground() {
		if (isTrackBackground) {
			isTrackBackground = false;
			int page;
			// 如果手指将屏幕向左滑动时，背景将固定到左界面
			if (mScrollX > Math.max(0, mWidth - mScreenWidth) / 2) {
				mScrollX = mWidth - mScreenWidth;
				page = 1;
			} else {
				// 如果手指将屏幕是向右滑动时，背景将固定到右面
				mScrollX = 0;
				page = 0;
			}
			// STATE_RELEASE reports the snapped offset on every release, while onPageChange fires
			// only when the page differs from the previous one.
			if (mPageChangeListener != null) {
				mPageChangeListener.onScrollChange(mScrollX,
						OnScrollChangeListener.STATE_RELEASE);
			}
			if (page != mPage) {
				mPage = page;
				if (mPageChangeListener != null) {
					mPageChangeListener.onPageChange(mPage);
				}
			}
			invalidate();
		}// end if (isTrackBackground)
	}

	/**
	 * 当松开手指后调整圆盘位置，降低比较运算
	 */
	private void resetPosition() {
		if (isTrackScroll) {
			isTrackScroll = false;
			// Snaps to the nearest multiple of mAngleSkip. With four children (skip 90), mAngle
			// 130 leaves t 40 and drops to 90, 140 leaves t 50 and rises to 180, and 350 rises to
			// 360.
			int t = mAngle % mAngleSkip;
			if (t < mAngleSkip / 2) { // 轨迹球在上半区
				mAngle -= t;
			} else { // 轨迹球在下半区
				mAngle += mAngleSkip - t;
			}
			invalidate();
		} // end if (isTrackScroll)
	}

	/**
	 * 对子控件的测量
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int childCount = getChildCount();
		for (int i = 0; i < childCount; i++) {
			View child = getChildAt(i);
			// Children are measured with this view's own specs. Their sizes are copied into each
			// tag because the static transformation and hit rectangle need the unscaled size.
			measureChild(child, widthMeasureSpec, heightMeasureSpec);
			CircleItem item = (CircleItem) child.getTag();
			item.onMeasure(child.getMeasuredWidth(), child.getMeasuredHeight());
		}
	}

	/**
	 * 计算每个元素的平均角度
	 */
	private void calSkipAngle() {
		if (getChildCount() > 0) {
			// Integer division: seven children give 51 degrees, leaving a 3-degree gap before the
			// ring closes. Called from mChangeListener after each add or remove.
			mAngleSkip = 360 / getChildCount();
		} else {
			mAngleSkip = 90;
		}
	}

	@Override
	protected boolean getChildStaticTransformation(View child, Transformation t) {
		// The ellipse centre follows the background, shifting left by mScrollX.
		int x0 = mWidth / 2 - mScrollX + 30;
		int y0 = mHeight / 2;
		CircleItem item = (CircleItem) child.getTag();
		// Example with default attributes and four children at mAngle 0: index 3 lands at 270,
		// inside the hidden 240..300 range, while index 1 sits at 90.
		int angle = mAngle + item.getIndex() * mAngleSkip;
		angle = angle + mDefaultAngle; // 调整开始显示时的角度
		// The angle is reduced mod 360 before the visibility test. An item whose angle falls
		// inside [mCanSeeAngleMin, mCanSeeAngleMax] (240..300 by default) is translated to
		// Integer.MAX_VALUE, so it is drawn far off canvas rather than removed, and its hit
		// rectangle goes there with it.
		if (angle % 360 >= mCanSeeAngleMin && angle % 360 <= mCanSeeAngleMax) { // 在视角之内的元素控件，通过矩阵放在屏幕之外
			Matrix matrix = t.getMatrix();
			matrix.setTranslate(Integer.MAX_VALUE, Integer.MAX_VALUE);
			item.adjustLayout(matrix);
		} else {
			// cos spreads items along the long radius horizontally and sin along the short radius
			// vertically. Because screen y grows downward, angle 0 is the right end and 90 the
			// lowest point.
			int x = (int) (x0 + mLongRadius
					* Math.cos(angle * Math.PI / 180));
			int y = (int) (y0 + mShortRadius
					* Math.sin(angle * Math.PI / 180));
			int width = item.getWidth();
			int height = item.getHeight();
			adjustView(t.getMatrix(), angle, x, y, width, height);
			item.adjustLayout(t.getMatrix());
		}
		return true;
	}

	/**
	 * 根据角度调整子控件的远近，并将其移动到椭圆上的位置.
	 * 
	 * @param srcMatrix
	 *            要写入的矩阵
	 * @param angle
	 *            子控件所在的角度
	 * @param x
	 *            控件中心x坐标
	 * @param y
	 *            控件中心y坐标
	 * @param width
	 *            控件宽度
	 * @param height
	 *            控件高度
	 * @return 调整后的矩阵
	 */
	private Matrix adjustView(Matrix srcMatrix, int angle, int x, int y,
			int width, int height) {
		// distance is the angular gap from 90 degrees, taken the short way round: 90 gives 0, 0
		// and 180 give 90, 270 gives 180, and 300 gives 450-300=150 instead of 210. Times 4 it
		// becomes the camera's z offset, up to 720, so items further from the front are pushed
		// back and draw smaller.
		angle = Math.abs(angle) % 360;
		int distance = Math.abs(angle - 90);
		if (angle > 270 && angle < 360) {
			distance = 450 - angle;
		}
		distance *= 4;
		// save and restore return the shared camera to its prior state between children.
		mCamera.save();
		mCamera.translate(0, 0, distance);
		mCamera.getMatrix(srcMatrix);
		mCamera.restore();
		srcMatrix.postTranslate(x - width / 2, y - height / 2);
		return srcMatrix;
	}

	/**
	 * Installed in init; it keeps mAngleSkip in step with the child count.
	 */
	public OnHierarchyChangeListener mChangeListener = new OnHierarchyChangeListener() {

		@Override
		public void onChildViewRemoved(View parent, View child) {
			calSkipAngle();
		}

		@Override
		public void onChildViewAdded(View parent, View child) {
			calSkipAngle();
		}
	};

	public interface OnScrollChangeListener {
		public static final int STATE_MOVING = 1;
		public static final int STATE_RELEASE = 2;

		/**
		 * 返回当前x轴的位置
		 * 
		 * @param x
		 * @param state
		 */
		public void onScrollChange(int x, int state);

		/**
		 * 返回背景当前所在的页
		 * 
		 * @param page
		 */
		public void onPageChange(int page);
	}

	public interface OnItemClickListener {
		/**
		 * Receives the index recorded in the tapped child's CircleItem.
		 */
		public void onClick(int index);
	}

	private class FlingRunnable implements Runnable {

		private Scroller mScroller;
		private int mLastFlingX;

		public FlingRunnable() {
			mScroller = new Scroller(getContext());
		}

		public void startUsingVelocity(int initialVelocity) {
			if (initialVelocity == 0)
				return;
			removeCallbacks(this);
			// Starting at the end of the range the velocity moves away from gives the scroller
			// room to run: a negative velocity counts down from Integer.MAX_VALUE, a positive one
			// counts up from 0.
			int initialX = initialVelocity < 0 ? Integer.MAX_VALUE : 0;
			mLastFlingX = initialX;
			mScroller.fling(initialX, 0, initialVelocity, 0, 0,
					Integer.MAX_VALUE, 0, Integer.MAX_VALUE);
			post(this);
		}

		public void stop() {
			removeCallbacks(this);
			endFling();
		}

		private void endFling() {
			// Finishing snaps the ring through resetPosition, which acts only if trackScroll ran
			// since the last snap.
			mScroller.forceFinished(true);
			resetPosition();
		}

		@Override
		public void run() {
			final Scroller scroller = mScroller;
			boolean more = scroller.computeScrollOffset();
			final int x = scroller.getCurrX();

			// Flip sign to convert finger direction to rotation direction
			int delta = mLastFlingX - x;
			int sign = -1;
			if (delta < 0) {
				sign = 1;
			}
			delta = Math.min(mMoveAngle * 2, Math.abs(delta)) * sign;
			trackScroll(delta);

			if (more) {
				mLastFlingX = x;
				post(this);
			} else {
				endFling();
			}
		}
	}

	private class CircleItem {
		private int mIndex;
		private int width, height; // 记录原始的长和高

		int x;
		int y;
		private int mChangeWidth;
		private int mChangeHeight;
		private float[] mMatrit = new float[9];

		public CircleItem(int aIndex) {
			mIndex = aIndex;
		}

		public int getIndex() {
			return mIndex;
		}

		public void onMeasure(int aWidth, int aHeight) {
			width = aWidth;
			height = aHeight;
		}

		public int getWidth() {
			return width;
		}

		public int getHeight() {
			return height;
		}

		/**
		 * 调整子项的布局，添加点击监听器后需要用到
		 * 
		 * @param matrix
		 */
		private void adjustLayout(Matrix matrix) {
			matrix.getValues(mMatrit); // 将矩阵的值展开，9位
			// Indexes 2 and 5 are the x and y translation, and 0 and 4 the x and y scale, so x, y,
			// mChangeWidth and mChangeHeight give the item's scaled rectangle in this view.
			x = (int) mMatrit[2];
			y = (int) mMatrit[5];
			mChangeWidth = (int) (width * mMatrit[0]);
			mChangeHeight = (int) (height * mMatrit[4]);
		}

		/**
		 * 查看指定位置是否能定位到某一子项
		 * 
		 * @param x
		 * @param y
		 * @return
		 */
		public boolean isInItem(int x, int y) {
			// Bounds are exclusive, so a point exactly on an edge does not match.
			if (x > this.x && x < this.x + mChangeWidth) {
				if (y > this.y && y < this.y + mChangeHeight) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * 查找指定位置上的子项
	 * 
	 * @param x
	 * @param y
	 * @return 位置上的子项，没有则返回null
	 */
	public CircleItem checkSelectItem(int x, int y) {
		CircleItem item = null;
		int childCount = getChildCount();
		// Children are checked in child order, and where rectangles overlap the first one
		// containing the point wins.
		for (int i = 0; i < childCount; i++) {
			View child = getChildAt(i);
			item = (CircleItem) child.getTag();
			if (item.isInItem(x, y)) {
				return item;
			}
		}

		return null;
	}

	/**
	 * 手指按下屏幕会执行此方法
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		// A new touch halts any running fling and snaps the ring at once.
		mFlingRunnable.stop();
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// Only flings that start in the lower half of the screen rotate. velocityX is negated so
		// that a leftward fling raises mAngle, like a leftward drag.
		if (e1.getRawY() > mScreenHeight / 2) {
			mFlingRunnable.startUsingVelocity((int) -velocityX);
		} // end if (e1.getRawY() > mScreenHeight / 2)
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	/**
	 * 移动子控件
	 */
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		if (e1.getRawY() > mScreenHeight / 2) {
			int x = -1;
			// Each event rotates by exactly mMoveAngle whichever way distanceX points, so rotation
			// speed follows how often scroll events arrive rather than how far the finger travels.
			if (distanceX > 0) {
				x = 1;
			}
			trackScroll(x * mMoveAngle); // distance返回的是两次滑动之间的差值
		} else {
			// Background drags pass the raw pixel delta, truncated to int.
			trackBackground((int) distanceX);
		}
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	/**
	 * 处理子项的点击事件
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		// Uses the same rectangles as the ACTION_DOWN selection. A hidden item's x is
		// Integer.MAX_VALUE, so no tap can fall inside it.
		CircleItem item = checkSelectItem((int) e.getX(), (int) e.getY());
		if (item != null && mItemClickListener != null) {
			mItemClickListener.onClick(item.getIndex());
		}
		return true;
	}
}
