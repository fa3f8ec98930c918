package com.drarivik.widget.slidemenu;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

/*
 * 此页面为滑动菜单的底页面，菜单所在的View，被上页面盖住
 */
public class SlideBehindView extends RelativeLayout 
{
	public SlideBehindView(Context context) 
	{
		super(context);
		// Fills the slide menu, so the open width is the menu's width less the offset.
		setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}
	
	/**
	 * 设置菜单View
	 */
	public void setContent(View view)
	{
		removeAllViews();
		addView(view, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}
	
	/**
	 * 设置偏移值，菜单只占除去偏移的宽度
	 */
	public void setWidthOffset(int offset)
	{
		// The right padding is the offset, so getBehindWidth reads it back from there.
		setPadding(0, 0, offset, 0);
	}
	
	/**
	 * 得到菜单打开的宽度
	 */
	public int getBehindWidth()
	{
		return getWidth() - getPaddingRight();
	}
}
