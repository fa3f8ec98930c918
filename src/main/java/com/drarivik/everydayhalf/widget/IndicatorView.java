/*
 * Draws a horizontal row of mDotCount dots centred in the view, filling the dot at mCurrentItem
 * with the fill colour and the rest with the page colour. Radius and colours are read from
 * resources once in the constructor, and setDotCount and setCurrentItem invalidate so the row
 * redraws. Registered listeners are told, in the order they were added, when the view enters and
 * leaves a window.
 */
package com.drarivik.everydayhalf.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.drarivik.everydayhalf.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A centred row of dots, the current one filled. Listeners hear when the view is attached to and
 * detached from the window.
 */
public class IndicatorView extends View {

    private int mDotCount = 0;
    private int mCurrentItem = 0;
    private float mRadius;
    private int mFillColor;
    private int mPageColor;
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private List<MyOnAttachStateChangeListener> mListeners = new ArrayList<MyOnAttachStateChangeListener>();

    public IndicatorView(Context context) {
        super(context);
        mRadius = getResources().getDimension(R.dimen.indicator_radius);
        mFillColor = getResources().getColor(R.color.indicator_fill_color);
        mPageColor = getResources().getColor(R.color.indicator_page_color);
    }

    public void setDotCount(int count) {
        mDotCount = count;
        invalidate();
    }

    public void setCurrentItem(int item) {
        mCurrentItem = item;
        invalidate();
    }

    public void addMyOnAttachStateChangeListener(MyOnAttachStateChangeListener listener) {
        mListeners.add(listener);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // One dot diameter plus vertical padding, e.g. radius 4 px with 2 px padding top and
        // bottom asks for 12 px; resolveSize takes the parent's size instead when the parent fixes
        // it or caps it lower.
        int height = (int) (mRadius * 2) + getPaddingTop() + getPaddingBottom();
        // The width is whatever the parent offers, or the suggested minimum when the parent leaves
        // it unspecified.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Dots are one diameter apart, e.g. 3 dots of radius r span 10r.
        float step = mRadius * 4;
        // Centre of the first dot: width 100, radius 5 and 3 dots give step 20 and x = (100 - 40)
        // / 2 = 30, so the centres fall at 30, 50 and 70.
        float x = (getWidth() - step * (mDotCount - 1)) / 2;
        float y = getHeight() / 2f;
        for (int i = 0; i < mDotCount; i++) {
            // A current item outside 0 to mDotCount - 1 leaves every dot unfilled.
            mPaint.setColor(i == mCurrentItem ? mFillColor : mPageColor);
            canvas.drawCircle(x + step * i, y, mRadius, mPaint);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        // Listeners run after super, so the view is already attached when they hear of it.
        super.onAttachedToWindow();
        for (MyOnAttachStateChangeListener listener : mListeners) {
            listener.onViewAttachedToWindow(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        for (MyOnAttachStateChangeListener listener : mListeners) {
            listener.onViewDetachedFromWindow(this);
        }
    }

    public interface MyOnAttachStateChangeListener {
        public void onViewAttachedToWindow(View v);

        public void onViewDetachedFromWindow(View v);
    }
}
