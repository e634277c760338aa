/*
 * Draws a picker wheel over a list that wraps around at both ends. It keeps mShowCount+2 row
 * bitmaps in a linked list, drawn one row apart from the offset mStartY. That offset rests at
 * minus one row, so one extra row lies just above the view and one just below it. Dragging and the
 * fling thread move mStartY, and on each draw checkBitmap turns every whole-row shift into an
 * index change, recycling the bitmap that leaves one end to render the item entering at the other.
 * setList, setCurrIndex and setShowCount empty the slots so the next draw rebuilds every row.
 */
package com.android.utils.ui.picker;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.android.utils.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;

/** 
 * 支持无限循环滚动列表控件
 */

public class CycleListView extends View implements Runnable {

    private Paint mPaint;
    private Paint mTextPaint;

    private Canvas mCanvas;

    
    /**
     * The number of rows visible at once; it is kept odd so the current item has a middle row.
     */
    private int mShowCount = 5;
    /**
     * Recomputed on each draw as the view height divided by mShowCount, rounded down; e.g. a 250
     * px view with 5 rows gives 50.
     */
    private int mItemHeight;

    
    /**
     * The top of the first row bitmap; it rests at -mItemHeight, and checkBitmap keeps it strictly
     * between -1.5 and -0.5 rows.
     */
    private int mStartY;
    
    private ArrayList<Item> mList;
    /**
     * The index of the item drawn in the middle row; it wraps around the list when scrolling moves
     * it.
     */
    private int mCurrIndex = 0;
    
    /**
     * Holds mShowCount+2 slots; null slots mean the rows must be rendered again on the next draw.
     */
    private LinkedList<Bitmap> mBitmaps;
    private boolean mIsFirstLoad = true;
  
    private int mFirstIndex;
    private int mLastIndex;
    
    private OnChangedListener mDataChangeLister;

    private float mTextSize = 16;
    private int mTextColor = Color.BLACK;
    
    private int mTempY;
    private int mMoveY;
    private long endTime ;    
    private int mVelocity;
    /**
     * Cleared by a new press, so a running fling thread stops at its next step.
     */
    private boolean mIsCanRun;
    private int mFirstY;

    private SoundPool mSoundPool;
    private AudioManager mAudioManager ;
    private int mSoundId;
    private int mCurrentVolume;
        
    private Paint mPicPaint;

    /**
     * Redraws the view and notifies the listener. checkBitmap sends one message per draw that
     * changed the index, and onAttachedToWindow sends one after 500 ms so the listener also sees
     * the first selection.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            invalidate();
            if(mDataChangeLister != null){
            	mDataChangeLister.onDataChange(CycleListView.this);
            }
        }
    };

    public interface OnChangedListener {
    	void onDataChange(CycleListView cycle_listView);
    }
 
 
    public CycleListView(Context context) {
        this(context, null);
    }

    public CycleListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CycleListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        if (attrs != null) {
			TypedArray typedArray = context.obtainStyledAttributes(attrs,
					R.styleable.CycleListView);
			// As in setShowCount, an even show count is made odd so one row sits in the middle.
			this.mTextColor = typedArray.getColor(R.styleable.CycleListView_textColor, Color.BLACK);
			this.mTextSize = typedArray.getDimensionPixelSize(R.styleable.CycleListView_textSize, 16);
			this.mShowCount = typedArray.getInt(R.styleable.CycleListView_showCount, 5);
			if(mShowCount % 2 == 0) mShowCount++;
			typedArray.recycle();
        }
        
        mSoundPool = new SoundPool(1, AudioManager.STREAM_SYSTEM, 5);
        mSoundId = mSoundPool.load(context, R.raw.sound2, 10);

        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        
        init();
    }
    
    private void init() {

        mTextPaint = new Paint();
        mTextPaint.setColor(mTextColor);
        
        mTextPaint.setAntiAlias(true);
        mTextPaint.setStyle(Paint.Style.STROKE);
        mTextPaint.setTextSize(mTextSize);
        
        mPaint = new Paint();
        mPaint.setColor(Color.argb(20, 0, 0, 0));
        mPaint.setStyle(Paint.Style.STROKE);

        mPicPaint = new Paint(Paint.DITHER_FLAG);
       
        // 初始化
        mBitmaps = new LinkedList<Bitmap>();

        // Starts with mShowCount+2 empty slots: the visible rows plus one hidden row above and one
        // below.
        for (int i = 0; i < mShowCount + 2; i++) {
            mBitmaps.add(null);
        }
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Applies the 50 by 150 pixel default only while the view has never been laid out at any
        // size; after that, the measure from super stands.
        if (getWidth() < 1 && getHeight() < 1) {
        	
            int maxWidth = 50;
            int maxHeight = 150;

            int w = resolveSize(maxWidth, widthMeasureSpec);
            int h = resolveSize(maxHeight, heightMeasureSpec);

            setMeasuredDimension(w, h);
            
        }
    }

    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        handler.sendEmptyMessageDelayed(0, 500);
    }

    public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		
		case MotionEvent.ACTION_DOWN:
			mFirstY = mTempY = (int) event.getY();
			endTime = System.currentTimeMillis(); 
			mIsCanRun = false;
			break;
			
		case MotionEvent.ACTION_MOVE:
			// Each move shifts the rows by the distance since the previous event, so the content
			// follows the finger.
			mMoveY = (int) event.getY() - mTempY;
			if(mMoveY != 0)
			{
				mStartY += mMoveY;
				invalidate();
			}
			mTempY = (int) event.getY();
			break;
			
		case MotionEvent.ACTION_UP:
			// The fling speed is the whole press distance over its duration; e.g. 200 px in 100 ms
			// gives 25*200/100 = 50 px per step.
			int moveTotalY = (int) (event.getY() - mFirstY) ;
			// A down and up in the same millisecond count as 1 ms.
			endTime = Math.max(1, System.currentTimeMillis() - endTime);
			mVelocity = (int) (25 * moveTotalY / endTime);
			mIsCanRun = true;
			if (mVelocity > 100) {
				mVelocity = 100;
			} else if (mVelocity < -100) {
				mVelocity = -100;
			}

			new Thread(this).start();
			break;
			
		default:
			break;
		}
		return true;
	}

    protected void onDraw(Canvas canvas) {

        mItemHeight = getHeight() / mShowCount;
        
        int pW = getWidth();
        int pH = getHeight();
        
        drawItems(canvas, pW, pH);
        super.onDraw(canvas);
    }

    private void checkBitmap(int w, int h) {

        // Moving up half a row past the rest position advances the index. E.g. with 50 px rows,
        // mStartY at -80 passes -75: the front bitmap is redrawn with the item three below the
        // middle and moved to the end, and mStartY becomes -30.
        if (mStartY <= -3 * mItemHeight / 2) {
            
        	while (mStartY <= -3 * mItemHeight / 2) {
                mCurrIndex++;
                if (mCurrIndex >= mList.size()) {
                    mCurrIndex = 0;
                }
                
                mLastIndex = mCurrIndex + (mShowCount + 2) / 2;
                if (mLastIndex >= mList.size()) {
                    mLastIndex = mLastIndex - mList.size();
                }
                Bitmap tempBitmap = mBitmaps.removeFirst();
                mBitmaps.addLast(getBitmap(w, mItemHeight, mLastIndex, tempBitmap));
                
                mStartY += mItemHeight;
            }
            // Plays one click and sends one listener message per draw, however many rows the loop
            // crossed.
            playSound();
            handler.sendEmptyMessage(0);
            
        } else if (mStartY >= -mItemHeight / 2) {
        	while (mStartY >= -mItemHeight / 2) {
                mCurrIndex--;
                if (mCurrIndex < 0) {
                    mCurrIndex = mList.size() - 1;
                }
                
                mFirstIndex = mCurrIndex - (mShowCount + 2) / 2;
                if (mFirstIndex < 0) {
                    mFirstIndex = mList.size() + mFirstIndex;
                }
                Bitmap tempBitmap = mBitmaps.removeLast();
                mBitmaps.addFirst(getBitmap(w, mItemHeight, mFirstIndex, tempBitmap));

                mStartY -= mItemHeight;
            }
        	playSound();
            handler.sendEmptyMessage(0);
        }
    }

	private void playSound() {
		mCurrentVolume = mAudioManager
				.getStreamVolume(AudioManager.STREAM_MUSIC);
		// play takes a volume from 0 to 1, so the step is scaled by the stream's highest one.
		float volume = (float) mCurrentVolume / mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		mSoundPool.play(mSoundId, volume, volume, 1, 0, 1);
	}
 
    private void drawItems(Canvas canvas, int pW, int pH) {
        if (mIsFirstLoad) {
            if (mList == null) {
                return;
            }
            
            if (mList != null) {
                // The wrap below corrects a negative index only once, which needs at least
                // (mShowCount+2)/2 items; e.g. 3 items for 5 visible rows.
                if (mList.size() < (mShowCount + 2) / 2) {
                    throw new IllegalArgumentException("list is size can't less than (showCount + 2)/2 !");
                }
            }

            mFirstIndex = mCurrIndex - (mShowCount + 2) / 2;
            
            int tempIndex = mFirstIndex;
            
            // Each pass takes the empty slot at the front, renders the next item into it and
            // appends it. After mShowCount+2 passes the list holds the rows in order from
            // mFirstIndex; e.g. 3 items, index 0 and 5 rows give 0,1,2,0,1,2,0.
            for (int i = 0; i < (mShowCount + 2); i++) {
                if (tempIndex < 0) {
                    tempIndex = mList.size() + tempIndex;
                } else if (tempIndex >= mList.size()) {
                    tempIndex = 0;
                }

                if (mBitmaps.getFirst() == null) {
                	Bitmap tempBitmap = mBitmaps.removeFirst();
                    Bitmap bm = getBitmap(pW, mItemHeight,tempIndex , tempBitmap);
                    mBitmaps.addLast(bm);
                }
                tempIndex++;
            }
            
            // At rest, the extra top row lies fully above the view and the current item sits in
            // the middle row.
            mStartY = -mItemHeight;
            
            mIsFirstLoad = false;
        }
        // 检查
        checkBitmap(pW, pW);
        // 绘制
        for (int i = 0; i < (mShowCount + 2); i++) {
        	// Row i is drawn i rows below mStartY; with 5 rows of 50 px at rest, row 3, which
        	// holds the current item, spans 100 to 150 in a 250 px view.
        	canvas.drawBitmap(mBitmaps.get(i), 0, mStartY + i * mItemHeight, mPicPaint);
        }
    }

    
    /**
     * Renders the item at index into tempBm, or into a new ARGB_4444 bitmap when the slot is
     * empty, by pointing the one shared mCanvas at it; a null list or a null item is shown as 0.
     */
    private Bitmap getBitmap(int w, int h, int index,Bitmap tempBm){
    	
    	Bitmap bitmap;
    	if(tempBm == null)
    	{
    		bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_4444);
    	}
    	else
    	{
    		bitmap = tempBm;
    		// A reused row still holds its old text.
    		bitmap.eraseColor(Color.TRANSPARENT);
    	}
    	if(mCanvas == null)
    	{

    		mCanvas = new Canvas(bitmap);
    	}else
    	{
    		mCanvas.setBitmap(bitmap);
    	}
    	
        String text = "0";
        Integer color = null;
        if (mList != null && mList.get(index) != null) {
        	text = mList.get(index).getText();
        	color = mList.get(index).getColor();
        }
        drawItem(mCanvas, w, h, text, color);
    	return bitmap;
    }

 
    /**
     * Centres the text by its measured width and puts the baseline half the text size below the
     * row middle; e.g. a 50 px row with size 16 gives baseline 33. An item colour applies to this
     * row only, and the paint colour is then restored.
     */
    private void drawItem(Canvas canvas, int w, int h, String text, Integer color) {

        float textW = mTextPaint.measureText(text);
        float textH = mTextPaint.getTextSize();

        if (color != null) {
            int oldColor = mTextPaint.getColor();
            mTextPaint.setColor(color);
            canvas.drawText(text, w / 2 - textW / 2, (h / 2) + (textH / 2), mTextPaint);
            mTextPaint.setColor(oldColor);
        } else {
            canvas.drawText(text, w / 2 - textW / 2, (h / 2) + (textH / 2), mTextPaint);
        }
    }
    
    /**
     * Recycles every cached row bitmap, the recycled bitmaps remaining in mBitmaps, and frees the
     * sound pool.
     */
    public void release(){
    	mSoundPool.release();

    	if(mBitmaps != null){
    		for (Bitmap bm : mBitmaps) {
    			if(bm != null){
    				bm.recycle();
    				bm = null;
    			}
    		}
    	}
    }
    
    
    public void setOnChangeListener(OnChangedListener dateListener) {
        mDataChangeLister = dateListener;
    }

  
    public int getShowCount() {
        return mShowCount;
    }

  
    public void setShowCount(int showCount) {
    	if(showCount == mShowCount) return;
    	if(mBitmaps!=null && mBitmaps.size()>0)
    	{
    		for(int i=0; i<mShowCount + 2;i++)
    		{
    			Bitmap tempBitmap = mBitmaps.removeFirst();
    			if(tempBitmap != null)
    			{
    				tempBitmap.recycle();
    				tempBitmap = null;
    			}
    		}
    	}
    	// Values below zero become 1 and even values are bumped up, so 4 becomes 5 and 0 becomes
    	// 1.
    	if(showCount < 0) showCount = 1;
    	if(showCount % 2 == 0) showCount++;
        mShowCount = showCount;
        for(int i=0; i<mShowCount + 2;i++){
        	mBitmaps.addLast(null);
        }
        mIsFirstLoad = true;
    }

   
    public int getCurrIndex() {
        return mCurrIndex;
    }


    public void setCurrIndex(int currIndex) {
    	if (currIndex == mCurrIndex)
			return;
		mCurrIndex = currIndex;
		// Appending a null before each removal walks once through every slot, leaving mShowCount+2
		// nulls so the next draw renders all rows around the new index; nothing is invalidated
		// here.
		if(mBitmaps!=null && mBitmaps.size()>0){
			for(int i=0; i<mShowCount + 2;i++)
			{
	    		mBitmaps.addLast(null);
				Bitmap tempBitmap = mBitmaps.removeFirst();
				if(tempBitmap != null){
					tempBitmap.recycle();
					tempBitmap = null;
				}
			}
		}
		mIsFirstLoad = true;
    }


    public ArrayList<Item> getList() {
        return mList;
    }

    public void setList(ArrayList<Item> list) {
        this.mList = list;
		// Same slot reset as in setCurrIndex, so the next draw renders the rows from the new list
		// and checks its size.
		if(mBitmaps!=null && mBitmaps.size()>0){
			for(int i=0; i<mShowCount + 2;i++)
			{
	    		mBitmaps.addLast(null);
				Bitmap tempBitmap = mBitmaps.removeFirst();
				if(tempBitmap != null){
					tempBitmap.recycle();
					tempBitmap = null;
				}
			}
		}
        mIsFirstLoad = true;
    }

  
    public Item getShowCurrent() {
        return mList.get(mCurrIndex);
    }

    @Override
    public void run() {
			// Each 80 ms step moves the rows by mVelocity and brings it one closer to zero, so 50
			// moves 50+49+...+1 = 1275 px over 50 steps; at zero the rows snap back to the rest
			// position.
			while (mIsCanRun) 
			{
				if (mVelocity > 0) {
					mStartY += mVelocity;
					postInvalidate();
					mVelocity--;
				} else if (mVelocity < 0) {
					mStartY += mVelocity;
					postInvalidate();
					mVelocity++;
				} else if (mVelocity == 0) 
				{
					mStartY = -mItemHeight;
					postInvalidate();
					break;
				}
				
				try {
					Thread.sleep(80);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

    }
    
    public void setTextSize(float textSize) {
		this.mTextSize = textSize;
		mTextPaint.setTextSize(textSize);
	}
    
    public float getTextSize() {
		return mTextSize;
	}
    
    public void setTextColor(int textColor) {
		this.mTextColor = textColor;
		mTextPaint.setColor(textColor);
	}
    
    public int getTextColor() {
		return mTextColor;
	}
    
    /**
     * A serializable list entry; a null color means the row uses the view's text colour.
     */
    public static class Item implements Serializable {

		private static final long serialVersionUID = 1L;
		
		private int number;
        private String text;
        private Integer color;  

        public int getNumber() {
            return number;
        }

     
        public void setNumber(int number) {
            this.number = number;
        }

      
        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

       
        public void setColor(Integer color) {
            this.color = color;
        }

      
        public Integer getColor() {
            return color;
        }
    }
}
