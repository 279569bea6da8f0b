/*
 * Hosts the native game and, in onCreate, wires its Java bridges to this activity, starts billing
 * setup and creates a games client whose connection tells the native side that sign-in succeeded.
 * Activity results go first to the billing helper. Anything it doesn't claim goes to the Facebook
 * session and then to EziSocialManager. Purchase and consume outcomes are queued on the GL
 * surface, so the native callbacks run on the GL thread. The static fields let the static
 * achievement calls reach the activity and the games client.
 */
package com.melrilio.se;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.android.iaputil.Base64;
import com.android.iaputil.IabHelper;
import com.android.iaputil.IabResult;
import com.android.iaputil.Purchase;
import com.dormeza.social.EziSocialManager;
import com.facebook.Session;
import com.google.android.gms.games.GamesClient;
import com.melrilio.util.AWebViewLauncher;
import com.melrilio.util.DeviceMgr;
import com.melrilio.util.sisIAPHelper;

import org.cocos2dx.lib.Cocos2dxActivity;

import java.nio.charset.Charset;

/**
 * The game's activity. It joins the Java bridges that the native game calls (sisIAPHelper,
 * AWebViewLauncher, DeviceMgr, EziSocialManager), sets up billing and game services, and routes
 * activity results to billing, the Facebook session and the social tasks.
 */
public class SecondEarth extends Cocos2dxActivity {

	static final String TAG = "Second Earth";
	/**
	 * Billing doesn't claim results for this request code, so they pass on to the session and
	 * EziSocialManager, which acts only on codes 100 and 101.
	 */
	static final int RC_ACHIEVEMENTS = 5001;

	private static SecondEarth sActivity = null;
	private static GamesClient sGamesClient = null;

	public IabHelper mHelper = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sActivity = this;

		sisIAPHelper.SetActivity(this);
		AWebViewLauncher.setParentActivity(this);
		DeviceMgr.Initialize(getString(R.string.gcm_sender_id), this);
		EziSocialManager.init(this, mGLSurfaceView);

		mHelper = new IabHelper(this);
		// The setup result is only logged. If setup failed, a later launchPurchaseFlow throws
		// IllegalStateException.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				Log.i(TAG, "In-app billing set-up: " + result);
			}
		});

		sGamesClient = new GamesClient(this, new GamesClient.ConnectionCallbacks() {
			public void onConnected(Bundle connectionHint) {
				sisIAPHelper.nativeSignInSucceeded();
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		// onStart runs each time the activity comes to the front, so connect is skipped when the
		// client is already connected.
		if (!sGamesClient.isConnected()) {
			sGamesClient.connect();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mHelper.dispose();
		DeviceMgr.Finalization();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Billing claims only the result of its own running purchase, and a claimed result is not
		// passed to Facebook or the social tasks.
		if (mHelper.handleActivityResult(requestCode, resultCode, data)) {
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);
		Session session = Session.getActiveSession();
		if (session != null) {
			session.onActivityResult(this, requestCode, resultCode, data);
		}
		// EziSocialManager runs after the session has taken the result, since it checks the
		// session's granted permissions to rerun a friends search.
		EziSocialManager.onActivityResult(requestCode, resultCode, data);
	}

	// Purchase and consume outcomes go to the native game on the GL thread. A purchase is handed on
	// as its item type, its JSON in web-safe Base64 and its signature, the form that
	// sisIAPHelper.ConsumeItem takes back.
	public IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(final IabResult result, final Purchase purchase) {
			Log.i(TAG, "Purchase finished: " + result);
			mGLSurfaceView.queueEvent(new Runnable() {
				public void run() {
					if (result.isFailure()) {
						// On failure the purchase is null, so empty strings are passed for its
						// fields.
						nativePurchaseFinished(result.getResponse(), "", "", "", "");
					} else {
						// The JSON's UTF-8 bytes are encoded with padding. For example, the four
						// bytes of "abcd" become "YWJjZA==".
						String purchaseData = Base64.encodeWebSafe(purchase.getOriginalJson().getBytes(Charset.forName("UTF-8")), true);
						nativePurchaseFinished(result.getResponse(), purchase.getSku(), purchase.getItemType(), purchaseData, purchase.getSignature());
					}
				}
			});
		}
	};

	public IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(final Purchase purchase, final IabResult result) {
			Log.i(TAG, "Consume finished: " + result);
			mGLSurfaceView.queueEvent(new Runnable() {
				public void run() {
					nativeConsumeFinished(result.getResponse(), purchase.getSku());
				}
			});
		}
	};

	public String getBundleID() {
		return getPackageName();
	}

	public String GetGCMRegisterID() {
		return DeviceMgr.getGCMId();
	}

	public void rateMyApp() {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
	}

	public void rateMyAppCustom(final String title, final String message, final String ok, final String cancel) {
		// The dialog is built on the UI thread, so this method can be called from the GL thread.
		runOnUiThread(new Runnable() {
			public void run() {
				new AlertDialog.Builder(SecondEarth.this).setTitle(title).setMessage(message)
						.setPositiveButton(ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								rateMyApp();
							}
						})
						.setNegativeButton(cancel, null)
						.show();
			}
		});
	}

	public static void gameServicesUpdateAchievement(String name, int value) {
		// Achievement updates are dropped while the games client is not connected.
		if (sGamesClient != null && sGamesClient.isConnected()) {
			sGamesClient.setAchievementSteps(name, value);
		}
	}

	public static void showAchievements() {
		if (sGamesClient != null && sGamesClient.isConnected()) {
			sActivity.startActivityForResult(sGamesClient.getAchievementsIntent(), RC_ACHIEVEMENTS);
		}
	}

	private static native void nativePurchaseFinished(int response, String sku, String itemType, String purchaseData, String signature);

	private static native void nativeConsumeFinished(int response, String sku);
}
