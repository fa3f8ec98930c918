/*
 * Tests SlideMenu attached over an activity's content. showMenu toggles the menu, and the listener
 * records each open and close. A drag on the list that goes past half the menu width opens it,
 * while a shorter drag leaves it shut, and a drag that starts on an ignored view does not open it.
 * drag sends one touch sequence, idles the looper, and calls computeScroll on child 1 so the
 * snap's final scroll position is drawn.
 */
package com.drarivik.widget.slidemenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SlideMenuTest {

	/** Presses at (xs[0], y), moves through the other xs, lets go at the last and draws the snap's end. */
	private static void drag(ViewGroup menu, float y, float... xs) {
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < xs.length; i++) {
			// The first x is the down and the last the up, with moves between them, each 10 ms
			// after the one before; all are at height y.
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			menu.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, action, xs[i], y, 0));
		}
		// Idles 300 ms so the snap can run, then calls computeScroll on child 1 to draw where it
		// ended.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		menu.getChildAt(1).computeScroll();
	}

	@Test
	public void showMenuTogglesItADragPastHalfOpensItAndAnIgnoredViewDoesNotSlideIt() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		LinearLayout content = new LinearLayout(activity);
		content.setOrientation(LinearLayout.VERTICAL);
		View banner = new View(activity), list = new View(activity);
		banner.setClickable(true); // both take touches, as a pager and a list do
		list.setClickable(true);
		content.addView(banner, new LinearLayout.LayoutParams(-1, 100));
		content.addView(list, new LinearLayout.LayoutParams(-1, -1));
		activity.setContentView(content);

		SlideMenu menu = new SlideMenu(activity);
		menu.attachMainView(activity, (ViewGroup) activity.findViewById(android.R.id.content));
		menu.setMenuView(new View(activity));
		final StringBuilder told = new StringBuilder();
		menu.setMenuListener(new ISlideMenuListener() {
			public void onMenuOpen() { told.append("open "); }
			public void onMenuClose() { told.append("close "); }
		});
		// Marks the banner as ignored, so a drag that starts on it must not open the menu.
		menu.addIgnoredView(banner);
		shadowOf(Looper.getMainLooper()).idle(); // laid out 320 px wide: the menu is 260 px, less the 60 dp offset

		// Two showMenu calls toggle the menu open and then shut, and the listener records each
		// change in order.
		menu.showMenu();
		assertTrue(menu.isMenuShow());
		menu.showMenu();
		assertFalse(menu.isMenuShow());
		assertEquals("open close ", told.toString());

		// This drag starts at y 50, inside the 100 px banner; the drags below start at y 300, on
		// the list.
		drag(menu, 50, 10, 60, 120, 200, 280, 280); // on the banner, past half
		assertFalse(menu.isMenuShow());
		drag(menu, 300, 10, 60, 100, 120); // 40 px, short of half
		assertFalse(menu.isMenuShow());
		drag(menu, 300, 10, 60, 120, 200, 200); // 140 px
		assertTrue(menu.isMenuShow());
		// The drags add one close and then one open after the entries from the two showMenu calls.
		assertEquals("open close close open ", told.toString());
	}
}
