/*
 * Downloads one URL over HTTP to a file and reports the outcome to a listener, optionally with a
 * horizontal progress dialog. The caller sets the title, message, cache path and file name, then
 * executes the task with the URL as the first parameter. doInBackground calls download, which
 * streams the body in 1 KB chunks and publishes byte counts that onProgressUpdate shows in the
 * dialog. onPostExecute closes the dialog and, on success, gives the listener the path from
 * buildCachedFilePath. That path is the same file download wrote, because download has already
 * filled in the default name and cache directory.
 */
package com.drarivik.everydayhalf.download;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.drarivik.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.InvalidAlgorithmParameterException;

public class DownLoadFileAsyncTask extends AsyncTask<String, Integer, Boolean> {

	
	private String mFileName;
	private String mCachePath;
	
	private Context mContext;
	
	/**
	 * Set by onCancelled and checked before each read, so the copy loop can stop early.
	 */
	private boolean mCancelled = false;
	
	private onDownloadFinishedListener mListener;
	
	/**
	 * How many progress updates to spread over the file; zero or less publishes after every chunk.
	 */
	private int mUpdateTimes;
	private ProgressDialog mProgress = null;
	private boolean mShowProgress = true;
	
	public DownLoadFileAsyncTask(Context context)
	{
		mContext = context;
		mProgress = new ProgressDialog(mContext);
		mProgress.setCancelable(true);
		mProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgress.setIndeterminate(false);
		// Max stays 100 until download replaces it with the file's byte size, so progress values
		// are byte counts.
		mProgress.setMax(100);
	}
	
	public void setFinishedListener(onDownloadFinishedListener listener){
		this.mListener = listener;
	}
	
	public void setShowProgressDialog(boolean showProgress){
		mShowProgress = showProgress;
	}
	
	public void setTitle(String title){
		if(mProgress != null){
			mProgress.setTitle(title);
		}
	}
	
	public void setMessage(String msg){
		if(mProgress != null){
			mProgress.setMessage(msg);
		}
	}
	
	public void setCachePath(String path){
		this.mCachePath = path;
	}
	
	public void setSaveFileName(String filename){
		this.mFileName = filename;
	}
	
	@Override
	protected Boolean doInBackground(String... params) {
		// Only params[0] is used; with no URL the task reports failure without opening a
		// connection.
		if (params.length < 1){
			return false;
		}
		boolean result = true;
		String downloadUrl = params[0];
		try {
			download(downloadUrl);
		} catch (InvalidAlgorithmParameterException | IOException
				| NetworkException e) {
			result = false;
		}		
		return result;
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		mCancelled = true;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
		if (mShowProgress && mProgress != null) {
			int max = mProgress.getMax();
			// With max set to the file size, e.g. 2048 bytes with 1024 read, percent is
			// 1024*100/2048 = 50; the long math keeps the multiplication from overflowing int for
			// large files.
			int percent = (int) (values[0].longValue() * 100 / max);

			mProgress.setProgress(values[0]);
			mProgress.setSecondaryProgress(percent);
			mProgress.show();
		}
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		if (mProgress != null && mProgress.isShowing()) {
			mProgress.dismiss();
		}
		if (mListener != null && result){
			mListener.onDownloadFinished(buildCachedFilePath());
		} else if (mListener != null) {
			mListener.onDownloadFailed();
		}
	}
	
	/**
	 * 处理下载文件，through http get.
	 */
	private void download(String urlStr) throws IOException, NetworkException,
			InvalidAlgorithmParameterException {
		
		if(TextUtils.isEmpty(mFileName)){
			// A missing name falls back to download.apk, which also fixes the name
			// buildCachedFilePath returns later.
			mFileName = "download.apk";
		}
		
		URL url = new URL(urlStr);
		HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
		// The streams and the connection are closed on every path, also when a read or write
		// throws mid-download.
		InputStream is = null;
		FileOutputStream fos = null;
		try {
			int respCode = urlConn.getResponseCode();
			long fileSize = -1;
			// Any 2xx status passes, e.g. 206/100 = 2; other codes end in the NetworkException
			// below.
			if ((respCode / 100) == 2) {
				is = urlConn.getInputStream();
				fileSize = urlConn.getContentLength();
				// getContentLength gives -1 when the server sends no length, so downloads of
				// unknown size are refused; the size also sets the dialog's max.
				if (fileSize <= 0) {
					throw new NetworkException("Unknow file size");
				} else if (is == null) {
					throw new NetworkException("InputStream is null");
				}
				if(mShowProgress){
					publishProgress(0);
				}
			
				String saveFileFullPath = buildCachedFilePath();
				FileUtils.makeFolders(saveFileFullPath);
				File file= new File(saveFileFullPath);
				if(file.exists()){
					file.delete();
				}			
				fos = new FileOutputStream(file);
			
				// put the file size into dialog
				if (mShowProgress && mProgress != null && fileSize > 0) {
					mProgress.setMax((int) fileSize);
				}
			
				int nextUpdateSize = 0;
				byte buf[] = new byte[1024];
				int finishedSize = 0;
				do {
					if(mCancelled){
						break;
					}
					int numread = is.read(buf);
					if (numread <= 0) {
						break;
					} else {
						fos.write(buf, 0, numread);
						finishedSize += numread;
						if (mShowProgress) {
							if (mUpdateTimes > 0) {
								if (finishedSize >= nextUpdateSize) {
									publishProgress(finishedSize);
									// e.g. fileSize 10000 with 4 updates publishes on the first
									// chunk, then once 2500, 5000 and 7500 bytes are reached.
									nextUpdateSize += fileSize / mUpdateTimes;
								}
							} else {
								publishProgress(finishedSize);
							}
						}
					}
				} while (true);
			} else {
				throw new NetworkException("HTTP " + respCode);
			}
		} finally {
			if (fos != null) {
				fos.close();
			}
			if (is != null) {
				is.close();
			}
			urlConn.disconnect();
		}
	}
	
	/**
	 * 生成下载文件路径.
	 */
	private String buildCachedFilePath(){
		String filePath = null;
		StringBuilder sbTmp = null;
		
		// Without a set path the app cache directory is used and stored, so later calls return the
		// same path.
		if(TextUtils.isEmpty(mCachePath)){
			File cacheDir = mContext.getCacheDir();
			mCachePath = cacheDir.getAbsolutePath();			
		}
		
		sbTmp = new StringBuilder();
		sbTmp.append(mCachePath);

		// e.g. /a/cache and download.apk join as /a/cache/download.apk; a path that already ends
		// in a slash gets no second one.
		if (!mCachePath.endsWith("/")){
			sbTmp.append("/");
		}
		sbTmp.append(mFileName);
		filePath = sbTmp.toString();
		return filePath;
	}
	
	/**
	 * 用于通知UI线程，文件下载完毕.
	 */
	public interface onDownloadFinishedListener{
		public void onDownloadFinished(String savedPath);
		
		public void onDownloadFailed();
	}
}
