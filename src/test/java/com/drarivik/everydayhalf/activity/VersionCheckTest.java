/*
 * Drives both update-check paths against the StubServer, which sets the newest version, its notes,
 * the forced flag and the apk bytes, and records every check. setUp makes ActivityManager report
 * MainActivity as the top task, and network() sets the active connection type. The automatic
 * check's outcome depends on both, and on the last_time_mills preference. updateDialog waits for a
 * new AlertDialog that is not a ProgressDialog, so each step passes the previous dialog to skip
 * it.
 */
package com.drarivik.everydayhalf.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;

import com.drarivik.everydayhalf.R;
import com.drarivik.everydayhalf.Waits;
import com.drarivik.stubs.StubServer;
import com.drarivik.utils.DataSharedPreferences;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** The update check, from More > check update and from MainActivity's silent check 10 s after start. */
@RunWith(RobolectricTestRunner.class)
public class VersionCheckTest {

	private StubServer server;
	private Context app;

	@Before
	public void setUp() throws Exception {
		server = StubServer.start();
		server.reset();
		app = RuntimeEnvironment.getApplication();
		// The device reports MainActivity as the running task.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(app, MainActivity.class);
		// A single task is set, so any top-activity lookup sees MainActivity.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
	}

	private void network(int type) {
		// Marks a connected network of the given type, such as TYPE_WIFI or TYPE_MOBILE, as the
		// active one.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	private static MainActivity openMoreAndCheck() {
		MainActivity main = MainActivityTest.launch();
		((ViewGroup) main.findViewById(R.id.id_bottombar)).getChildAt(4).performClick();
		// The More tab is index 4; idling lets the switch finish before its check-update entry is
		// clicked.
		shadowOf(Looper.getMainLooper()).idle();
		main.findViewById(R.id.more_layout_checkupdate).performClick();
		return main;
	}

	@Test
	public void moreCheckUpdateWithNothingNewerShowsProgressThenNoNeedToUpdate() throws Exception {
		MainActivity main = openMoreAndCheck();
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals(main.getString(R.string.note_check_update), shadowOf(progress).getMessage().toString());
		assertTrue(progress.isShowing());
		// The progress dialog shows while the request runs and is dismissed on the answer, which
		// here is the no_need_update toast.
		Waits.until(() -> !progress.isShowing());
		assertEquals(main.getString(R.string.no_need_update), ShadowToast.getTextOfLatestToast());
		// The request reports trunk_version 1, so a server newest of 1 counts as nothing newer, as
		// at the end of the automatic-check test.
		assertEquals("1", server.versionChecks.get(0).get("trunk_version"));
	}

	/** Waits for the update dialog that follows previous. */
	private static AlertDialog updateDialog(Dialog previous) throws Exception {
		// ProgressDialog is itself an AlertDialog, so it is excluded explicitly; previous is
		// compared by identity.
		Waits.until(() -> ShadowDialog.getLatestDialog() != previous && ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void newerVersionDownloadsIntoSdcardAndAsksToInstallAndForcedExitCloses() throws Exception {
		// The apk is saved under external storage, which must be reported as mounted for the
		// download to be written.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File apk = new File(Environment.getExternalStorageDirectory(), "tiantian/cache/download.apk");
		// Version 2 is replaced on the server before OK: its download fails and there is nothing to install.
		server.setNewestVersion(2, "Faster lists", false);
		MainActivity main = openMoreAndCheck();
		AlertDialog gone = updateDialog(null);
		server.setNewestVersion(3, "Faster lists", false);
		gone.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the failed download finish, so the null check below is not merely early.
		Waits.drainTasks();
		assertNull(shadowOf(main).getNextStartedActivity());

		main.findViewById(R.id.more_layout_checkupdate).performClick();
		// Passing gone skips the first dialog, which stays the latest until the new one shows.
		AlertDialog dialog = updateDialog(gone);
		assertEquals("Faster lists", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Waits.until(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		Waits.until(() -> !progress.isShowing());
		// The saved file must match the server's apk byte for byte, and the progress ends at the
		// file's length, so progress counts bytes.
		assertArrayEquals(server.newestApk(), Files.readAllBytes(apk.toPath()));
		assertEquals(apk.length(), progress.getProgress());
		Intent install = shadowOf(main).getNextStartedActivity();
		// Installing is a VIEW intent on the file uri with the package-archive MIME type.
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(apk), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());

		server.setNewestVersion(4, "Security fix", true);
		main.findViewById(R.id.more_layout_checkupdate).performClick();
		AlertDialog forced = updateDialog(dialog);
		// A forced update puts force_update_tip before the notes, and its negative button reads
		// common_exit; pressing it finishes MainActivity.
		assertEquals(main.getString(R.string.force_update_tip) + "Security fix", shadowOf(forced).getMessage().toString());
		assertEquals(main.getString(R.string.common_exit), forced.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		forced.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.isFinishing());
	}

	/** Starts MainActivity, lets its check run 10 s later and come back; the dialog it showed, or null. */
	private AlertDialog silentCheck() throws Exception {
		// Counts taken before the start let the helper check that this start made exactly one
		// check, and return the last shown dialog only if the count grew.
		int checks = server.versionChecks.size();
		int shown = ShadowDialog.getShownDialogs().size();
		Robolectric.buildActivity(MainActivity.class).setup();
		// 10 s matches the delay before the automatic check.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		Waits.drainTasks();
		assertEquals(checks + 1, server.versionChecks.size());
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		return dialogs.size() > shown ? (AlertDialog) dialogs.get(dialogs.size() - 1) : null;
	}

	@Test
	public void silentCheckShowsNewerVersionOnlyOnWifiOnceADayForcedAlwaysAndNothingWhenNoneNewer() throws Exception {
		server.setNewestVersion(2, "Faster lists", false);
		network(ConnectivityManager.TYPE_MOBILE);
		// On mobile data a non-forced newer version shows nothing, though the check still runs.
		assertNull(silentCheck());
		network(ConnectivityManager.TYPE_WIFI);
		AlertDialog dialog = silentCheck();
		assertEquals("Faster lists", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// A second start on the same day shows nothing after the first one showed the dialog.
		assertNull(silentCheck());

		server.setNewestVersion(3, "Security fix", true);
		network(ConnectivityManager.TYPE_MOBILE);
		// A forced update shows even on mobile data and on the same day.
		assertTrue(shadowOf(silentCheck()).getMessage().toString().endsWith("Security fix"));

		// A day later, with nothing newer, on Wi-Fi.
		new DataSharedPreferences(app).putLong("last_time_mills", System.currentTimeMillis() - 86400001L);
		server.setNewestVersion(1, "", false);
		network(ConnectivityManager.TYPE_WIFI);
		assertNull(silentCheck());
		// The automatic check stays silent when nothing is newer: no dialog and, unlike the More
		// check, no no_need_update toast.
		assertFalse(ShadowToast.showedToast(app.getString(R.string.no_need_update)));
	}
}
