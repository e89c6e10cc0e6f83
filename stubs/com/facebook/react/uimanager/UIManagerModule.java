// Stand-in for React Native's UIManagerModule: React Native's UI manager can't run under Robolectric
// and no JS creates views. Each ReactContext has one; it keeps the views registered under their tags
// and runs UI blocks against them, queued on the UI thread. It also keeps the startup exception that
// the SDK's React Native build exposed statically (getCaughtException/setCaughtException).
package com.facebook.react.uimanager;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.facebook.react.bridge.NativeModule;

public class UIManagerModule implements NativeModule {

    private static volatile Exception sCaughtException;

    private final NativeViewHierarchyManager mNativeViewHierarchyManager = new NativeViewHierarchyManager();

    public static Exception getCaughtException() {
        return sCaughtException;
    }

    public static void setCaughtException(Exception exception) {
        sCaughtException = exception;
    }

    @Override
    public String getName() {
        return "UIManager";
    }

    @Override
    public void onCatalystInstanceDestroy() {
    }

    /**
     * Queues the block on the UI thread; it runs after what is already queued there.
     */
    public void addUIBlock(final UIBlock block) {
        // Posted at once here; React Native runs UI blocks when the next batch of UI operations is
        // dispatched.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                block.execute(mNativeViewHierarchyManager);
            }
        });
    }

    /**
     * Stand-in only: registers view under tag, as JS creating it would.
     */
    public void registerView(int tag, View view) {
        synchronized (mNativeViewHierarchyManager) {
            mNativeViewHierarchyManager.mTagsToViews.put(tag, view);
        }
    }
}
