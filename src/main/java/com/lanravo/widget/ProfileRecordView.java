package com.lanravo.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A player's recent results in a row, one marked letter per match, as the server's match history
 * string gives them (W win, L loss, any other letter a tie or unfinished match).
 */
public class ProfileRecordView extends LinearLayout {

    private static final int WIN_COLOR = Color.parseColor("#2EA043");
    private static final int LOSS_COLOR = Color.parseColor("#D73A49");
    private static final int OTHER_COLOR = Color.parseColor("#8B949E");
    private static final int MARK_SIZE_DP = 24;
    private static final int MARK_MARGIN_DP = 2;

    public ProfileRecordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
    }

    public void setRecord(String record) {
        removeAllViews();
        int size = dp(MARK_SIZE_DP);
        int margin = dp(MARK_MARGIN_DP);
        for (char result : record.toUpperCase().toCharArray()) {
            TextView mark = new TextView(getContext());
            mark.setText(String.valueOf(result));
            mark.setGravity(Gravity.CENTER);
            mark.setTextColor(Color.WHITE);
            mark.setTypeface(Typeface.DEFAULT_BOLD);
            mark.setBackgroundColor(result == 'W' ? WIN_COLOR : result == 'L' ? LOSS_COLOR : OTHER_COLOR);
            LayoutParams params = new LayoutParams(size, size);
            params.setMargins(margin, margin, margin, margin);
            addView(mark, params);
        }
    }

    private int dp(int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics()));
    }
}
