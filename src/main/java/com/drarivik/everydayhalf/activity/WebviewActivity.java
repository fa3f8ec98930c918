/*
 * Shows a web page in an in-app WebView, with the URL and title taken from the intent extras, plus
 * back, forward and reload buttons. initView reads the extras and wires the WebView, and onCreate
 * then loads mDataUrl if one was given. The WebViewClient decides whether links load inside this
 * view. The WebChromeClient drives the progress bar and the title, and on each new title it sets
 * the back and forward button images from the page history. WebHandler forwards messages through a
 * weak reference to handleMessage, which maps codes 1 to 4 onto the same button images.
 */
package com.drarivik.everydayhalf.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.drarivik.everydayhalf.R;
import com.drarivik.everydayhalf.data.Constants;
import com.drarivik.utils.LogUtils;

import java.lang.ref.WeakReference;

public class WebviewActivity extends Activity implements View.OnClickListener {
    
    private WebView mWeb;
    private ProgressBar mProgressBar;
    private String mDataUrl = null;
    private Button goPrevious;
    private Button goNext;
    private Button goRefresht;
    /**
     * Defaults to true, which keeps followed links inside this WebView; the extras can turn it
     * off.
     */
    private boolean m_shouldOverrideUrlLoading        = true;

    private LinearLayout m_layoutRoot = null;
    
    /**
     * Created together with the activity, so it uses the looper of the thread that builds the
     * activity, the main thread.
     */
    WebHandler mHandler = new WebHandler(this);
    
    /**
     * Static, with only a WeakReference to the activity, so pending messages don't keep it alive.
     * Messages that arrive after it is collected are dropped.
     */
    static class WebHandler extends Handler{
        WeakReference<WebviewActivity> mActivity;
        
        WebHandler(WebviewActivity activity){
            mActivity = new WeakReference<WebviewActivity>(activity);
        }
        
        @Override
        public void handleMessage(Message msg) {
            LogUtils.w("WebviewActivity" + "______________________44444");
            WebviewActivity theActivity = mActivity.get();
            if(theActivity != null){
                theActivity.handleMessage(msg);
            }
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        initView();
        // mDataUrl is set only when extras exist, so without extras no page is loaded.
        if(mDataUrl != null){
            mWeb.loadUrl(mDataUrl);
        }
        LogUtils.w("WebviewActivity" + "_________mDataUrl = " + mDataUrl);
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initView() {
    	 m_layoutRoot = (LinearLayout) findViewById(R.id.root);

        Bundle bundle = getIntent().getExtras();
        // All view wiring sits inside this check, so without extras the web view, progress bar and
        // navigation buttons are never set up.
        if (bundle != null) {
            m_shouldOverrideUrlLoading = bundle.getBoolean(Constants.KEY_SHOULD_OVERRRIDE_WEBVIEW, true);

            mDataUrl = bundle.getString(Constants.KEY_URL);
            String title = bundle.getString(Constants.KEY_TITLE);
            // Final so the WebChromeClient below can change it when a page reports its title.
            final TextView titleText =(TextView) findViewById(R.id.title_mid);
            if(!TextUtils.isEmpty(title)){
                titleText.setText(title);
            }else{
                titleText.setText("");
            }
            
            
            Button btnBack = (Button) findViewById(R.id.title_left);
            btnBack.setVisibility(View.VISIBLE);
            btnBack.setBackgroundResource(R.drawable.btn_close_selector);
            btnBack.setOnClickListener(this);
            
            mProgressBar = (ProgressBar) findViewById(R.id.progressbar);
            goPrevious = (Button) findViewById(R.id.go_previous);
            goNext = (Button) findViewById(R.id.go_next);
            goRefresht = (Button) findViewById(R.id.go_refresht);
            goPrevious.setOnClickListener(this);
            goNext.setOnClickListener(this);
            goRefresht.setOnClickListener(this);
            mWeb = (WebView) findViewById(R.id.webView);
            WebSettings webSettings = mWeb.getSettings();
            webSettings.setJavaScriptEnabled(true);
            
            mWeb.setWebViewClient(new WebViewClient(){
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                	if(isFinishing()){
                		return false;
                	}
                	
                    if(m_shouldOverrideUrlLoading){
                        view.loadUrl(url);
                        return true;
                    }
                    
                    return false;
                }
            });
            mWeb.requestFocusFromTouch();
            mWeb.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int progress) {
                	if(isFinishing()){
                		return;
                	}
                	
                    // The bar is shown for progress 1 to 99 and hidden at 100. A report of 0
                    // leaves its visibility unchanged.
                    if (progress > 0 && progress < 100) {
                        mProgressBar.setVisibility(View.VISIBLE);
                        mProgressBar.setProgress(progress);
                    } else if (progress == 100) {
                        mProgressBar.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onReceivedTitle(WebView view, String title) {
                	if(isFinishing()){
                		return;
                	}
                	
                	super.onReceivedTitle(view, title);
                    // The page title replaces the title passed in the extras.
                    titleText.setText(title);
                    LogUtils.w("WebviewActivity" + "______________________333333");
                    // Images follow history: on the first page canGoBack is false, so the back
                    // button gets back_black_bg.
                    if(view.canGoBack()){
                        goPrevious.setBackgroundResource(R.drawable.btn_pre_selector);
                    }else{
                        goPrevious.setBackgroundResource(R.drawable.back_black_bg);
                    }
        
                    if(view.canGoForward()){
                        goNext.setBackgroundResource(R.drawable.btn_next_selector);
                    }else{
                        goNext.setBackgroundResource(R.drawable.go_next_bg);
                    }
                }
            });
        }
    }
    
    /**
     * Codes 1 and 3 set the images used when back or forward history exists, and 2 and 4 the ones
     * used when it doesn't, matching onReceivedTitle. Other codes and messages arriving while
     * finishing are ignored.
     */
    private void handleMessage(Message msg){
    	if(isFinishing()){
    		return;
    	}
    	
        switch(msg.what){
            case 1:
                goPrevious.setBackgroundResource(R.drawable.btn_pre_selector);
                break;
            case 2:
                goPrevious.setBackgroundResource(R.drawable.back_black_bg);
                break;
            case 3:
                goNext.setBackgroundResource(R.drawable.btn_next_selector);
                break;
            case 4:
                goNext.setBackgroundResource(R.drawable.go_next_bg);
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        LogUtils.w("WebviewActivity" + "______________________55555");
        // The navigation buttons act on the WebView history. The new button images arrive with the
        // next onReceivedTitle call.
        switch (v.getId()) {
        case R.id.go_previous:
            mWeb.goBack();
            break;
        case R.id.go_next:
            mWeb.goForward();
            break;
        case R.id.go_refresht:
            mWeb.reload();
            break;

        case R.id.title_left:
            finish();
            break;
        default:
            break;
         }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Starts the analytics session with the title_detail_two screen name; onStop ends it.
        EasyTracker.getInstance(this).activityStart(this);
        String analytics_title = getString(R.string.title_detail_two);
        Tracker tracker = GoogleAnalytics.getInstance(this).getTracker(analytics_title, getString(R.string.ga_trackingId));
        tracker.send(MapBuilder.createAppView().set("&cd", analytics_title).build());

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
