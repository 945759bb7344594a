/*
 * Wraps the Java crypto APIs used by the app. It computes SHA-1 and SHA-256 digests of a string,
 * encrypts a string with AES in CBC mode with PKCS5 padding and decrypts back to one, and uses an
 * RSA public key to recover an AES key carried as hex text. The methods keep no state, so one
 * instance can be reused.
 */
package com.meldalio.mv.a119;

import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoModule {
	/**
	 * Returns the 20-byte digest, or null after printing the stack trace if the digest cannot be
	 * computed.
	 */
	public byte[] hashSHA1(String receivedData) {
		byte[] rToken = null;
		try {
			MessageDigest sh = MessageDigest.getInstance("SHA1");
			sh.update(receivedData.getBytes());
			rToken = sh.digest();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rToken;
	}

	/**
	 * Returns the 32-byte digest, or null after printing the stack trace if the digest cannot be
	 * computed.
	 */
	public byte[] hashSHA256(String receivedData) throws Exception {
		byte[] rDigest = null;

		try {
			MessageDigest sh = MessageDigest.getInstance("SHA-256");
			sh.update(receivedData.getBytes());
			rDigest = sh.digest();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return rDigest;
	}

	/**
	 * The key must be 16, 24 or 32 bytes and the IV 16 bytes. The output is the plaintext length
	 * rounded up to the next multiple of 16, so 20 bytes become 32, and 16 bytes also become 32
	 * because a full padding block is added.
	 */
	public byte[] encryptAESData(byte[] keyString, byte[] ivParameterSpec, String planData) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		SecretKeySpec sKeySpec = new SecretKeySpec(keyString, "AES");
		IvParameterSpec iParamSpec = new IvParameterSpec(ivParameterSpec);
		cipher.init(Cipher.ENCRYPT_MODE, sKeySpec, iParamSpec);
		byte[] cryptoData = cipher.doFinal(planData.getBytes());
		return cryptoData;
	}

	/**
	 * Reverses encryptAESData when given the same key and IV; a wrong key or a damaged input
	 * usually fails the padding check and throws.
	 */
	public String decryptAESData(byte[] keyString, byte[] ivParameterSpec, byte[] cryptoData) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		SecretKeySpec sKeySpec = new SecretKeySpec(keyString, "AES");
		IvParameterSpec iParamSpec = new IvParameterSpec(ivParameterSpec);
		cipher.init(Cipher.DECRYPT_MODE, sKeySpec, iParamSpec);
		byte[] planData = cipher.doFinal(cryptoData);
		return new String(planData);
	}

	/**
	 * sPublicKey is an X.509-encoded RSA public key. The packet, once decrypted with PKCS#1
	 * padding, holds the AES key as hex text, which is converted to raw bytes.
	 */
	public byte[] decryptAESKey(byte[] sPublicKey, byte[] encPacket) throws Exception {
		X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(sPublicKey);
		KeyFactory keyFactory = KeyFactory.getInstance("RSA");
		PublicKey publicKey = keyFactory.generatePublic(publicKeySpec);

		Cipher cipher3 = Cipher.getInstance("RSA/NONE/PKCS1Padding");
		cipher3.init(Cipher.DECRYPT_MODE, publicKey);
		byte[] rDecPacket = cipher3.doFinal(encPacket);

		// For example, the decrypted text "0aFF" becomes the bytes 10 and -1.
		return hexToByteArray(new String(rDecPacket));
	}

	/**
	 * Reads two hex digits per byte. An odd trailing digit is ignored because length / 2 rounds
	 * down, null or empty input returns null, and a non-hex digit throws NumberFormatException.
	 */
	private static byte[] hexToByteArray(String hex) {
		byte[] ba;
		if (hex == null || hex.length() == 0) {
			ba = null;
		} else {
			ba = new byte[hex.length() / 2];
			for (int i = 0; i < ba.length; i++) {
				ba[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
			}
		}
		return ba;
	}
}
