package com.lanravo.react;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.lanravo.activity.HomeActivity;
import com.lanravo.fragment.dialog.ProgressModalDialog;

/**
 * Lets JavaScript show and hide the native blocking spinner over the home screen.
 */
public class LoadingIndicatorModule extends ReactContextBaseJavaModule {

    public LoadingIndicatorModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        // JS reaches this module by this name through NativeModules, so it must match exactly.
        return "LoadingIndicator";
    }

    /**
     * Does nothing while no home screen exists. Fragment transactions must run on the UI thread,
     * and JS calls arrive on the module thread.
     */
    @ReactMethod
    public void show() {
        // Looked up at call time, so a call made while no home screen exists is dropped, not
        // queued.
        final HomeActivity activity = HomeActivity.getHomeActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The Runnable uses the activity fetched above, even if another home screen
                    // exists by the time it runs.
                    ProgressModalDialog.show(activity.getHomeFragmentManager());
                }
            });
        }
    }

    /**
     * Same rules as show: nothing happens without a home screen, and the dismissal runs on the UI
     * thread.
     */
    @ReactMethod
    public void hide() {
        final HomeActivity activity = HomeActivity.getHomeActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ProgressModalDialog.dismiss(activity.getHomeFragmentManager());
                }
            });
        }
    }
}
