/*
 * Exposes SpotlightMaskedView to React Native as RNSpotlightMaskedView, mapping the maskRef,
 * cornerRadius, insets and continueAnimating props onto its setters. The static
 * onSpotlightMaskTouch resolves a masked view by tag on the UI block queue, tests whether a touch
 * lies inside its cutout and, on a hit, stops the spotlight and invokes the callback. It relies on
 * the context stored by the latest createViewInstance, so it needs at least one view to have been
 * created first.
 */
package com.lanravo.react;

import android.content.Context;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.IllegalViewOperationException;
import com.facebook.react.uimanager.NativeViewHierarchyManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.UIBlock;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.uimanager.ViewGroupManager;
import com.facebook.react.uimanager.annotations.ReactProp;

class SpotlightMaskedViewManager extends ViewGroupManager<SpotlightMaskedView> {
    /**
     * Static and overwritten on each view creation, so the touch handler and density lookup use
     * the most recently created view's context.
     */
    private static ThemedReactContext mReactContext;

    public static final String X_COORDINATE = "x";
    public static final String Y_COORDINATE = "y";

    @Override
    protected SpotlightMaskedView createViewInstance(ThemedReactContext reactContext) {
        mReactContext = reactContext;
        return new SpotlightMaskedView(reactContext);
    }

    @Override
    public String getName() {
        return "RNSpotlightMaskedView";
    }

    @ReactProp(customType = "viewArray", name = "maskRef")
    public void setMaskRef(SpotlightMaskedView view, @Nullable int maskRef) {
        view.setMaskRef(maskRef);
    }

    @ReactProp(defaultFloat = 0f, name = "cornerRadius")
    public void setMaskCornerRadius(SpotlightMaskedView view, float radius) {
        view.setMaskCornerRadius(radius);
    }

    @ReactProp(customType = "insets", name = "insets")
    public void setInsets(SpotlightMaskedView view, @Nullable ReadableMap insets) {
        view.setInsets(insets);
    }

    @ReactProp(name = "continueAnimating")
    public void setContinueAnimating(SpotlightMaskedView view, @Nullable boolean shouldContinue) {
        view.setContinueAnimating(shouldContinue);
    }

    static void onSpotlightMaskTouch(final int spotlightRef, final ReadableMap touchCoordinate, final boolean shouldContinueAnim, final Callback cb) {
        // Returns silently when the tag is zero, the coordinate lacks x or y, or there is no
        // callback, so the callback never fires for such input.
        if (spotlightRef == 0
                || touchCoordinate == null
                || !touchCoordinate.hasKey(X_COORDINATE)
                || !touchCoordinate.hasKey(Y_COORDINATE)
                || cb == null) return;

        mReactContext.getNativeModule(UIManagerModule.class).addUIBlock(new UIBlock() {
            @Override
            public void execute(NativeViewHierarchyManager nativeViewHierarchyManager) {
                // Catch illegal operation when resolving views to apply mask to if it has not yet been created.
                try {
                    // Resolving inside a UI block runs on the UI thread after pending view
                    // operations, so a tag created in the same batch can be found.
                    SpotlightMaskedView maskedView = (SpotlightMaskedView) nativeViewHierarchyManager.resolveView(spotlightRef);
                    verifyTouchLocation(maskedView, touchCoordinate, shouldContinueAnim, cb);
                } catch (IllegalViewOperationException e) {
                    e.printStackTrace();
                }
            }});
    }

    private static void verifyTouchLocation(SpotlightMaskedView maskedView, @NonNull ReadableMap touchCoordinate, boolean shouldContinueAnim, @NonNull Callback cb) {
        if (maskedView == null) return;
        float density = getDisplayDensity();
        // Touch coordinates arrive in dp and are scaled to pixels to match the cutout, for example
        // (50,120) at density 2.0 becomes (100,240).
        double x = density * touchCoordinate.getDouble(X_COORDINATE);
        float y = (float) (density * touchCoordinate.getDouble(Y_COORDINATE));

        // Only queues a cutout refresh without starting a cycle, so the check below reads the rect
        // stored at this moment.
        maskedView.updateMaskLayout(false);

        RectF maskRect = maskedView.getMaskCutoutRectF();
        // A hit applies the caller's continue choice before stopping, so stopRepeatingTask can
        // decide between ending and rescheduling.
        if (maskRect != null && maskRect.contains((float) x, y)) {
            maskedView.setContinueAnimating(shouldContinueAnim);
            maskedView.stopRepeatingTask(true);
            cb.invoke();
            return;
        }
        // A miss stops without counting as a touch, which fades the overlay only when no cycle is
        // running.
        maskedView.stopRepeatingTask(false);
    }

    private static float getDisplayDensity() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) mReactContext.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.density;
    }

}
