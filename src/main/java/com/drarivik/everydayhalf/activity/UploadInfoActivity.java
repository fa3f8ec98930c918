/*
 * Serves two modes, chosen by whether the intent carried a KEY_PATH string. With paths it is the
 * product-upload form: it shows the images in a grid and posts text plus the uploaded names to the
 * product URL. Without paths it is a feedback form that posts to the feedback URL. The send button
 * picks the mode through isUploadProductInfo. Both requests share onSuccessListener, which toasts
 * for the current mode and closes the screen on success. m_pathList and m_uploadName are set once
 * in initUI and read later by the grid, the item listener and the upload request.
 */
package com.drarivik.everydayhalf.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.drarivik.everydayhalf.R;
import com.drarivik.everydayhalf.data.Constants;
import com.drarivik.everydayhalf.data.URLConstants;
import com.drarivik.everydayhalf.data.V5Uploader;
import com.drarivik.everydayhalf.fragment.adapter.UploadGridAdapter;
import com.drarivik.everydayhalf.volleyex.JsonObjectPostRequest;
import com.drarivik.everydayhalf.widget.CustomGridView;
import com.drarivik.utils.FileUtils;
import com.drarivik.utils.ToastUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadInfoActivity extends BaseActivity{

    /**
     * Main text; both modes refuse to send while it is empty.
     */
    private EditText m_etContent              = null;
    /**
     * Optional contact field; it is sent only when non-empty.
     */
    private EditText m_etContact              = null;
    
    /**
     * Paths split from KEY_PATH on "##"; null keeps the screen in feedback mode.
     */
    private String[] m_pathList               = null;
    /**
     * "|"-joined server file names from ShareActivity, sent as the "picture" field.
     */
    private String m_uploadName               = null;
    
    @Override
    public int getLayoutId() {
        return R.layout.activity_uploadinfo;
    }

    @Override
    public void initUI() {
        Bundle bundle = getIntent().getExtras();
        // Without a KEY_PATH string both fields stay null, and the screen acts as the feedback
        // form.
        if(bundle != null && bundle.getString(Constants.KEY_PATH) != null){
            String paramsPath = bundle.getString(Constants.KEY_PATH);
            m_pathList = paramsPath.split("##");
            m_uploadName = bundle.getString(Constants.KEY_UPLOAD_NAME);
        }
        m_etContent = (EditText) findViewById(R.id.edit_content);
        m_etContact = (EditText) findViewById(R.id.edit_qq);
        
        // init title bar.
        TextView tvTitle = (TextView) findViewById(R.id.title_mid);
        
        // The mode sets the title, and only upload mode builds the image grid.
        if(isUploadProductInfo()){
            tvTitle.setText(R.string.title_uploadinfo);
            initGridView();
        }else{
            tvTitle.setText(R.string.more_feedback);
        }
        
        Button btnSend = (Button) findViewById(R.id.title_right);
        btnSend.setVisibility(View.VISIBLE);
        btnSend.setBackgroundResource(R.drawable.btn_transparent_selector);
        btnSend.setText(R.string.btn_send);
        btnSend.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                // The mode is checked on each click, but it cannot change, because m_pathList is
                // only set in initUI.
                if(isUploadProductInfo()){
                    uploadProductInfo();
                }else{
                    sendFeedback();
                }
            }
        });

        Button btnBack = (Button) findViewById(R.id.title_left);
        btnBack.setVisibility(View.VISIBLE);
        btnBack.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
    
    @Override
    public void initData() {
    }

    /**
     * Shows the grid, relabels the content field as a product title and binds the adapter to
     * m_pathList. It is only called in upload mode, so m_pathList is non-null here.
     */
    private void initGridView(){
        TextView tvTitle = (TextView) findViewById(R.id.edit_title);
        tvTitle.setText(R.string.upload_title);
        m_etContent.setHint(R.string.upload_title_hint);
        
        CustomGridView gridView = (CustomGridView) findViewById(R.id.upload_gridview);
        gridView.setVisibility(View.VISIBLE);
        gridView.setOnItemClickListener(m_listener);
        UploadGridAdapter adapter = new UploadGridAdapter(this, m_pathList);
        gridView.setAdapter(adapter);
    }
    
    private boolean isUploadProductInfo(){
        // An empty array also counts as feedback mode.
        return m_pathList != null && m_pathList.length > 0;
    }
    
    /**
     * Passes the whole path list plus the tapped position, so ImagePreviewActivity can open at
     * that image.
     */
    AdapterView.OnItemClickListener m_listener = new AdapterView.OnItemClickListener() {
        
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Intent intent = new Intent(UploadInfoActivity.this, ImagePreviewActivity.class);
            Bundle bundle = new Bundle();
            bundle.putStringArray(Constants.KEY_PATH_LIST, m_pathList);
            bundle.putInt(Constants.KEY_INDEX, position);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    };
    
    /**
     * Empty content shows a toast and sends nothing. Otherwise it posts the content and optional
     * contact to the feedback URL and calls V5Uploader.postV5 with the feedback action.
     */
    private void sendFeedback(){
        String strContent = m_etContent.getEditableText().toString();
        if(TextUtils.isEmpty(strContent)){
            ToastUtils.toastShort(this, R.string.feedback_empty);
        }else{
            String strContact = m_etContact.getEditableText().toString();
            HashMap<String, String> params = new HashMap<String, String>();
            params.put(Constants.KEY_CONTENT, strContent);
            if(!TextUtils.isEmpty(strContact)){
                params.put(Constants.KEY_CONTACT, strContact);
            }
            
            JsonObjectPostRequest jsonObjectRequest = new JsonObjectPostRequest(URLConstants.URL_FEEDBACK, 
                    onSuccessListener(), onErrorListener(null), params);
            executeRequest(jsonObjectRequest);
            
            // Called right after the request is queued, without waiting for its response.
            V5Uploader.getInstance().postV5(getApplicationContext(), Constants.V5_ACTION_SEND_FEEDBACK);
        }
    }
    /**
     * Shared by both modes. An "error" value above 0 shows a failure toast and keeps the screen
     * open for another try. Zero or below shows the success toast for the current mode and
     * finishes. A missing "error" key is only logged, with no toast.
     */
    private Response.Listener<JSONObject> onSuccessListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject json) {
                if(isFinishing()){
                    return;
                }

                try {
                    int error = json.getInt("error");
                    if(error > 0){
                        ToastUtils.toastShort(UploadInfoActivity.this, R.string.feedback_failed);
                    }else{
                        if(isUploadProductInfo()){
                            ToastUtils.toastShort(UploadInfoActivity.this, R.string.upload_upload_success);
                        }else{
                            ToastUtils.toastShort(UploadInfoActivity.this, R.string.feedback_success);
                        }
                        finish();
                    }
                    
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }
    
    /**
     * Joins the local file names of m_pathList, each followed by "|", so two paths give
     * "a.jpg|b.jpg|". Needs m_pathList to be non-null.
     */
    private String parseImageName(){
        StringBuilder builder = new StringBuilder();
        for(int index = 0; index < m_pathList.length; index ++){
            String name = FileUtils.getFileName(m_pathList[index]);
            builder.append(name);
            builder.append("|");
        }
        
        return builder.toString();
    }
    
    /**
     * Works like sendFeedback but posts to the product URL. It adds the server-side names from
     * ShareActivity as "picture" and reports the share action.
     */
    private void uploadProductInfo(){
        String strContent = m_etContent.getEditableText().toString();
        if(TextUtils.isEmpty(strContent)){
            ToastUtils.toastShort(this, R.string.upload_empty);
        }else{
            String strContact = m_etContact.getEditableText().toString();
            HashMap<String, String> params = new HashMap<String, String>();
            params.put(Constants.KEY_CONTENT, strContent);
            if(!TextUtils.isEmpty(strContact)){
                params.put(Constants.KEY_CONTACT, strContact);
            }
            
            // ShareActivity already stripped the trailing "|", so the value reads like
            // "a.jpg|b.jpg".
            params.put("picture", m_uploadName);
            JsonObjectPostRequest jsonObjectRequest = new JsonObjectPostRequest(URLConstants.URL_UPLOAD_PRODUCT, 
                    onSuccessListener(), onErrorListener(null), params);
            executeRequest(jsonObjectRequest);
            V5Uploader.getInstance().postV5(getApplicationContext(), Constants.V5_ACTION_SEND_SHARE);
        }
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        // Starts the analytics session; onStop ends it.
        EasyTracker.getInstance(this).activityStart(this);
        String analytics_title = getString(R.string.title_upload_info);
        Tracker tracker = GoogleAnalytics.getInstance(this).getTracker(analytics_title, getString(R.string.ga_trackingId));
        tracker.send(MapBuilder.createAppView().set("&cd", analytics_title).build());

        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
        FlurryAgent.onPageView();
    }
    
    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
        FlurryAgent.onEndSession(this);
    }
}
