/*
 * Drives the app's purchase path against a PlayBillingStandIn bound where the billing service
 * would be, and observes native callbacks through NativeShadows records. startWithBilling
 * registers the binding before the app starts. The purchase tests then pass the buy screen's
 * result to onActivityResult by hand and feed the fields of the recorded callback back into
 * ConsumeItem.
 */
package com.melrilio.se;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.android.iaputil.Base64;
import com.melrilio.standin.PlayBillingStandIn;
import com.melrilio.testing.AppTestRunner;
import com.melrilio.testing.Host;
import com.melrilio.util.sisIAPHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class PurchaseTest {

	static final String BIND = "com.android.vending.billing.InAppBillingService.BIND";

	PlayBillingStandIn billing;

	/** Installs the billing stand-in on the device, as the Play Store would be, then starts the app. */
	SecondEarth startWithBilling() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		billing = new PlayBillingStandIn(app);
		ComponentName service = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
		shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
		shadowOf(app.getPackageManager()).addIntentFilterForService(service, new IntentFilter(BIND));
		// Sends a bindService call made with the BIND intent for the com.android.vending package
		// to the billing binder.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(BIND).setPackage("com.android.vending"), service, billing);
		SecondEarth activity = Host.start();
		// Robolectric delivers the service connection through the main looper, so running it here
		// connects billing before a test uses it.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	@Test
	public void itemDetailsAreQueriedAndKeptBySlot() throws Exception {
		startWithBilling();
		sisIAPHelper.queryIAPDetails();
		assertEquals(4, sisIAPHelper.GetIAPItemSize());
		JSONObject first = new JSONObject(sisIAPHelper.GetIAPItem(0));
		assertEquals("se.buy.ntrium.300", first.getString("productId"));
		assertEquals("$2.99", first.getString("price"));
		assertEquals("coupon.2", new JSONObject(sisIAPHelper.GetIAPItem(3)).getString("productId"));
		// Slot 4 is past the four stored items and gives an empty string, not an exception.
		assertEquals("", sisIAPHelper.GetIAPItem(4));
	}

	@Test
	public void paidPurchaseReachesNativeAndIsConsumedOnce() throws Exception {
		SecondEarth activity = startWithBilling();
		sisIAPHelper.PurchaseItem("se.buy.ntrium.500", "inapp", "payload-1", 1001);
		assertEquals(1001, shadowOf(activity).getLastIntentSenderRequest().requestCode);
		// Must come before buyScreenResult is read, since an unpaid purchase yields only a
		// user-canceled result.
		billing.markPaid();
		activity.onActivityResult(1001, Activity.RESULT_OK, billing.buyScreenResult());

		// Fields are [0] "purchase:0" (response 0 is OK), [1] sku, [2] item type, [3] purchase
		// JSON in web-safe Base64 and [4] the signature, passed on unchanged.
		String[] purchase = Host.await("purchase:0|").split("\\|");
		assertEquals("se.buy.ntrium.500", purchase[1]);
		assertEquals("inapp", purchase[2]);
		JSONObject json = new JSONObject(new String(Base64.decodeWebSafe(purchase[3]), "UTF-8"));
		assertEquals("payload-1", json.getString("developerPayload"));
		assertEquals(billing.buyScreenResult().getStringExtra("INAPP_DATA_SIGNATURE"), purchase[4]);

		sisIAPHelper.ConsumeItem(purchase[2], purchase[3], purchase[4]);
		assertEquals("consume:0|se.buy.ntrium.500", Host.await("consume"));
		// The same token a second time gives response 8, because the first consume already removed
		// it on the billing side.
		sisIAPHelper.ConsumeItem(purchase[2], purchase[3], purchase[4]);
		assertEquals("consume:8|se.buy.ntrium.500", Host.await("consume"));
	}

	@Test
	public void unpaidPurchaseEndsInFailure() throws Exception {
		SecondEarth activity = startWithBilling();
		sisIAPHelper.PurchaseItem("se.buy.ntrium.300", "inapp", "", 1002);
		activity.onActivityResult(1002, Activity.RESULT_CANCELED, billing.buyScreenResult());
		// After response 1 the four fields are empty: no sku, type, data or signature is reported.
		assertEquals("purchase:1||||", Host.await("purchase"));
	}

	@Test
	public void withoutBillingServiceTheUserIsAskedToRetryAndBadDataIsIgnored() throws Exception {
		Host.start();
		sisIAPHelper.PurchaseItem("se.buy.ntrium.300", "inapp", "", 1003);
		assertEquals("Please retry in a few seconds.", ShadowToast.getTextOfLatestToast());
		// Purchase data that is not valid Base64 must be ignored; with no assertion, the test
		// passes only if ConsumeItem returns without throwing.
		sisIAPHelper.ConsumeItem("inapp", "%%%%", "sig");
	}
}
