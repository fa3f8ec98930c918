package com.drarivik.everydayhalf.fragment;

import android.annotation.SuppressLint;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.drarivik.everydayhalf.R;
import com.drarivik.everydayhalf.activity.WebviewActivity;
import com.drarivik.everydayhalf.data.Constants;
import com.drarivik.utils.ToastUtils;

public class WebviewFragment extends Fragment {
	
	private String m_url = null;
	
	private ProgressBar m_progressBar = null;
	private WebView m_webView = null;
	
	/**
	 * Prefix that marks a link as text to copy rather than a page to open.
	 */
	private final String URL_SPECIAL_CODE = "kscode://";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getArguments returns null when no bundle was set, so this fragment must be created with
		// arguments.
		m_url = getArguments().getString(Constants.KEY_URL);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_webview, container, false);
	}
	
	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The views are looked up here because getView returns the inflated layout only after
		// onCreateView has returned.
		m_webView = (WebView)getView().findViewById(R.id.web_webview);
		m_progressBar = (ProgressBar)getView().findViewById(R.id.web_progressbar);
		
		m_webView.getSettings().setJavaScriptEnabled(true);
		m_webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		
		m_webView.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean override = false;
				// An empty URL returns false, so the WebView handles it itself.
				if (TextUtils.isEmpty(url)) {
				} else if (url.startsWith(URL_SPECIAL_CODE)) {
					ClipboardManager cmb = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
					cmb.setText(url.substring(URL_SPECIAL_CODE.length()));
					ToastUtils.toastShort(getActivity(), R.string.note_copy);
					override = true;
				} else {
					Intent intent = new Intent(getActivity(), WebviewActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString(Constants.KEY_URL, url);
					intent.putExtras(bundle);
					startActivity(intent);
					// Returning true keeps this WebView from loading the link itself.
					override = true;
				}
                return override;
			}
		});
		
		m_webView.requestFocusFromTouch();
		m_webView.setWebChromeClient(new WebChromeClient() {
	        @Override
	        public void onProgressChanged(WebView view, int newProgress) {
	        	// Progress 0 leaves the bar as it is, 1 to 99 show and update it, and 100 hides
	        	// it.
	        	if (newProgress > 0 && newProgress < 100) {
	    			m_progressBar.setVisibility(View.VISIBLE);
	    			m_progressBar.setProgress(newProgress);
	    		} else if (newProgress == 100) {
	    			m_progressBar.setVisibility(View.GONE);
	    		}
	        }
	    });
		
		// Nothing is loaded when the argument is missing or empty.
		if (!TextUtils.isEmpty(m_url))
			m_webView.loadUrl(m_url);
	}
	
	/**
	 * Only calls the superclass method and keeps no references of its own to release.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
}
