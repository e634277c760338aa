/*
 * Implements block RSA over byte arrays by plain modular exponentiation. RSAKeyCreater makes two
 * exponents over one modulus and wraps each one in an RSAKey. An RSAEncrypt may hold either key.
 * Its encrypt writes each BLOCK-byte piece as plain length, cipher length, then cipher bytes, and
 * decrypt with the other key reads that layout back.
 */
package com.android.utils.security;

import com.android.utils.decode.JavaDecode;
import com.android.utils.log.BaseLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;

public class RSAEncrypt implements IEncrypt {

	/**
	 * Plaintext bytes per block; a 1024-bit pair gives a modulus above 2^(8*BLOCK), so every block
	 * fits below it.
	 */
	private static final int BLOCK = 128;

	/**
	 * Holds one exponent and its modulus, for either the public or the private half; N only
	 * records the requested bit size.
	 */
	public static class RSAKey {

		private BigInteger modulusE;

		/**
		 * encoder key
		 * */
		private BigInteger keyE;

		private int N;

		public RSAKey(BigInteger aKeyE, BigInteger aModulusE,int N) {
			setModulusE(aModulusE);
			setKeyE(aKeyE);
			this.N = N;
		}

		public BigInteger getModulusE() {
			return modulusE;
		}

		void setModulusE(BigInteger modulusE) {
			this.modulusE = modulusE;
		}

		public BigInteger getKeyE() {
			return keyE;
		}

		void setKeyE(BigInteger publicKeyE) {
			this.keyE = publicKeyE;
		}

		public int getN() {
			return N;
		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("keyE=").append(keyE).append(",modulusE=").append(modulusE).append(",N=")
					.append(N);
			return builder.toString();
		}

	}

	public static class RSAKeyCreater {
		private final BigInteger one = BigInteger.ONE;
		private final SecureRandom random = new SecureRandom();
		private BigInteger privateKey = null;
		private BigInteger publicKey = null;
		private BigInteger modulus = null;
		/**
		 * Euler's totient (p1-1)(p2-1); createPrivateKey reads it, so KeyCreater sets it first.
		 */
		private BigInteger phi0;
		private int N;
		private RSAKey iPublicKey;
		private RSAKey iPrivateKey;

		/**
		 * Must run before either getter, which otherwise returns null.
		 */
		public void KeyCreater(int N) {
			this.N = N;
			// A bit over N / 2 each, so the modulus is above 2^N: with N = 1024 it holds every
			// BLOCK-byte block.
			BigInteger p1 = BigInteger.probablePrime(N / 2 + 1, random);
			BigInteger p2 = BigInteger.probablePrime(N / 2 + 1, random);
			phi0 = (p1.subtract(one)).multiply(p2.subtract(one));
			this.modulus = p1.multiply(p2);
			createPrivateKey();
			// The public exponent is the private one's inverse mod phi0, so raising a block to one
			// and then the other gives the block back.
			publicKey = privateKey.modInverse(phi0);
			iPublicKey = new RSAKey(publicKey, modulus, N);
			iPrivateKey = new RSAKey(privateKey, modulus, N);
		}

		/**
		 * Draws N/2-bit primes until one is coprime to phi0, which modInverse needs, and smaller
		 * than it.
		 */
		private void createPrivateKey() {
			do {
				privateKey = BigInteger.probablePrime(N / 2, random);
			} while (privateKey.gcd(phi0).intValue() != 1 || privateKey.compareTo(phi0) != -1);
		}

		public RSAKey getPublicKey() {
			return iPublicKey;
		}

		public RSAKey getPrivateKey() {
			return iPrivateKey;
		}
	}

	private RSAKey iKey;

	public RSAEncrypt(RSAKey aKey) {
		if (aKey == null) {
			throw new NullPointerException("RSAKey can't be null");
		}
		this.iKey = aKey;
	}

	private BigInteger encrypt_decrypt(BigInteger message) {
		return message.modPow(iKey.getKeyE(), iKey.getModulusE());
	}

	@Override
	public byte[] encrypt(byte[] aData) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		ByteArrayInputStream bais = new ByteArrayInputStream(aData);
		while (bais.available() > 0) {
			try {
				// A fresh zeroed array each pass: 200 input bytes give blocks of 128 and 72, the
				// second followed by 56 zero bytes.
				byte[] data = new byte[BLOCK];
				int length = bais.read(data);
				// Signum 1 reads the bytes as unsigned, so a block with its high bit set stays
				// positive.
				BigInteger message = new BigInteger(1, data);
				message = encrypt_decrypt(message);
				// toByteArray is two's complement and may add a leading zero byte, so the cipher
				// length varies and is written out.
				data = message.toByteArray();
				// Real byte count, which decrypt uses to drop the padding.
				dos.writeInt(length);
				dos.writeInt(data.length);
				dos.write(data);
			} catch (Exception e) {
				// A failing block is logged and the loop goes on.
				BaseLog.print(e.fillInStackTrace());
			}
		}
		try {
			bais.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return baos.toByteArray();
	}

	@Override
	public byte[] decrypt(byte[] aData) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataInputStream dis = new DataInputStream(
				new ByteArrayInputStream(aData));
		try {
			while (dis.available() > 0) {
				int length = dis.readInt();
				byte[] data = new byte[dis.readInt()];
				dis.read(data);
				// A signed read matches encrypt's toByteArray, whose leading zero keeps the value
				// positive.
				BigInteger message = new BigInteger(data);
				message = encrypt_decrypt(message);
				// The block's bytes stand right-aligned in BLOCK, leading zeros included.
				byte[] block = message.toByteArray();
				data = new byte[BLOCK];
				int size = Math.min(block.length, BLOCK);
				System.arraycopy(block, block.length - size, data, BLOCK - size, size);
				// Writes only length bytes, e.g. 72 for the last block above, dropping encrypt's
				// zero padding.
				baos.write(data, 0, length);
			}
			dis.close();
		} catch (Exception e) {
			BaseLog.print(e.fillInStackTrace());
		}
		return baos.toByteArray();
	}

	/**
	 * Round trip demo: encrypts with the private exponent, decrypts with the public one, and logs
	 * the timings and the restored text.
	 */
	public final static void test() throws Exception {
		String str = "1234567890abcdefghijklmnopkrstuvwxyz~!@#$^&*()_+}{|<>?/.,';][一二三四五,上山打老虎";
		BaseLog.print("input = " + str + ", length = " + str.length());
		str = JavaDecode.encodingUTF(str);
		BaseLog.print("trans input = " + str + ", length = " + str.length());
		RSAKeyCreater keyCreate = new RSAKeyCreater();
		keyCreate.KeyCreater(1024);
		BaseLog.print("getPublicKey=" + keyCreate.getPublicKey().toString());
		BaseLog.print("getPrivateKey=" + keyCreate.getPrivateKey().toString());
		RSAEncrypt rsa = new RSAEncrypt(keyCreate.getPublicKey());
		RSAEncrypt rsa_d = new RSAEncrypt(keyCreate.getPrivateKey());
		long time = System.currentTimeMillis();
		byte[] data = rsa_d.encrypt(str.getBytes());
		BaseLog.print("encrypt use time = " + (System.currentTimeMillis() - time));
		time = System.currentTimeMillis();
		data = rsa.decrypt(data);
		BaseLog.print("dncrypt use time = " + (System.currentTimeMillis() - time));
		str = JavaDecode.decodingUTF(new String(data));
		BaseLog.print("length = " + str.length() + ",output = " + str);
	}
}
