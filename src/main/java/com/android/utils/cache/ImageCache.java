/*
 * Memory cache of bitmaps keyed by T, bounded by bitmap byte size. On a hit, loadBitmap calls back
 * at once on the calling thread. On a miss, it queues the subclass's doCreateBitmap on one worker
 * thread, stores a non-null result, and posts it back through a Handler bound to the caller's
 * thread. release empties and drops the cache and shuts down the worker.
 */
package com.android.utils.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.LruCache;
import android.util.Log;

import com.android.utils.log.JLog;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 针对图片的cache
 * 
 * 
 * @param <T>
 * 存储key的一个对象，根据这个key，此Cache能创建出唯一的bitmap对象，此key可以是任意类型对象，如url,文件路径等，但需要注意记得正确实现K.equals和K.hashCode()
 * 
 */
public abstract class ImageCache<T> {
	public static final JLog LOG = new JLog("ImageCache", false, Log.DEBUG);

	/**
	 * Bounded in bytes through sizeOf; set to null by release.
	 */
	private LruCache<T, Bitmap> mCache;
	protected Context mContext;

	/**
	 * 创建一个ImageCache,在初始化此Cache时，传入context
	 * 
	 * @param aContext
	 */
	public ImageCache(Context aContext) {
		mContext = aContext;
		// 暂时先把cache大小固定下来
		int cacheSize = 1024 * 1024;
		// 1024 * 1024 / 2 = 524288 bytes, which is logged as 512 KB.
		cacheSize = cacheSize / 2;
		LOG.print("cacheSize = " + cacheSize / 1024 + " KB");
		mCache = new LruCache<T, Bitmap>(cacheSize) {
			// Each bitmap costs rowBytes times height; a 100x100 ARGB_8888 bitmap has 400 row
			// bytes, so it costs 40000 bytes and about 13 fit in 524288.
			@Override
			protected int sizeOf(T key, Bitmap value) {
				// The cache size will be measured in bytes rather than
				// number of items.
				return value.getRowBytes() * value.getHeight();
			}

			@Override
			protected void entryRemoved(boolean evicted, T key, Bitmap oldValue, Bitmap newValue) {
				super.entryRemoved(evicted, key, oldValue, newValue);
				LOG.print("entryRemoved,evicted = " + evicted + ",key = " + key + ",oldValue = " + oldValue + ",newValue = " + newValue);
			}
		};

		// A single thread, so bitmap creations run one at a time in the order they were queued.
		mExecutor = Executors.newSingleThreadExecutor();
	}

	/**
	 * 创建一个Bitmap对象，此Bitmap对象将下次使用loadBitmap时，下次参数中的key和此方法中的key是相等并会从LruCache中直接获取 创建成功后会自动存放入cache中
	 * 子类实现时，只需要在此方法中实现Bitmap的创建即可，无须在此方法中把Bitmap放入对应的cache中，cache机制是透明的
	 * 
	 * @param aKey
	 * 唯一关联的key
	 * @return Bitmap
	 */
	protected abstract Bitmap doCreateBitmap(T aKey);

	private ExecutorService mExecutor;

	/**
	 * 从cache中获取bitmap，如果key能与cache中的匹配上，则直接返回cache中的Bitmap对象,如果没有找到对应的cache,则会触发ImageCache.doCreateBitmap创建新的，创建成功后，会自动存放到cache中。
	 * 
	 * @param aKey
	 * @param aCallback
	 */
	public void loadBitmap(final T aKey, final OnImageLoadCompleteCallback<T> aCallback) {
		final Bitmap bitmap = mCache.get(aKey);
		// The Handler on the next line is created with no Looper argument, so it binds to the
		// calling thread's Looper; loadBitmap must be called on a thread that has one, and the
		// miss callback runs there.
		if (bitmap == null) {
			// no cache and create!
			final Handler handler = new Handler() {

				@Override
				public void handleMessage(Message msg) {
					// msg.obj is null when creation failed, so callbacks must accept a null
					// bitmap.
					aCallback.onImageLoadComplete(aKey, (Bitmap) msg.obj);
				}
			};
			// 放在线程中实现创建
			mExecutor.execute(new Runnable() {

				@Override
				public void run() {
					LOG.print("no cache found,so create a new bitmap by key = " + aKey);
					final Bitmap b = doCreateBitmap(aKey);
					// release() may have dropped the cache meanwhile.
					LruCache<T, Bitmap> cache = mCache;
					if (b != null && cache != null) {
						LOG.print("push the new bitmap into cache");
						// Two misses for the same key both queue a creation; when the second
						// finishes, the first result is already cached and is kept.
						if (cache.get(aKey) == null) {
							cache.put(aKey, b);
						}
					}
					// Sent even when b is null, so every miss ends in exactly one callback.
					handler.obtainMessage(0, b).sendToTarget();
				}
			});
		} else {
			LOG.print("get image from cache,Key = " + aKey);
			// On a hit, the callback runs synchronously before loadBitmap returns.
			aCallback.onImageLoadComplete(aKey, bitmap);
		}

	}

	/**
	 * 消毁此对象时，请调用此方法释放整个对象和cache
	 */
	public void release() {
		mContext = null;
		if (mCache != null) {
			mCache.evictAll();
			mCache = null;
		}
		// A creation already running still finishes, then the worker thread ends.
		if (mExecutor != null) {
			mExecutor.shutdown();
		}
		mExecutor = null;
	}

	/**
	 * Called with the key, together with either the cached bitmap or the newly created one, which
	 * may be null.
	 */
	public static interface OnImageLoadCompleteCallback<T> {
		/**
		 * 加载完成后，由ImageCahe回调此方法
		 * 
		 * @param aKey
		 * @param aBitmap
		 */
		public void onImageLoadComplete(T aKey, Bitmap aBitmap);
	}

}
