/*
 * Builds the app's main screen: a five-tab bottom bar bound to a view pager of fragments, plus a
 * title bar whose share button shows only on the first tab. Tab clicks go through changeFragment,
 * which sets the title, button and page and reports a tab action. Page changes flow back to the
 * bottom bar through onPageSelected. When the network is up, onCreate also starts a one-shot
 * location lookup, a delayed version check, the push service and a one-time install report. A
 * weakly held handler delivers the 10 s version check and the 30 s location timeout.
 */
package com.drarivik.everydayhalf.activity;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.drarivik.everydayhalf.ConfigManager;
import com.drarivik.everydayhalf.R;
import com.drarivik.everydayhalf.activity.adapter.HomeFragmentAdapter;
import com.drarivik.everydayhalf.data.Constants;
import com.drarivik.everydayhalf.data.PushUploader;
import com.drarivik.everydayhalf.data.RequestManager;
import com.drarivik.everydayhalf.data.URLConstants;
import com.drarivik.everydayhalf.data.V5Uploader;
import com.drarivik.everydayhalf.download.VersionChecker;
import com.drarivik.everydayhalf.entity.LocationInfo;
import com.drarivik.everydayhalf.fragment.BaseFragment;
import com.drarivik.everydayhalf.fragment.ClassFragment;
import com.drarivik.everydayhalf.fragment.LikeFragment;
import com.drarivik.everydayhalf.fragment.MoreFragment;
import com.drarivik.everydayhalf.fragment.ProductsFragment;
import com.drarivik.everydayhalf.fragment.WallfallFragment2;
import com.drarivik.everydayhalf.service.PushMsgService;
import com.drarivik.everydayhalf.widget.BottomBar;
import com.drarivik.everydayhalf.widget.NoScrollViewPager;
import com.drarivik.utils.Common;
import com.drarivik.utils.DataSharedPreferences;
import com.drarivik.utils.ToastUtils;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends FragmentActivity implements BottomBar.OnBottomClickListener, ViewPager.OnPageChangeListener, AMapLocationListener {
    /**
     * Tab indices 0..4 are shared by the bottom bar, the pager and m_fragmentList, so they must
     * follow the order of the addItem calls in initUI.
     */
    private final int TOOLBAR_SALEPRICE = 0;
    
    private final int TOOLBAR_AIGUANG = 1;
    
    private final int TOOLBAR_CLASS = 2;
    
    private final int TOOLBAR_LOVE = 3;
    
    private final int TOOLBAR_MORE = 4;
    
    private final int TOOLBAR_COUNT = 5;
    
    private BottomBar m_bottomBar = null;
    
    private static final int HANDLE_DELAY_TASK = 100;
    
    private static final int HANDLE_DELAY_LOCATION = 101;
    
    /**
     * Holds one fragment per tab, indexed by the TOOLBAR_ constants and filled by initFragment.
     */
    private BaseFragment[] m_fragmentList = new BaseFragment[TOOLBAR_COUNT];
    
    
    private Button m_btnShare = null;
    
    private TextView m_tvTitle = null;
    
    /**
     * True for the 2000 ms after a first back press; a second press inside that window exits.
     */
    private boolean m_bPressBack = false;
    
    private NoScrollViewPager m_viewpager = null;    
    
    /**
     * The handler holds the activity only weakly, so messages still queued after the activity is
     * gone do not keep it alive.
     */
    DelayHandler m_handler = new DelayHandler(MainActivity.this);
    
    
    LocationManagerProxy managerProxy = null;
    
    
    /**
     * Stays null until the first non-null fix arrives; onLocationTimeOver uses that to decide
     * whether to report failure.
     */
    AMapLocation m_mapLocation = null;
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        
        initUI(savedInstanceState);
        
        // Without a network only a toast is shown, and location, version check, push service and
        // both uploads are skipped for this launch. managerProxy then stays null, which
        // stopLocation tolerates.
        if(!Common.isNetWorkAvailable(getApplicationContext()))
        {
        	ToastUtils.toastLong(MainActivity.this, R.string.error_network);
        }
        else
        {
        	initMap();      
            startCheckVersion();
            startPushService();

            V5Uploader.getInstance().postV5(getApplicationContext(), Constants.V5_ACTION_OPEN);
            uploadInstallInfo();
        }
        
        
    }    
    
    @Override
	protected void onSaveInstanceState(Bundle outState) {
		
		// Keeps the selected tab and its title across recreation. initFragment reads them back
		// under the same "current" and "title" keys.
		outState.putInt("current", m_viewpager.getCurrentItem());
		outState.putCharSequence("title", m_tvTitle.getText());
		super.onSaveInstanceState(outState);
	}

	@Override
    protected void onResume()
    {
        super.onResume();
        
        // The notification flag lives in shared preferences. It is cleared right after use, so
        // only the first resume after it is set jumps to tab 0 and forces a refresh.
        DataSharedPreferences share = new DataSharedPreferences(getApplicationContext());
        boolean fromNotiry = share.getBoolean(Constants.KEY_NOTIFICATION, false);
        if(fromNotiry)
        {
        	m_viewpager.setCurrentItem(TOOLBAR_SALEPRICE);
        	m_fragmentList[TOOLBAR_SALEPRICE].onUpdate(true);
        	share.putBoolean(Constants.KEY_NOTIFICATION, false);
        }
        else
        {
        	// Otherwise, returning while the love tab is showing refreshes it, so its list is up
        	// to date on resume.
        	if (getCurrentItem() == TOOLBAR_LOVE && m_fragmentList[TOOLBAR_LOVE] != null)
            {
            	m_fragmentList[TOOLBAR_LOVE].onUpdate(true);
            }
        }
    }
    
    private void initUI(Bundle savedInstanceState)
    {
        m_bottomBar = (BottomBar)findViewById(R.id.id_bottombar);
        m_bottomBar.addItem(R.drawable.btn_saleprice, R.drawable.btn_saleprice_hl, R.string.bar_sale_price);
        m_bottomBar.addItem(R.drawable.btn_aiguang, R.drawable.btn_aiguang_hl, R.string.bar_aiguang);
        m_bottomBar.addItem(R.drawable.btn_class, R.drawable.btn_class_hl, R.string.bar_class);
        m_bottomBar.addItem(R.drawable.btn_love, R.drawable.btn_love_hl, R.string.bar_love);
        m_bottomBar.addItem(R.drawable.btn_more, R.drawable.btn_more_hl, R.string.bar_more);
        // attachUI runs after all five items are added. Item positions are the ones later passed
        // back to onBottomClick.
        m_bottomBar.attachUI();
        m_bottomBar.setOnBottomClickListener(this);
        
        m_tvTitle = (TextView)findViewById(R.id.title_mid);
        
        m_btnShare = (Button)findViewById(R.id.title_right);
        m_btnShare.setVisibility(View.VISIBLE);
        m_btnShare.setBackgroundResource(R.drawable.btn_transparent_selector);
        m_btnShare.setText(R.string.btn_share);
        m_btnShare.setOnClickListener(new View.OnClickListener()
        {            
            @Override
            public void onClick(View v)
            {                
                Intent intent = new Intent(MainActivity.this, ShareActivity.class);                
                startActivity(intent);
                
                V5Uploader.getInstance().postV5(getApplicationContext(), Constants.V5_ACTION_HOME_SHARE);
            }
        });
        
        m_viewpager = (NoScrollViewPager)findViewById(R.id.view_pager);   
        // Set before initFragment so that its setCurrentItem call also reaches onPageSelected and
        // keeps the bottom bar in step.
        m_viewpager.setOnPageChangeListener(this);
        initFragment(savedInstanceState);
        
        
        
    }
    
    private void showBtn(int index)
    {
    	if(index == TOOLBAR_SALEPRICE)
    	{
    		m_btnShare.setVisibility(View.VISIBLE);
    	}
    	else
    	{
    		m_btnShare.setVisibility(View.GONE);
    	}
    }
    
    /**
     * Appends the user id as the only query parameter. For example, a base URL ".../list" with uid
     * 42 gives ".../list?uid=42". A URL that already holds a query string would get a second "?".
     */
    public String getFragmentUrl(String url)
    {
    	return url + "?uid=" + ConfigManager.getUid(getApplicationContext());
    }
    
    private void initFragment(Bundle savedInstanceState)
    {
    	// Each slot is filled only while empty, so calling this again does not replace existing
    	// fragments.
    	if(m_fragmentList[TOOLBAR_SALEPRICE] == null)
    	{
    		m_fragmentList[TOOLBAR_SALEPRICE] = new ProductsFragment();
    		Bundle bundle = new Bundle();
    		bundle.putString(Constants.KEY_URL, 
    				getFragmentUrl(URLConstants.URL_PRODUCTS_LIST));
    		bundle.putString(Constants.KEY_IMAGELIST_URL, 
    				URLConstants.URL_SLIDE_IMAGE);
    		bundle.putInt(Constants.KEY_FRAGMENT_TYPE, Constants.FRAGMENT_TYPE_MAIN);
    		m_fragmentList[TOOLBAR_SALEPRICE].setArguments(bundle);
    	}    	
    	if(m_fragmentList[TOOLBAR_AIGUANG] == null)
    	{
    		m_fragmentList[TOOLBAR_AIGUANG] = new WallfallFragment2();
    		Bundle bundle = new Bundle();
    		bundle.putString(Constants.KEY_URL, 
    				getFragmentUrl(URLConstants.URL_LOVE_LIST));
    		m_fragmentList[TOOLBAR_AIGUANG].setArguments(bundle);
    	}    
    	
    	if(m_fragmentList[TOOLBAR_LOVE] == null)
    	{
    		m_fragmentList[TOOLBAR_LOVE] = new LikeFragment();
    		Bundle bundle = new Bundle();
    		bundle.putString(Constants.KEY_URL, 
    				getFragmentUrl(URLConstants.URL_LOVE_LIST));
    		bundle.putInt(Constants.KEY_FRAGMENT_TYPE, Constants.FRAGMENT_TYPE_LOVE);
    		
    		m_fragmentList[TOOLBAR_LOVE].setArguments(bundle);
    	}
    	
    	if(m_fragmentList[TOOLBAR_CLASS] == null)
    	{
    		m_fragmentList[TOOLBAR_CLASS] = new ClassFragment();
    	}    	
    	if(m_fragmentList[TOOLBAR_MORE] == null)
    	{
    		m_fragmentList[TOOLBAR_MORE] = new MoreFragment();
    	}
    	
    	// The cache count equals the number of tabs, so the pager is told to keep all five pages.
    	m_viewpager.setCacheCount(m_fragmentList.length);
        HomeFragmentAdapter adapter = new HomeFragmentAdapter(getSupportFragmentManager(), m_fragmentList);        
        m_viewpager.setAdapter(adapter);
        
        m_tvTitle.setText(R.string.app_name);
        int cur = 0;
        // On a fresh start, tab 0 and the app-name title are used, and the share button keeps the
        // visibility set in initUI. On recreation, the saved index and title are restored and the
        // button is matched to that index.
        if(savedInstanceState != null)
        {
        	cur = savedInstanceState.getInt("current");
        	m_tvTitle.setText(savedInstanceState.getCharSequence("title"));
        	showBtn(cur);
        }
        m_viewpager.setCurrentItem(cur);
    }
    
    private void changeFragment(int toolbarId)
    {
        // Tapping the current tab does nothing: no title change, no refresh and no analytics
        // event.
        if (getCurrentItem() == toolbarId)
            return;
        
        String v5_action = null;
        
        // The sale-price tab keeps this default, so its title is the app name.
        int resId = R.string.app_name;
        switch (toolbarId)
        {
        case TOOLBAR_SALEPRICE:
        	v5_action = Constants.V5_ACTION_TAB_TEJIA;
        	
            break;
        case TOOLBAR_AIGUANG:
            resId = R.string.bar_aiguang;
            v5_action = Constants.V5_ACTION_TAB_AIGUANG;
            break;
        case TOOLBAR_CLASS:
            resId = R.string.title_class;
            v5_action = Constants.V5_ACTION_TAB_CLASS;
            break;
        case TOOLBAR_LOVE:
            resId = R.string.title_love;
            v5_action = Constants.V5_ACTION_TAB_LIKE;
            // The love tab is refreshed every time it is switched to, not only on first display.
            m_fragmentList[TOOLBAR_LOVE].onUpdate(true);
            break;
        case TOOLBAR_MORE:
            resId = R.string.title_more;
            v5_action = Constants.V5_ACTION_TAB_MORE;
            break;
        default:
            break;
        }
        
        showBtn(toolbarId);
        m_tvTitle.setText(resId);
        
        m_viewpager.setCurrentItem(toolbarId);
        
        // Reports the tab action. For an index outside 0..4 the title becomes the app name and
        // v5_action stays null when passed here.
        V5Uploader.getInstance().postV5(getApplicationContext(), v5_action);
    }
    
    private int getCurrentItem()
    {
        // Falls back to tab 0 if the pager has not been looked up yet.
        return m_viewpager == null ? TOOLBAR_SALEPRICE : m_viewpager.getCurrentItem();
    }
    
    @Override
    public void onBottomClick(View v, int currentItem)
    {
        changeFragment(currentItem);
    }
    
    @Override
    public void onBackPressed()
    {
        
        if (!m_bPressBack)
        {
            m_bPressBack = true;
            ToastUtils.toastShort(MainActivity.this, R.string.note_exit);
            // The posted reset clears the flag after 2000 ms. For example, presses 1.5 s apart
            // exit the app, while presses 3 s apart show the toast twice.
            new Handler().postDelayed(new Runnable()
            {
                public void run()
                {
                    m_bPressBack = false;
                }
            }, 2000);
        }
        else
        {
            finish();
            super.onBackPressed();
        }
    }
    
    static class DelayHandler extends Handler
    {
        WeakReference<MainActivity> mActivity;
        
        DelayHandler(MainActivity activity)
        {
            mActivity = new WeakReference<MainActivity>(activity);
        }
        
        @Override
        public void handleMessage(Message msg)
        {
            // The referent can be null once the activity has been collected. Each case checks this
            // and isFinishing before calling back.
            MainActivity theActivity = mActivity.get();
            switch (msg.what)
            {
                case HANDLE_DELAY_TASK:
                    
                    if (theActivity != null && !theActivity.isFinishing())
                    {
                        theActivity.onVersionCheck();
                    }
                    
                    break;
                case HANDLE_DELAY_LOCATION:
                	
                	if (theActivity != null && !theActivity.isFinishing())
                    {
                		theActivity.onLocationTimeOver();
                    }
                	
                	break;
                default:
                    break;
            }
        }
    }
    
    private void startCheckVersion()
    {
        Message msg = m_handler.obtainMessage(HANDLE_DELAY_TASK);
        // The version check runs 10 s after launch and goes through handleMessage and
        // onVersionCheck.
        m_handler.sendMessageDelayed(msg, 10 * 1000);
    }
    
    private void onVersionCheck()
    {
        // The check only runs if the activity is still reported as running when the delayed
        // message fires.
        if (Common.isActivityRunning(getApplicationContext(), MainActivity.class.getName()))
        {
            VersionChecker checker = new VersionChecker(MainActivity.this, false, false, false);
            checker.check();
        }
    }
    
    private void startPushService()
    {
        // The service is started only when it is not already running, so repeated launches do not
        // start it again.
        if (!Common.isServiceRunning(getApplicationContext(), PushMsgService.class.getName()))
        {
            startService(new Intent(MainActivity.this, PushMsgService.class));
        }
    }
    
    @Override
    protected void onStart()
    {
        super.onStart();

        // EasyTracker start here is paired with activityStop in onStop. Likewise, the Flurry
        // session opened here is closed in onStop.
        EasyTracker.getInstance(this).activityStart(this);
        
        String screen_name = getString(R.string.app_name);
        Tracker t = GoogleAnalytics.getInstance(this).getTracker(
                screen_name, getString(R.string.ga_trackingId));
        // Sends an app-view hit whose screen name (the "&cd" field) is the app name.
        t.send(MapBuilder.createAppView().set("&cd", screen_name).build());
        FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
        FlurryAgent.onPageView();
    }
    
    @Override
    public void onStop()
    {
        super.onStop();

        EasyTracker.getInstance(this).activityStop(this);
        FlurryAgent.onEndSession(this);
    }
    
    private void uploadInstallInfo()
    {
    	DataSharedPreferences share = new DataSharedPreferences(getApplicationContext());
    	// The install report is sent until a successful response sets this flag. Failures leave it
    	// false, so the request is retried on the next launch that has a network.
    	boolean isUploaded = share.getBoolean("already_upload_install", false);
    	if(!isUploaded)
    	{
	    	String uid = ConfigManager.getUid(getApplicationContext());
	    	String channel = ConfigManager.getChannel(getApplicationContext());
	    	
	    	// The query carries aid=1, the uid as did and the channel as cid. No error listener is
	    	// given, so a failed request leaves nothing behind.
	    	JsonObjectRequest request = new JsonObjectRequest(
					Request.Method.GET,  URLConstants.URL_UPLOAD_INSTALL + "?aid=1&did=" + 
	    									uid + "&cid=" + channel, null,
					                        onSuccessListener(), null);
			        
			RequestManager.addRequest(request, this);
			
    	}
    }
    
    protected Response.Listener<JSONObject> onSuccessListener()
    {
        return new Response.Listener<JSONObject>()
        {
            
            @Override
            public void onResponse(JSONObject response)
            {
            	int error;
				try {
					// The flag is set only when "error" is 0. If the key is missing or not an int,
					// getInt throws, the exception is logged and the flag stays false.
					error = response.getInt("error");
					if(error == 0)
		    		{
					    DataSharedPreferences share = new DataSharedPreferences(getApplicationContext());
					    share.putBoolean("already_upload_install", true);
		    		}
				} catch (JSONException e) {
					e.printStackTrace();
				}
            }
        };
    }

	@Override
	public void onPageScrollStateChanged(int state) {		
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {		
	}

	@Override
	public void onPageSelected(int position) {
		// Keeps the bottom bar highlight in step with whichever page the pager now shows.
		m_bottomBar.setCurrentItem(position);
	}
		
	
	
	private void initMap()
	{
		// Device info is initialised before location updates start, so uploadDeviceInfo in
		// onLocationChanged has it ready.
		PushUploader.getInstance().initInfo(getApplicationContext());
		
		managerProxy = LocationManagerProxy.getInstance(this);
		// Asks the "lbs" provider for updates every 2000 ms or 10 m. Only the first non-null fix
		// is used, because onLocationChanged stops the updates.
		managerProxy.requestLocationUpdates("lbs", 2000, 10, this);
		
		Message msg = m_handler.obtainMessage(HANDLE_DELAY_LOCATION);
        // If no fix arrives within 30 s, onLocationTimeOver ends the lookup.
        m_handler.sendMessageDelayed(msg, 30 * 1000);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Leaving before a fix and before the timeout stops the updates here.
		stopLocation();
	}
	
	private void stopLocation()
	{
		// Safe to call more than once: after the first call managerProxy is null, so later calls
		// from the timeout or onDestroy do nothing.
		if (managerProxy != null) {
			managerProxy.removeUpdates(this);
			managerProxy.destory();
		}
		managerProxy = null;
	}

	@Override
	public void onLocationChanged(Location location) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	public void onLocationChanged(AMapLocation location) {
		
		if (location != null) {
			
			// The fix is stored before the upload, so a later timeout sees a fix even if building
			// or uploading the info throws.
			m_mapLocation = location;
			
			try {
				String code = location.getCityCode();	            
				LocationInfo loc = new LocationInfo();
	            loc.setCity(location.getCity());
	            String province = location.getProvince();
	            // An empty province falls back to the city name, so the province field is never
	            // left empty while a city is known.
	            if(TextUtils.isEmpty(province))
	            	province = location.getCity();
	            loc.setProvince(province);
	            loc.setCityCode(code);
	            
	            String country = getResources().getString(R.string.country);
	            loc.setCountry(country);
				PushUploader.getInstance().uploadDeviceInfo(loc);
				

			} catch (Exception e) {

			}

			stopLocation();// 销毁掉定位
		}
	}
	
	/**
	 * Runs 30 s after initMap. The failure toast appears only if no fix was ever received. Updates
	 * are stopped in either case.
	 */
	private void onLocationTimeOver()
	{
		if(m_mapLocation == null)
		{
			ToastUtils.toastShort(this, R.string.note_location_failed);
		}
		stopLocation();
	}
	

}
