package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import uk.co.teldera.isubway.SubwayApplication;

/**
 * The old screens' settings, in the app's "iSubway-Preferences" file.
 * Flags read true until written false (the map's menu hint shows until it has been shown once);
 * ints read -1 when unset. Secure values are kept AES-encrypted under a key the caller holds.
 */
public class Preferences {
	private static Preferences instance;
	private final SharedPreferences preferences;

	private Preferences() {
		preferences = SubwayApplication.getAppContext().getSharedPreferences("iSubway-Preferences", Context.MODE_PRIVATE);
	}

	public static Preferences getInstance() {
		if (instance == null) {
			instance = new Preferences();
		}
		return instance;
	}

	public static boolean getBoolean(final String key) {
		return getInstance().preferences.getBoolean(key, true);
	}

	public static void putValue(final String key, final boolean value) {
		getInstance().preferences.edit().putBoolean(key, value).apply();
	}

	public static int getInt(final String key) {
		return getInstance().preferences.getInt(key, -1);
	}

	public static void putInt(final String key, final int value) {
		getInstance().preferences.edit().putInt(key, value).apply();
	}

	/**
	 * The value stored under name by putSecure with the same key; null when there is none or the
	 * key does not open it.
	 */
	public static String getSecure(final String key, final String name) {
		final String stored = getInstance().preferences.getString(name, null);
		if (stored == null) {
			return null;
		}
		try {
			final byte[] data = Base64.decode(stored, Base64.NO_WRAP);
			final Cipher cipher = cipher(Cipher.DECRYPT_MODE, key, Arrays.copyOf(data, 16));
			return new String(cipher.doFinal(data, 16, data.length - 16), "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}

	public static void putSecure(final String key, final String name, final String value) {
		try {
			final byte[] iv = new byte[16];
			new SecureRandom().nextBytes(iv);
			final byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(value.getBytes("UTF-8"));
			final byte[] data = Arrays.copyOf(iv, 16 + encrypted.length);
			System.arraycopy(encrypted, 0, data, 16, encrypted.length);
			getInstance().preferences.edit().putString(name, Base64.encodeToString(data, Base64.NO_WRAP)).apply();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static Cipher cipher(final int mode, final String key, final byte[] iv) throws Exception {
		final byte[] keyBytes = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8")), 16);
		final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(iv));
		return cipher;
	}
}
