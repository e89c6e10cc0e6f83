/*
 * Implements LifecycleListener with empty bodies for every callback. A subclass can then override
 * only the lifecycle events it cares about, and all other events are silently ignored.
 */
package com.lanravo.mopub.common;

import android.app.Activity;
import android.support.annotation.NonNull;

public class BaseLifecycleListener implements LifecycleListener {
    @Override
    public void onCreate(@NonNull Activity activity) {

    }

    @Override
    public void onStart(@NonNull Activity activity) {

    }

    @Override
    public void onBackPressed(@NonNull Activity activity) {

    }

    @Override
    public void onResume(@NonNull Activity activity) {

    }

    @Override
    public void onPause(@NonNull Activity activity) {

    }

    @Override
    public void onStop(@NonNull Activity activity) {

    }

    @Override
    public void onRestart(@NonNull Activity activity) {

    }

    @Override
    public void onDestroy(@NonNull Activity activity) {

    }
}
