/*
 * Stand-in for Google Analytics v2's Tracker (not served): each hit is logged under the tag "GAV2"
 * instead of being sent.
 */
package com.google.analytics.tracking.android;

import android.util.Log;

public class Tracker {

	private static final String TAG = "GAV2";

	public void sendView(String appScreen) {
		Log.i(TAG, "view: " + appScreen);
	}

	public void sendTiming(String category, long intervalInMilliseconds, String name, String label) {
		Log.i(TAG, "timing: " + category + ", " + intervalInMilliseconds + ", " + name + ", " + label);
	}

	public void sendEvent(String category, String action, String label, Long value) {
		Log.i(TAG, "event: " + category + ", " + action + ", " + label + ", " + value);
	}

	public void sendTransaction(Transaction transaction) {
		Log.i(TAG, "transaction: " + transaction);
	}
}
