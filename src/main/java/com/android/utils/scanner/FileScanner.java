/*
 * Walks a folder tree on a background ScanThread and reports each file to a listener, followed by
 * one finish code. scan() starts a thread only when no scan is marked as running. cancelScan() and
 * the media receiver stop the walk by clearing volatile flags that the thread checks between
 * entries, and both mark the scanner free at once. The thread walks the subtree of each top entry
 * breadth first through a queue, applying the optional filter and skipping any folder that holds
 * the no-scan file.
 */
package com.android.utils.scanner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.File;
import java.io.FileFilter;
import java.util.LinkedList;
import java.util.List;

public class FileScanner implements IFileScanner<File> {

	private FileFilter mFileflter;
	private ScanThread mScanThread;
	private boolean mIsScanFinished = true;
	private String mSDString;
	private String mNoScanFile;
	private IFileScanListener<File> mListener;
	
	public void scan(String path) {
		// Keeps the first path segment, e.g. "/sdcard/music" splits to ["", "sdcard", "music"] and
		// gives "sdcard"; a path with nothing after its first slash makes index [1] throw. A call
		// made while a scan runs only updates this name.
		mSDString = path.split("/")[1];
		if (mIsScanFinished) {
			mScanThread = new ScanThread();
			mScanThread.setScanPath(path);
			mIsScanFinished = false;
			mScanThread.start();
			Log.e("Start ", " new Thread");
		}
	}
	
	public void cancelScan() {
		if (mScanThread != null) {
			mScanThread.mIsRunning = false;
		}
		// Marks the scanner free at once, so a new scan() can start while the old thread is still
		// winding down.
		mIsScanFinished = true;
	}

	public void setFileFilter(FileFilter fileFilter) {
		mFileflter = fileFilter;
	}

	public void setFileScanListener(IFileScanListener<File> listener) {
		mListener = listener;
	}
	public void setNoScanFile(String fileName) {
		mNoScanFile = fileName;
	}
	BroadcastReceiver SDCardBroadcast = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The card counts as still present when /mnt/ lists an entry with the same name as the
			// first segment of the scan path.
			if (action.equals(Intent.ACTION_MEDIA_REMOVED)
					|| (action.equals(Intent.ACTION_MEDIA_UNMOUNTED) || action
							.equals(Intent.ACTION_MEDIA_BAD_REMOVAL))) {
				File f = new File("/mnt/");
				File[] files = f.listFiles();
				// A mount folder that can't be listed shows no card.
				if (files == null)
					files = new File[0];
				for (File f1 : files) {
					if (!f1.getName().equals(mSDString))
						continue;
					Log.d("SDCard", "SDcard is found");
					return;
				}
				// Before the first scan there is no scan to stop.
				if (mScanThread != null) {
					mScanThread.mIsSDcardExists = false;
				}
				mIsScanFinished = true;
			}
		}
	};

	class ScanThread extends Thread {

		volatile boolean mIsRunning = true;
		volatile boolean mIsSDcardExists = true;
		private boolean isFinishReported;
		private int mResultCode = IFileScanListener.RESULT_OK;
		private int FileNum = 0;
		private String mScanpath;

		void setScanPath(String scanpath) {
			mScanpath = scanpath;
		}

		@Override
		public void run() {
			try {
				File file = new File(mScanpath);
				if (file.exists()) {
					List<File> list = new LinkedList<File>();
					File[] files;
					if(mFileflter != null){
						files = file.listFiles(mFileflter);
					}
					else{
						files = file.listFiles();
					}
					// If the top folder holds the no-scan file, or can't be listed, nothing is
					// scanned but RESULT_OK is still reported.
					if(files != null && (mNoScanFile == null || !isContainsNoScanFile(file.listFiles(), mNoScanFile))){
						int n = files.length;
						// Each top entry is handled and then its queued folders are drained in
						// FIFO order, so the whole subtree of one top entry is finished before the
						// next entry starts.
						for (int i = 0; i < n; i++) {
							if (mIsRunning && mIsSDcardExists)
								listenToFile(files[i], list);
							else
								break;
							while (!list.isEmpty() && mIsRunning && mIsSDcardExists) {
								File temp = list.remove(0);
								File[] filesIn;
								// The filter also applies to folders, so a folder it rejects is
								// never entered; the no-scan check below uses the unfiltered
								// listing.
								if(mFileflter != null){
									filesIn = temp.listFiles(mFileflter);
								}
								else{
									filesIn = temp.listFiles();
								}
								// 含有指定文件的文件夹及其子文件夹不扫描; nor is a folder that can't be listed
								if(filesIn == null || mNoScanFile != null && isContainsNoScanFile(temp.listFiles(), mNoScanFile)){
									continue;
								}
								traversal(filesIn, list);
							}
						}
					}
					// Cancel takes priority over unmount, e.g. cancelling after the card is
					// removed still reports RESULT_ERR_CANCEL.
					if (!mIsRunning) {
						mResultCode = IFileScanListener.RESULT_ERR_CANCEL;
					} else if (!mIsSDcardExists) {
						mResultCode = IFileScanListener.RESULT_ERR_UNMOUNT;
					} else {
						mResultCode = IFileScanListener.RESULT_OK;
					}
					// Reached only when the path exists and nothing threw; a failure is reported
					// below.
					isFinishReported = true;
					if(mListener != null)
						mListener.onScanFinish(mResultCode);
				} else{
					// A missing path reports no finish code, but the scanner is still marked free
					// below.
					Log.e("ERROR !!!", "file not found");
				}
			} catch (Exception ex) {
				// A failed walk still ends with a result, unless onScanFinish itself threw.
				if (mListener != null && !isFinishReported)
					mListener.onScanFinish(IFileScanListener.RESULT_ERR_SCAN);
			}
			mIsScanFinished = true;
			Log.e("File", "Files: " + FileNum);
		}
		private boolean isContainsNoScanFile(File[] files, String noScanName) {
			for(int i=0;i<files.length;i++){
				if(files[i].getName().equals(noScanName)){
					return true;
				}
			}
			return false;
		}
		/**
		 * Folders are queued and never reported; files reach the listener and are counted only
		 * when a listener is set.
		 */
		private void listenToFile(File file, List<File> list) {
			if (file.isDirectory()) {
				list.add(file);
			} else if (mListener != null){
				mListener.onFileFount(file);
				FileNum++;
			}
		}

		private void traversal(File[] files, List<File> list) {
			int n = files.length;
			for (int i = 0; i < n; i++) {
				if (mIsRunning && mIsSDcardExists)
					listenToFile(files[i], list);
				else
					break;
			}
		}
	}
}
