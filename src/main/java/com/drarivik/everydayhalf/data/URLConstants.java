/*
 * Collects the endpoint addresses the app requests. Most are built by appending a path to
 * URL_HOST, which is set to the official host rather than the test host, so changing URL_HOST
 * retargets all of them at once. The detail, upload, map, push and stats endpoints use their own
 * fixed hosts and do not follow URL_HOST.
 */
package com.drarivik.everydayhalf.data;

public class URLConstants {
    
    //测试服务器
	public static final String URL_HOST_TEST = "http://api-test.shop.example";
	public static final String URL_HOST_OFFICIAL = "http://api.shop.example";
	
	public static final String URL_HOST = URL_HOST_OFFICIAL;
	
	public static final String URL_SLIDE_IMAGE = URL_HOST+"/home/get_slides.json";
	/**
	 * Resolves to the same address as URL_SLIDE_IMAGE.
	 */
	public static final String URL_PRODUCTS_IMGLIST = URL_HOST+"/home/get_slides.json";
	public static final String URL_PRODUCTS_LIST = URL_HOST+"/home/get_products.json";
	public static final String URL_CLASS_LIST = URL_HOST+"/mobile_category/get_root_category";
	public static final String URL_CATEGORY_LIST = URL_HOST+"/mobile_category/get_category_product_list.json";
	public static final String URL_LIKE = URL_HOST+"/home/like_product.json";
	public static final String URL_LIKE_CANCEL = URL_HOST+"/home/delete_like_product.json";
	public static final String URL_LOVE_LIST = URL_HOST+"/like/get_user_likes.json";
	/**
	 * Ends with page= so the caller appends a page number; appending 2 requests page 2.
	 */
	public static final String URL_AIGUANG = URL_HOST+"/mobile_product/get_xsg_items.json?page=";
	public static final String URL_PRODUCT_DETAIL = URL_HOST+"/mobile_category/get_product_detail.json";
	public static final String URL_UPLOAD_INSTALL = URL_HOST+"/data_report/install_data.json";
	public static final String URL_DETAILS_JINSHAN = "http://mob.shop.example/ios_detail";
	public static final String URL_UPDATE_VERSION = URL_HOST+"/update/check_new_version.json";
	public static final String URL_FEEDBACK = URL_HOST+"/feedback_api/add_feedback.json";
	public static final String URL_UPLOAD_PRODUCT_IMAGE = "http://upload.shop.example/uploader/upload_pic.json";
    public static final String URL_UPLOAD_PRODUCT = URL_HOST+"/feedback_api/add_news.json";
    public static final String URL_MAP_LOCATION = "http://api.map.baidu.com/geocoder";
    //function-point url
    public static final String URL_REPORT_DEVICE = "http://push.vendor.example/rpc/report/a_device";
    public static final String URL_REPORT_FEEDBACK = "http://push.vendor.example/rpc/callback/task";
    /**
     * URL_V5_APP_REPORT ends with a question mark so parameters can be appended directly, while
     * URL_V5_APP_POST_DATA already carries a query string.
     */
    public static final String URL_V5_APP_REPORT = "http://stats.vendor.example/start/?";
    public static final String URL_V5_APP_POST_DATA = "http://stats.vendor.example/data/?null=null";
}
