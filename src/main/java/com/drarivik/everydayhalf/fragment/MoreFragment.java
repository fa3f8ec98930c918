/*
 * Page that shows the app version and channel and handles three rows: share opens ShareActivity
 * and feedback opens UploadInfoActivity, each followed by posting its V5 action, while check
 * update runs a VersionChecker. All three rows use this fragment as their click listener and are
 * told apart by view id. onUpdate does nothing.
 */
package com.drarivik.everydayhalf.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drarivik.everydayhalf.ConfigManager;
import com.drarivik.everydayhalf.R;
import com.drarivik.everydayhalf.activity.MainActivity;
import com.drarivik.everydayhalf.activity.ShareActivity;
import com.drarivik.everydayhalf.activity.UploadInfoActivity;
import com.drarivik.everydayhalf.data.Constants;
import com.drarivik.everydayhalf.data.V5Uploader;
import com.drarivik.everydayhalf.download.VersionChecker;
import com.drarivik.utils.Common;

public class MoreFragment extends BaseFragment implements View.OnClickListener {

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_more, container, false);
		initUI(view);
		
		return view;
	}
	
	@Override
	public void onUpdate(Object tag){
		
	}
	
	private void initUI(View view){		
		TextView tv_version = (TextView)view.findViewById(R.id.more_version);
		// The label is "V", the version, "_" and the channel, so version 1.2 on channel abc shows
		// V1.2_abc.
		String ver = "V" + ConfigManager.getVersion(getActivity().getApplicationContext());
		ver += "_" + ConfigManager.getChannel(getActivity().getApplicationContext());
		tv_version.setText(ver);

		LinearLayout layout_share = (LinearLayout)view.findViewById(R.id.more_layout_share);
		layout_share.setOnClickListener(this);
		
		LinearLayout layout_feedback = (LinearLayout)view.findViewById(R.id.more_layout_feedback);
		layout_feedback.setOnClickListener(this);
		
		LinearLayout layout_check = (LinearLayout)view.findViewById(R.id.more_layout_checkupdate);
		layout_check.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.more_layout_share){
			Intent intent = new Intent(getActivity(), ShareActivity.class);
			startActivity(intent);
			
			// The V5 action is posted right after the launch, using the application context.
			V5Uploader.getInstance().postV5(
					getActivity().getApplicationContext(), Constants.V5_ACTION_MORE_SHARE);
		}else if(v.getId() == R.id.more_layout_feedback){
			Intent intent = new Intent(getActivity(), UploadInfoActivity.class);
			startActivity(intent);
			
			V5Uploader.getInstance().postV5(
					getActivity().getApplicationContext(), Constants.V5_ACTION_MORE_FEEDBACK);
		}else if(v.getId() == R.id.more_layout_checkupdate){
			onVersionCheck();
		}
	}
	
	private void onVersionCheck(){
		// Stops once detached, since both the context and the checker need the activity.
		if(getActivity() == null)
			return ;
		
		Context ctx = getActivity().getApplicationContext();
		// Runs the check only when Common.isActivityRunning reports MainActivity by class name;
		// otherwise the tap does nothing.
		if(Common.isActivityRunning(ctx, MainActivity.class.getName())){
			VersionChecker checker = new VersionChecker(getActivity());
			checker.check();
		}	
	}
}
