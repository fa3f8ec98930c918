package com.drarivik.widget.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.drarivik_dh_lib.R;

/**
 * 下拉刷新列表，底部一行显示“正在加载”或“没有更多了”，loadMore 加载下一页。
 */
public class AutoPullToRefreshListView extends PullToRefreshBase {

	private View mFooterInner;
	private View mFooterProgress;
	private TextView mFooterText;

	public AutoPullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		View footer = LayoutInflater.from(context).inflate(
				R.layout.pull_to_refresh_header_vertical, this, false);
		mFooterInner = footer.findViewById(R.id.fl_inner);
		mFooterProgress = footer.findViewById(R.id.pull_to_refresh_progress);
		mFooterText = (TextView) footer.findViewById(R.id.pull_to_refresh_text);
		footer.findViewById(R.id.pull_to_refresh_image).setVisibility(View.GONE);
		setFooterLoading();
		// The footer row stays in the list; hiding collapses it to no height.
		mFooterInner.setVisibility(View.GONE);
		addFooterView(footer, null, false);
	}

	/**
	 * 加载下一页
	 */
	public void loadMore() {
		setFooterLoading();
		if (mListener != null) {
			mListener.onPullUpToRefresh(this);
		}
	}

	public void showFooterView() {
		mFooterInner.setVisibility(View.VISIBLE);
	}

	public void hideFooterView() {
		mFooterInner.setVisibility(View.GONE);
	}

	public void setFooterNoMore() {
		mFooterProgress.setVisibility(View.GONE);
		mFooterText.setText(R.string.pull_to_refresh_nomore);
	}

	@Override
	protected void refreshFromStart() {
		// A refresh starts from page one, so there may be more again.
		setFooterLoading();
		super.refreshFromStart();
	}

	private void setFooterLoading() {
		mFooterProgress.setVisibility(View.VISIBLE);
		mFooterText.setText(R.string.pull_to_refresh_loading);
	}
}
