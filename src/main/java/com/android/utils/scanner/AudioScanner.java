/*
 * Turns the File callbacks of a wrapped FileScanner into AudioFile callbacks. setFileScanListener
 * installs an adapter that converts each file found and also forwards the finish code. Scanning,
 * filtering, cancelling and the no-scan file are passed straight to that FileScanner, and its
 * media-removal receiver is exposed so it can be registered.
 */
package com.android.utils.scanner;

import android.content.BroadcastReceiver;
import android.content.Context;

import com.android.utils.scanner.util.BuffRandAcceFile;
import com.android.utils.scanner.util.Header;

import java.io.File;
import java.io.FileFilter;

public class AudioScanner implements IFileScanner<AudioFile> {

	private Context mContext;
	private IFileScanListener<AudioFile> mAudioListener;
	private FileScanner mFileScanner = new FileScanner();
	private AudioFile mAudiofile;
	public BroadcastReceiver getSDBReceiver(){
		return mFileScanner.SDCardBroadcast;
	}
	public AudioScanner(Context context) {
		mContext = context;
	}

	public void scan(String path) {
		mFileScanner.scan(path);
	}

	public void cancelScan() {
		mFileScanner.cancelScan();
	}

	/**
	 * Only the exact suffixes mp3/MP3 or wav/WAV choose a reader; e.g. "song.Mp3" matches neither
	 * and comes back with only its path set.
	 */
	private AudioFile getAudioFile(File file) {
		AudioFile audiofile = new AudioFile();
		String filePath = file.getAbsolutePath();
		audiofile.setFilePath(filePath);
		if (filePath.endsWith("mp3") || filePath.endsWith("MP3")) {
			setAudioFileMP3(filePath, audiofile);
		} else if (filePath.endsWith("wav") || filePath.endsWith("WAV")) {
			setAudioFileWAV(filePath, audiofile);
		}
		return audiofile;
	}

	public void setFileFilter(FileFilter fileFilter) {
		mFileScanner.setFileFilter(fileFilter);
	}

	public void setFileScanListener(IFileScanListener<AudioFile> listener) {
		mAudioListener = listener;
		// The adapter calls mAudioListener on the scan thread; mAudiofile holds the most recent
		// converted file.
		mFileScanner.setFileScanListener(new IFileScanListener<File>() {

			public void onScanFinish(int resultCode) {
				mAudioListener.onScanFinish(resultCode);
			}

			public void onFileFount(File file) {
				mAudiofile = getAudioFile(file);
				mAudioListener.onFileFount(mAudiofile);
			}
		});
	}

	public void setNoScanFile(String fileName) {
		mFileScanner.setNoScanFile(fileName);
	}

	public   void setAudioFileWAV(String filePath, AudioFile audiofile) {
		audiofile.setmAlbum(null);
		audiofile.setmArtist(null);
		audiofile.setmDuration(0L);
		audiofile.setmTitle(null);
	}

	/**
	 * Fields are set one by one, so an exception part way through leaves the earlier ones set; the
	 * exception is printed, not thrown. Each ID3 string is re-encoded with the platform default
	 * charset and decoded as UTF-8, and the duration is set only when header.syncFrame() returns
	 * true.
	 */
	public  void setAudioFileMP3(String filePath, AudioFile audiofile) {
		try {
			BuffRandAcceFile buffRandomFile = new BuffRandAcceFile(
					filePath);
			Header header = new Header(buffRandomFile);
			if (buffRandomFile.getAlbum() != null) {
				byte[] b = buffRandomFile.getAlbum().getBytes();
				audiofile.setmAlbum(new String(b, "UTF-8"));
			}
			if (buffRandomFile.getTitle() != null) {
				byte[] b = buffRandomFile.getTitle().getBytes();
				audiofile.setmTitle(new String(b, "UTF-8"));
			}
			if (buffRandomFile.getArtist() != null) {
				byte[] b = buffRandomFile.getArtist().getBytes();
				audiofile.setmArtist(new String(b, "UTF-8"));
			}
			if (header.syncFrame()) {
				audiofile.setmDuration((long) header.getDuration());
			}
			header = null;
			buffRandomFile.destroyID3();
			buffRandomFile.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
