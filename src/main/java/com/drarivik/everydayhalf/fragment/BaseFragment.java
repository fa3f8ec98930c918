/*
 * Shared base for the app's fragments: it sends Volley requests through RequestManager tagged with
 * the fragment, cancels them all in onStop, and offers a lazily created progress dialog. The
 * default error listener dismisses that dialog and hides the optional loading layout before
 * toasting the error message. Subclasses implement onUpdate to refresh on demand.
 */
package com.drarivik.everydayhalf.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.RelativeLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.drarivik.everydayhalf.data.RequestManager;
import com.drarivik.utils.LogUtils;
import com.drarivik.utils.ToastUtils;

public abstract class BaseFragment extends Fragment {

	private ProgressDialog m_progressDialog = null;
	protected RelativeLayout m_layoutLoading = null;
	@Override
	public void onStop(){
		super.onStop();
		// Requests were added with this fragment as tag, so cancelling by tag stops their
		// callbacks from arriving after the fragment stops.
		RequestManager.cancelAll(this);
	}
	
	public abstract void onUpdate(Object tag);
	
	protected void executeRequest(Request<?> request){
		LogUtils.v("Request URL ____" + request.getUrl());
		RequestManager.addRequest(request, this);
	}
	
	protected  Response.ErrorListener onErrorListener(){
		return new Response.ErrorListener() {			
			@Override
			public void onErrorResponse(VolleyError error) {
				dismissProgressDialog();
				hideLoadingLayout();
				ToastUtils.toastLong(getActivity(), error.getMessage());
			}
		};
	}
	
	protected void hideLoadingLayout(){
		if( m_layoutLoading != null )
			m_layoutLoading.setVisibility(View.GONE);
	}
	
	private void initProgressDialog(int id){
        // Builds and shows a dialog only when none exists; later calls take showProgressDialog's
        // reuse branch instead.
        if (m_progressDialog == null){
        	m_progressDialog = new ProgressDialog(getActivity());
        	m_progressDialog.setMessage(getResources().getString(id));
        	m_progressDialog.show();
        }
	}
	
	protected void dismissProgressDialog(){
		if(m_progressDialog != null && m_progressDialog.isShowing()){
			m_progressDialog.dismiss();
		}
	}
	
	protected void showProgressDialog(int strID){
		Activity act = getActivity();
		// Skips when detached or finishing, so no dialog is shown for an activity that is going
		// away.
		if(act == null || act.isFinishing())
			return ;
		
        if (m_progressDialog != null){
        	m_progressDialog.setMessage(getResources().getString(strID));
        	m_progressDialog.show();
        }else
        	initProgressDialog(strID);
	}
}
