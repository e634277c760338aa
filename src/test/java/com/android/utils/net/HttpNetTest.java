/*
 * Runs HttpNet and HttpNet_Sprite against a LocalServer on loopback, with Robolectric shaping the
 * active network and a "telephony" content provider for APN rows. setUp gives each test a fresh
 * 3000-byte server, no APN row and an active Wi-Fi network. run() wires up a request and blocks
 * until its listener hears finish or failure. The assertions then compare listener events,
 * progress, received bytes and the headers the server recorded.
 */
package com.android.utils.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;

import com.android.utils.UncaughtExceptions;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HttpNetTest {
	/** The APN provider's preferred row, pointing at the local server as proxy. */
	public static class ApnProvider extends ContentProvider {
		/**
		 * Static because Robolectric creates the provider instance itself; tests set these fields
		 * to choose what query returns, and setUp resets sApn to null.
		 */
		static String sApn;
		static int sPort;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			MatrixCursor cursor = new MatrixCursor(new String[] { "apn", "proxy", "port" });
			// Without sApn the cursor is empty, so no APN is known. With it, the row always names
			// the loopback proxy and the current server's port as a string.
			if (sApn != null) {
				cursor.addRow(new Object[] { sApn, "127.0.0.1", String.valueOf(sPort) });
			}
			return cursor;
		}

		public boolean onCreate() {
			return true;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	static class Recorder implements INetListenser {
		/**
		 * Counted down by either finish or failure, so await returns after the first terminal
		 * callback.
		 */
		final CountDownLatch done = new CountDownLatch(1);
		/**
		 * Written from the request's thread and read by the test thread, hence the copy-on-write
		 * list and the volatile progress fields.
		 */
		final List<String> events = new CopyOnWriteArrayList<String>();
		volatile String lastDown, lastUp;

		public void ConnectStart(long length) {
			events.add("start " + length);
		}

		public void ConnectFinish(INet net) {
			events.add("finish");
			done.countDown();
		}

		public void ConnectFaild(long range, int code) {
			events.add("fail " + code);
			done.countDown();
		}

		public void uploading(long has, long all) {
			lastUp = has + "/" + all;
		}

		public void downloading(long has, long all, byte[] data, int size) {
			lastDown = has + "/" + all;
		}

		void await() throws InterruptedException {
			// Fails the test if no finish or failure arrives within 20 s.
			assertTrue(done.await(20, TimeUnit.SECONDS));
		}
	}

	@Rule
	public UncaughtExceptions mUncaught = new UncaughtExceptions();
	private LocalServer mServer;
	private Context mContext;

	@Before
	public void setUp() throws Exception {
		mServer = new LocalServer(3000);
		mContext = RuntimeEnvironment.getApplication();
		Robolectric.setupContentProvider(ApnProvider.class, "telephony");
		ApnProvider.sApn = null;
		ApnProvider.sPort = mServer.port();
		network(mContext, ConnectivityManager.TYPE_WIFI, null);
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	public static void network(Context context, int type, String extraInfo) {
		// Builds a connected NetworkInfo of the given type and extra info and installs it as the
		// ConnectivityManager's active network.
		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
				NetworkInfo.State.CONNECTED);
		// the shadow leaves the type name unset
		ReflectionHelpers.setField(info, "mTypeName", type == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
		shadowOf(info).setExtraInfo(extraInfo);
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
	}

	/**
	 * The listener is added before start() so the first callbacks are not missed, and the method
	 * returns only after finish or failure.
	 */
	private Recorder run(INet net, String path, ByteArrayOutputStream out) throws Exception {
		Recorder recorder = new Recorder();
		net.setURL(mServer.url(path));
		net.setOutputBuffer(out);
		net.addListenser(recorder);
		net.start();
		recorder.await();
		return recorder;
	}

	@Test
	public void getPostAndRange() throws Exception {
		HttpNet get = new HttpNet(mContext);
		get.setHeader("User-Agent", "utils-test");
		get.setHeader("X-Token", "abc123");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Recorder recorder = run(get, "/file", out);
		assertEquals("[start 3000, finish]", recorder.events.toString());
		assertEquals("3000/3000", recorder.lastDown);
		assertArrayEquals(mServer.data, out.toByteArray());
		assertEquals("utils-test", mServer.requests.get(0).getFirst("User-Agent"));
		assertEquals("abc123", mServer.requests.get(0).getFirst("X-Token"));
		assertEquals("*/*", mServer.requests.get(0).getFirst("Accept"));

		HttpNet post = new HttpNet(mContext);
		post.setMethod("post");
		post.setPostData(new ByteArrayInputStream(mServer.data, 0, 2500));
		out = new ByteArrayOutputStream();
		recorder = run(post, "/upload", out);
		// /upload echoes the body, so the 2500 posted bytes come back as the download, and upload
		// progress ends at 2500/2500.
		assertEquals("2500/2500", recorder.lastUp);
		assertArrayEquals(Arrays.copyOf(mServer.data, 2500), out.toByteArray());

		HttpNet range = new HttpNet(mContext);
		range.setRange(1000);
		out = new ByteArrayOutputStream();
		recorder = run(range, "/file", out);
		// With setRange(1000) the server answers 206 with bytes 1000 to 2999. ConnectStart reports
		// the 2000 bytes left, while download progress also counts the skipped 1000 and ends at
		// 3000/3000.
		assertEquals("[start 2000, finish]", recorder.events.toString());
		assertEquals("3000/3000", recorder.lastDown);
		assertArrayEquals(Arrays.copyOfRange(mServer.data, 1000, 3000), out.toByteArray());
	}

	@Test
	public void failuresAreReportedWithTheirCodes() throws Exception {
		HttpNet keyword = new HttpNet(mContext);
		keyword.setKeyWord("X-Key");
		assertEquals("[fail 501]", run(keyword, "/file", new ByteArrayOutputStream()).events.toString());
		// The /file response carries no X-Key header, and the test expects three requests to reach
		// the server before the 501 is reported.
		assertEquals(3, mServer.requests.size());

		assertEquals("[fail 501]", run(new HttpNet(mContext), "/error", new ByteArrayOutputStream()).events.toString());
		// The 500 from /error is also reported as 501, after three more requests (3 + 3 = 6).
		assertEquals(6, mServer.requests.size());

		// cancelled on the first progress
		final HttpNet cancelled = new HttpNet(mContext);
		Recorder recorder = new Recorder() {
			@Override
			public void downloading(long has, long all, byte[] data, int size) {
				// Cancels from inside the first progress callback, after ConnectStart has already
				// reported the length. join below waits for the request itself, since this
				// recorder is never awaited.
				cancelled.cancel_connect();
			}
		};
		cancelled.setURL(mServer.url("/file"));
		cancelled.addListenser(recorder);
		cancelled.start();
		cancelled.join(10000);
		assertEquals("[start 3000, fail 504]", recorder.events.toString());

		// a redirect, which the connection doesn't follow to https, on the only attempt
		HttpNet moved = new HttpNet(mContext);
		moved.setRetryTime(1);
		// With setRetryTime(1) only one request reaches /moved before the 501.
		assertEquals("[fail 501]", run(moved, "/moved", new ByteArrayOutputStream()).events.toString());

		shadowOf((ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// With no active network the failure is 503 and no request is sent, so the tally of 3 + 3
		// + 1 (cancelled) + 1 (moved) stays at 8.
		assertEquals("[fail 503]", run(new HttpNet(mContext), "/file", new ByteArrayOutputStream()).events.toString());
		assertEquals(8, mServer.requests.size());
	}

	@Test
	public void netModesAndTheWapProxy() throws Exception {
		// The test expects a mobile network with extra info cmnet to read as CMNET. Without extra
		// info it reads as NONETWORK, and inactive, while no APN row exists. Once the row names
		// cmwap it reads as CMWAP and becomes active.
		assertEquals(NetConfig.WIFI, NetConfig.getNetMode(mContext));
		network(mContext, ConnectivityManager.TYPE_MOBILE, "cmnet");
		assertEquals(NetConfig.CMNET, NetConfig.getNetMode(mContext));
		network(mContext, ConnectivityManager.TYPE_MOBILE, null);
		assertEquals(NetConfig.NONETWORK, NetConfig.getNetMode(mContext));
		assertEquals(false, NetConfig.isNetworkActive(mContext));
		ApnProvider.sApn = "cmwap";
		assertEquals(NetConfig.CMWAP, NetConfig.getNetMode(mContext));
		assertTrue(NetConfig.isNetworkActive(mContext));
		assertEquals("[127.0.0.1, " + mServer.port() + "]", Arrays.toString(NetConfig.getProxyAndPort(mContext)));

		// through the APN row's proxy, with the real host in X-Online-Host
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		HttpNet net = new HttpNet(mContext);
		Recorder recorder = new Recorder();
		// The URL's host is not the server, so the data can only arrive through the row's proxy,
		// which is the LocalServer serving /file as it serves any path.
		net.setURL("http://music.example/file");
		net.setOutputBuffer(out);
		net.addListenser(recorder);
		net.start();
		recorder.await();
		assertArrayEquals(mServer.data, out.toByteArray());
		assertEquals("music.example", mServer.requests.get(0).getFirst("X-Online-Host"));

		NetConfig.showSetNetMode(mContext);
		Intent intent = shadowOf((Application) mContext).getNextStartedActivity();
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, intent.getAction());
		// Flags must equal FLAG_ACTIVITY_NEW_TASK exactly, which Android requires when an activity
		// is started from the application context rather than from an activity.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags());
	}

	@Test
	public void spriteDownloadsInChunks() throws Exception {
		mServer.stop();
		// 2 × (1024 × 900 + 1) + 5000 = 1848002 bytes. The asserted second range, 921601 to
		// 1843201, is 921601 bytes, as is a first chunk of 0 to 921600. That leaves 4800 bytes for
		// the third request, since the server clamps any range end to the last byte.
		mServer = new LocalServer(2 * (1024 * 900 + 1) + 5000);
		HttpNet_Sprite sprite = new HttpNet_Sprite(mContext);
		sprite.setHeader("X-Token", "abc123");
		// no watchdog for the chunks
		sprite.setTimeOut(0);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Recorder recorder = run(sprite, "/file", out);
		// Only the last event is checked, as finish must close whatever sequence the chunks
		// produce.
		assertEquals("finish", recorder.events.get(recorder.events.size() - 1));
		assertEquals(3, mServer.requests.size());
		assertEquals("bytes=921601-1843201", mServer.requests.get(1).getFirst("Range"));
		// A header set once is sent with every chunk; here it is checked on the third.
		assertEquals("abc123", mServer.requests.get(2).getFirst("X-Token"));
		assertArrayEquals(mServer.data, out.toByteArray());
		// No thread started for the chunks may have died with an uncaught exception.
		mUncaught.assertNone();
	}
}
