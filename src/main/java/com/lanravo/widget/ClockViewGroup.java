package com.lanravo.widget;

import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.lanravo.R;

import java.util.ArrayList;
import java.util.List;

public class ClockViewGroup extends LinearLayout {

    // flip card views, ones digit first
    ClockDigitView[] mDigitViews = new ClockDigitView[2];
    // the digits 0 - 9 with the drawables associated with each
    ClockDigitView.Digit[] mDigits = new ClockDigitView.Digit[10];
    private float mProgress;

    /** Center of Clock View **/
    private final PointF mCenter = new PointF();

    /** Rectangle View bounds **/
    private final RectF mBounds = new RectF();


    /** Current time in seconds **/
    private int mCurrentValue = 30;

    final List<ClockDigitView> mChangingDigits = new ArrayList<>();
    private ObjectAnimator cAnim;

    public ClockViewGroup(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ClockViewGroup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @TargetApi(21) //requires Lollipop or above SDK
    public ClockViewGroup(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        // make sure shadow is not clipped
        setClipChildren(false);
        setClipToPadding(false);

        // render this view into a hardware layer
        setLayerType(LAYER_TYPE_HARDWARE, null);

        mDigits[0] = new ClockDigitView.Digit(R.drawable.numbers_top_0, R.drawable.numbers_bottom_0);
        mDigits[1] = new ClockDigitView.Digit(R.drawable.numbers_top_1, R.drawable.numbers_bottom_1);
        mDigits[2] = new ClockDigitView.Digit(R.drawable.numbers_top_2, R.drawable.numbers_bottom_2);
        mDigits[3] = new ClockDigitView.Digit(R.drawable.numbers_top_3, R.drawable.numbers_bottom_3);
        mDigits[4] = new ClockDigitView.Digit(R.drawable.numbers_top_4, R.drawable.numbers_bottom_4);
        mDigits[5] = new ClockDigitView.Digit(R.drawable.numbers_top_5, R.drawable.numbers_bottom_5);
        mDigits[6] = new ClockDigitView.Digit(R.drawable.numbers_top_6, R.drawable.numbers_bottom_6);
        mDigits[7] = new ClockDigitView.Digit(R.drawable.numbers_top_7, R.drawable.numbers_bottom_7);
        mDigits[8] = new ClockDigitView.Digit(R.drawable.numbers_top_8, R.drawable.numbers_bottom_8);
        mDigits[9] = new ClockDigitView.Digit(R.drawable.numbers_top_9, R.drawable.numbers_bottom_9);


        //TODO: [PERF.] consider a lazy load for this data
        //Reduce Cold Start draw times
        final Resources resources = getResources();
        // Loading every drawable here fills the Digit caches so the first flip does not stall on
        // resource loading.
        for (int i = 0; i < 10; ++i) {
            mDigits[i].getDrawableUpper(resources);
            mDigits[i].getDrawableLower(resources);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        //TODO: consider findViewById instead of relying on child order
        mDigitViews[0] = (ClockDigitView) getChildAt(1);
        mDigitViews[1] = (ClockDigitView) getChildAt(0);

        // initialize the two flip cards to flip from 30 to 29
        mDigitViews[0].setDigits(mDigits[0], mDigits[9]);
        mDigitViews[1].setDigits(mDigits[3], mDigits[2]);

        mChangingDigits.add(mDigitViews[0]);
        mChangingDigits.add(mDigitViews[1]);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        //Ensure that any animations used by this class are cleaned up.
        if(cAnim != null) {
            cAnim.cancel();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        if (changed) {
            final int width = r - l;
            final int height = b - t;

            mBounds.set(0, 0, width, height);
            mCenter.set(mBounds.centerX(), mBounds.centerY());
        }
    }

    /** starts decrementing the clock by 1 second **/
    public void decrement() {

        prepareFlipFlaps(calculateNextValue());

        // perform decrement animation
        cAnim = ObjectAnimator.ofFloat(this, "progress", 0.f, 1.f);
        cAnim.start();
    }

    /** Used to animate the clock to a certain value **/
    public void setNumber(int number) {
        prepareFlipFlaps(number);
        // Progress 1 jumps straight to the finished flip without animating.
        setProgress(1.f);
    }

    /** 2 digit shift **/
    @SuppressWarnings("ConstantConditions")
    public void setProgress(float value) {
        mProgress = value;

        float clockViewProgress = getNormalizedProgress();

        for (ClockDigitView digitView : mChangingDigits) {
            digitView.setProgress(clockViewProgress);
        }

        // Cards that did not change still get redrawn so they stay in step with the hardware
        // layer.
        for (ClockDigitView digitView : mDigitViews) {
            if (!mChangingDigits.contains(digitView)) {
                digitView.invalidate();
            }
        }
    }


    /** Once flip hits 0 reset clock for next second flip **/
    @SuppressWarnings("ConstantConditions")
    private float getNormalizedProgress() {
        // Keeps only the fraction, e.g. 1.25 gives 0.25; an exact non-zero whole number is taken
        // as a finished flip, 1 for positive and 0 for negative.
        float normalizedProgress = mProgress % 1.f;

        // if normalized progress returns 0 but we started with a different number and we went in a direction
        if ((normalizedProgress == 0f) && (mProgress != 0f)) {
            normalizedProgress = mProgress > 0 ? 1.0f : 0.0f;
        }
        return normalizedProgress;
    }

    public int getCurrentValue() {
        return mCurrentValue;
    }

    /** Prepares the flip cards corresponding to the given value **/
    private void prepareFlipFlaps(int value) {

        // Cleared so only cards whose digit differs from the last value animate.
        mChangingDigits.clear();

        // given number is used to set the digits on the flip cards
        int numberValue = value;

        int digitViewIndex = 0;
        // iterate over each flip card
        while (numberValue > 0 && digitViewIndex < mDigitViews.length) {

            // extract the ones digit
            int ones = numberValue % 10;

            // shift the number to prepare for next loop
            numberValue /= 10;

            // attempt to set the next ones digit on the given flip card - changing digit list
            // will only contain digit views that were changed
            if (mDigitViews[digitViewIndex].setNextDigit(mDigits[ones])) {
                mChangingDigits.add(mDigitViews[digitViewIndex]);
            }

            digitViewIndex++;
        }

        // initialize any remaining flip cards with 0;
        // this may happen when a digit becomes < 10 and there are remaining unused digit views
        if (digitViewIndex < mDigitViews.length) {
            for (; digitViewIndex < mDigitViews.length; ++digitViewIndex) {
                if (mDigitViews[digitViewIndex].setNextDigit(mDigits[0])) {
                    mChangingDigits.add(mDigitViews[digitViewIndex]);
                }
            }
        }

        mCurrentValue = value;
    }

    private int calculateNextValue() {
        // Stops at 0 so the clock never counts into negative values.
        return Math.max(0, mCurrentValue - 1);
    }
}
