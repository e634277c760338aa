/*
 * Loads timed lines from an LRC file, keeps them sorted by time, and draws them on a Canvas around
 * the line for the current play time. setTime picks that line, and setWidth and setHeight give the
 * area the draw methods use. moveV or moveH, called between startMove and stopMove, shift the text
 * by a drag and choose the line nearest the centre. Display settings are read from the static
 * fields of LyricConfig at each draw.
 */
package com.android.utils.ui.lyric;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 歌词(自定义)：reads the LRC file of a MusicInfo, picks the sentence being sung for a play time,
 * and draws the sentences with LyricConfig's settings. Between startMove() and stopMove() the
 * text follows a drag, and getTime() gives the time of the sentence brought to the centre.
 */
public class Lyric {
	/**
	 * Matches [mm:ss] or [mm:ss.fff], with any number of fraction digits.
	 */
	private static final Pattern TIME_TAG = Pattern.compile("\\[(\\d+):(\\d+(?:\\.\\d+)?)\\]");
	/**
	 * An offset tag in milliseconds, case-insensitive, with an optional sign.
	 */
	private static final Pattern OFFSET_TAG = Pattern.compile("\\[offset:\\s*([+-]?\\d+)\\]", Pattern.CASE_INSENSITIVE);

	private MusicInfo mMusicInfo;
	/** 按时间排序的歌词行 */
	private List<Sentence> mSentences = new ArrayList<Sentence>();
	/**
	 * The play time last passed to setTime, in the same milliseconds as the sentence times.
	 */
	private long mTime;
	/**
	 * Index of the line being sung. It is 0 before the first line and when there are no lines.
	 */
	private int mCurrent;
	private int mWidth;
	private int mHeight;
	private boolean isMoving;
	/**
	 * Drag distance in pixels, drawn as a shift of all lines; mMoveIndex is the line this distance
	 * brings to the centre.
	 */
	private int mMoveOffset;
	private int mMoveIndex;

	private static class Sentence {
		long time;
		String text;

		Sentence(long time, String text) {
			this.time = time;
			this.text = text;
		}
	}

	public Lyric(MusicInfo info) {
		mMusicInfo = info;
		File file = findLyricFile(info);
		if (file != null) {
			load(file);
		}
	}

	/**
	 * 优先使用lyricFile，否则在searchLyricDirs中查找与音乐同名的.lrc文件
	 */
	private static File findLyricFile(MusicInfo info) {
		if (info.lyricFile != null && info.lyricFile.isFile()) {
			return info.lyricFile;
		}
		// Without a display name, the file name of path is used. The extension after the last dot
		// is removed unless the dot comes first, so song.mp3 looks for song.lrc in each directory
		// in order, and the first match wins.
		String name = info.displayName != null ? info.displayName : new File(String.valueOf(info.path)).getName();
		int dot = name.lastIndexOf('.');
		if (dot > 0) {
			name = name.substring(0, dot);
		}
		for (File dir : LyricConfig.searchLyricDirs) {
			File file = new File(dir, name + ".lrc");
			if (file.isFile()) {
				return file;
			}
		}
		return null;
	}

	private void load(File file) {
		long offset = mMusicInfo.offset;
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				// A byte order mark on the first line would otherwise stop the first time tag from
				// matching at position 0.
				line = line.replace("\uFEFF", "");
				Matcher offsetMatcher = OFFSET_TAG.matcher(line);
				// An offset line adds to the MusicInfo offset and produces no sentence.
				if (offsetMatcher.find()) {
					offset += Long.parseLong(offsetMatcher.group(1));
					continue;
				}
				// 一行可以有多个时间标签，如[00:12.00][01:30.50]歌词
				List<Long> times = new ArrayList<Long>();
				Matcher matcher = TIME_TAG.matcher(line);
				int end = 0;
				// Only tags that follow one another from the start of the line count; a tag later
				// in the line stays part of the text. For [00:12.00][01:30.50]Hi this gives 12000
				// and 90500 ms, each with the text Hi.
				while (matcher.find() && matcher.start() == end) {
					times.add(Long.parseLong(matcher.group(1)) * 60000 + Math.round(Double.parseDouble(matcher.group(2)) * 1000));
					end = matcher.end();
				}
				String text = line.substring(end);
				if (LyricConfig.isCutBlankChars) {
					text = text.trim();
				}
				// A line without leading tags has no times, so it adds nothing.
				for (Long time : times) {
					mSentences.add(new Sentence(time, text));
				}
			}
			reader.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// 正的offset使歌词提前显示
		for (Sentence sentence : mSentences) {
			// For example, an offset of 500 moves a line at 12000 to 11500.
			sentence.time -= offset;
		}
		// Collections.sort is stable, so lines with equal times keep their file order.
		Collections.sort(mSentences, new Comparator<Sentence>() {
			@Override
			public int compare(Sentence lhs, Sentence rhs) {
				return lhs.time < rhs.time ? -1 : (lhs.time == rhs.time ? 0 : 1);
			}
		});
	}

	public MusicInfo getMusicInfo() {
		return mMusicInfo;
	}

	public boolean canMove() {
		return !mSentences.isEmpty();
	}

	public void startMove() {
		isMoving = true;
		mMoveOffset = 0;
		mMoveIndex = mCurrent;
	}

	public void stopMove() {
		isMoving = false;
		mMoveOffset = 0;
	}

	/**
	 * @return 拖动时为移到中间的那一行的时间，否则为最近一次设置的时间
	 */
	public long getTime() {
		if (isMoving && canMove()) {
			return mSentences.get(mMoveIndex).time;
		}
		return mTime;
	}

	public void setWidth(int width) {
		mWidth = width;
	}

	public void setHeight(int height) {
		mHeight = height;
	}

	public void setTime(long time) {
		mTime = time;
		int current = 0;
		// A linear scan for the last line at or before time. With times 0, 5000 and 9000 and a
		// time of 6000, the result is 1.
		for (int i = 0; i < mSentences.size() && mSentences.get(i).time <= time; i++) {
			current = i;
		}
		mCurrent = current;
	}

	/**
	 * @param offset
	 *            拖动的像素，正数时向后面的歌词移动
	 */
	public void moveV(int offset, Paint paint) {
		move(offset, getLineHeight(paint));
	}

	public void moveH(int offset, Paint paint) {
		move(offset, mWidth + LyricConfig.H_SPACE);
	}

	private void move(int offset, int lineSize) {
		if (isMoving && canMove()) {
			mMoveOffset = offset;
			// Pixels become whole lines: with a line size of 40 and an offset of 90, 2.25 rounds
			// to 2 lines past the current one. The result is clamped to the list, and a size below
			// 1 is treated as 1 so there is no division by zero.
			int index = mCurrent + Math.round((float) offset / Math.max(lineSize, 1));
			mMoveIndex = Math.max(0, Math.min(mSentences.size() - 1, index));
		}
	}

	private int getLineHeight(Paint paint) {
		return (int) paint.getTextSize() + LyricConfig.V_SPACE;
	}

	/**
	 * 竖向显示：当前行居中并高亮
	 */
	public void drawV(Canvas canvas, Paint paint) {
		int lineHeight = getLineHeight(paint);
		int offset = isMoving ? mMoveOffset : 0;
		for (int i = 0; i < mSentences.size(); i++) {
			// Line i sits (i - mCurrent) line heights from the middle, and only lines within one
			// line height of the view are drawn.
			int y = mHeight / 2 + (i - mCurrent) * lineHeight - offset;
			if (y > -lineHeight && y < mHeight + lineHeight) {
				drawSentence(canvas, paint, i, LyricConfig.L_SPACE, mWidth - LyricConfig.R_SPACE, y);
			}
		}
	}

	/**
	 * 横向显示：一行一屏，当前行居中并高亮
	 */
	public void drawH(Canvas canvas, Paint paint) {
		int slot = mWidth + LyricConfig.H_SPACE;
		int offset = isMoving ? mMoveOffset : 0;
		// Only the neighbours of the current line can fall on screen, each in a slot one width
		// plus H_SPACE wide.
		for (int i = Math.max(0, mCurrent - 1); i < mSentences.size() && i <= mCurrent + 1; i++) {
			int left = (i - mCurrent) * slot - offset;
			drawSentence(canvas, paint, i, left + LyricConfig.L_SPACE, left + mWidth - LyricConfig.R_SPACE, mHeight / 2);
		}
	}

	private void drawSentence(Canvas canvas, Paint paint, int index, int left, int right, int centerY) {
		String text = mSentences.get(index).text;
		float textSize = paint.getTextSize();
		// The Paint is shared across lines, so the shadow and colour are set on every call and the
		// text size is put back at the end.
		if (LyricConfig.isLyricShadow) {
			paint.setShadowLayer(2, 1, 1, Color.BLACK);
		} else {
			paint.clearShadowLayer();
		}
		float textWidth = paint.measureText(text);
		if (LyricConfig.isAutoResize && textWidth > right - left && textWidth > 0) {
			// Scales the size so the text fills right - left exactly. For example, 300 px of text
			// in a 200 px gap at size 30 becomes size 20.
			paint.setTextSize(textSize * (right - left) / textWidth);
			textWidth = right - left;
		}
		float x;
		if (LyricConfig.lyricAlignMode == LyricConfig.LYRIC_LEFT_ALIGN) {
			x = left;
		} else if (LyricConfig.lyricAlignMode == LyricConfig.LYRIC_RIGHT_ALIGN) {
			x = right - textWidth;
		} else {
			x = (left + right - textWidth) / 2;
		}
		// The baseline is half a text size below the centre line.
		float y = centerY + paint.getTextSize() / 2;
		boolean isCenter = index == (isMoving ? mMoveIndex : mCurrent);
		// Karaoke is skipped while dragging, when the centred line may not be the one being sung.
		if (isCenter && LyricConfig.isKaraoke && !isMoving) {
			// 卡拉OK效果：已唱的部分用高亮色覆盖
			paint.setColor(LyricConfig.lyricForegroundColor);
			canvas.drawText(text, x, y, paint);
			canvas.save();
			// The clip keeps only the sung share of the text width, so the highlight redraw covers
			// just that part; save and restore remove the clip afterwards.
			canvas.clipRect(x, centerY - paint.getTextSize(), x + textWidth * getSungFraction(), centerY + paint.getTextSize());
			paint.setColor(LyricConfig.lyricHilightColor);
			canvas.drawText(text, x, y, paint);
			canvas.restore();
		} else {
			paint.setColor(isCenter ? LyricConfig.lyricHilightColor : LyricConfig.lyricForegroundColor);
			canvas.drawText(text, x, y, paint);
		}
		paint.setTextSize(textSize);
	}

	/**
	 * 当前行已唱的比例，最后一行为1
	 */
	private float getSungFraction() {
		if (mCurrent + 1 >= mSentences.size()) {
			return 1;
		}
		long start = mSentences.get(mCurrent).time;
		long length = mSentences.get(mCurrent + 1).time - start;
		// For example, a line from 10000 to 14000 at time 11000 is 0.25 sung. The result is
		// clamped to 0..1, and a gap of zero or less counts as fully sung.
		return length <= 0 ? 1 : Math.max(0, Math.min(1, (float) (mTime - start) / length));
	}
}
