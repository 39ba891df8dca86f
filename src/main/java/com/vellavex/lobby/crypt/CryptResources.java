package com.vellavex.lobby.crypt;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts data into the app's private files with AES. The key is random, made on first use and
 * kept in the private file named by the key alias; the password is mixed into it.
 */
public class CryptResources {

	/**
	 * CBC needs a fresh random IV for each file. It is stored in front of the ciphertext.
	 */
	static final String CIPHER = "AES/CBC/PKCS5Padding";
	static final int IV_SIZE = 16;
	static final int KEY_SIZE = 16;

	private final Context mContext;
	private final String mPassword;
	private final String mKeyAlias;
	private final int mMode;

	public CryptResources(Context context, String password, String keyAlias, int mode) {
		mContext = context;
		mPassword = password;
		mKeyAlias = keyAlias;
		mMode = mode;
	}

	/**
	 * Writes the IV followed by the encrypted data; returns false when the file can't be written.
	 */
	public boolean encryptAuth(String file, byte[] data) {
		try {
			byte[] key = readFile(mContext, mKeyAlias);
			// Only the first call makes and stores the key. Later calls reuse it, so losing the
			// key file makes every earlier file unreadable.
			if (key == null) {
				key = new byte[KEY_SIZE];
				new SecureRandom().nextBytes(key);
				writeFile(mContext, mKeyAlias, key, mMode);
			}
			byte[] iv = new byte[IV_SIZE];
			new SecureRandom().nextBytes(iv);
			// The password goes into the key, so the same data under another password needs that
			// password to read.
			byte[] enc = cipher(Cipher.ENCRYPT_MODE, key, mPassword, iv).doFinal(data);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(iv);
			out.write(enc);
			writeFile(mContext, file, out.toByteArray(), mMode);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (GeneralSecurityException e) {
			e.printStackTrace();
		}
		// Either failure gives false, with only a stack trace.
		return false;
	}

	/**
	 * The AES key is the first 16 bytes of SHA-256(key file bytes, then password bytes), giving
	 * AES-128. getBytes uses the platform charset, and a different charset changes the key.
	 */
	static Cipher cipher(int opmode, byte[] key, String password, byte[] iv) throws GeneralSecurityException {
		MessageDigest sha = MessageDigest.getInstance("SHA-256");
		sha.update(key);
		sha.update(password.getBytes());
		byte[] aesKey = new byte[KEY_SIZE];
		System.arraycopy(sha.digest(), 0, aesKey, 0, aesKey.length);
		Cipher c = Cipher.getInstance(CIPHER);
		c.init(opmode, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(iv));
		return c;
	}

	/**
	 * Returns the whole private file, or null when it does not exist.
	 */
	static byte[] readFile(Context context, String name) throws IOException {
		// A missing file gives null. An existing empty file gives an empty array.
		if (!context.getFileStreamPath(name).exists()) return null;
		InputStream in = context.openFileInput(name);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	private static void writeFile(Context context, String name, byte[] data, int mode) throws IOException {
		// mode is the Context.openFileOutput mode passed to the constructor.
		FileOutputStream out = context.openFileOutput(name, mode);
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}
}
