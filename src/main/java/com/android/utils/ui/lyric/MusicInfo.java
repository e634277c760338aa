/*
 * Public-field holder for one track's metadata; LyricView matches its title and displayName
 * against the playing track.
 */
package com.android.utils.ui.lyric;

import java.io.File;

/** 
 * 音乐文件信息(自定义)
 */

public class MusicInfo {		   	   
	
		public String path;
		public String title;
		public String displayName;
		public long   duration;
		public int    offset;
		public File   lyricFile;
}
