/*
 * Backs a list of ProductInfo rows in which position 0 may hold a placeholder item paired with a
 * separate head view, such as an empty or error notice. getItemViewType tells the head apart from
 * product rows, and getView picks either the love-list layout or the product layout from the
 * fragment type given to the constructor. Row views follow the holder pattern, so each layout is
 * inflated once and rebound when it is recycled. The list-editing methods only change data, apart
 * from delete and showHeadView, so callers must notify the list themselves.
 */
package com.drarivik.everydayhalf.fragment.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarivik.everydayhalf.R;
import com.drarivik.everydayhalf.data.Constants;
import com.drarivik.everydayhalf.entity.ProductInfo;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * List Adapter
 * 
 */
public class ProductsListAdapter extends BaseAdapter {
	/**
	 * The values passed to showHeadView; only VIEW_EMPTY on the love list changes the head's text.
	 */
	public static final int VIEW_NETWORK_ERROR = 0;
	public static final int VIEW_EMPTY = 1;
	
	/**
	 * setProductList stores the caller's list itself, so changes through either reference show in
	 * both, and it may leave this null; the add methods recreate it in that case.
	 */
	private List<ProductInfo> m_list = null;
	private View m_headView = null;
	private Context m_ctx = null;
	private int m_fragmentType = 0;
	private DisplayImageOptions options = null;

	/**
	 * View type ids must stay below getViewTypeCount, which is 2.
	 */
	static final int VTYPE_HEAD = 0;
	static final int VTYPE_LIST = 1;

	public ProductsListAdapter(Context con, int type) {
		m_ctx = con;
		m_list = new ArrayList<ProductInfo>();
		m_fragmentType = type;
		options = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.bg_list_icon)
		.showImageForEmptyUri(R.drawable.bg_list_icon)
		.showImageOnFail(R.drawable.bg_list_icon)
		.cacheInMemory()
		.cacheOnDisc()
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
	}
	
	/**
	 * Does not notify the list; the caller must call notifyDataSetChanged.
	 */
	public void setProductList(List<ProductInfo> listProduct) {
		m_list = listProduct;
	}
	
	public List<ProductInfo> getProductList(){
		return m_list;
	}
	
	public void addProduct(ProductInfo product){
		if(m_list == null){
			m_list = new ArrayList<ProductInfo>();
		}
		m_list.add(product);
	}
	
	public void addAll(List<ProductInfo> list){
		if(m_list == null){
			m_list = new ArrayList<ProductInfo>();
		}
		m_list.addAll(list);
	}
	/**
	 * remove throws IndexOutOfBoundsException for an index outside the list.
	 */
	public void delete(int index){
		if(m_list != null){
			m_list.remove(index);
		}
		notifyDataSetChanged();
	}
	
	/**
	 * Drops the first item only when isEmpty reports it as a placeholder; m_headView is kept.
	 */
	public void removeHead() {
		// 第一个元素为Empty或Head
		if (m_list != null && m_list.size() > 0) {
			ProductInfo item = m_list.get(0);
			if (item.isEmpty()) {
				m_list.remove(0);
			}
		}
	}

	/**
	 * Keeps only an empty-marked first item. Example: [head, a, b] becomes [head], while [a, b]
	 * becomes [].
	 */
	public void clearMainList() {
		if (m_list == null || m_list.size() == 0) {
			return ;
		}
		ProductInfo head = m_list.get(0);
		m_list.clear();
		if (head.isEmpty()) {
			m_list.add(head);
		}
	}

	public void clearAll() {
		if(m_list != null){
			m_list.clear();
		}
	}

	/**
	 * Removes any empty-marked first item before inserting a new placeholder at 0, which keeps
	 * repeated calls from stacking placeholders. Nothing happens when m_list is null.
	 */
	public void setHeadView(View v) {
		if (v == null || m_list == null) {
			return;
		}

		if (m_list.size() > 0) {
			ProductInfo item = m_list.get(0);
			if (item.isEmpty()) {
				m_list.remove(0);
			}
		}

		m_headView = v;
		m_list.add(0, new ProductInfo());
	}

	public View getHeadView(){
		return m_headView;
	}
	
	@Override
	public int getCount() {
		// If have head, it must be empty
		return m_list == null ? 0 : m_list.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns null past the end instead of throwing; a negative position still throws.
		return (m_list == null || position >= m_list.size()) ? null : m_list
				.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	
	
	/**
	 * The view_empty layout is inflated only once and then reused. For VIEW_NETWORK_ERROR, and for
	 * lists that are not love lists, its text is left as inflated. Invalidating makes the list
	 * rebuild every row.
	 */
	public void showHeadView(int type) {
		if (m_headView == null) {
			m_headView = LayoutInflater.from(m_ctx).inflate(R.layout.view_empty,
					null, false);
		}

		// fragment type 2 is the love list
		if (VIEW_EMPTY == type && m_fragmentType == Constants.FRAGMENT_TYPE_LOVE) {
			TextView tvLine1 = (TextView) m_headView.findViewById(R.id.view_line1);
			TextView tvLine2 = (TextView) m_headView.findViewById(R.id.view_line2);
			ImageView icon = (ImageView) m_headView.findViewById(R.id.view_icon);
			tvLine1.setText(R.string.empty_love_note1);
			tvLine2.setText(R.string.empty_love_note2);
			icon.setImageResource(R.drawable.ic_love_empty);
		}
		setHeadView(m_headView);
		notifyDataSetInvalidated();
	}
	
	@Override
	public int getItemViewType(int position) {
		// 有Head
		if (m_headView != null && position == 0 && m_list != null
				&& m_list.get(position).getTitle() == null) {
			return VTYPE_HEAD;
		} else {
			return VTYPE_LIST;
		}
	}
	@Override
	public int getViewTypeCount() {
		return 2;
	}
	

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Out-of-range positions return convertView unchanged, which may be null.
		if (m_list == null || m_list.isEmpty() || m_list.size() <= position) {
			return convertView;
		}

		int viewType = getItemViewType(position);
		switch (viewType) {
		case VTYPE_HEAD:
			// Every call returns the same head view instance rather than a recycled one.
			convertView = m_headView;
			break;
		case VTYPE_LIST:
		default:
			if (m_fragmentType == Constants.FRAGMENT_TYPE_LOVE) {
				convertView = getLoveView(position, convertView, parent);
			} else {
				convertView = getProductView(position, convertView, parent);

			}

		}
		return convertView;
	}

	private View getLoveView(int position, View convertView, ViewGroup parent) {
		ProductInfo product = m_list.get(position);
		HoldView holder = null;
		// The love layout never sets tv_info, so it stays null in holders made here.
		if (convertView == null) {
			holder = new HoldView();
			convertView = LayoutInflater.from(m_ctx).inflate(
					R.layout.love_list_item, parent, false);
			holder.tv_title = (TextView) convertView
					.findViewById(R.id.pitem_title);
			holder.iv_icon = (ImageView) convertView
					.findViewById(R.id.pitem_icon);
			holder.tv_price = (TextView) convertView
					.findViewById(R.id.pitem_price);

			holder.tv_shop = (TextView) convertView
					.findViewById(R.id.pitem_shop);

			holder.tv_love = (TextView) convertView
					.findViewById(R.id.pitem_love);

			convertView.setTag(holder);
		} else {
			holder = (HoldView) convertView.getTag();
		}

		holder.tv_title.setText(product.getTitle());

		holder.tv_price.setText(product.getPriceDesc());

		holder.tv_shop.setText(product.getShop());
		holder.tv_love.setText(String.valueOf(product.getUserLoveCount()));
		ImageLoader.getInstance().displayImage(product.getImageUrl(), holder.iv_icon, options);
		return convertView;
	}

	private View getProductView(int position, View convertView,
			ViewGroup parent) {
		ProductInfo product = m_list.get(position);
		HoldView holder = null;
		if (convertView == null) {
			holder = new HoldView();
			convertView = LayoutInflater.from(m_ctx).inflate(
					R.layout.product_list_item, parent, false);
			holder.tv_title = (TextView) convertView
					.findViewById(R.id.pitem_title);
			holder.iv_icon = (ImageView) convertView
					.findViewById(R.id.pitem_icon);
			holder.tv_price = (TextView) convertView
					.findViewById(R.id.pitem_price);
			holder.tv_info = (TextView) convertView
					.findViewById(R.id.pitem_info);

			holder.tv_shop = (TextView) convertView
					.findViewById(R.id.pitem_shop);

			holder.tv_love = (TextView) convertView
					.findViewById(R.id.pitem_love);

			convertView.setTag(holder);
		} else {
			holder = (HoldView) convertView.getTag();
		}

		holder.tv_title.setText(product.getTitle());

		holder.tv_price.setText(product.getPriceDesc());
		//保留desc和shortinfo
		if (TextUtils.isEmpty(product.getDesc())) {
			holder.tv_info.setText(product.getShortInfo());
		}else{
			holder.tv_info.setText(product.getDesc());
		}
		holder.tv_shop.setText(product.getShop());
		holder.tv_love.setText(String.valueOf(product.getUserLoveCount()));
		ImageLoader.getInstance().displayImage(product.getImageUrl(), holder.iv_icon, options);

		return convertView;
	}

	/**
	 * Caches the child views of an inflated row so rebinding skips findViewById.
	 */
	class HoldView {
		TextView tv_title = null;
		ImageView iv_icon = null;
		TextView tv_price = null;
		TextView tv_info = null;
		TextView tv_shop = null;
		TextView tv_love = null;
	}

}
