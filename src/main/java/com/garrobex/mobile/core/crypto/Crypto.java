/*
 * Static helpers over the Java crypto APIs: HMAC-SHA256 returned as Base64 text, AES-CBC
 * encryption of strings under a key string, and an MD5 name helper. encrypt and decrypt pair up in
 * two ways. aesKey turns the same key string into the same AES key every time, and encrypt writes
 * the IV followed by the ciphertext, which is the layout decrypt splits.
 */
package com.garrobex.mobile.core.crypto;

import android.util.Base64;

import com.garrobex.mobile.aim.utils.AIMUtils;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Request signing, session key derivation and the encryption of secrets kept on the device.
 */
public final class Crypto
{
	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final String HMAC_SHA256 = "HmacSHA256";
	private static final String CIPHER = "AES/CBC/PKCS5Padding";
	private static final int IV_LENGTH = 16;

	private static final SecureRandom sRandom = new SecureRandom();

	private Crypto()
	{
	}

	/**
	 * HMAC-SHA256 of data under key (both as UTF-8), in Base64 with a trailing line break, which
	 * callers trim. Signs requests (key = session key) and derives the session key (key = password,
	 * data = session secret).
	 */
	public static String hmacSHA256Encode(String key, String data) throws InvalidKeyException, NoSuchAlgorithmException
	{
		if (key == null)
			throw new InvalidKeyException("no key");

		byte[] keyBytes = key.getBytes(UTF8);
		// HMAC pads its key with zero bytes, so one zero byte stands for the empty key, which
		// SecretKeySpec refuses.
		if (keyBytes.length == 0)
			keyBytes = new byte[1];

		Mac mac = Mac.getInstance(HMAC_SHA256);
		mac.init(new SecretKeySpec(keyBytes, HMAC_SHA256));
		// Base64.DEFAULT ends the text with a line break, so the 32-byte MAC becomes 44 characters
		// plus that break.
		return Base64.encodeToString(mac.doFinal(data.getBytes(UTF8)), Base64.DEFAULT);
	}

	/**
	 * Encrypts text with AES under a key derived from the given key string; the result is Base64
	 * text (random IV first) that decrypt() with the same key string turns back.
	 */
	public static String encrypt(String key, String plainText) throws GeneralSecurityException
	{
		byte[] iv = new byte[IV_LENGTH];
		sRandom.nextBytes(iv);

		Cipher cipher = Cipher.getInstance(CIPHER);
		cipher.init(Cipher.ENCRYPT_MODE, aesKey(key), new IvParameterSpec(iv));
		byte[] encrypted = cipher.doFinal(plainText.getBytes(UTF8));

		// Output layout is 16 IV bytes, then the ciphertext. For "hello" (5 bytes), PKCS5 padding
		// gives one 16-byte block, so the output is 32 bytes, or 44 Base64 characters.
		byte[] out = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
		System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
		return Base64.encodeToString(out, Base64.NO_WRAP);
	}

	public static String decrypt(String key, String cipherText) throws GeneralSecurityException
	{
		byte[] in = Base64.decode(cipherText, Base64.NO_WRAP);
		Cipher cipher = Cipher.getInstance(CIPHER);
		// The first 16 decoded bytes are the IV and the rest is the ciphertext, the inverse of
		// encrypt's layout. A different key string or altered text usually fails the padding check
		// and throws.
		cipher.init(Cipher.DECRYPT_MODE, aesKey(key), new IvParameterSpec(in, 0, IV_LENGTH));
		return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), UTF8);
	}

	/**
	 * Lower-case hex MD5 of the text, used as a file name; null for null.
	 */
	public static String stringToMD5(String text)
	{
		return text == null ? null : AIMUtils.stringToMD5(text);
	}

	/**
	 * AES-128 key: the first 16 bytes of the SHA-256 of the key string.
	 */
	private static SecretKeySpec aesKey(String key) throws NoSuchAlgorithmException
	{
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes(UTF8));
		// The same key string always yields the same 16 bytes, which is what lets decrypt undo
		// encrypt.
		return new SecretKeySpec(hash, 0, 16, "AES");
	}
}
