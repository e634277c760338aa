/*
 * Declares playback, track stepping and seeking, duration and position queries in int units, and
 * saving and restoring player state.
 */
package com.android.utils.media;

public interface IMediaController {

	public void play();

	public void pause();

	public void next();

	public void previous();

	public void seekTo(int position);

	public int getDuration();

	public int getPosition();

	public boolean isPlaying();
	public void saveState();
	public void loadState();
}
