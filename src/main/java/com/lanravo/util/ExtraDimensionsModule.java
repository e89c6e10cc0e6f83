package com.lanravo.util;

import android.app.Activity;
import android.content.res.Resources;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands JavaScript the screen dimensions that React Native does not report itself. Values are in
 * dp, as JS lays out in dp.
 */
public class ExtraDimensionsModule extends ReactContextBaseJavaModule {

    private Activity mActivity;

    public ExtraDimensionsModule(ReactApplicationContext reactContext, Activity activity) {
        super(reactContext);
        mActivity = activity;
    }

    @Override
    public String getName() {
        // The name JavaScript reaches this module by.
        return "ExtraDimensions";
    }

    /**
     * STATUS_BAR_HEIGHT is a Float. It is 0 when the platform names no status bar height.
     */
    @Override
    public Map<String, Object> getConstants() {
        // Once destroyed, the module no longer holds the activity and measures with the
        // application resources instead.
        Resources resources = mActivity != null ? mActivity.getResources() : getReactApplicationContext().getResources();
        float density = resources.getDisplayMetrics().density;

        // Looked up by name among the platform's own resources; an id of 0 means the platform has
        // no such dimension.
        int statusBarId = resources.getIdentifier("status_bar_height", "dimen", "android");
        int statusBarHeight = statusBarId > 0 ? resources.getDimensionPixelSize(statusBarId) : 0;

        Map<String, Object> constants = new HashMap<>();
        // Divided by density to give dp: 72 px at density 3 gives 24.0. A float division, so
        // fractions are kept.
        constants.put("STATUS_BAR_HEIGHT", statusBarHeight / density);
        return constants;
    }

    /**
     * Lets go of the activity, so the module does not keep a finished home screen alive.
     */
    public void destroy() {
        mActivity = null;
    }
}
