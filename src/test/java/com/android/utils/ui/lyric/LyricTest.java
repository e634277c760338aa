/*
 * Tests parsing of LRC lyric files and the highlighting of the playing line. It covers time tags,
 * offsets, dragging to seek and finding a lyric file by the song's name. Lyric text goes into
 * temporary files. A canvas that keeps only the text drawn in the highlight colour shows which
 * line is current at a given time.
 */
package com.android.utils.ui.lyric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;

import com.android.utils.RunningThreads;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LyricTest {
	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	/** Keeps the text drawn in the highlight colour. */
	static class HighlightCanvas extends Canvas {
		final List<String> mHighlighted = new ArrayList<String>();

		@Override
		public void drawText(String text, float x, float y, Paint paint) {
			if (paint.getColor() == LyricConfig.lyricHilightColor) {
				mHighlighted.add(text);
			}
		}
	}

	/**
	 * Writes the LRC text as UTF-8 into a new temporary file, which becomes the lyric file. offset
	 * is in milliseconds.
	 */
	private MusicInfo music(String lrc, int offset) throws Exception {
		MusicInfo info = new MusicInfo();
		info.title = "Song";
		info.displayName = "song.mp3";
		info.offset = offset;
		info.lyricFile = mFolder.newFile();
		FileOutputStream out = new FileOutputStream(info.lyricFile);
		out.write(lrc.getBytes("UTF-8"));
		out.close();
		return info;
	}

	/**
	 * The size is set before the time and the draw, so every call lays out the lines on the same
	 * 480x320 area.
	 */
	private static List<String> highlighted(Lyric lyric, long time) {
		lyric.setWidth(480);
		lyric.setHeight(320);
		lyric.setTime(time);
		HighlightCanvas canvas = new HighlightCanvas();
		lyric.drawV(canvas, new Paint());
		return canvas.mHighlighted;
	}

	@Test
	public void viewHighlightsPlayingLineAndDragSeeks() throws Exception {
		// The array lets the anonymous controller record the seek position for the assertion.
		final long[] seeked = { -1 };
		LyricView view = new LyricView(RuntimeEnvironment.getApplication());
		view.layout(0, 0, 480, 320);
		view.setPlayMusicService(new LyricView.IAudioPlayController() {
			public long position() {
				// 3500 ms lies between "two" at 3 s and "three" at 5 s, so "two" should be
				// highlighted.
				return 3500;
			}

			public boolean isPlaying() {
				return true;
			}

			public void seek(long ms) {
				seeked[0] = ms;
			}

			public String getTrackName() {
				return "Song";
			}
		});
		MusicInfo info = music("[00:01.00]one\n[00:03.00]two\n[00:05.00]three\n[00:07.00]four\n", 0);
		// matched by title alone; a new lyric takes over the refresh thread
		info.displayName = null;
		view.setLyric(new Lyric(info));
		view.setLyric(new Lyric(info));
		HighlightCanvas canvas = new HighlightCanvas();
		// The position is picked up by a refresh thread, so the test redraws up to 60 times at 50
		// ms steps, about 3 s, until "two" shows.
		for (int i = 0; i < 60 && !canvas.mHighlighted.contains("two"); i++) {
			Thread.sleep(50);
			canvas = new HighlightCanvas();
			view.draw(canvas);
		}
		assertEquals("[two]", canvas.mHighlighted.toString());
		assertEquals(1, RunningThreads.await(LyricView.class, 1));

		// two lines up: 18 px text + 10 px spacing each
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 200, 0));
		// Dragging 56 px up moves two lines, from "two" at 3 s to "four" at 7 s. The release
		// therefore seeks to 7000.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100, 144, 0));
		view.draw(new HighlightCanvas());
		view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 100, 144, 0));
		view.stop();
		assertEquals(7000, seeked[0]);
	}

	@Test
	public void lrcTagsOffsetsOrderAndLookup() throws Exception {
		// Two tags on one line give the trimmed text "twice" at both 2 s and 4 s. The results fit
		// a shift of 1500 ms from the two offsets together. Then 2600 reads as 4100, which shows
		// "twice", and 3600 reads as 5100, which shows "late".
		Lyric lyric = new Lyric(music("[ti:Song]\n[offset:500]\n[00:05.00]late\n[00:02.00][00:04.00]  twice  \n", 1000));
		assertEquals("[twice]", highlighted(lyric, 2600).toString());
		assertEquals("[late]", highlighted(lyric, 3600).toString());

		Paint paint = new Paint();
		highlighted(lyric, 0);
		lyric.startMove();
		// A move of one line height lands on the 4 s entry minus the 1500 ms shift, which is 2500.
		// A move of two line heights lands on the 5 s entry, which gives 3500.
		lyric.moveV((int) paint.getTextSize() + LyricConfig.V_SPACE, paint);
		assertEquals(2500, lyric.getTime());
		lyric.moveV(2 * ((int) paint.getTextSize() + LyricConfig.V_SPACE), paint);
		assertEquals(3500, lyric.getTime());
		lyric.stopMove();
		// stopMove goes back to the time set before startMove.
		assertEquals(0, lyric.getTime());

		MusicInfo info = new MusicInfo();
		info.displayName = "found.mp3";
		// With no lyric file and no matching .lrc, the lyric cannot be moved and draws no
		// highlighted line.
		assertFalse(new Lyric(info).canMove());
		assertTrue(highlighted(new Lyric(info), 0).isEmpty());
		File dir = mFolder.newFolder();
		new FileOutputStream(new File(dir, "found.lrc")).write("[00:01.00]found".getBytes());
		// The search directory list is static and shared, so the folder is removed again in
		// finally.
		LyricConfig.searchLyricDirs.add(dir);
		try {
			assertEquals("[found]", highlighted(new Lyric(info), 1000).toString());
		} finally {
			LyricConfig.searchLyricDirs.remove(dir);
		}
	}
}
