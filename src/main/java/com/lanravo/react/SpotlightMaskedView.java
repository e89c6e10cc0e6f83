/*
 * Draws a translucent black overlay over its React Native children and animates a cutout that
 * shrinks from the full view onto a target view, repeating on a timer. Setting the mask ref, the
 * mask view or a layout pass resolves the target's bounds, applies insets and stores them in
 * mMaskCutoutRectF, then schedules mAnimationRunnable on mHandler. startAnimating drives a
 * ValueAnimator whose listener rebuilds mPath each frame, and dispatchDraw clips to that path and
 * paints the overlay. stopRepeatingTask fades the overlay out through a second animator, which may
 * chain back into a new cycle. mIsAnimating, mIsFading, mDidTouchCTA and mContinueAnimating gate
 * which of these steps may run.
 */
package com.lanravo.react;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.uimanager.IllegalViewOperationException;
import com.facebook.react.uimanager.NativeViewHierarchyManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.UIBlock;
import com.facebook.react.uimanager.UIManagerModule;
import com.lanravo.util.LanravoPreferences;

import java.util.ArrayList;
import java.util.HashMap;

public class SpotlightMaskedView extends ViewGroup implements ViewTreeObserver.OnPreDrawListener {

    public static final String ANIM_FADE_DURATION_CLIENT_KEY = "FTUE.spotlight.fadeAway";
    public static final int SPOTLIGHT_ANIM_FADE_DURATION;

    public static final String ANIM_INTERVAL_CLIENT_KEY = "FTUE.spotlight.animationInterval";
    public static final int SPOTLIGHT_ANIM_INTERVAL;

    public static final String ANIM_DURATION_CLIENT_KEY = "FTUE.spotlight.animationDuration";
    public static final int SPOTLIGHT_ANIM_DURATION;

    public static final String ANIM_FREEZE_CLIENT_KEY = "FTUE.spotlight.animationFreeze";
    public static final int SPOTLIGHT_ANIM_FREEZE;

    public static final String ANIM_OPACITY_CLIENT_KEY = "FTUE.spotlight.animationOpacity";
    public static final int SPOTLIGHT_ANIM_OPACITY;

    // Client properties fall back to defaults when unset (-1)
    static {
        int fadeDuration = LanravoPreferences.getIntClientProperty(ANIM_FADE_DURATION_CLIENT_KEY);
        int interval = LanravoPreferences.getIntClientProperty(ANIM_INTERVAL_CLIENT_KEY);
        int duration = LanravoPreferences.getIntClientProperty(ANIM_DURATION_CLIENT_KEY);
        int freeze = LanravoPreferences.getIntClientProperty(ANIM_FREEZE_CLIENT_KEY);
        int opacity = LanravoPreferences.getIntClientProperty(ANIM_OPACITY_CLIENT_KEY);
        SPOTLIGHT_ANIM_FADE_DURATION = fadeDuration == -1 ? 300 : fadeDuration;
        SPOTLIGHT_ANIM_INTERVAL = interval == -1 ? 3000 : interval;
        SPOTLIGHT_ANIM_DURATION = duration == -1 ? 1000 : duration;
        SPOTLIGHT_ANIM_FREEZE = freeze != -1 ? freeze : 1000;
        SPOTLIGHT_ANIM_OPACITY = opacity == -1 ? 50 : opacity;
    }

    /**
     * Overlay opacity as a percent from 0 to 100, turned into an alpha byte only when drawing.
     */
    private float mAnimOpacity;

    private ValueAnimator mSpotlightAnimator;
    private ValueAnimator mFadeAnimator;

    private ViewTreeObserver mViewTreeObserver;
    private Path mPath;
    private RectF mMaskCutoutRectF = new RectF();
    private HashMap mInsets;
    private Handler mHandler;
    private ThemedReactContext reactContext;

    private float mMaskCornerRadius;
    private View mMaskView;
    private int mMaskRef;

    private boolean mIsAnimating;
    private boolean mIsFading;
    private boolean mStartNextAnimation;
    private boolean mDidTouchCTA;
    private boolean mContinueAnimating;

    public SpotlightMaskedView(Context context) {
        super(context);
        if (context instanceof ThemedReactContext) {
            reactContext = (ThemedReactContext) context;
        }
        mHandler = new Handler();
        mAnimOpacity = SPOTLIGHT_ANIM_OPACITY;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b){
        updateMaskLayout(true);
    }

    void updateMaskLayout(final boolean shouldStartAnim) {
        // Skipped while animating so the target rect cannot move in the middle of a cycle, and
        // skipped when no target ref has been set.
        if (mMaskRef == 0 || mIsAnimating) return;
        if (reactContext != null) {
            // Deferred into a UI block so the ref can be resolved through the native view
            // hierarchy once pending view operations are done.
            reactContext.getNativeModule(UIManagerModule.class).addUIBlock(new UIBlock() {
                public void execute(NativeViewHierarchyManager nativeViewHierarchyManager) {
                    resolveRectAndStartAnim(nativeViewHierarchyManager, shouldStartAnim);
                }});
        } else {
            // Without a React context there is no hierarchy to resolve from, so mMaskView is
            // measured directly.
            resolveRectAndStartAnim(null, shouldStartAnim);
        }
    }

    private void resolveRectAndStartAnim(NativeViewHierarchyManager nativeViewHierarchyManager, boolean shouldStartAnim) {

        ArrayList<Rect> rectArray = new ArrayList<>();

        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(displayMetrics);

        addRectForView(nativeViewHierarchyManager, rectArray);

        Rect totalRect;
        // The cutout rect and the next cycle change only when at least one target rect was found,
        // so a failed lookup keeps the previous cutout.
        if (rectArray.size() > 0) {
            totalRect = rectArray.get(0);
            // The first rect is reused as the accumulator, so the union grows it in place to cover
            // every rect in the list.
            for (Rect rect : rectArray) {
                totalRect.union(rect);
            }

            setInsetsOnRectF(totalRect, displayMetrics);

            mMaskCutoutRectF = new RectF(totalRect);

            if (shouldStartAnim) {
                startAnimationAfterInterval(SPOTLIGHT_ANIM_INTERVAL);
            }
        }
    }

    private void addRectForView(NativeViewHierarchyManager nativeViewHierarchyManager, ArrayList<Rect> rectArray){
        if (nativeViewHierarchyManager == null){
            // Adds nothing when no mask view was set, so the list never holds a null rect.
            Rect maskViewRect = getChildViewRect(mMaskView);
            if (maskViewRect != null) {
                rectArray.add(maskViewRect);
            }
        } else {
            // Catch illegal operation when resolving views to apply mask to if it has not yet been created.
            try {
                rectArray.add(getChildViewRect(nativeViewHierarchyManager.resolveView(mMaskRef)));
            } catch (IllegalViewOperationException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Converts the child's screen position into this view's coordinates, for example this view at
     * (0,100) and a 200x80 child at (40,300) gives (40,200,240,280).
     */
    private Rect getChildViewRect(View child) {
        if (child == null) return null;
        int[] rootViewLocation = new int[2];
        this.getLocationOnScreen(rootViewLocation);
        int rootViewLeft = rootViewLocation[0];
        int rootViewTop = rootViewLocation[1];

        int[] childViewLocation = new int[2];
        child.getLocationOnScreen(childViewLocation);
        int childLeft = childViewLocation[0] - rootViewLeft;
        int childTop = childViewLocation[1] - rootViewTop;
        int childRight = childLeft + child.getWidth();
        int childBottom = childTop + child.getHeight();

        return new Rect(childLeft, childTop, childRight, childBottom);
    }

    /**
     * Insets arrive in dp and are scaled by density to move each edge inward, for example a top
     * inset of 8 at density 2.0 moves the top down 16 px; keys that are missing or not Integer are
     * ignored.
     */
    private void setInsetsOnRectF(Rect rectF, DisplayMetrics displayMetrics) {
        // Apply manual adjustments if provided
        if(mInsets != null ) {
            if (mInsets.get("top") instanceof Integer) {
                rectF.top = (int) (rectF.top + (Integer)mInsets.get("top") * displayMetrics.density);
            }
            if (mInsets.get("bottom") instanceof Integer) {
                rectF.bottom = (int) (rectF.bottom - (Integer)mInsets.get("bottom") * displayMetrics.density);
            }
            if (mInsets.get("left") instanceof Integer) {
                rectF.left = (int) (rectF.left + (Integer)mInsets.get("left") * displayMetrics.density);
            }
            if (mInsets.get("right") instanceof Integer) {
                rectF.right = (int) (rectF.right - (Integer)mInsets.get("right") * displayMetrics.density);
            }
        }
    }

    public void startAnimationAfterInterval(int delay){
        // Returns while a cycle runs or after a CTA touch, unless a fade is in progress, so the
        // fade's end can still schedule the next cycle.
        if ((mIsAnimating || mDidTouchCTA) && !mIsFading) return;
        // Removing any queued run first keeps at most one cycle pending on the handler.
        mHandler.removeCallbacks(mAnimationRunnable);
        mHandler.postDelayed(mAnimationRunnable, delay);
    }

    /**
     * Runs a cycle from the handler and prints any exception instead of letting it propagate.
     */
    private Runnable mAnimationRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            try
            {
               startAnimating();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private void startAnimating() {
        // Passing false refreshes the cutout without scheduling yet another cycle from inside this
        // one.
        updateMaskLayout(false);
        // A new animator is built only when none exists or the last one finished, so a timer
        // firing mid-cycle does not restart it.
        if (mSpotlightAnimator == null || mSpotlightAnimator.getAnimatedFraction() == 1) {
            mSpotlightAnimator = ValueAnimator.ofFloat(0f, 1f);
            mSpotlightAnimator.setDuration(SPOTLIGHT_ANIM_DURATION);
            mSpotlightAnimator.addUpdateListener(mSpotlightAnimListener);
            mSpotlightAnimator.start();
            mIsAnimating = true;
        }
    }

    ValueAnimator.AnimatorUpdateListener mSpotlightAnimListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator valueAnimator) {
            // Updates are ignored once stopRepeatingTask or a fade has cleared the flag.
            if (!mIsAnimating) return;

            if (mPath != null) mPath.reset();

            RectF rectF = getEvaluatedRectangle(valueAnimator.getAnimatedFraction());

            Path newPath = new Path();
            newPath.setFillType(Path.FillType.EVEN_ODD);
            newPath.addRoundRect(rectF, mMaskCornerRadius, mMaskCornerRadius, Path.Direction.CW);

            mPath = newPath;

            // Invalidating makes dispatchDraw apply the new path on the next frame.
            invalidate();

            // Clearing the flag at the last frame lets later layout passes and scheduling run
            // again.
            if (valueAnimator.getAnimatedFraction() == 1) {
                mIsAnimating = false;
            }
        }
    };

    /**
     * Linearly interpolates from the full view bounds at fraction 0 to the cutout at fraction 1;
     * for a 1000x2000 view and cutout (100,200,300,400), fraction 0.5 gives left 50, top 100,
     * right 1000-700*0.5=650 and bottom 2000-1600*0.5=1200.
     */
    private RectF getEvaluatedRectangle(float fraction) {

        Rect viewRect = new Rect(0, 0, getMeasuredWidth(), getMeasuredHeight());
        float endRightDiff = viewRect.right - mMaskCutoutRectF.right;
        float endBottomDiff = viewRect.bottom - mMaskCutoutRectF.bottom;


        RectF newRect = new RectF();
        newRect.left = viewRect.left + mMaskCutoutRectF.left * fraction;
        newRect.top = viewRect.top + mMaskCutoutRectF.top * fraction;
        newRect.right = viewRect.right - endRightDiff * fraction;
        newRect.bottom = viewRect.bottom - endBottomDiff * fraction;

        return newRect;
    }

    public void startFadeAnimation(boolean didTouch) {
        // Ignored during a spotlight cycle or an active fade.
        if (mIsAnimating || (mFadeAnimator != null && mIsFading)) return;
        // A touch fades without restarting, and a non-touch fade chains into the next spotlight.
        mStartNextAnimation = !didTouch;
        mFadeAnimator = ValueAnimator.ofFloat(0f, 1f);
        mFadeAnimator.setDuration(SPOTLIGHT_ANIM_FADE_DURATION);
        mFadeAnimator.addUpdateListener(mSpotlightFadeListener);
        mFadeAnimator.setStartDelay(0);
        mFadeAnimator.start();
        mIsFading = true;
        // The fade also sets mIsAnimating, which blocks updateMaskLayout and new cycles until the
        // fade completes.
        mIsAnimating = true;
    }

    ValueAnimator.AnimatorUpdateListener mSpotlightFadeListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator valueAnimator) {
            // Opacity falls linearly to zero, for example a base of 50 gives 25 at fraction 0.5.
            mAnimOpacity = SPOTLIGHT_ANIM_OPACITY * (1 - valueAnimator.getAnimatedFraction());
            invalidate();
            if (valueAnimator.getAnimatedFraction() == 1) {
                mIsAnimating = false;
                mIsFading = false;
                if(mStartNextAnimation){
                    mStartNextAnimation = false;
                    startAnimationAfterInterval(0);
                }
            }
        }
    };

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        // Before any cycle has built a path, the whole view is used as the path.
        if (mPath == null) {
            setPathAsWindow();
        }

        clipCanvasToPathDifference(canvas);

        canvas.drawColor(Color.argb(getAlphaForInt(mAnimOpacity), 0, 0, 0));

        // After a fade ends, the next idle draw restores the full opacity.
        if (!mIsAnimating) {
            mAnimOpacity = SPOTLIGHT_ANIM_OPACITY;
        }
    }

    private void setPathAsWindow() {
        //update path to window;
        RectF viewport = new RectF(0,
                0,
                getMeasuredWidth(),
                getMeasuredHeight());

        Path newPath = new Path();
        newPath.setFillType(Path.FillType.EVEN_ODD);
        newPath.addRoundRect(viewport, mMaskCornerRadius, mMaskCornerRadius, Path.Direction.CW);

        mPath = newPath;
    }

    private void clipCanvasToPathDifference(Canvas canvas) {
        // If mMaskRef is set, add difference between bounds and mpath
        if (mMaskRef != 0) {

            Rect offsets = new Rect();
            getGlobalVisibleRect(offsets);
            RectF boundsRect = new RectF(getLeft(), getTop(), getRight(), getBottom() + offsets.top);

            Path boundsPath = new Path();
            boundsPath.addRect(boundsRect, Path.Direction.CW);

            Path differencePath = new Path();
            differencePath.op(boundsPath, mPath, Path.Op.DIFFERENCE);

            canvas.clipPath(differencePath);
        } else {
            canvas.clipPath(mPath);
        }
    }

    @Override
    public boolean onPreDraw() {
        if (mMaskCornerRadius > 0 && mPath == null && mMaskRef == 0) {
            RectF viewport = new RectF(0,
                    0,
                    getMeasuredWidth(),
                    getMeasuredHeight());

            mPath = new Path();
            mPath.addRoundRect(viewport, mMaskCornerRadius, mMaskCornerRadius, Path.Direction.CW);
        }

        return true;
    }

    public void setMaskRef(int maskRef) {
        mMaskRef = maskRef;
        updateMaskLayout(true);
        invalidate();
    }

    public void setMaskCornerRadius(float radiusDP) {
        // Clearing the path makes the next draw or pre-draw rebuild it with the new radius.
        mPath = null;

        // The radius is scaled by xdpi over the default density of 160, for example 10 dp at an
        // xdpi of 320 gives 20 px.
        float dpi = getContext().getResources().getDisplayMetrics().xdpi;
        // Convert DP to consistent pixels.
        mMaskCornerRadius = radiusDP * (dpi / DisplayMetrics.DENSITY_DEFAULT);

        // The pre-draw listener is registered only once, on the first radius set.
        if (mViewTreeObserver == null) {
            mViewTreeObserver = getViewTreeObserver();
            mViewTreeObserver.addOnPreDrawListener(this);
        }
        invalidate();
    }

    /**
     * Always replaces the stored insets, so a null map clears every earlier inset; only numeric
     * values are kept.
     */
    public void setInsets(ReadableMap insets) {
        mInsets = new HashMap();
        if (insets != null) {
            if(insets.getType("top") == ReadableType.Number) {
                mInsets.put("top", insets.getInt("top"));
            }
            if(insets.getType("bottom") == ReadableType.Number) {
                mInsets.put("bottom", insets.getInt("bottom"));
            }
            if(insets.getType("left") == ReadableType.Number) {
                mInsets.put("left", insets.getInt("left"));
            }
            if(insets.getType("right") == ReadableType.Number) {
                mInsets.put("right", insets.getInt("right"));
            }
        }
    }

    public void setInsets(HashMap insets) {
        mInsets = insets;
    }

    public void setMaskView(View view) {
        mMaskView = view;
        // The layout pass may schedule a delayed cycle, but the call after it replaces that with
        // an immediate one.
        updateMaskLayout(true);
        startAnimationAfterInterval(0);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopRepeatingTask(true);
    }

    /**
     * A touch, or an idle view with no touch recorded yet, cancels the pending cycle and starts a
     * fade; a touch marks the CTA as touched unless continuing is enabled.
     */
    public void stopRepeatingTask(boolean didTouch){
        if (!mDidTouchCTA && (didTouch || (mHandler != null && mAnimationRunnable != null && !mIsAnimating))) {
            if (didTouch) {
                mDidTouchCTA = !mContinueAnimating;
            }
            mHandler.removeCallbacks(mAnimationRunnable);
            mIsAnimating = false;
            startFadeAnimation(didTouch);
        }
        // When continuing is enabled, the touched flag is cleared and a new cycle is scheduled
        // after the normal interval, which may run during the fade because the fade sets
        // mIsFading.
        if(mContinueAnimating){
            mDidTouchCTA = false;
            startAnimationAfterInterval(SPOTLIGHT_ANIM_INTERVAL);
        }
    }

    public RectF getMaskCutoutRectF() { return mMaskCutoutRectF; }

    public boolean didTouchCTA() { return mDidTouchCTA; }

    /**
     * A touch is recorded only when animation is not set to continue, matching stopRepeatingTask.
     */
    public void setDidTouchCTA(boolean didTouch) {mDidTouchCTA = didTouch && !mContinueAnimating; }

    public void setContinueAnimating(boolean continueSpotlight) {
        mContinueAnimating = continueSpotlight;
    }

    /**
     * Maps a percent to an alpha byte, for example 50 gives 50*255/100 = 127.5, truncated to 127.
     */
    private int getAlphaForInt(float percent) { return (int) (percent * 255 / 100); }

}
