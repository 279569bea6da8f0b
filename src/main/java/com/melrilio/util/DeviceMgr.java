/*
 * Keeps process-wide device and push-registration state in static fields and forwards push calls
 * to a single PushMgr. Initialize must run before the push calls: it gives the sender id and
 * activity to both this class and PushMgr, then starts PushMgr. The class also derives device
 * facts: a unique id through UniqueId, a hashed id from the first Google account, and the free
 * space on the data partition.
 */
package com.melrilio.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.cocos2dx.lib.Cocos2dxHelper;

public class DeviceMgr
{
	private static final String TAG = "Second Earth";
	private static final String UD_KEY_ACCOUTID = "AccountId";

	private static Activity activity = null; 
	
	private static String senderId = ""; 
	private static String uniqueId = ""; 
	private static String gameServerPath = ""; 

	private static PushMgr pushMgr = new PushMgr();
	
	public static void Initialize(String senderId, Activity activity)
	{
		setSenderId(senderId);
		setActivity(activity);
		pushMgr.Initialize();
	}

	public static void Finalization()
	{
		pushMgr.Finalization();
	}

	// Getter & Setter
	public static String getSenderId() {
		return senderId;
	}

	public static void setSenderId(String senderId) {
		DeviceMgr.senderId = senderId;
		// pushMgr의 setSenderId 도 같이 호출
		pushMgr.setSenderId(senderId);
	}

	public static String getGameServerPath() {
		return gameServerPath;
	}
	
	public static void setGameServerPath(String gameServerPath) {
		DeviceMgr.gameServerPath = gameServerPath;
	}
	
	public static void setUniqueId(Activity activity)
	{
		DeviceMgr.uniqueId = UniqueId.Get(activity);
	}
	
	public static Activity getActivity() {
		return activity;
	}

	public static void setActivity(Activity activity) {
		DeviceMgr.activity = activity;
		// pushMgr의 setActivity 도 같이 호출
		pushMgr.setActivity(activity);
	}
	
	public static void setUniqueId(String id)
	{
		DeviceMgr.uniqueId = id;
	}
	
	// 단말의 유니크 아이디 가져오기
	public static String getUniqueId()
	{
		Log.i(TAG, "Call getUniqueId");
		
		// A fresh id is read on every call, overwriting any value given to either setUniqueId
		// overload. The activity must already be set.
		DeviceMgr.uniqueId = UniqueId.Get(activity);

		Log.i(TAG, "getUniqueId: " + DeviceMgr.uniqueId);
		return DeviceMgr.uniqueId;
	}

	// GCM 등록 아이디 가져오기
	public static String getGCMId()
	{
		Log.i(TAG, "Call getGCMId");

		//Note : 디바이스에 저장된 계정 아이디를 전달. 없으면 빈 문자열을 전달. 
		String accountId = Cocos2dxHelper.getStringForKey(UD_KEY_ACCOUTID, "");
		String rvalue = pushMgr.GetRegId(accountId);

		Log.i(TAG, "getGCMId: " + rvalue);
		return rvalue;
	}
	
	public static String getNewGCMId()
	{
		Log.i(TAG, "Call getNewGCMId");

		Log.i(TAG, "getNewGCMId: " + pushMgr.getNewRegId());
		return pushMgr.getNewRegId();
	}
	
	public static String getOldGCMId()
	{
		Log.i(TAG, "Call getOldGCMId");

		Log.i(TAG, "getOldRegId: " + pushMgr.getOldRegId());
		return pushMgr.getOldRegId();
	}
	
	// 구글 계정 주소를 sha1 한 값을 리턴
	public static String getUserAccountID()
	{
		Log.i(TAG, "Call getUserAccountID");

		//getUserEmailaddres
		String accountName = getUserEmailAddress();
		// With no Google account the result is "" instead of a hash.
		if(accountName.length() == 0)
		{
			Log.i(TAG, "getUserAccountID: ");
			return "";
		}

		MessageDigest md = null;
		
		try
		{
			md = MessageDigest.getInstance("SHA1");
		}
		catch(NoSuchAlgorithmException e) 
		{
			e.printStackTrace();
			return "";
		}
		
		md.update(accountName.getBytes());
		byte[] sha1hash = md.digest();

		String result = "";
		// Each of the 20 digest bytes becomes two hex digits, so the id is 40 characters long. The
		// & 0xff turns the signed byte into 0..255, and values up to 0x0F get a leading zero. For
		// example, byte 0x0A gives "0a", which becomes "0A" after upper-casing.
		for(int i = 0; i < sha1hash.length; i++)
		{
			int val = sha1hash[i] & 0xff;
			if(val <= 0x0F)
				result += "0";
			result += Integer.toHexString(val);
		}
		result = result.toUpperCase();
		
		Log.i(TAG, "getUserAccountID: " + result);
		return result;
	}
	
	// 유저 계정 주소 가져오기 (Email)
	public static String getUserEmailAddress()
	{
		String accountName = "";
		AccountManager manager = AccountManager.get(activity.getBaseContext());
		Account[] accounts = manager.getAccounts();
		int accountSize = accounts.length;
		for(int i = 0; i < accountSize; i++)
		{
			Account account = accounts[i];
			// Takes the name of the first account of type "com.google", in the order
			// AccountManager returns them. Without one the result is "".
			if(account.type.equals("com.google"))
			{
				accountName = account.name;
				break;
			}
		}
		return accountName;
	}
	
	// 디스크 여유공간 구하기
	public static long getCurrentDiskFreeSpace() {
	    File path = Environment.getDataDirectory();
	    StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();

		// Both counts are longs, so the product is computed in long, for example 4096 × 250000 =
		// 1,024,000,000 bytes.
		long bytesAvailable = blockSize * availableBlocks;
		
		return bytesAvailable;
	}
}
