/*
 * Treats each String key as a local file path and decodes that file into a Bitmap. Empty keys,
 * missing paths and directories log a warning and yield null. Because ImageCache does not store
 * null, a later loadBitmap for the same path tries again.
 */
package com.android.utils.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import com.android.utils.log.JLog;

import java.io.File;

/**
 * 最简单的实现，只存储String对象
 * 
 */
public class SimpleImageCache extends ImageCache<String> {

	private static final String TAG = "SimpleImageCache";

	private JLog mJLog = new JLog(TAG, true, Log.DEBUG);

	public SimpleImageCache(Context aContext) {
		super(aContext);
	}

	@Override
	protected Bitmap doCreateBitmap(String aKey) {
		if (!TextUtils.isEmpty(aKey)) {
			File file = new File(aKey);
			if (file.exists() && file.isFile()) {
				mJLog.print("doCreateBitmap -- bitmapPath = " + aKey);
				return BitmapFactory.decodeFile(aKey);
			}
		}
		mJLog.print("bitmapPath is null or bitmap not existence!!! bitmapPath = " + aKey, Log.WARN);
		return null;

	}
}
