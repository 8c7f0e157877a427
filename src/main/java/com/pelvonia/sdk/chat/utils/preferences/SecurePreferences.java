/*
 * Wraps a private SharedPreferences file so that put encrypts each value and getString decrypts
 * it, both with one AES key built in the constructor. Key names pass through toKey, which either
 * keeps them or replaces them with a Base64 HMAC. Entries are therefore found again only by an
 * instance with the same secure key and the same encryptKeys setting. Every write is committed
 * synchronously.
 */
package com.pelvonia.sdk.chat.utils.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.pelvonia.sdk.utils.PushLog;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * SharedPreferences whose values are stored AES encrypted, with a key derived from the given
 * secure key through SHA-256. When encryptKeys is set, the keys are stored as their HMAC-SHA256,
 * so the file shows neither keys nor values.
 */
public final class SecurePreferences
{
	private static final String TAG = SecurePreferences.class.getName();
	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	/**
	 * AES works on 16-byte blocks, so the CBC IV is 16 bytes and fills the first 16 bytes of every
	 * stored value.
	 */
	private static final int IV_LENGTH = 16;

	private final SharedPreferences preferences;
	private final SecretKeySpec secretKey;
	private final boolean encryptKeys;
	private final SecureRandom random = new SecureRandom();

	public SecurePreferences(Context context, String preferenceName, String secureKey, boolean encryptKeys)
	{
		this.preferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
		this.encryptKeys = encryptKeys;
		try
		{
			// SHA-256 always gives 32 bytes, so a secure key of any length becomes a 256-bit AES
			// key.
			byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(secureKey.getBytes(UTF8));
			this.secretKey = new SecretKeySpec(keyBytes, "AES");
		} catch (GeneralSecurityException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Stores the value encrypted under the key. A null value removes the key.
	 */
	public void put(String key, String value)
	{
		if (value == null)
		{
			preferences.edit().remove(toKey(key)).commit();
		} else
		{
			preferences.edit().putString(toKey(key), encrypt(value)).commit();
		}
	}

	/**
	 * Returns the decrypted value, or null when the key is not stored or its value cannot be
	 * decrypted.
	 */
	public String getString(String key)
	{
		String stored = preferences.getString(toKey(key), null);
		if (stored == null)
		{
			return null;
		}
		try
		{
			return decrypt(stored);
		} catch (GeneralSecurityException | IllegalArgumentException e)
		{
			PushLog.e(TAG, "Stored value could not be decrypted");
			return null;
		}
	}

	/**
	 * Removes every stored key and value.
	 */
	public void clear()
	{
		preferences.edit().clear().commit();
	}

	private String toKey(String key)
	{
		// HMAC is deterministic, so the same name and secure key always give the same stored key,
		// which is how getString finds what put wrote. A different secure key gives different
		// names, so earlier entries are not found.
		if (!encryptKeys)
		{
			return key;
		}
		try
		{
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(secretKey);
			// 32 HMAC bytes in Base64 give a 44-character key name.
			return Base64.encodeToString(mac.doFinal(key.getBytes(UTF8)), Base64.NO_WRAP);
		} catch (GeneralSecurityException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/**
	 * A fresh random IV is put before the cipher text, so the same value never reads the same twice.
	 */
	private String encrypt(String value)
	{
		try
		{
			byte[] iv = new byte[IV_LENGTH];
			random.nextBytes(iv);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(iv));
			byte[] encrypted = cipher.doFinal(value.getBytes(UTF8));

			// For a three-byte value, PKCS5 padding gives 16 cipher bytes, so result holds 32
			// bytes and the Base64 string is 44 characters.
			byte[] result = new byte[IV_LENGTH + encrypted.length];
			System.arraycopy(iv, 0, result, 0, IV_LENGTH);
			System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
			return Base64.encodeToString(result, Base64.NO_WRAP);
		} catch (GeneralSecurityException e)
		{
			throw new IllegalStateException(e);
		}
	}

	private String decrypt(String stored) throws GeneralSecurityException
	{
		byte[] data = Base64.decode(stored, Base64.NO_WRAP);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		// The first 16 decoded bytes are the IV written by encrypt; the rest is cipher text.
		cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(Arrays.copyOfRange(data, 0, IV_LENGTH)));
		byte[] decrypted = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
		return new String(decrypted, UTF8);
	}
}
