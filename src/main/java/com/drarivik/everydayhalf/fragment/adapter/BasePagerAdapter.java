package com.drarivik.everydayhalf.fragment.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager over mList. Pages are made by buildPageViews, one createViewItem call per item, and the
 * count is the number of pages built.
 */
public abstract class BasePagerAdapter<T> extends PagerAdapter {

	protected Context mContext;
	protected List<T> mList = new ArrayList<T>();
	private List<View> mViews = new ArrayList<View>();

	public BasePagerAdapter(Context context) {
		mContext = context;
	}

	public abstract View createViewItem(int position);

	public void add(T item) {
		mList.add(item);
	}

	public void clear() {
		mList.clear();
		mViews.clear();
	}

	public void buildPageViews() {
		mViews.clear();
		for (int i = 0; i < mList.size(); i++) {
			mViews.add(createViewItem(i));
		}
	}

	@Override
	public int getCount() {
		return mViews.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = mViews.get(position);
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	/**
	 * Rebuilt pages are new views, so notifyDataSetChanged drops every old page.
	 */
	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}
}
