/*
 * Shows the lyrics of the playing track and lets the user drag them to seek. setLyric starts a
 * daemon thread that wakes every refresh interval, pushes the view size and the controller's
 * playback position into the Lyric, and posts a redraw. draw then has the Lyric paint itself
 * horizontally or vertically, following the configured layout. Touches record a drag offset along
 * that axis, draw hands the offset to the Lyric while the finger is down, and a release after a
 * drag seeks the controller to the Lyric's time. pause and start park and wake the thread through
 * a shared lock.
 */
package com.android.utils.ui.lyric;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.text.DecimalFormat;

/** 
 * 歌词显示类(自定义)
 */

public class LyricView extends View implements  Runnable  {

	/**
	 * Until this is set, the refresh thread posts no redraws, and when there is no lyric, draw
	 * shows no title.
	 */
	private LyricView.IAudioPlayController mPlayMusicService = null;

	private Lyric mLyric = null;
	private MusicInfo mMusicInfo = null;
	private boolean pause = false;
	private boolean isResized = false;
	private boolean isPress = false;
	private boolean isDrag = false;
	private boolean isLoop = true;
	/**
	 * Overwritten from LyricConfig.layoutState on each draw, so touches use the axis of the last
	 * drawn frame.
	 */
	private int state = LyricConfig.LP_STATE_H;	
	/**
	 * The press coordinate and the current finger coordinate on that axis; draw passes start-end,
	 * so dragging up or left gives a positive offset.
	 */
	private int start,end;
	private final Object lock = new Object();
	/** The latest refresh thread; an earlier one ends at its next tick. */
	private volatile Thread mRefreshThread;
	
	private Rect tempTextRect = new Rect();
	private Paint mPaint = new Paint();
	
	public interface IAudioPlayController{
	    public long position();
	    public boolean isPlaying();
	    public void seek(long ms);  
	    public String getTrackName();
	}

	public LyricView(Context context) {
		super(context);
		init();
	}	
		
	public LyricView(Context context, AttributeSet attrs) {
		super(context, attrs);
		isLoop = true;
		init();
	}

	private void init(){	
		mPaint.setTextSize(LyricConfig.textSize);
	}
	
	public void setPlayMusicService(LyricView.IAudioPlayController service){
		mPlayMusicService = service;
	}
	
	/**
	 * ly must be non-null. Every call starts a daemon refresh thread in place of the earlier one;
	 * stop() ends it unless it is paused.
	 */
	public void setLyric(Lyric ly) {
		mLyric = ly;
		mMusicInfo = ly.getMusicInfo();
		isResized = false;
		isLoop = true;
		Thread th=new Thread(this);
		mRefreshThread = th;
		th.setDaemon(true);
		th.start();
	}
	
	public void pause(){
		this.pause = true;
	}
	
	/**
	 * Wakes a thread waiting in run but creates none, so once stop() has let the thread end, only
	 * setLyric starts refreshing again.
	 */
	public void start(){
		this.pause = false;
		isLoop = true;
		synchronized (lock) {
			lock.notifyAll();
		}
	}
	
	public void stop(){
		this.isLoop = false;
	}
		
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		switch(action){
			// Dragging is armed only when the Lyric allows moving; returning true either way keeps
			// the later move and up events coming to this view.
			case MotionEvent.ACTION_DOWN:
				if(mLyric != null){
					if(mLyric.canMove()){
						isPress = true;
						isDrag = false;
						if(this.state == LyricConfig.LP_STATE_V)
						  start = (int)event.getY();
						else
							start = (int)event.getX();
						mLyric.startMove();	
					}
				}	
				return true;
			case MotionEvent.ACTION_UP:
				if(mLyric != null){
					if(mLyric.canMove()){
					  // Seeks only if a move arrived after the press, using the Lyric's time after
					  // draw has passed it the drag offset; a failed seek is logged and move mode
					  // still ends.
					  if(isDrag){
					  	if(this.state == LyricConfig.LP_STATE_V)
					  		end = (int)event.getY();
					  	else
					  		end = (int)event.getX();
					  	long time = mLyric.getTime();	  							  		
					  	try{
					  		this.mPlayMusicService.seek(time);
					  	}catch(Exception e){
					  		e.printStackTrace();
					  	}
					  	start = end = 0;
					  } 
					} 
					mLyric.stopMove(); 					  
				}
				isPress = false;
				isDrag = false;
				return true;
			case MotionEvent.ACTION_MOVE:
				if(mLyric != null){
				  if(mLyric.canMove())	
				    if(isPress){
				    	isDrag = true;
				    	if(this.state == LyricConfig.LP_STATE_V)
				    	  end = (int)event.getY();
				    	else
				    		end = (int)event.getX();
				    }
				}
				return true;
		}
		return super.onTouchEvent(event);
	}		

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
        //非透明模式时绘制背景色
		if(!LyricConfig.isTransparency){
			super.draw(canvas);
			canvas.drawColor(LyricConfig.lyricBackgroundColor);
		}
		
		if(LyricConfig.isAntiAliasing)
			mPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		
		this.state = LyricConfig.layoutState;
		
		if(mLyric != null){						
			// The offset reaches the Lyric before it paints, and the time marker is painted
			// afterwards so it lies over the lyrics.
			if(isPress){
				if(isDrag){
					if(this.state == LyricConfig.LP_STATE_H)
			          mLyric.moveH(start-end,mPaint);
					else
					 mLyric.moveV(start-end,mPaint);	
				}
			}						
			if(this.state == LyricConfig.LP_STATE_H)
			  mLyric.drawH(canvas,mPaint);
			else
			  mLyric.drawV(canvas,mPaint);
			if(isPress)
				if(isDrag){
			  	  if(this.state == LyricConfig.LP_STATE_H)
				     drawTimeH(canvas,(int)(mLyric.getTime()/1000),mPaint);
				  else
				  	 drawTimeV(canvas,(int)(mLyric.getTime()/1000),mPaint);
				}
		}
		else{
			// Centres the track name in the highlight colour; if getTrackName throws, an empty
			// title is drawn instead.
			mPaint.setColor(LyricConfig.lyricHilightColor);
			if(mPlayMusicService != null){
				String title = "";
				try{
					title = mPlayMusicService.getTrackName();
				}catch(Exception e){
					e.printStackTrace();
				}
				int textW = getStringWidth(title, mPaint);
				int textH = getStringHeight(title, mPaint);
				drawString(canvas, mPaint, title, (getWidth() - textW)/2, (getHeight() - textH)/2);
			}
		}
	}	
	
	/**
	 * Draws a horizontal marker across the vertical middle with short end ticks, and puts the time
	 * label at the right edge just above it, coloured halfway between the foreground and highlight
	 * colours.
	 */
	private void drawTimeV(Canvas canvas, int nSeconds, Paint paint){
		String str = secondToString(nSeconds);
		int w = getWidth();
		int h = getHeight();
		int m = h/2;
		canvas.drawLine(3, m-5, 3, m+5, paint);
		canvas.drawLine(w-3, m-5, w-3, m+5, paint);	
		canvas.drawLine(3, m, w-3, m, paint);
		paint.setColor(getColor(LyricConfig.lyricForegroundColor,LyricConfig.lyricHilightColor));
		drawString(canvas, paint, str, w - getStringWidth(str, paint),h/2 - getStringHeight(str, paint));		
	}
	
	/**
	 * Counterpart of drawTimeV for the other axis: a line down the horizontal middle with end
	 * ticks, and a label that starts at the centre just above the bottom edge.
	 */
	private void drawTimeH(Canvas canvas, int nSeconds, Paint paint){
		String str = secondToString(nSeconds);
		int w = getWidth();
		int h = getHeight();
		int m = w/2;
		canvas.drawLine(m-5, 3, m+5, 3, paint);
		canvas.drawLine(m-5, h-3, m+5, h-3, paint);
		canvas.drawLine(m, 3, m, h-3, paint);
		paint.setColor(getColor(LyricConfig.lyricForegroundColor,LyricConfig.lyricHilightColor));
		drawString(canvas, paint, str, m,h - getStringHeight(str, paint));		
	}
	
	/**
	 * Formats whole seconds as minutes:seconds with at least two digits in each part; e.g. 125
	 * gives 02:05, and 6000 gives 100:00 because minutes are not folded into hours.
	 */
	private String secondToString(int nSeconds){
		DecimalFormat df = new DecimalFormat("00");
		StringBuilder timeStr = new StringBuilder();		
		 		
		timeStr.append(df.format(nSeconds / 60)).append(":");
		timeStr.append(df.format(nSeconds % 60));
		return timeStr.toString();	
	}
	
	/**
	 * Averages each RGB channel and returns an opaque colour; e.g. white and the default highlight
	 * 255,237,36 give 255,246,145, with halves rounded down.
	 */
	private int getColor(int c1,int c2){
	
		 int r = (Color.red(c2) + Color.red(c1))/2;
		 int g =(Color.green(c2) + Color.green(c1))/2;
		 int b = (Color.blue(c2) + Color.blue(c1))/2;
		 
		 return Color.rgb(r, g, b);
	}
	
	private void drawString(Canvas c, Paint p, String text, int x, int y){		
		Paint.FontMetricsInt fm=p.getFontMetricsInt();
		// y is the top of the text; the ascent is negative, so the baseline lies below it.
		c.drawText(text, x, y-fm.ascent, p);
	}

	/**
	 * Uses the tight bounds of the glyphs, not the font's line height, so the result depends on
	 * which letters text holds.
	 */
	private int getStringHeight(String text,Paint p){
		p.getTextBounds(text, 0, text.length(), tempTextRect);
		return (tempTextRect.bottom - tempTextRect.top);
	}
	
	private int getStringWidth(String text,Paint p){
		p.getTextBounds(text, 0, text.length(), tempTextRect);
		return (tempTextRect.right - tempTextRect.left);
	}	

	@Override
	public void run() {
		if(mPlayMusicService != null)
			try {
			    if(mPlayMusicService.isPlaying())	
			    	isLoop = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		while(isLoop && mRefreshThread == Thread.currentThread()){
			try{
				// Because the loop sleeps first, the first update comes one refresh interval after
				// the thread starts.
				Thread.sleep(LyricConfig.refreshInterval);							
				if(pause){
					synchronized (lock) {						
						// Checked again under the lock, so a start() in between is not missed.
						if(pause)
							lock.wait();
					}
				}else{
					if (mLyric != null) {
						mLyric.setHeight(getHeight());
						mLyric.setWidth(getWidth());
						if(mPlayMusicService != null){
							// The position is applied only when the track name occurs, ignoring
							// case, inside the display name or title; e.g. love matches the title
							// Love Song. Otherwise nothing is updated or redrawn this tick.
							if((mPlayMusicService.getTrackName() != null) && (!"".equals(mPlayMusicService.getTrackName()))){
							  // A null displayName or title matches nothing.
							  if((mMusicInfo.displayName != null && mMusicInfo.displayName.toUpperCase().lastIndexOf(mPlayMusicService.getTrackName().toUpperCase()) > -1) 
							   || (mMusicInfo.title != null && mMusicInfo.title.toUpperCase().lastIndexOf(mPlayMusicService.getTrackName().toUpperCase()) > -1)){  
							    mLyric.setTime(mPlayMusicService.position());
							    postInvalidate();
							  }	
							}
							else{
								// With no track name, a redraw is still posted each tick as long
								// as the display name is non-empty.
								if((mMusicInfo.displayName != null) && (! "".equals(mMusicInfo.displayName)))
						            postInvalidate();
							}
						}						
					}	
				}
			}catch(Exception exe){
				exe.printStackTrace();
				// Any exception in a tick, including one thrown by the controller, ends this
				// refresh thread.
				isLoop = false;
			}			
		}
	}
}
