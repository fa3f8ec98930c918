/*
 * Tests the push path. Messages are queued for the device's key by an HTTP form post, then the app
 * is opened and the push service it starts is run by hand. The service must turn each message that
 * has a taskid into a notification and report both its showing and its tap to the server. A tap
 * must open either the main screen on its first tab or a web page for the message's url. A second
 * test checks the repeating alarm the service sets. setUp resets the server and keeps the
 * application; reported scans the reports the server holds.
 */
package com.drarivik.everydayhalf.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drarivik.everydayhalf.ConfigManager;
import com.drarivik.everydayhalf.R;
import com.drarivik.everydayhalf.Waits;
import com.drarivik.everydayhalf.activity.MainActivity;
import com.drarivik.everydayhalf.activity.WebviewActivity;
import com.drarivik.everydayhalf.data.V5UploaderTest;
import com.drarivik.stubs.StubServer;
import com.drarivik.utils.DataSharedPreferences;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PushMsgServiceTest {

	private StubServer server;
	private Application app;

	@Before
	public void setUp() throws Exception {
		server = StubServer.start();
		server.reset();
		app = RuntimeEnvironment.getApplication();
	}

	/** Opens the app and runs the push service it starts. */
	private ActivityController<MainActivity> openApp() {
		// Robolectric records services started by an activity rather than running them, so the
		// recorded intent is checked and the service is built from it and given one start command
		// with start id 1.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(PushMsgService.class.getName(), service.getComponent().getClassName());
		Robolectric.buildService(PushMsgService.class, service).create().startCommand(0, 1);
		return main;
	}

	private static void queue(String key, String msg) throws Exception {
		// Posts key and the UTF-8 URL-encoded message JSON as form data; the 200 check makes a
		// rejected queue fail the test here, before the app opens.
		HttpURLConnection con = (HttpURLConnection) new URL("http://push.example/push/send").openConnection();
		con.setDoOutput(true);
		try (OutputStream out = con.getOutputStream()) {
			out.write(("key=" + key + "&msg=" + URLEncoder.encode(msg, "UTF-8")).getBytes("UTF-8"));
		}
		assertEquals(200, con.getResponseCode());
	}

	private boolean reported(int taskid, int action) {
		for (Map<String, String> report : server.pushReports) {
			// Compares msgid and action as strings; action 1 is expected once a notification is
			// posted and action 2 once its tap is sent.
			if (report.get("msgid").equals("" + taskid) && report.get("action").equals("" + action)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void queuedMessagesBecomeNotificationsWhoseTapsAreReportedAndOpenTheirScreens() throws Exception {
		// The push key is the bestprice_ prefix followed by the uid the app reads from
		// ConfigManager.
		String key = "bestprice_" + ConfigManager.getUid(app);
		// This message has no taskid and must be dropped, which is why only two notifications are
		// expected, for taskids 7 and 8.
		queue(key, "{\"title\":\"No task\",\"content\":\"dropped\"}");
		queue(key, "{\"title\":\"Sale\",\"content\":\"Half price today\",\"taskid\":7}");
		queue(key, "{\"title\":\"Shoes\",\"content\":\"See them\",\"taskid\":8,\"url\":\"http://item.shop.example/buy/1001\"}");
		ActivityController<MainActivity> main = openApp();
		ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		Waits.until(() -> notifications.size() == 2 && reported(7, 1) && reported(8, 1));
		// The notification id is the message's taskid, so 7 finds the Sale notification.
		Notification sale = notifications.getNotification(7);
		assertEquals("Sale", sale.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Half price today", sale.extras.getString(Notification.EXTRA_TEXT));

		// Tapped while the app shows another tab in the background: back on the first tab, reloading.
		((ViewGroup) main.get().findViewById(R.id.id_bottombar)).getChildAt(2).performClick();
		// The tab switch on bottom-bar child 2 and the pause leave the activity off its first tab
		// and in the background when the tap arrives.
		main.pause();
		sale.contentIntent.send();
		Waits.until(() -> reported(7, 2));
		// The tap must also store from_notification as true in the app's preferences.
		assertTrue(new DataSharedPreferences(app).getBoolean("from_notification", false));
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
		// After resume, the pager must be back on item 0 with its pull-to-refresh progress
		// visible, which shows a reload has started.
		main.resume();
		ViewPager pager = (ViewPager) main.get().findViewById(R.id.view_pager);
		assertEquals(0, pager.getCurrentItem());
		assertEquals(View.VISIBLE, pager.getChildAt(0).findViewById(R.id.pull_to_refresh_progress).getVisibility());

		// The second message has a url, so its tap must start a screen carrying that url as its
		// url extra.
		notifications.getNotification(8).contentIntent.send();
		Waits.until(() -> reported(8, 2));
		opened = shadowOf(app).getNextStartedActivity();
		assertEquals("http://item.shop.example/buy/1001", opened.getStringExtra("url"));
		// Building WebviewActivity from that intent must show the message title in the title bar.
		WebviewActivity web = Robolectric.buildActivity(WebviewActivity.class, opened).setup().get();
		assertEquals("Shoes", ((TextView) web.findViewById(R.id.title_mid)).getText().toString());
	}

	@Test
	public void theAlarmSetWhenTheServiceStartsPostsOpenServiceEveryTwoHours() throws Exception {
		openApp();
		// The alarm must repeat every two hours, 2 × 60 × 60 × 1000 = 7,200,000 ms; firing its
		// PendingIntent once must make the server log open_service.
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		assertEquals(2 * 60 * 60 * 1000L, alarm.getIntervalMs());
		alarm.operation.send();
		Waits.until(() -> V5UploaderTest.find(server, "open_service") != null);
	}
}
