/*
 * Holds what the scanner learns about one audio file: its path, title, artist, album and duration.
 * Each field is a plain value that is set and read through its own accessor, with no checks.
 */
package com.android.utils.scanner;

/**
 * One audio file found by AudioScanner: its path, tags and duration in seconds.
 */
public class AudioFile {
	private String mFilePath;
	private String mTitle;
	private String mArtist;
	private String mAlbum;
	/**
	 * A whole number: the setter does no rounding and no range check.
	 */
	private long mDuration;

	public String getFilePath() {
		return mFilePath;
	}

	public void setFilePath(String filePath) {
		mFilePath = filePath;
	}

	public String getmTitle() {
		return mTitle;
	}

	public void setmTitle(String title) {
		mTitle = title;
	}

	public String getmArtist() {
		return mArtist;
	}

	public void setmArtist(String artist) {
		mArtist = artist;
	}

	public String getmAlbum() {
		return mAlbum;
	}

	public void setmAlbum(String album) {
		mAlbum = album;
	}

	public long getmDuration() {
		return mDuration;
	}

	public void setmDuration(long duration) {
		mDuration = duration;
	}
}
