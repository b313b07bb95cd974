/*
 * A ViewPager whose user swiping can be switched off. While noScroll is true, both touch hooks
 * return false without passing the event to ViewPager, so pages change only through
 * setCurrentItem. The setCurrentItem and scrollTo overrides just delegate to the superclass.
 */
package com.bratanex.dialer.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class NoScrollViewPager extends ViewPager {
	private boolean noScroll = false;

	public NoScrollViewPager(Context context) {
		super(context);
	}
	
	public NoScrollViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setCurrentItem(int item, boolean smoothScroll) {
		super.setCurrentItem(item, smoothScroll);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return noScroll ? false : super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return noScroll ? false : super.onTouchEvent(event);
	}

	@Override
	public void scrollTo(int x, int y) {
		super.scrollTo(x, y);
	}

	@Override
	public void setCurrentItem(int item) {
		super.setCurrentItem(item);
	}

	/**
	 * Takes effect from the next touch event.
	 */
	public void setNoScroll(boolean noScroll) {
		this.noScroll = noScroll;
	}
}
