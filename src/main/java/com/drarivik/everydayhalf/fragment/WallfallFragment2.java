/*
 * Shows a paged wall of products in an XListView, downloading each page of JSON on a background
 * ContentTask and feeding the result to a WallfallAdapter. Pull-to-refresh resets currentPage to 1
 * and replaces the list (type 1), while load-more advances the page and appends to it (type 2).
 * Both go through AddItemToContainer, which lets only one task run at a time. When a task
 * finishes, onPostExecute switches between the loading, empty and list views and stops the
 * matching spinner. The empty view also works as a retry button.
 */
package com.drarivik.everydayhalf.fragment;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarivik.everydayhalf.R;
import com.drarivik.everydayhalf.entity.ProductInfo;
import com.drarivik.everydayhalf.fragment.adapter.WallfallAdapter;
import com.drarivik.everydayhalf.widget.wallfall.PLA_AbsListView;
import com.drarivik.everydayhalf.widget.wallfall.XListView;
import com.drarivik.utils.ToastUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WallfallFragment2 extends BaseFragment implements XListView.IXListViewListener {
	private XListView mListView;
	private WallfallAdapter mAdapter;
	/**
	 * The page most recently asked for, starting at 1. Load-more raises it before the request and
	 * lowers it when the request is dropped or returns nothing, so an empty page 3 leaves it at 2
	 * and the next load-more asks for page 3 again.
	 */
	private int currentPage = 1;

	/**
	 * The task most recently started. AddItemToContainer reads its status to refuse overlapping
	 * loads.
	 */
	ContentTask task = new ContentTask(getActivity(), 2);
	private RelativeLayout m_layoutLoading = null;
	private LinearLayout m_layoutEmpty = null;
	private TextView m_tvClickNote = null;
	private ImageView m_ivGoTop = null;

	public WallfallFragment2() {
		mListView = null;
		mAdapter = null;
	}
	
	public void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_wallfall, container,
				false);

		initUI(rootView);
		return rootView;
	}

	private void initUI(View view) {
		m_layoutLoading = (RelativeLayout) view.findViewById(R.id.layout_loading);
		m_layoutEmpty = (LinearLayout) view.findViewById(R.id.layout_empty);
		m_tvClickNote = (TextView) view.findViewById(R.id.view_line2);

		m_tvClickNote.setText(R.string.empty_click);
		// Tapping the empty view retries the current page as a refresh, so a result that arrives
		// replaces the adapter contents.
		m_layoutEmpty.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				m_tvClickNote.setText(R.string.note_loading);
				AddItemToContainer(currentPage, 1);
			}
		});

		// The loading layout stays as inflated until onPostExecute or showEmptyView hides it.
		m_layoutEmpty.setVisibility(View.GONE);

		mListView = (XListView) view.findViewById(R.id.list);
		mListView.setPullLoadEnable(true);
		mListView.setXListViewListener(this);
		mListView.setOnScrollListener(m_onScrollListener);

		m_ivGoTop = (ImageView) view.findViewById(R.id.list_gotop);
		m_ivGoTop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Jumps back to the top and hides the button at once, without waiting for the next
				// scroll stop.
				mListView.scrollTop();
				m_ivGoTop.setVisibility(View.GONE);
			}
		});

		mAdapter = new WallfallAdapter(getActivity());

		mListView.setAdapter(mAdapter);
		// Without a usable network nothing is requested and the retry view appears at once.
		if (!checkConnection(getActivity())) {
			showEmptyView();
		} else
			AddItemToContainer(currentPage, 1);
	}

	/**
	 * type 1 is a refresh that replaces the list and type 2 is a load-more that appends to it; the
	 * type also picks which spinner to stop.
	 */
	private void AddItemToContainer(int pageindex, int type) {
		if (task.getStatus() == AsyncTask.Status.RUNNING) {
			// Dropped: its spinner stops, and a load-more gives its page back.
			if (type == 1) {
				mListView.stopRefresh();
			} else {
				currentPage--;
				mListView.stopLoadMore();
			}
			return;
		}
		String url = "http://api.shopping.example/mobile_product/get_xsg_items.json?page=" + pageindex;
		// A fresh task is built for every request because an AsyncTask can be executed only once.
		task = new ContentTask(getActivity(), type);

		task.execute(url);
	}

	private class ContentTask extends AsyncTask<String, Integer, List<ProductInfo>> {

		private Context mContext;
		private int mType = 1;

		public ContentTask(Context context, int type) {
			super();
			mContext = context;
			mType = type;
		}

		@Override
		protected List<ProductInfo> doInBackground(String... params) {
			// info stays null only if parseNewsJSON throws; its own failures come back as an empty
			// list or as null.
			List<ProductInfo> info = null;
			try {
				info = parseNewsJSON(params[0]);
			} catch (IOException e) {
				e.printStackTrace();
			}
			return info;
		}

		@Override
		protected void onPostExecute(List<ProductInfo> result) {
			// A failed or empty first page keeps items already on screen and shows only a toast;
			// with nothing on screen it shows the retry view.
			if (currentPage == 1
					&& (result == null || result.size() == 0)) {
				if (mAdapter != null && mAdapter.getCount() != 0) {
					ToastUtils.toastShort(getActivity(),
							R.string.error_loading_failed);
				} else {
					showEmptyView();
				}
			} else {
				// Any other outcome swaps whichever placeholder is showing for the list.
				if (m_layoutLoading.isShown()) {
					m_layoutLoading.setVisibility(View.GONE);
					mListView.setVisibility(View.VISIBLE);
				} else if (m_layoutEmpty.isShown()) {
					m_layoutEmpty.setVisibility(View.GONE);
					mListView.setVisibility(View.VISIBLE);
				}
			}

			// The result is handed to the adapter even when it is null or empty; load-more also
			// gives back its page when nothing came.
			if (mType == 1) {
				mAdapter.setList(result);
				mAdapter.notifyDataSetChanged();
				mListView.stopRefresh();
			} else if (mType == 2) {
				if (result == null || result.size() == 0) {
					currentPage--; // asked for again by the next load-more
				}
				mListView.stopLoadMore();
				mAdapter.addItemLast(result);
				mAdapter.notifyDataSetChanged();
			}
		}

		@Override
		protected void onPreExecute() {
		}

		/**
		 * Blocking GET that reads the body as UTF-8. A new client is built per call, and its
		 * connection manager is shut down in the finally block whether or not the read succeeds.
		 */
		public String getStringFromUrl(String url)
				throws ClientProtocolException, IOException {

			HttpGet httpRequest = new HttpGet(url);
			HttpClient httpClient = new DefaultHttpClient();
			try {
				HttpResponse httpResponse = httpClient.execute(httpRequest);

				String strResult = EntityUtils.toString(httpResponse.getEntity(),
						"UTF-8");
				return strResult;
			} finally {
				httpClient.getConnectionManager().shutdown();
			}
		}

		/**
		 * Returns an empty list when the download throws or the server reports an error, and null
		 * when the JSON cannot be parsed or an item lacks a field that is read.
		 */
		public List<ProductInfo> parseNewsJSON(String url) throws IOException {

			List<ProductInfo> tuList = new ArrayList<ProductInfo>();
			String json = "";
			if (checkConnection(mContext)) {
				try {
					json = getStringFromUrl(url);
				} catch (IOException e) {
					Log.e("IOException is : ", e.toString());
					e.printStackTrace();
					return tuList;
				}
			}
			Log.d("MainActiivty", "json:" + json);
			try {
				JSONObject jsonObject = new JSONObject(json);

				// A nonzero error field ends parsing with an empty list, not null.
				int errorCode = jsonObject.getInt("error");
				if (errorCode != 0) {
					return tuList;
				}
				JSONArray tuJson = jsonObject.getJSONArray("data");
				String moguJie = getString(R.string.mogujie);
				for (int i = 0; i < tuJson.length(); i++) {
					JSONObject newsObject = tuJson.getJSONObject(i);
					ProductInfo tuItem = new ProductInfo();
					String shopName = newsObject
							.getString("business_cn_name");
					// The same id field is stored twice, once as an int and once as a string.
					tuItem.setId(newsObject.getInt("id"));
					tuItem.setGoodsId(newsObject.getString("id"));
					// When the shop name equals the R.string.mogujie resource, a size suffix is
					// appended to the image URL; images from other shops are used as given.
					if (moguJie.equals(shopName)) {
						tuItem.setImageUrl(newsObject
								.getString("image") + "_308x999.jpg");
					} else {
						tuItem.setImageUrl(newsObject
								.getString("image"));
					}
					tuItem.setUserloveCount(newsObject.getInt("liked_num"));
					tuItem.setUrl(newsObject.getString("mobile_url"));
					tuItem.setOriginalPrice(newsObject
								.getString("original_price"));
					tuItem.setPrice(newsObject.getString("price"));
					tuItem.setShop(newsObject
							.getString("business_cn_name"));
					tuItem.setTitle(newsObject.getString("title"));
					tuList.add(tuItem);
				}

			} catch (JSONException e) {
				e.printStackTrace();
				tuList = null;
			}
			return tuList;
		}

	}

	/**
	 * Restores the tap prompt, which a retry click replaced with the loading note.
	 */
	private void showEmptyView() {
		m_layoutLoading.setVisibility(View.GONE);
		m_layoutEmpty.setVisibility(View.VISIBLE);
		mListView.setVisibility(View.GONE);
		m_tvClickNote.setText(R.string.empty_click);
	}

	@Override
	public void onRefresh() {
		// A refresh always restarts from the first page.
		currentPage = 1;
		AddItemToContainer(currentPage, 1);
	}

	@Override
	public void onLoadMore() {
		// The page is raised before the request. AddItemToContainer or onPostExecute lower it
		// again if nothing arrives.
		AddItemToContainer(++currentPage, 2);
	}

	@Override
	public void onUpdate(Object tag) {

	}
	/**
	 * True only when there is an active network and it reports itself available; with no active
	 * network it returns false.
	 */
	public boolean checkConnection(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		if (activeNetInfo != null) {
			return activeNetInfo.isAvailable();
		}

		return false;
	}

	private PLA_AbsListView.OnScrollListener m_onScrollListener = new PLA_AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(PLA_AbsListView view, int scrollState) {
			if (scrollState == 0) {// 滑动停止
				// The go-to-top button appears once the last visible position passes 20, for
				// example at position 21, and hides again at 20 or below.
				if (view.getLastVisiblePosition() > 20) {
					m_ivGoTop.setVisibility(View.VISIBLE);
				} else {
					m_ivGoTop.setVisibility(View.GONE);
				}
			}
		}

		@Override
		public void onScroll(PLA_AbsListView parent, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}
	};

}
