/*
 * Parses one purchase's JSON string, keeping its productId as the SKU and its purchaseToken as the
 * token used to consume it, and stores the item type, signature and original string as given. A
 * string that isn't a JSON object, or that lacks either field, makes the constructor throw
 * JSONException.
 */
package com.android.iaputil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One in-app purchase, read from the purchase JSON that the billing service signed.
 */
public class Purchase {

	private final String mItemType;
	private final String mSku;
	private final String mToken;
	private final String mOriginalJson;
	private final String mSignature;

	public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		mItemType = itemType;
		mSku = o.getString("productId");
		mToken = o.getString("purchaseToken");
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
	}

	public String getItemType() { return mItemType; }
	public String getSku() { return mSku; }
	public String getToken() { return mToken; }
	public String getOriginalJson() { return mOriginalJson; }
	public String getSignature() { return mSignature; }
}
