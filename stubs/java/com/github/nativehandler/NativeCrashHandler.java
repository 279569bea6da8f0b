/*
 * Stand-in for NativeCrashHandler (native crash capture, not served). Registering only logs: no
 * signal handler is installed.
 */
package com.github.nativehandler;

import android.content.Context;
import android.util.Log;

public class NativeCrashHandler {

	public void registerForNativeCrash(Context context) {
		Log.i("NativeCrashHandler", "registered for " + context.getPackageName());
	}
}
