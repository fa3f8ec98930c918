/*
 * Checks the reports MainActivity sends at start. One is an install report carrying the device uid
 * and channel, sent only once across starts. The other is a device report, sent once a network
 * location fix arrives. fix() pushes a Location whose extras carry city and city code through the
 * shadow LocationManager to the registered listener. With no fix within thirty seconds, the
 * location-failed toast shows, and destroying the activity must remove its location listener.
 */
package com.drarivik.everydayhalf.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.drarivik.everydayhalf.ConfigManager;
import com.drarivik.everydayhalf.R;
import com.drarivik.everydayhalf.Waits;
import com.drarivik.stubs.StubServer;

import java.time.Duration;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartupReportsTest {

	private StubServer server;

	@Before
	public void server() throws Exception {
		server = StubServer.start();
		// Reset so the installs and devices lists start empty.
		server.reset();
	}

	/** A fix from the platform's network provider, the one the AMap stand-in listens to. */
	private static void fix(String city, String cityCode) {
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		Bundle extras = new Bundle();
		// The fix carries only city and citycode extras, no province.
		extras.putString("city", city);
		extras.putString("citycode", cityCode);
		location.setExtras(extras);
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).simulateLocation(location);
	}

	@Test
	public void installIsReportedOnceAndALocationFixReachesTheDeviceReport() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The install report arrives asynchronously, so the test polls until there is exactly one;
		// did is the stored uid and cid the channel.
		Waits.until(() -> server.installs.size() == 1);
		assertEquals(ConfigManager.getUid(main), server.installs.get(0).get("did"));
		assertEquals("official", server.installs.get(0).get("cid"));

		fix("杭州", "0571");
		Waits.until(() -> server.devices.size() == 1);
		Map<String, String> device = server.devices.get(0);
		assertEquals(main.getString(R.string.country), device.get("g"));
		assertEquals("杭州", device.get("p")); // no province in the fix: the city stands in
		assertEquals("杭州", device.get("c"));
		assertEquals("0571", device.get("cc"));

		// the next start, after a report that succeeded, sends none
		Robolectric.buildActivity(MainActivity.class).setup();
		fix("上海", "021");
		// The second start sends another device report after its own fix, bringing devices to 2,
		// while installs stays at 1.
		Waits.until(() -> server.devices.size() == 2);
		assertEquals(1, server.installs.size());
		// Advancing 30 s, the failure timeout, after fixes arrived must not raise the
		// location-failed toast, so a fix cancels that timeout.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertFalse(ShadowToast.showedToast(main.getString(R.string.note_location_failed)));
	}

	@Test
	public void noFixWithinThirtySecondsShowsLocationFailed() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// 29 s and then 1 more pin the timeout to 30 s: no toast at 29 s, toast at 30 s.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
		assertFalse(ShadowToast.showedToast(main.getString(R.string.note_location_failed)));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(ShadowToast.showedToast(main.getString(R.string.note_location_failed)));
		// Without a fix no device report is sent.
		assertTrue(server.devices.isEmpty());
	}

	@Test
	public void leavingBeforeAFixStopsTheLocationUpdates() {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// Setup registers exactly one location listener, and the pause-stop-destroy cycle before
		// any fix must remove it.
		assertEquals(1, shadowOf(lm).getLocationUpdateListeners().size());
		main.pause().stop().destroy();
		assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
	}
}
