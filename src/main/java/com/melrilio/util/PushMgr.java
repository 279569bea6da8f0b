/*
 * Gets a push registration id for the device and caches it in Cocos2dx key-value storage, together
 * with the app version code it was saved under. GetRegId first checks Google Play Services, then
 * reuses the cached id if its stored version code matches the running one. Otherwise it puts a
 * request on the input queue of a background GCMThread and blocks on that thread's output queue
 * for the new id. The new id is then cached and also kept as newRegId. An id cached under another
 * version is kept as oldRegId when an account id is given. Initialize must run before GetRegId or
 * Finalization, and setActivity and setSenderId must be called before GetRegId, or it returns "".
 */
package com.melrilio.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.cocos2dx.lib.Cocos2dxHelper;

public class PushMgr
{

	private GCMThread _gcmThread = null;

	public void Initialize()
	{
		// The worker is a daemon thread, so it does not keep the process alive. It must be started
		// here before any request is queued.
		_gcmThread = new GCMThread();
		_gcmThread.setDaemon(true);
		_gcmThread.start();
	}

	public void Finalization()
	{
		GCMThreadData data;
		try
		{
			// Queues an item with a null context and then waits in join until the worker thread
			// has ended. An interrupt while waiting is only printed.
			data = new GCMThreadData();
			data.setContext(null);
			_gcmThread.get_inputQueue().put(data);
			_gcmThread.join();
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
	}

	public String GetRegId(String accountId)
	{
		// These guards return "" without reading or changing the regId field.
		if (activity == null)
		{
			return "";
		}
		if (senderId.length() < 1)
		{
			return "";
		}

		try
		{
			context = activity.getApplicationContext();
			// The storage key for the cached version code is replaced by the app's version name.
			// Saving and reading in this class both go through the key for the running version
			// name.
			PROPERTY_APP_VERSION = getAppVersionName(context);

			// When Play Services is unavailable, checkPlayServices may show a dialog or finish the
			// activity, and regId keeps whatever value it held before.
			if (checkPlayServices())
			{
				gcm = GoogleCloudMessaging.getInstance(activity);
				regId = getRegistrationId(context, accountId);

				// Empty means either that no id is stored or that the stored one belongs to a
				// different version code.
				if (regId.isEmpty())
				{
					GCMThreadData data = new GCMThreadData();
					data.setContext(context);
					data.setSenderId(senderId);
					data.setGcm(gcm);

					try
					{
						// The request goes in before the take below. take blocks the calling
						// thread until the worker puts an answer on the output queue.
						_gcmThread.get_inputQueue().put(data);
					}
					catch (InterruptedException e)
					{
						Log.e(TAG, "Device Registered, Error: " + e.getMessage());
					}

					try
					{
						regId = _gcmThread.get_outputQueue().take();
						Log.i(TAG, "Device registered, registration ID=" + regId);
						setRegistrationIdToBackend(regId);

						// The id is stored only after take returns. An interrupt skips both the
						// backend record and the cache.
						setRegistrationId(context, regId);
					}
					catch (InterruptedException e)
					{
						Log.e(TAG, "Device Registered, Error: " + e.getMessage());
					}
				}
			}
			else
			{
				Log.i(TAG, "No valid Google Play Services APK found.");
			}
		}
		catch (RuntimeException e)
		{

		}
		// Any RuntimeException above, including one from getAppVersionCode, is swallowed, and the
		// current regId field is returned.
		return regId;
	}

	private boolean checkPlayServices()
	{
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
		if (resultCode != ConnectionResult.SUCCESS)
		{
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode))
			{
				GooglePlayServicesUtil.getErrorDialog(resultCode, activity, PLAY_SERVICES_RESOLUTION_REQUEST).show();
			}
			else
			{
				Log.i(TAG, "This device is not supported.");
				// When the error cannot be resolved by the user, the hosting activity is finished.
				activity.finish();
			}
			return false;
		}
		return true;
	}

	private void setRegistrationId(Context context, String regId)
	{
		final int appVersion = getAppVersionCode(context);
		Log.i(TAG, "Saving regId on app version " + appVersion);
		Cocos2dxHelper.setStringForKey(PROPERTY_REG_ID, regId);
		Cocos2dxHelper.setIntegerForKey(PROPERTY_APP_VERSION, appVersion);
	}

	private String getRegistrationId(Context context, String accountId)
	{
		// A missing id and a missing version are handled differently. The first returns "" at
		// once. The MIN_VALUE default makes the second count as a version change.
		String registrationId = Cocos2dxHelper.getStringForKey(PROPERTY_REG_ID, "");
		if (registrationId.isEmpty())
		{
			Log.i(TAG, "Registration not found.");
			return "";
		}

		int registeredVersion = Cocos2dxHelper.getIntegerForKey(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
		int currentVersion = getAppVersionCode(context);
		if (registeredVersion != currentVersion)
		{
			Log.i(TAG, "App version changed.");
			// The stale id is recorded as oldRegId only when an account id is non-empty. Either
			// way "" is returned, so GetRegId registers again.
			if (accountId.length() > 0)
			{
				setRemoveRegistrationIdToBackend(registrationId);
			}
			return "";
		}
		return registrationId;
	}

	public static int getAppVersionCode(Context context)
	{
		try
		{
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// Wrapping the checked exception in a RuntimeException lets it reach the catch in
			// GetRegId.
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	public static String getAppVersionName(Context context)
	{
		try
		{
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	private void setRegistrationIdToBackend(String newRegId)
	{
		// Only stores the id in a field. Callers read it back through getNewRegId.
		this.newRegId = newRegId;
	}

	private void setRemoveRegistrationIdToBackend(String oldRegId)
	{
		this.oldRegId = oldRegId;
	}

	public final String PROPERTY_REG_ID = "registration_id";
	private String PROPERTY_APP_VERSION = "appVersion";
	private int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	private String newRegId = "";
	private String oldRegId = "";
	private String regId = "";
	private String senderId = "";

	public String getSenderId()
	{
		return senderId;
	}

	public void setSenderId(String senderId)
	{
		this.senderId = senderId;
	}

	private Activity activity = null;

	public Activity getActivity()
	{
		return activity;
	}

	public void setActivity(Activity activity)
	{
		this.activity = activity;
	}

	public PushMgr()
	{
	}

	static final String TAG = "Second Earth";
	private Context context = null;
	private GoogleCloudMessaging gcm = null;

	public String getNewRegId()
	{
		return newRegId;
	}

	public void setNewRegId(String newRegId)
	{
		this.newRegId = newRegId;
	}

	public String getOldRegId()
	{
		return oldRegId;
	}

	public void setOldRegId(String oldRegId)
	{
		this.oldRegId = oldRegId;
	}

	public synchronized String getRegId()
	{
		return regId;
	}

	public synchronized void setRegId(String regId)
	{
		this.regId = regId;
	}
}
