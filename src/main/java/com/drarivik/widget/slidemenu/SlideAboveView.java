/*
 * Slides a content view sideways over a menu layer to reveal or hide it, in response to touch
 * drags and to open and close calls. A gesture passes through two stages. First,
 * onInterceptTouchEvent records the down point and determineDrag decides whether a horizontal move
 * in the allowed direction starts a drag. Then onTouchEvent follows the finger with scrollTo, and
 * on release moveToFix settles to fully open or fully closed through the Scroller, which
 * computeScroll advances each frame. The open width is read from the behind view, so setBehindView
 * must be called before any touch or open/close call.
 */
package com.drarivik.widget.slidemenu;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.support.v4.view.ViewConfigurationCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/*
 * 此页面上层的View，负责上页面的滑动菜单效果，内界面
 */
public class SlideAboveView extends RelativeLayout 
{	
	/**
	 * Animates the settling scroll; computeScroll applies its current position.
	 */
	private Scroller mScroller;
	/**
	 * Scaled paging slop in pixels: a horizontal move must exceed it to start a drag, or exceed
	 * half of it when the menu is open.
	 */
	private int mTouchSlop;
	
	/**
	 * Length of a full open or close animation in milliseconds; partial settles scale it by
	 * distance.
	 */
	private final int SCROLL_TIME = 300;
	private boolean mEnabled = true;
	private ISlideMenuListener m_listener = null;
	/**
	 * Views that block drags starting over them while the menu is closed; addIgnoredView keeps
	 * duplicates out.
	 */
	private List<View> mIgnoredViews = new ArrayList<View>();
	
	private SlideBehindView m_behindView = null;//上页面的底页面，菜单所在页面
	private View m_contentView = null;//上页面，一般为主界面
	
	boolean mIsBeingDragged = false;//是否在拖动
	/**
	 * Once set, drag detection stays off until endDrag clears it on up or cancel.
	 */
	private boolean mIsUnableToDrag = false;
	
	private boolean m_bMenuOpen = false;//菜单是否打开
	
	/**
	 * Last touch position in this view's coordinates; X advances on each dragged move so every
	 * step scrolls by the delta.
	 */
	private float mLastMotionX=0,mLastMotionY = 0;
	
	/**
	 * Set when a touch goes down on the content while the menu is open, so the gesture is
	 * intercepted and its release closes the menu.
	 */
	private boolean mQuickReturn = false;
	public SlideAboveView(Context context) 
	{
		super(context);
		init(context);
	}

	public SlideAboveView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		init(context);
	}
	
	private void init(Context context)
	{
		mScroller = new Scroller(context);//对scroll的抽象类
		
		final ViewConfiguration configuration = ViewConfiguration.get(context);
		mTouchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(configuration);//翻页动作的最小滑动距离
		
	}
	
	/**
	 *设置底页面对象
	 */
	public void setBehindView(SlideBehindView view)
	{
		m_behindView = view;
	}
	public void setSlidEnable(boolean bEnable)
	{
		mEnabled = bEnable;
	}
	@Override
	public void computeScroll() 
	{
		// Runs each frame: while the scroller is animating, jump to its current x and request
		// another frame, so the view follows the animation until it ends.
		if (mScroller.computeScrollOffset())//如果滚动进行中
        {
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());//重新的偏移
            postInvalidate();
        }
		super.computeScroll();
	}
	
	public void setContentView(View view)
	{
		// The previous content is removed first so only one content child is kept.
		if(m_contentView != null)
			removeView(m_contentView);
		m_contentView = view;
		addView(m_contentView);
	}
	
	/**
	 * Only the direction that changes state may start a drag: rightward (positive dx) opens a
	 * closed menu, and leftward closes an open one.
	 */
	private boolean thisSlideAllowed(float dx) 
	{
		 boolean allowed = false;
		 if (isMenuOpen()) 
		 {
			 allowed = dx < 0;
		 }
		 else 
		 {
			 allowed = dx > 0;
		 }
		
		 return allowed;
	}
	
	private void startDrag() 
	{
       mIsBeingDragged = true;
       mQuickReturn = false;
	}
	
	private void determineDrag(MotionEvent ev) 
	{
		final float x = ev.getX();
        final float dx = x - mLastMotionX;
        final float xDiff = Math.abs(dx);
        
        final float y = ev.getY();
        final float dy = y - mLastMotionY;
        final float yDiff = Math.abs(dy);
        
        
		// An open menu uses half the slop, so a closing drag starts sooner; for example, a slop of
		// 16 gives 8 px.
		final int OFFSET_SPEED = isMenuOpen() ? mTouchSlop / 2 : mTouchSlop;
		
		// The last motion point is reset here, so the first dragged move scrolls only by movement
		// after the drag started.
		if (xDiff > OFFSET_SPEED && xDiff > yDiff && thisSlideAllowed(dx))
		{
			startDrag();
			mLastMotionX = x;
            mLastMotionY = y;
		}
		else if (xDiff > mTouchSlop)
		{
			// A move past the slop that is mostly vertical or goes the wrong way marks the gesture
			// as undraggable.
			mIsUnableToDrag = true;
		}
	}
	
	private void endDrag() 
	{
		 mQuickReturn = false;
		 mIsBeingDragged = false;
	     mIsUnableToDrag = false;
	}
	
	/*根据移动的距离得到需要移动的时间*/
	private int getScrollDuring( int offset )
	{
		// Past a threshold (a third of the width when closed, two thirds when open), time scales
		// with the distance remaining; below it, time scales with the distance itself. For
		// example, with width 300 and closed, offset 150 gives (300-150)*300/300 = 150 ms, and
		// offset 60 gives 60 ms.
		int during = 0;
		offset = Math.abs(offset);
		
		int behindWidth = getBehindWidth();
		if( isMenuOpen() )
		{
			if( offset >= behindWidth * 2 /3)
			{
				during = (behindWidth-offset)*SCROLL_TIME/behindWidth;
			}
			else
			{
				during = offset*SCROLL_TIME/behindWidth;
			}
		}
		else
		{
			if( offset >= behindWidth / 3 )
			{
				during = (behindWidth-offset)*SCROLL_TIME/behindWidth;
			}
			else
			{
				during = offset*SCROLL_TIME/behindWidth;
			}
		}
		
		return during;
	}
	/**
	 *得到菜单的可见状态
	 */
	public boolean isMenuOpen()
	{
		return m_bMenuOpen;
	}
	public void setMenuOpen( boolean bOpen )
	{
		m_bMenuOpen = bOpen;
	}
	
	public void setMenuListener( ISlideMenuListener listener )
	{
		m_listener = listener;
	}
	/**
	 * Marks the menu open and calls onMenuOpen when the animation starts, not when it ends.
	 */
	private void hideContent( int curX ,int dx,int during )
	{
		m_bMenuOpen = true;
		mScroller.startScroll(curX, 0, dx, 0,during);
		invalidate();
		if( m_listener != null )
			m_listener.onMenuOpen();
	}
	private void showContent(int curX,int dx,int during )
	{
		m_bMenuOpen = false;
		mScroller.startScroll(curX, 0, dx, 0,during);
		invalidate();
		if( m_listener != null )
			m_listener.onMenuClose();
	}
	public void hideContent() 
    {
		// Always animates from 0 to minus the behind width over the full time, whatever the
		// current offset.
		hideContent(0,-m_behindView.getBehindWidth(),SCROLL_TIME);
    }

    public void showContent() 
    {
    	// Always animates from minus the behind width back to 0.
    	showContent(0-m_behindView.getBehindWidth(),m_behindView.getBehindWidth(),SCROLL_TIME);
    }
    
    private boolean isIgnoredView( MotionEvent ev )
    {
    	boolean bResult = false;
    	if( isMenuOpen() )//菜单是显示的，不是上页面的底页面时间忽略
		{
			final int x = (int) ev.getX();
			final int y = (int) ev.getY();
			int location[] = new int[2];
	        m_contentView.getLocationInWindow(location);
	        if( x > location[0] && x < (location[0] + m_contentView.getWidth()))
	        {
	        	bResult = true;
	        }
		}
    	
    	return bResult;
    }
    /**
     * Settles after a drag: the menu opens if at least half the width is revealed and closes
     * otherwise, whatever the earlier state. For example, with width 300 and scrollX -200, 200 ≥
     * 150, so it scrolls by -100 to -300 and opens; at -100 it scrolls by 100 back to 0.
     */
    private void moveToFix()//移动到修正的时候
	{
		int curScrollX = getScrollX();
		
		int during = getScrollDuring(curScrollX);
		int offset = 0;
		
		 if (isMenuOpen()) 
		 {
			 if( Math.abs(curScrollX) >= getBehindWidth()/2 )
			 {
				 offset = (getBehindWidth()-Math.abs(curScrollX));
				 hideContent(curScrollX,-offset,during);
			 }
             else
             {
            	 offset = -curScrollX;
            	 showContent(curScrollX,offset,during);
             }
		 }
		 else 
		 {
             if( Math.abs(curScrollX) >= getBehindWidth()/2 )
             {
            	 offset = (getBehindWidth()-Math.abs(curScrollX));
            	 hideContent(curScrollX,-offset,during);
             }
             else
             {
            	 offset = -curScrollX;
            	 showContent(curScrollX,offset,during);
             }
		 }
	}
    
    private int getBehindWidth()
    {
    	return m_behindView.getBehindWidth();
    }
   
    /**
     *添加不可滑动的区域
     */
    public void addIgnoredView(View v) 
    {
        if (!mIgnoredViews.contains(v))
        {
            mIgnoredViews.add(v);
        }
    }
    /**
     *移除不可滑动的区域
     */
    public void removeIgnoredView(View v) 
    {
        mIgnoredViews.remove(v);
    }
    /**
     *清除不可滑动的区域
     */
    public void clearIgnoredViews() 
    {
        mIgnoredViews.clear();
    }
    
    private boolean isInIgnoredView(MotionEvent ev) 
    {
        Rect rect = new Rect();
        for (View v : mIgnoredViews) 
        {
            v.getHitRect(rect);

            // Hit rects are in each view's parent coordinates; the touch y is shifted up by the
            // status bar height before the test.
            if (rect.contains((int) ev.getX(), (int) ev.getY() - getStatusBarHeight()))
            {
                return true;
            }
        }
        return false;
    }
    private int getStatusBarHeight()
    {
        Rect frame = new Rect();
        // The context must be an Activity, or this cast throws ClassCastException; the top of the
        // visible window frame is taken as the status bar height.
        Activity act = (Activity)getContext();
        act.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        int statusBarHeight = frame.top;//得到状态栏的高度
        return statusBarHeight;
    }
    
    private int getTitlebarHeight()
    {
    	Activity act = (Activity)getContext();
    	int contentTop = act.getWindow().findViewById(android.R.id.content).getTop();
    	//statusBarHeight是上面所求的状态的高度
    	int titleBarHeight = contentTop - getStatusBarHeight();
    	return titleBarHeight;
    }
    
    private boolean thisTouchAllowed(MotionEvent ev) 
    {
    	boolean bTouchAllowed = false;
        // Ignored views apply only while the menu is closed; with the menu open, every touch is
        // accepted.
        if (isMenuOpen()) 
        {
           bTouchAllowed = true;
        }
        else 
        {
            bTouchAllowed = !isInIgnoredView(ev);
        }
        
        return bTouchAllowed;
    }
   
    /**
     *判断点击的是否为菜单栏
     */
    private boolean isClickMenu(float offSetX)
    {
    	boolean bResult = false;
    	int location[] = new int[2];
        m_contentView.getLocationInWindow(location);
        // A touch left of the content's window x is on the revealed menu strip.
        if( offSetX < location[0] )
        {
        	bResult = true;
        }
        return bResult;
    }
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) 
	{
		if( !mEnabled )
			return false;
		boolean result = false;
		final int action = ev.getAction() & MotionEvent.ACTION_MASK;
		// An unfit gesture (e.g. on an ignored view) stays unfit: endDrag below would clear that
		// on its first move and let the next one start a drag.
		if (action == MotionEvent.ACTION_MOVE && mIsUnableToDrag)
			return false;
		// 抬起、取消，或已判定不能拖动时结束拖动，不拦截
		if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP
				|| (action != MotionEvent.ACTION_DOWN && mIsUnableToDrag))
		{
			endDrag();
			return false;
		}
		switch( action )
		{
			case MotionEvent.ACTION_MOVE: // Is it time to start a drag?
				determineDrag(ev);
	        	break;
	        case MotionEvent.ACTION_DOWN: // Remember location of down touch
	        	mLastMotionX = ev.getX();
	        	mLastMotionY = ev.getY();
	        	if (thisTouchAllowed(ev))
	        	{
	        		// At this point we have not received any Move events to
	        		// determine if a drag has already started so we reset
	        		// touchDrag and mIsUnableToDrag to false.
	                mIsBeingDragged = false;
	                mIsUnableToDrag = false;
	                // A down on the content while the menu is open marks a quick return.
	                if (isMenuOpen() && !isClickMenu(ev.getX())) 
	                {
	                    mQuickReturn = true;
	                }
                }
	        	else 
	        	{
                    // A down on an ignored view leaves the whole gesture to the children.
                    mIsUnableToDrag = true;
                }
	        	break;
	        case MotionEvent.ACTION_UP:
	        	mLastMotionX = ev.getX();
	        	break;
		}
		
		// Intercepts once a drag starts, or at down for a quick return, so the rest of the gesture
		// comes to onTouchEvent.
		if (!mIsBeingDragged) //是否在拖动
		{
	        if (mQuickReturn) //菜单打开时点击在内页面上
	        {
	           result = true;
	        }
	    }
		else 
		{
           result = true;
        }
		
		return result;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) 
	{
		if( !mEnabled )
			return false;
		boolean result = false;
		
		// Without a drag in progress or an allowed touch, the event is not consumed.
		if (mIsBeingDragged || thisTouchAllowed(ev))//判断是可以拖动，或者点击在指定的范围，所在View的范围
		{
			final int action = ev.getAction();
			float x = ev.getX();
			switch (action & MotionEvent.ACTION_MASK)//判断这个动作
			{
				case MotionEvent.ACTION_DOWN:
					mLastMotionX = ev.getX();
				    if (mQuickReturn) 
					{
						// Consuming the quick-return down keeps later events here, so the up can
						// close the menu.
						return true;
					}
					break;
				case MotionEvent.ACTION_MOVE:
				    if( !mIsBeingDragged )
				    {
				    	determineDrag(ev);//判断是否拖动
				    	if( mIsUnableToDrag )
				    		return result;
				    }
					if (mIsBeingDragged) 
					{
						// Moving the finger right gives a negative delta, which lowers scrollX and
						// reveals more menu.
						final float deltaX = mLastMotionX - x;
						mLastMotionX = x;
						float oldScrollX = getScrollX();
						float scrollX = oldScrollX + deltaX;
						 // Keeps scrollX between minus the behind width and 0; for example, with
						 // width 300, -320 becomes -300 and 12 becomes 0.
						 if (Math.abs(scrollX) > getBehindWidth()) 
						 {
							scrollX = 0-getBehindWidth();
						 } 
						 else if (scrollX > 0) 
						 {
							scrollX = 0;
						 } 
						
						// Carries the fraction lost by truncating to int into the last position,
						// so slow drags are not lost.
						mLastMotionX += scrollX - (int) scrollX;
						scrollTo((int) scrollX, getScrollY());
					}
					break;
				case MotionEvent.ACTION_UP:
					if (mIsBeingDragged) //修正到合适的位置
					{
						// A dragged release settles to open or closed and ends the gesture.
						moveToFix();
						endDrag();
						return true;
					}
					
					if( isMenuOpen() )//菜单打开并且不是点击在菜单栏
					{
						// A release on the content while open closes the menu; a release over the
						// menu returns false.
						if (!isClickMenu(x))//如果为上页面
						{
			                endDrag();
			                showContent();
			                result = true;
			            }
						
						return result;
					}
					break;
				case MotionEvent.ACTION_CANCEL:
					if (mIsBeingDragged) 
					{
					   // Cancel only clears the drag flags; no settle animation starts.
					   endDrag();
					}
					break;
			}
			// Down and unhandled cases take RelativeLayout's default result.
			result = super.onTouchEvent(ev);
		}
		return result;
	}
}
