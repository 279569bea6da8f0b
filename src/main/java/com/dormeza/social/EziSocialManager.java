package com.dormeza.social;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

/**
 * Facebook bridge for the native game. The native side starts each task through a static entry
 * point; the task runs on the UI thread and hands its result back through a native callback queued
 * on the GL thread.
 */
public class EziSocialManager {

	static final String TAG = "EziSocialManager";

	static final int REAUTH_ACTIVITY_CODE = 100;
	static final int REAUTH_FRIEND_PERMISSION_CODE = 101;

	/**
	 * The entry points use mActivity without a null check, so init must run before the native side
	 * calls in.
	 */
	static Activity mActivity = null;
	static Cocos2dxGLSurfaceView mGLSurfaceView = null;
	static boolean mEnableDebugLogs = false;

	// Native callbacks saved while a permission request or a task is out.
	static long mUserDetailCallback = 0;
	static long mFriendPermissionCallback = 0;
	static int mFriendSearchType = 0;
	static long mIncomingCallback = 0;

	public static void init(Activity activity, Cocos2dxGLSurfaceView glSurfaceView) {
		mActivity = activity;
		mGLSurfaceView = glSurfaceView;
	}

	// Entry points for the native side.

	public static void getUserDetails(boolean getEmailID, long callback) {
		// The native side calls these entry points; each one hands its task to the UI thread.
		mActivity.runOnUiThread(new UserDetailsTask(getEmailID, callback));
	}

	public static void getFriends(int searchType, int startIndex, int limit, long callback) {
		mActivity.runOnUiThread(new FriendsSearchTask(searchType, callback, limit, startIndex));
	}

	public static void getIncomingRequests(long callback) {
		// Kept in a static, so a second call before the first finishes replaces the callback.
		mIncomingCallback = callback;
		mActivity.runOnUiThread(new IncomingRequestsTask(Session.getActiveSession()));
	}

	public static void getRequestData(String requestID, long callback) {
		mActivity.runOnUiThread(new RequestDataTask(Session.getActiveSession(), requestID, callback));
	}

	/**
	 * Reruns a task that stopped for a permission request, once the active session has taken the
	 * request's result. The friends search runs for real if user_friends is now granted, and ends in
	 * 650 if not; the profile with email reruns when the request was accepted.
	 */
	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		Session session = Session.getActiveSession();
		// The saved callback is cleared only once user_friends is granted. The rerun gets it
		// either way, with start index and limit both 0.
		if (requestCode == REAUTH_FRIEND_PERMISSION_CODE && mFriendPermissionCallback != 0) {
			long callback = mFriendPermissionCallback;
			if (session != null && session.isPermissionGranted("user_friends")) {
				mFriendPermissionCallback = 0;
			}
			mActivity.runOnUiThread(new FriendsSearchTask(mFriendSearchType, callback, 0, 0));
		}
		else if (requestCode == REAUTH_ACTIVITY_CODE && mUserDetailCallback != 0) {
			long callback = mUserDetailCallback;
			// Cleared before the rerun; if the request was not accepted, no native callback is
			// made for it.
			mUserDetailCallback = 0;
			if (resultCode == Activity.RESULT_OK) {
				mActivity.runOnUiThread(new UserDetailsTask(true, callback));
			}
		}
	}

	/**
	 * The outcome is only logged; nothing reaches the native side.
	 */
	static void deleteRequest(final String requestID) {
		new Request(Session.getActiveSession(), requestID, null, HttpMethod.DELETE, new Request.Callback() {
			@Override
			public void onCompleted(Response response) {
				if (response.getError() != null) {
					LogE("Deleting request " + requestID + " failed: " + response.getError().getErrorMessage());
				} else {
					LogD("Deleted request " + requestID);
				}
			}
		}).executeAsync();
	}

	/**
	 * Writes only when mEnableDebugLogs is set, whereas LogE always logs.
	 */
	static void LogD(String message) {
		if (mEnableDebugLogs) {
			Log.d(TAG, message);
		}
	}

	static void LogE(String message) {
		Log.e(TAG, message);
	}

	static native void nativeFBUserDetailComplete(long callback, int responseCode, String message, String userDetails);

	static native void nativeFBFriendsRequestComplete(long callback, int responseCode, String message, String friends);

	static native void nativeIncomingRequestCallback(long callback, int responseCode, String requestIDs, String message);

	static native void nativeFacebookRequestReceived(long callback, int responseCode, String requestID, String message,
			String senderID, String senderName, String receiverID, String data, String status);
}
