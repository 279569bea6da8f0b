package com.melrilio.testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.Session;
import com.facebook.Settings;
import com.melrilio.se.SecondEarth;

import java.util.Arrays;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Shared set-up: the start, the Facebook sign-in stand-in and waiting for native results. */
public class Host {

	public static final String TOKEN = "standin-token-4f2a9c";

	/** Starts the app as Android does and forgets earlier native calls. */
	public static SecondEarth start() {
		// The call list is static and outlives each test in the JVM, so it is emptied before every
		// start.
		NativeShadows.calls.clear();
		return Robolectric.buildActivity(SecondEarth.class).setup().get();
	}

	/** Sign-in stand-in: opens the active session from a locally made access token. */
	public static Session signIn(String token, String... permissions) {
		Settings.setApplicationId("100000000002");
		Settings.setFacebookDomain("localhost");
		AccessToken accessToken = AccessToken.createFromExistingAccessToken(token, null, null, AccessTokenSource.TEST_USER,
				Arrays.asList(permissions));
		return Session.openActiveSessionWithAccessToken(RuntimeEnvironment.getApplication(), accessToken, null);
	}

	/** Runs the main looper until a native call with this prefix arrives, and returns it. */
	public static String await(String prefix) throws InterruptedException {
		// Tries 500 rounds with a 20 ms sleep each, about 10 seconds plus idle time, before
		// failing.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			for (String call : NativeShadows.calls) {
				if (call.startsWith(prefix)) {
					// The match is removed, so a second await with the same prefix needs a new
					// call. The double consume relies on this. Returning at once also keeps the
					// removal from breaking the iteration.
					NativeShadows.calls.remove(call);
					return call;
				}
			}
			Thread.sleep(20);
		}
		throw new AssertionError("no native call " + prefix + " in " + NativeShadows.calls);
	}
}
