/*
 * Static bridge the game calls for purchases, analytics, local notifications, device and locale
 * details, achievements and ratings. Methods that touch the billing helper, resources or system
 * services go through the SecondEarth activity stored by SetActivity, so SetActivity has to run
 * before them. Purchases and consumption are handed to the activity's mHelper. queryIAPDetails
 * asks the billing service for a fixed list of SKUs and caches the answers, which GetIAPItemSize
 * and GetIAPItem read back by slot. Local notifications are AlarmManager broadcasts to TimeAlarm,
 * told apart by the intent type passed as uniq.
 */
package com.melrilio.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.android.iaputil.Base64;
import com.android.iaputil.Base64DecoderException;
import com.android.iaputil.Purchase;
import com.android.vending.billing.IInAppBillingService;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Transaction;
import com.melrilio.se.SecondEarth;
import com.melrilio.se.TimeAlarm;

import it.partytrack.sdk.Track;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;

public class sisIAPHelper	{

	/**
	 * Shared by every static method below. It stays null until SetActivity is called.
	 */
	static	SecondEarth		SISActivity	= null;

	public static void SetActivity(SecondEarth Activity)	{
		SISActivity	= Activity;
	}

	public static void PurchaseItem(String sku, String itemType, String extraData, int requestCode) {

		try {
			// Results arrive later through the activity's mPurchaseFinishedListener. An
			// IllegalStateException from the helper becomes a short retry toast instead of
			// propagating.
			SISActivity.mHelper.launchPurchaseFlow(SISActivity, sku, itemType, requestCode, SISActivity.mPurchaseFinishedListener, extraData);
		} catch (IllegalStateException e) {
			Toast.makeText(SISActivity,"Please retry in a few seconds.",Toast.LENGTH_SHORT).show();
		}

	}

	public static void ConsumeItem(String itemType, String jsonPurchaseInfo, String signature) throws JSONException	{

		try {
			// The purchase JSON arrives as web-safe Base64. It is decoded, read as UTF-8 and
			// paired with the signature in a Purchase. A decode or encoding failure is printed and
			// nothing is consumed.
			byte[]	byteData	= Base64.decodeWebSafe(jsonPurchaseInfo);
			String	jsonEncode;
			try {
				jsonEncode	= new String(byteData, "UTF-8");
				Purchase purchase	= new Purchase(itemType, jsonEncode, signature);

				// Consume the item

				SISActivity.mHelper.consumeAsync(purchase, SISActivity.mConsumeFinishedListener);

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

		} catch (Base64DecoderException e) {
			e.printStackTrace();
		}

	}

	public static synchronized String	getOSVersion()	{

		return	android.os.Build.VERSION.RELEASE;
	}
	public static synchronized String	getOSName()	{

		// Build.VERSION.SDK is the API level as a string, not a release name.
		return	android.os.Build.VERSION.SDK;
	}

	public static synchronized String	getDeviceName()	{

		return	android.os.Build.MODEL;
	}

	public static synchronized String	getDeviceManufacturer()	{

		return	android.os.Build.MANUFACTURER;
	}

	public static synchronized String	getCountryCode()	{

		return	SISActivity.getResources().getConfiguration().locale.getCountry();
	}

	public static synchronized String	getLanguage()	{

		Locale	locale	= SISActivity.getResources().getConfiguration().locale;
		// getISO3Language gives three-letter codes. Chinese is split by country: CN yields "zho",
		// and any other country, such as TW, yields "chi".
		String	strLang		= locale.getISO3Language();
		String	strCountry	= locale.getCountry();
		if (locale.getLanguage().equals("zh")) {
			if (strCountry.equals("CN"))
				strLang = "zho";
			else
				strLang = "chi";
		}
		return	strLang;
	}


	public static String getBundleID()	{

		return SISActivity.getBundleID();
	}

	public static void displayToast(final String msg, final int typeValue) {
		if(SISActivity != null)	{
			// The toast is built on the UI thread so callers on other threads can use it.
			// typeValue 0 puts it 10 pixels from the top, any other value 10 pixels from the
			// bottom. Nothing is shown when no activity is set.
			SISActivity.runOnUiThread(new Runnable() {
				public void run() {
					Toast t = Toast.makeText(SISActivity, msg, Toast.LENGTH_LONG);
					if(typeValue == 0)	{
						t.setGravity(Gravity.TOP, 0, 10);
					}
					else	{
						t.setGravity(Gravity.BOTTOM, 0, 10);
					}
					t.show();
				}
			});
		}
	}

	public static void trackView(final String view) {
		EasyTracker.getTracker().sendView(view);
	}

	public static void trackTime(final String category, final String variable, final String label, final int time) {
		// sendTiming takes the time as its second argument, so the caller's order is rearranged
		// here.
		EasyTracker.getTracker().sendTiming(category, time, variable, label );
	}

	public static void trackEvent(final String category, final String action, final String label, final int value) {
		EasyTracker.getTracker().sendEvent(category, action, label, (long)value);
	}

	public static void gameServicesUpdateAchievement(final String strname, final int value) {
		SecondEarth.gameServicesUpdateAchievement(strname, value);
	}

	public static void queryIAPDetails() throws RemoteException, JSONException {
		IInAppBillingService sService = SISActivity.mHelper.mService;

		ArrayList<String> skuList = new ArrayList<String>();
		skuList.add("se.buy.ntrium.300");
		skuList.add("se.buy.ntrium.500");
		skuList.add("se.buy.ntrium.1200");
		skuList.add("se.buy.ntrium.2500");
		skuList.add("se.buy.ntrium.6500");
		skuList.add("se.buy.ntrium.14000");
		skuList.add("coupon.2");
		skuList.add("coupon.3");
		skuList.add("coupon.4");
		skuList.add("coupon.5");
		Bundle querySkus = new Bundle();
		querySkus.putStringArrayList("ITEM_ID_LIST", skuList);

		Bundle skuDetails = null;

		try {
			// Billing API version 3 is asked for "inapp" items. Any exception is printed,
			// skuDetails stays null and the cached responseList keeps its earlier value.
			skuDetails = sService.getSkuDetails(3, SISActivity.getPackageName(), "inapp", querySkus);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (skuDetails != null) {
			skuDetails.containsKey("DETAILS_LIST");
			// Cached for GetIAPItemSize / GetIAPItem
			responseList = skuDetails.getStringArrayList("DETAILS_LIST");
			if(responseList != null)	{
				for (String thisResponse : responseList) {

				}
			}
		}

	}

	static ArrayList<String> responseList = null;
	/**
	 * Reports 0 until a query has stored a list.
	 */
	public static int GetIAPItemSize()	{
		if(responseList != null) {
			return	responseList.size();
		}
		else {
			return 0;
		}



	}
	public static String GetIAPItem(int nSlot)	{
		Log.d("Second Earth", "start sku details:  " );
		// Walks the list counting to nSlot. For example, slot 2 returns the third entry. A
		// negative or too-large slot, or an empty entry, gives "".
		int	i = 0;
		String	strReturn = "";
		if(responseList != null) {
			for (String thisResponse : responseList) {
				if(i == nSlot) {
					if (!thisResponse.isEmpty()) {
						Log.d("Second Earth", "Got sku details: " + thisResponse);
						strReturn = thisResponse;
					}
					break;
				}
				else {
					i++;
				}

			}
		}

		return	strReturn;
	}

	public static void showAchievements()	{
		SecondEarth.showAchievements();
	}

	public static void trackIAP(String strTransactionID, String strSKU, String PakageName,
								String CurrencyName, long nPrice)

	{
		// Create the Transaction
		Transaction myTrans = new Transaction.Builder(strTransactionID,	// (String) Unique ID for this transaction
				nPrice						// (long) Order total (in micros)
				).setAffiliation("In-App Store")// Affiliation
				.setTotalTaxInMicros(0)			// (long) Total tax (in micros)
				.setShippingCostInMicros(0) 	// (long) Shipping cost (in micros)
				.setCurrencyCode(CurrencyName)	// (String) ISO 4217 Currency code
				.build();

		// Create the item
		Transaction.Item myItem =
				new Transaction.Item.Builder(
						strSKU,		// (String) Product SKU
						PakageName,		// (String) Product Name
						nPrice,		// (long) Product Price (in micros)
						1	// (long) Product Quantity
				).setProductCategory("Buy Ntrium")	// (String) Item category
						.build();

		// Add the item to the transaction
		myTrans.addItem(myItem);
		// Send the transaction
		EasyTracker.getTracker().sendTransaction(myTrans);
		// Prices are in micros. For example, 1,990,000 becomes 1.99 for Track.payment, while the
		// Analytics transaction above receives the raw micros.
		float fPrice	= nPrice / 1000000f;
		Track.payment(PakageName, fPrice, CurrencyName, 1);

	}

	static private NotificationManager mNM;
	private final static String NOTIFICATION_SERVICE = null;
	static	private Notification	mNoti;
	public static void pushMessage(String title, String msg, int timevalue, final String uniq)	{

		mNM = (NotificationManager)SISActivity.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent alarmIntent = new Intent(SISActivity, TimeAlarm.class);
		alarmIntent.putExtra("Title", title);
		alarmIntent.putExtra("Msg", msg);
		// PendingIntent matching compares the intent type but not extras. Each uniq therefore
		// names its own alarm, and a repeat with the same uniq replaces the earlier alarm while
		// FLAG_UPDATE_CURRENT refreshes its title and message.
		alarmIntent.setType(uniq);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(SISActivity, 0, alarmIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		AlarmManager am = (AlarmManager)SISActivity.getSystemService(Context.ALARM_SERVICE);
		// timevalue is in seconds.
		am.set(AlarmManager.RTC_WAKEUP,
				System.currentTimeMillis() + timevalue * 1000L, pendingIntent);

	}
	public static void popMessage(String uniq)	{
		Intent alarmIntent = new Intent(SISActivity, TimeAlarm.class);
		// The same target class and type rebuild an equal PendingIntent, so cancel removes the
		// alarm pushMessage set for this uniq without needing the extras.
		alarmIntent.setType(uniq);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(SISActivity, 0, alarmIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager)SISActivity.getSystemService(Context.ALARM_SERVICE);
		am.cancel(pendingIntent);

	}


	public static String getGCMRegisterID()	{
		return SISActivity.GetGCMRegisterID();
	}



	public static int getMNC()	{
		TelephonyManager tel = (TelephonyManager)SISActivity.getSystemService(Context.TELEPHONY_SERVICE);
		String networkOperator = tel.getNetworkOperator();
		if(networkOperator != null && networkOperator.isEmpty() == false) {
			// The whole operator string, MCC followed by MNC, is parsed. For example, "45005"
			// yields 45005.
			return	Integer.parseInt(networkOperator);
		}
		else	{
			return	0;
		}

	}

	public static int getMCC()	{
		TelephonyManager tel = (TelephonyManager)SISActivity.getSystemService(Context.TELEPHONY_SERVICE);
		String networkOperator = tel.getNetworkOperator();
		if(networkOperator != null && networkOperator.isEmpty() == false) {
			// The first three digits are the MCC, so "45005" yields 450. An empty or null operator
			// gives 0.
			String strMCC = networkOperator.substring(0, 3);
			return	Integer.parseInt(strMCC);
		}
		else	{
			return	0;
		}
	}



	public static void RateMyApp()	{
		SISActivity.rateMyApp();
	}
	public static void RateMyAppCustum(String pTitle, String pMessage, String pOKMsg, String pCancelMsg)	{
		SISActivity.rateMyAppCustom(pTitle, pMessage, pOKMsg, pCancelMsg);
	}

	public static String getUserAccountName() {
		AccountManager manager = AccountManager.get(SISActivity.getBaseContext());
		Account[] accounts = manager.getAccounts();
		String name = null;
		// Returns the name of the first Google account found, or null when there is none.
		for (Account account : accounts) {
			if (account.type.equals("com.google")) {
				name = account.name;
				break;
			}
		}
		return name;
	}
	public static String getGameVersion() {
		PackageInfo pInfo = null;
		// Returns "" when the package lookup fails.
		String version = "";
		try {
			pInfo = SISActivity.getBaseContext().getPackageManager().getPackageInfo(SISActivity.getBaseContext().getPackageName(), 0);
			version = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return version;
	}

	public static native void nativeSignInSucceeded();
	private static native boolean nativeVerifyDeveloperPayload();
}
