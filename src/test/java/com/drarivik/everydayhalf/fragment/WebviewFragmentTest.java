/*
 * Hosts WebviewFragment in a bare FragmentActivity with a url argument and checks its web view.
 * The url is loaded when the view is made. A kscode: link is handled by copying the text after the
 * scheme to the clipboard and showing the note_copy toast. Any other link is handled by starting
 * WebviewActivity with that url, while the fragment's own view stays on the first page.
 */
package com.drarivik.everydayhalf.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.drarivik.everydayhalf.R;
import com.drarivik.everydayhalf.activity.WebviewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebviewFragmentTest {

	@Test
	public void loadsItsUrlCopiesKscodeLinksAndOpensOtherLinksInWebviewActivity() {
		String page = "http://item.shop.example/ios_detail?id=1001_1", link = "http://item.shop.example/topic/2";
		FragmentActivity host = Robolectric.setupActivity(FragmentActivity.class);
		WebviewFragment fragment = new WebviewFragment();
		Bundle args = new Bundle();
		args.putString("url", page);
		fragment.setArguments(args);
		// commitNow runs the transaction at once, so the fragment's view exists on the next line.
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();

		WebView view = (WebView) fragment.getView().findViewById(R.id.web_webview);
		// The client is taken from the shadow, so its link handling can be called directly without
		// loading pages.
		WebViewClient client = shadowOf(view).getWebViewClient();
		assertEquals(page, shadowOf(view).getLastLoadedUrl());

		// A true result means the fragment consumed the link itself.
		assertTrue(client.shouldOverrideUrlLoading(view, "kscode://HALF1001"));
		ClipboardManager clipboard = (ClipboardManager) host.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("HALF1001", clipboard.getText().toString());
		assertEquals(host.getString(R.string.note_copy), ShadowToast.getTextOfLatestToast());

		assertTrue(client.shouldOverrideUrlLoading(view, link));
		Intent next = shadowOf(host).getNextStartedActivity();
		assertEquals(WebviewActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(link, next.getStringExtra("url"));
		// The last loaded url is unchanged, so the other link was not loaded into this view.
		assertEquals(page, shadowOf(view).getLastLoadedUrl());
	}
}
