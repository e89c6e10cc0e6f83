package com.lanravo.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.util.Pair;
import android.widget.FrameLayout;

@SuppressWarnings("unchecked")
public class ClockDigitView extends FrameLayout implements Comparable<ClockDigitView> {

    /** Current flip angle, 0 - 180 **/
    private float mAngle;

    /** Flap currently being drawn **/
    private Drawable mCurrentFlap;
    private Resources mResources;

    /** Current flap average shadow level **/
    private int mShadowValue;

    private int mShadowColor;

    private boolean mCurrentTop;

    private Digit mEndDigit;

    private Digit mStartDigit;

    /** Rectangle View bounds **/
    private Rect mBounds = new Rect();

    /** Center of Clock View **/
    private PointF mCenter = new PointF();

    /** Three dimension rotation **/
    private Camera mCamera = new Camera();
    private Matrix mMatrix = new Matrix();

    private Rect mBoundsUpper = new Rect();
    private Rect mBoundsLower = new Rect();

    /**
     * A digit as a pair of drawable resource ids, first for the upper half and second for the
     * lower half, with the drawables cached per instance.
     */
    public static class Digit extends Pair<Integer, Integer> {

        private final Drawable[] mDrawables = new Drawable[2];

        public Digit(int upperFlap, int lowerFlap) {
            super(upperFlap, lowerFlap);
        }

        /** Lazy drawable load **/
        public Drawable getDrawableUpper(Resources uResources) {
            if (mDrawables[0] == null) {
                return (mDrawables[0] = uResources.getDrawable(Digit.this.first));
            }

            // A cached drawable may still carry the shadow filter from the last frame, so it is
            // cleared before reuse.
            mDrawables[0].clearColorFilter();
            return mDrawables[0];
        }

        /** Lazy drawable load **/
        public Drawable getDrawableLower(Resources lResources) {
            if (mDrawables[1] == null) {
                return (mDrawables[1] = lResources.getDrawable(Digit.this.second));
            }

            mDrawables[1].clearColorFilter();
            return mDrawables[1];
        }
    }

    public ClockDigitView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ClockDigitView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @TargetApi(21) //requires Lollipop or above SDK
    public ClockDigitView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        mResources = getResources();

        // Negative z moves the camera toward the view so the flap rotation shows strong
        // perspective.
        mCamera.setLocation(0.0f, 0.0f, -7);
        setBackgroundColor(Color.TRANSPARENT);
    }

    public void setProgress(float progress) {
        // Progress 1 maps to 180 degrees; negative progress wraps, e.g. -0.25 gives -45 then 135.
        mAngle = progress * 180;
        if (mAngle < 0) {
            mAngle += 180;
        }
        invalidate();
    }

    /**
     * Assign next number digit to flip to. If this digit is the same as the current digit,
     * this number view will not flip.
     *
     * @param nextDigit digit to assign
     * @return true if this digit is different from the current digit, false otherwise
     */
    public boolean setNextDigit(Digit nextDigit) {
        // do not reassign digits if they're already set
        if (nextDigit.equals(mEndDigit) && mAngle == 180f) {
            return false;
        }
        if (nextDigit.equals(mStartDigit) && mAngle == 0f) {
            return false;
        }
        // Before 90 degrees the upper start flap is still visible, so the flip continues from
        // whichever digit is on screen.
        Digit currentDigit = mAngle < 90f ? mStartDigit : mEndDigit;
        if (currentDigit == null) {
            currentDigit = nextDigit;
        }

        setDigits(currentDigit, nextDigit);
        setProgress(0.f);
        // Returns false when both digits are equal, which keeps static cards out of the changing
        // list.
        return !mEndDigit.equals(mStartDigit);
    }

    public void setDigits(Digit startDigit, Digit endDigit) {
        if ((startDigit == null) || (endDigit == null)) {
            return;
        }
        // Unchanged pairs are left alone so repeated calls do not reset state.
        if (startDigit.equals(mStartDigit) && endDigit.equals(mEndDigit)) {
            return;
        }
        // Digit to show first
        mStartDigit = startDigit;
        // Digit to show second
        mEndDigit = endDigit;
    }

    /**
     * The back halves show the next digit on top and the previous digit on the bottom, which the
     * flap uncovers as it turns.
     */
    private Drawable getUpperBack() {
        Drawable drawable = mEndDigit.getDrawableUpper(mResources);
        drawable.setBounds(mBoundsUpper);
        return drawable;
    }

    private Drawable getLowerBack() {
        Drawable drawable = mStartDigit.getDrawableLower(mResources);
        drawable.setBounds(mBoundsLower);
        return drawable;
    }

    private Drawable getUpperFlap() {
        Drawable drawable = mStartDigit.getDrawableUpper(mResources);
        drawable.setBounds(mBoundsUpper);
        return drawable;
    }

    private Drawable getLowerFlap() {
        Drawable drawable = mEndDigit.getDrawableLower(mResources);
        drawable.setBounds(mBoundsLower);
        return drawable;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        if (changed) {
            final int width = r - l;
            final int height = b - t;

            mBounds.set(0, 0, width, height);
            mCenter.set(width / 2.f, height / 2.f);

            // The split is at the truncated centre, so with odd heights the lower half is one
            // pixel taller.
            mBoundsUpper.set(0, 0, mBounds.width(), (int) mCenter.y);
            mBoundsLower.set(0, (int) mCenter.y, mBounds.width(), mBounds.height());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable back;

        mCurrentTop = mAngle < 90;

        // if angle is 0, do not draw back to avoid flashing of wrong color (it will be drawn by the flap)
        if (mAngle != 0) {
            back = getUpperBack();

            if (mCurrentTop) {
                // (mAngle / 90) gives range 0 - 1
                mShadowValue = (int) (mAngle / 90 * 127) + 128;
                mShadowColor = Color.argb(255, mShadowValue, mShadowValue, mShadowValue);
                back.setColorFilter(mShadowColor, PorterDuff.Mode.MULTIPLY);
            }
            back.draw(canvas);
        }

        // if angle is 180, do not draw back to avoid flashing of wrong color (it will be drawn by the flap)
        if (mAngle != 180) {
            back = getLowerBack();


            // Get ratio of remaining rotation time (angle) and calculate shadow
            if (!mCurrentTop) {
                // Mirror of the upper shadow: 128 at 180 degrees rising to 255 at 90.
                mShadowValue = (int) ((180 - (mAngle)) / 90 * 127) + 128;
                mShadowColor = Color.argb(255, mShadowValue, mShadowValue, mShadowValue);
                back.setColorFilter(mShadowColor, PorterDuff.Mode.MULTIPLY);
            }
            back.draw(canvas);
        }

        // Rotated flap - Three dimensional rotation
        mCamera.save();

        // Rotate flap around x axis
        mCamera.rotateX(mCurrentTop ?
                -mAngle :
                180 - mAngle);

        // Get rotated x axis matrix information
        mCamera.getMatrix(mMatrix);

        // Move to top and center
        mMatrix.preTranslate(-mCenter.x, -mCenter.y);
        mMatrix.postTranslate(mCenter.x, mCenter.y);

        // Wrap up canvas and rotate
        canvas.concat(mMatrix);

        mCurrentFlap = mCurrentTop ? getUpperFlap() : getLowerFlap();

        // Draw flap on top of view after rotation
        mCurrentFlap.draw(canvas);

        mCamera.restore();
    }

    @Override
    public int compareTo(@NonNull ClockDigitView compareTo) {
        // Sorts digit views left to right by position; assumes left coordinates are small enough
        // not to overflow.
        return this.getLeft() - compareTo.getLeft();
    }
}
