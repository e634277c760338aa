/*
 * Checks ImageCache through its callback. A PNG is decoded off the main thread and handed back, a
 * second request returns the same Bitmap at once, and a missing file yields null. The second test
 * releases the cache while a bitmap is being made and expects no thread to die from it.
 */
package com.android.utils.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import com.android.utils.UncaughtExceptions;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SimpleImageCacheTest {
	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();
	@Rule
	public UncaughtExceptions mUncaught = new UncaughtExceptions();

	/**
	 * Filled by the callback; each request must add exactly one entry.
	 */
	private final List<Bitmap> mLoaded = new ArrayList<Bitmap>();
	private final ImageCache.OnImageLoadCompleteCallback<String> mCallback = new ImageCache.OnImageLoadCompleteCallback<String>() {
		@Override
		public void onImageLoadComplete(String key, Bitmap bitmap) {
			mLoaded.add(bitmap);
		}
	};

	private void load(SimpleImageCache cache, String path) throws InterruptedException {
		int count = mLoaded.size();
		cache.loadBitmap(path, mCallback);
		// Polls up to 250 times, 20 ms apart, idling the main looper so posted callbacks run,
		// until a new entry arrives.
		for (int i = 0; i < 250 && mLoaded.size() == count; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void decodesOnTheWorkerThenServesFromCache() throws Exception {
		File file = mFolder.newFile("image.png");
		FileOutputStream out = new FileOutputStream(file);
		Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		SimpleImageCache cache = new SimpleImageCache(RuntimeEnvironment.getApplication());

		load(cache, file.getPath());
		assertEquals(4, mLoaded.get(0).getWidth());
		// There is no waiting here: the cached bitmap must be delivered within the call itself.
		cache.loadBitmap(file.getPath(), mCallback);
		assertSame(mLoaded.get(0), mLoaded.get(1));

		load(cache, file.getPath() + ".missing");
		assertEquals(3, mLoaded.size());
		// A path that does not exist still reports once, with null.
		assertNull(mLoaded.get(2));
	}

	@Test
	public void releaseWhileABitmapIsMade() throws Exception {
		final CountDownLatch started = new CountDownLatch(1);
		final CountDownLatch goOn = new CountDownLatch(1);
		ImageCache<String> cache = new ImageCache<String>(RuntimeEnvironment.getApplication()) {
			@Override
			protected Bitmap doCreateBitmap(String key) {
				started.countDown();
				try {
					// Holds the worker inside doCreateBitmap until release has been called.
					goOn.await();
				} catch (InterruptedException e) {
				}
				return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
			}
		};
		cache.loadBitmap("key", mCallback);
		started.await(5, TimeUnit.SECONDS);
		cache.release();
		// Lets the worker finish after release, so any failure in handing back its result shows up
		// as an uncaught exception.
		goOn.countDown();
		mUncaught.assertNone();
	}
}
