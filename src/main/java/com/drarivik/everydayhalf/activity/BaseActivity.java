package com.drarivik.everydayhalf.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.drarivik.everydayhalf.data.RequestManager;
import com.drarivik.utils.LogUtils;
import com.drarivik.utils.ToastUtils;

/**
 * Base for activities built from getLayoutId, initUI and initData. Volley requests use this
 * activity as their tag, and the progress dialog is handled here.
 */
public abstract class BaseActivity extends Activity {

	private ProgressDialog m_progressDialog = null;

	public abstract int getLayoutId();

	public abstract void initUI();

	public abstract void initData();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayoutId());
		initUI();
		initData();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Requests were queued with this activity as tag, so leaving the screen drops pending ones
		// before they call back.
		RequestManager.cancelAll(this);
	}

	protected void executeRequest(Request<?> request) {
		LogUtils.v("Request URL ____" + request.getUrl());
		RequestManager.addRequest(request, this);
	}

	/**
	 * Shows message, or the error's own message when message is null.
	 */
	protected Response.ErrorListener onErrorListener(final String message) {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				dismissProgressDialog();
				ToastUtils.toastLong(BaseActivity.this, TextUtils.isEmpty(message) ? error.getMessage() : message);
			}
		};
	}

	/**
	 * Creates the dialog on first use. Later calls change the message and reshow it.
	 */
	protected void showProgressDialog(String message) {
		// No dialog for a finishing activity, since there is no window to show it in.
		if (isFinishing())
			return;

		if (m_progressDialog == null)
			m_progressDialog = new ProgressDialog(this);
		m_progressDialog.setMessage(message);
		m_progressDialog.show();
	}

	protected void dismissProgressDialog() {
		if (m_progressDialog != null && m_progressDialog.isShowing()) {
			m_progressDialog.dismiss();
		}
	}
}
