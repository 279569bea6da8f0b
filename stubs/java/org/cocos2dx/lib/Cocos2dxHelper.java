/*
 * Stand-in for the cocos2d-x engine's Cocos2dxHelper (org.cocos2dx.lib, not served): only its key
 * storage, kept in SharedPreferences as the engine's UserDefault does on Android.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.content.SharedPreferences;

public class Cocos2dxHelper {

	private static final String PREFS_NAME = "Cocos2dxPrefsFile";
	private static SharedPreferences sPreferences;

	public static void init(Context context) {
		sPreferences = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static String getStringForKey(String key, String defaultValue) {
		return sPreferences.getString(key, defaultValue);
	}

	public static void setStringForKey(String key, String value) {
		sPreferences.edit().putString(key, value).commit();
	}

	public static int getIntegerForKey(String key, int defaultValue) {
		return sPreferences.getInt(key, defaultValue);
	}

	public static void setIntegerForKey(String key, int value) {
		sPreferences.edit().putInt(key, value).commit();
	}
}
