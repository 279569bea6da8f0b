/*
 * Starts the app through Robolectric's full activity lifecycle. It checks that the application
 * class is installed, that the activity is resumed and that each static bridge holds this same
 * activity. It also expects the sign-in callback to have been recorded during startup and the icon
 * to resolve, then prints a one-line summary.
 */
package com.melrilio.se;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.Drawable;

import com.dormeza.social.EziSocialManager;
import com.melrilio.testing.AppTestRunner;
import com.melrilio.testing.NativeShadows;
import com.melrilio.util.AWebViewLauncher;
import com.melrilio.util.DeviceMgr;
import com.melrilio.util.SecondEarthApplication;
import com.melrilio.util.sisIAPHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** The start: README's start command runs this test and prints what started. */
@RunWith(AppTestRunner.class)
public class StartTest {

	@Test
	public void applicationStartsAndEveryBridgeHoldsTheActivity() {
		ActivityController<SecondEarth> controller = Robolectric.buildActivity(SecondEarth.class).setup();
		SecondEarth activity = controller.get();

		assertTrue(RuntimeEnvironment.getApplication() instanceof SecondEarthApplication);
		assertTrue(activity.isResumed());
		// These static fields are read by reflection through their names, so renaming any of them
		// breaks this test.
		assertEquals(activity, ReflectionHelpers.getStaticField(sisIAPHelper.class, "SISActivity"));
		assertEquals(activity, ReflectionHelpers.getStaticField(AWebViewLauncher.class, "msParentActivity"));
		assertEquals(activity, DeviceMgr.getActivity());
		assertEquals(activity, ReflectionHelpers.getStaticField(EziSocialManager.class, "mActivity"));
		// The record is "signIn:" with nothing after the colon because nativeSignInSucceeded is
		// recorded with no arguments.
		assertTrue(NativeShadows.calls.contains("signIn:"));
		Drawable icon = activity.getResources().getDrawable(R.drawable.icon);
		assertNotNull(icon);

		System.out.println("Started: " + activity.getApplication().getClass().getName() + ", " + activity.getClass().getName()
				+ " resumed; bridges hold it: sisIAPHelper, AWebViewLauncher, DeviceMgr, EziSocialManager; icon "
				+ icon.getIntrinsicWidth() + "x" + icon.getIntrinsicHeight());
	}
}
