/*
 * Checks that a row's swipe-open state follows its account, not the recycled View. A row is bound,
 * measured, laid out and swiped open with dispatched touch events. Binding the same View to bob
 * then shows it closed, and binding it back to ann reopens it. The handler is empty because only
 * the SwipeRevealLayout's state is inspected.
 */
package com.lanravo.sso.LanravoAccount;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;

import com.chauthai.swipereveallayout.SwipeRevealLayout;
import com.lanravo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AccountPickerAdapterTest {

    @Test
    public void swipedRowOpensAndKeepsItsStateWhenRebound() {
        Context context = RuntimeEnvironment.getApplication();
        // Two accounts are needed so one row View can be rebound to a different position.
        ArrayList<LanravoAccount> accounts = new ArrayList<>(Arrays.asList(
                new LanravoAccount("ann", "5", context), new LanravoAccount("bob", "6", context)));
        AccountPickerAdapter adapter = new AccountPickerAdapter(context, accounts,
                new AccountPickerAdapter.AccountPickerAdapterHandler() {
                    @Override
                    public void onSelected(LanravoAccount account, RadioButton selectedButton, RadioButton unselectedButton) {
                    }

                    @Override
                    public void onDeleted() {
                    }
                });
        ListView list = new ListView(context);
        View row = adapter.getView(0, null, list);
        // An exact width of 480 with an unspecified height lets the row size itself vertically;
        // without measure and layout the row has zero size and a swipe has nothing to drag.
        row.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        row.layout(0, 0, 480, row.getMeasuredHeight());
        // This one layout object is held across rebinds, so the assertions below see whatever
        // state getView gives the reused row.
        SwipeRevealLayout swipeLayout = (SwipeRevealLayout) row.findViewById(R.id.account_picker_swipe_layout);

        assertFalse(swipeLayout.isOpened());
        // Dragging from x=400 to x=100 moves 300 px leftward across the 480 px row.
        swipeLeft(row, 400, 100);
        assertTrue(swipeLayout.isOpened());

        // The row recycled for bob shows bob's closed state, and ann's open state when it is hers again.
        adapter.getView(1, row, list);
        assertFalse(swipeLayout.isOpened());
        // Passing row as convertView makes the adapter rebind that View instead of inflating a new
        // one.
        adapter.getView(0, row, list);
        assertTrue(swipeLayout.isOpened());
    }

    /**
     * Replays a finger drag: one DOWN, ten evenly spaced MOVEs and one UP, all at mid-height and
     * sharing one downTime, so the view reads them as a single gesture.
     */
    private static void swipeLeft(View view, float fromX, float toX) {
        long down = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, y, 0));
        for (int i = 1; i <= 10; i++) {
            // Step i covers i tenths of the distance. For 400 to 100, i=1 gives 370 and i=10 gives
            // 100, so the last MOVE lands where the UP happens.
            float x = fromX + (toX - fromX) * i / 10;
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        // UP at down+120 comes after the last MOVE at down+100.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 120, MotionEvent.ACTION_UP, toX, y, 0));
    }
}
