/*
 * Tests the sale-price tab's product list: loading page 1 with its banner, opening a tapped
 * product, paging by dragging to the end, the no-more footer, and refreshing by pulling at the
 * top. A second test has the server fail a page and checks that the same page is asked for again.
 * The static helpers find the list and its wrapped adapter, find on-screen rows by title, and send
 * touch sequences; the like tab's test reuses them. Helpers that touch the list idle the main
 * looper, so posted layout and callbacks run before assertions.
 */
package com.drarivik.everydayhalf.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.drarivik.everydayhalf.R;
import com.drarivik.everydayhalf.Waits;
import com.drarivik.everydayhalf.activity.LocalDetailActivity;
import com.drarivik.everydayhalf.activity.MainActivity;
import com.drarivik.everydayhalf.entity.ProductInfo;
import com.drarivik.everydayhalf.fragment.adapter.ProductsListAdapter;
import com.drarivik.everydayhalf.widget.ImageFlow;
import com.drarivik.stubs.StubServer;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProductsFragmentTest {

	@Before
	public void server() throws Exception {
		StubServer.start().reset();
	}

	/** The list of the tab that shows fragment type (ProductsFragment or LikeFragment). */
	public static ListView list(MainActivity main, Class<?> type) {
		// Matches the fragment's exact class, so a subclass does not count; if no attached
		// fragment matches, it throws an AssertionError naming the class.
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (f.getClass() == type) {
				return (ListView) f.getView().findViewById(R.id.product_listview);
			}
		}
		throw new AssertionError(type.getName());
	}

	public static ProductsListAdapter adapter(ListView list) {
		// The list wraps its adapter in a HeaderViewListAdapter because of its header and footer
		// views; this returns the wrapped adapter, and the cast fails if it is not one.
		return (ProductsListAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	/** The shown row whose title is title. */
	public static View row(ListView list, String title) {
		// Idles first so a pending layout has created the row views; only rows now on screen are
		// searched, so a row scrolled off fails.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView tv = (TextView) list.getChildAt(i).findViewById(R.id.pitem_title);
			// Rows without a pitem_title view, such as the header and footer, are skipped by the
			// null check.
			if (tv != null && title.equals(tv.getText().toString())) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + title);
	}

	/** Taps the shown row titled title and answers the intent it starts. */
	public static Intent tap(MainActivity main, ListView list, String title) {
		View row = row(list, title);
		// The position is taken from the row view, so header rows are counted just as they are in
		// a real tap.
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		// Reads the next started activity recorded on main's shadow, or null if the click started
		// none.
		return shadowOf(main).getNextStartedActivity();
	}

	/** A finger drag on view from fromY to toY, slowly enough not to fling. */
	public static void drag(View view, float fromY, float toY) {
		// Ten moves 500 ms apart, then the up at 6000 ms: for fromY 300 and toY 0, the finger
		// moves 30 px every half second, far too slowly to fling.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
		for (int i = 1; i <= 10; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 500, MotionEvent.ACTION_MOVE, 100, fromY + (toY - fromY) * i / 10, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 6000, MotionEvent.ACTION_UP, 100, toY, 0));
		// Idles 100 ms so the scroll and any load it triggers get posted before the caller checks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	private static void scrollToEnd(ListView list) {
		// Stops once the last item is visible or after 20 drags, so a list that never reaches its
		// end cannot loop forever.
		for (int i = 0; i < 20 && list.getLastVisiblePosition() < list.getCount() - 1; i++) {
			drag(list, 300, 0);
		}
	}

	static String footer(ListView list) {
		// The last child on screen is taken to be the footer; its fl_inner must be visible for its
		// text to count.
		View last = list.getChildAt(list.getChildCount() - 1);
		assertEquals(View.VISIBLE, last.findViewById(R.id.fl_inner).getVisibility());
		return ((TextView) last.findViewById(R.id.pull_to_refresh_text)).getText().toString();
	}

	@Test
	public void salePriceTabPagesRefreshesAndOpensTappedProduct() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		final ListView list = list(main, ProductsFragment.class);
		final ProductsListAdapter adapter = adapter(list);
		// The banner head view appears once page 1 has loaded; the 11 adapter items are the banner
		// plus ten more items.
		Waits.until(() -> adapter.getHeadView() instanceof ImageFlow);
		assertEquals(11, adapter.getCount());
		// Row 0 is the pull header, row 1 the banner (adapter item 0), row 2 product 0.
		Intent open = tap(main, list, "蓝牙耳机");
		assertTrue(list.getChildAt(1) instanceof ImageFlow);
		assertEquals(LocalDetailActivity.class.getName(), open.getComponent().getClassName());
		// The tapped product travels to the detail screen serialized in the object extra.
		assertEquals("1001_1", ((ProductInfo) open.getSerializableExtra("object")).getProductId());

		// The first drag to the end loads page 2, for 13 items; the second finds no more, so the
		// footer shows nomore and the count stays at 13.
		scrollToEnd(list);
		Waits.until(() -> adapter.getCount() == 13);
		scrollToEnd(list);
		Waits.until(() -> main.getString(R.string.pull_to_refresh_nomore).equals(footer(list)));
		assertEquals(13, adapter.getCount());

		// Back to the top by finger, then a pull: page 1 replaces the list and paging starts over.
		for (int i = 0; i < 20 && list.getFirstVisiblePosition() > 0; i++) {
			drag(list, 10, 300);
		}
		// Once at the top, one more drag pulls the header. Page 1 replaces the list (11 items),
		// and paging reaches 13 again, which shows the page count started over.
		drag(list, 10, 300);
		Waits.until(() -> adapter.getCount() == 11);
		scrollToEnd(list);
		Waits.until(() -> adapter.getCount() == 13);
	}

	@Test
	public void aNextPageThatFailsIsAskedForAgain() throws Exception {
		StubServer server = StubServer.start();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		final ListView list = list(main, ProductsFragment.class);
		final ProductsListAdapter adapter = adapter(list);
		Waits.until(() -> adapter.getHeadView() instanceof ImageFlow);
		// With down set, the request made when the end is reached fails, and the failure toast
		// marks that it has finished.
		server.down = true;
		scrollToEnd(list);
		Waits.until(() -> main.getString(R.string.error_loading_failed).equals(ShadowToast.getTextOfLatestToast()));
		// With the server back, one more drag to the end must load page 2 and reach 13, so the
		// failed page was not counted as loaded.
		server.down = false;
		drag(list, 300, 0);
		Waits.until(() -> adapter.getCount() == 13);
	}
}
