/*
 * Shows one full-size banner image per ImageInfo in a pager, using the inherited mList and
 * mContext. createViewItem builds a stretched ImageView, stores its ImageInfo as the tag and hands
 * loading to the shared ImageLoader. A tap reads that tag back, opens WebviewActivity with the
 * item's URL and title, and then reports a banner action chosen by the slide's place in the list.
 */
package com.drarivik.everydayhalf.fragment.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.drarivik.everydayhalf.R;
import com.drarivik.everydayhalf.activity.WebviewActivity;
import com.drarivik.everydayhalf.data.Constants;
import com.drarivik.everydayhalf.data.V5Uploader;
import com.drarivik.everydayhalf.entity.ImageInfo;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 大图轮播Adapter
 * 
 */
public class ProductFlowPageAdapter extends BasePagerAdapter<ImageInfo> implements View.OnClickListener{
	/**
	 * One placeholder covers loading, an empty URI and a failed load. Results are cached in memory
	 * and on disc, and RGB_565 uses 2 bytes per pixel instead of 4.
	 */
	private DisplayImageOptions optionsBig = null;
	
	public ProductFlowPageAdapter(Activity context) {
		super(context);
		optionsBig = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.bg_imageflow)
		.showImageForEmptyUri(R.drawable.bg_imageflow)
		.showImageOnFail(R.drawable.bg_imageflow)
		.cacheInMemory()
		.cacheOnDisc()
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
	}

	@Override
	public View createViewItem(int position) {
		ImageInfo item = mList.get(position);
		ImageView view = new ImageView(mContext);
		
		view.setOnClickListener(this);
		view.setScaleType(ImageView.ScaleType.FIT_XY);
		// The tag lets onClick recover the item without tracking positions.
		view.setTag(item);
		ImageLoader.getInstance().displayImage(item.getImgUrl(), view, optionsBig);
		return view;
	}

	@Override
	public void onClick(View v) {
		ImageInfo item = (ImageInfo) v.getTag();
		if (item != null) {
			Intent intent = new Intent(mContext, WebviewActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString(Constants.KEY_URL, item.getUrl());
			bundle.putString(Constants.KEY_TITLE, item.getTitle());
			intent.putExtras(bundle);
			
			mContext.startActivity(intent);
			
			// V5
			int id = mList.indexOf(item) + 1; // the slide's place: nothing sets ImageInfo's id
			postV5(id);
		}
	}

	private void postV5(int id) {
		String v5_action = null;
		// Example: the slide at index 0 gives id 1 and BANNER1; index 5 gives id 6 and
		// BANNER_OTHER.
		switch (id) {
		case 1:
			v5_action = Constants.V5_ACTION_BANNER1;
			break;
		case 2:
			v5_action = Constants.V5_ACTION_BANNER2;
			break;
		case 3:
			v5_action = Constants.V5_ACTION_BANNER3;
			break;
		case 4:
			v5_action = Constants.V5_ACTION_BANNER4;
			break;
		case 5:
			v5_action = Constants.V5_ACTION_BANNER5;
			break;
		default:
			v5_action = Constants.V5_ACTION_BANNER_OTHER;
			break;
		}
		V5Uploader.getInstance().postV5(mContext, v5_action);
	}

}
