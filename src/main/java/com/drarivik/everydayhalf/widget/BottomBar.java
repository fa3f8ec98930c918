/*
 * Builds a bar of tab views from recorded entries and keeps one of them highlighted. addItem only
 * records entries. attachUI turns each entry into a child view in list order and then highlights
 * m_currentItem, so child position, list index and view tag agree. Highlighting swaps each tab's
 * text color and icon. A click on a different tab moves the highlight and notifies the listener,
 * while setCurrentItem moves it without notifying.
 */
package com.drarivik.everydayhalf.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Row of equal-width tabs built from addItem entries. One tab is highlighted, tracked by
 * m_currentItem, and clicks report the tab index.
 */
public class BottomBar extends LinearLayout implements android.view.View.OnClickListener {

    private List<BottomItem> m_listBottom = null;
    /**
     * Opaque ARGB text colors for unselected and selected tabs.
     */
    private int m_normalColor = 0xFFafafaf;
    private int m_pressColor = 0xFFcc2929;

    /**
     * Passed to TextView.setTextSize(float), which reads it as scaled pixels.
     */
    private int m_textSize = 12;
    private OnBottomClickListener m_itemClickListener = null;

    public BottomBar(Context context) {
        super(context);
        init();
    }

    public BottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        m_listBottom = new ArrayList<BottomItem>();
    }

    public void setOnBottomClickListener(OnBottomClickListener itemClickListener) {
        m_itemClickListener = itemClickListener;
    }

    /**
     * attachUI highlights this index, so setting it before attachUI chooses the initial tab.
     */
    private int m_currentItem = 0;

    /**
     * The index serves both as child position and as list index. An out-of-range index throws
     * inside the try and is printed, but m_currentItem has already been set.
     */
    public void setCurrentItem(int item) {
        try {
            m_currentItem = item;
            clearAllHighlight();
            View v = getChildAt(item);
            updateItem((RelativeLayout) v, item, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getCurrentItem() {
        return m_currentItem;
    }

    /**
     * The id is the list size before the add, so entries are numbered 0, 1, 2 in the order they
     * are added; call this before attachUI.
     */
    public void addItem(int imgId, int imgPressId, int strId) {
        m_listBottom.add(new BottomItem(m_listBottom.size(), imgId, imgPressId, strId));
    }

    public void attachUI() {
        for (BottomItem item : m_listBottom) {
            attachOne(item);
        }

        // With no entries getChildAt returns null, the instanceof test fails, and nothing is
        // highlighted.
        View v = getChildAt(m_currentItem);
        if (v instanceof RelativeLayout) {
            updateItem((RelativeLayout) v, m_currentItem, true);
        }
    }

    public void attachOne(BottomItem item) {

        LinearLayout iconLayout = new LinearLayout(getContext());
        iconLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        iconLayout.setOrientation(VERTICAL);

        // A resource id of 0 or less skips the icon, and likewise the title below, so a tab may
        // hold only one of them or neither.
        if (item.imgId > 0) {
            ImageView icon = new ImageView(getContext());
            icon.setImageResource(item.imgId);

            iconLayout.addView(icon);
        }

        if (item.strId > 0) {
            TextView title = new TextView(getContext());
            title.setTextColor(m_normalColor);
            title.setTextSize(m_textSize);
            // Raw pixels: 8 px above the title, not scaled by density.
            title.setPadding(0, 8, 0, 0);
            title.setText(item.strId);
            title.setGravity(Gravity.CENTER_HORIZONTAL);

            iconLayout.addView(title);
        }

        RelativeLayout rootLayout = new RelativeLayout(getContext());
        rootLayout.setGravity(Gravity.CENTER);
        rootLayout.addView(iconLayout);
        rootLayout.setOnClickListener(this);
        // The id is boxed as an Integer tag and unboxed in onClick to find the tab index.
        rootLayout.setTag(item.id);

        // Width 0 with weight 1 splits the bar evenly among tabs.
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
        p.weight = 1;
        addView(rootLayout, p);

    }

    /**
     * Only the layout's first child is inspected. index must be a list index, because the icon is
     * taken from m_listBottom; the pressed state picks imgPressId and m_pressColor.
     */
    private void updateItem(RelativeLayout layout, int index, boolean press) {
        View v = layout.getChildAt(0);
        if (v instanceof LinearLayout) {
            int count = ((LinearLayout) v).getChildCount();
            for (int i = 0; i < count; i++) {
                View child = ((LinearLayout) v).getChildAt(i);
                if (child instanceof TextView) {
                    if (press) {
                        ((TextView) child).setTextColor(m_pressColor);
                    } else {
                        ((TextView) child).setTextColor(m_normalColor);
                    }
                } else if (child instanceof ImageView) {
                    if (press) {
                        ((ImageView) child).setImageResource(m_listBottom.get(index).imgPressId);
                    } else {
                        ((ImageView) child).setImageResource(m_listBottom.get(index).imgId);
                    }
                }
            }
        }
    }

    /**
     * Every tab is reset instead of only the previous one, so nothing needs to remember which tab
     * was lit.
     */
    private void clearAllHighlight() {
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View v = getChildAt(i);
            if (v instanceof RelativeLayout) {
                updateItem((RelativeLayout) v, i, false);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v instanceof RelativeLayout) {
            int index = (Integer) v.getTag();

            // A tap on the current tab changes nothing and does not call the listener.
            if (m_currentItem == index) {
                return;
            }
            clearAllHighlight();

            updateItem((RelativeLayout) v, index, true);
            // Set before the callback, so getCurrentItem inside the listener already returns the
            // new index.
            m_currentItem = index;

            if (null != m_itemClickListener) {
                m_itemClickListener.onBottomClick(v, index);
            }
        }
    }

    public static interface OnBottomClickListener {
        void onBottomClick(View view, int index);
    }

    class BottomItem {
        public BottomItem(int id, int imgId, int imgPressId, int strId) {
            this.id = id;
            this.imgId = imgId;
            this.imgPressId = imgPressId;
            this.strId = strId;
        }

        int id = 0;
        int imgId;
        int imgPressId;
        int strId;
    }
}
