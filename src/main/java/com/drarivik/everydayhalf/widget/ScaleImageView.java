package com.drarivik.everydayhalf.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView whose height follows its width in the ratio of setImageWidth to setImageHeight.
 * For example, 240 x 330 on a 480 px wide view gives 660 px.
 */
public class ScaleImageView extends ImageView {

    private int m_imageWidth = 0;
    private int m_imageHeight = 0;

    public ScaleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageWidth(int width) {
        m_imageWidth = width;
    }

    public void setImageHeight(int height) {
        m_imageHeight = height;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Without both sizes it measures as a plain ImageView.
        if (m_imageWidth <= 0 || m_imageHeight <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        int width = MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(width, width * m_imageHeight / m_imageWidth);
    }
}
