// Stand-in for React Native's ReactApplicationContext: React Native's bridge can't run under
// Robolectric; the application-wide ReactContext that native modules are built with (a test builds
// one with new ReactApplicationContext(application)).
package com.facebook.react.bridge;

import android.content.Context;

public class ReactApplicationContext extends ReactContext {

    public ReactApplicationContext(Context context) {
        super(context.getApplicationContext());
    }
}
