/*
 * Stand-in for Google Cloud Messaging (Google Play services, not served). No push server is reached:
 * a registration id is computed from the app's package and the sender ids it is given.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class GoogleCloudMessaging {

	private final Context mContext;

	private GoogleCloudMessaging(Context context) {
		mContext = context.getApplicationContext();
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	public String register(String... senderIds) throws IOException {
		if (senderIds.length == 0 || senderIds[0].isEmpty()) {
			throw new IOException("INVALID_SENDER");
		}
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			digest.update(mContext.getPackageName().getBytes("UTF-8"));
			for (String senderId : senderIds) {
				digest.update((":" + senderId).getBytes("UTF-8"));
			}
			// Always the same 69-character id for one package and sender list.
			StringBuilder regId = new StringBuilder("APA91");
			for (byte b : digest.digest()) {
				regId.append(String.format("%02x", b));
			}
			return regId.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}
}
