package com.drarivik.everydayhalf;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import java.util.concurrent.Callable;

/** Waits for the app's background work (Volley, AsyncTask, threads) as the main looper runs. */
public final class Waits {

	/** Runs the main looper until every AsyncTask started so far has delivered its result (they run one after another). */
	public static void drainTasks() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		AsyncTask<Void, Void, Void> last = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				return null;
			}
		}.execute();
		until(() -> last.getStatus() == AsyncTask.Status.FINISHED);
	}

	/** Runs the main looper until condition holds; fails after 15 s. */
	public static void until(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}
}
