/*
 * Photo picker grid that lets the user mark at most five photos from a list passed in the
 * fragment's arguments. The host activity must implement OnPhotoSelectClickListener, and the
 * select button hands the whole list back to it once at least one photo is marked. m_hasSelect
 * counts marked items: it is seeded from flags already set, and it drives the button label.
 */
package com.drarivik.everydayhalf.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.Toast;

import com.drarivik.everydayhalf.R;
import com.drarivik.everydayhalf.data.Constants;
import com.drarivik.everydayhalf.entity.PhotoInfo;
import com.drarivik.everydayhalf.fragment.adapter.PhotoAdapter;

import java.util.List;

public class PhotoFragment extends Fragment {
	
	private List<PhotoInfo> m_list = null;
	private GridView   m_gridView;
	private PhotoAdapter m_photoAdapter;
	private final int   SELECT_COUNT_MAX = 5;
	private int      m_hasSelect = 0; 
	private OnPhotoSelectClickListener onPhotoSelectClickListener;
	private Button      m_btnSelect = null;
	private View.OnClickListener m_onClickListener = new View.OnClickListener() {		
		@Override
		public void onClick(View v) {
			
			// The callback gets the full list, not only the marked items, so the receiver must
			// filter by isChoose.
			if(m_hasSelect > 0){			
				onPhotoSelectClickListener.onPhotoSelectClickListener(m_list);
			}
		}
	};
	
	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);
		
		if(onPhotoSelectClickListener == null){
			// Throws ClassCastException if the host activity does not implement the interface.
			onPhotoSelectClickListener = (OnPhotoSelectClickListener)activity;
		}
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requires arguments holding the list under Constants.KEY_OBJECT.
		m_list = (List<PhotoInfo>) getArguments().getSerializable(Constants.KEY_OBJECT);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (m_list != null) {
			m_list.clear();
			m_list = null;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container,  Bundle savedInstanceState) {
		// Reset here and recounted from the flags in onActivityCreated, so a recreated view does
		// not count twice.
		m_hasSelect = 0;
		View view = inflater.inflate(R.layout.fragment_photoselect, container, false);	
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		m_btnSelect = (Button)getView().findViewById(R.id.btn_photo_select);
		m_btnSelect.setOnClickListener(m_onClickListener);
		m_gridView = (GridView)getView().findViewById(R.id.photo_gridview);
		
		for(PhotoInfo item: m_list){
			if(item.isChoose())
				m_hasSelect ++;
		}
		
		m_gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if(m_list.get(position).isChoose()){
					m_list.get(position).setChoose(false);
					m_hasSelect --;
				}else{
					// The limit applies only to marking: with five marked, a sixth tap shows a
					// toast and changes nothing, while unmarking is always allowed.
					if(m_hasSelect < SELECT_COUNT_MAX){
						m_list.get(position).setChoose(true);
						m_hasSelect ++;
					}else{
						Toast.makeText(getActivity(), "最多选择5张图片！",
							Toast.LENGTH_SHORT).show();
					}
				}
				
				// At zero the button shows the plain OK text; otherwise btn_ok_ex is formatted
				// with the count, so three marked fills in 3.
				if(m_hasSelect == 0)
					m_btnSelect.setText(R.string.btn_ok);
				else{
					String btnText = getResources().getString(R.string.btn_ok_ex);
					btnText = String.format(btnText,m_hasSelect);
					m_btnSelect.setText(btnText);
				}
					
				m_photoAdapter.notifyDataSetChanged();
			}
		});
		
		if(getActivity() !=null ){
			m_photoAdapter = new PhotoAdapter(getActivity(), m_list);
			m_gridView.setAdapter(m_photoAdapter);
		}
	}
	
	public interface OnPhotoSelectClickListener { 
	    public void onPhotoSelectClickListener(List<PhotoInfo> list); 
	}
}
