/*
 * The vault file's encryption. The two-argument methods lock and unlock the whole file text with
 * the master password and mark it with "LOCKED:"; the one-argument methods do the same for a single
 * stored value with the class's own key and mark it with "ENCRYPTED:". Both use AES-GCM with a key
 * derived by PBKDF2 from a random salt; the salt, the IV and the cipher text follow the prefix as
 * Base64. Anything that is not marked, or that cannot be decrypted, comes back unchanged.
 */
package com.rensabex.vault;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class EncryptDecrypt {

	private static final String LOCKED = "LOCKED:";
	private static final String ENCRYPTED = "ENCRYPTED:";
	private static final String VALUE_KEY = "com.rensabex.vault.VaultFileEntryValue";
	private static final int SALT_LENGTH = 16;
	private static final int IV_LENGTH = 12;
	private static final SecureRandom RANDOM = new SecureRandom();

	public static String encrypt(String password, String text) {
		return seal(LOCKED, password, text);
	}

	/**
	 * A text without "LOCKED:", a null or empty password, or a wrong password gives the text back
	 * unchanged, so a result that still starts with "LOCKED:" means the password was wrong.
	 */
	public static String decrypt(String password, String text) {
		if (password == null || password.length() == 0) return text;
		return open(LOCKED, password, text);
	}

	/**
	 * An already encrypted value is left as it is, so saving twice does not encrypt twice.
	 */
	public static String encrypt(String value) {
		if (value == null || value.startsWith(ENCRYPTED)) return value;
		return seal(ENCRYPTED, VALUE_KEY, value);
	}

	public static String decrypt(String value) {
		return open(ENCRYPTED, VALUE_KEY, value);
	}

	private static String seal(String prefix, String password, String text) {
		try {
			byte[] salt = new byte[SALT_LENGTH];
			byte[] iv = new byte[IV_LENGTH];
			RANDOM.nextBytes(salt);
			RANDOM.nextBytes(iv);
			byte[] cipherText = cipher(Cipher.ENCRYPT_MODE, password, salt, iv).doFinal(text.getBytes(StandardCharsets.UTF_8));
			byte[] result = new byte[SALT_LENGTH + IV_LENGTH + cipherText.length];
			System.arraycopy(salt, 0, result, 0, SALT_LENGTH);
			System.arraycopy(iv, 0, result, SALT_LENGTH, IV_LENGTH);
			System.arraycopy(cipherText, 0, result, SALT_LENGTH + IV_LENGTH, cipherText.length);
			return prefix + Base64.getEncoder().encodeToString(result);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("Encryption failed", e);
		}
	}

	private static String open(String prefix, String password, String text) {
		if (text == null || !text.startsWith(prefix)) return text;
		try {
			byte[] data = Base64.getDecoder().decode(text.substring(prefix.length()).trim());
			byte[] salt = new byte[SALT_LENGTH];
			byte[] iv = new byte[IV_LENGTH];
			System.arraycopy(data, 0, salt, 0, SALT_LENGTH);
			System.arraycopy(data, SALT_LENGTH, iv, 0, IV_LENGTH);
			byte[] plain = cipher(Cipher.DECRYPT_MODE, password, salt, iv).doFinal(data, SALT_LENGTH + IV_LENGTH, data.length - SALT_LENGTH - IV_LENGTH);
			return new String(plain, StandardCharsets.UTF_8);
		} catch (Exception e) {
			return text;
		}
	}

	private static Cipher cipher(int mode, String password, byte[] salt, byte[] iv) throws GeneralSecurityException {
		PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 10000, 128);
		byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
		return cipher;
	}
}
