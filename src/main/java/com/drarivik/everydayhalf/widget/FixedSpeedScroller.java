package com.drarivik.everydayhalf.widget;

import android.content.Context;
import android.widget.Scroller;

/**
 * A Scroller whose scrolls always last setmDuration milliseconds, whatever duration is asked for.
 */
public class FixedSpeedScroller extends Scroller {

    private int mDuration = 1000;

    public FixedSpeedScroller(Context context) {
        super(context);
    }

    public void setmDuration(int duration) {
        mDuration = duration;
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        super.startScroll(startX, startY, dx, dy, mDuration);
    }
}
