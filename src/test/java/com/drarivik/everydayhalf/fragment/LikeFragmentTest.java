/*
 * Checks the like tab end to end: two products are liked from their detail screens, the tab lists
 * both, and a long press on one shows a delete prompt whose positive button removes it. Detail
 * screens are opened and liked through LocalDetailActivityTest's helpers. The list, adapter, rows,
 * footer and drags come from ProductsFragmentTest's helpers. The list is dragged to its end before
 * the delete, so the reload after deleting starts with paging already past page 1.
 */
package com.drarivik.everydayhalf.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.drarivik.everydayhalf.R;
import com.drarivik.everydayhalf.Waits;
import com.drarivik.everydayhalf.activity.LocalDetailActivity;
import com.drarivik.everydayhalf.activity.LocalDetailActivityTest;
import com.drarivik.everydayhalf.activity.MainActivity;
import com.drarivik.everydayhalf.entity.ProductInfo;
import com.drarivik.everydayhalf.fragment.adapter.ProductsListAdapter;
import com.drarivik.stubs.StubServer;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LikeFragmentTest {

	@Before
	public void server() throws Exception {
		// Runs before each test, so every test starts from the server's reset state.
		StubServer.start().reset();
	}

	@Test
	public void loveTabListsLikedProductAndLongPressDeletesIt() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Each product is opened from main, liked with its own id ("1", then "4"), and closed with
		// onBackPressed before the next one is opened.
		LocalDetailActivity detail = LocalDetailActivityTest.open(main, "蓝牙耳机");
		LocalDetailActivityTest.like(detail, "1");
		detail.onBackPressed();
		detail = LocalDetailActivityTest.open(main, "纯棉T恤");
		LocalDetailActivityTest.like(detail, "4");
		detail.onBackPressed();

		((ViewGroup) main.findViewById(R.id.id_bottombar)).getChildAt(3).performClick();
		// The click on bottom-bar child 3 shows the like tab; list fails with an AssertionError if
		// no LikeFragment is attached.
		final ListView list = ProductsFragmentTest.list(main, LikeFragment.class);
		final ProductsListAdapter adapter = ProductsFragmentTest.adapter(list);
		// Waits for two items with a non-empty first one, so real data is loaded before any drag.
		Waits.until(() -> adapter.getCount() == 2 && !((ProductInfo) adapter.getItem(0)).isEmpty());
		// A drag to the end of the list loads page 2 (empty); the reload after a delete must still ask for page 1.
		ProductsFragmentTest.drag(list, 150, 0);
		// The footer's nomore text shows that the request for page 2 has come back.
		Waits.until(() -> main.getString(R.string.pull_to_refresh_nomore).equals(ProductsFragmentTest.footer(list)));
		View row = ProductsFragmentTest.row(list, "蓝牙耳机");

		// A long press done by hand: a down at the row's vertical middle, one second of idle time,
		// which is well past the platform long-press timeout, then an up at the same point.
		long t = SystemClock.uptimeMillis();
		float y = row.getTop() + row.getHeight() / 2f;
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 100, y, 0));
		// The long press must have opened a dialog that shows the note_delete text.
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(ask.isShowing());
		assertEquals(main.getString(R.string.note_delete), shadowOf(ask).getMessage().toString());

		// Confirming removes the first liked product; the reload must leave exactly one item, the
		// other liked product.
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Waits.until(() -> adapter.getCount() == 1 && "纯棉T恤".equals(((ProductInfo) adapter.getItem(0)).getTitle()));
	}
}
