/*
 * Shows one product's detail page in a WebView and lets the user like or unlike it, then tells the
 * rest of the app about any change when leaving. The product comes from saved state or the
 * launching intent and stays the shared state that the heart views, the background request and the
 * leaving broadcast all read. A tap on the heart posts to a like or unlike endpoint on a
 * background task, and only a reply with no positive error flips the product's liked state and
 * redraws the heart. Leaving by the back button or the title's back button compares the product
 * with the state captured at open and broadcasts it if anything differs.
 */
package com.drarivik.everydayhalf.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.drarivik.everydayhalf.ConfigManager;
import com.drarivik.everydayhalf.R;
import com.drarivik.everydayhalf.data.Constants;
import com.drarivik.everydayhalf.data.V5Uploader;
import com.drarivik.everydayhalf.entity.ProductInfo;
import com.drarivik.utils.ToastUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalDetailActivity extends Activity {
	private final String URL_SPECIAL_CODE = "kscode://";
	
	private TextView m_tvLove = null;
	private ImageView m_ivLove = null;
	
	private ProductInfo m_pInfo = null;
	
	// Like state and count at open, to detect changes on leaving
	private boolean m_isLike = false;
	private int m_count = 0;
	
	// While a like or unlike request is out, taps on the heart are ignored
	private boolean m_posting = false;
	
	private WebView m_webView = null;
	private ProgressBar m_progressBar = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_localdetail);
		initUI(savedInstanceState);
		initData();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The product is stored so that a recreated activity reads it back in initUI instead of
		// going to the intent again.
		outState.putSerializable(Constants.KEY_OBJECT, m_pInfo);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	public void initUI(Bundle savedInstanceState) {
		// Saved state wins over the intent, so a recreated screen keeps the like state changed
		// during this visit rather than the one it was launched with.
		if(savedInstanceState != null) {
			m_pInfo = (ProductInfo) savedInstanceState.getSerializable(Constants.KEY_OBJECT);
		}
		else {
			m_pInfo = (ProductInfo) getIntent().getSerializableExtra(Constants.KEY_OBJECT);
		}
		
		// With no product, no views are wired and no page is loaded; initData then also skips
		// drawing the heart.
		if(null != m_pInfo) {
			m_isLike = m_pInfo.isLiked();
			m_count = m_pInfo.getUserLoveCount();
			
			m_tvLove = (TextView) findViewById(R.id.detail_love);
			m_ivLove = (ImageView) findViewById(R.id.detail_ic_love);
			
			TextView tvTitle = (TextView) findViewById(R.id.title_mid);
			tvTitle.setText(R.string.title_local_detail);
			
			Button btnBack = (Button) findViewById(R.id.title_left);
			btnBack.setVisibility(View.VISIBLE);
			btnBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onBack();
				}
			});
			
			initWebview();
		}
	}
	
	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	private void initWebview() {
		m_webView = (WebView) findViewById(R.id.web_webview);
		m_progressBar = (ProgressBar) findViewById(R.id.web_progressbar);
		
		WebSettings websettings = m_webView.getSettings();
		websettings.setJavaScriptEnabled(true);
		websettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

		m_webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean bRet = false;
				
				// Returning false here lets the WebView deal with the load itself.
				if(isFinishing() || TextUtils.isEmpty(url) || null == view) {
					return bRet;
				}
				
				bRet = true;
				try {
					if(url.startsWith(URL_SPECIAL_CODE)) {
						ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
						cmb.setText(url.substring(URL_SPECIAL_CODE.length()));
						ToastUtils.toastShort(LocalDetailActivity.this, R.string.note_copy);
					}
					else {
						Intent intent = new Intent(LocalDetailActivity.this, WebviewActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString(Constants.KEY_URL, url);
						intent.putExtras(bundle);
						startActivity(intent);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				return bRet;
			}
		});

		m_webView.requestFocusFromTouch();
		m_webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				if (isFinishing()) {
					return;
				}
				
				if (m_progressBar != null) {
					// The bar is shown for 1 to 99 and hidden at 100; a report of 0 leaves it as
					// it was.
					if (progress > 0 && progress < 100) {
						m_progressBar.setVisibility(View.VISIBLE);
						m_progressBar.setProgress(progress);
					} else if (progress == 100) {
						m_progressBar.setVisibility(View.GONE);
					}
				}
			}
		});
		
		String uid = ConfigManager.getUid(getApplicationContext());
		String id = m_pInfo.getProductId();
		// The query is built by plain concatenation of the user id and product id, so both go into
		// the URL exactly as stored.
		String url = "http://mob.shopping.example/ios_detail" + "?uid=" + uid + "&id=" + id;
		m_webView.loadUrl(url);
	}
	
	private void onBack() {
		// The broadcast goes out before finish so listeners get the product as it stands after
		// this visit.
		sendBroadcastChangeLike();

		finish();
	}
	
	public void initData() {
		if(null != m_pInfo && !TextUtils.isEmpty(m_pInfo.getProductId())) {
			changeLoveStatus();
		}
	}

	@Override
	public void onBackPressed() {
		onBack();
		
		super.onBackPressed();
	}

	/**
	 * The heart and count are drawn from the product itself, not from the values captured at open,
	 * so this shows the latest server-confirmed state.
	 */
	private void changeLoveStatus() {
		if(m_pInfo.isLiked()) {
			m_ivLove.setImageResource(R.drawable.btn_love_hl);
		}
		else {
			m_ivLove.setImageResource(R.drawable.btn_love);
		}
		m_tvLove.setText(String.valueOf(m_pInfo.getUserLoveCount()));
	}

	/**
	 * The endpoint is chosen from the current liked state, and the toast appears at once, before
	 * the server answers; the liked state itself only changes in onPostExecute.
	 */
	public void onLoveClick(View v) {
		if(m_posting) {
			return;
		}
		m_posting = true;
		String changeUrl = "";
		StringBuilder sb = new StringBuilder();
		String v5_action;
		if(m_pInfo.isLiked()) {
			sb.append("http://api.shopping.example/home/delete_like_product.json");
			v5_action = Constants.V5_ACTION_DETAIL_UNLIKE;
			ToastUtils.toastShort(this, R.string.like_click_cancel);
		} else {
			sb.append("http://api.shopping.example/home/like_product.json");
			v5_action = Constants.V5_ACTION_DETAIL_LIKE;
			ToastUtils.toastShort(this, R.string.like_click);
		}
		// The action is reported whether or not the request later succeeds.
		V5Uploader.getInstance().postV5(getApplicationContext(), v5_action);
		
		changeUrl = sb.toString();
		PostAsyncTask task = new PostAsyncTask();
		task.execute(changeUrl);
	}
	
	public void onBuyClick(View v) {
		if(null != m_pInfo && !TextUtils.isEmpty(m_pInfo.getUrl())) {
			Intent intent = new Intent(LocalDetailActivity.this, WebviewActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString(Constants.KEY_URL, m_pInfo.getUrl());
			bundle.putString(Constants.KEY_TITLE, m_pInfo.getTitle());
			intent.putExtras(bundle);
			startActivity(intent);
			
			V5Uploader.getInstance().postV5(getApplicationContext(), Constants.V5_ACTION_DETAIL_BUY);
		}
	}
	
	private void sendBroadcastChangeLike() {
		// 判断是否被Like
		if(m_pInfo.isLiked() != m_isLike 
				|| m_pInfo.getUserLoveCount() != m_count) {
			// 发Like的广播
			Intent intent = new Intent(Constants.ACTION_RECEIVER_CHANGE_LIKE);
			intent.putExtra(Constants.KEY_OBJECT, m_pInfo);
			sendBroadcast(intent);
		}
	}
	
	/**
	 * Posts the user id and product id as a UTF-8 form to the given URL and parses the body as
	 * JSON; a non-200 status, a network error or a body that is not JSON all give null.
	 */
	private class PostAsyncTask extends AsyncTask<String, Void, JSONObject> {
		@Override
		protected JSONObject doInBackground(String... url) {
			JSONObject jObject = null;
			HttpPost httpRequest = new HttpPost(url[0]);

			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("uid", ConfigManager.getUid(getApplicationContext())));
			params.add(new BasicNameValuePair("id", m_pInfo.getProductId()));
			DefaultHttpClient httpClient = new DefaultHttpClient();
			
			try {
				// 发出HTTP request
				httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
				// 取得HTTP response
				HttpResponse httpResponse = httpClient.execute(httpRequest);
				// 若状态码为200 ok
				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					// 取出响应字符串
					String strResult = EntityUtils.toString(httpResponse.getEntity());
					jObject = new JSONObject(strResult);
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} finally {
				// Releases the connection, whatever the answer was.
				httpClient.getConnectionManager().shutdown();
			}
			
			return jObject;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			// The flag is cleared before any early return, so a failed or late reply never leaves
			// the heart locked.
			m_posting = false;
			if(isFinishing()) {
				return;
			}
			
			if(null == result) {
				ToastUtils.toastLong(LocalDetailActivity.this, R.string.post_failed);
				return;
			}
			
			try {
				int error = result.getInt("error");
				// Only a positive error value counts as failure; zero or a negative value flips
				// the product's liked state and redraws. A reply without an "error" key throws and
				// changes nothing.
				if(error > 0) {
					ToastUtils.toastLong(LocalDetailActivity.this, R.string.post_failed);
				}
				else {
					m_pInfo.changeLiked();
					changeLoveStatus();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		EasyTracker.getInstance(this).activityStart(this);
		
		// GA
		String title = getString(R.string.title_detail_one);
		// The tracker is fetched by screen title, and "&cd" sets the screen name on the app view
		// hit.
		Tracker tracker = GoogleAnalytics.getInstance(this).getTracker(title, getString(R.string.ga_trackingId));
		tracker.send(MapBuilder.createAppView().set("&cd", title).build());
		
		// The analytics session opened here is closed in onStop, so each start is paired with a
		// stop.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    	FlurryAgent.onPageView();
	}

	@Override
	public void onStop() {
		super.onStop();
		
		EasyTracker.getInstance(this).activityStop(this);
        FlurryAgent.onEndSession(this);
	}
}
