/*
 * ListView that takes over its own scroll listener slot: the constructor registers one internal
 * AbsListView.OnScrollListener that forwards both callbacks to a listener of this class's
 * interface, passing this view. Scroll state changes go through dispatchScrollStateChanged, which
 * a subclass can override to act when scrolling stops.
 */
package com.drarivik.everydayhalf.widget.wallfall;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Single-column list whose scroll listener receives this view. Scroll states are those of
 * AbsListView (0 = idle).
 */
public class PLA_AbsListView extends ListView {

    private OnScrollListener mOnScrollListener;

    public PLA_AbsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Registered through super; a caller that passes an AbsListView.OnScrollListener reaches
        // the base method and replaces this forwarder.
        super.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                dispatchScrollStateChanged(scrollState);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {
                // Until a listener is set, scroll events are dropped.
                if (mOnScrollListener != null) {
                    mOnScrollListener.onScroll(PLA_AbsListView.this, firstVisibleItem,
                            visibleItemCount, totalItemCount);
                }
            }
        });
    }

    /**
     * An overload taking this class's interface; it only stores the listener, leaving the
     * forwarder in place.
     */
    public void setOnScrollListener(OnScrollListener l) {
        mOnScrollListener = l;
    }

    /**
     * Separate from the forwarder so a subclass such as XListView can add its own work when the
     * state changes.
     */
    protected void dispatchScrollStateChanged(int scrollState) {
        if (mOnScrollListener != null) {
            mOnScrollListener.onScrollStateChanged(this, scrollState);
        }
    }

    public interface OnScrollListener {
        void onScrollStateChanged(PLA_AbsListView view, int scrollState);

        void onScroll(PLA_AbsListView view, int firstVisibleItem, int visibleItemCount,
                int totalItemCount);
    }
}
