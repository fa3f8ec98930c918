/*
 * Shows a grid of product categories built from a fixed table of icon, name and root category id.
 * Tapping a cell opens ClassActivity with that row's root id and name string resource in a Bundle,
 * then posts the V5 action found at the same position in Constants.V5_ACTION_CLASS_LIST. onUpdate
 * does nothing here.
 */
package com.drarivik.everydayhalf.fragment;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleAdapter;

import com.drarivik.everydayhalf.R;
import com.drarivik.everydayhalf.activity.ClassActivity;
import com.drarivik.everydayhalf.data.Constants;
import com.drarivik.everydayhalf.data.V5Uploader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClassFragment extends BaseFragment {
	
	// {icon, name, root category id}
	private int [][] m_resList = {
			{R.drawable.ic_all, 	  R.string.class_all, 0},
			{R.drawable.ic_clothing,  R.string.class_clothing, 22},
			{R.drawable.ic_dailyuse,  R.string.class_dailyuse, 26},
			{R.drawable.ic_food,  	  R.string.class_food, 959},
			{R.drawable.ic_beauty,    R.string.class_beauty, 28},
			{R.drawable.ic_baby,	  R.string.class_baby, 27},
			{R.drawable.ic_book,	  R.string.class_book, 975},
			{R.drawable.ic_sport,     R.string.class_sport, 953},
			{R.drawable.ic_digit,     R.string.class_digit, 25},
			{R.drawable.ic_other,     R.string.class_other, 29}
	};
	
	AdapterView.OnItemClickListener m_onClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
								int position, long id) {
			// Guards the table lookups; V5_ACTION_CLASS_LIST is read at the same position, so its
			// order has to match the rows of m_resList.
			if(position < m_resList.length)
			{
				Intent intent = new Intent(getActivity(), ClassActivity.class);
				Bundle bd = new Bundle();
				bd.putInt(Constants.KEY_PRODUCT_ROOT_ID, m_resList[position][2]);
				// Passes the string resource id, not the text, so the receiver resolves the name
				// itself; tapping the second cell sends root id 22 with R.string.class_clothing.
				bd.putInt(Constants.KEY_CLASS_NAME, m_resList[position][1]);
				
				intent.putExtras(bd);
				startActivity(intent);
				
				V5Uploader.getInstance().postV5(getActivity().getApplicationContext(),
						Constants.V5_ACTION_CLASS_LIST[position]);
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_class, container, false);
		initUI(view);
		
		return view;
	}
	
	@Override
	public void onUpdate(Object tag){
		
	}
	
	private void initUI(View view){
		
		GridView gridView = (GridView)view.findViewById(R.id.class_gridview);
		
		List<Map<String, ?>> list = new ArrayList<Map<String, ?>>();
	    Map<String, Object> map;
	    Resources res = getActivity().getResources();
	    // One map per table row in order, so grid position i maps back to m_resList[i] in the
	    // click listener.
	    for (int i = 0; i<m_resList.length; i++){
	    	map = new HashMap<String, Object>();
	        map.put("icon", m_resList[i][0]);
	        map.put("name", res.getString(m_resList[i][1]));
	        
	        list.add(map);
	    }
	    
	    // SimpleAdapter binds each map's "icon" value to the picture view and its "name" value to
	    // the title view, pairing these two arrays index by index.
	    String from[] = { "icon", "name"};
	    int to[] = {  R.id.griditem_pic,  R.id.griditem_title};
	    
	    SimpleAdapter adapter = new SimpleAdapter(getActivity(), list, 
	    		R.layout.class_grid_item, from, to);
	    
	    gridView.setAdapter(adapter);
	    gridView.setOnItemClickListener(m_onClickListener);
	}
}
