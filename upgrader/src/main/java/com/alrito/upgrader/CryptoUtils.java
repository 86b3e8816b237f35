/*
 * Password-based encryption of strings. Both directions build their cipher through one helper that
 * derives the key from the password, so text decrypts only with the identical password string.
 */
package com.alrito.upgrader;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-GCM keyed from the SHA-256 of the password. The result is one line of Base64: the 12-byte
 * IV followed by the cipher text.
 */
public class CryptoUtils {

	private static final int IV_LENGTH = 12;

	public static String encrypt(String text, String password) {
		byte[] iv = new byte[IV_LENGTH];
		// A fresh random IV on each call means encrypting the same text twice gives different
		// output.
		new SecureRandom().nextBytes(iv);
		try {
			byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, password, iv).doFinal(text.getBytes(StandardCharsets.UTF_8));
			// Example: "abc" is 3 bytes, plus a 16-byte tag and the 12-byte IV, making 31 bytes,
			// which Base64 writes as 44 characters.
			return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array());
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Throws on text that is not Base64, too short, or not encrypted with this password.
	 */
	public static String decrypt(String text, String password) throws GeneralSecurityException {
		byte[] data = Base64.getDecoder().decode(text.trim());
		// Even an empty text encrypts to 28 bytes, so 12 bytes or fewer cannot hold both an IV and
		// a tag.
		if (data.length <= IV_LENGTH) {
			throw new GeneralSecurityException("Not an encrypted text");
		}
		Cipher cipher = cipher(Cipher.DECRYPT_MODE, password, Arrays.copyOf(data, IV_LENGTH));
		return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
	}

	private static Cipher cipher(int mode, String password, byte[] iv) throws GeneralSecurityException {
		// SHA-256 yields 32 bytes, so the key is AES-256; the 128 below is the tag length in bits.
		byte[] key = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
		return cipher;
	}

	/**
	 * Unlike ObjectChecker.isEmptyOrNull, this counts a blank string such as " " as present.
	 */
	public static boolean isEmptyOrNull(String s) {
		return s == null || s.isEmpty();
	}

	public static boolean isNotEmptyOrNull(String s) {
		return !isEmptyOrNull(s);
	}
}
