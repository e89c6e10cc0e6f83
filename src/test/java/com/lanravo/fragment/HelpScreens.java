/*
 * Static helpers for the home screen's help menu, each over a FragmentActivity whose
 * help_menu_recycler is on screen. rows reads each laid-out row's label; tap finds a row by that
 * label, sends a down and an up touch at its centre and settles; busy reports whether a
 * ProgressModalDialog fragment is still added.
 */
package com.lanravo.fragment;

import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.android.shellgame.example.GameHost;
import com.lanravo.fragment.dialog.ProgressModalDialog;

import java.util.ArrayList;
import java.util.List;

/** The help menu in tests: its rows as shown, and a row tapped as a finger would (the list takes touches). */
final class HelpScreens {

    private HelpScreens() {
    }

    static List<String> rows(FragmentActivity home) {
        RecyclerView list = (RecyclerView) home.findViewById(R.id.help_menu_recycler);
        List<String> rows = new ArrayList<>();
        // Only the list's attached children are read, so rows not laid out on screen are neither
        // listed nor tappable.
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(label(list.getChildAt(i)));
        }
        return rows;
    }

    static void tap(FragmentActivity home, String label) {
        RecyclerView list = (RecyclerView) home.findViewById(R.id.help_menu_recycler);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (label.equals(label(row))) {
                // The touch lands at the row's centre in the list's coordinates; a row at top 100
                // with height 60 is touched at y 130.
                float x = row.getLeft() + row.getWidth() / 2f;
                float y = row.getTop() + row.getHeight() / 2f;
                long t = SystemClock.uptimeMillis();
                list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
                // The up comes 50 ms after the down at the same point, which the list takes as a
                // tap rather than a drag.
                list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
                GameHost.settle();
                return;
            }
        }
        // The failure lists the rows that were found, to show what the menu held.
        throw new AssertionError("no row " + label + " in the help menu: " + rows(home));
    }

    /** Whether a progress modal (a ProgressModalDialog) still shows over the screen. */
    static boolean busy(FragmentActivity home) {
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ProgressModalDialog && fragment.isAdded()) {
                return true;
            }
        }
        return false;
    }

    private static String label(View row) {
        // Help rows use the account menu's row layout, so the label is read from
        // account_menu_button_text.
        return ((TextView) row.findViewById(R.id.account_menu_button_text)).getText().toString();
    }
}
