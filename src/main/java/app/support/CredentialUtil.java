/*
 * Static helpers for two secrets: the login password held in shared preferences, and a lazily
 * created AES key used by the file ciphers. prepare must succeed before createCipher or
 * createDecipher, because both initialise with fileKey, which stays null until then. prepare is
 * synchronized and returns at once after its first success, so it can be called before every use.
 */
package app.support;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

import su.zenlebex.client.App;

/**
 * The stored password, its MD5 form for the server's login, and the device key that files the
 * app keeps encrypted (rates) are written with.
 */
public final class CredentialUtil {

	private static SecretKeySpec fileKey;

	private CredentialUtil() {
	}

	public static String getPassword(SharedPreferences prefs) {
		return prefs.getString("password", "");
	}

	/** The service's password when it holds one, else the stored one. */
	public static String resolvePassword(SharedPreferences prefs, String servicePassword) {
		// Null and empty both fall back. For example, resolvePassword(prefs, "") returns the
		// stored value, which is "" when nothing is stored.
		return servicePassword == null || servicePassword.isEmpty() ? getPassword(prefs) : servicePassword;
	}

	public static PasswordCipher getCipher() {
		return new PasswordCipher();
	}

	/** Loads the device key, made on first use and kept in a private preferences file. */
	public static synchronized void prepare() throws GeneralSecurityException {
		if (fileKey != null) return;
		SharedPreferences keys = App.getAppContext().getSharedPreferences("keys", Context.MODE_PRIVATE);
		String stored = keys.getString("file", null);
		// Only the first run makes a key. Later runs decode the same Base64 text, so files written
		// earlier can still be read.
		if (stored == null) {
			KeyGenerator generator = KeyGenerator.getInstance("AES");
			generator.init(128);
			stored = Base64.encodeToString(generator.generateKey().getEncoded(), Base64.NO_WRAP);
			keys.edit().putString("file", stored).apply();
		}
		fileKey = new SecretKeySpec(Base64.decode(stored, Base64.NO_WRAP), "AES");
	}

	/** An encrypting cipher under the device key; prepare() first. */
	public static Cipher createCipher() throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, fileKey);
		return cipher;
	}

	/** A decrypting cipher under the device key, for reading what createCipher wrote; prepare() first. */
	public static Cipher createDecipher() throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, fileKey);
		return cipher;
	}

	/** Turns a password into the form the server's login takes: its MD5, 32 hex digits. */
	public static class PasswordCipher {
		public String encrypt(String password) throws GeneralSecurityException {
			byte[] md5 = MessageDigest.getInstance("MD5").digest(password.getBytes(StandardCharsets.UTF_8));
			// BigInteger drops leading zeros, so the hex can be shorter than 32 digits. Padding
			// with spaces and turning them into '0' restores the full width: a digest whose first
			// byte is 0x0A gives 31 digits, then "0a...".
			return String.format("%32s", new BigInteger(1, md5).toString(16)).replace(' ', '0');
		}
	}
}
