/*
 * Checks a server for a newer app version and drives the update flow. check sends the request
 * through NetworkRequestAsyncTask with this object as listener. handleLogic parses the reply into
 * UpdateInfo on the background thread. handleResult, on the UI thread, dismisses the loading
 * dialog, applies the Wi-Fi and once-a-day limits for silent checks, and calls renderView.
 * Accepting an update starts a DownLoadFileAsyncTask whose callbacks, also implemented here, open
 * the saved APK for installation or show a network error.
 */
package com.drarivik.everydayhalf.download;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.drarivik.everydayhalf.ConfigManager;
import com.drarivik.everydayhalf.R;
import com.drarivik.everydayhalf.data.URLConstants;
import com.drarivik.utils.Common;
import com.drarivik.utils.DataSharedPreferences;
import com.drarivik.utils.FileUtils;
import com.drarivik.utils.ToastUtils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class VersionChecker implements 
	DownLoadFileAsyncTask.onDownloadFinishedListener,IAsyncTaskListener {

	private Context mContext;
	/**
	 * The three flags separate a user-started check (all true in the one-argument constructor)
	 * from a quiet one. mShowLoading shows the checking dialog. mShowNoversion toasts when the app
	 * is already current, and when true it also skips the silent-check limits. mHandleResult
	 * toasts when the request fails.
	 */
	private boolean mShowLoading = false;
	private boolean mShowNoversion = false;
	private boolean mHandleResult = false;

	private ProgressDialog mProgressDialog = null;
	
	public VersionChecker(Context context) {
		mContext = context;
		mShowLoading = true;
		mShowNoversion = true;
		mHandleResult = true;
	}

	public VersionChecker(Context context, boolean showloading,
			boolean shownoversion, boolean handleResult) {
		mContext = context;
		mShowLoading = showloading;
		mShowNoversion = shownoversion;
		mHandleResult = handleResult;
	}
	
	public void check() {
		StringBuilder sbUrl = new StringBuilder();
		// Produces URL_UPDATE_VERSION?app_id=1&trunk_version=<version code>, e.g. trunk_version=12
		// for version code 12.
		sbUrl.append(URLConstants.URL_UPDATE_VERSION).
			append("?").
			append("app_id").
			append("=").
			append(1).
			append("&").
		append("trunk_version").
			append("=").
			append(ConfigManager.getVersionCode(mContext));
		NetworkRequestAsyncTask task = new NetworkRequestAsyncTask(this);
		task.execute(sbUrl.toString());
		if (mShowLoading) {
			mProgressDialog = new ProgressDialog(mContext);
			// Cancelling only closes the dialog; the request keeps running and handleResult still
			// follows.
			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
				}
			});
			mProgressDialog.setCanceledOnTouchOutside(true);
			mProgressDialog.setMessage(mContext.getResources().getString(
					R.string.note_check_update));
			mProgressDialog.show();
		}
	}
	
	public void handleResult(AsyncResult result) {
		
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		// Null means the request, status check or JSON parsing failed, or handleLogic returned
		// null.
		if (result == null) {
			if (mHandleResult) {
				ToastUtils.toastShort(mContext, R.string.error_network);
			}
		} else {
			UpdateInfo updateInfo = (UpdateInfo) result.getResult();
			// 后台定时自动检测版本，前提：需要WIFI连接
			if (updateInfo.updateType == 0 && !mShowNoversion) {
				if (!Common.isWifiAvailable(mContext.getApplicationContext())) {
					return;
				}
				DataSharedPreferences shared = new DataSharedPreferences(
						mContext.getApplicationContext());
				long lastMills = shared.getLong("last_time_mills");
				if (lastMills > 0) {
					// 当前时间发生了错位。
					long curMills = System.currentTimeMillis();
					long spaceMills = curMills - lastMills;
					// e.g. a check 10 hours ago gives 36,000,000 ms, under 86,400,000, so this
					// result is dropped; a gap of a day or more, or a negative gap, lets it
					// through.
					if (spaceMills > 0 
							&& spaceMills < 86400000L) {
						return;
					}
				}
				// The timestamp is stored before renderView, so it counts even when the server
				// reports no update.
				shared.putLong("last_time_mills",
						System.currentTimeMillis());
			}
			renderView(updateInfo);
		}
	}

	private void renderView(final UpdateInfo updateInfo) {
		// Only updateType 1 is forced; it swaps Cancel for Exit and puts the forced-update tip
		// before the change log.
		final boolean isForce = updateInfo.updateType == 1;
		if (!updateInfo.isUpdate) {
			if (mShowNoversion) {
				ToastUtils.toastShort(mContext, R.string.no_need_update);
			}
		} else {
			String cancelBtn = mContext.getString(R.string.common_cancel);
			String info = updateInfo.updateLog;
			if (isForce) {
				cancelBtn = mContext.getString(R.string.common_exit);
				info = mContext.getString(R.string.force_update_tip) + info;
			} 
			final boolean forceUpgrade = isForce;
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle(R.string.update_version).
				setMessage(info).
				setPositiveButton(R.string.common_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// get sdcard status
							if (FileUtils.getSdcardPath() == null) {
								ToastUtils.toastLong(mContext, R.string.update_no_sdcard);
							} else {
								String progressMessge = mContext.getResources().getString(R.string.updating);
								DownLoadFileAsyncTask task = new DownLoadFileAsyncTask(mContext);
								task.setTitle(mContext.getResources().getString(
										R.string.update_version));
								task.setMessage(progressMessge);
								task.setFinishedListener(VersionChecker.this);
								StringBuilder sbPath = new StringBuilder();
								sbPath.append(FileUtils.getSdcardPath())
								.append("/tiantian/cache");
								// No file name is set, so the APK is saved as download.apk under
								// the SD card's tiantian/cache folder.
								task.setCachePath(sbPath.toString());
								task.execute(updateInfo.url);
							}
						}
					}).
				setNegativeButton(cancelBtn,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							// Exiting a forced update finishes the host, which requires mContext
							// to be an Activity.
							if (forceUpgrade) {
								((Activity) mContext).finish();
							}
						}
					});
			AlertDialog alert = builder.create();
			// Not cancelable, so the user must pick a button; for a forced update that means
			// updating or exiting.
			alert.setCancelable(false);
			alert.show();
		}
	}

	public void onDownloadFinished(final String filePath) {
		// ACTION_VIEW with the APK MIME type hands the saved file to the system installer.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(filePath)),
				"application/vnd.android.package-archive");
		mContext.startActivity(intent);
	}

	public void onDownloadFailed() {
		ToastUtils.toastShort(mContext, R.string.error_network);
	}

	public AsyncResult handleLogic(final JSONObject json) {
		
		AsyncResult result = null;

		try {
			UpdateInfo update = new UpdateInfo();
			int error = json.getInt("error");
			// A positive error code means no update; the data object is not read and updateType
			// stays 0, so silent-check limits still apply.
			if (error > 0) {
				update.isUpdate = false;
				result = new AsyncResult(error, update);
			} else {
				update.isUpdate = true;
				JSONObject data = json.getJSONObject("data");
				update.url = data.getString("download_url");
				update.updateLog = data.getString("app_change_log");
				update.updateType = data.getInt("is_force_update");
				result = new AsyncResult(error, update);
			}

		} catch (JSONException e) {
			// A missing or mistyped field leaves result null, which handleResult reports as a
			// network error.
			e.printStackTrace();
		}
		return result;
	}
	
	class UpdateInfo {
		public boolean isUpdate = false;
		/**
		 * 0 for a normal update, 1 for a forced one, as read from is_force_update.
		 */
		public int updateType = 0;
		public String url = null;
		public String updateLog = null;
	}
}
