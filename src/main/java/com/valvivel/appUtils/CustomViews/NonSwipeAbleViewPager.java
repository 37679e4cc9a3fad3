/*
 * Turns off touch paging on a ViewPager by refusing every touch event, so only code that sets the
 * current item moves between pages.
 */
package com.valvivel.appUtils.CustomViews;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager that ignores swipes; pages change only through setCurrentItem (the tabs).
 */
public class NonSwipeAbleViewPager extends ViewPager {

    public NonSwipeAbleViewPager(Context context) {
        super(context);
    }

    public NonSwipeAbleViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returning false here means the pager never takes a drag away from its pages' own child
     * views.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return false;
    }

    /**
     * Returning false also means the pager consumes no touch that reaches it directly.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }
}
