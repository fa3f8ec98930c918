/*
 * Tests the ImageFlow banner. It checks the pager of slides, the dot indicator that fills the
 * current slide's dot, automatic turning while the view is attached, the tap that opens a slide's
 * link, and that turning stops once the screen is destroyed. find walks the view tree depth first
 * and returns the first ImageFlow. dots draws the indicator onto a canvas that only records circle
 * colors. A second test attaches a banner with no slides and checks that turning starts once
 * slides are added.
 */
package com.drarivik.everydayhalf.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.drarivik.everydayhalf.R;
import com.drarivik.everydayhalf.Waits;
import com.drarivik.everydayhalf.activity.MainActivity;
import com.drarivik.everydayhalf.activity.WebviewActivity;
import com.drarivik.everydayhalf.entity.ImageInfo;
import com.drarivik.everydayhalf.fragment.adapter.ProductFlowPageAdapter;
import com.drarivik.stubs.StubServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ImageFlowTest {

	@Before
	public void server() throws Exception {
		StubServer.start().reset();
	}

	private static ImageFlow find(View view) {
		if (view instanceof ImageFlow) {
			return (ImageFlow) view;
		}
		// The loop also checks that the view is a ViewGroup, so a leaf view that is not an
		// ImageFlow ends that branch with null.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			ImageFlow flow = find(((ViewGroup) view).getChildAt(i));
			if (flow != null) {
				return flow;
			}
		}
		return null;
	}

	/** The dots the indicator draws, true for the filled one. */
	private static List<Boolean> dots(View indicator) {
		// Only drawCircle is overridden, so each circle adds one entry in draw order, true when
		// its paint color equals the fill color; other drawing calls are not recorded.
		final int fill = indicator.getResources().getColor(R.color.indicator_fill_color);
		final List<Boolean> dots = new ArrayList<Boolean>();
		indicator.draw(new Canvas() {
			@Override
			public void drawCircle(float x, float y, float radius, Paint paint) {
				dots.add(paint.getColor() == fill);
			}
		});
		return dots;
	}

	@Test
	public void saleTabBannerShowsTheSlidesScrollsWhileAttachedAndATapOpensTheSlide() throws Exception {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		View decor = main.get().getWindow().getDecorView();
		// The banner appears only after page 1 loads, and it must also be attached to the window,
		// since turning depends on that.
		Waits.until(() -> find(decor) != null && find(decor).isAttachedToWindow());
		ImageFlow flow = find(decor);
		ViewPager pager = (ViewPager) flow.getChildAt(0);
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(Arrays.asList(true, false, false), dots(flow.getChildAt(1)));

		// The first automatic turn moves to item 1; its time is kept to time the check after
		// destroy.
		Waits.until(() -> pager.getCurrentItem() == 1);
		long advanced = System.currentTimeMillis();
		assertEquals(Arrays.asList(false, true, false), dots(flow.getChildAt(1)));

		pager.getChildAt(1).performClick(); // the pager added pages 0, 1, then 2
		Intent next = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(WebviewActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("http://item.shop.example/topic/2", next.getStringExtra("url"));
		assertEquals("数码专场", next.getStringExtra("title"));
		// The tap must also log the action_tejia_banner2 event under the FlurryAgent log tag.
		Waits.until(() -> ShadowLog.getLogsForTag("FlurryAgent").stream().anyMatch(l -> l.msg.equals("logEvent action_tejia_banner2")));

		// Closing the screen detaches it (ProductsFragment.onDestroy stops it too): no turn after its 4 s wait.
		main.pause().stop().destroy();
		// Sleeps until 4.7 s after the first turn, past the next turn's 4 s wait, then runs the
		// looper's pending tasks; the pager must still be on item 1.
		Thread.sleep(Math.max(0, advanced + 4700 - System.currentTimeMillis()));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, pager.getCurrentItem());
	}

	@Test
	public void aBannerAttachedBeforeItHasSlidesScrollsOnceTheyCome() throws Exception {
		Activity activity = Robolectric.setupActivity(Activity.class);
		ImageFlow flow = new ImageFlow(activity);
		ProductFlowPageAdapter adapter = new ProductFlowPageAdapter(activity);
		flow.setAdapter(adapter);
		activity.setContentView(flow);
		Waits.until(flow::isAttachedToWindow);
		Thread.sleep(2600); // the first turn, 2 s after attaching, finds no slides

		for (int i = 0; i < 3; i++) {
			// Three blank slides are added, then buildPageViews and refresh give the pager its
			// pages, and the turning already under way must move it to item 1.
			adapter.add(new ImageInfo());
		}
		adapter.buildPageViews();
		flow.refresh();
		ViewPager pager = (ViewPager) flow.getChildAt(0);
		Waits.until(() -> pager.getCurrentItem() == 1);
	}
}
