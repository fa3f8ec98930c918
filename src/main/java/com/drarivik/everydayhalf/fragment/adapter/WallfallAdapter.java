/*
 * Drives a waterfall grid of product cards held in mInfos, with a head-view mode used before any
 * data arrives. In that mode setHeadView leaves a single placeholder item and getView returns the
 * head for every position. setList leaves head mode by replacing the items. Each card stores its
 * current position in its holder, so a tap finds its product, opens WebviewActivity on the product
 * URL and then posts a goods event.
 */
package com.drarivik.everydayhalf.fragment.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.drarivik.everydayhalf.R;
import com.drarivik.everydayhalf.activity.WebviewActivity;
import com.drarivik.everydayhalf.data.Constants;
import com.drarivik.everydayhalf.data.V5Uploader;
import com.drarivik.everydayhalf.entity.ProductInfo;
import com.drarivik.everydayhalf.widget.ScaleImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class WallfallAdapter extends BaseAdapter implements View.OnClickListener {
	private DisplayImageOptions options = null;

	public WallfallAdapter(Context context) {
		super();
		this.mContext = context;
		mInfos = new ArrayList<ProductInfo>();
		options = new DisplayImageOptions.Builder()
			.showStubImage(R.drawable.wallfall_default)
			.showImageForEmptyUri(R.drawable.wallfall_default)
			.showImageOnFail(R.drawable.wallfall_default)
			.cacheInMemory()
			.cacheOnDisc()
			.bitmapConfig(Bitmap.Config.RGB_565)
			.build();
	}

	private Context mContext;
	private List<ProductInfo> mInfos;

	/**
	 * While this is non-null, getView returns it for every position, whatever mInfos holds.
	 */
	private View m_headView = null;

	/**
	 * Clears every item and adds one placeholder, so getCount becomes 1 and the head shows once.
	 */
	public void setHeadView(View v) {
		if (v == null || mInfos == null) {
			return;
		}

		mInfos.clear();

		m_headView = v;
		mInfos.add(0, new ProductInfo());
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (m_headView != null) {
			return m_headView;
		}
		
		ProductInfo duitangInfo = mInfos.get(position);
		ViewHolder holder = null;
		// A recycled head view has no holder: a row is inflated instead.
		if (convertView == null || convertView.getTag() == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.wall_list_item, null);
			convertView.setOnClickListener(this);
			holder = new ViewHolder();
			holder.imageView = (ScaleImageView) convertView.findViewById(R.id.news_pic);
			holder.tvTitle = (TextView) convertView.findViewById(R.id.wall_title);
			holder.tvPrice = (TextView) convertView.findViewById(R.id.wall_price);
			holder.tvOriginalPrice = (TextView) convertView.findViewById(R.id.wall_price_pre);
			// The strike-through flag stays on the recycled view's Paint, so it is set once at
			// inflation.
			holder.tvOriginalPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
			holder.tvCount = (TextView) convertView.findViewById(R.id.wall_like_count);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Every card passes the same 240 x 330 values to ScaleImageView.
		holder.imageView.setImageWidth(240);
		holder.imageView.setImageHeight(330);
		// Updated on each bind, so a recycled card's tap resolves to the item now shown, not the
		// one it was first made for.
		holder.pos = position;

		holder.tvTitle.setText(duitangInfo.getTitle());
		// Prices are shown with a "¥" sign joined in front of the value.
		holder.tvPrice.setText("¥" + duitangInfo.getPrice());
		holder.tvOriginalPrice.setText("¥" + duitangInfo.getOriginalPrice());
		holder.tvCount.setText(String.valueOf(duitangInfo.getUserLoveCount()));
		ImageLoader.getInstance().displayImage(duitangInfo.getImageUrl(), holder.imageView, options);
		return convertView;
	}

	@Override
	public int getCount() {
		return mInfos.size();
	}

	@Override
	public Object getItem(int position) {
		return mInfos.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every item reports id 0, so ids can't tell items apart.
		return 0;
	}

	/**
	 * Appends after any placeholder without leaving head mode or notifying the list.
	 */
	public void addItemLast(List<ProductInfo> datas) {
		if (datas == null || datas.size() == 0) {
			return ;
		}
		mInfos.addAll(datas);
	}

	/**
	 * Null or empty input is ignored and keeps the head. Otherwise the items are replaced by a copy
	 * of the caller's list and the head is dropped.
	 */
	public void setList(List<ProductInfo> datas) {
		if (datas == null || datas.size() == 0) {
			return ;
		}
		mInfos.clear();
		m_headView = null;
		mInfos.addAll(datas);
	}

	class ViewHolder {
		ScaleImageView imageView;
		int pos;
		TextView tvTitle;
		TextView tvPrice;
		TextView tvOriginalPrice;
		TextView tvCount;
	}

	@Override
	public void onClick(View v) {
		// The tag is always a ViewHolder, because only inflated cards get this listener.
		ViewHolder holder = (ViewHolder) v.getTag();
		
		int pos = holder.pos;
		
		ProductInfo item = mInfos.get(pos);
		
		Intent intent = new Intent(mContext, WebviewActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString(Constants.KEY_URL, item.getUrl());
		// Unlike the banner adapter, this passes no title and sets the override flag to false.
		bundle.putBoolean(Constants.KEY_SHOULD_OVERRRIDE_WEBVIEW, false);
		intent.putExtras(bundle);
		
		// The goods event is posted after the activity starts, using the application context.
		mContext.startActivity(intent);
		
		// V5
		V5Uploader.getInstance().postV5Goods(mContext.getApplicationContext(), item);
		
	}
}
