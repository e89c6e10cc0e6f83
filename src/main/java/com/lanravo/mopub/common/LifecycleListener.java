/*
 * Defines callbacks for Activity lifecycle stages plus back presses. Each one receives the
 * Activity concerned, which must be non-null. BaseLifecycleListener provides empty versions of all
 * eight methods.
 */
package com.lanravo.mopub.common;

import android.app.Activity;
import android.support.annotation.NonNull;

/**
 * A MoPub SDK global activity lifecycle listener.
 */
public interface LifecycleListener {

  void onCreate(@NonNull final Activity activity);

  void onStart(@NonNull final Activity activity);

  void onBackPressed(@NonNull final Activity activity);

  void onResume(@NonNull final Activity activity);

  void onPause(@NonNull final Activity activity);

  void onStop(@NonNull final Activity activity);

  void onRestart(@NonNull final Activity activity);

  void onDestroy(@NonNull final Activity activity);
}
