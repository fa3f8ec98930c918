/*
 * Tests the tab behind bottom-bar child 1, whose list holds six items after page 1 and twelve
 * after page 2. It checks the first load, loading more from the footer, refreshing with a pull,
 * opening a tapped item's link in WebviewActivity, and the empty view with a retry when there is
 * no network. It also checks that a failed load-more skips no page, and that a pull sent while a
 * page is loading shows no spinner. aiguangPage starts a new MainActivity on each call and returns
 * the list's parent, so the list, loading and empty views are all found from one page view. The
 * last test uses WallfallAdapter on its own.
 */
package com.drarivik.everydayhalf.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.drarivik.everydayhalf.R;
import com.drarivik.everydayhalf.Waits;
import com.drarivik.everydayhalf.activity.MainActivity;
import com.drarivik.everydayhalf.activity.WebviewActivity;
import com.drarivik.everydayhalf.entity.ProductInfo;
import com.drarivik.everydayhalf.fragment.adapter.WallfallAdapter;
import com.drarivik.stubs.StubServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class WallfallFragmentTest {

	@Before
	public void server() throws Exception {
		StubServer.start().reset();
	}

	/** Opens the Aiguang tab of a freshly started app and returns its page. */
	private static View aiguangPage() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((ViewGroup) main.findViewById(R.id.id_bottombar)).getChildAt(1).performClick();
		// Returns the list's parent, so sibling views such as the loading and empty layouts can be
		// found from it.
		return (View) main.findViewById(R.id.list).getParent();
	}

	private static ListAdapter items(View page) {
		// Unwraps the header and footer wrapper, so counts and items cover data only.
		return ((HeaderViewListAdapter) ((ListView) page.findViewById(R.id.list)).getAdapter()).getWrappedAdapter();
	}

	/** Pulls the list's header down and lets go. */
	private static void pull(ListView list) {
		// Every event has time t, so the moves take no time at all; y goes from 100 to 500 in 20
		// px steps, a 400 px pull before the up.
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		for (int y = 120; y <= 500; y += 20) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 500, 0));
	}

	@Test
	public void itemsLoadMoreRefreshAndATapOpensTheItemsLink() throws Exception {
		View page = aiguangPage();
		ListView list = (ListView) page.findViewById(R.id.list);
		ListAdapter items = items(page);
		Waits.until(() -> items.getCount() == 6);
		assertEquals(View.GONE, page.findViewById(R.id.layout_loading).getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// After the 100 ms idle lays out the list, child 0 is the pull header.
		assertEquals(0, list.getChildAt(0).getHeight()); // the pull header hides until pulled

		// the footer's tap loads page 2 behind page 1
		View footer = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
		footer.findViewById(R.id.xlistview_footer_content).performClick();
		Waits.until(() -> items.getCount() == 12);
		// Index 6 is the first item of page 2, which shows that page 2 was added after page 1's
		// six items.
		assertEquals("爱逛好物7", ((ProductInfo) items.getItem(6)).getTitle());

		// pulling the header down and letting go reloads page 1 alone
		pull(list);
		Waits.until(() -> items.getCount() == 6);

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// Subtracting the first visible position turns the adapter position 1, the first item,
		// into a child index.
		list.getChildAt(1 - list.getFirstVisiblePosition()).performClick(); // position 0 is the header row
		// The started activity is read from the application's shadow rather than an activity's.
		Intent web = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(WebviewActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("http://item.shop.example/xsg/2001", web.getStringExtra("url"));
	}

	@Test
	public void withTheNetworkOffTheEmptyViewShowsAndATapRetries() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Keeps the current network info so it can be restored, then installs a disconnected Wi-Fi
		// state before the page is built, so the first load finds no network.
		NetworkInfo on = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
		View page = aiguangPage();
		View empty = page.findViewById(R.id.layout_empty);
		TextView note = (TextView) page.findViewById(R.id.view_line2);
		assertEquals(View.VISIBLE, empty.getVisibility());
		assertEquals(View.GONE, page.findViewById(R.id.list).getVisibility());

		empty.performClick(); // still off: tried, and the empty view is back
		// The note text coming back to empty_click marks the retry as done; no items were loaded.
		Waits.until(() -> note.getText().toString().equals(page.getContext().getString(R.string.empty_click)));
		assertEquals(0, items(page).getCount());

		// Restoring the saved info brings the network back, so the next tap loads page 1 and swaps
		// the empty view for the list.
		shadowOf(cm).setActiveNetworkInfo(on);
		empty.performClick();
		Waits.until(() -> items(page).getCount() == 6);
		assertEquals(View.GONE, empty.getVisibility());
		assertEquals(View.VISIBLE, page.findViewById(R.id.list).getVisibility());
	}

	@Test
	public void aFailedLoadMoreSkipsNoPageAndAPullDuringALoadLeavesNoSpinner() throws Exception {
		StubServer server = StubServer.start();
		View page = aiguangPage();
		ListView list = (ListView) page.findViewById(R.id.list);
		ListAdapter items = items(page);
		Waits.until(() -> items.getCount() == 6);
		// Keeps one footer view, so its progress bar can be checked and its content clicked again
		// after the failure.
		View footer = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
		View more = footer.findViewById(R.id.xlistview_footer_content);
		server.down = true;
		more.performClick();
		// A hidden footer progress bar marks the failed request as finished.
		Waits.until(() -> footer.findViewById(R.id.xlistview_footer_progressbar).getVisibility() == View.GONE);
		server.down = false;

		more.performClick();
		// The pull comes right after the second footer click, so it arrives while page 2 is
		// loading.
		pull(list); // while page 2 loads: dropped
		assertEquals(View.INVISIBLE, list.findViewById(R.id.xlistview_header_progressbar).getVisibility());
		// Twelve items with the seventh title at index 6 show that the failed attempt did not
		// advance the page number.
		Waits.until(() -> items.getCount() == 12);
		assertEquals("爱逛好物7", ((ProductInfo) items.getItem(6)).getTitle());
	}

	/**
	 * Builds a ProductInfo with only its title set.
	 */
	private static ProductInfo item(String title) {
		ProductInfo item = new ProductInfo();
		item.setTitle(title);
		return item;
	}

	@Test
	public void theWallAdapterTakesTheSameListAgainAndTurnsARecycledHeadIntoARow() {
		Context context = RuntimeEnvironment.getApplication();
		WallfallAdapter adapter = new WallfallAdapter(context);
		List<ProductInfo> products = new ArrayList<ProductInfo>();
		products.add(item("a"));
		// The same list object is handed to setList twice, with a second item added between the
		// calls; the count must be 2, each item once.
		adapter.setList(products);
		products.add(item("b"));
		adapter.setList(products);
		assertEquals(2, adapter.getCount());

		View head = new View(context);
		adapter.setHeadView(head);
		adapter.setList(products);
		// A plain View set as the head, then passed back as convertView for position 0, must give
		// a real row whose wall_title shows "a".
		View row = adapter.getView(0, head, new ListView(context));
		assertEquals("a", ((TextView) row.findViewById(R.id.wall_title)).getText().toString());
	}
}
