/*
 * Replaces the app's native callback methods under Robolectric with recorders, so tests can check
 * what the Java side handed to native code. Each shadow method turns its call into one string in
 * the shared calls list. Host.start clears that list, and Host.await scans it for a prefix and
 * removes the match it returns.
 */
package com.melrilio.testing;

import com.dormeza.social.EziSocialManager;
import com.melrilio.se.SecondEarth;
import com.melrilio.util.sisIAPHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/** Test-side shadows of the native methods: each call is recorded as "name:arg|arg|...". */
public class NativeShadows {

	public static final List<String> calls = new ArrayList<String>();

	/**
	 * StringBuilder formats each argument as String.valueOf would, so null prints as "null". For
	 * example, record("consume", 0, "se.buy.ntrium.500") gives "consume:0|se.buy.ntrium.500", and
	 * a call with no arguments gives "signIn:".
	 */
	static void record(String name, Object... args) {
		StringBuilder call = new StringBuilder(name).append(':');
		for (int i = 0; i < args.length; i++) {
			call.append(i > 0 ? "|" : "").append(args[i]);
		}
		calls.add(call.toString());
	}

	@Implements(EziSocialManager.class)
	public static class ShadowEziSocialManager {
		@Implementation
		protected static void nativeFBUserDetailComplete(long cb, int code, String msg, String details) {
			// The msg argument is not recorded, so tests cannot assert on it; the request shadow
			// likewise drops status.
			record("user", cb, code, details);
		}

		@Implementation
		protected static void nativeFBFriendsRequestComplete(long cb, int code, String msg, String friends) {
			record("friends", cb, code, friends);
		}

		@Implementation
		protected static void nativeIncomingRequestCallback(long cb, int code, String ids, String msg) {
			record("incoming", cb, code, ids);
		}

		@Implementation
		protected static void nativeFacebookRequestReceived(long cb, int code, String id, String msg, String senderId,
				String senderName, String receiverId, String data, String status) {
			record("request", cb, code, id, msg, senderId, senderName, receiverId, data);
		}
	}

	@Implements(SecondEarth.class)
	public static class ShadowSecondEarth extends ShadowActivity {
		@Implementation
		protected static void nativePurchaseFinished(int response, String sku, String itemType, String data, String signature) {
			record("purchase", response, sku, itemType, data, signature);
		}

		@Implementation
		protected static void nativeConsumeFinished(int response, String sku) {
			record("consume", response, sku);
		}
	}

	@Implements(sisIAPHelper.class)
	public static class ShadowSisIAPHelper {
		@Implementation
		protected static void nativeSignInSucceeded() {
			record("signIn");
		}
	}
}
