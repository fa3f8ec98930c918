/*
 * Covers UploadInfoActivity as the feedback screen. Opened from the More tab, it refuses empty
 * text with a toast. Otherwise it posts the content, with an optional contact, to the StubServer
 * and finishes. The helpers open the screen by clicking the More entry, then fill both fields
 * before pressing the title's right button. An intent with an upload name but no paths still opens
 * as feedback.
 */
package com.drarivik.everydayhalf.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.drarivik.everydayhalf.R;
import com.drarivik.everydayhalf.Waits;
import com.drarivik.stubs.StubServer;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UploadInfoActivityTest {

	/** Opens feedback from the More tab. */
	private static UploadInfoActivity openFeedback(MainActivity main) {
		main.findViewById(R.id.more_layout_feedback).performClick();
		UploadInfoActivity screen = Robolectric.buildActivity(UploadInfoActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		assertEquals(screen.getString(R.string.more_feedback), ((TextView) screen.findViewById(R.id.title_mid)).getText().toString());
		return screen;
	}

	private static void send(UploadInfoActivity screen, String content, String contact) {
		((EditText) screen.findViewById(R.id.edit_content)).setText(content);
		((EditText) screen.findViewById(R.id.edit_qq)).setText(contact);
		screen.findViewById(R.id.title_right).performClick();
	}

	@Test
	public void emptyFeedbackIsRefusedAndTextWithOrWithoutContactIsStored() throws Exception {
		// Only this test needs the server, so it is started and reset here rather than in a
		// @Before method.
		StubServer server = StubServer.start();
		server.reset();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((ViewGroup) main.findViewById(R.id.id_bottombar)).getChildAt(4).performClick();

		// Tab 4, More, was clicked just before, so more_layout_feedback is on screen for
		// openFeedback.
		UploadInfoActivity screen = openFeedback(main);
		// With both fields empty, only the feedback_empty toast appears; the screen stays open for
		// the next send.
		send(screen, "", "");
		assertEquals(screen.getString(R.string.feedback_empty), ShadowToast.getTextOfLatestToast());
		send(screen, "好用", "");
		Waits.until(screen::isFinishing);
		assertEquals(screen.getString(R.string.feedback_success), ShadowToast.getTextOfLatestToast());
		assertEquals(1, server.feedbacks.size());
		Map<String, String> first = server.feedbacks.get(0);
		assertEquals("好用", first.get("content"));
		// An empty contact field leaves contact absent, so null, in the stored feedback.
		assertNull(first.get("contact"));

		// A new screen is opened because the first one finished after its successful send.
		UploadInfoActivity again = openFeedback(main);
		send(again, "希望多些图书", "12345");
		Waits.until(again::isFinishing);
		assertEquals(2, server.feedbacks.size());
		assertEquals("希望多些图书", server.feedbacks.get(1).get("content"));
		assertEquals("12345", server.feedbacks.get(1).get("contact"));
		// the empty try sent nothing: the server would have refused it with a failure toast
		assertFalse(ShadowToast.showedToast(again.getString(R.string.feedback_failed)));
	}

	@Test
	public void openedWithExtrasButNoPathsItIsFeedback() {
		// Only image_upload_name is set; with no path extra the activity still takes the feedback
		// title.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), UploadInfoActivity.class).putExtra("image_upload_name", "pic1.png");
		UploadInfoActivity screen = Robolectric.buildActivity(UploadInfoActivity.class, intent).setup().get();
		assertEquals(screen.getString(R.string.more_feedback), ((TextView) screen.findViewById(R.id.title_mid)).getText().toString());
	}
}
