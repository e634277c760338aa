/*
 * Checks that a generated key pair lets a 300-byte message, encrypted with the private key, come
 * back unchanged through the public key, and that JavaDecode turns Chinese text into an ASCII-only
 * string that decodes back.
 */
package com.android.utils.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.android.utils.decode.JavaDecode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class RSAEncryptTest {

	@Test
	public void generatedKeysRoundTripSeveralBlocks() throws Exception {
		RSAEncrypt.RSAKeyCreater creater = new RSAEncrypt.RSAKeyCreater();
		// Makes a 1024-bit key pair; below, the private half encrypts and the public half
		// decrypts.
		creater.KeyCreater(1024);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 30; i++) {
			sb.append("0123456789");
		}
		byte[] plain = sb.toString().getBytes("US-ASCII");
		// blocks starting with a high bit and with a zero byte
		plain[0] = (byte) 0xff;
		plain[128] = 0;
		byte[] secret = new RSAEncrypt(creater.getPrivateKey()).encrypt(plain);
		assertFalse(Arrays.equals(plain, secret));
		assertArrayEquals(plain, new RSAEncrypt(creater.getPublicKey()).decrypt(secret));

		RSAEncrypt.test();
	}

	@Test
	public void javaDecodeKeepsChineseThroughAsciiBytes() throws Exception {
		String text = "一二三四五,上山打老虎 ~!+%";
		String encoded = JavaDecode.encodingUTF(text);
		// getBytes("US-ASCII") would turn any non-ASCII character into '?', so equality proves the
		// encoded form is pure ASCII.
		assertEquals(encoded, new String(encoded.getBytes("US-ASCII"), "US-ASCII"));
		assertEquals(text, JavaDecode.decodingUTF(encoded));
	}
}
