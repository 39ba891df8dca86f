package com.vellavex.lobby.crypt;

import android.content.Context;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;

/**
 * Reads back what CryptResources wrote with an empty password under the same key alias.
 */
public class DecryptResources {

	private final Context mContext;
	private final String mKeyAlias;

	public DecryptResources(Context context, String keyAlias, int mode) {
		mContext = context;
		mKeyAlias = keyAlias;
	}

	/**
	 * Returns the stored data, or null when nothing is stored or it can't be decrypted.
	 */
	public byte[] decryptAuth(String file) {
		try {
			byte[] key = CryptResources.readFile(mContext, mKeyAlias);
			byte[] data = CryptResources.readFile(mContext, file);
			// The file must hold more than the 16-byte IV. An IV alone or anything shorter gives
			// null.
			if (key == null || data == null || data.length <= CryptResources.IV_SIZE) return null;
			// The first 16 bytes are the IV and the rest is the ciphertext.
			byte[] iv = Arrays.copyOf(data, CryptResources.IV_SIZE);
			// The password is always empty here. Data written under another password gets a
			// different key, which mostly fails the padding check and returns null.
			return CryptResources.cipher(Cipher.DECRYPT_MODE, key, "", iv)
					.doFinal(data, CryptResources.IV_SIZE, data.length - CryptResources.IV_SIZE);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (GeneralSecurityException e) {
			e.printStackTrace();
		}
		return null;
	}
}
