/*
 * Stand-in for the Google Play Games client (a sign-in service, not rebuilt). connect() signs a local
 * player in at once; the client keeps each achievement's progress on this device and gives the
 * Intent of the achievements screen. No Google server is reached.
 */
package com.google.android.gms.games;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class GamesClient {

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);
	}

	public static final String ACTION_SHOW_ACHIEVEMENTS = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";
	private static final String TAG = "GamesClient";

	private final Context mContext;
	private final ConnectionCallbacks mCallbacks;
	private final Map<String, Integer> mAchievementSteps = new HashMap<String, Integer>();
	private boolean mConnected = false;

	public GamesClient(Context context, ConnectionCallbacks callbacks) {
		mContext = context;
		mCallbacks = callbacks;
	}

	public void connect() {
		mConnected = true;
		Log.i(TAG, "signed in: local player");
		// Unlike the real client, onConnected runs before connect() returns, on the caller's
		// thread.
		mCallbacks.onConnected(null);
	}

	public boolean isConnected() {
		return mConnected;
	}

	public void setAchievementSteps(String achievementId, int steps) {
		mAchievementSteps.put(achievementId, steps);
		Log.i(TAG, "achievement " + achievementId + " steps " + steps);
	}

	public Intent getAchievementsIntent() {
		Intent intent = new Intent(ACTION_SHOW_ACHIEVEMENTS);
		intent.putExtra("achievements", new HashMap<String, Integer>(mAchievementSteps));
		return intent.putExtra("package", mContext.getPackageName());
	}
}
