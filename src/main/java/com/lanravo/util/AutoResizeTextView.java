package com.lanravo.util;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.lanravo.widget.FontTextView;

/**
 * Text view that shrinks its text, down to a minimum size, until it fits the view's bounds. The
 * size given in xml is the largest it uses.
 */
public class AutoResizeTextView extends FontTextView {

    private static final float DEFAULT_MIN_TEXT_SIZE_SP = 8;

    private final float mMaxTextSize;
    private float mMinTextSize;

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The xml size is read once as the ceiling; it is in pixels, like everything fitText
        // compares.
        mMaxTextSize = getTextSize();
        mMinTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, DEFAULT_MIN_TEXT_SIZE_SP,
                getResources().getDisplayMetrics());
    }

    /**
     * @param minTextSize in pixels
     */
    public void setMinTextSize(int minTextSize) {
        // Refits at once, so a new minimum takes effect even without a text or size change.
        mMinTextSize = minTextSize;
        fitText();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        fitText();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitText();
    }

    /**
     * Takes the largest size between the minimum and the xml size at which the text fits, found
     * by halving the range.
     */
    private void fitText() {
        int width = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
        int height = getHeight() - getCompoundPaddingTop() - getCompoundPaddingBottom();
        // Nothing to fit before the first layout (the constructor sets the text before the sizes).
        if (width <= 0 || height <= 0 || mMaxTextSize == 0) {
            return;
        }
        // A minimum above the xml size is clamped, so the range never inverts.
        float low = Math.min(mMinTextSize, mMaxTextSize);
        float high = mMaxTextSize;
        // Text that fits at the xml size is never searched or shrunk.
        if (!fits(high, width, height)) {
            // Stops within half a pixel. From 40 px down to 8 px, that is about six halvings, each
            // building a new layout.
            while (high - low > 0.5f) {
                float middle = (low + high) / 2;
                if (fits(middle, width, height)) {
                    low = middle;
                } else {
                    high = middle;
                }
            }
            // low is the largest size found to fit, or the minimum when nothing fits, so the text
            // can still overflow.
            high = low;
        }
        // Setting the size only on a change avoids a needless relayout.
        if (high != getTextSize()) {
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, high);
        }
    }

    private boolean fits(float textSize, int width, int height) {
        // A copy, so trying sizes never changes the paint the view draws with.
        TextPaint paint = new TextPaint(getPaint());
        paint.setTextSize(textSize);
        StaticLayout layout = new StaticLayout(getText(), paint, width, Layout.Alignment.ALIGN_NORMAL,
                getLineSpacingMultiplier(), getLineSpacingExtra(), true);
        // A negative value is treated as no line limit.
        int maxLines = getMaxLines();
        return layout.getHeight() <= height
                && (maxLines < 0 || layout.getLineCount() <= maxLines)
                && (layout.getLineCount() > 1 || paint.measureText(getText().toString()) <= width);
    }
}
