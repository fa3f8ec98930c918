/*
 * ProductsFragment for the user's liked products, with removal by long press. A long press asks
 * for confirmation, and OK posts the item's product id with the user's uid to the cancel-like URL.
 * On success it posts the V5 unlike action, returns to the top and reloads the list. onUpdate
 * reloads from page 1 when given Boolean true.
 */
package com.drarivik.everydayhalf.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.android.volley.Response;
import com.drarivik.everydayhalf.ConfigManager;
import com.drarivik.everydayhalf.R;
import com.drarivik.everydayhalf.data.Constants;
import com.drarivik.everydayhalf.data.URLConstants;
import com.drarivik.everydayhalf.data.V5Uploader;
import com.drarivik.everydayhalf.entity.ProductInfo;
import com.drarivik.everydayhalf.volleyex.JsonObjectPostRequest;

import java.util.HashMap;

import org.json.JSONObject;

public class LikeFragment extends ProductsFragment{
	
	private AdapterView.OnItemLongClickListener m_onLongClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				final int position, long id) {
			
			new AlertDialog.Builder(getActivity()).setTitle(R.string.note)
			.setCancelable(false)
			.setMessage(R.string.note_delete)
			.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {	
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			})
			.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					onDeleteItem(position);
				}
			}).create().show();
			
			// Returning true consumes the long press so it is not also handled as a normal click.
			return true;
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		// ProductsFragment inflates the view and sets up m_listView first, so the long-click
		// listener can only be attached afterwards.
		View view = super.onCreateView(inflater, container, savedInstanceState);
		
		m_listView.setOnItemLongClickListener(m_onLongClickListener);
		
		return view;
	}
	
	@Override
	public void onUpdate(Object tag){
		// tag must be a non-null Boolean, or the cast or the unboxing throws.
		boolean bUpdate = (Boolean) tag;
		if(bUpdate && !TextUtils.isEmpty(m_urlProducts)){
			m_pageIndex = 1;
			if( m_listView != null )
				m_listView.setSelection(0);
			loadProductsList();	
		}
	}
	
	public void onDeleteItem(int pos){
		
		if(m_listAdaper == null || m_listAdaper.getCount() <1) 
			return;
		
		// List positions are shifted down by one before the adapter lookup, so a long press at
		// position 1 reads adapter item 0.
		ProductInfo item = (ProductInfo)m_listAdaper.getItem(pos-1);
		StringBuilder sb = new StringBuilder();
		sb.append(URLConstants.URL_LIKE_CANCEL);
		HashMap<String, String> params = new HashMap<String, String>();
        params.put("uid", ConfigManager.getUid(getActivity()));
        params.put("id", item.getProductId());
        JsonObjectPostRequest jsObjRequest = new JsonObjectPostRequest(sb.toString(), 
        		onDeleteSuccessListener(pos), onErrorListener(),params);
        executeRequest(jsObjRequest);
	}
	
	private Response.Listener<JSONObject> onDeleteSuccessListener(final int pos){
		return new Response.Listener<JSONObject>(){
			@Override
			public void onResponse(JSONObject response) {
				
				// Drops the refresh if the response arrives after the fragment detached or while
				// its activity is closing.
				if(getActivity() == null || getActivity().isFinishing())
					return ;
				
				String v5_action = Constants.V5_ACTION_DETAIL_UNLIKE;
				V5Uploader.getInstance().postV5(getActivity(), v5_action);
				
				updateToTop();
				loadProductsList();
			}
		};
	}	
}
