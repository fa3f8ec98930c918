/*
 * Drives the app's start and main screen. The splash activity must finish and start MainActivity,
 * and each of the bottom bar's five tabs must set the title. The share button shows only on the
 * first tab. A second back press inside the toast window must finish the activity, and a tab
 * chosen before recreation must survive it. VersionCheckTest reuses launch, so other tests depend
 * on its sequence: idle the main looper for the splash delay, then build MainActivity from the
 * captured intent.
 */
package com.drarivik.everydayhalf.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drarivik.everydayhalf.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/** Starts the launcher, lets the splash run out and opens the activity it hands over to. */
	static MainActivity launch() {
		LogoActivity logo = Robolectric.setupActivity(LogoActivity.class);
		// 2000 ms is enough for the splash's delayed hand-over to have run, which the next
		// assertion checks through isFinishing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertTrue(logo.isFinishing());
		Intent next = shadowOf(logo).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		// MainActivity is built from the captured intent rather than a fresh one, so any extras
		// the splash put on it reach the activity.
		return Robolectric.buildActivity(MainActivity.class, next).setup().get();
	}

	private static String title(MainActivity main) {
		return ((TextView) main.findViewById(R.id.title_mid)).getText().toString();
	}

	@Test
	public void launcherOpensMainWithFiveTabsThatSwitchTitleAndShareButton() {
		MainActivity main = launch();
		ViewGroup bar = (ViewGroup) main.findViewById(R.id.id_bottombar);
		View share = main.findViewById(R.id.title_right);
		assertEquals(5, bar.getChildCount());
		assertEquals(main.getString(R.string.app_name), title(main));
		assertEquals(View.VISIBLE, share.getVisibility());

		// Indexed by bar position, so titles[tab] is the title expected after clicking child tab;
		// position 0 is the app name, the same title shown at start.
		int[] titles = {R.string.app_name, R.string.bar_aiguang, R.string.title_class, R.string.title_love, R.string.title_more};
		// Visits 1 to 4 before returning to 0, so the last step proves that going back to the
		// first tab restores both the title and the share button after both had changed.
		for (int tab : new int[] {1, 2, 3, 4, 0}) {
			bar.getChildAt(tab).performClick();
			// Click handlers may post work to the main looper; idling lets it run before the title
			// is read.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(main.getString(titles[tab]), title(main));
			assertEquals(tab == 0 ? View.VISIBLE : View.GONE, share.getVisibility());
		}
	}

	@Test
	public void backTwiceWithinTwoSecondsExits() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		main.onBackPressed();
		assertFalse(main.isFinishing());
		assertEquals(main.getString(R.string.note_exit), ShadowToast.getTextOfLatestToast());
		// 2100 ms is past the two-second window, so the next press only opens a new window. The
		// press at 0 ms shows the toast, the press at 2100 ms does not exit, and the press right
		// after it does.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		main.onBackPressed();
		assertFalse(main.isFinishing());
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}

	@Test
	public void aSplashLeftEarlyOpensNothingAndOneThatHandedOverStillDraws() {
		ActivityController<LogoActivity> left = Robolectric.buildActivity(LogoActivity.class).setup();
		left.get().onBackPressed();
		left.pause().stop().destroy();
		// The splash was backed out of and destroyed before its delay elapsed. After 2000 ms the
		// shadow must record no started activity, so the pending hand-over was cancelled.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertNull(shadowOf(left.get()).getNextStartedActivity());

		LogoActivity logo = Robolectric.setupActivity(LogoActivity.class);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertTrue(logo.isFinishing());
		View decor = logo.getWindow().getDecorView(); // the exit transition may draw it again
		// The test passes only if drawing the decor of an already finished splash completes
		// without an exception.
		decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	@Test
	public void aTabShownBeforeRecreationKeepsItsTitleAndHidesShare() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		((ViewGroup) controller.get().findViewById(R.id.id_bottombar)).getChildAt(2).performClick();
		// Tab 2 is the one titled title_class; idling lets the switch finish before recreate saves
		// state.
		shadowOf(Looper.getMainLooper()).idle();
		// recreate() runs the save, destroy and create cycle. The new instance must restore tab 2
		// from saved state, not fall back to tab 0 with share visible.
		MainActivity main = controller.recreate().get();
		assertEquals(main.getString(R.string.title_class), title(main));
		assertEquals(View.GONE, main.findViewById(R.id.title_right).getVisibility());
	}
}
