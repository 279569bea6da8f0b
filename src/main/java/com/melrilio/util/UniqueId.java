/*
 * Builds a device id once and then reuses it from Cocos2dx storage. The first call joins the IMEI,
 * Android ID, WLAN MAC and Bluetooth MAC. It hashes them with SHA-1, turns the digest into 40
 * upper-case hex characters and stores the result. Later calls return the stored string.
 */
package com.melrilio.util;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.cocos2dx.lib.Cocos2dxHelper;

public class UniqueId
{
	private final static String	UD_KEY_UNIQUEID	= "UniqueId";

	public static String Get(Activity activity)
	{
	    Context context = activity.getApplicationContext();
		String uniqueID = Cocos2dxHelper.getStringForKey(UD_KEY_UNIQUEID, "");
		
		// A stored non-empty value is returned at once, so the hardware values are read only while
		// nothing is stored.
		if (uniqueID.compareTo("") == 0)
		{
			// IMEI 획득
			String imei = "";
			TelephonyManager TelephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// getDeviceId can return null. String.valueOf below turns that into the text "null",
			// and StringBuilder.append does the same for the other null parts.
			if (TelephonyMgr != null)imei = TelephonyMgr.getDeviceId();

			// Android ID 획득
			String androidID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

			// WLAN MAC 획득
			String wlanMAC = "";
			// Failures to read either MAC address are swallowed, and that part stays "".
			try
			{
				WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				if (wm != null)
				{
				    wlanMAC = wm.getConnectionInfo().getMacAddress();
				}
			}
			catch (RuntimeException ex)
			{
				
			}
			
			// Bluetooth MAC 획독
			String btMAC = "";
			try
			{
				BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
				if (bluetoothAdapter != null)
				{
					btMAC = bluetoothAdapter.getAddress();
				}
			}
			catch(RuntimeException ex)
			{
				
			}

			// 이들을 모두 합성한 후 변환하여 해쉬한다.
			String longID = new StringBuilder(String.valueOf(imei)).append(androidID).append(wlanMAC).append(btMAC).toString();

			MessageDigest m;
			try
			{
				m = MessageDigest.getInstance("SHA1");
			}
			catch (NoSuchAlgorithmException e)
			{
				e.printStackTrace();
				// uniqueID is still "" here, so the caller gets "" and nothing is stored.
				return uniqueID;
			}
			m.update(longID.getBytes(), 0, longID.length());

			final byte[] sha1hash = m.digest();
			uniqueID = "";
	        for (int i = 0; i < sha1hash.length; i++)
	        {
	            // Each byte is masked to 0–255 and padded to two digits. For example, 0x0A becomes
	            // "0a" and then "0A". The 20 SHA-1 bytes therefore always give 40 characters.
	            int b = (0xFF & sha1hash[i]);
	            if (b <= 0xF)
	            {
	                uniqueID += "0";
	            }
	            uniqueID += Integer.toHexString(b);
	        }
	        uniqueID = uniqueID.toUpperCase();

			// 그리고 저장한다.
			Cocos2dxHelper.setStringForKey(UD_KEY_UNIQUEID, uniqueID);

			return uniqueID;
		}
		else
		{
			return uniqueID;
		}
	}
}
