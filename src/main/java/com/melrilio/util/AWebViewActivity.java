/*
 * Shows a web page full-screen in its own portrait activity, started with the extras that
 * AWebViewLauncher.execute puts in its intent. The page is opened with a POST whose body comes
 * from AWebViewLauncher.buildPostData. The activity finishes itself as soon as the page tries to
 * navigate to the exit URL.
 */
package com.melrilio.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.apache.http.util.EncodingUtils;

public class AWebViewActivity extends Activity
{
	/**
	 * The launcher writes these extra keys and onCreate reads them, so both sides must use these
	 * same constants.
	 */
	public static final String msEntranceUrlKeyName	= "EntranceUrl";
	public static final String msExitUrlKeyName		= "ExitUrl";
	public static final String msPostDataKeysKeyName	= "PostDataKeys";
	public static final String msPostDataValuesKeyName = "PostDataValues";	
	
	private WebView mWebView = null;
	
	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT); //portrait only (sensor may flip it)
	
		mWebView = new WebView(this);
		mWebView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		this.setContentView(mWebView);
		
		Intent intent = getIntent();
		final String entranceUrl = intent.getStringExtra(msEntranceUrlKeyName);
		final String exitUrl = intent.getStringExtra(msExitUrlKeyName);
		final String[] postDataKeysToFill = intent.getStringArrayExtra(msPostDataKeysKeyName);
		final String[] postDataValuesToFill = intent.getStringArrayExtra(msPostDataValuesKeyName);
		String postData = AWebViewLauncher.buildPostData(postDataKeysToFill, postDataValuesToFill);
		
		// Caching is off, so every open fetches the entrance page again.
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebChromeClient(new WebChromeClient());
		mWebView.setWebViewClient(new WebViewClient()
		{
			@Override public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				boolean bResult = false;
					
				if ((exitUrl.length() > 0) && url.equalsIgnoreCase(exitUrl))
				{
					Context viewContext = view.getContext();
					Activity parentActivity = (Activity)viewContext;
					parentActivity.finish();
					bResult = true;
				}
				return bResult;
			}
		});
		
		// The post body is the key=value string built above, sent as its UTF-8 bytes.
		mWebView.postUrl(entranceUrl, EncodingUtils.getBytes(postData, "UTF-8"));	
	}
	
	@Override public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (mWebView != null)
		{
			switch (keyCode)
			{
			case KeyEvent.KEYCODE_BACK:
				// Back first steps through the page history. With no history left it falls through
				// to the default handling, which leaves the activity.
				if (mWebView.canGoBack())
				{
					mWebView.goBack();
					return true;
				}
				break;
			default: break;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
}
