// Stand-in for React Native's LifecycleState: React Native's native libraries can't run under
// Robolectric; the host state the instance manager starts in.
package com.facebook.react.common;

public enum LifecycleState {
    /**
     * Only BEFORE_RESUME here; React Native's enum also has BEFORE_CREATE and RESUMED.
     */
    BEFORE_RESUME
}
