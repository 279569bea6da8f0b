/*
 * Stand-in for the Play Store's in-app billing service (API version 3), a billing service that is
 * not rebuilt. SKU details come from stubs/data/billing-catalogue.json. A purchase that the buy
 * intent starts stays unpaid unless a test calls markPaid; only a paid purchase can be consumed.
 */
package com.melrilio.standin;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayBillingStandIn extends IInAppBillingService.Stub {

	static final int RESULT_OK = 0, USER_CANCELED = 1, BILLING_UNAVAILABLE = 3, ITEM_UNAVAILABLE = 4, ITEM_NOT_OWNED = 8;

	private final Context mContext;
	private final JSONObject mCatalogue;
	private final Set<String> mPaidTokens = new HashSet<String>();
	private JSONObject mPending;
	private boolean mPendingPaid;

	public PlayBillingStandIn(Context context) throws Exception {
		mContext = context;
		File file = new File(StandInServer.DATA, "billing-catalogue.json");
		mCatalogue = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		// Only "inapp" counts as supported here, whereas the billing service also reports
		// subscriptions ("subs") as supported where available.
		return apiVersion >= 3 && type.equals("inapp") ? RESULT_OK : BILLING_UNAVAILABLE;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		try {
			for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
				JSONObject item = mCatalogue.optJSONObject(sku);
				if (item != null) {
					// Currency is always USD here; the billing service reports the buyer's own
					// currency.
					details.add(new JSONObject(item.toString()).put("productId", sku).put("type", type)
							.put("price_currency_code", "USD").toString());
				}
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		Bundle response = new Bundle();
		response.putInt("RESPONSE_CODE", RESULT_OK);
		response.putStringArrayList("DETAILS_LIST", details);
		return response;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle response = new Bundle();
		if (!mCatalogue.has(sku)) {
			response.putInt("RESPONSE_CODE", ITEM_UNAVAILABLE);
			return response;
		}
		try {
			mPending = new JSONObject().put("orderId", "GPA." + UUID.randomUUID()).put("packageName", packageName)
					.put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
					.put("developerPayload", developerPayload).put("purchaseToken", UUID.randomUUID().toString());
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		mPendingPaid = false;
		Intent buyScreen = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
		response.putInt("RESPONSE_CODE", RESULT_OK);
		response.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, buyScreen, PendingIntent.FLAG_IMMUTABLE));
		return response;
	}

	/** A test's own call: the buyer pays for the purchase that the last buy intent started. */
	public void markPaid() throws JSONException {
		mPendingPaid = true;
		mPaidTokens.add(mPending.getString("purchaseToken"));
	}

	/** What the buy screen hands back: the signed purchase once paid, else "user canceled". */
	public Intent buyScreenResult() throws Exception {
		Intent data = new Intent();
		if (!mPendingPaid) {
			return data.putExtra("RESPONSE_CODE", USER_CANCELED);
		}
		String purchaseData = mPending.toString();
		// The signature here is a bare SHA-256 digest made with no key, while the billing service
		// signs purchase data with RSA so that the app can check it against its public key.
		byte[] signature = MessageDigest.getInstance("SHA-256").digest(purchaseData.getBytes(StandardCharsets.UTF_8));
		return data.putExtra("RESPONSE_CODE", RESULT_OK).putExtra("INAPP_PURCHASE_DATA", purchaseData)
				.putExtra("INAPP_DATA_SIGNATURE", android.util.Base64.encodeToString(signature, android.util.Base64.NO_WRAP));
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return mPaidTokens.remove(purchaseToken) ? RESULT_OK : ITEM_NOT_OWNED;
	}
}
