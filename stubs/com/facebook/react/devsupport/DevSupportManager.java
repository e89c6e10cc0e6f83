// Stand-in for React Native's developer-support manager: React Native's native libraries can't run
// under Robolectric and there is no JS to debug; it only says whether developer support was asked for.
package com.facebook.react.devsupport;

/**
 * React Native's DevSupportManager is an interface with many more methods; this class only stores
 * the flag.
 */
public class DevSupportManager {

    private final boolean mDevSupportEnabled;

    public DevSupportManager(boolean devSupportEnabled) {
        mDevSupportEnabled = devSupportEnabled;
    }

    public boolean getDevSupportEnabled() {
        return mDevSupportEnabled;
    }
}
