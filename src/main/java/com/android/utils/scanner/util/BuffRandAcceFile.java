/*
 * Reads a file through one 8192-byte window while keeping its own logical position, and on
 * construction pulls the title, artist and album from the file's ID3 tag. The ID3v2 reader, the
 * ID3v1 fallback and the public read, dump and seek calls all go through fill, which reloads the
 * window only when a requested position lies outside it. Header reuses syncsafe and readInt to
 * read the same kinds of fields.
 */
package com.android.utils.scanner.util;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;

/**
 * 带缓冲的随机访问文件。On opening it reads the file's ID3 tag: the ID3v2 text frames TIT2, TPE1
 * and TALB, else the ID3v1 tag at the end of the file.
 */
public class BuffRandAcceFile implements IRandomAccess {
	private static final int BUFFER_SIZE = 8192;
	private RandomAccessFile mFile;
	private byte[] mBuffer = new byte[BUFFER_SIZE];
	/** 缓冲区在文件中的起始位置 */
	private long mBufferStart;
	private int mBufferLength;
	/**
	 * Logical read position. seek only sets it; the underlying RandomAccessFile is moved only
	 * inside fill, when a reload is needed.
	 */
	private long mPointer;

	private String mTitle;
	private String mArtist;
	private String mAlbum;

	public BuffRandAcceFile(String path) throws Exception {
		mFile = new RandomAccessFile(path, "r");
		if (!readID3v2()) {
			readID3v1();
		}
		// Reading the tag leaves the position inside the tag or near the end of the file, so it is
		// reset for callers.
		seek(0);
	}

	public String getTitle() {
		return mTitle;
	}

	public String getArtist() {
		return mArtist;
	}

	public String getAlbum() {
		return mAlbum;
	}

	/**
	 * 释放标签数据
	 */
	public void destroyID3() {
		mTitle = null;
		mArtist = null;
		mAlbum = null;
	}

	private boolean readID3v2() throws Exception {
		byte[] header = new byte[10];
		if (read(header) < 10 || header[0] != 'I' || header[1] != 'D' || header[2] != '3') {
			return false;
		}
		int version = header[3];
		// The tag size excludes the 10-byte header, so end is the first byte after the tag. For
		// example, size bytes 00 00 02 01 give 2<<7|1 = 257 and end 267.
		int end = 10 + syncsafe(header, 6);
		byte[] frame = new byte[10];
		// Stops at padding (a zero first byte) or when no full 10-byte frame header fits before
		// end.
		while (getFilePointer() + 10 <= end && read(frame) == 10 && frame[0] != 0) {
			// Version 4 stores frame sizes as syncsafe integers; earlier versions store plain
			// big-endian ones.
			int size = version >= 4 ? syncsafe(frame, 4) : readInt(frame, 4);
			// A size that is not positive or that runs past the tag ends the scan.
			if (size <= 0 || getFilePointer() + size > end) {
				break;
			}
			byte[] data = new byte[size];
			read(data);
			String id = new String(frame, 0, 4, "ISO-8859-1");
			if (id.equals("TIT2")) {
				mTitle = textFrame(data);
			} else if (id.equals("TPE1")) {
				mArtist = textFrame(data);
			} else if (id.equals("TALB")) {
				mAlbum = textFrame(data);
			}
		}
		// A v2 tag without any of the three frames counts as missing, so the ID3v1 tag is tried.
		return mTitle != null || mArtist != null || mAlbum != null;
	}

	private void readID3v1() throws Exception {
		if (length() < 128) {
			return;
		}
		byte[] tag = new byte[128];
		seek(length() - 128);
		read(tag);
		// Title, artist and album are fixed 30-byte fields at offsets 3, 33 and 63 of the 128-byte
		// tag.
		if (tag[0] == 'T' && tag[1] == 'A' && tag[2] == 'G') {
			mTitle = v1Field(tag, 3);
			mArtist = v1Field(tag, 33);
			mAlbum = v1Field(tag, 63);
		}
	}

	private static String v1Field(byte[] tag, int offset) throws Exception {
		// NUL padding becomes spaces so that trim removes it; an all-blank field gives null.
		String s = new String(tag, offset, 30, "ISO-8859-1").replace('\0', ' ').trim();
		return s.length() == 0 ? null : s;
	}

	/** 文本帧：首字节为编码，0 ISO-8859-1，1 带BOM的UTF-16，2 UTF-16BE，3 UTF-8 */
	private static String textFrame(byte[] data) {
		String[] charsets = { "ISO-8859-1", "UTF-16", "UTF-16BE", "UTF-8" };
		int encoding = data[0];
		if (encoding < 0 || encoding > 3) {
			return null;
		}
		String s = new String(data, 1, data.length - 1, Charset.forName(charsets[encoding]));
		// The text stops at the first NUL, which drops a terminator and any strings after it.
		int end = s.indexOf('\0');
		return end < 0 ? s : s.substring(0, end);
	}

	/** ID3v2的同步安全整数，每字节7位 */
	static int syncsafe(byte[] b, int off) {
		return (b[off] & 0x7f) << 21 | (b[off + 1] & 0x7f) << 14 | (b[off + 2] & 0x7f) << 7 | (b[off + 3] & 0x7f);
	}

	static int readInt(byte[] b, int off) {
		return (b[off] & 0xff) << 24 | (b[off + 1] & 0xff) << 16 | (b[off + 2] & 0xff) << 8 | (b[off + 3] & 0xff);
	}

	/**
	 * 使缓冲区包含位置pos，返回缓冲区内可读的字节数
	 */
	private int fill(long pos) throws IOException {
		// The window starts empty (length 0), so the first call always loads, and a position
		// inside the window needs no disk access. For example, a window over bytes 0 to 8191 and
		// pos 8000 returns 192.
		if (pos < mBufferStart || pos >= mBufferStart + mBufferLength) {
			mFile.seek(pos);
			mBufferStart = pos;
			// read returns -1 at end of file, and max turns that into an empty window, so the
			// result there is 0 or less.
			mBufferLength = Math.max(mFile.read(mBuffer), 0);
		}
		return (int) (mBufferStart + mBufferLength - pos);
	}

	@Override
	public int read() throws Exception {
		if (fill(mPointer) <= 0) {
			return -1;
		}
		return mBuffer[(int) (mPointer++ - mBufferStart)] & 0xff;
	}

	@Override
	public int read(byte[] b) throws Exception {
		return read(b, 0, b.length);
	}

	@Override
	public int read(byte[] b, int off, int len) throws Exception {
		// Copies from the current position, then advances it only by the number of bytes actually
		// copied.
		int n = dump(0, b, off, len);
		if (n > 0) {
			mPointer += n;
		}
		return n;
	}

	/**
	 * 复制从当前位置后typ个字节开始的len个字节，不移动文件指针
	 * 
	 * @return 复制的字节数，文件结束时返回-1
	 */
	@Override
	public int dump(int typ, byte[] b, int off, int len) throws Exception {
		long pos = mPointer + typ;
		int done = 0;
		// Copies in pieces across window reloads until len bytes are done or the file ends; if the
		// end comes first, the partial count is returned.
		while (done < len) {
			int available = fill(pos + done);
			if (available <= 0) {
				break;
			}
			int n = Math.min(available, len - done);
			System.arraycopy(mBuffer, (int) (pos + done - mBufferStart), b, off + done, n);
			done += n;
		}
		// A len of zero returns 0, not -1.
		return done == 0 && len > 0 ? -1 : done;
	}

	@Override
	public void seek(long pos) throws Exception {
		mPointer = pos;
	}

	@Override
	public long length() {
		try {
			return mFile.length();
		} catch (IOException e) {
			// A failed size query reports 0, which makes readID3v1 skip the tag.
			return 0;
		}
	}

	@Override
	public long getFilePointer() {
		return mPointer;
	}

	@Override
	public void close() {
		try {
			mFile.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
