/*
 * Scans a temporary folder with AudioScanner and FileScanner, collecting each reported file by
 * name and the finish code, then checks tags, durations, filters, cancellation, removal and
 * listener failures. mFinished opens on the finish and mFirstFile on the first file. mGoOn, closed
 * only in heldScan, holds the listener so that a cancel or broadcast lands while the AudioScanner
 * scan runs on its own thread. The last test reads MP3 headers directly through Header and
 * BuffRandAcceFile.
 */
package com.android.utils.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.android.utils.scanner.util.BuffRandAcceFile;
import com.android.utils.scanner.util.Header;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioScannerTest {
	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	/**
	 * The TreeMap sorts by file name, so keySet prints in alphabetical order whatever order the
	 * scan finds the files in.
	 */
	private final Map<String, AudioFile> mFound = new TreeMap<String, AudioFile>();
	private final CountDownLatch mFinished = new CountDownLatch(1);
	private final CountDownLatch mFirstFile = new CountDownLatch(1);
	private CountDownLatch mGoOn = new CountDownLatch(0);
	/**
	 * Stays -1 until onScanFinish runs; the latch's countDown and await make that write visible to
	 * the test thread.
	 */
	private int mResult = -1;

	private AudioScanner scanner() {
		AudioScanner scanner = new AudioScanner(RuntimeEnvironment.getApplication());
		scanner.setFileScanListener(new IFileScanListener<AudioFile>() {
			@Override
			public void onScanFinish(int resultCode) {
				mResult = resultCode;
				mFinished.countDown();
			}

			@Override
			public void onFileFount(AudioFile file) {
				// Locked because the scan thread writes while the test thread may read.
				synchronized (mFound) {
					mFound.put(new File(file.getFilePath()).getName(), file);
				}
				mFirstFile.countDown();
				try {
					// Returns at once while mGoOn's count is 0; heldScan sets a count of 1 to hold
					// the scan here on its first file.
					mGoOn.await();
				} catch (InterruptedException e) {
				}
			}
		});
		return scanner;
	}

	private File write(String path, byte[]... parts) throws Exception {
		File file = new File(mFolder.getRoot(), path);
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		for (byte[] part : parts) {
			out.write(part);
		}
		out.close();
		return file;
	}

	/** MPEG1 layer III, 32 kbps, 44.1 kHz, stereo: 4000 bytes a second. */
	private static byte[] audio(int length) {
		// Only the first three header bytes are set and the rest stays zero. At 4000 bytes a
		// second, audio(12000) lasts 3 s and audio(8000) 2 s.
		byte[] b = new byte[length];
		b[0] = (byte) 0xff;
		b[1] = (byte) 0xfb;
		b[2] = 0x10;
		return b;
	}

	private static byte[] id3v2(String... frames) throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// frames alternates frame id and text. Each frame is a 4-byte id, a 4-byte size with only
		// its lowest byte set, two flag bytes, and an encoding byte 0 (ISO-8859-1) before the
		// text. So size counts the text plus that byte; for example, "Title" gives 6.
		for (int i = 0; i < frames.length; i += 2) {
			int size = frames[i + 1].length() + 1;
			body.write(frames[i].getBytes("ISO-8859-1"));
			body.write(new byte[] { 0, 0, 0, (byte) size, 0, 0, 0 });
			body.write(frames[i + 1].getBytes("ISO-8859-1"));
		}
		int size = body.size();
		ByteArrayOutputStream tag = new ByteArrayOutputStream();
		// ID3v2.3 header: "ID3", version 3.0, no flags, then a 4-byte synchsafe size holding 7
		// bits per byte. Only the two lowest bytes are filled, which is enough for bodies under
		// 16384 bytes.
		tag.write(new byte[] { 'I', 'D', '3', 3, 0, 0, 0, 0, (byte) (size >> 7), (byte) (size & 0x7f) });
		body.writeTo(tag);
		return tag.toByteArray();
	}

	private void await() throws InterruptedException {
		assertTrue(mFinished.await(10, TimeUnit.SECONDS));
	}

	@Test
	public void reportsTagsAndDurations() throws Exception {
		write("tagged.mp3", id3v2("TIT2", "Title", "TPE1", "Artist", "TALB", "Album"), audio(12000));
		write("plain.mp3", audio(8000));
		write("song.wav", new byte[44]);
		AudioScanner scanner = scanner();
		scanner.scan(mFolder.getRoot().getPath());
		await();

		assertEquals(IFileScanListener.RESULT_OK, mResult);
		assertEquals("[plain.mp3, song.wav, tagged.mp3]", mFound.keySet().toString());
		AudioFile tagged = mFound.get("tagged.mp3");
		assertEquals(new File(mFolder.getRoot(), "tagged.mp3").getAbsolutePath(), tagged.getFilePath());
		// Duration is in whole seconds: the 12000 bytes after the tag, at 4000 a second, give 3.
		assertEquals("Title Artist Album 3", tagged.getmTitle() + " " + tagged.getmArtist() + " " + tagged.getmAlbum() + " " + tagged.getmDuration());
		AudioFile plain = mFound.get("plain.mp3");
		// With no tag the three fields stay null, and 8000 bytes give 2 seconds.
		assertEquals("null null null 2", plain.getmTitle() + " " + plain.getmArtist() + " " + plain.getmAlbum() + " " + plain.getmDuration());
		// The WAV file is still reported, but its 44 zero bytes give a duration of 0.
		assertEquals(0, mFound.get("song.wav").getmDuration());
	}

	@Test
	public void filterAndNoScanFileLeaveFilesOut() throws Exception {
		write("a.mp3", audio(100));
		write("readme.txt", new byte[1]);
		write("sub/b.mp3", audio(100));
		write("skip/.nomedia", new byte[0]);
		write("skip/c.mp3", audio(100));
		AudioScanner scanner = scanner();
		scanner.setFileFilter(new FileFilter() {
			@Override
			public boolean accept(File file) {
				// Directories must pass the filter too, or sub/b.mp3 would never be reached;
				// readme.txt is the only file dropped here.
				return file.isDirectory() || file.getName().endsWith(".mp3");
			}
		});
		// The .nomedia file in skip/ keeps c.mp3 out of the results.
		scanner.setNoScanFile(".nomedia");
		scanner.scan(mFolder.getRoot().getPath());
		await();
		assertEquals("[a.mp3, b.mp3]", mFound.keySet().toString());
	}

	/**
	 * A scan of two files, held in the listener on the first until mGoOn opens; the second scan()
	 * in a row is ignored.
	 */
	private AudioScanner heldScan(AudioScanner scanner) throws Exception {
		write("a.wav", new byte[1]);
		write("b.wav", new byte[1]);
		mGoOn = new CountDownLatch(1);
		scanner.scan(mFolder.getRoot().getPath());
		scanner.scan(mFolder.getRoot().getPath());
		assertTrue(mFirstFile.await(10, TimeUnit.SECONDS));
		return scanner;
	}

	@Test
	public void cancelStopsTheScan() throws Exception {
		heldScan(scanner()).cancelScan();
		// mGoOn opens only after the cancel, so the test expects the second file never to be
		// reported.
		mGoOn.countDown();
		await();
		assertEquals(IFileScanListener.RESULT_ERR_CANCEL, mResult);
		assertEquals(1, mFound.size());
	}

	@Test
	public void removalBroadcastEndsTheScan() throws Exception {
		AudioScanner scanner = scanner();
		Context context = RuntimeEnvironment.getApplication();
		context.registerReceiver(scanner.getSDBReceiver(), new IntentFilter(Intent.ACTION_MEDIA_REMOVED));
		// before any scan there is nothing to stop
		context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_REMOVED));
		// Idling the main looper delivers the broadcast to the registered receiver.
		shadowOf(Looper.getMainLooper()).idle();
		heldScan(scanner);
		context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_REMOVED));
		// The removal arrives while the listener holds the first file, and the test expects
		// RESULT_ERR_UNMOUNT with only that file found.
		shadowOf(Looper.getMainLooper()).idle();
		mGoOn.countDown();
		await();
		assertEquals(IFileScanListener.RESULT_ERR_UNMOUNT, mResult);
		assertEquals(1, mFound.size());
	}

	/** A FileScanner whose listener throws, or removes the folder of the other file, queued by then. */
	private void fileScanner(final boolean fail, final File b, final File d) {
		FileScanner scanner = new FileScanner();
		scanner.setNoScanFile(".nomedia");
		scanner.setFileScanListener(new IFileScanListener<File>() {
			@Override
			public void onScanFinish(int resultCode) {
				mResult = resultCode;
				mFinished.countDown();
			}

			@Override
			public void onFileFount(File file) {
				if (fail) {
					throw new IllegalStateException(file.getName());
				}
				mFound.put(file.getName(), null);
				// Whichever folder's file comes first empties and deletes the other folder, so
				// that folder's file is never reported. With fail set, d is null and the throw
				// comes first.
				File other = file.getParentFile().equals(b) ? d : b;
				for (File f : other.listFiles()) {
					f.delete();
				}
				other.delete();
			}
		});
		scanner.scan(mFolder.getRoot().getPath());
	}

	@Test
	public void aFolderGoneBeforeItsTurnIsSkipped() throws Exception {
		// a/b and a/d each hold one file; the scan must skip the deleted folder and still finish
		// with RESULT_OK.
		fileScanner(false, write("a/b/x.wav", new byte[1]).getParentFile(), write("a/d/y.wav", new byte[1]).getParentFile());
		await();
		assertEquals(IFileScanListener.RESULT_OK, mResult);
		assertEquals(1, mFound.size());
	}

	@Test
	public void aFailingListenerStillGetsTheFinish() throws Exception {
		fileScanner(true, write("x.wav", new byte[1]), null);
		await();
		// The listener's exception ends the scan, yet the finish still arrives, with
		// RESULT_ERR_SCAN.
		assertEquals(IFileScanListener.RESULT_ERR_SCAN, mResult);
	}

	@Test
	public void headerDurationForCbrAndXing() throws Exception {
		BuffRandAcceFile cbr = new BuffRandAcceFile(write("cbr.mp3", id3v2("TIT2", "T"), audio(6000)).getPath());
		Header header = new Header(cbr);
		// syncFrame has to skip the ID3v2 tag to find the frame. 6000 bytes at 4000 a second give
		// 1.5 s.
		assertTrue(header.syncFrame());
		assertEquals(1.5f, header.getDuration(), 0.001f);
		cbr.close();

		byte[] xing = audio(417);
		// The Xing block sits at offset 36, after the 4-byte header and 32 bytes of MPEG1 stereo
		// side info. Flags 1 marks a frame count, and 0x3e8 is 1000 frames. At 1152 samples a
		// frame and 44100 Hz that gives about 26.12 s.
		System.arraycopy(new byte[] { 'X', 'i', 'n', 'g', 0, 0, 0, 1, 0, 0, 0x03, (byte) 0xe8 }, 0, xing, 36, 12);
		byte[] v1 = new byte[128];
		// A 128-byte ID3v1 block goes at the end of the file: "TAG", then the 30-byte title field,
		// here "Old title" padded with zeros.
		System.arraycopy("TAGOld title".getBytes("ISO-8859-1"), 0, v1, 0, 12);
		// The three leading bytes hold no frame sync, so syncFrame must search past them.
		BuffRandAcceFile vbr = new BuffRandAcceFile(write("vbr.mp3", new byte[] { 0, 1, 2 }, xing, v1).getPath());
		header = new Header(vbr);
		assertTrue(header.syncFrame());
		assertEquals(1000 * 1152 / 44100f, header.getDuration(), 0.001f);
		assertEquals("Old title", vbr.getTitle());
		vbr.close();
	}
}
