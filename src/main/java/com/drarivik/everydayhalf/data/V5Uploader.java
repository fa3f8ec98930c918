/*
 * Sends usage events to a remote statistics server on background threads. postV5 and postV5Goods
 * each start a thread that calls postV5Data. postV5Data logs the event to Flurry, gets a
 * per-upload DES key and id from the server's /start/ endpoint through getSecretKey, builds a
 * query-string log of device and app fields in makeupLog, then encrypts, gzips, prefixes a text
 * header and POSTs the result with doPostTest. The key exchange must succeed first: when
 * getSecretKey returns null, nothing is uploaded. getInstance hands out one shared instance,
 * though the public constructor also allows separate ones.
 */
package com.drarivik.everydayhalf.data;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import com.flurry.android.FlurryAgent;
import com.drarivik.everydayhalf.ConfigManager;
import com.drarivik.everydayhalf.R;
import com.drarivik.everydayhalf.entity.ProductInfo;
import com.drarivik.utils.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.Key;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class V5Uploader {
	/**
	 * Lazily created shared instance, assigned only inside getInstance.
	 */
	private static V5Uploader m_uploader = null;
	
	/**
	 * Milliseconds, used as both connect and read timeout in doPostTest and getSecretKey.
	 */
	private final int defaultTimeOut = 10000;
	/**
	 * Used only by decodeDES for the key-exchange reply; the upload encryption in postV5Data names
	 * its own PKCS5Padding transformation.
	 */
	private final String ALGORITHM_DES = "DES/ECB/NoPadding";
	
	static private final String HOST = "stats.upload.example";
	
	/**
	 * Pairs of string resource ids: column 0 is text searched for in a product's shop name, column
	 * 1 is the action name reported for it. getActionName scans rows in order and returns on the
	 * first hit, so an earlier row wins when a shop name contains the text of several rows.
	 */
	private int[][] m_actionList = {
			{R.string.shop_tuoxie, R.string.en_shop_tuoxie},
			{R.string.shop_amazon, R.string.en_shop_amazon},
			{R.string.shop_dangdang, R.string.en_shop_dangdang},
			{R.string.shop_jiuxian, R.string.en_shop_jiuxian},
			{R.string.shop_mingxie, R.string.en_shop_mingxie},
			{R.string.shop_yhd, R.string.en_shop_yhd},
			{R.string.shop_mengbasha, R.string.en_shop_mengbasha},
			{R.string.shop_vjia, R.string.en_shop_vjia},
			{R.string.shop_77, R.string.en_shop_77},
			{R.string.shop_dianping, R.string.en_shop_dianping},
			{R.string.shop_maibaobao, R.string.en_shop_maibaobao},
			{R.string.shop_kuailegou, R.string.en_shop_kuailegou},
			{R.string.shop_wozhongla, R.string.en_shop_wozhongla},
			{R.string.shop_aimuneiyi, R.string.en_shop_aimuneiyi},
			{R.string.shop_lefeng, R.string.en_shop_lefeng},
			{R.string.shop_weipinghui, R.string.en_shop_weipinghui},
			{R.string.shop_shangjie, R.string.en_shop_shangjie},
			{R.string.shop_yougou, R.string.en_shop_yougou},
			{R.string.shop_meituan, R.string.en_shop_meituan},
			{R.string.shop_bangzhufu, R.string.en_shop_bangzhufu},
			{R.string.shop_masamasuo, R.string.en_shop_masamasuo},
			{R.string.shop_facai, R.string.en_shop_facai},
			{R.string.shop_xiecheng, R.string.en_shop_xiecheng},
			{R.string.shop_rax, R.string.en_shop_rax},
			{R.string.shop_zhiwoyaozhuang, R.string.en_shop_zhiwoyaozhuang},
			{R.string.shop_meiqing, R.string.en_shop_meiqing},
			{R.string.shop_china_beijing, R.string.en_shop_china_beijing},
			{R.string.shop_kangaiduo, R.string.en_shop_kangaiduo},
			{R.string.shop_suning, R.string.en_shop_suning},
			{R.string.shop_zucai, R.string.en_shop_zucai},
			{R.string.shop_lvshou, R.string.en_shop_lvshou},
			{R.string.shop_tiantian, R.string.en_shop_tiantian},
			{R.string.shop_wangbiao, R.string.en_shop_wangbiao},
			{R.string.shop_gome, R.string.en_shop_gome},
			{R.string.shop_tujian, R.string.en_shop_tujian},
			{R.string.shop_xindan, R.string.en_shop_xindan},
			{R.string.shop_m18, R.string.en_shop_m18},
			{R.string.shop_xiaomi, R.string.en_shop_xiaomi},
			{R.string.shop_youzai, R.string.en_shop_youzai},
			{R.string.shop_youcai, R.string.en_shop_youcai},
			{R.string.shop_buding, R.string.en_shop_buding},
			{R.string.shop_pingshan, R.string.en_shop_pingshan},
			{R.string.shop_juse, R.string.en_shop_juse},
			{R.string.shop_feifei, R.string.en_shop_feifei},
			{R.string.shop_qingmangguo, R.string.en_shop_qingmangguo},
			{R.string.shop_huawei, R.string.en_shop_huawei},
			{R.string.shop_pingzhituan, R.string.en_shop_pingzhituan},
			{R.string.shop_hejingchang, R.string.en_shop_hejingchang},
			{R.string.shop_mogu, R.string.en_shop_mogu},
			{R.string.shop_babaifang, R.string.en_shop_babaifang},
			{R.string.shop_taohuawu, R.string.en_shop_taohuawu},
			{R.string.shop_dapu, R.string.en_shop_dapu},
			{R.string.shop_weiyena, R.string.en_shop_weiyena},
			{R.string.shop_ciji, R.string.en_shop_ciji},
			{R.string.shop_meise_h5, R.string.en_shop_meise_h5},
			{R.string.shop_meise_wap20, R.string.en_shop_meise_wap20},
			{R.string.shop_jiangke, R.string.en_shop_jiangke},
			{R.string.shop_fengjing, R.string.en_shop_fengjing},
			{R.string.shop_shangpin, R.string.en_shop_shangpin},
			{R.string.shop_shangpinaolai, R.string.en_shop_shangpinaolai},
			{R.string.shop_awotuan, R.string.en_shop_awotuan},
			{R.string.shop_zhengpingsoso, R.string.en_shop_zhengpingsoso},
			{R.string.shop_zhuna, R.string.en_shop_zhuna},
			{R.string.shop_handuyishe, R.string.en_shop_handuyishe},
			{R.string.shop_jiumei, R.string.en_shop_jiumei},
			{R.string.shop_tufeng, R.string.en_shop_tufeng},
			{R.string.shop_geilituan, R.string.en_shop_geilituan},
			{R.string.shop_chaojip57, R.string.en_shop_chaojip57},
			{R.string.shop_wangqitong, R.string.en_shop_wangqitong},
			{R.string.shop_shoushen, R.string.en_shop_shoushen},
			{R.string.shop_yiyao, R.string.en_shop_yiyao},
			{R.string.shop_1hao, R.string.en_shop_1hao},
			{R.string.shop_unicom, R.string.en_shop_unicom},
			{R.string.shop_7881, R.string.en_shop_7881},
			{R.string.shop_meilishuo, R.string.en_shop_meilishuo},
			{R.string.shop_tianmao, R.string.en_shop_tianmao},
			{R.string.shop_taobao, R.string.en_shop_taobao},
			{R.string.shop_jingdong, R.string.en_shop_jingdong},
	};
	
	/**
	 * The outer null test skips the lock once the instance exists; the inner test stops two
	 * threads that both saw null from each creating an instance.
	 */
	public static V5Uploader getInstance() {
		if (m_uploader == null) {
			synchronized(V5Uploader.class) {
				if (m_uploader == null) {
					m_uploader = new V5Uploader();
				}
			}
		}
		
		return m_uploader;
	}
	
	public V5Uploader() {		
	}
	
	/**
	 * Returns silently on a null context or item. The extra fields are built as a string starting
	 * with "&" so makeupLog can append it directly after its own parameters, with values added as
	 * they are.
	 */
	public void postV5Goods(final Context context, final ProductInfo item) {
		if (context == null || item == null) {
			return;
		}
		// The network calls in postV5Data run on a new thread so they stay off the caller's
		// thread.
		new Thread(new Runnable() {

			@Override
			public void run() {
				String action = getActionName(context, item.getShop());
				String goodsId = item.getGoodsId();
				String price = item.getPrice();
				int provider = item.getProvider();
				// For goods id 123, price 9.9 and provider 2 the custom value is
				// "&goods_id=123&custom_price=9.9&origin_provider=2".
				postV5Data(context, action, "&goods_id="+goodsId+"&custom_price="+price+"&origin_provider="+provider);
			}
		}).start();
	}
	
	/**
	 * Returns silently on a null context or empty action; with no custom value the log carries
	 * only makeupLog's standard parameters.
	 */
	public void postV5(final Context context, final String action) {
		if (context == null || TextUtils.isEmpty(action)) {
			return;
		}
		new Thread(new Runnable() {

			@Override
			public void run() {
				postV5Data(context, action, null);
			}
		}).start();
		
	}
	
	/**
	 * Reads the resource strings on every call and matches with contains, so a shop name "X mall"
	 * matches a row whose text is "X". An empty shop or no match yields the en_shop_other string.
	 */
	private String getActionName(Context context, String shop) {
		if (!TextUtils.isEmpty(shop)) {
			for (int i=0; i<this.m_actionList.length; i++) {
				String temp = context.getResources().getString(m_actionList[i][0]);
				if (shop.contains(temp)) {
					return context.getResources().getString(m_actionList[i][1]);
				}
			}
		}
		
		return context.getResources().getString(R.string.en_shop_other);
	}
	
    private void postV5Data(Context context, String action, String customValue) {
		// Flurry logging happens before, and regardless of, the server upload; the event name is
		// the action alone or the action, "_" and the custom value.
		if (!action.equals(Constants.V5_ACTION_OPEN_SERVICE)) {
			if (TextUtils.isEmpty(customValue)) {
				FlurryAgent.logEvent(action);
			} else {
				FlurryAgent.logEvent(action+"_"+ customValue);
			}
		}
		// The 8-character random string is sent hex-encoded to the server and is also the DES key
		// that decrypts the reply; DESKeySpec needs at least 8 key bytes.
		SecretObject obj = getSecretKey(context, StringUtils.getRandomString(8));
		if (obj != null) {
			String mSecretId = obj.mSecretId;
			String key = obj.mSecretKey;
			
			String log = makeupLog(context, action, customValue);
			
	        // The server-supplied key text is used directly as the DES key; if init or encryption
	        // throws, the catch below prints the trace and the event is dropped.
	        byte[] symKeyData = key.getBytes();
	        Key symKey = new SecretKeySpec(symKeyData, "DES");

	        byte[] comps = null;
	        try {
		        Cipher desCipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		        desCipher.init(Cipher.ENCRYPT_MODE, symKey);
		        // Encryption comes first and compression second, so the receiver must gunzip
		        // before decrypting.
		        byte[] textEncrypted = desCipher.doFinal(log.getBytes());
				comps = compress(textEncrypted);
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
	        
	        // header: "KSID" + "1100" + secret id + payload length padded to 8 digits
	        StringBuilder sb = new StringBuilder();
	        sb.append("KSID").append("1100").append(mSecretId);
	        // Left-pads the payload length to 8 digits, e.g. 345 bytes becomes "00000345"; the
	        // header is thus 8 characters, the secret id, then 8 digits.
	        String len = String.valueOf(comps.length);
	        while (len.length() < 8) {
	        	len = "0" + len;
	        }
	        sb.append(len);
	        
	        byte[] head = sb.toString().getBytes();
	        byte[] combined = new byte[head.length + comps.length];
	        // Copies the header bytes first, then the compressed payload, into one buffer.
	        for (int i=0; i<combined.length; i++) {
	        	combined[i] = (i<head.length ? head[i] : comps[i - head.length]);
	        }
	        
			// getBody is null unless the status was 2xx, in which case "null" is printed.
			String bs = doPostTest("http://" + HOST + "/data/?null=null", combined).getBody();
			System.out.println(" post returned body:"+bs);
		}
	}
	
	
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private synchronized String makeupLog(Context context, String action, String customValue) {
		StringBuilder sb = new StringBuilder();
		String deviceId = ConfigManager.getUid(context);
		String Uptime_ = dateFormat .format(new Date(System.currentTimeMillis()));
		sb.append("action_=").append(action);
		sb.append("&aid_=").append(ConfigManager.getAndrodId(context));
		sb.append("&imei_=").append(ConfigManager.getIMEI(context));
		sb.append("&ver_=").append(ConfigManager.getVersion(context));
		sb.append("&cn_=").append(ConfigManager.getChannel(context));
		sb.append("&cl_=").append(Locale.getDefault().getCountry());
		sb.append("&mac_=").append(ConfigManager.getMacAddress(context));
		sb.append("&osver_=").append(Build.VERSION.RELEASE);
		sb.append("&brand_=").append(Build.BRAND);
		sb.append("&model_=").append(Build.MODEL);
		sb.append("&serial_=").append(Build.SERIAL);
		sb.append("&uuid_=").append(deviceId); 
		sb.append("&did_=").append(deviceId); 
		sb.append("&prodid_=").append("1"); 
		sb.append("&Uptime_=").append(Uptime_);
		if (!TextUtils.isEmpty(customValue)) {
			sb.append(customValue);
		}
		return sb.toString();
	}
	
	/**
	 * The result starts at status 408, so a failure before any response code is read reaches the
	 * caller as 408 with a null body.
	 */
	private HttpPostResult doPostTest(String url, byte[] data) {
		HttpPostResult result = new HttpPostResult(408);
		HttpURLConnection con = null;
		try {
			URL obj = new URL(url);
			con = (HttpURLConnection) obj.openConnection();
			con.setConnectTimeout(defaultTimeOut);
			con.setReadTimeout(defaultTimeOut);
			con.setRequestMethod("POST");
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			con.setRequestProperty("Content-Length", String.valueOf(data.length));
			con.setDoOutput(true);
			DataOutputStream wr = new DataOutputStream(con.getOutputStream());
			wr.write(data);
			wr.flush();
			wr.close();
			result.setStatusCode(con.getResponseCode());

			// The body is read only for 2xx codes; other codes leave it null.
			if (result.getStatusCode() >= 200 && result.getStatusCode() <= 299) {
				InputStreamReader in = new InputStreamReader(con.getInputStream());			
				StringBuilder buffer = new StringBuilder(4096);
				char ch[] = new char[1024];
				// Reads in 1024-character chunks until end of stream, then stores the trimmed
				// text.
				while (true) {
					int read = in.read(ch);
					if (read == -1) {
						result.setBody(buffer.toString().trim());
						break;
					}
					buffer.append(ch, 0, read);
				}
			}			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Disconnects on success, on a non-2xx code and after an exception alike.
			if (con != null) {
				con.disconnect();
			}
		}
		return result;
	}
	
    /**
     * The gzip stream is closed before toByteArray because closing writes the remaining compressed
     * data and trailer; reading earlier would give a truncated archive.
     */
    private byte[] compress(byte[] conb) throws Exception{
		ByteArrayOutputStream obj = new ByteArrayOutputStream();
		GZIPOutputStream gzip = new GZIPOutputStream(obj);
		gzip.write(conb);
		gzip.close();
		byte[] outbytes = obj.toByteArray();
		obj.close();
		return outbytes;
	}
    
    /**
     * Result of getSecretKey: the DES key text and the id sent in the upload header. getSecretKey
     * leaves mSecretType at its DES default.
     */
    public static class SecretObject {
    	public static enum SecretType {DES, AES}
    	
		@Override
		public String toString() {
			return "SecretObject [mSecretKey=" + mSecretKey + ", mSecretType="
					+ mSecretType + ", mSecretId=" + mSecretId + "]";
		}

		public String mSecretKey;
    	public SecretType mSecretType = SecretType.DES;
    	public String mSecretId;
    }
    
    /**
     * Non-static inner class holding one POST's status code and, for 2xx replies, its body.
     */
    public class HttpPostResult {
		private int statusCode;
		private String body;
		
		HttpPostResult(int code) {
			statusCode = code;
		}
		
		public int getStatusCode() {
			return statusCode;
		}
		public void setStatusCode(int statusCode) {
			this.statusCode = statusCode;
		}
		public String getBody() {
			return body;
		}
		public void setBody(String body) {
			this.body = body;
		}
		
    }
    
	// Not thread-safe: only the synchronized makeupLog uses it.
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	/**
	 * Sends the hex form of key with version, channel, uid and type "1" as a GET, then
	 * Base64-decodes the reply and decrypts the embedded block with the same key. The decrypted
	 * text is split on "|": field 0 becomes the secret key and field 2 the id, field 1 is not
	 * used. Any non-200 status, bad length, fewer than three fields or thrown error gives null.
	 */
	private SecretObject getSecretKey(Context context, String key) {
		HttpClient httpClient = new DefaultHttpClient();
		try {
			String s = StringUtils.string2Hex(key);
			String ver = ConfigManager.getVersion(context);
			String pid = ConfigManager.getChannel(context);
			String type = "1";
			String uuid = ConfigManager.getUid(context);
						
			SecretObject obj = new SecretObject();
			StringBuilder urlParamBuilder = new StringBuilder();
			urlParamBuilder.append("http://"+HOST+"/start/?").append("s=");
			urlParamBuilder.append(s);
			urlParamBuilder.append("&ver=").append(ver);
			urlParamBuilder.append("&pid=").append(pid);
			urlParamBuilder.append("&uuid=").append(uuid);
			urlParamBuilder.append("&type=").append(type);
			
			
			HttpGet httpGet = new HttpGet(urlParamBuilder.toString());
			
	        // Sets HOST on port 80 as this request's default proxy, and applies the same timeout
	        // to connecting and to socket reads.
	        HttpHost proxy = new HttpHost(HOST, 80);
            HttpParams params = new BasicHttpParams(); 
            params.setParameter( ConnRoutePNames.DEFAULT_PROXY, proxy); 
            HttpConnectionParams.setConnectionTimeout(params, defaultTimeOut);
            HttpConnectionParams.setSoTimeout(params, defaultTimeOut);
            httpGet.setParams(params); 
			
			HttpResponse resp = httpClient.execute(httpGet);

			if (resp.getStatusLine().getStatusCode() == 200) {
				HttpEntity entity = resp.getEntity();
				InputStream is = entity.getContent();
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] buffer = new byte[2048];
				int length = 0;
				// Copies the response in 2048-byte chunks until read returns 0 or less.
				while ((length = is.read(buffer)) > 0) {
					bos.write(buffer, 0, length);
				}
				
				byte[] data = Base64.decode(bos.toByteArray(), Base64.DEFAULT);
				
				// response layout: 1 byte, 3-digit length, then DES-encrypted "key|...|id"
				int dataLen = getDataLength(data, 1);
								
				// For a decoded reply of one byte, "016" and 16 more bytes, dataLen is 16 and 16
				// <= 20 - 4 passes, so bytes 4 to 19 are decrypted.
				if (dataLen >= 0 && dataLen <= (data.length - 4)) {
					byte[] secretData = new byte[dataLen];
					System.arraycopy(data, 4, secretData, 0, dataLen);
					byte[] decodeData = decodeDES(key, secretData);
					String resultStr = new String(decodeData);
					String[] resultArr = resultStr.split("\\|");
					if (resultArr.length >= 3) {
						obj.mSecretKey = resultArr[0];
						obj.mSecretId = resultArr[2];
						return obj;
					}
					
				}
				
				if (bos != null) {
					bos.close();
				}
				return null;
			}
			
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			// Closes the connection on every path.
			httpClient.getConnectionManager().shutdown();
		}
		return null;
	}
	
	/**
	 * DESKeySpec takes the first 8 bytes of the key. With no padding, data whose length is not a
	 * multiple of 8 makes doFinal throw, which getSecretKey's catch turns into null.
	 */
	private byte[] decodeDES(String key, byte[] data) throws Exception{
		DESKeySpec dks = new DESKeySpec(key.getBytes());
		SecretKeyFactory keyFactory= SecretKeyFactory.getInstance("DES");
		Key secretKey=keyFactory.generateSecret(dks);
		Cipher cipher = Cipher.getInstance(ALGORITHM_DES);
		cipher.init(Cipher.DECRYPT_MODE, secretKey);
		return cipher.doFinal(data);
	}
	
	/**
	 * Reads the three bytes from startIndex as ASCII digits, e.g. '0','2','4' give 24. Returns -1
	 * unless data is longer than startIndex + 3; non-digit bytes make parseInt throw, which the
	 * caller catches.
	 */
	private int getDataLength(byte[] data, int startIndex) {
		if (data != null && startIndex + 3 < data.length) {
			StringBuilder builder = new StringBuilder();
			for (int i=0; i<3; i++) {
				builder.append((char)data[startIndex + i]);
			}
			return Integer.parseInt(builder.toString());
		}
		return -1;
	}
}
