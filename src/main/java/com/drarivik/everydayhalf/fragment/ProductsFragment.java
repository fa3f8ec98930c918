/*
 * Shows a paged product list, optionally headed by an image banner, and keeps it in sync with like
 * changes broadcast by other screens. Arguments read in onCreate supply the list URL, banner URL
 * and fragment type; onCreateView builds the list and starts loading page 1. loadProductsList
 * appends page and page size to the URL and runs a NetworkRequestAsyncTask with this fragment as
 * listener. handleLogic turns a JSON response into an AsyncResult of ProductInfo objects, and
 * handleResult applies it to the adapter, then fetches the banner with Volley. m_pageIndex and
 * m_bLoadingList are shared by the pull, scroll and result code, so only one page request runs at
 * a time.
 */
package com.drarivik.everydayhalf.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.drarivik.everydayhalf.R;
import com.drarivik.everydayhalf.activity.LocalDetailActivity;
import com.drarivik.everydayhalf.data.Constants;
import com.drarivik.everydayhalf.data.V5Uploader;
import com.drarivik.everydayhalf.download.AsyncResult;
import com.drarivik.everydayhalf.download.IAsyncTaskListener;
import com.drarivik.everydayhalf.download.NetworkRequestAsyncTask;
import com.drarivik.everydayhalf.entity.ImageInfo;
import com.drarivik.everydayhalf.entity.ProductInfo;
import com.drarivik.everydayhalf.fragment.adapter.ProductFlowPageAdapter;
import com.drarivik.everydayhalf.fragment.adapter.ProductsListAdapter;
import com.drarivik.everydayhalf.widget.ImageFlow;
import com.drarivik.utils.ToastUtils;
import com.drarivik.widget.pulltorefresh.AutoPullToRefreshListView;
import com.drarivik.widget.pulltorefresh.PullToRefreshBase;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements IAsyncTaskListener so the NetworkRequestAsyncTask built in loadProductsList can hand
 * its response back through onUpdate, handleLogic and handleResult.
 */
public class ProductsFragment extends BaseFragment implements
        IAsyncTaskListener {

    protected AutoPullToRefreshListView m_listView = null;

    protected ProductsListAdapter m_listAdaper = null;
    private ImageFlow m_imgFlowView = null;

    /**
     * Sent as the pagesize query value on every list request, so each page asks for at most 10
     * products.
     */
    private final int ONEPAGE_MAX = 10;

    protected String m_urlProducts = null;
    private String m_urlImage = null;
    private int m_typeFragment = 0;
    /**
     * One-based page number: pull-up increments it, startLoadProducts and updateToTop reset it to
     * 1, and takeBackPage steps it back after a failed or empty page.
     */
    protected int m_pageIndex = 1;
    /**
     * Set true once a task is started and cleared only in onLoadListFinish, so overlapping pulls
     * are refused until the current page has been handled.
     */
    protected boolean m_bLoadingList = false;
    protected ImageView m_ivGoTop = null;

    /**
     * Read in onStart; while it is null or empty, makeupPriceDesc returns the raw description
     * without formatting.
     */
    private String m_formatPrice = null;
    /**
     * Registered in onCreate and unregistered in onDestroy under the same fragment-type check, so
     * the two calls always pair up.
     */
    private BroadcastReceiver myReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Constants.ACTION_RECEIVER_CHANGE_LIKE.equalsIgnoreCase(action)) {
                ProductInfo info = (ProductInfo) intent.getSerializableExtra(
                        Constants.KEY_OBJECT);
                if (info != null) {
                    updateLike(info);
                }
            }
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Relies on an arguments bundle being set; a fragment created without arguments fails here
        // with a null bundle.
        m_urlProducts = args.getString(Constants.KEY_URL);
        m_urlImage = args.getString(Constants.KEY_IMAGELIST_URL);
        m_typeFragment = args.getInt(Constants.KEY_FRAGMENT_TYPE);
        // LOVE fragments skip the like broadcast; onDestroy checks the same condition before
        // unregistering.
        if (m_typeFragment != Constants.FRAGMENT_TYPE_LOVE) {
            registerLikeBroadcast();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // getResources needs the fragment attached to an activity, hence the isAdded check.
        if (isAdded()) {
            m_formatPrice = getResources().getString(R.string.info_price);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_products, container,
                false);

        m_listView = (AutoPullToRefreshListView) view
                .findViewById(R.id.product_listview);
        // Only pull-from-start is enabled; further pages are requested through loadMore from the
        // scroll listener.
        m_listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        m_listAdaper = new ProductsListAdapter(getActivity(), m_typeFragment);
        m_listView.setOnRefreshListener(m_refreshListener);
        m_listView.setOnItemClickListener(m_onClickListener);
        m_listView.setAdapter(m_listAdaper);
        m_listView.setOnScrollListener(mListScrollListener);

        m_layoutLoading = (RelativeLayout) view
                .findViewById(R.id.layout_loading);
        m_ivGoTop = (ImageView) view.findViewById(R.id.list_gotop);
        m_ivGoTop.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                m_listView.setSelection(0);
                m_ivGoTop.setVisibility(View.GONE);
            }
        });
        // Every view creation restarts loading from page 1.
        startLoadProducts();
        return view;
    }

    @Override
    public void onDestroy() {
        if (getActivity() != null
                && m_typeFragment != Constants.FRAGMENT_TYPE_LOVE) {
            // Unregistering is wrapped so that an exception is only printed and the rest of
            // teardown still runs.
            try {
                getActivity().unregisterReceiver(myReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (m_imgFlowView != null) {
            m_imgFlowView.stopImageFlow();
        }
        if (m_listAdaper != null) {
            m_listAdaper.clearAll();
        }
        super.onDestroy();
    }

    /**
     * 注册喜欢的广播
     */
    private void registerLikeBroadcast() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Constants.ACTION_RECEIVER_CHANGE_LIKE);
        getActivity().registerReceiver(myReceiver, filter);
    }

    /**
     * 加载产品列表数据
     */
    private void startLoadProducts() {
        // Resetting to 1 makes handleResult clear the existing rows before adding the new ones.
        m_pageIndex = 1;
        loadProductsList();
    }

    private void loadImageList() {
        // No error listener is passed, so a failed banner request leaves the list as it is.
        if (!TextUtils.isEmpty(m_urlImage)) {
            executeRequest(new JsonObjectRequest(Request.Method.GET, m_urlImage, null,
                    onImageSuccessListener(), null));
        }
    }

    protected void loadProductsList() {
        // Calls made while a page is still loading are dropped without queuing.
        if (!m_bLoadingList) {
            String strUrl = m_urlProducts;
            int nPageIdx = m_pageIndex;

            NetworkRequestAsyncTask task = new NetworkRequestAsyncTask(this);
            // The base URL must already carry a query string; for page 3 this appends
            // "&page=3&pagesize=10".
            String strFullUrl = strUrl + "&page=" + nPageIdx + "&pagesize="
                    + ONEPAGE_MAX;
            task.execute(strFullUrl);
            m_bLoadingList = true;
        }
    }

    /**
     * 组装价格描述
     *
     * @param price 价格
     * @param priceDesc 价格描述
     */
    private String makeupPriceDesc(String price, String priceDesc) {
        // For price "59" the result is m_formatPrice filled with "59" and the description; an
        // empty price or "0" returns the description alone.
        if (TextUtils.isEmpty(price) || price.equals("0")
                || TextUtils.isEmpty(m_formatPrice)) {
            return priceDesc;
        }
        return String.format(m_formatPrice, price, priceDesc);
    }

    /**
     * 获取购买链接
     *
     * @param json Json对象
     */
    private String getBuyUrl(JSONObject json) {
        // Tries custom_billing_link, then detail.pc_url, then detail.m_charge_url followed by
        // detail.m_url; the text "null" is treated like an empty value because getString returns
        // it for JSON null. A missing key stops the search and returns whatever was found so far.
        String strDst = null;
        try {
            strDst = json.getString("custom_billing_link");
            if (TextUtils.isEmpty(strDst) || strDst.equals("null")) {
                JSONObject jsonDetail = json
                        .getJSONObject("detail");
                if (jsonDetail.has("pc_url")) {
                    strDst = jsonDetail.getString("pc_url");
                }
                // pc 为空或为null的情况下
                if (TextUtils.isEmpty(strDst) || strDst.equals("null")) {
                    strDst = jsonDetail
                            .getString("m_charge_url")
                            + jsonDetail.getString("m_url");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return strDst;
    }

    /**
     * Returns strTag, falling back to strTagNew inside detail when it is empty or "null"; a
     * missing key ends the lookup, leaving null or the top-level value, and the exception is
     * dropped.
     */
    private String getRealData(JSONObject json, String strTag, String strTagNew) {
        String strDst = null;
        try {
            strDst = json.getString(strTag);
            if (TextUtils.isEmpty(strDst) || strDst.equals("null")) {
                JSONObject jsonDetail = json
                        .getJSONObject("detail");
                if (jsonDetail != null) {
                    strDst = jsonDetail.getString(strTagNew);
                }
            }
        } catch (JSONException e) {
        }
        return strDst;
    }

    private void parseImageFlowList(JSONObject response) {
        try {
            int result = response.getInt("error");
            // A positive error code leaves the current banner untouched.
            if (result > 0) {
                return;
            }
            // The banner view and its adapter are created once and reused, and the adapter is
            // cleared so each response replaces rather than extends the images.
            if (m_imgFlowView == null) {
                m_imgFlowView = new ImageFlow(getActivity());
            }
            ProductFlowPageAdapter adapter = null;
            if (m_imgFlowView.getAdapter() == null) {
                adapter = new ProductFlowPageAdapter(getActivity());
                m_imgFlowView.setAdapter(adapter);
            } else {
                adapter = (ProductFlowPageAdapter) m_imgFlowView.getAdapter();
            }
            adapter.clear();
            JSONArray list = response.getJSONArray("data");
            JSONObject json = null;
            for (int i = 0; i < list.length(); i++) {
                json = list.getJSONObject(i);
                ImageInfo info = new ImageInfo();
                info.setImgUrl(json.getString("picture"));
                info.setTitle(json.getString("title"));
                info.setUrl(json.getString("link"));
                adapter.add(info);
            }
            adapter.buildPageViews();
            m_imgFlowView.refresh();
            // The banner becomes the adapter's head view, so it is rebuilt after every successful
            // page load that calls loadImageList.
            m_listAdaper.setHeadView(m_imgFlowView);
            m_listAdaper.notifyDataSetChanged();
            hideLoadingLayout();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void onRefreshCompleteListView() {
        if (m_listView != null) {
            m_listView.onRefreshComplete();
        }
    }

    // 列表下拉刷新监听器
    private PullToRefreshBase.OnRefreshListener2 m_refreshListener = new PullToRefreshBase.OnRefreshListener2() {

        @Override
        public void onPullDownToRefresh(PullToRefreshBase refreshView) {
            // While a page is loading, the pull is closed through a handler message instead of
            // starting a second request.
            if (m_bLoadingList) {
                m_handler.sendEmptyMessage(
                        DelayHandler.COMPLETE_REFRESH_LISTVIEW);
            } else {
                startLoadProducts();
            }
        }

        @Override
        public void onPullUpToRefresh(PullToRefreshBase refreshView) {
            if (m_bLoadingList) {
                m_handler.sendEmptyMessage(
                        DelayHandler.COMPLETE_REFRESH_LISTVIEW);
            } else {
                // The page is advanced before loading; takeBackPage undoes this if the page fails
                // or comes back empty.
                m_pageIndex++; // 开始加载下一页
                loadProductsList();
            }
        }

    };

    private Response.Listener<JSONObject> onImageSuccessListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                // Volley may answer after the screen has gone, so results are ignored once the
                // activity is missing or finishing.
                Activity act = getActivity();
                if (act != null && !act.isFinishing()) {
                    parseImageFlowList(jsonObject);
                }
            }
        };
    }

    protected Response.ErrorListener onNetErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Activity act = getActivity();
                if (act != null && !act.isFinishing()) {
                    dismissProgressDialog();
                    showAbnormalView(ProductsListAdapter.VIEW_NETWORK_ERROR);
                    m_listView.onRefreshComplete();
                }
            }
        };
    }

    private void showAbnormalView(int viewType) {
        // With no rows the error or empty state is shown as the list's head view; with rows only a
        // network error is reported, as a toast, and VIEW_EMPTY does nothing.
        if (m_listAdaper != null && m_listAdaper.getCount() <= 0) {
            m_listAdaper.showHeadView(viewType);
            hideLoadingLayout();
        } else if (viewType == ProductsListAdapter.VIEW_NETWORK_ERROR) {
            ToastUtils.toastShort(getActivity(), R.string.error_loading_failed);
        }
    }

    // 列表项点击监听器
    private AdapterView.OnItemClickListener m_onClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            // Row positions are one ahead of adapter items, so tapping position 1 opens item 0.
            ProductInfo info = (ProductInfo) m_listAdaper
                    .getItem(position - 1);
            if (info != null) {
                // Rows with neither title nor product id are placeholders and are not opened.
                if (TextUtils.isEmpty(info.getTitle())
                        && TextUtils.isEmpty(info.getProductId())) {
                    return;
                }
                info.setIndex(position - 1);
                Intent intent = new Intent(getActivity(),
                        LocalDetailActivity.class);
                intent.putExtra(Constants.KEY_OBJECT, info);
                startActivity(intent);
                // The tap is reported through V5Uploader after the detail screen is started.
                V5Uploader.getInstance().postV5Goods(
                        getActivity().getApplicationContext(), info);
            }
        }
    };

    /**
     * 更新喜欢
     */
    public void updateLike(ProductInfo from) {
        if (from == null || m_listAdaper == null) {
            return;
        }
        ProductInfo selectItem = null;
        // Matches on goodsId and updates only the first match; items with a null goodsId are
        // skipped.
        for (ProductInfo item : m_listAdaper.getProductList()) {
            String goodsid = item.getGoodsId();
            if (goodsid != null && goodsid.equals(from.getGoodsId())) {
                selectItem = item;
                break;
            }
        }
        if (selectItem != null) {
            selectItem.setUserloveCount(from.getUserLoveCount());
            selectItem.setLiked(from.isLiked());
            m_listAdaper.notifyDataSetChanged();
        }
    }

    @Override
    public void onUpdate(Object object) {
        // The object must be a Boolean; false, or an empty product URL, means nothing to refresh.
        boolean bUpdate = (Boolean) object;
        if (!bUpdate) {
            return;
        }
        if (TextUtils.isEmpty(m_urlProducts)) {
            return;
        }
        // updateToTop resets the page to 1 and scrolls up but starts no load; setRefreshing
        // supplies the refresh.
        updateToTop();
        m_listView.setRefreshing();
    }

    @Override
    public AsyncResult handleLogic(JSONObject result) {
        // A null return is handled by handleResult as a network error.
        if (result == null) {
            return null;
        }
        try {
            int error = result.getInt("error");
            // A positive server error is passed on with no list, which handleResult shows as the
            // empty state.
            if (error > 0) {
                return new AsyncResult(error, null);
            }

            List<ProductInfo> listProduct = new ArrayList<ProductInfo>();
            JSONArray dataArray = result.getJSONArray("data");
            ProductInfo product = null;
            JSONObject json = null;
            for (int i = 0; i < dataArray.length(); i++) {
                json = dataArray.getJSONObject(i);
                product = new ProductInfo();

                // A missing required field such as id, custom_price or goods_id throws, discarding
                // the whole page and returning null.
                product.setId(json.getInt("id"));
                product.setImageUrl(getRealData(json,
                        "custom_image",
                        "image"));
                product.setPrice(json.getString("custom_price"));
                product.setShop(getRealData(json,
                        "custom_product_business",
                        "business"));
                product.setDesc(json.getString("custom_desc"));
                product.setShortInfo(getRealData(json,
                        "product_shortintro",
                        "shortintro"));
                product.setTitle(json.getString("custom_titles"));

                product.setUrl(getBuyUrl(json));
                product.setUserloveCount(
                        json.getInt("user_like"));
                product.setImageList(getRealData(json,
                        "custom_bigimages",
                        "bigimages"));

                // An explicit liked flag wins; without it, items in the LOVE list are treated as
                // liked and others keep the ProductInfo default.
                if (json.has("liked")) {
                    int nLiked = json.getInt("liked");
                    product.setLiked(nLiked != 0);
                } else {
                    if(m_typeFragment == Constants.FRAGMENT_TYPE_LOVE) {
                        product.setLiked(true);
                    }
                }

                String goodsId = json.getString("goods_id");
                product.setGoodsId(goodsId);
                product.setProvider(
                        json.getInt("origin_provider"));
                // Goods id "123" from provider 2 gives product id "123_2".
                product.setProductId(goodsId + "_"
                        + json.getString("origin_provider"));

                String priceDesc = json
                        .getString("custom_price_desc");
                // Uses the price set above, so an empty or "0" custom_price keeps the plain
                // description.
                priceDesc = makeupPriceDesc(product.getPrice(), priceDesc);
                product.setPriceDesc(priceDesc);

                listProduct.add(product);
            }
            return new AsyncResult(0, listProduct);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void handleResult(AsyncResult asyncResult) {
        Activity activity = getActivity();
        // Results that arrive after the activity has gone are discarded without touching the list
        // or the loading flag.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        try {
            if (asyncResult == null) {
                // 没有结果
                takeBackPage();
                showAbnormalView(ProductsListAdapter.VIEW_NETWORK_ERROR);
                onLoadListFinish();
                return;
            }

            int errorCode = asyncResult.getResponse();
            if (errorCode > 0) {
                // On a server error the page increment is undone and the empty view appears only
                // when the list has no rows.
                takeBackPage();
                if (m_listAdaper.getCount() == 0) {
                    showAbnormalView(ProductsListAdapter.VIEW_EMPTY);
                }
                onLoadListFinish();
                return;
            }

            // Page 1 replaces the old rows; only the main fragment keeps its head view, the others
            // drop it.
            if (m_pageIndex == 1) {
                m_listAdaper.clearMainList();
                if (m_typeFragment != Constants.FRAGMENT_TYPE_MAIN) {
                    m_listAdaper.removeHead();
                }
            }

            @SuppressWarnings("unchecked")
            List<ProductInfo> listProduct = (List<ProductInfo>) asyncResult
                    .getResult();
            // An empty page means the end of the data, so the increment is undone and the footer
            // reflects what is already shown.
            if (listProduct.size() == 0) {
                // 判断已经到了最后一页
                takeBackPage();
                if (m_listAdaper.getCount() == 0) {
                    // 没有数据
                    showAbnormalView(ProductsListAdapter.VIEW_EMPTY);
                    m_listView.hideFooterView();
                } else if (m_listAdaper.getCount() == 1) {
                    ProductInfo temp = (ProductInfo) m_listAdaper.getItem(0);
                    if (temp.isEmpty()) {
                        m_listView.hideFooterView();
                    } else {
                        m_listView.setFooterNoMore();
                        m_listView.showFooterView();
                    }
                } else {
                    // 没有更多了
                    m_listView.setFooterNoMore();
                    m_listView.showFooterView();
                }
                onLoadListFinish();
                return;
            } else {
                m_listView.showFooterView();
            }
            // New rows are appended and the banner is reloaded after each successful page.
            m_listAdaper.addAll(listProduct);
            m_listAdaper.notifyDataSetChanged();
            loadImageList();
        } catch (Exception e) {
        }
        // Reached after success or after any swallowed exception, so the loading flag is cleared
        // in both cases.
        onLoadListFinish();
    }

    /**
     * A page that failed or came back empty is taken back, so the next loadMore asks for it
     * again.
     */
    private void takeBackPage() {
        // Never goes below 1; if page 3 fails the index returns to 2, so the next pull-up requests
        // page 3 again.
        if (m_pageIndex > 1) {
            m_pageIndex--;
        }
    }

    /**
     * 加载列表完成
     */
    private void onLoadListFinish() {
        m_bLoadingList = false;
        if (m_listView != null) {
            m_listView.onRefreshComplete();
        }
        hideLoadingLayout();
    }

    /**
     * 更新到顶部
     */
    protected void updateToTop() {
        // Also used by onUpdate before setRefreshing so the refresh starts from the first page.
        m_pageIndex = 1;
        m_listView.setSelection(0);
    }

    private AbsListView.OnScrollListener mListScrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                // When the scroll stops with the last row visible, the next page is requested.
                if (view.getLastVisiblePosition() == view.getCount() - 1) {
                    // 最后一个Item可见时，加载下一页数据
                    m_listView.loadMore();
                }

                // The go-to-top button appears only once rows beyond position 20 are visible when
                // scrolling stops.
                if (view.getLastVisiblePosition() > 20) {
                    m_ivGoTop.setVisibility(View.VISIBLE);
                } else {
                    m_ivGoTop.setVisibility(View.GONE);
                }
            }

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                int visibleItemCount, int totalItemCount) {

        }
    };

    DelayHandler m_handler = new DelayHandler(this);

    /**
     * Holds the fragment through a WeakReference so queued messages do not keep a destroyed
     * fragment alive.
     */
    static class DelayHandler extends Handler {
        private static final int COMPLETE_REFRESH_LISTVIEW = 10000;
        WeakReference<ProductsFragment> mHolder;

        DelayHandler(ProductsFragment holder) {
            mHolder = new WeakReference<ProductsFragment>(holder);
        }

        @Override
        public void handleMessage(Message msg) {
            // The reference is read when each message arrives; only COMPLETE_REFRESH_LISTVIEW is
            // handled, and it closes the pull indicator.
            ProductsFragment holder = mHolder.get();
            switch (msg.what) {
                case COMPLETE_REFRESH_LISTVIEW:
                    holder.onRefreshCompleteListView();
                    break;
            }
        }

    }
}
