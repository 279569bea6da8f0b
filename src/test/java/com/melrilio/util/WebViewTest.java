/*
 * Checks AWebViewLauncher's two modes. With its first argument false, execute adds a WebView
 * overlay to the activity's content at the given margins and size, loads the URL with the
 * key/value pairs as a query, and returns a handle for closeView. With true it starts
 * AWebViewActivity, which posts the pairs and finishes at the exit URL.
 */
package com.melrilio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.melrilio.se.SecondEarth;
import com.melrilio.testing.AppTestRunner;
import com.melrilio.testing.Host;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

@RunWith(AppTestRunner.class)
@Config(shadows = WebViewTest.ShadowPostingWebView.class)
public class WebViewTest {

	/** Robolectric's WebView keeps no post: this one records it. */
	@Implements(WebView.class)
	public static class ShadowPostingWebView extends ShadowWebView {
		String postedUrl;
		String postedData;

		@Implementation
		protected void postUrl(String url, byte[] postData) {
			postedUrl = url;
			postedData = new String(postData);
		}
	}

	/**
	 * These are parallel arrays: the key at an index pairs with the value at that index, giving
	 * "user=42&lang=kor".
	 */
	static final String[] KEYS = { "user", "lang" };
	static final String[] VALUES = { "42", "kor" };

	SecondEarth activity;

	@Before
	public void start() {
		activity = Host.start();
		// Drops any overlays an earlier test left with the launcher; false also stops them coming
		// back on restoreAllViews, as the end of the first test shows.
		AWebViewLauncher.closeAllViews(false);
	}

	/**
	 * Only WebViews that are direct children of the content frame count, in child order, which is
	 * the order they were opened.
	 */
	List<WebView> overlays() {
		ViewGroup content = activity.findViewById(android.R.id.content);
		List<WebView> views = new ArrayList<WebView>();
		for (int i = 0; i < content.getChildCount(); i++) {
			if (content.getChildAt(i) instanceof WebView) {
				views.add((WebView) content.getChildAt(i));
			}
		}
		return views;
	}

	void assertOverlay(WebView view, int left, int top, int width, int height, String url) {
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
		assertEquals(left, params.leftMargin);
		assertEquals(top, params.topMargin);
		assertEquals(width, params.width);
		assertEquals(height, params.height);
		assertEquals(url, shadowOf(view).getLastLoadedUrl());
	}

	@Test
	public void overlaysOpenCloseAndComeBackUnderTheirHandles() {
		int notice = AWebViewLauncher.execute(false, 10, 20, 300, 200, false, "https://web.example/notice", "", KEYS, VALUES);
		int event = AWebViewLauncher.execute(false, 0, 400, 320, 80, false, "https://web.example/event", "", new String[0], new String[0]);
		// Overlay handles are at least 2 and differ per view; 0 is what execute returns when it
		// opens no overlay.
		assertTrue(notice >= 2 && event >= 2 && notice != event);
		assertEquals(2, overlays().size());
		assertOverlay(overlays().get(0), 10, 20, 300, 200, "https://web.example/notice?user=42&lang=kor");
		assertOverlay(overlays().get(1), 0, 400, 320, 80, "https://web.example/event");

		// Closing with true keeps the views for restoreAllViews, which puts both back; closeView
		// then removes only the view with that handle.
		AWebViewLauncher.closeAllViews(true);
		assertEquals(0, overlays().size());
		AWebViewLauncher.restoreAllViews();
		assertEquals(2, overlays().size());
		AWebViewLauncher.closeView(notice);
		assertEquals(1, overlays().size());
		assertOverlay(overlays().get(0), 0, 400, 320, 80, "https://web.example/event");

		AWebViewLauncher.closeAllViews(false);
		AWebViewLauncher.restoreAllViews();
		assertEquals(0, overlays().size());
	}

	@Test
	public void pageActivityPostsTheDataAndFinishesAtTheExitUrl() {
		// In page mode, execute returns 0 and starts an activity instead of adding an overlay.
		assertEquals(0, AWebViewLauncher.execute(true, 0, 0, 0, 0, false, "https://web.example/shop", "https://web.example/close", KEYS, VALUES));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(AWebViewActivity.class.getName(), intent.getComponent().getClassName());
		Activity page = Robolectric.buildActivity(AWebViewActivity.class, intent).setup().get();
		WebView view = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
		ShadowPostingWebView shadow = Shadow.extract(view);
		assertEquals("https://web.example/shop", shadow.postedUrl);
		assertEquals("user=42&lang=kor", shadow.postedData);

		shadow.pushEntryToHistory("https://web.example/shop");
		shadow.pushEntryToHistory("https://web.example/shop/item");
		assertTrue(page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		// With two history entries, the first back press goes back in the WebView and returns
		// true; the second, with one entry left, does not call goBack, so the count stays at 1.
		page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(1, shadow.getGoBackInvocations());

		assertFalse(shadow.getWebViewClient().shouldOverrideUrlLoading(view, "https://web.example/shop/item"));
		assertFalse(page.isFinishing());
		// Only the exit URL is taken over by the client, and matching it finishes the page
		// activity.
		assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(view, "https://web.example/close"));
		assertTrue(page.isFinishing());
	}

	@Test
	public void withoutAParentNothingOpens() {
		AWebViewLauncher.setParentActivity(null);
		// With no parent activity, execute returns 0 and adds nothing; the next test's Host.start
		// sets the parent again.
		assertEquals(0, AWebViewLauncher.execute(false, 0, 0, 10, 10, false, "https://web.example/notice", "", KEYS, VALUES));
		assertEquals(0, overlays().size());
	}
}
