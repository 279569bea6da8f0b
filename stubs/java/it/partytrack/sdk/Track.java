/*
 * Stand-in for Partytrack's ad-tracking SDK (not served): each payment is logged under the tag
 * "Partytrack" instead of being sent.
 */
package it.partytrack.sdk;

import android.util.Log;

public class Track {

	public static void payment(String itemName, float itemPrice, String currency, int itemNum) {
		Log.i("Partytrack", "payment: " + itemName + ", " + itemPrice + ", " + currency + ", " + itemNum);
	}
}
