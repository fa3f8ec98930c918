package com.drarivik.widget.slidemenu;

/**
 * 
 * 
 * 此接口用于SlideMenu滑动菜单的对外接口
 *
 */
public interface ISlideMenuListener 
{
	/**
	 *
	 * 菜单关闭回调
	 */
	public void onMenuClose();
	/**
	 *
	 * 菜单打开回调
	 */
	public void onMenuOpen();
}
