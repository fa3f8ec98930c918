/*
 * Shows a page carousel: a ViewPager with an IndicatorView of dots overlaid at the bottom.
 * Auto-advance follows the indicator's attach and detach, which start and stop a single-thread
 * scheduled task. The task runs every 500 ms but only moves to the next page once 4 seconds have
 * passed since the last page selection. onPageSelected updates the dots, currentItem and
 * m_lastTime, so a manual swipe restarts that wait. The page change itself is posted to a
 * main-thread handler.
 */
package com.drarivik.everydayhalf.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import java.lang.reflect.Field;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ImageFlow extends FrameLayout implements IndicatorView.MyOnAttachStateChangeListener {

    private ViewPager mViewPager;

    private IndicatorView mIndicator;

    private FixedSpeedScroller mScroller;

    private ScheduledExecutorService scheduledExecutorService;

    private final int SCROLL_TIME = 500;

    private int currentItem = 0;

    /**
     * Converted from dp to pixels in the constructor: at density 2.0, 160 becomes 320 px.
     */
    private int m_height = 160; // dp
    private long m_lastTime = 0;

    public ImageFlow(Context context) {
        this(context, null);
    }

    public ImageFlow(Context context, AttributeSet attrs) {
        super(context, attrs);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        m_height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, m_height, dm);
        init();
    }

    private void init() {
        mViewPager = new ViewPager(getContext());
        mIndicator = new IndicatorView(getContext());

        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        p.gravity = Gravity.BOTTOM;
        // 8 raw pixels between the dots and the bottom edge.
        p.bottomMargin = 8;

        addView(mViewPager, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, m_height));
        addView(mIndicator, p);

        // The indicator is a child of this view, so its attach and detach follow this view's and
        // drive start and stop.
        mIndicator.addMyOnAttachStateChangeListener(this);

        mViewPager.setOnPageChangeListener(new ViewPageChangeListener());
    }

    /**
     * 利用反射控制ViewPage滑动速度
     */
    private void controlViewPagerSpeed() {
        try {
            // Reads the support ViewPager's private "mScroller" field; if the lookup or set
            // throws, the exception is printed and the pager keeps its own scroller.
            Field mField = ViewPager.class.getDeclaredField("mScroller");
            mField.setAccessible(true);
            mScroller = new FixedSpeedScroller(mViewPager.getContext());
            mScroller.setmDuration(1000);
            mField.set(mViewPager, mScroller);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 刷新数据
     */
    public void refresh() {
        PagerAdapter adapter = mViewPager.getAdapter();

        if (adapter != null) {
            mIndicator.setDotCount(adapter.getCount());
            // Dots are recounted from the adapter and reset to the first one, so call this after
            // the adapter's data changes.
            mIndicator.setCurrentItem(0);

            adapter.notifyDataSetChanged();
        }
    }

    public void setAdapter(PagerAdapter adapter) {
        if (adapter != null) {
            mViewPager.setAdapter(adapter);
            // Each adapter set installs a new FixedSpeedScroller.
            controlViewPagerSpeed();
        }
    }

    public PagerAdapter getAdapter() {
        return mViewPager == null ? null : mViewPager.getAdapter();
    }

    public void startImageFlow() {
        // A new executor on each start; stopImageFlow shuts it down, which stops further periodic
        // runs.
        scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();

        // The first tick comes after 2,000 ms, then one every 500 ms.
        scheduledExecutorService.scheduleAtFixedRate(new ScrollTask(), 2000, SCROLL_TIME, TimeUnit.MILLISECONDS);
    }

    public void stopImageFlow() {
        if (scheduledExecutorService != null) {
            scheduledExecutorService.shutdown();
        }
    }

    /**
     * Created on the thread that builds the view, so setCurrentItem runs on the UI thread and not
     * on the executor thread.
     */
    private Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            mViewPager.setCurrentItem(currentItem);
        }
    };

    private class ScrollTask implements Runnable {
        public void run() {
            synchronized (mViewPager) {
                long curTime = System.currentTimeMillis();
                // With a page selected at t = 0, the ticks from 0.5 s to 3.5 s return and the
                // first tick at or after 4 s advances; m_lastTime starts at 0, so the first tick
                // is not held back.
                if (curTime - m_lastTime < 4 * 1000) {
                    return;
                }
                // No slides yet: wait for them, since a throw here would end the scrolling.
                if (mViewPager.getAdapter() == null || mViewPager.getAdapter().getCount() == 0) {
                    return;
                }

                // Wraps to the first page: with 3 pages, 2 becomes (2 + 1) % 3 = 0.
                currentItem = (currentItem + 1) % mViewPager.getAdapter().getCount();
                // The handler reads currentItem when it runs, and by then a swipe may have changed
                // it.
                handler.obtainMessage().sendToTarget();
            }
        }
    }

    private class ViewPageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int item) {
            // Also called for pages chosen by the timer, so automatic and manual changes both
            // reset m_lastTime.
            mIndicator.setCurrentItem(item);
            // Under ScrollTask's lock, so a tick sees both or neither.
            synchronized (mViewPager) {
                currentItem = item;
                m_lastTime = System.currentTimeMillis();
            }
        }

    }

    @Override
    public void onViewDetachedFromWindow(View v) {
        stopImageFlow();
    }

    @Override
    public void onViewAttachedToWindow(View v) {
        startImageFlow();
    }
}
