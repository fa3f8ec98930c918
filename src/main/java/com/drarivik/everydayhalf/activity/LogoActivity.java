/*
 * Shows a full-screen logo for two seconds, then opens MainActivity and closes itself. The logo
 * bitmap is decoded by hand so it can be recycled before the hand-over, and any pending hand-over
 * is cancelled if the splash is destroyed first.
 */
package com.drarivik.everydayhalf.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.drarivik.everydayhalf.R;

public class LogoActivity extends Activity {
	/**
	 * The delay is in milliseconds, so the logo stays up for two seconds.
	 */
	private final int SPLASH_DELAY_TIME = 2000;
	// 加载APP启动屏时图片
	private Bitmap m_bmpLogo = null;
	private Handler m_handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ImageView iv = new ImageView(this);
		iv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		iv.setScaleType(ImageView.ScaleType.FIT_XY);
		// The bitmap is kept in a field so gotoMainView can recycle it; setting a drawable id on
		// the view would give nothing to recycle.
		m_bmpLogo = BitmapFactory.decodeResource(getResources(), R.drawable.logo);
		iv.setImageBitmap(m_bmpLogo);
		
		setContentView(iv);
		
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				gotoMainView();
			}
		};

		m_handler.postDelayed(runnable, SPLASH_DELAY_TIME);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A splash left early, or recreated, hands over no more.
		m_handler.removeCallbacksAndMessages(null);
	}
	
	private void gotoMainView() {
		// The check keeps a second call from recycling a bitmap that is already gone.
		if (null != m_bmpLogo && !m_bmpLogo.isRecycled()) {
			// The view lets go of the picture first: the exit transition may draw it again.
			((ImageView) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0)).setImageBitmap(null);
			m_bmpLogo.recycle();
			m_bmpLogo = null;
			System.gc();
		}
		
		Intent it = new Intent(LogoActivity.this, MainActivity.class);
		startActivity(it);
		// Finishing removes the splash from the back stack, so back from the main screen does not
		// return to the logo.
		finish();
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		EasyTracker.getInstance(this).activityStart(this);
		
		// GA
		String title = getString(R.string.title_logo);
		Tracker tracker = GoogleAnalytics.getInstance(this).getTracker(title, getString(R.string.ga_trackingId));
		tracker.send(MapBuilder.createAppView().set("&cd", title).build());
		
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
