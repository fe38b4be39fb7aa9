package com.garlenex.homeportal.main.component;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the remembered password for the config file. AES-256/CBC with a key made from the
 * app's fixed passphrase; the output is Base64 of a random 16-byte IV followed by the cipher text.
 */
public class AESCrypt {
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final String PASSPHRASE = "com.garlenex.homeportal.remember";
	private static final int IV_LENGTH = 16;

	private static SecretKeySpec getKey() throws Exception {
		byte[] key = MessageDigest.getInstance("SHA-256").digest(PASSPHRASE.getBytes("UTF-8"));
		return new SecretKeySpec(key, "AES");
	}

	public static String encrypt(String value) throws Exception {
		byte[] iv = new byte[IV_LENGTH];
		new SecureRandom().nextBytes(iv);

		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, getKey(), new IvParameterSpec(iv));
		byte[] encrypted = cipher.doFinal(value.getBytes("UTF-8"));

		byte[] out = new byte[IV_LENGTH + encrypted.length];
		System.arraycopy(iv, 0, out, 0, IV_LENGTH);
		System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
		return Base64.encodeToString(out, Base64.NO_WRAP);
	}

	/**
	 * Throws when the text is not something encrypt produced, for example an empty string.
	 */
	public static String decrypt(String encrypted) throws Exception {
		byte[] in = Base64.decode(encrypted, Base64.NO_WRAP);
		if (in.length <= IV_LENGTH)
			throw new IllegalArgumentException("encrypted text too short");

		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, getKey(), new IvParameterSpec(in, 0, IV_LENGTH));
		return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), "UTF-8");
	}
}
