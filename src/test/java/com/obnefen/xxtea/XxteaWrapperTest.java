/*
 * Checks that XxteaWrapper.decrypt undoes encrypt under the same key, that a key differing in one
 * bit neither reproduces the cipher text nor decrypts it, and that encrypt rejects data that is
 * not whole 4-byte words.
 */
package com.obnefen.xxtea;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Assert;
import org.junit.Test;

public class XxteaWrapperTest {

	private static final byte[] KEY = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);

	@Test
	public void encryptThenDecryptGivesTheDataBack() {
		// Cut to 16 bytes, which is four whole words.
		final byte[] data = "room 21.5 C, set 22.0".substring(0, 16).getBytes(StandardCharsets.US_ASCII);

		final byte[] enc = XxteaWrapper.encrypt(data, KEY);
		Assert.assertFalse(Arrays.equals(data, enc));
		Assert.assertArrayEquals(data, XxteaWrapper.decrypt(enc, KEY));

		// Another key gives another cipher text, and does not decrypt it.
		final byte[] otherKey = KEY.clone();
		otherKey[15] ^= 1;
		Assert.assertFalse(Arrays.equals(enc, XxteaWrapper.encrypt(data, otherKey)));
		Assert.assertFalse(Arrays.equals(data, XxteaWrapper.decrypt(enc, otherKey)));
	}

	@Test(expected = IllegalArgumentException.class)
	public void dataMustBeWholeWords() {
		XxteaWrapper.encrypt(new byte[6], KEY);
	}
}
