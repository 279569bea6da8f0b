/*
 * Stand-in for Partytrack's install-referrer receiver (ad tracking, not served): it logs the
 * referrer of each broadcast that it is handed.
 */
package it.partytrack.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ReferrerReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("Partytrack", "broadcast " + intent.getAction() + ", referrer " + intent.getStringExtra("referrer"));
	}
}
