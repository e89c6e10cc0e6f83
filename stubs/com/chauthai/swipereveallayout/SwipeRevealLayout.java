/*
 * Stand-in for com.chauthai.swipereveallayout.SwipeRevealLayout (the account picker's swipe-to-
 * delete row): the library is not served by the Maven registry, so this is a small working
 * replacement with the members AccountPickerAdapter uses.
 */
package com.chauthai.swipereveallayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * A row of two children: the first (secondary, e.g. a delete button) is laid at the right edge,
 * behind the second (main). A horizontal swipe to the left slides the main child over by the
 * secondary child's width and reveals it; let go past half way and the row stays open, otherwise
 * it closes. The listener hears the slide as a fraction from 0 (closed) to 1 (open).
 */
public class SwipeRevealLayout extends FrameLayout {

    /**
     * Only onSlide here, where the library's listener also has onOpened and onClosed.
     */
    public interface SwipeListener {
        void onSlide(SwipeRevealLayout view, float slideOffset);
    }

    /**
     * A listener that does nothing; subclasses override what they need.
     */
    public static class SimpleSwipeListener implements SwipeListener {
        @Override
        public void onSlide(SwipeRevealLayout view, float slideOffset) {
        }
    }

    private final int mTouchSlop;
    private SwipeListener mSwipeListener;
    private ViewBinderHelper mBinder;
    private String mBoundId;
    private boolean mOpen;
    private float mSlide;
    private float mDownX;
    private float mDownY;
    private float mStartSlide;
    private boolean mDragging;

    public SwipeRevealLayout(Context context) {
        this(context, null);
    }

    public SwipeRevealLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setSwipeListener(SwipeListener listener) {
        mSwipeListener = listener;
    }

    public boolean isOpened() {
        return mOpen;
    }

    /**
     * Called by ViewBinderHelper.bind: the row now shows the item with this id, in its kept state.
     */
    void bindTo(ViewBinderHelper binder, String id, boolean open) {
        mBinder = binder;
        mBoundId = id;
        setOpen(open);
    }

    /**
     * Opens or closes at once, without telling the listener (used when binding a row).
     */
    void setOpen(boolean open) {
        mOpen = open;
        mSlide = open ? 1f : 0f;
        applyOffset();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (getChildCount() >= 2) {
            View secondary = getChildAt(0);
            int end = right - left - getPaddingRight();
            secondary.layout(end - secondary.getMeasuredWidth(), secondary.getTop(), end, secondary.getBottom());
        }
        applyOffset();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mDownY = event.getY();
                mStartSlide = mSlide;
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                checkDragStart(event);
                break;
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                checkDragStart(event);
                if (mDragging && revealWidth() > 0) {
                    slideTo(mStartSlide + (mDownX - event.getX()) / revealWidth());
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    mDragging = false;
                    settle(mSlide > 0.5f);
                }
                break;
        }
        return true;
    }

    private void checkDragStart(MotionEvent event) {
        float dx = Math.abs(event.getX() - mDownX);
        if (!mDragging && dx > mTouchSlop && dx > Math.abs(event.getY() - mDownY)) {
            mDragging = true;
            if (getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
        }
    }

    private void slideTo(float slide) {
        slide = Math.max(0f, Math.min(1f, slide));
        if (slide == mSlide) {
            return;
        }
        mSlide = slide;
        applyOffset();
        if (mSwipeListener != null) {
            mSwipeListener.onSlide(this, mSlide);
        }
    }

    /**
     * Jumps straight to the end, where the library animates there; the binder hears only a change
     * of open state.
     */
    private void settle(boolean open) {
        slideTo(open ? 1f : 0f);
        if (open != mOpen) {
            mOpen = open;
            if (mBinder != null) {
                mBinder.onStateChanged(mBoundId, this, open);
            }
        }
    }

    private int revealWidth() {
        return getChildCount() >= 2 ? getChildAt(0).getWidth() : 0;
    }

    private void applyOffset() {
        if (getChildCount() >= 2) {
            getChildAt(getChildCount() - 1).setTranslationX(-mSlide * revealWidth());
        }
    }
}
