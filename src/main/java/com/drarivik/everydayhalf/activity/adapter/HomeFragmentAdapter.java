/*
 * Feeds a fixed fragment array to a pager, one page per slot, with getCount equal to the array
 * length.
 */
package com.drarivik.everydayhalf.activity.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class HomeFragmentAdapter extends FragmentPagerAdapter {

	private Fragment[] mList = null;
	public HomeFragmentAdapter(FragmentManager fm, Fragment[] list) {
		super(fm);
		mList = list;
	}

	@Override
	public Fragment getItem(int position) {
		return mList[position];
	}

	@Override
	public int getCount() {
		return mList.length;
	}
	
	@Override
	public int getItemPosition(Object object) {		
        // Reporting every item as moved makes the pager drop and re-add all pages on
        // notifyDataSetChanged.
        return POSITION_NONE;  
    }  

}
