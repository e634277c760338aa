/*
 * Keeps the lyric display settings as mutable static fields shared by the whole process, along
 * with the directories where lyrics are saved and searched for. LyricView reads the layout,
 * transparency, anti-aliasing, colour and refresh values while it draws and refreshes, so a change
 * takes effect at its next draw or tick.
 */
package com.android.utils.ui.lyric;

import android.graphics.Color;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LyricConfig {	
				
	public static boolean isCutBlankChars    = true; // 剪切歌词行头尾留白
	public static boolean isLyricShadow      = true; // 是否开启歌词阴影	
	public static boolean	isKaraoke		 = true; // 是否开启卡拉ok效果歌词
	
	public static boolean	isTransparency   = true; // 是否开启透明模式
	
	public static boolean	isAntiAliasing   = true; // 是否开启抗锯齿
	
	public static boolean isAutoResize     = true; // 是否根据行大小与行间距自动调整字大小
	
	public static int V_SPACE              = 10;   // 竖行歌词行间距
	public static int H_SPACE			   = 2;    // 横行歌词行间距
	public static int L_SPACE              = 5;    // 歌词左边框间距
	public static int R_SPACE              = 5;    // 歌词右边框间距
	/**
	 * LyricView applies this to its paint only in its constructor.
	 */
	public static int textSize             = 18;   // 默认歌词字体大小
	
	public static final int LYRIC_LEFT_ALIGN    = 1;    // 歌词左对齐
	public static final int LYRIC_RIGHT_ALIGN    = 2;    // 歌词右对齐
	public static final int LYRIC_CENTER_ALIGN   = 3;    // 歌词居中对齐
	
	public static int	lyricHilightColor     = Color.rgb(255,237,36);  // 高亮部分的颜色
	
	public static int   lyricForegroundColor  = Color.WHITE;       // 歌词文本颜色
	public static int   lyricBackgroundColor  = Color.BLACK;       // 歌词背景颜色
	
	public static int   lyricAlignMode        = LYRIC_CENTER_ALIGN;// 默认歌词是居中显示的
	
	public static int 	refreshInterval   = 100;                 // 歌词刷新间隔(毫秒)
	
	public static final int 	LP_STATE_V 	      = 0;  // 文本竖向显示
	public static final int 	LP_STATE_H 		  = 1;	// 文本横向显示
	/**
	 * LyricView copies this into its own state on every draw and uses it to choose between
	 * horizontal and vertical drawing and the drag axis.
	 */
	public static int 	layoutState       = LP_STATE_V;
	
  public static File   sdCardDir          = new File("/sdcard/");        // sd卡目录 
  public static File   saveLyricDir       = new File("/sdcard/Demo_Music_Lyric/"); // 歌词存放目录
  public static List<File> searchLyricDirs = new ArrayList<File>();      // 存放要扫描查找歌词的目录列表   
  
	static{
	  // The SD card root comes first in the search list, then the lyric save folder.
	  searchLyricDirs.add(sdCardDir);	
	  searchLyricDirs.add(saveLyricDir);
	}
}
