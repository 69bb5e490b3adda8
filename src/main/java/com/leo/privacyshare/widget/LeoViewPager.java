package com.leo.privacyshare.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The viewer's pager of zoomable photos. A pinch on a PhotoView can end with the pager given a
 * touch whose pointer is already gone; the pager then ignores it instead of throwing.
 */
public class LeoViewPager extends ViewPager {

    public LeoViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
