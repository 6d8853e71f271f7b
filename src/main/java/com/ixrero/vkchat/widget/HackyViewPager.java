/*
 * Lets ViewPager decide whether to take a touch. When that check throws IllegalArgumentException,
 * the pager logs it at debug level and answers false instead of crashing.
 */
package com.ixrero.vkchat.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A ViewPager that survives PhotoView's pinch: the IllegalArgumentException that the pinch
 * raises in onInterceptTouchEvent is swallowed.
 */
public class HackyViewPager extends ViewPager {

	private static final Logger logger = LoggerFactory.getLogger(HackyViewPager.class);

	public HackyViewPager(Context context) {
		super(context);
	}

	public HackyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		try {
			return super.onInterceptTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			logger.debug("pinch in pager", e);
			// Answering false leaves the event with the child, so the pager starts no swipe for
			// this touch.
			return false;
		}
	}
}
