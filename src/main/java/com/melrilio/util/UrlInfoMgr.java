/*
 * Fetches a version-info JSON document from a CDN host picked by build type, then returns one URL
 * field from it picked by game type. Get maps "Develop" and "QA" to the QA domain and "Live" to
 * the live domain. GetUrlObj sends a blocking HTTPS GET whose path ends in the version string and
 * parses the body as JSON. An unmatched game type, or a null result from GetUrlObj, makes Get
 * return "".
 */
package com.melrilio.util;

import android.net.Uri;
import android.util.Log;

import com.se.model.UrlInfo;
import com.se.model.VersionInfo;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class UrlInfoMgr {
	static final String TAG = 	"Second Earth";

	public static final String QA_Domain = "qa.cdn.example";
	public static final String Live_Domain = "live.cdn.example";

	

	public static UrlInfo QA_Game = new UrlInfo();
	public static UrlInfo Live_Game = new UrlInfo();
	public static UrlInfo Develop_Game = new UrlInfo();

	protected static HttpClient client=new DefaultHttpClient();


	/**
	 * Returns null on any network, parse or JSON error. A new client is made on every call and shut
	 * down once the response is read; the static client is not used.
	 */
	public static JSONObject GetUrlObj(String Domain, String version){
		JSONObject Obj = null;
		try {

			Uri.Builder builder = new Uri.Builder();
			
			// The path is the fixed prefix followed by the caller's version string, so the version
			// must already be in the form the server expects.
			builder.scheme("https")
			.authority(Domain)
			.path("/VA/VersionInfo/V000J/"+version);

			HttpGet httpGet = new HttpGet(builder.toString());


			HttpClient httpclient = new DefaultHttpClient();
		    HttpResponse response = httpclient.execute(httpGet);
		    HttpEntity entity = response.getEntity();
		    String info = EntityUtils.toString(entity);
		    // The connection manager is shut down only after EntityUtils has read the whole body
		    // into a string. An exception thrown before this line skips the shutdown.
		    httpclient.getConnectionManager().shutdown();
		    Log.i(TAG, info);

		    // A body that is not a JSON object throws JSONException, which is logged, and null is
		    // returned.
		    Obj = new JSONObject(info);
			

		} catch (ClientProtocolException e) {
			Log.e(TAG, String.valueOf(e.getMessage()));
		} catch (IOException e) {
			Log.e(TAG, String.valueOf(e.getMessage()));
		} catch (ParseException e) {
			Log.e(TAG, e.getMessage());
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
		}
		return Obj;

	}
	
	public static String Get(String version, String versionType, String gameType){
		
		String domain = "";
		// The names are matched exactly and case-sensitively. Any other versionType leaves domain
		// as "", and that empty host is passed on to GetUrlObj.
		if(versionType.compareTo("Develop") == 0 )
			domain = QA_Domain;
		else if(versionType.compareTo("QA") == 0 )
			domain = QA_Domain;
		else if(versionType.compareTo("Live") == 0 )
			domain = Live_Domain;
		
		JSONObject jObj = GetUrlObj(domain, version);
		if(jObj != null){
			VersionInfo instance = new VersionInfo(jObj);
			// Only "berry", "qa" and "aws" select a field. Any other gameType falls through to the
			// "" at the end.
			if(gameType.compareTo("berry")==0)
				return instance.berry;
			else if(gameType.compareTo("qa")==0)
				return instance.qa;
			else if(gameType.compareTo("aws")==0)
				return instance.aws;
		}
		return "";
	}

}
