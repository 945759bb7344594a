package com.meldalio.mv.a119;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.lorsalin.crypto.B;
import com.lorsalin.crypto.Bc;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The page cipher as the viewers call it: com.lorsalin.crypto.Bc's mode bits and padding, against
 * the JDK's AES. Run in Robolectric's sandbox like the viewers: a JVM loads libacrypto into one
 * class loader only.
 */
@RunWith(RobolectricTestRunner.class)
public class CipherTest {
	static { B.load(); }

	final byte[] key = sampleKey(), page = read("src/main/assets/pkg/s1/p0.dat"), plain = jdk("AES/CBC/PKCS5Padding", page);

	static byte[] read(String path) {
		try {
			return Files.readAllBytes(Paths.get(path));
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static byte[] sampleKey() {
		String hex = new String(read("src/test/resources/sample.key")).trim();
		byte[] key = new byte[16];
		for (int i = 0; i < 16; i++) key[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		return key;
	}

	byte[] jdk(String transformation, byte[] data) {
		try {
			Cipher c = Cipher.getInstance(transformation);
			if (transformation.contains("ECB")) c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
			else c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(Constants.IV));
			return c.doFinal(data);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Bc.do0: the direction comes from the mode's bits 8-15. */
	byte[] bc(int mode, byte[] k, byte[] data) {
		byte[] out = new byte[data.length + 16];
		return Arrays.copyOf(out, Bc.do0(mode, k, Constants.IV, out, data));
	}

	@Test
	public void theViewersCallDecryptsAes128CbcAndStripsPkcsPadding() {
		Bc c = new Bc(1024 * 1024 + 32);
		c.init(512, key, Constants.IV);
		byte[] out = new byte[page.length];
		int n = c.update(out, 0, page);
		n += c.final0(out, n);
		assertEquals(B.AES128 | B.CBC, 1024 * 1024 + 32);
		assertEquals(B.DECRYPT, 512);
		assertArrayEquals(plain, Arrays.copyOf(out, n));
		assertEquals("\u0089PNG", new String(plain, 0, 4, java.nio.charset.StandardCharsets.ISO_8859_1));
	}

	@Test
	public void modeBitsPickDirectionOperationAndPadding() {
		assertArrayEquals(page, bc(B.AES128 | B.CBC | B.ENCRYPT, key, plain));
		byte[] unpadded = bc(B.AES128 | B.CBC | B.DECRYPT | B.NO_PADDING, key, page);
		int pad = page.length - plain.length;
		assertEquals(page.length, unpadded.length);
		assertArrayEquals(plain, Arrays.copyOf(unpadded, plain.length));
		for (int i = plain.length; i < page.length; i++) assertEquals(pad, unpadded[i]);
		assertArrayEquals(jdk("AES/ECB/NoPadding", page), bc(B.AES128 | B.ECB | B.DECRYPT | B.NO_PADDING, key, page));

		byte[] wrong = key.clone();
		wrong[0] ^= 1;
		assertThrows(IllegalStateException.class, () -> bc(B.AES128 | B.CBC | B.DECRYPT, wrong, page));
	}
}
