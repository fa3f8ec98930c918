/*
 * Shows a full-screen pager of the images named by the "path_list" string array extra, opening on
 * the page given by the "index" extra (0 when absent). Every page view is built up front by
 * buildPageViews before the adapter is set, so the pager only adds and removes views that already
 * exist.
 */
package com.drarivik.everydayhalf.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarivik.everydayhalf.R;
import com.drarivik.everydayhalf.data.Constants;
import com.drarivik.everydayhalf.fragment.adapter.BasePagerAdapter;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Pages through the "path_list" images, starting at "index".
 */
public class ImagePreviewActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_imagepreview);

		TextView tvTitle = (TextView) findViewById(R.id.title_mid);
		tvTitle.setText(R.string.title_imagepreview);

		Button btnBack = (Button) findViewById(R.id.title_left);
		btnBack.setVisibility(View.VISIBLE);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		BasePagerAdapter<String> adapter = new BasePagerAdapter<String>(this) {
			@Override
			public View createViewItem(int position) {
				// mContext is this activity, passed to the adapter's constructor.
				ImageView view = new ImageView(mContext);
				view.setScaleType(ImageView.ScaleType.FIT_CENTER);
				// The paths are the picker's "file://" uris.
				ImageLoader.getInstance().displayImage(mList.get(position), view);
				return view;
			}
		};
		String[] pathList = getIntent().getStringArrayExtra(Constants.KEY_PATH_LIST);
		for (String path : pathList) {
			adapter.add(path);
		}
		// Must run after every add: getCount is the number of built pages, so items added later
		// stay off screen until this is called again.
		adapter.buildPageViews();

		ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
		viewPager.setAdapter(adapter);
		// Set after setAdapter, so the pager already has the built pages to move to.
		viewPager.setCurrentItem(getIntent().getIntExtra(Constants.KEY_INDEX, 0));
	}
}
