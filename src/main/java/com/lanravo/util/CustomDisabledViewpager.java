package com.lanravo.util;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

/**
 * View pager that the user cannot swipe (the code moves it) and whose page animation can be
 * slowed down.
 */
public class CustomDisabledViewpager extends ViewPager {

    private DurationScroller mScroller;

    public CustomDisabledViewpager(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The pager keeps its scroller and interpolator private, so a slower scroller is put in
        // their place by reflection.
        try {
            Field interpolator = ViewPager.class.getDeclaredField("sInterpolator");
            interpolator.setAccessible(true);
            // The pager's own interpolator is kept, so only the duration changes.
            mScroller = new DurationScroller(context, (Interpolator) interpolator.get(null));
            Field scroller = ViewPager.class.getDeclaredField("mScroller");
            scroller.setAccessible(true);
            scroller.set(this, mScroller);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            ContraUtils.log(getClass().getSimpleName(), "e", e, "Could not replace the pager's scroller");
            mScroller = null;
        }
    }

    /**
     * @param factor multiplies the duration of the page animation, e.g. 2 makes it twice as long
     */
    public void setScrollDurationFactor(double factor) {
        if (mScroller != null) {
            mScroller.mFactor = factor;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Children still get touches; only the pager's own swipe handling is skipped.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Pages still change through setCurrentItem.
        return false;
    }

    private static class DurationScroller extends Scroller {
        /**
         * 1 keeps the pager's own durations.
         */
        double mFactor = 1;

        DurationScroller(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // A 200 ms scroll with factor 2 takes 400 ms; the cast drops any fraction of a
            // millisecond.
            super.startScroll(startX, startY, dx, dy, (int) (duration * mFactor));
        }
    }
}
