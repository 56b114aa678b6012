/*
 * Adapts the int-based Xxtea cipher to byte arrays: each public method turns its input bytes into
 * ints, runs Xxtea.encrypt or Xxtea.decrypt, and turns the resulting ints back into bytes. encrypt
 * and decrypt read and write data big-endian and read the secret little-endian, so decrypt undoes
 * encrypt for the same secret bytes.
 */
package com.obnefen.xxtea;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

public class XxteaWrapper {

	private final static int INT_BYTESIZE = Integer.SIZE / Byte.SIZE;

	public static byte[] encrypt(final byte[] data, final byte[] secret) {
		// will use byte buffer to convert big-endian byte-array to big-endian int-array
		final int[] encrypted = Xxtea.encrypt(bytesToInts(data, ByteOrder.BIG_ENDIAN),
				bytesToInts(secret, ByteOrder.LITTLE_ENDIAN));

		return intsToBytes(encrypted, ByteOrder.BIG_ENDIAN);
	}

	/**
	 * The same int array serves as both vector and key; Xxtea.encrypt works on a clone of the
	 * vector, so the key it reads stays the unencrypted ints.
	 */
	public static byte[] encryptSelf(final byte[] data) {
		final int[] d = bytesToInts(data, ByteOrder.LITTLE_ENDIAN);
		return intsToBytes(Xxtea.encrypt(d, d), ByteOrder.BIG_ENDIAN);
	}

	public static byte[] decrypt(final byte[] data, final byte[] secret) {
		// will use byte buffer to convert big-endian byte-array to big-endian int-array
		final int[] decrypted = Xxtea.decrypt(bytesToInts(data, ByteOrder.BIG_ENDIAN),
				bytesToInts(secret, ByteOrder.LITTLE_ENDIAN));
		
		return intsToBytes(decrypted, ByteOrder.BIG_ENDIAN);
	}

	private static byte[] intsToBytes(final int[] data, final ByteOrder endianness) {

		final ByteBuffer b = ByteBuffer.allocate(data.length * INT_BYTESIZE).order(endianness);

		for (int i : data) {
			b.putInt(i);
		}

		return b.array();
	}

	/**
	 * Rejects lengths that are not a multiple of four: 10 bytes leaves remainder 2 and throws,
	 * while 8 bytes yields two ints.
	 */
	private static int[] bytesToInts(final byte[] data, final ByteOrder endianness) {
		if (data.length % INT_BYTESIZE != 0) {
			throw new IllegalArgumentException("Length of byte-array must be divisible by " + INT_BYTESIZE + "!");
		}
		
		int[] res = new int[data.length / INT_BYTESIZE];

		final IntBuffer ibuf = ByteBuffer.wrap(data).order(endianness)
				.asIntBuffer();

		for (int i = 0; i < res.length; i++)
			res[i] = ibuf.get(i);

		return res;
	}
}
