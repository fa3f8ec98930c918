/*
 * Fills a grid with images from an array of path or URI strings. Each cell is a square ImageView
 * one fifth of the screen width wide, center-cropped, with loading handed to the shared
 * ImageLoader and a placeholder shown for empty or failed loads.
 */
package com.drarivik.everydayhalf.fragment.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.drarivik.everydayhalf.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class UploadGridAdapter extends BaseAdapter {

	private DisplayImageOptions options = null;
	public UploadGridAdapter(Context context, String[] list) {
		super();
		m_ctx = context;
		mlist = list;
		// Integer division: on a screen 1080 px wide each cell is 216 px square.
		m_width = (int)(context.getResources().getDisplayMetrics().widthPixels) / 5;
		options = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.bg_list_icon)
		.showImageForEmptyUri(R.drawable.bg_list_icon)
		.showImageOnFail(R.drawable.bg_list_icon)
		.cacheInMemory()
		.cacheOnDisc()
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
	}

	private String[] mlist = null;
	private Context m_ctx = null;
	private final int GRID_COUNT = 4;
	private int m_width = 0;
	@Override
	public int getCount() {
		return mlist == null ? 0 : mlist.length;
	}

	@Override
	public Object getItem(int position) {
		// A position outside the array throws ArrayIndexOutOfBoundsException.
		return mlist == null ? null : mlist[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// Out-of-range positions return convertView unchanged.
		if (mlist != null && mlist.length > position) {
			ImageView imageView;
		    // A recycled view is cast straight to ImageView, since this adapter creates only
		    // ImageViews.
		    if (convertView == null) {  // if it's not recycled, initialize some attributes
		        imageView = new ImageView(m_ctx);
		        imageView.setLayoutParams(new AbsListView.LayoutParams(m_width, m_width));
		        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		    } else {
		        imageView = (ImageView) convertView;
		    }
		    
		    view = imageView;
		    String filepath = mlist[position];
		    ImageLoader.getInstance().displayImage(filepath, imageView, options);
		}
		return view;
	}

}
