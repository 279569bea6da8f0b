/*
 * Places web pages either in a separate activity or as overlay WebViews laid over the parent
 * activity at a given pixel rectangle, and tracks each overlay under an integer handle.
 * setParentActivity must be called first; while no parent is set, every public call except
 * restoreAllViews does nothing, and execute returns 0. Overlays are built and removed through
 * runOnUiThread. A shared static list of WebViewInst records lets closeAllViews detach overlays
 * while keeping their settings, so restoreAllViews can rebuild them under the same handles.
 */
package com.melrilio.util;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.util.ArrayList;

public class AWebViewLauncher
{
	public static void setParentActivity(Activity owner) { msParentActivity = owner; }
	
	/**
	 * With bNewActivity the arguments travel as intent extras and the result stays 0, and the
	 * geometry and fit arguments are unused. Otherwise a new handle is returned, and the overlay
	 * and its list entry may only appear after this method returns.
	 */
	public static int execute(boolean bNewActivity, final int left, final int top, final int width, final int height, final boolean fit,
							   final String entranceUrl, final String exitUrl,
							   final String[] postDataKeysToFill, final String[] postDataValuesToFill)
	{
		int hView = 0;
		
		if (msParentActivity != null)
		{
			if (bNewActivity)
			{
				Intent intent = new Intent(msParentActivity, AWebViewActivity.class);
				intent.putExtra(AWebViewActivity.msEntranceUrlKeyName, entranceUrl);
				intent.putExtra(AWebViewActivity.msExitUrlKeyName, exitUrl);
				intent.putExtra(AWebViewActivity.msPostDataKeysKeyName, postDataKeysToFill);
				intent.putExtra(AWebViewActivity.msPostDataValuesKeyName, postDataValuesToFill);
				msParentActivity.startActivity(intent);
			}
			else
			{
				String postData = buildPostData(postDataKeysToFill, postDataValuesToFill);	
				// Handles start at 2 because the counter starts at 1 and is pre-incremented, which
				// leaves 0 to mean no overlay.
				hView = nextViewHandle();
				createAndAddView(hView, left, top, width, height, fit, entranceUrl, exitUrl, postData);
			}
		}
		return hView;
	}
	
	public static void closeView(final int hView)
	{
		if (msParentActivity != null)
		{
			msParentActivity.runOnUiThread(new Runnable()
				{
					public void run()
					{
						// Only the first record with this handle is closed and dropped; an unknown
						// handle does nothing.
						for (int idx = 0; idx < msWebViewInstList.size(); ++idx)
						{
							WebViewInst inst = msWebViewInstList.get(idx);
							if (inst.mHandle == hView)
							{
								inst.closeView();
								msWebViewInstList.remove(idx);
								break;
							}
						}
					}});
		}
	}
	
	public static void closeAllViews(final boolean tobeRestoredLater)
	{
		if (msParentActivity != null)
		{
			msParentActivity.runOnUiThread(new Runnable()
				{
					public void run()
					{
						for (int idx = 0; idx < msWebViewInstList.size(); ++idx)
						{
							WebViewInst inst = msWebViewInstList.get(idx);
							inst.closeView();
						}
						
						// When the views are to be restored, the records stay in the list with
						// mView now null. restoreAllViews relies on that null to tell closed
						// entries from live ones.
						if (!tobeRestoredLater)
						{
							msWebViewInstList.clear();
						}
					}});
		}
	}
	
	public static void restoreAllViews()
	{
		// This works from a copy because createAndAddView adds its own new record to
		// msWebViewInstList. Live records go back at once, while rebuilt ones are appended later
		// on the UI thread, so the list order can change.
		ArrayList<WebViewInst> tmpWebViewInstList = new ArrayList<WebViewInst>(msWebViewInstList);
		msWebViewInstList.clear();
		for (int idx = 0; idx < tmpWebViewInstList.size(); ++idx)
		{
			WebViewInst inst = tmpWebViewInstList.get(idx);
			if (inst.mView != null)
			{
				msWebViewInstList.add(inst);
			}
			else
			{
				createAndAddView(inst.mHandle, inst.mLeft, inst.mTop, inst.mWidth, inst.mHeight, inst.mFit,
								 inst.mEntranceUrl, inst.mExitUrl, inst.mPostData);
			}
		}	
	}
	
	/**
	 * Pairs keys with values by index, as given, for example keys {"id","lv"} and values {"7","3"}
	 * give "id=7&lv=3". No keys give "". The values array needs at least as many entries as the
	 * keys array.
	 */
	public static String buildPostData(String[] postDataKeysToFill, String[] postDataValuesToFill)
	{
		String postData = "";
		for (int idx = 0; idx < postDataKeysToFill.length; ++idx)
		{
			if (idx > 0)
			{
				postData += "&";
			}
			postData += postDataKeysToFill[idx];
			postData += "=";
			postData += postDataValuesToFill[idx]; 
		}
		return postData;
	}
	
	private static void createAndAddView(final int hView, final int left, final int top, final int width, final int height, final boolean fit,
											final String entranceUrl, final String exitUrl, final String postData)
	{
		msParentActivity.runOnUiThread(new Runnable()
			{
				public void run()
				{
					WebView view = new WebView(msParentActivity)
					{
							@Override
							public boolean onKeyDown(int keyCode, KeyEvent event)
							{
								// The overlay always consumes Back: it goes back in history when
								// it can and otherwise does nothing.
								boolean bResult = false;
								
								switch (keyCode)
								{
								case KeyEvent.KEYCODE_BACK:
									if (canGoBack()) goBack();
									bResult = true;
									break;
								default:
									bResult = super.onKeyDown(keyCode, event);
									break;
								}
								
					            return bResult;
							}
					};
					view.setBackgroundColor(Color.TRANSPARENT);
					
					// Top-left gravity plus margins make left and top pixel offsets inside the
					// content frame.
					FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height, Gravity.LEFT | Gravity.TOP);
					params.leftMargin = left;
					params.topMargin = top;
					msParentActivity.addContentView(view, params);

					view.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
					view.getSettings().setJavaScriptEnabled(true);
					view.setWebChromeClient(new WebChromeClient());
					view.setWebViewClient(new WebViewClient()
						{
							@Override
							public void onPageStarted(WebView view, String url, Bitmap favicon) {
								// In fit mode the page stays hidden until it has been rescaled.
								if (fit) {
									view.setVisibility(View.INVISIBLE);
								}
							}
							
							@Override
							public void onPageFinished(WebView view, String url)
							{
								if (fit) {
									// Zooms the body by width / page_width, where page_width must
									// be a global defined by the loaded page. For example, width
									// 480 and page_width 640 give a zoom of 0.75. The view is
									// shown again 500 ms later.
									view.loadUrl("javascript:var scale = " + width + " / page_width; document.body.style.zoom = scale;");
									Handler handler = new Handler();
									handler.postDelayed(new WebViewMakeVisibleRunnable(view), 500);
								}
							}
						});
					
					// The activity path posts the data, but overlays send it as a GET query string
					// appended to the entrance URL.
					if (postData.length() > 0)
					{
						view.loadUrl(entranceUrl + "?" + postData);
					}
					else
					{
						view.loadUrl(entranceUrl);
					}
					
					WebViewInst inst = new WebViewInst(view, hView, left, top, width, height, fit, entranceUrl, exitUrl, postData); 
					msWebViewInstList.add(inst);
				}});
	}
	
	private static int nextViewHandle() { return ++msNextViewHandle; }
	
	static Activity msParentActivity;
	static ArrayList<WebViewInst> msWebViewInstList = new ArrayList<WebViewInst>();
	private static int msNextViewHandle = 1;
	
	static class WebViewInst
	{
		private WebView mView;
		
		private int mHandle;
		private int mLeft, mTop, mWidth, mHeight;
		private boolean mFit;
		private String mEntranceUrl, mExitUrl;
		private String mPostData;
		
		public WebViewInst(WebView view, int handle, int left, int top, int width, int height, boolean fit, String entranceUrl, String exitUrl, String postData)
		{
			mView = view;
			mHandle = handle;
			mLeft = left; mTop = top; mWidth = width; mHeight = height;
			mFit = fit;
			mEntranceUrl = entranceUrl;
			mExitUrl = exitUrl;
			mPostData = postData;
		}
		
		public void closeView()
		{
			if (mView != null)
			{
				((ViewManager)mView.getParent()).removeView(mView);
				mView = null;
			}
		}
	}

	static class WebViewMakeVisibleRunnable implements Runnable {
		
		private WebView mWebView;
		
		public WebViewMakeVisibleRunnable(WebView webView) {
			mWebView = webView;
		}
		
		@Override
		public void run() {
			mWebView.setVisibility(View.VISIBLE);
		}
	}
}
