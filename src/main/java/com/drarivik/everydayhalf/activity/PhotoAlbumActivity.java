/*
 * Lets the user pick photos in two steps: a folder list, then the photos of the chosen folder,
 * each shown as a fragment in one container. Choosing a folder calls onPageLodingClickListener,
 * which passes that folder's photo list to switchFragment to show the photo grid. Confirming a
 * selection in the grid calls onPhotoSelectClickListener, which packs the chosen paths into the
 * result and finishes. The title-bar back button returns from the grid to the folder list, or
 * closes the screen from the folder list.
 */
package com.drarivik.everydayhalf.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.drarivik.everydayhalf.R;
import com.drarivik.everydayhalf.data.Constants;
import com.drarivik.everydayhalf.data.V5Uploader;
import com.drarivik.everydayhalf.entity.PhotoInfo;
import com.drarivik.everydayhalf.fragment.PhotoFolderFragment;
import com.drarivik.everydayhalf.fragment.PhotoFragment;

import java.io.Serializable;
import java.util.List;

public class PhotoAlbumActivity extends FragmentActivity 
								implements PhotoFragment.OnPhotoSelectClickListener,
											PhotoFolderFragment.OnPageLodingClickListener {

	private final int FRAGMENT_ALBUM = 0;
	
	private final int FRAGMENT_PHOTO = 1;
	
	private Fragment[] m_listFragment = null;
	
	/**
	 * -1 until the first switchFragment call. After that it holds FRAGMENT_ALBUM or
	 * FRAGMENT_PHOTO, and goBack reads it.
	 */
	private int m_curId = -1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_album);
		
		TextView tvTitle = (TextView)findViewById(R.id.title_mid);
		tvTitle.setText(R.string.title_album);
		
		Button btnBack = (Button)findViewById(R.id.title_left);
		btnBack.setVisibility(View.VISIBLE);
		btnBack.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				goBack();				
			}		
		});
		
		m_listFragment = new Fragment[2];
		switchFragment(FRAGMENT_ALBUM, null);		
		
		V5Uploader.getInstance().postV5(getApplicationContext(), Constants.V5_ACTION_PHOTO_SELECT);
	}
	
	private void goBack()
	{
		if(m_curId == FRAGMENT_ALBUM)
		{
			finish();
		}
		else
		{
			switchFragment(FRAGMENT_ALBUM, null);
		}
	}
	
	private void switchFragment(int to, List<PhotoInfo> listPhoto)
	{
		// Fragments are created lazily and cached by index, so returning to the folder list reuses
		// the same instance.
		if(m_listFragment[to] == null)
		{
			if(to == FRAGMENT_ALBUM)
				m_listFragment[to] = new PhotoFolderFragment();
			else
				m_listFragment[to] = new PhotoFragment();
		}
		
		Fragment curFragment = m_listFragment[to];
		FragmentTransaction fragmentTransaction = 
				getSupportFragmentManager().beginTransaction();
		List<Fragment> listFragment = getSupportFragmentManager().getFragments();
		boolean isexist = false;
		// A null fragment list is treated as the fragment not being present.
		if(listFragment != null)
		{
			isexist = listFragment.contains(curFragment);
		}
		// If the target fragment is already in the manager, nothing changes: no new arguments, no
		// replace, and m_curId stays as it is.
		if(!isexist)
		{
			Bundle bundle = new Bundle();
			if(to == FRAGMENT_PHOTO)
			{
				// The photo list is stored through a cast, so the list passed in must be
				// Serializable or the cast throws.
				bundle.putSerializable(Constants.KEY_OBJECT, (Serializable)listPhoto);
			}
			m_listFragment[to].setArguments(bundle);
			
			fragmentTransaction.replace(R.id.layout_container, curFragment);
			fragmentTransaction.commitAllowingStateLoss();
			m_curId = to;
		}		
	}

	@Override
	public void onPhotoSelectClickListener(List<PhotoInfo> list)
	{
		// 解析出list 选中路径
		StringBuilder sb = new StringBuilder();
		// Each chosen path is followed by "##". For example, chosen a.jpg and b.jpg give
		// "a.jpg##b.jpg##". With no photo chosen, the string is empty.
		for(PhotoInfo info : list)
		{
			if(info.isChoose())
			{
				sb.append(info.getImagePath());
				sb.append("##");
			}
		}
		
		Bundle bundle = new Bundle();
		bundle.putString(Constants.KEY_PATH, sb.toString());
		
		Intent data = new Intent();  
		data.putExtras(bundle);
		// The caller receives the joined paths under KEY_PATH in this result's extras.
		this.setResult(RESULT_CANCELED, data);
		
		finish();
	}

	@Override
	public void onPageLodingClickListener(List<PhotoInfo> list) {
		switchFragment(FRAGMENT_PHOTO, list);		
	}
	
	@Override
    protected void onStart()
    {
        super.onStart();

        EasyTracker.getInstance(this).activityStart(this);
        
        String screen_name = getString(R.string.title_album);
        Tracker t = GoogleAnalytics.getInstance(this).getTracker(
                screen_name, getString(R.string.ga_trackingId));
        t.send(MapBuilder.createAppView().set("&cd", screen_name).build());
        // The Flurry session and EasyTracker start here are ended by the matching calls in onStop.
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
	
}
