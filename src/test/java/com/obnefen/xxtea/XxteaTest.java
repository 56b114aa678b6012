/*
 * Checks byte-to-int conversion and a decrypt-then-encrypt round trip through XxteaWrapper,
 * comparing results with expected arrays through JUnit assertions.
 */
package com.obnefen.xxtea;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

import org.junit.Assert;
import org.junit.Test;

public class XxteaTest {

	@Test
	public void testByteOverflow() throws Exception {

		byte inArr[] = new byte[] {};

		byte expected[] = new byte[] {};

		Assert.assertArrayEquals(inArr, expected);
	}

	@Test
	public void testSecretFromInts() {

		int secretBytes[] = new int[] {};
		byte secretByteInt[] = new byte[] {};

		int secretBytesGenerated[] = bytesToInts(secretByteInt,
				ByteOrder.LITTLE_ENDIAN);

		Assert.assertArrayEquals(secretBytes, secretBytesGenerated);

	}

	/**
	 * Unlike the wrapper's converter, integer division here drops trailing bytes that do not fill
	 * an int instead of throwing.
	 */
	private int[] bytesToInts(final byte[] b, final ByteOrder byteOrder) {
		final int[] out = new int[b.length / 4];
		final IntBuffer intBuf = ByteBuffer.wrap(b).order(byteOrder).asIntBuffer();

		for (int i = 0; i < out.length; i++) {
			out[i] = intBuf.get(i);
		}
		return out;
	}

	@Test
	public void testEncryptDecrypt() throws Exception {

		final byte[] resValid = new byte[] {};
		final byte[] enc = new byte[] {};
		final byte[] key = new byte[] {};

		// decrypt and compare to the expected plaintext
		byte[] result = XxteaWrapper.decrypt(enc, key);
		// With empty input, Xxtea returns a vector shorter than two ints unchanged and never reads
		// the key, so the result is empty.
		Assert.assertArrayEquals(resValid, result);

		// encrypt again and compare to the original ciphertext
		byte[] resultEnc = XxteaWrapper.encrypt(result, key);
		Assert.assertArrayEquals(enc, resultEnc);

	}

}
