/*
 * Turns touch moves at the top of the list into a taller header wrapper, growing its layout height
 * by the finger's travel divided by OFFSET_RATIO. Releasing past the header content's height
 * enters refreshing, calls onRefresh and keeps the header open until stopRefresh. The footer
 * starts a load when tapped or when a scroll stops with the last row visible, only while pull-load
 * is enabled and no load is running, and stopLoadMore ends it.
 */
package com.drarivik.everydayhalf.widget.wallfall;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.drarivik.everydayhalf.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * List with a pull-to-refresh header and a load-more footer. Pulling the header past its full
 * height and releasing calls onRefresh; tapping the footer or stopping a scroll at the end calls
 * onLoadMore while pull-load is enabled.
 */
public class XListView extends PLA_AbsListView {

    /**
     * Header states: arrow with the normal hint, arrow turned with the ready hint, and spinner
     * with the loading hint.
     */
    private static final int STATE_NORMAL = 0;
    private static final int STATE_READY = 1;
    private static final int STATE_REFRESHING = 2;

    /**
     * A 90 px finger drag grows the header by 50 px.
     */
    private static final float OFFSET_RATIO = 1.8f; // pull resistance

    private View mHeaderView;
    private View mHeaderContent;
    private TextView mHeaderHint;
    private TextView mHeaderTime;
    private ImageView mHeaderArrow;
    private ProgressBar mHeaderProgress;

    private View mFooterView;
    private View mFooterContent;
    private TextView mFooterHint;
    private ProgressBar mFooterProgress;

    private IXListViewListener mListener;
    /**
     * -1 means no gesture is being tracked.
     */
    private float mLastY = -1;
    private boolean mPullRefreshing = false;
    private boolean mEnablePullLoad = false;
    private boolean mPullLoading = false;

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = LayoutInflater.from(context);
        mHeaderView = inflater.inflate(R.layout.xlistview_header, null);
        mHeaderContent = mHeaderView.findViewById(R.id.xlistview_header_content);
        mHeaderHint = (TextView) mHeaderView.findViewById(R.id.xlistview_header_hint_textview);
        mHeaderTime = (TextView) mHeaderView.findViewById(R.id.xlistview_header_time);
        mHeaderArrow = (ImageView) mHeaderView.findViewById(R.id.xlistview_header_arrow);
        mHeaderProgress = (ProgressBar) mHeaderView.findViewById(R.id.xlistview_header_progressbar);
        // A list row takes no height of 0, so the header sits in a wrapper that does.
        LinearLayout headerRow = new LinearLayout(context);
        // mHeaderView's own layout params are the ones resized later, so getHeaderHeight reads
        // this 0 until a pull.
        headerRow.addView(mHeaderView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
        // Not selectable, so the header row takes no clicks as a list item.
        addHeaderView(headerRow, null, false);

        // Inflated against this list for its layout params but not attached; addFooterView
        // attaches it.
        mFooterView = inflater.inflate(R.layout.xlistview_footer, this, false);
        mFooterContent = mFooterView.findViewById(R.id.xlistview_footer_content);
        mFooterHint = (TextView) mFooterView.findViewById(R.id.xlistview_footer_hint_textview);
        mFooterProgress = (ProgressBar) mFooterView.findViewById(R.id.xlistview_footer_progressbar);
        mFooterContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoadMore();
            }
        });
        // Off by default: the footer content is hidden, and neither a tap nor a scroll stop loads
        // until setPullLoadEnable(true).
        setPullLoadEnable(false);
        addFooterView(mFooterView, null, false);
    }

    public void setXListViewListener(IXListViewListener l) {
        mListener = l;
    }

    public void setPullLoadEnable(boolean enable) {
        mEnablePullLoad = enable;
        mFooterContent.setVisibility(enable ? View.VISIBLE : View.GONE);
    }

    public void stopRefresh() {
        // Stamps the header with the month-day hour:minute of this call, even when no refresh was
        // running.
        mHeaderTime.setText(new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(new Date()));
        if (mPullRefreshing) {
            mPullRefreshing = false;
            setHeaderState(STATE_NORMAL);
            // The header closes at once, with no animation.
            setHeaderHeight(0);
        }
    }

    public void stopLoadMore() {
        if (mPullLoading) {
            mPullLoading = false;
            setFooterLoading(false);
        }
    }

    public void scrollTop() {
        setSelection(0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // When a gesture's first event here is not a down, it seeds mLastY so the first delta is
        // 0.
        if (mLastY == -1) {
            mLastY = ev.getRawY();
        }
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            mLastY = ev.getRawY();
            break;
        case MotionEvent.ACTION_MOVE:
            // Positive when the finger moves down.
            float deltaY = ev.getRawY() - mLastY;
            mLastY = ev.getRawY();
            // Only at the top of the list: a downward drag opens the header, and once it is open
            // any drag, upward included, resizes it.
            if (getFirstVisiblePosition() == 0
                    && (getHeaderHeight() > 0 || deltaY > 0)) {
                updateHeaderHeight(deltaY / OFFSET_RATIO);
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            mLastY = -1;
            if (getFirstVisiblePosition() == 0) {
                // Releasing with the header taller than its content starts a refresh, unless one
                // is already running.
                if (!mPullRefreshing && getHeaderHeight() > mHeaderContent.getHeight()) {
                    mPullRefreshing = true;
                    setHeaderState(STATE_REFRESHING);
                    if (mListener != null) {
                        mListener.onRefresh();
                    }
                }
                // Holds the header at its content height while refreshing and closes it otherwise;
                // a 50 px pull on 60 px content closes without refreshing.
                resetHeaderHeight();
            }
            break;
        }
        // Always passed on to ListView, so normal scrolling and clicks still work.
        return super.onTouchEvent(ev);
    }

    @Override
    protected void dispatchScrollStateChanged(int scrollState) {
        super.dispatchScrollStateChanged(scrollState);
        // a scroll that stops with the footer in view loads the next page
        if (scrollState == 0 && getCount() > getHeaderViewsCount() + getFooterViewsCount()
                && getLastVisiblePosition() == getCount() - 1) {
            // Reached when the scroll is idle (state 0), the list holds at least one row besides
            // header and footer, and the last row, the footer, is visible.
            startLoadMore();
        }
    }

    private void startLoadMore() {
        // A second tap or scroll stop while waiting for stopLoadMore does nothing.
        if (!mEnablePullLoad || mPullLoading) {
            return;
        }
        mPullLoading = true;
        setFooterLoading(true);
        if (mListener != null) {
            mListener.onLoadMore();
        }
    }

    private void updateHeaderHeight(float delta) {
        // The (int) cast drops the fraction, so a move under 1 px adds nothing; setHeaderHeight
        // floors the sum at 0 so an upward drag cannot go negative.
        setHeaderHeight((int) delta + getHeaderHeight());
        if (!mPullRefreshing) {
            // While refreshing the hint stays on loading; otherwise it switches between ready and
            // normal as the height crosses the content height.
            setHeaderState(getHeaderHeight() > mHeaderContent.getHeight() ? STATE_READY : STATE_NORMAL);
        }
        // Keeps row 0, the header, at the top while it grows.
        setSelection(0);
    }

    private void resetHeaderHeight() {
        // while refreshing the whole header stays shown
        setHeaderHeight(mPullRefreshing ? mHeaderContent.getHeight() : 0);
    }

    private int getHeaderHeight() {
        // The layout height rather than the measured one, so it reflects the last set value before
        // the next layout pass.
        return mHeaderView.getLayoutParams().height;
    }

    private void setHeaderHeight(int height) {
        ViewGroup.LayoutParams lp = mHeaderView.getLayoutParams();
        lp.height = Math.max(height, 0);
        mHeaderView.setLayoutParams(lp);
    }

    private void setHeaderState(int state) {
        mHeaderArrow.setVisibility(state == STATE_REFRESHING ? View.INVISIBLE : View.VISIBLE);
        // The ready state turns the arrow 180 degrees.
        mHeaderArrow.setRotation(state == STATE_READY ? 180 : 0);
        mHeaderProgress.setVisibility(state == STATE_REFRESHING ? View.VISIBLE : View.INVISIBLE);
        if (state == STATE_READY) {
            mHeaderHint.setText(R.string.xlistview_header_hint_ready);
        } else if (state == STATE_REFRESHING) {
            mHeaderHint.setText(R.string.xlistview_header_hint_loading);
        } else {
            mHeaderHint.setText(R.string.xlistview_header_hint_normal);
        }
    }

    private void setFooterLoading(boolean loading) {
        // Loading swaps the hint for the spinner, and GONE frees the hidden one's space.
        mFooterProgress.setVisibility(loading ? View.VISIBLE : View.GONE);
        mFooterHint.setVisibility(loading ? View.GONE : View.VISIBLE);
    }

    /**
     * Each onRefresh needs a later stopRefresh and each onLoadMore a later stopLoadMore; until
     * then the header stays open or the footer keeps loading, and further refreshes or loads are
     * blocked.
     */
    public interface IXListViewListener {
        void onRefresh();

        void onLoadMore();
    }
}
