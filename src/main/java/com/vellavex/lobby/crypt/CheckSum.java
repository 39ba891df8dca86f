/*
 * Hashes a stream with SHA-256 and returns the digest as 64 lower-case hex characters, reading the
 * stream to its end without closing it.
 */
package com.vellavex.lobby.crypt;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CheckSum {

	/**
	 * SHA-256 of the whole stream, as lower-case hex.
	 */
	public static String calcCheckSum(InputStream in) throws IOException {
		MessageDigest sha;
		try {
			sha = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) != -1) sha.update(buf, 0, n);
		StringBuilder sb = new StringBuilder();
		// "%02x" keeps two digits per byte: 0x0a gives "0a", and -1 gives "ff".
		for (byte b : sha.digest()) sb.append(String.format("%02x", b));
		return sb.toString();
	}
}
