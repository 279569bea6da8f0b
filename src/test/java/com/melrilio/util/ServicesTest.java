/*
 * Exercises the service bridges on sisIAPHelper: tracking hits, device and locale info, toasts,
 * game-services achievements and the rate-app flow. Results are read from Robolectric's recorded
 * logs, toasts, dialogs and started activities. Each test first starts the app through Host, so
 * the bridge holds a live activity.
 */
package com.melrilio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.Gravity;

import com.google.android.gms.games.GamesClient;
import com.melrilio.se.SecondEarth;
import com.melrilio.testing.AppTestRunner;
import com.melrilio.testing.Host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(AppTestRunner.class)
public class ServicesTest {

	/**
	 * Collects the message of each log entry under the tag in the order written, so a whole
	 * sequence can be compared in one assertEquals.
	 */
	static List<String> logs(String tag) {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			messages.add(item.msg);
		}
		return messages;
	}

	@Test
	public void trackingHitsReachTheTrackerAndThePaymentTracker() {
		Host.start();
		sisIAPHelper.trackView("Shop");
		sisIAPHelper.trackTime("Load", "stage", "first", 1200);
		sisIAPHelper.trackEvent("Button", "tap", "buy", 3);
		sisIAPHelper.trackIAP("GPA.1234", "se.buy.ntrium.300", "Ntrium 300", "KRW", 1990000);
		// The amount 1990000 passes unchanged to both the transaction and its single item, with
		// affiliation "In-App Store", zero tax and shipping, quantity 1 and category "Buy Ntrium".
		assertEquals(Arrays.asList("view: Shop", "timing: Load, 1200, stage, first", "event: Button, tap, buy, 3",
				"transaction: GPA.1234, 1990000, In-App Store, 0, 0, KRW, items [[se.buy.ntrium.300, Ntrium 300, 1990000, 1, Buy Ntrium]]"),
				logs("GAV2"));
		// The payment tracker gets the same amount divided by a million: 1990000 / 1000000 = 1.99.
		assertEquals(Arrays.asList("payment: Ntrium 300, 1.99, KRW, 1"), logs("Partytrack"));
	}

	@Test
	@Config(qualifiers = "ko-rKR")
	public void systemInfoComesFromTheDevice() {
		ShadowBuild.setModel("SHV-E250S");
		ShadowBuild.setManufacturer("samsung");
		SecondEarth activity = Host.start();
		assertEquals(Build.VERSION.RELEASE, sisIAPHelper.getOSVersion());
		assertEquals("35", sisIAPHelper.getOSName());
		assertEquals("SHV-E250S", sisIAPHelper.getDeviceName());
		assertEquals("samsung", sisIAPHelper.getDeviceManufacturer());
		assertEquals("KR", sisIAPHelper.getCountryCode());
		assertEquals("kor", sisIAPHelper.getLanguage());
		assertEquals("1.0", sisIAPHelper.getGameVersion());
		assertEquals("com.melrilio.se", sisIAPHelper.getBundleID());

		// With no network operator set, both codes are 0; "45005" gives MCC 450 from its first
		// three digits, and the test asserts only that the MNC is no longer 0.
		assertEquals(0, sisIAPHelper.getMCC());
		assertEquals(0, sisIAPHelper.getMNC());
		shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperator("45005");
		assertEquals(450, sisIAPHelper.getMCC());
		assertNotEquals(0, sisIAPHelper.getMNC());

		// No account gives null; accounts of other types are skipped, and the first com.google
		// account is returned.
		assertNull(sisIAPHelper.getUserAccountName());
		shadowOf(AccountManager.get(activity)).addAccount(new Account("other@example.com", "com.example"));
		shadowOf(AccountManager.get(activity)).addAccount(new Account("player@example.com", "com.google"));
		assertEquals("player@example.com", sisIAPHelper.getUserAccountName());
	}

	@Test
	public void toastShowsAtTheTopForZeroAndAtTheBottomOtherwise() {
		Host.start();
		sisIAPHelper.displayToast("Saved", 0);
		assertEquals(Gravity.TOP, ShadowToast.getLatestToast().getGravity());
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());
		sisIAPHelper.displayToast("Saved", 2);
		assertEquals(Gravity.BOTTOM, ShadowToast.getLatestToast().getGravity());
	}

	@Test
	public void gameServicesSignInUpdateAchievementsAndShowThem() throws Exception {
		SecondEarth activity = Host.start();
		// Waits until sign-in has been reported to native code before the achievement update and
		// the show call.
		Host.await("signIn");
		sisIAPHelper.gameServicesUpdateAchievement("first_planet", 3);
		sisIAPHelper.showAchievements();
		IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		// The achievements screen opens for result with request code 5001, and its intent carries
		// the updated steps in a serializable map keyed by achievement id.
		assertEquals(5001, started.requestCode);
		assertEquals(GamesClient.ACTION_SHOW_ACHIEVEMENTS, started.intent.getAction());
		assertEquals(3, ((Map<?, ?>) started.intent.getSerializableExtra("achievements")).get("first_planet"));
	}

	@Test
	public void ratingOpensTheStorePageAndTheDialogOnlyOnOk() {
		SecondEarth activity = Host.start();
		// RateMyApp opens the store page at once, with no dialog.
		sisIAPHelper.RateMyApp();
		assertStorePageOpened(activity);

		sisIAPHelper.RateMyAppCustum("Rate us", "Enjoying the game?", "Sure", "Later");
		// Runs posted main-looper work so the dialog is shown before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Rate us", shadowOf(dialog).getTitle());
		assertEquals("Enjoying the game?", shadowOf(dialog).getMessage());
		assertEquals("Later", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		// The negative button only dismisses the dialog; no activity is started.
		assertNull(shadowOf(activity).getNextStartedActivity());

		sisIAPHelper.RateMyAppCustum("Rate us", "Enjoying the game?", "Sure", "Later");
		dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Sure", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertStorePageOpened(activity);
	}

	static void assertStorePageOpened(SecondEarth activity) {
		// getNextStartedActivity removes the intent it returns, so each call checks the next start
		// in turn.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("market://details?id=com.melrilio.se", intent.getDataString());
	}
}
