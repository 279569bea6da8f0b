/*
 * Stand-in for Google Analytics v2's EasyTracker (not served): hands out the one tracker, which logs
 * each hit it is sent instead of sending it.
 */
package com.google.analytics.tracking.android;

public class EasyTracker {

	private static final Tracker sTracker = new Tracker();

	public static Tracker getTracker() {
		return sTracker;
	}
}
