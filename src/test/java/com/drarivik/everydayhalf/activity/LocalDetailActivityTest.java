/*
 * Opens a product's detail screen from the sale-price list, backed by the stub server, and checks
 * its page, coupon copy, like, buy link and return to the list. A second test checks that a quick
 * double tap on the heart leaves the count at one. The static open and like helpers hold the
 * shared setup and the waits for asynchronous results.
 */
package com.drarivik.everydayhalf.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.drarivik.everydayhalf.R;
import com.drarivik.everydayhalf.Waits;
import com.drarivik.everydayhalf.fragment.ProductsFragment;
import com.drarivik.everydayhalf.fragment.ProductsFragmentTest;
import com.drarivik.stubs.StubServer;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LocalDetailActivityTest {

	@Before
	public void server() throws Exception {
		// Resetting before each test clears the stored likes, so the like counts asserted below
		// start from the seed data.
		StubServer.start().reset();
	}

	/** Taps the sale-price row titled title and opens the detail screen it asks for, its extras marshalled as Android does. */
	public static LocalDetailActivity open(MainActivity main, String title) throws Exception {
		final ListView list = ProductsFragmentTest.list(main, ProductsFragment.class);
		// Waits until the list's adapter holds rows before a row is tapped by its title.
		Waits.until(() -> ProductsFragmentTest.adapter(list).getCount() > 0);
		Parcel parcel = Parcel.obtain();
		// The intent the tap started is written to a Parcel and read back from position 0, which
		// puts its extras through the same marshalling a real activity start uses.
		ProductsFragmentTest.tap(main, list, title).writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Intent intent = Intent.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		return Robolectric.buildActivity(LocalDetailActivity.class, intent).setup().get();
	}

	/** Taps the heart and waits for the count to show count. */
	public static void like(LocalDetailActivity detail, String count) throws Exception {
		final TextView love = (TextView) detail.findViewById(R.id.detail_love);
		((View) love.getParent()).performClick();
		// The label changes asynchronously, so this blocks until it reads count, failing after 15
		// s.
		Waits.until(() -> count.equals(love.getText().toString()));
	}

	@Test
	public void detailShowsPageLikesBuysAndCopiesCode() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		LocalDetailActivity detail = open(main, "蓝牙耳机");

		WebView web = (WebView) detail.findViewById(R.id.web_webview);
		// The shadow WebView only records the URL it was given, so the test fetches the page from
		// the stub server itself.
		InputStream in = new URL(shadowOf(web).getLastLoadedUrl()).openStream();
		String page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		in.close();
		assertTrue(page.contains("<title>蓝牙耳机</title>"));
		Matcher code = Pattern.compile("href=\"(kscode://[^\"]+)\"").matcher(page);
		assertTrue(code.find());
		// A true return means the client handles the link itself; it must also copy the code to
		// the clipboard and show the note_copy toast.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, code.group(1)));
		ClipboardManager clipboard = (ClipboardManager) detail.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("HALF1001", clipboard.getText().toString());
		assertEquals(detail.getString(R.string.note_copy), ShadowToast.getTextOfLatestToast());

		ImageView heart = (ImageView) detail.findViewById(R.id.detail_ic_love);
		// getCreatedFromResId tells which drawable resource the heart shows, before and after the
		// like.
		assertEquals(R.drawable.btn_love, shadowOf(heart.getDrawable()).getCreatedFromResId());
		like(detail, "1");
		assertEquals(R.drawable.btn_love_hl, shadowOf(heart.getDrawable()).getCreatedFromResId());

		// The heart's grandparent is the bar whose last child is the buy control.
		ViewGroup bar = (ViewGroup) heart.getParent().getParent();
		bar.getChildAt(bar.getChildCount() - 1).performClick();
		Intent buy = shadowOf(detail).getNextStartedActivity();
		assertEquals(WebviewActivity.class.getName(), buy.getComponent().getClassName());
		assertEquals("http://item.shop.example/buy/1001", buy.getStringExtra("url"));

		detail.findViewById(R.id.title_left).performClick();
		assertTrue(detail.isFinishing());
		ListView list = ProductsFragmentTest.list(main, ProductsFragment.class);
		View row = ProductsFragmentTest.row(list, "蓝牙耳机");
		// After going back, the list row shows the new count, so the like reached the list.
		assertEquals("1", ((TextView) row.findViewById(R.id.pitem_love)).getText().toString());
	}

	@Test
	public void aSecondTapBeforeTheAnswerSendsNothing() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		LocalDetailActivity detail = open(main, "蓝牙耳机");
		TextView love = (TextView) detail.findViewById(R.id.detail_love);
		((View) love.getParent()).performClick();
		((View) love.getParent()).performClick();
		// drainTasks returns only once every AsyncTask started so far has finished, so the label
		// is read after all pending answers.
		Waits.drainTasks();
		// Still reading 1 after all pending work shows that the second tap changed nothing.
		assertEquals("1", love.getText().toString());
	}
}
