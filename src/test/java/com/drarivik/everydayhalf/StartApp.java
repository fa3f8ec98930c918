package com.drarivik.everydayhalf;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drarivik.everydayhalf.activity.LogoActivity;
import com.drarivik.everydayhalf.activity.MainActivity;
import com.drarivik.stubs.StubServer;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app the way a phone does, here in Robolectric: the launcher, then the screen it hands
 * over to, with the stand-in server. Prints what the screen shows and writes it to target/screen-main.png.
 * Run it with the README's start command; the ordinary test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		StubServer.start();
		LogoActivity logo = Robolectric.setupActivity(LogoActivity.class);
		System.out.println("launcher: " + logo.getClass().getSimpleName());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		MainActivity main = Robolectric.buildActivity(MainActivity.class,
				shadowOf(logo).getNextStartedActivity()).setup().get();
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(100);
		}

		System.out.println("screen: " + main.getClass().getSimpleName());
		System.out.println("title: " + ((TextView) main.findViewById(R.id.title_mid)).getText());
		StringBuilder tabs = new StringBuilder();
		collectTexts(main.findViewById(R.id.id_bottombar), tabs);
		System.out.println("tabs:" + tabs);
		StringBuilder page = new StringBuilder();
		ViewGroup pager = (ViewGroup) main.findViewById(R.id.view_pager);
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
				collectTexts(pager.getChildAt(i), page);
			}
		}
		System.out.println("page:" + page);
		System.out.println("message: " + ShadowToast.getTextOfLatestToast());

		View root = main.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream("target/screen-main.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("screenshot: target/screen-main.png");
	}

	/** The texts of the shown text views under view, in order. */
	private static void collectTexts(View view, StringBuilder out) {
		if (view == null || !view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(" [").append(((TextView) view).getText()).append(']');
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collectTexts(group.getChildAt(i), out);
			}
		}
	}
}
