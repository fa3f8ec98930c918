/*
 * Builds a sliding menu from two stacked layers in one RelativeLayout: a menu layer, and a content
 * layer that scrolls aside to reveal it. Most public calls forward to the content layer, which
 * holds the open state, gesture handling and listener, while the menu layer receives the menu view
 * and its width offset. attachMainView moves an activity's existing first root child into the
 * content layer and puts this widget in its place.
 */
package com.drarivik.widget.slidemenu;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.drarivik_dh_lib.R;

/**
 * 此控件是用于滑动菜单的共有控件，所有显示的菜单用此控件来显示菜单效果
 *
 */
public class SlideMenu extends RelativeLayout 
{

	private SlideAboveView m_viewAbove = null;
	private SlideBehindView m_viewBehind = null;
	
	public SlideMenu(Context context) 
	{
		super(context);
		initUI();
	}
	/**
	 * 初始化UI
	 */
	private void initUI()
	{
		m_viewAbove = new SlideAboveView(getContext());
		m_viewBehind = new SlideBehindView(getContext());
		
		// The behind view is added first so the above view draws on top and gets touches first;
		// the above view keeps a reference to read the menu width.
		addView( m_viewBehind );
		addView( m_viewAbove );
		
		m_viewAbove.setBehindView(m_viewBehind);
	}
	
	/**
	 * 通过资源ID获得菜单的偏移值
	 */
	public void setBehindOffsetRes( int resID )
	{
		//通过资源ID获取菜单的偏移值
		final int widthOffset = (int) getContext().getResources().getDimension(resID);
		// The dimension resource was converted to pixels and truncated before reaching the behind
		// view.
		m_viewBehind.setWidthOffset(widthOffset);
	}
	
	/**
	 * 设置内页面
	 */
	public void setContentView(View view)
	{
		//设置内页面
		m_viewAbove.setContentView(view);
	}
	
	/**
	 * 设置菜单监听
	 */
	public void setMenuListener( ISlideMenuListener listener )
	{
		if( m_viewAbove == null )
			throw new NullPointerException();
		m_viewAbove.setMenuListener(listener);
	}
	
	/**
	 * 用SlideMenu这个View来替换Activity的根View，从而使SlideMenu可以加入到Activity中去
	 */
	public void attachMainView( Activity activity,ViewGroup rootView )
	{
		// Reads the theme's window background resource id, or 0 if the theme sets none.
		TypedArray typearr = activity.getTheme().obtainStyledAttributes(
                new int[]{android.R.attr.windowBackground});
		int background = typearr.getResourceId(0, 0);
		typearr.recycle();
		
		// Only the first child of rootView is moved; it becomes the content, and this widget takes
		// its place.
		View oldview = rootView.getChildAt(0);
		rootView.removeView(oldview);
		rootView.addView(this);
		setContentView(oldview);
		
		// Content without its own background gets the window background, so the menu below does
		// not show through it.
		if (oldview.getBackground() == null)
        {
            oldview.setBackgroundResource(background);
        }
		
	}
	
	/**
	 * 设置菜单View
	 */
	public void setMenuView(View view)
	{
		// Uses the library's default offset dimension.
		setMenuView( view,R.dimen.slidingmenu_offset);
	}
	
	/**
	 *设置菜单View
	 */
	public void setMenuView(View menu,int offsetID)
	{
		m_viewBehind.setContent(menu);
		setBehindOffsetRes(offsetID);
	}
	
	/**
	 *显示内界面，带动画
	 */
	public void showContent( )
	{
		m_viewAbove.showContent();
	}
	/**
	 *切换菜单的显示状态
	 */
	public void showMenu()
	{
		// Toggles the menu: closes it if open and opens it otherwise, always with the full-length
		// animation.
		if( m_viewAbove.isMenuOpen() )
			m_viewAbove.showContent();
		else
			m_viewAbove.hideContent();
	}
	/**
	 *判断菜单是否显示
	 */
	public boolean isMenuShow()
	{
		return m_viewAbove.isMenuOpen();
	}
	/**
	 * 设置滑动菜单是否可用，没用的时候只有显示的界面，而菜单不会被滑出来
	 */
	public void setMenuBarEnabled( boolean bEnable )
	{
		m_viewAbove.setSlidEnable(bEnable);
	}
	
	/**
	 * 添加不可滑动区域
	 */
	public void addIgnoredView(View v)
	{
		m_viewAbove.addIgnoredView(v);
	}
	/**
	 * 删除不可滑动区域
	 */
	public void removeIgnoredView(View v)
	{
		m_viewAbove.removeIgnoredView(v);
	}
	/**
	 * 清除不可滑动区域
	 */
	public void clearIgnoredViews()
	{
		m_viewAbove.clearIgnoredViews();
	}
}
