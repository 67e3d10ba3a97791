/*
 * Static helpers with no shared state, used by screens and the HTTP service. They check for a
 * connected network, drain a response stream into one JSON object, hex-encode an MD5 digest of a
 * password, and match an e-mail address against the platform pattern.
 */
package com.obrivio.socialproximity.controller;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Patterns;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;

import org.json.JSONObject;

/**
 * Helpers shared by the screens and the HTTP service.
 */
public class Utils {

	/**
	 * @return true if the device has a connected network
	 */
	public static boolean hasConnectivity(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo gives null when no network is active, and the null check turns that
		// into false rather than a crash.
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Reads a whole UTF-8 response body as one JSON object.
	 */
	public static JSONObject readResponse(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		// read returns -1 only at end of stream and may fill fewer than 4096 bytes, so only the
		// first n bytes of each read are copied.
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		in.close();
		// The body is decoded once, after all bytes are in, so a UTF-8 character split across two
		// reads still decodes whole; a body that is not a single JSON object makes this throw.
		return new JSONObject(out.toString("UTF-8"));
	}

	/**
	 * @return the MD5 digest of text in lower-case hex, or "" for an empty text, so that callers
	 *         can still tell an empty password
	 */
	public static String toMD5(String text) {
		if (text.isEmpty())
			return "";
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
				// %02x pads to two digits and prints the signed byte as unsigned: byte -1 gives ff
				// and byte 10 gives 0a, so the 16-byte digest always yields 32 characters.
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			// getInstance and getBytes both declare checked exceptions, which are rethrown
			// unchecked so callers need no try block.
			throw new IllegalStateException(e);
		}
	}

	public static boolean validateEmail(String email) {
		// matches needs the whole string to fit the pattern, so an address with extra text around
		// it is refused.
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}
}
