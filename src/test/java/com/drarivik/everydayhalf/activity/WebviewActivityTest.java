/*
 * Checks WebviewActivity. It loads the url extra and shows the title extra until the page reports
 * its own title. Its back, forward, refresh and close buttons drive the WebView. With
 * shouldOverrideUrlLoading false it leaves links to the WebView and shows no title.
 */
package com.drarivik.everydayhalf.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.drarivik.everydayhalf.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebviewActivityTest {

	private static final String PAGE = "http://item.shop.example/topic/1", LINK = "http://item.shop.example/topic/2";

	@Test
	public void showsTheTitleUntilThePageGivesOneAndItsButtonsDriveTheWebView() {
		WebviewActivity web = Robolectric.buildActivity(WebviewActivity.class,
				new Intent().putExtra("url", PAGE).putExtra("title", "今日半价")).setup().get();
		TextView title = (TextView) web.findViewById(R.id.title_mid);
		WebView view = (WebView) web.findViewById(R.id.webView);
		ShadowWebView shadow = shadowOf(view);
		assertEquals(PAGE, shadow.getLastLoadedUrl());
		assertEquals("今日半价", title.getText().toString());

		// Returning true means the activity handled the link itself by loading it into the same
		// WebView, which then becomes the last loaded url.
		assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(view, LINK));
		assertEquals(LINK, shadow.getLastLoadedUrl());
		// A page title from the chrome client replaces the title extra.
		shadow.getWebChromeClient().onReceivedTitle(view, "数码专场");
		assertEquals("数码专场", title.getText().toString());

		shadow.pushEntryToHistory(PAGE); // the history a real WebView keeps of the two pages
		shadow.pushEntryToHistory(LINK);
		// With two history entries, previous goes back to PAGE and next goes forward to LINK.
		web.findViewById(R.id.go_previous).performClick();
		assertEquals(PAGE, view.getUrl());
		web.findViewById(R.id.go_next).performClick();
		assertEquals(LINK, view.getUrl());
		web.findViewById(R.id.go_refresht).performClick();
		// Refresh triggers exactly one reload.
		assertEquals(1, shadow.getReloadInvocations());
		// title_left closes the screen.
		web.findViewById(R.id.title_left).performClick();
		assertTrue(web.isFinishing());
	}

	@Test
	public void wallfallPagesHaveNoTitleAndLeaveLinksToTheWebView() {
		WebviewActivity web = Robolectric.buildActivity(WebviewActivity.class,
				new Intent().putExtra("url", PAGE).putExtra("shouldOverrideUrlLoading", false)).setup().get();
		WebView view = (WebView) web.findViewById(R.id.webView);
		// With no title extra the title is empty.
		assertEquals("", ((TextView) web.findViewById(R.id.title_mid)).getText().toString());
		// Returning false lets the WebView follow LINK itself, so the shadow's last loaded url
		// stays PAGE.
		assertFalse(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, LINK));
		assertEquals(PAGE, shadowOf(view).getLastLoadedUrl());
	}
}
