package com.android.utils.decode;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * Turns any text into plain ASCII (UTF-8 bytes, percent-encoded) and back, so that it survives
 * getBytes() and new String(bytes) in any default charset.
 */
public class JavaDecode {
	private static final String UTF_8 = "UTF-8";

	private JavaDecode() {
	}

	public static String encodingUTF(String str) throws UnsupportedEncodingException {
		return URLEncoder.encode(str, UTF_8);
	}

	public static String decodingUTF(String str) throws UnsupportedEncodingException {
		return URLDecoder.decode(str, UTF_8);
	}
}
