/*
 * Lets the user pick photos, uploads them one at a time to the product image endpoint, then hands
 * the server's file names to UploadInfoActivity. The photo button opens PhotoAlbumActivity with
 * request code 100. onActivityResult splits the returned "##"-joined path string into m_listPath
 * and starts the upload at index 0. Each UploadFilesTask posts one file as multipart form data off
 * the main thread. Its onPostExecute appends the returned file name to m_uploadName, advances
 * m_uploadIndex, and either starts the next upload or, after the last one, opens
 * UploadInfoActivity. These upload fields are shared by the whole chain, and a new selection
 * resets them.
 */
package com.drarivik.everydayhalf.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.drarivik.everydayhalf.R;
import com.drarivik.everydayhalf.data.Constants;
import com.drarivik.everydayhalf.data.URLConstants;
import com.drarivik.utils.FileUtils;
import com.drarivik.utils.ImageUtils;
import com.drarivik.utils.StringUtils;
import com.drarivik.utils.ToastUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareActivity extends BaseActivity implements View.OnClickListener {

    private int m_uploadIndex                     = 0;                    // 当前要上传的图片索引
    /**
     * Local paths of the selected images, split from m_paramsPath; m_uploadIndex walks this array.
     */
    private String[] m_listPath                   = null;
    /**
     * Raw "##"-joined path string, forwarded unchanged to UploadInfoActivity under KEY_PATH.
     */
    private String m_paramsPath                   = null;
    /**
     * Collects server file names, each followed by "|", for example "a.jpg|b.jpg|"; cleared at the
     * start of each new selection.
     */
    private StringBuilder m_uploadName            = new StringBuilder();

    @Override
    public int getLayoutId() {
        return R.layout.activity_share;
    }

    @Override
    public void initUI() {
        
        Button btn = (Button) findViewById(R.id.btn_photo);
        btn.setOnClickListener(this);
        // init title bar.
        TextView tvTitle = (TextView) findViewById(R.id.title_mid);
        tvTitle.setText(R.string.more_share);

        ImageView ivSharedIcon = (ImageView) findViewById(R.id.share_default_icon);
        // Uses the jiong drawable as the stub, empty-URI and failure image, caches in memory and
        // on disk, and decodes as RGB_565.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.jiong)
                .showImageForEmptyUri(R.drawable.jiong).showImageOnFail(R.drawable.jiong)
                .cacheInMemory().cacheOnDisc().bitmapConfig(Bitmap.Config.RGB_565).build();
        String uri = "drawable://" + R.drawable.jiong;
        ImageLoader.getInstance().displayImage(uri, ivSharedIcon, options);

        Button btnBack = (Button) findViewById(R.id.title_left);
        btnBack.setVisibility(View.VISIBLE);
        btnBack.setOnClickListener(this);
    }

    @Override
    public void initData() {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_photo:

            Intent intent = new Intent(this, PhotoAlbumActivity.class);
            // Request code 100 is the one matched in onActivityResult.
            startActivityForResult(intent, 100);
            break;

        case R.id.title_left:
            finish();
            break;
        default:
            break;
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The album result starts an upload only when it carries code 100, comes back as
        // RESULT_CANCELED and has an intent attached.
        if (requestCode == 100 && resultCode == RESULT_CANCELED && data != null) {
            // Drops names left from an earlier batch so this batch's list starts empty.
            m_uploadName.setLength(0);
            
            Bundle bundle = data.getExtras();
            if(bundle != null){
                m_paramsPath = bundle.getString(Constants.KEY_PATH);
                // A string without "##" gives a one-element array, so a single path still uploads.
                m_listPath = m_paramsPath.split("##");
                m_uploadIndex = 0;
                // Only the first upload starts here; each later one is started from onPostExecute.
                uploadImage(m_listPath[m_uploadIndex]);
            }
        }
    }
    
    /**
     * Runs after the last upload succeeds. It strips the trailing "|" so "a.jpg|b.jpg|" becomes
     * "a.jpg|b.jpg", closes the progress dialog, and passes the raw path string and the names to
     * UploadInfoActivity.
     */
    private void goUploadProduct(){
        String name = m_uploadName.toString();
        if (name.endsWith("|")) {
            name = name.substring(0, name.length() - 1);
        }
        
        dismissProgressDialog();
        
        Intent intent = new Intent(this, UploadInfoActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString(Constants.KEY_PATH, m_paramsPath);
        bundle.putString(Constants.KEY_UPLOAD_NAME, name);
        intent.putExtras(bundle);
        startActivity(intent);
    }
    
    /**
     * Decodes through ImageUtils.decode with 480 and 800 as bounds, re-encodes as JPEG at quality
     * 70 into memory, and decodes that back to a Bitmap; returns null when the first decode fails.
     */
    private Bitmap compressImage(final String path){
        Bitmap bmpCompressed = null;
        Bitmap bmpRes = ImageUtils.decode(path, 480, 800);
        if (bmpRes != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bmpRes.compress(Bitmap.CompressFormat.JPEG, 70, baos);
            ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());
            bmpCompressed = BitmapFactory.decodeStream(isBm, null, null);
            try {
                isBm.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    
        return bmpCompressed;
    }
    
    /**
     * With three images, the first progress message is formatted with 0 and 3, because the index
     * has not yet been advanced.
     */
    private void uploadImage(String path){
        String message = getResources().getString(R.string.upload_upload_progress);
        message = String.format(message, m_uploadIndex, m_listPath.length);
        showProgressDialog(message);
        new UploadFilesTask().execute(path);
    }
    
    /**
     * Blocking upload, run on the AsyncTask worker thread. Returns the response body as a string,
     * or null when the image can't be decoded or reading the response fails.
     */
    private String uploadImage(String localPath, String urlString) {
        String result = null;
        String filePath = localPath.replace("file://", "");
        Bitmap bitmapCompress = ImageUtils.decode(filePath, 480, 800);
        if(bitmapCompress == null)
            return result;
        String fileName = FileUtils.getFileName(localPath);
        String end = "\r\n";
        String twoHyphens = "--";
        String boundary = "*****";
        // The bytes are taken before the bitmap is recycled below, because a recycled bitmap can
        // no longer be read.
        byte[] PostData = ImageUtils.bitmapToByte(bitmapCompress);
        HttpURLConnection con = null;

        try {
            if (bitmapCompress != null && !bitmapCompress.isRecycled()) {
                bitmapCompress.recycle();
            }

            URL url = new URL(urlString);
            con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setDoInput(true);
            con.setUseCaches(false);
            // The boundary here must match the delimiter lines written into the body.
            con.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
            
            DataOutputStream ds = new DataOutputStream(con.getOutputStream());
            // Body order: opening delimiter, a part header naming field "upload_file" and the file
            // name, a blank line, the image bytes, CRLF, then the closing delimiter ending in
            // "--".
            ds.writeBytes(twoHyphens + boundary + end);
            ds.writeBytes("Content-Disposition: form-data; name=\"upload_file\";filename=\""
                    + fileName + "\"" + end);
            ds.writeBytes(end);
            ds.write(PostData);
            ds.writeBytes(end);
            ds.writeBytes(twoHyphens + boundary + twoHyphens + end);
            ds.flush();
            ds.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The response is read in its own try, so it is still attempted after a write error. Any
        // exception here yields null, and the connection is disconnected in finally whenever it
        // was opened.
        try {
            InputStream is = con.getInputStream();
            result = StringUtils.Inputstream2String(is, null);
            is.close();
        } catch (Exception e) {
            result = null;
            e.printStackTrace();
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }

        return result;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Starts the analytics session for this screen; onStop ends it.
        EasyTracker.getInstance(this).activityStart(this);
        String analytics_title = getString(R.string.btn_share);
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
    
    /**
     * Handles one upload per execution. doInBackground posts the file and parses the body into
     * JSON, giving null for an empty body or invalid JSON. onPostExecute runs on the UI thread and
     * drives the chain.
     */
    class UploadFilesTask extends AsyncTask<String, Void, JSONObject>{
        @Override
        protected JSONObject doInBackground(String... params) {
            String result = null;
            JSONObject jsonObject = null;
            result = uploadImage(params[0], URLConstants.URL_UPLOAD_PRODUCT_IMAGE);
            if (!TextUtils.isEmpty(result)) {
                try {
                    jsonObject = new JSONObject(result);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            
            return jsonObject;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            // Results arriving while the activity closes are ignored, so no dialog, toast or next
            // upload starts.
            if(isFinishing()){
                return;
            }
            
            if(result == null){
                dismissProgressDialog();
                // A failure closes the dialog, sets the index to -1 and ends the chain. Names
                // gathered so far stay until the next selection clears them.
                m_uploadIndex = -1;
                ToastUtils.toastShort(ShareActivity.this, R.string.upload_upload_error);
                return;
            }
            
            try {
                int errId = result.getInt("error");
                if(errId != 0){
                    dismissProgressDialog();
                    m_uploadIndex = -1;
                    ToastUtils.toastShort(ShareActivity.this, R.string.upload_upload_error);
                    return;
                }else{
                    // An empty name is skipped, so that image adds nothing to the list.
                    String name = result.getString("file_name");
                    if(!TextUtils.isEmpty(name)){
                        m_uploadName.append(name);
                        m_uploadName.append("|");
                    }
                }

            } catch (JSONException e) {
                // A JSONException, such as a missing "error" or "file_name" key, is only logged,
                // and the chain still advances.
                e.printStackTrace();
            }
            
            // With two paths, the first success makes the index 1 and uploads the second. The
            // second success makes it 2, equal to the length, and calls goUploadProduct.
            m_uploadIndex ++;
            if(m_uploadIndex >= 0 && m_uploadIndex < m_listPath.length){
                uploadImage(m_listPath[m_uploadIndex]);
            }else if(m_uploadIndex == m_listPath.length){
                goUploadProduct();
            }
        }
    }
}
