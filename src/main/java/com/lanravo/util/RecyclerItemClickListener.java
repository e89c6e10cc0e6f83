/*
 * Watches touches on RecyclerView rows and reports taps, presses and drags away from the pressed
 * row to a listener, without consuming any event. A press records the row's bounds and view. A
 * later release inside those bounds counts as a click, and movement outside them counts as a swipe
 * out. The first pressed row's height is kept and reused as the bounds' height while that row
 * moves during scrolling.
 */
package com.lanravo.util;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {

    private final BaseItemClickListener listener;
    private final GestureDetector gestureDetector;
    private Rect viewOccupiedSpace;
    private View currentView;
    /**
     * Set on the first recorded press and never reset, so later rows are measured against that
     * height.
     */
    private int viewHeight;


    public RecyclerItemClickListener(Context context, BaseItemClickListener listener) {
        this.listener = listener;
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true makes onTouchEvent report ACTION_DOWN as handled, which
                // isTouchDown relies on.
                return true;
            }
        });
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean b) {

    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent event) {

    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent event) {
        View childView = rv.findChildViewUnder(event.getX(), event.getY());
        adjustOccupiedSpaceIfScrollingInExpandedView(event, childView);
        if (isSingleTapUp(event, childView)) {
            listener.onItemClick(childView, rv.getChildAdapterPosition(childView));
        } else if (isTouchDown(event, childView) && !isTouchInExpandedView(event, childView)) {
            viewOccupiedSpace = new Rect(childView.getLeft(), childView.getTop(), childView.getRight(), childView.getBottom());
            if (viewHeight == 0) {
                viewHeight = viewOccupiedSpace.height();
            }
            currentView = childView;
            listener.onTouchDown(childView, rv.getChildAdapterPosition(childView));
        } else if (isSwipeOutside(event)) {
            listener.isSwipeOutside(currentView, rv.getChildAdapterPosition(currentView));
        }
        // Always false, so the RecyclerView and its children keep receiving every event.
        return false;
    }

    /**
     * Recalculate the modal area coordinates if it is expanded and scrolling the row
     */
    private void adjustOccupiedSpaceIfScrollingInExpandedView(MotionEvent event, View childView) {
        if (event.getAction() == MotionEvent.ACTION_MOVE && childView == currentView && viewOccupiedSpace != null && viewHeight != 0) {
            // Moves the bounds to the row's current top but keeps the stored height, so a scrolled
            // row's tap area follows the row.
            viewOccupiedSpace.top = currentView.getTop();
            viewOccupiedSpace.bottom = currentView.getTop() + viewHeight;
        }
    }

    private boolean isSingleTapUp(MotionEvent event, View childView) {
        // Before any press is recorded, isOutsideView is false, so any release over a row counts
        // as a click.
        return childView != null && listener != null && event.getAction() == MotionEvent.ACTION_UP && !isOutsideView(event);
    }

    private boolean isTouchDown(MotionEvent event, View childView) {
        return childView != null && listener != null && event.getAction() == MotionEvent.ACTION_DOWN && gestureDetector.onTouchEvent(event);
    }

    private boolean isTouchInExpandedView(MotionEvent event, View childView) {
        // True when the touch lies further below the row's top than the recorded bounds' height,
        // in the extended part of an expanded row. Such presses are not recorded again.
        return viewOccupiedSpace != null && event.getY() > childView.getTop() + viewOccupiedSpace.height();
    }

    private boolean isSwipeOutside(MotionEvent event) {
        return listener != null && event.getAction() == MotionEvent.ACTION_MOVE && isOutsideView(event);
    }

    private boolean isOutsideView(MotionEvent event) {
        return viewOccupiedSpace != null && !viewOccupiedSpace.contains((int) event.getX(), (int) event.getY());
    }

    private interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public static abstract class BaseItemClickListener implements OnItemClickListener {
        public void onTouchDown(View view, int position) {

        }

        public void isSwipeOutside(View view, int position) {

        }
    }
}
