/*
 * Finds the first MPEG audio frame in a file, decodes version, layer, bitrate and sample rate from
 * its 4-byte header, and looks for a Xing, Info or VBRI block that gives the total frame count.
 * syncFrame must run before getDuration, which uses these fields. All reads go through
 * IRandomAccess, and dump is used so the position stays at the frame start.
 */
package com.android.utils.scanner.util;

/**
 * MPEG音频帧头。syncFrame() finds the first audio frame after any ID3v2 tag and reads its header;
 * getDuration() gives the play time in seconds.
 */
public class Header {
	/** 比特率(kbps)，[MPEG1?0:1][layer-1][index] */
	private static final int[][][] BITRATES = {
			{ { 0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448 },
					{ 0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384 },
					{ 0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320 } },
			{ { 0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256 },
					{ 0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160 },
					{ 0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160 } } };
	/** 采样率，[version][index]，version: 0 MPEG2.5，2 MPEG2，3 MPEG1 */
	private static final int[][] SAMPLE_RATES = { { 11025, 12000, 8000 }, null, { 22050, 24000, 16000 },
			{ 44100, 48000, 32000 } };

	private IRandomAccess mFile;
	private int mVersion;
	private int mLayer;
	private int mBitrate;
	private int mSampleRate;
	private long mFrameStart;
	/** Xing或VBRI头中的帧数，没有时为0 */
	private long mFrames;

	public Header(IRandomAccess file) {
		mFile = file;
	}

	/**
	 * @return 是否找到了音频帧
	 */
	public boolean syncFrame() throws Exception {
		byte[] b = new byte[10];
		long pos = 0;
		mFile.seek(0);
		if (mFile.read(b) == 10 && b[0] == 'I' && b[1] == 'D' && b[2] == '3') {
			// Skips the whole ID3v2 tag: 10 header bytes plus its syncsafe size.
			pos = 10 + BuffRandAcceFile.syncsafe(b, 6);
			// 有尾部标签时再加10字节
			if ((b[5] & 0x10) != 0) {
				pos += 10;
			}
		}
		long length = mFile.length();
		// Tests every byte offset in turn. dump reads without moving the position, so the position
		// is left at the match for readFrameCount.
		for (; pos + 4 <= length; pos++) {
			mFile.seek(pos);
			mFile.dump(0, b, 0, 4);
			if (parse(b)) {
				mFrameStart = pos;
				readFrameCount(b[3]);
				return true;
			}
		}
		return false;
	}

	private boolean parse(byte[] h) {
		// Requires 11 set sync bits. For the bytes FF FB 90 this gives version 3 (MPEG1), layer 3,
		// bitrate index 9 (128000 bit/s) and rate index 0 (44100 Hz).
		if ((h[0] & 0xff) != 0xff || (h[1] & 0xe0) != 0xe0) {
			return false;
		}
		int version = (h[1] >> 3) & 3;
		int layer = 4 - ((h[1] >> 1) & 3);
		int bitrateIndex = (h[2] >> 4) & 0xf;
		int rateIndex = (h[2] >> 2) & 3;
		// Rejecting reserved values skips false syncs and keeps the null row of SAMPLE_RATES from
		// ever being indexed.
		if (version == 1 || layer == 4 || bitrateIndex == 0 || bitrateIndex == 15 || rateIndex == 3) {
			return false;
		}
		mVersion = version;
		mLayer = layer;
		mBitrate = BITRATES[version == 3 ? 0 : 1][layer - 1][bitrateIndex] * 1000;
		mSampleRate = SAMPLE_RATES[version][rateIndex];
		return true;
	}

	/**
	 * 读取第一帧中的Xing(Info)或VBRI头的帧数
	 */
	private void readFrameCount(byte modeByte) throws Exception {
		mFrames = 0;
		boolean mono = ((modeByte >> 6) & 3) == 3;
		// The side information after the 4-byte header is 32 or 17 bytes for MPEG1 stereo or mono,
		// and 17 or 9 bytes otherwise. MPEG1 stereo therefore gives offset 36.
		int xingOffset = 4 + (mVersion == 3 ? (mono ? 17 : 32) : (mono ? 9 : 17));
		byte[] tag = new byte[18];
		if (mFile.dump(xingOffset, tag, 0, 12) == 12) {
			String id = new String(tag, 0, 4, "ISO-8859-1");
			// Bit 0 of the flags in bytes 4 to 7 says that the frame count follows in bytes 8 to
			// 11.
			if ((id.equals("Xing") || id.equals("Info")) && (tag[7] & 1) != 0) {
				// The mask keeps a count above 2^31-1 positive.
				mFrames = BuffRandAcceFile.readInt(tag, 8) & 0xffffffffL;
				return;
			}
		}
		if (mFile.dump(36, tag, 0, 18) == 18 && new String(tag, 0, 4, "ISO-8859-1").equals("VBRI")) {
			mFrames = BuffRandAcceFile.readInt(tag, 14) & 0xffffffffL;
		}
	}

	/**
	 * @return 播放时长(秒)：有帧数时由帧数和采样率算出，否则由比特率和音频数据长度算出
	 */
	public float getDuration() {
		if (mFrames > 0) {
			// Samples per frame are 384 for layer 1, 576 for layer 3 outside MPEG1, and 1152
			// otherwise. For example, 10000 frames of 1152 samples at 44100 Hz give about 261.2 s.
			int samples = mLayer == 1 ? 384 : (mLayer == 3 && mVersion != 3 ? 576 : 1152);
			return (float) mFrames * samples / mSampleRate;
		}
		// Without a frame count, a constant bitrate is assumed: 4000000 bytes after the frame
		// start at 128000 bit/s give 250 s.
		return (float) (mFile.length() - mFrameStart) * 8 / mBitrate;
	}
}
